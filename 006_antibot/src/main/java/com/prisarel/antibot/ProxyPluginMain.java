/*
 * Adapts a VelocityAntiBot host to the AntiBotModule interface. Most methods either forward a
 * lifecycle call to the host or wrap the host, its server or its scheduler in an adapter object.
 * getVersionInfo and broadcastServerList join Velocity data with string constants from an
 * encrypted table. Each constant is fetched through a decryptSite method. That method lazily links
 * a MutableCallSite through bootstrap, caches it in a LinkageCell slot and invokes a, which
 * decrypts and caches one Base64 entry of encodedStrings. The static initializer runs initStrings
 * first, so the encoded table is filled before any site is used.
 */
package com.prisarel.antibot;

import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.server.RegisteredServer;
import com.velocitypowered.api.proxy.server.ServerInfo;
import com.velocitypowered.api.util.ProxyVersion;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.stream.Collectors;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.RequiredArgsConstructor;

import static java.nio.charset.StandardCharsets.UTF_8;
import static javax.crypto.Cipher.DECRYPT_MODE;

/**
 * Lombok generates a constructor taking the final host, so one module stays bound to one host for
 * its whole life.
 */
@RequiredArgsConstructor
public class ProxyPluginMain implements AntiBotModule {
    final VelocityAntiBot host;

    @Override
    public PlayerLookup getServerRegistry() {
        // A new VelocityBridge is built on every call, pairing the proxy server with a console
        // sender created from the server's console command source.
        ProxyServer server = host.getServer();
        return new VelocityBridge(server, VelocityConsoleSender.create(server, server.getConsoleCommandSource()));
    }

    @Override
    public PacketChannel getFacade() {
        // As with the other getters, each call returns a fresh adapter, so no state is shared
        // between the objects handed out.
        return new ChannelBridge(host);
    }

    @Override
    public TaskScheduler getServerStats() {
        return new VelocityScheduler(host.getScheduler());
    }

    @Override
    public PacketChannel getConsoleView() {
        // getConsoleView and getFacade both return a PacketChannel, but this one wraps the proxy
        // server while getFacade wraps the host itself.
        return new VelocityPlayerTracker(host.getServer());
    }

    @Override
    public void reload() {
        host.reload();
    }

    @Override
    public void shutdown() {
        host.shutdown();
    }

    @Override
    public void refresh() {
        host.refresh();
    }

    @Override
    public ObjectConsumer getServerListView() {
        return new CommandFilter(host);
    }

    @Override
    public DataStore getConsoleSink() {
        // SettingsStore receives this module rather than the host, so it reaches host data only
        // through the methods here.
        return new SettingsStore(this);
    }

    @Override
    public DataFileSource[] getServerEntries() {
        return host.getServerEntries();
    }

    @Override
    public void resetServers() {
        host.resetServers();
    }

    @Override
    public AntiBotMessage getVersionInfo() {
        ProxyVersion version = host.getServer().getVersion();
        return new AntiBotMessage(
                version.getName(),
                version.getVersion(),
                version.getVersion() + decryptSite3(versionSeparatorSeed, versionSeparatorKey) + version.getVendor() + decryptSite4(oneValue, vendorKey ^ versionXorKey),
                ActivationState.DEFAULT,
                !(versionFlag == 0)
        );
    }

    @Override
    public boolean isAuthenticated(String licenseKey) {
        // Returns true only when authenticatedFlag is non-zero; licenseKey is never read, and
        // authenticatedFlag starts as Integer.reverse(0), which is 0.
        return !(authenticatedFlag == 0);
    }

    @Override
    public void broadcastServerList() {
        try {
            Collection<RegisteredServer> servers = host.getServer().getAllServers();
            // With no registered servers nothing is written, so any earlier value in the
            // properties stays as it was.
            if (servers == null || servers.isEmpty()) {
                return;
            }

            List<String> list = servers.stream()
                    .map(rs -> {
                        ServerInfo serverInfo = rs.getServerInfo();
                        // Each entry is the server name, then decrypted entry 4, then the socket
                        // address rendered by its toString.
                        return serverInfo.getName() + decryptSite0(separatorSeed, separatorKey) + serverInfo.getAddress();
                    })
                    .collect(Collectors.toList());

            // The joined list is stored in the core properties under decrypted entry 2, using
            // decrypted entry 3 as the delimiter.
            host.core.getServices().getProperties().set(decryptSite1(flagBits, bootstrapKey), String.join(decryptSite2(delimiterMask, delimiterKey ^ delimiterXorKey), list));
        } catch (NoSuchMethodError ignored) {}
    }

    /**
     * Rotating 0 by any distance gives 0, so this index is 0.
     */
    private static int versionSeparatorSeed = (0 >>> 211 | 0 << ~211 + 1) & ~0;

    private static long versionSeparatorKey = Long.reverse(697473685397801003L);

    /**
     * 224 & 31 is 0, so both shifts move nothing and the value is 1.
     */
    private static int oneValue = 1 >>> 224 | 1 << ~224 + 1;

    private static long vendorKey = Long.reverse(3435662258839062571L);

    private static long versionXorKey = Long.reverse(2738188573441261568L);

    private static int versionFlag = (0 >>> 12 | 0 << ~12 + 1) & ~0;

    /**
     * 232 & 31 is 8, so 1024 >>> 8 gives 4, while 1024 << 24 pushes the bit past 32 bits and gives
     * 0; the OR is 4.
     */
    private static int separatorSeed = (1024 >>> 232 | 1024 << ~232 + 1) & ~0;

    private static long separatorKey = Long.reverse(697473685397801003L);

    /**
     * Reversing bit 30 moves it to bit 1, giving index 2.
     */
    private static int flagBits = Integer.reverse(1073741824);

    private static long bootstrapKey = Long.reverse(697473685397801003L);

    /**
     * 96 >>> 5 is 3, and 96 << 27 overflows to 0, so the index is 3.
     */
    private static int delimiterMask = 96 >>> 5 | 96 << -5;

    private static long delimiterKey = Long.reverse(3435662258839062571L);

    private static long delimiterXorKey = Long.reverse(2738188573441261568L);

    private static int authenticatedFlag = Integer.reverse(0);

    // Caches the linked call sites used by the string decryption sites.
    private static final class LinkageCell {

        /**
         * Six slots: 1 holds the bootstrap handle, and 0, 2, 3, 4 and 5 hold the call sites of
         * decryptSite0 to decryptSite4 in that order.
         */
        static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(6);

        final Object value;

        /**
         * Callers set exactly one of value and error.
         */
        final LinkageError error;

        LinkageCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet installs a cell only in an empty slot, so racing threads all end up
         * reading the first stored cell.
         */
        static LinkageCell keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new LinkageCell(value, error));
            return cells.get(cell);
        }

        /**
         * A cached failure is rethrown on every later call, so a failed link is never retried.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * arguments are lookup, name and type, and arguments[2] must be the MethodType the call
         * site's target is checked against.
         */
        static Object link(MethodHandle bootstrap, Object... arguments) {
            try {
                Object out = bootstrap.invokeWithArguments(arguments);
                if (!(out instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) out).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return out;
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
            // A cause that is already a LinkageError is reused as it is.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            // The default is IncompatibleClassChangeError, replaced by a more specific error for
            // access, method or field lookups.
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
                error = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(thrown.getMessage());
            }
            // The cause chain points at the underlying cause, or at the reflective exception
            // itself when it has none.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // The cast to T is erased, so any throwable, checked or not, leaves without being
            // declared; the return type lets callers write throw.
            throw (T) thrown;
        }
    }
    /**
     * 109 & 31 is 13, so 40960 >>> 13 gives 5, and the left shift by 19 gives 5 * 2^32, which
     * truncates to 0; the size is 5.
     */
    private static int decodedTableSize = 40960 >>> 109 | 40960 << -109;

    /**
     * -1610612736 has bits 31 and 29 set, and reversing moves them to bits 0 and 2, giving 5.
     */
    private static int encodedTableSize = Integer.reverse(-1610612736);

    /**
     * Both tables hold five entries, matching indexes 0 to 4 used by the fields above; a larger id
     * would throw ArrayIndexOutOfBoundsException in a.
     */
    private static String[] decryptedStrings = new String[decodedTableSize];

    private static String[] encodedStrings = new String[encodedTableSize];

    private static long cipherSeed;

    static {
        // Runs during class initialization, before any instance method can reach a decryptSite
        // method.
        initStrings();
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    // Fills the table of encrypted string constants.
    private static void initStrings() {
        try {
            cipherSeed = -3165596948321815052L;
            long secretKey = cipherSeed ^ 0xC88675D3D96B5ECFL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, UTF_8));
            byte[] key = new byte[8];
            // key[0] takes the top byte of secretKey.
            key[0] = (byte) (secretKey >>> 56);
            for (int i = 1; i < 8; i++) {
                // For i = 1, the left shift by 8 followed by >>> 56 isolates bits 55 to 48, so the
                // bytes come out most significant first.
                key[i] = (byte) (secretKey << i * 8 >>> 56);
            }
            cipher.init(DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(key)), new IvParameterSpec(new byte[8]));
            // With count at 1, the loop runs only index 0, which fills all five slots.
            int count = 1;
            for (int index = 0; index < count; index++) {
                switch (index) {
                    case 0:
                        encodedStrings[0] = StringDecoderD.unmask("", (byte) 110, 68);
                        encodedStrings[1] = ConfigStringDecoder.restore("", (byte) 110, 70);
                        encodedStrings[2] = StringDecoderD.restore("", (byte) 110, 70);
                        encodedStrings[3] = StringDecoderC2.reveal("", (byte) 110, 69);
                        encodedStrings[4] = CaptchaStringDecoder.unscramble("", (byte) 110, 67);
                        break;
                    case 1:
                        encodedStrings[0] = StringDecoderD.unmask("", (byte) 110, 68);
                        encodedStrings[1] = ErrorMessages.reveal("", (byte) 110, 69);
                        encodedStrings[2] = MessageStrings.unscramble("", (byte) 110, 67);
                        encodedStrings[3] = StringDecoderD.unscramble("", (byte) 110, 67);
                        encodedStrings[4] = StringDecoderBeta.decrypt("", (byte) 110, 66);
                        break;
                    case 2:
                        encodedStrings[0] = StringDecoderC2.decrypt("", (byte) 110, 66);
                        break;
                    case 4:
                        encodedStrings[0] = StringCipherM.unmask("", (byte) 110, 68);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable throwable) {
            // Any failure is rethrown unchecked, so class initialization fails and later use of
            // the class throws.
            throw sneakyThrow(throwable);
        }
    }

    private static String decryptSite3(int encryptedId, long key) {
        // The first call links the site and caches it in slot 4, and a LinkageError is cached
        // there too; later calls go straight to the stored CallSite.
        LinkageCell linked = LinkageCell.cells.get(4);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(4, LinkageCell.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(4, null, error);
            }
        }
        try {
            // invokeExact needs the target type to be exactly (int, long)String, which link
            // already checked against stringSiteType.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(encryptedId, key);
        } catch (Throwable thrown) {
            // pass rethrows the checked cipher exceptions from a unchanged, even though this
            // method declares none.
            throw LinkageCell.pass(thrown);
        }
    }

    private static String decryptSite0(int encryptedId, long key) {
        // Same scheme as decryptSite3, using slot 0.
        LinkageCell linked = LinkageCell.cells.get(0);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(0, LinkageCell.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(encryptedId, key);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    private static String decryptSite2(int encryptedId, long key) {
        // Same scheme, using slot 3.
        LinkageCell linked = LinkageCell.cells.get(3);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(3, LinkageCell.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(encryptedId, key);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // The handle is looked up once and cached in slot 1; a reflective failure is turned into a
        // LinkageError by failure before it is cached.
        LinkageCell linked = LinkageCell.cells.get(1);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(1, MethodHandles.lookup().findStatic(ProxyPluginMain.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = LinkageCell.keep(1, null, LinkageCell.failure(error));
            } catch (LinkageError error) {
                linked = LinkageCell.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // Matches the (Lookup, String, MethodType) parameters and Object result of bootstrap.
        Class<?>[] parameters = new Class<?>[]{ MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType stringSiteType() {
        // Matches the parameters and String result of a, the method the call sites end up
        // invoking.
        Class<?>[] parameters = new Class<?>[]{ int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String decryptSite4(int encryptedId, long key) {
        // Same scheme, using slot 5.
        LinkageCell linked = LinkageCell.cells.get(5);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(5, LinkageCell.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(encryptedId, key);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    private static String decryptSite1(int encryptedId, long key) {
        // Same scheme, using slot 2.
        LinkageCell linked = LinkageCell.cells.get(2);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(2, LinkageCell.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(encryptedId, key);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    // Links a call site to the string decryption method "a".
    private static Object bootstrap(MethodHandles.Lookup l, String n, MethodType t) {
        try {
            // The found handle is adapted with asType to the requested type and wrapped in a
            // MutableCallSite.
            return new MutableCallSite(l.findStatic(ProxyPluginMain.class, new String(new byte[]{97}, UTF_8), MethodType.fromMethodDescriptorString(StringDecoder3.decode("", (byte) 46, 65), ProxyPluginMain.class.getClassLoader())).asType(t));
        } catch (Exception e) {
            // This RuntimeException is not an Error, so link wraps it in BootstrapMethodError,
            // which the decryptSite method then caches as a LinkageError.
            throw new RuntimeException(StringDecoder2.restore("", (byte) 46, 70) + n + StringDecoder3.restore("", (byte) 46, 70) + t.toString(), e);
        }
    }

    // Decrypts the string constant at the given index and caches it.
    private static String a(int encryptedId, long key)
            throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException,
            BadPaddingException, IllegalBlockSizeException {
        // The caller's key is mixed with two constants here, so the value passed in is never the
        // raw DES key itself.
        key = key ^ 0x64L ^ 0xC88675D3D96B5ECFL;
        // Decryption runs only on the first request for an index; later calls return the cached
        // plaintext.
        if (decryptedStrings[encryptedId] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, UTF_8));
            } catch (Exception ex) {
                // Failure to get the cipher or key factory becomes an unchecked RuntimeException.
                throw new RuntimeException(StringDecoderSeven.decode("", (byte) 100, 65));
            }
            byte[] keyBuffer = new byte[8];
            // The same most-significant-first byte split as in initStrings.
            keyBuffer[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBuffer[i] = (byte) (key << i * 8 >>> 56);
            }
            cipher.init(DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBuffer)), new IvParameterSpec(new byte[8]));
            // The entry is Base64-decoded, decrypted and read as UTF-8 before it is cached.
            decryptedStrings[encryptedId] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[encryptedId])), UTF_8);
        }
        return decryptedStrings[encryptedId];
    }
}
