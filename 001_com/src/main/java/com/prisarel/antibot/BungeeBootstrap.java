/*
 * Adapts the anti-bot core to a BungeeCord proxy: it builds an AntiBotBootstrap delegate and
 * forwards load, enable and disable calls to it while keeping its own enabled flag. Most interface
 * getters return either the proxy bridge, a logger wrapping the loader's logger, or objects taken
 * from the delegate by cast. resolve(int) reads a file through Resolver, two directories above the
 * plugin data folder, and reports either a joined list of addresses and ports or a single port
 * number. The static initializer must fill the text table before any call to decrypted(int, long),
 * and then finds a server-map method on ProxyServer by reflection.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.loader.LoaderBootstrap;
import com.prisarel.antibot.loader.platform.BungeeLoader;

import java.io.File;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.config.ServerInfo;

public class BungeeBootstrap implements LoaderBootstrap,
        PluginDelegate, ChatSender {

    /**
     * No-argument ProxyServer method found in the static initializer; it is never null after class
     * initialization succeeds, because initialization throws when neither lookup finds a method.
     */
    private static Method serversMethod;
    /**
     * Lazy cache of plain text, one slot per index 0 to 15; a null slot means that index has not
     * been decrypted yet.
     */
    private static String[] decryptedStrings;
    /**
     * Base64 ciphertext for each index, filled by main() during static initialization and read by
     * a(int, long) on a cache miss.
     */
    private static String[] encryptedStrings;
    /**
     * Set only inside main(); it is XORed with the same constant that a(int, long) uses to derive
     * key bits.
     */
    private static long cipherSeed;
    final AntiBotBootstrap antiBot;
    private final BungeeLoader loader;
    private boolean enabled;
    private final Logger2 logger;
    private final ProxyBridge proxyBridge;

    public ProxyServer getProxyServer() {
        return loader.getProxy();
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public String getIdentifier() {
        return antiBot.pluginId;
    }

    @Override
    public Object getPlugin() {
        return getLoader();
    }

    @Override
    public AntiBotBootstrap getDelegate() {
        return antiBot;
    }

    /**
     * Order matters here: ProxyBridge and AntiBotBootstrap both receive this before logger is
     * assigned, so code they run during construction sees the logger field still unset.
     */
    public BungeeBootstrap(BungeeLoader loader, String pluginId) {
        this.enabled = true;
        this.loader = loader;
        this.proxyBridge = new ProxyBridge(this);
        this.antiBot = new AntiBotBootstrap(pluginId, loader.getVersion(), this);
        this.logger = new LoggerAdapter(loader.getLogger());
    }

    /**
     * Sets the flag back to true before delegating, so a bootstrap that was disabled or reloaded
     * reports enabled again once it is loaded.
     */
    public void load() {
        this.enabled = true;
        this.antiBot.load();
    }

    public void enable() {
        this.antiBot.start2();
    }

    /**
     * The delegate is stopped first and the flag cleared afterwards, so isEnabled() stays true
     * while stop() runs.
     */
    public void disable() {
        this.antiBot.stop();
        this.enabled = false;
    }

    /**
     * This method and the three below touch the module only when the delegate reports it loaded,
     * so they do nothing before load or after unload.
     */
    protected void shutdown() {
        if (this.antiBot.isModuleLoaded()) this.antiBot.getModule().shutdown();
    }

    protected void refresh() {
        if (this.antiBot.isModuleLoaded()) this.antiBot.getModule().refresh();
    }

    protected void onEnable() {
        if (this.antiBot.isModuleLoaded()) this.antiBot.getModule().getPlayerRegistry();
    }

    protected void onDisable() {
        if (this.antiBot.isModuleLoaded()) this.antiBot.getModule().disable();
    }

    @Override
    public EventRegistry getStorage() {
        return proxyBridge;
    }

    @Override
    public Logger2 getPermissions() {
        return logger;
    }

    @Override
    public TaskScheduler2 getChannel() {
        return getTaskScheduler();
    }

    @Override
    public MessageCodec getConfigManager() {
        return getChannelBridge();
    }

    /**
     * Casts whatever the delegate returns; a delegate built for another platform would cause a
     * ClassCastException here and in getChannel().
     */
    public BungeeTaskScheduler getTaskScheduler() {
        return (BungeeTaskScheduler) antiBot.getMode();
    }

    /**
     * Same cast pattern as getTaskScheduler(); getConfigManager() returns this result.
     */
    public PluginChannelBridge getChannelBridge() {
        return (PluginChannelBridge) antiBot.getSettings2();
    }

    public BungeeLoader getLoader() {
        return loader;
    }

    /**
     * @see #getLoader()
     */
    @Override
    public File getFile2() {
        return getLoader().getDataFolder();
    }

    /**
     * Clears the flag before handing the loader to PluginUnloader, so isEnabled() is already false
     * while the unload runs.
     */
    @Override
    public void reload() {
        this.enabled = false;
        PluginUnloader.unloadPlugin(loader);
    }

    @Nullable
    public Map<String, ServerInfo> getServers() {
        // The reflective result is cast to a raw Map without any check; the annotation marks that
        // callers must handle a null return.
        return (Map) ReflectionHelper.invokeQuietlyOn(serversMethod, getProxyServer(), new Object[0]);
    }

    @Override
    public String getName2() {
        return antiBot.name;
    }

    @Override
    public String toString() {
        return antiBot.toString();
    }

    /**
     * Index 0 yields a string, index 1 a boxed int, and any other index null, so callers must know
     * which type to expect.
     */
    @Override
    public Object resolve(int n) {
        switch (n) {
            case 0: {
                // Joins the addresses read from the file, masking local or unresolvable ones
                Map map = new HashMap();
                try {
                    // The file sits beside the plugin folder's parent, found by walking two levels
                    // up from getFile2().
                    Resolver yAMLResolver = new Resolver(
                            new File(getFile2().getParentFile().getParentFile(),
                                    decrypted(0, Long.reverse(-8953025132624043090L) ^ Long.reverse(288230376151711744L)))
                    );
                    // Each key under the section becomes a map key, so a repeated key keeps only
                    // the last address read.
                    for (String s : yAMLResolver.getKeys(decrypted(1, Long.reverse(-8664794756472331346L)))) {
                        String string = yAMLResolver.getString(
                                decrypted(2, Long.reverse(-8953025132624043090L) ^ Long.reverse(288230376151711744L)) + s
                                        + decrypted(3, Long.reverse(-8953025132624043090L) ^ Long.reverse(288230376151711744L)));
                        // Entries with no value are skipped rather than being recorded with a
                        // default host.
                        if (string == null || string.isEmpty()) continue;
                        String[] stringArray = string.split(decrypted(4, Long.reverse(-8664794756472331346L)));
                        String string2 = stringArray[0];
                        // The part after the separator becomes the port, with 0 passed as the
                        // fallback; a value with no separator, such as just a host, gets port 0.
                        int n2 = stringArray.length > 1 ? EncryptedStrings2.parseIntOrDefault(stringArray[1], Integer.valueOf(0)).intValue() : 0;
                        map.put(s, new InetSocketAddress(string2, n2));
                    }
                } catch (Throwable throwable) {
                    return decrypted(5, Long.reverse(-8953025132624043090L) ^ Long.reverse(288230376151711744L));
                }
                // Iteration follows HashMap order, so the order of entries in the output is not
                // tied to their order in the file.
                StringBuilder stringBuilder = new StringBuilder();
                Collection<InetSocketAddress> collection2 = map.values();
                Iterator<InetSocketAddress> iterator = collection2.iterator();
                while (iterator.hasNext()) {
                    String string;
                    InetAddress inetAddress;
                    InetSocketAddress inetSocketAddress = iterator.next();
                    int n3;
                    // The flag n3 is 1 when this entry's host must be masked and 0 when its
                    // address may be shown.
                    if (!inetSocketAddress.isUnresolved()) {
                        inetAddress = inetSocketAddress.getAddress();
                        // A resolved address is masked when it is loopback, the wildcard address,
                        // or in one of the IpRange ANY_ ranges.
                        n3 = !inetAddress.isLoopbackAddress() && !inetAddress.isAnyLocalAddress()
                                && !IpRange.ANY_V4.matches(inetAddress)
                                && !IpRange.ANY_V6.matches(inetAddress)
                                && !IpRange.ANY_ADDRESS.matches(inetAddress) ? 0 : 1;
                        string = inetAddress.getHostAddress();
                    } else {
                        // For an unresolved address, a lookup by host name is tried; a missing
                        // name or a failed lookup masks the entry, and a successful lookup shows
                        // the numeric address.
                        n3 = 0;
                        string = inetSocketAddress.getHostName();
                        if (string == null) {
                            n3 = 1;
                        } else {
                            try {
                                inetAddress = InetAddress.getByName(string);
                                string = inetAddress.getHostAddress();
                            } catch (UnknownHostException unknownHostException) {
                                n3 = 1;
                            }
                        }
                    }
                    // The separator goes before every entry except the first, so two entries give
                    // first, separator, second with no trailing separator.
                    if (stringBuilder.length() > 0) {
                        stringBuilder.append(decrypted(6, Long.reverse(-8664794756472331346L)));
                    }
                    if (n3 != 0) {
                        stringBuilder.append(decrypted(7, Long.reverse(-8664794756472331346L)));
                    } else {
                        stringBuilder.append(string);
                    }
                    // The port is always appended, even for a masked host, so each entry ends with
                    // its number, or 0 when none was given.
                    stringBuilder.append(decrypted(8, Long.reverse(-8664794756472331346L)));
                    stringBuilder.append(inetSocketAddress.getPort());
                }
                return stringBuilder.toString();
            }
            case 1: {
                try {
                    Resolver yAMLResolver = new Resolver(
                            new File(getFile2().getParentFile().getParentFile(),
                                    decrypted(9, Long.reverse(-8953025132624043090L) ^ Long.reverse(288230376151711744L)))
                    );
                    // Only the first element of the list is read, and it must be a Map; any other
                    // element type throws, and the catch below turns that into 0.
                    Collection collection2 = (Collection) yAMLResolver.getList(decrypted(10, Long.reverse(-8664794756472331346L)));
                    if (collection2 == null || collection2.isEmpty()) {
                        return 0;
                    }
                    Map map = (Map) collection2.iterator().next();
                    String string = (String) map.get(decrypted(11, Long.reverse(-8953025132624043090L) ^ Long.reverse(288230376151711744L)));
                    if (string == null || string.isEmpty()) {
                        return 0;
                    }
                    String[] stringArray = string.split(decrypted(12, Long.reverse(-8664794756472331346L)));
                    // Returns the port part of that entry's value; for example a value whose
                    // second part is 25577 gives 25577, and a value with no separator gives 0.
                    int n2 = stringArray.length > 1 ? EncryptedStrings2.parseIntOrDefault(stringArray[1], Integer.valueOf(0)).intValue() : 0;
                    return n2;
                } catch (Throwable throwable) {
                    // Every failure in this branch, including a missing file or a cast error,
                    // yields 0, so callers cannot tell an error from an unset port.
                    return 0;
                }
            }
        }
        // Reached only for indexes other than 0 and 1.
        return null;
    }

    /**
     * Returns a new, empty array on each call.
     */
    protected ProtectedEntry[] getProtectedEntries() {
        return new BungeeProtectedEntry[0];
    }

    private static void main() {
        try {
            // Sets cipherSeed, then derives key bits from it the same way a(int, long) does, minus
            // that method's extra XOR with 0x20.
            cipherSeed = 8486245275867677633L;
            long l2 = cipherSeed ^ 0x35DE51FDC602AC92L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            // Splits the 64-bit value into eight bytes, most significant first; for example
            // 0x0102030405060708 gives 1, 2, 3, 4, 5, 6, 7, 8.
            byte[] byArray = new byte[]{(byte) (l2 >>> 56), (byte) (l2 << 8 >>> 56), (byte) (l2 << 16 >>> 56), (byte) (l2 << 24 >>> 56), (byte) (l2 << 32 >>> 56), (byte) (l2 << 40 >>> 56), (byte) (l2 << 48 >>> 56), (byte) (l2 << 56 >>> 56)};
            SecretKey secretKey = secretKeyFactory.generateSecret(new DESKeySpec(byArray));
            IvParameterSpec ivParameterSpec = new IvParameterSpec(new byte[]{0, 0, 0, 0, 0, 0, 0, 0});
            // Mode 2 is Cipher.DECRYPT_MODE, with an all-zero eight-byte IV.
            cipher.init(2, secretKey, ivParameterSpec);
            // With the bound at 1 the loop runs once, with i equal to 0, so only case 0 fills the
            // table.
            int n = 1;
            for (int i = 0; i < n; ++i) {
                switch (i) {
                    case 0: {
                        encryptedStrings[0] = MessageStrings.decode("", (byte) 73, 66);
                        encryptedStrings[1] = StringDecoderAlpha.unscramble("", (byte) 73, 65);
                        encryptedStrings[2] = StringDecoderD.decode("", (byte) 73, 66);
                        encryptedStrings[3] = StringDecoderC2.unmask("", (byte) 73, 68);
                        encryptedStrings[4] = StringDecoderC2.unscramble("", (byte) 73, 65);
                        encryptedStrings[5] = BlockStringDecoder.reveal("", (byte) 73, 70);
                        encryptedStrings[6] = TextDecoder.decrypt("", (byte) 73, 67);
                        encryptedStrings[7] = StringUnscrambler.unmask("", (byte) 73, 68);
                        encryptedStrings[8] = TextUnscrambler.decrypt("", (byte) 73, 67);
                        encryptedStrings[9] = StringRestorer.decode("", (byte) 73, 66);
                        encryptedStrings[10] = TextRestorer.unscramble("", (byte) 73, 65);
                        encryptedStrings[11] = StringDecoderAlpha.restore("", (byte) 73, 69);
                        encryptedStrings[12] = StringDecoderC.restore("", (byte) 73, 69);
                        encryptedStrings[13] = BlockStringDecoder.decrypt("", (byte) 73, 67);
                        encryptedStrings[14] = StringDecoderC.restore("", (byte) 73, 69);
                        encryptedStrings[15] = MessageDecoder.decrypt("", (byte) 73, 67);
                        break;
                    }
                    case 1: {
                        encryptedStrings[0] = MessageStrings.decrypt("", (byte) 73, 67);
                        encryptedStrings[1] = CipherErrorTextDecoder.reveal("", (byte) 73, 70);
                        encryptedStrings[2] = ChunkStringDecoder.reveal("", (byte) 73, 70);
                        encryptedStrings[3] = CipherErrorTextDecoder.restore("", (byte) 73, 69);
                        encryptedStrings[4] = StringDecoderAlpha.unscramble("", (byte) 73, 65);
                        encryptedStrings[5] = StringDecoder12.unmask("", (byte) 73, 68);
                        encryptedStrings[6] = StringDecoderEta.decrypt("", (byte) 73, 67);
                        encryptedStrings[7] = StringDecryptor4.unscramble("", (byte) 73, 65);
                        encryptedStrings[8] = StringDecoderA.restore("", (byte) 73, 69);
                        encryptedStrings[9] = MessageDecoder2.decode("", (byte) 73, 66);
                        encryptedStrings[10] = StringDecoderC.unscramble("", (byte) 73, 65);
                        encryptedStrings[11] = StringDecoderD.unmask("", (byte) 73, 68);
                        encryptedStrings[12] = MessageDecoder.restore("", (byte) 73, 69);
                        encryptedStrings[13] = BlockStringDecoder.decrypt("", (byte) 73, 67);
                        encryptedStrings[14] = BlockStringDecoder.unscramble("", (byte) 73, 65);
                        encryptedStrings[15] = StringDecryptor4.unmask("", (byte) 73, 68);
                        break;
                    }
                    case 2: {
                        encryptedStrings[0] = StringDecoder14.decode("", (byte) 73, 66);
                        break;
                    }
                    case 4: {
                        encryptedStrings[0] = StringDecoderAlpha.unmask("", (byte) 73, 68);
                        break;
                    }
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Decrypts and caches the string at the given index; the bootstrap looks this method up by name
    private static String a(int n, long l) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        Cipher cipher;
        SecretKeyFactory secretKeyFactory;
        // Each caller's key argument is XORed with 0x20 and the shared constant to give the 64 key
        // bits.
        long l2 = l ^ 0x20L ^ 0x35DE51FDC602AC92L;
        // The cache is keyed by index alone, so after the first call for an index the key argument
        // is ignored and the stored text is returned.
        if (decryptedStrings[n] == null) {
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception exception) {
                throw new RuntimeException(StringDecoderC2.decode("", (byte) 45, 66));
            }
            // Same big-endian byte split as in main(), turning the derived long into the eight key
            // bytes for DESKeySpec.
            byte[] byArray = new byte[]{(byte) (l2 >>> 56), (byte) (l2 << 8 >>> 56), (byte) (l2 << 16 >>> 56), (byte) (l2 << 24 >>> 56), (byte) (l2 << 32 >>> 56), (byte) (l2 << 40 >>> 56), (byte) (l2 << 48 >>> 56), (byte) (l2 << 56 >>> 56)};
            SecretKey secretKey = secretKeyFactory.generateSecret(new DESKeySpec(byArray));
            IvParameterSpec ivParameterSpec = new IvParameterSpec(new byte[]{0, 0, 0, 0, 0, 0, 0, 0});
            cipher.init(2, secretKey, ivParameterSpec);
            // The ciphertext is Base64-decoded, decrypted in one doFinal call, and read as UTF-8
            // before caching.
            decryptedStrings[n] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[n])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[n];
    }

    // Calls a(int, long) and rethrows its checked exceptions unchecked
    private static String decrypted(int index, long key) {
        try {
            return a(index, key);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * The erased generic cast lets a checked exception leave a method that does not declare it;
     * the RuntimeException return type only lets callers write throw sneakyThrow(t) so the
     * compiler treats that branch as ending.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Builds a MutableCallSite for the static method named by a one-byte name, adapting it with
     * asType to the requested call type.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String string, MethodType methodType) {
        try {
            return new MutableCallSite(lookup.findStatic(BungeeBootstrap.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringDecoder12.unscramble("", (byte) 116, 65),
                            BungeeBootstrap.class.getClassLoader())).asType(methodType));
        } catch (Exception exception) {
            // On failure, the message includes the requested name and type, and the original
            // exception is kept as the cause.
            throw new RuntimeException(MessageStrings.decode("", (byte) 116, 66) + string
                    + MessageStrings.reveal("", (byte) 116, 70) + methodType.toString(), exception);
        }
    }

    static {
        // Both tables must exist before main() writes the ciphertext and before decrypted(int,
        // long) reads the cache, so this order cannot change.
        decryptedStrings = new String[16];
        encryptedStrings = new String[16];
        main();
        // The first name is tried, and the second only when the first finds no method.
        serversMethod = ReflectionHelper.findMethodOrNull(ProxyServer.class,
                decrypted(13, Long.reverse(-8664794756472331346L)), new Class[0]);
        if (serversMethod == null) {
            serversMethod = ReflectionHelper.findMethodOrNull(ProxyServer.class,
                    decrypted(14, Long.reverse(-8664794756472331346L)), new Class[0]);
        }
        // Throwing here makes class initialization fail, so the JVM reports an
        // ExceptionInInitializerError on first use and the class cannot be used afterwards.
        if (serversMethod == null) {
            throw new IllegalArgumentException(decrypted(15, Long.reverse(-8953025132624043090L) ^ Long.reverse(288230376151711744L)));
        }
    }
}
