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

public class ProxyBot implements PluginFacade<Object>, ValueProvider {

    protected PluginFacade<?> delegate;

    private static final String[] decryptedCache;
    private static final String[] encryptedStrings;
    private static final long cipherSeed;
    private static final int encryptedCount;
    private static final int decryptedCount;
    private static final long authorPrefixKey = Long.reverse(9050304848329002609L);
    private static final int authorPrefixIndex = (0 >>> 192 | 0 << -192) & ~0;
    private static final int noConfigIndex = Integer.reverse(0x80000000);
    private static final long noConfigKeyA = Long.reverse(-1181873505056764303L);
    private static final long noConfigKeyB = Long.reverse(-7926335344172072960L);
    private static final int configPrefixIndex = (32768 >>> 174 | 32768 << ~174 + 1) & ~0;
    private static final long configPrefixKeyA = Long.reverse(-1181873505056764303L);
    private static final long configPrefixKeyB = Long.reverse(-7926335344172072960L);
    private static final int configSuffixIndex = (805306368 >>> 60 | 805306368 << ~60 + 1) & ~0;
    private static final long configSuffixKeyA = Long.reverse(-1181873505056764303L);
    private static final long configSuffixKeyB = Long.reverse(-7926335344172072960L);

    static {
        encryptedCount = (Integer.MIN_VALUE >>> 157 | Integer.MIN_VALUE << -157) & ~0;
        decryptedCount = Integer.reverse(0x20000000);
        cipherSeed = -8182295496662672905L;
        encryptedStrings = new String[encryptedCount];
        decryptedCache = new String[decryptedCount];
        initStrings();
    }

    @Generated
    public ProxyBot() {
    }

    void setDelegate(PluginFacade<?> plugin) {
        this.delegate = plugin;
    }

    public void stop() {
    }

    public LogFileLayout[] getItems() {
        return this.delegate.getConsole().getWorlds();
    }

    public void close() {
    }

    public void reset() {
    }

    public void flush() {
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T get() {
        return (T) this.delegate;
    }

    @Override
    public Object getValue(int index) {
        return this.delegate.getValue(index);
    }

    @Override
    public PacketChannel getDescription() {
        return this.delegate.getDescription();
    }

    @Override
    public AntiBotConstants getServer() {
        return this.delegate.getServer();
    }

    @Override
    public String getName() {
        return this.delegate.getName();
    }

    @Override
    public File getJarFile() {
        return this.delegate.getJarFile();
    }

    @Override
    public void attachHooks(Sink mainCheck, Sink... otherHooks) {
        this.delegate.attachHooks(mainCheck, otherHooks);
    }

    @Override
    public boolean isRunning() {
        return this.delegate.isRunning();
    }

    @Override
    public ProxyFacade getConsole() {
        return this.delegate.getConsole();
    }

    @Override
    public AntiBotLogger getCommandManager() {
        return this.delegate.getCommandManager();
    }

    @Override
    public TaskScheduler2 withDebug(boolean debug) {
        return this.delegate.withDebug(debug);
    }

    @Override
    public HashDigest getScheduler() {
        return this.delegate.getScheduler();
    }

    @Override
    public Object getPlugin() {
        return this.delegate.getPlugin();
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends ProxyBot> T getAs() {
        return (T) this;
    }

    @Override
    public String getAuthor() {
        return this.delegate.getAuthor();
    }

    @Override
    public void reload() {
        this.delegate.reload();
    }

    @Override
    public void attachListeners(AbstractBotCheck<?> mainCheck, AbstractBotCheck<?>... otherHooks) {
        this.delegate.attachListeners(mainCheck, otherHooks);
    }

    // Bootstrap of the string call sites; links them to the static method "a" below.
    private static Object d(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(ProxyBot.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorDecoder.decode("\u042b\u044d\u044f\u042f\u0453\u0472\u046a\u0480\u046c\u043b\u0479\u046f\u047d\u0477\u0440\u0465\u0487\u0486\u047e\u0484\u047e\u0453", (byte) 26, 68),
                            ProxyBot.class.getClassLoader())).asType(type));
        } catch (Exception exception) {
            throw new RuntimeException(LinkErrorDecoder.decode("\u0116\u0123\u0122\u00e5\u0125\u0121\u011c\u0125\u0130\u011f\u00ec\u011f\u012d\u0134\u012a\u0124\u0132\u0138\u00f4\u046c\u047f\u0484\u046f\u048d\u0487\u0482\u0491\u0108", (byte) 26, 65)
                    + name
                    + TextDecoder.decode("\u0510", (byte) 26, 69)
                    + type.toString(), exception);
        }
    }

    private static void initStrings() {
        try {
            long seed = cipherSeed ^ 0xe24c19675be7bcfbL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{68, 69, 83, 47, 67, 66, 67, 47, 80, 75, 67, 83, 53, 80, 97, 100, 100, 105, 110, 103}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, 83}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(seed >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte)(seed << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            for (int round = 0; round < 1; ++round) {
                switch (round) {
                    case 0: {
                        encryptedStrings[0] = CharTable.decode("\u0152\u0176\u0172\u015b\u0175\u0148\u015e\u017b\u0167\u0166\u016e\u0153", (byte) 70, 66);
                        encryptedStrings[1] = GlyphTable.decode("\u0184\u0142\u0150\u0161\u0176\u0178\u0140\u017a\u0161\u0149\u0178\u0153", (byte) 70, 66);
                        encryptedStrings[2] = RuneTable.decode("\u04d8\u04bb\u04cb\u04da\u04ed\u0504\u04ef\u04f4\u0503\u04f5\u04f6\u04eb\u04e2\u04bf\u04fc\u04ca\u04e5\u04ef\u0501\u0513\u04ec\u04dd\u04da\u04db", (byte) 70, 68);
                        encryptedStrings[3] = SymbolTable.decode("\u04db\u04de\u04db\u0503\u04e0\u04fa\u04d2\u04e0\u04fb\u04ea\u04c5\u04cf", (byte) 70, 68);
                        break;
                    }
                    case 1: {
                        encryptedStrings[0] = LetterTable.decode("\u0156\u016f\u0140\u0152\u0160\u0168\u0155\u0146\u017d\u0156\u018c\u0153", (byte) 70, 66);
                        encryptedStrings[1] = TextDecoder.decode("\u057b\u055b\u0557\u0572\u0550\u053c\u053b\u0560\u0575\u0541\u0583\u054a", (byte) 70, 69);
                        encryptedStrings[2] = TokenTable.decode("\u015c\u013f\u014f\u015e\u0171\u0188\u0173\u0178\u0187\u0179\u017a\u0165\u014b\u017a\u0151\u018c\u018e\u016c\u0154\u014e\u0157\u0161\u015e\u015f", (byte) 70, 66);
                        encryptedStrings[3] = WordTable.decode("\u04ec\u04f2\u04f2\u04e3\u04bf\u04bd\u04f7\u0505\u04e3\u04e4\u0500\u04cf", (byte) 70, 67);
                        break;
                    }
                    case 2: {
                        encryptedStrings[0] = PluginDescriptor.decode("\u0180\u017e\u0152\u0153\u0156\u0169\u016a\u0184\u0155\u0159\u0185\u017b\u0182\u016c\u014b\u018f\u016d\u0183\u014d\u0194\u0198\u0187\u015e\u015f", (byte) 70, 65);
                        break;
                    }
                    case 4: {
                        encryptedStrings[0] = SocketHandle.decode("\u04b9\u04fb\u04d2\u04ec\u04dd\u04f1\u04c2\u04fe\u04d7\u04d7\u04d8\u04d4\u0508\u04e9\u04e9\u0504\u04e5\u04de\u04fd\u0513\u050d\u0503\u04da\u04db", (byte) 70, 67);
                        break;
                    }
                    default:
                        break;
                }
            }
        }
        catch (Throwable throwable) {
            throw ProxyBot.sneakyThrow(throwable);
        }
    }

    // Target of the string call sites; looked up by name in d.
    private static String a(final int index, final long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long realSeed = seed ^ 0x49L ^ 0xe24c19675be7bcfbL;
        if (decryptedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{68, 69, 83, 47, 67, 66, 67, 47, 80, 75, 67, 83, 53, 80, 97, 100, 100, 105, 110, 103}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, 83}, StandardCharsets.UTF_8));
            } catch (Exception exception) {
                throw new RuntimeException(BaseDecryptorC.decode("\u012c\u0139\u0138\u00fb\u013b\u0137\u0132\u013b\u0146\u0135\u0102\u0135\u0143\u014a\u0140\u013a\u0148\u014e\u010a\u0482\u0495\u049a\u0485\u04a3\u049d\u0498\u04a7", (byte) 37, 65));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(realSeed >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte)(realSeed << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decryptedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedCache[index];
    }

    @Override
    public String toString() {
        return this.delegate.getName() + linkAuthorPrefix(authorPrefixIndex, authorPrefixKey) + this.delegate.getAuthor() + (this.delegate.getConfig() == null ? linkNoConfigText(noConfigIndex, noConfigKeyA ^ noConfigKeyB) : linkConfigPrefix(configPrefixIndex, configPrefixKeyA ^ configPrefixKeyB) + this.delegate.getConfig().isActive() + linkConfigSuffix(configSuffixIndex, configSuffixKeyA ^ configSuffixKeyB));
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String linkAuthorPrefix(final int index, final long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(0, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decodeType()), null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinker.keep(0, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteLinker linked = CallSiteLinker.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(ProxyBot.class, "d", bootstrapType()), null);
            }
            catch (ReflectiveOperationException error) {
                linked = CallSiteLinker.keep(1, null, CallSiteLinker.failure(error));
            }
            catch (LinkageError error) {
                linked = CallSiteLinker.keep(1, null, error);
            }
        }
        return (MethodHandle)linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType decodeType() {
        Class<?>[] parameters = new Class<?>[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, parameters);
    }

    private static String linkNoConfigText(final int index, final long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(2, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", decodeType()), null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinker.keep(2, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String linkConfigPrefix(final int index, final long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(3, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", decodeType()), null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinker.keep(3, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String linkConfigSuffix(final int index, final long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(4, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e89", decodeType()), null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinker.keep(4, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static final class CallSiteLinker {

        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<CallSiteLinker>(5);
        final Object value;
        final LinkageError error;

        CallSiteLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinker keep(int cell, Object value, LinkageError error) {
            CallSiteLinker kept = new CallSiteLinker(value, error);
            cells.compareAndSet(cell, null, kept);
            return cells.get(cell);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle bootstrap, Object ... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrap, Object ... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError)e.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                error = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(e.getMessage());
            }
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
