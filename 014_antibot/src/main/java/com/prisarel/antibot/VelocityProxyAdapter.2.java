package com.prisarel.antibot;

import com.velocitypowered.api.plugin.PluginContainer;
import com.velocitypowered.api.plugin.PluginDescription;
import com.velocitypowered.api.proxy.ProxyServer;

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
import java.util.Collection;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.stream.Collectors;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Generated;

public class VelocityProxyAdapter implements ProfileRegistry {

    private final ProxyServer proxy;
    private final MessageSender pluginContext;

    private static long siteKey = Long.reverse(2266188610612751852L);
    private static long siteKeyMask = Long.reverse(-720575940379279360L);
    private static int cacheSize = Integer.reverse(0x80000000);
    private static int cipherTextCount = 4194304 >>> 182 | 4194304 << ~182 + 1;
    private static int firstPluginIndex = Integer.reverse(0);
    private static int versionStringIndex = 0 >>> 129 | 0 << ~129 + 1;
    private static long stringKeySeed;
    private static String[] decryptedStrings = new String[cacheSize];
    private static String[] cipherTexts = new String[cipherTextCount];

    static {
        initStrings();
    }

    private final BaseVelocityBootstrap wrapperFactory;

    private static Object createCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
        MethodHandle handle;
        MutableCallSite callSite;
        try {
            handle = lookup.findStatic(VelocityProxyAdapter.class, new String(new byte[] { 97 }, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(Descriptor.decode("", (byte)90, 70), VelocityProxyAdapter.class.getClassLoader()));
            handle = handle.asType(type);
            callSite = new MutableCallSite(handle);
        } catch(Exception exception) {
            throw new RuntimeException(MessageCodec.decode("", (byte)90, 67) + name + ByteStringTool.decode("", (byte)90, 67) + type.toString(), exception);
        }
        return callSite;
    }

    private static void initStrings() {
        try {
            stringKeySeed = 4014916852860374776L;
            long key = stringKeySeed ^ 0x7041644EE3FFC3E0L;
            Cipher cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)((long)((int)(key >>> 56)));
            for(int index = 1; index < keyBytes.length; ++index) {
                long position = (long)index;
                long shifted = key << ((int)position) * 8;
                shifted >>>= 56;
                keyBytes[index] = (byte)((int)shifted);
            }
            DESKeySpec keySpec = new DESKeySpec(keyBytes);
            SecretKey secretKey = secretKeyFactory.generateSecret(keySpec);
            IvParameterSpec iv = new IvParameterSpec(new byte[8]);
            cipher.init(2, secretKey, iv);
            int i = 1;
            for(int i1 = 0; i1 < i; ++i1) {
                switch(i1) {
                    case 0: {
                        VelocityProxyAdapter.cipherTexts[0] = StringDecoder9.decrypt("", (byte)73, 65);
                        break;
                    }
                    case 1: {
                        VelocityProxyAdapter.cipherTexts[0] = StringDecoder08.decode("", (byte)73, 68);
                        break;
                    }
                    case 2: {
                        VelocityProxyAdapter.cipherTexts[0] = StringDecoder01.decode("", (byte)73, 66);
                        break;
                    }
                    case 4: {
                        VelocityProxyAdapter.cipherTexts[0] = ByteStringTool.decrypt("", (byte)73, 65);
                        break;
                    }
                }
            }
        }
        catch(Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    @Override
    public JoinGuard findByUuid(UUID uuid) {
        return this.proxy.getPlayer(uuid).map(this::findByKey).orElse(null);
    }

    @Override
    public CheckHandle query(AbstractBotCheck<?> botCheck) {
        return new BotCommand(this.proxy, botCheck);
    }

    @Override
    public void save() {
        this.proxy.shutdown();
    }

    // Decrypts the cipher text at the given index once and caches the result.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long long0 = key ^ 0x6FL ^ 0x7041644EE3FFC3E0L;
        if(VelocityProxyAdapter.decryptedStrings[index] == null) {
            Cipher cipher = null;
            SecretKeyFactory secretKeyFactory = null;
            try {
                cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            }
            catch(Exception exception) {
                throw new RuntimeException(StringDecoderJ.decode("", (byte)89, 67));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)((long)((int)(long0 >>> 56)));
            for(int position = 1; position < keyBytes.length; ++position) {
                long shift = (long)position;
                long shifted = long0 << ((int)shift) * 8;
                shifted >>>= 56;
                keyBytes[position] = (byte)((int)shifted);
            }
            DESKeySpec keySpec = new DESKeySpec(keyBytes);
            SecretKey secretKey = secretKeyFactory.generateSecret(keySpec);
            IvParameterSpec iv = new IvParameterSpec(new byte[8]);
            cipher.init(2, secretKey, iv);
            VelocityProxyAdapter.decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(VelocityProxyAdapter.cipherTexts[index])), StandardCharsets.UTF_8);
        }
        return VelocityProxyAdapter.decryptedStrings[index];
    }

    @Override
    public Collection<JoinGuard> listAll() {
        return this.proxy.getAllPlayers().stream().map(this::findByKey).collect(Collectors.toList());
    }

    @Override
    public EncryptedStrings[] getAll() {
        Collection<PluginContainer> containers = this.proxy.getPluginManager().getPlugins();
        EncryptedStrings[] plugins = new EncryptedStrings[containers.size()];
        int index = VelocityProxyAdapter.firstPluginIndex;
        for(Object container: containers) {
            PluginDescription description = ((PluginContainer)container).getDescription();
            plugins[index++] = new EncryptedStrings(description.getId(), description.getVersion().orElse(decryptSite(VelocityProxyAdapter.versionStringIndex, siteKey ^ siteKeyMask)), description.getAuthors(), description.getSource().orElse(null));
        }
        return plugins;
    }

    @Override
    public boolean contains(String string) {
        return this.proxy.getPluginManager().isLoaded(string);
    }

    @Override
    public <T> T getServer() {
        return (T)this.proxy;
    }

    @Override
    public JoinGuard findByKey(Object player) {
        return VelocityPlayerAdapter.of(this.wrapperFactory, this.proxy, player);
    }

    @Generated
    public VelocityProxyAdapter(BaseVelocityBootstrap velocityPluginWrapperFactory, ProxyServer proxy, MessageSender pluginContext) {
        super();
        this.wrapperFactory = velocityPluginWrapperFactory;
        this.proxy = proxy;
        this.pluginContext = pluginContext;
    }

    @Override
    public JoinGuard findByName(String name) {
        return VelocityPlayerAdapter.byName(this.wrapperFactory, this.proxy, name);
    }

    @Override
    @Generated
    public MessageSender getIndex() {
        return this.pluginContext;
    }

    private static <X extends Throwable> RuntimeException rethrow(Throwable x) throws X {
        throw (X)x;
    }

    // Invokes the string decryption through a call site that is linked on first use.
    private static String decryptSite(int index, long key) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptSiteType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(1,
                        MethodHandles.lookup().findStatic(VelocityProxyAdapter.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameterTypes = new Class[3];
        parameterTypes[0] = MethodHandles.Lookup.class;
        parameterTypes[1] = String.class;
        parameterTypes[2] = MethodType.class;
        return MethodType.methodType(Object.class, parameterTypes);
    }

    private static MethodType decryptSiteType() {
        Class<?>[] parameterTypes = new Class[2];
        parameterTypes[0] = int.class;
        parameterTypes[1] = long.class;
        return MethodType.methodType(String.class, parameterTypes);
    }

    // Holds the linked value or the linkage error of each call-site cell.
    private static final class CallSiteLinkage {

        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(2);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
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
                Object object = bootstrap.invokeWithArguments(arguments);
                if (!(object instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) object).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return object;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            LinkageError linkageError = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(thrown.getMessage());
            }
            linkageError.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return linkageError;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
