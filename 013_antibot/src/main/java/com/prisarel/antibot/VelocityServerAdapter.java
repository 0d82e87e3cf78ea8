/*
 * Adapts a Velocity ProxyServer to the ProfileManager contract. Player lookups go through
 * ProxyPlayer.find, plugin queries through the plugin manager, and session creation through
 * BotCommand. The class also holds a static one-entry table of Base64 text. The method a decrypts
 * an entry with a DES key built from a long and caches the result. toArray reaches that decryption
 * through decryptViaSite, which links a MutableCallSite once and keeps the call site, or the
 * linkage error, in a two-slot atomic cache.
 */
package com.prisarel.antibot;

import com.velocitypowered.api.plugin.PluginContainer;
import com.velocitypowered.api.plugin.PluginDescription;
import com.velocitypowered.api.proxy.Player;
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
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.stream.Collectors;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class VelocityServerAdapter implements ProfileManager {
    /**
     * The key for the decryptViaSite call in toArray is the XOR of these two values, computed at
     * the call.
     */
    private static long keyA = Long.reverse(-7919217544361319137L);
    private static long keyB = Long.reverse(8070450532247928832L);
    /**
     * decryptedCache is indexed in parallel with encryptedTable. A null slot means the entry has
     * not been decrypted yet.
     */
    private static int cacheSize;
    private static long seed;
    private static String[] encryptedTable;
    private static int tableSize;
    private static String[] decryptedCache;

    static {
        // Bit-reversing Integer.MIN_VALUE (only the top bit set) gives 1, so the cache has one
        // slot.
        cacheSize = Integer.reverse(Integer.MIN_VALUE);
        // Int shift distances are taken modulo 32, so 54 becomes 22 and -54 becomes 10. 4194304 is
        // 2^22, so >>> 22 gives 1, and << 10 gives 2^32, which overflows to 0. The result is 1,
        // and ANDing with ~0 keeps it at 1.
        tableSize = (4194304 >>> 54 | 4194304 << -54) & ~0;
        decryptedCache = new String[cacheSize];
        encryptedTable = new String[tableSize];
        // This must run after both arrays are allocated, because it writes into encryptedTable[0].
        initTable();
    }

    /**
     * Any throwable, including checked crypto exceptions, is rethrown unchanged through rethrow. A
     * failure here makes class initialization fail, and the class cannot then be used.
     */
    private static void initTable() {
        try {
            seed = -529539541983127479L;

            long key = seed ^ 0xc9367fa42c12b3bfL;

            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));

            // Splits the long into eight bytes, most significant first. Byte i is (key << 8i) >>>
            // 56. For example, 0x0102030405060708L gives the bytes 01 through 08.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(key >>> 56);
            for (int i = 1; i < 8; i++)
                keyBytes[i] = (byte)(key << (i * 8) >>> 56);
            DESKeySpec spec = new DESKeySpec(keyBytes);
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(spec), new IvParameterSpec(new byte[8]));

            // The loop runs once, with i equal to 0, so slot 0 is filled from
            // DescriptorDecoder.decode.
            for (int i = 0; i < 1; i++) {
                switch (i) {
                    case 0:
                        encryptedTable[0] = (DescriptorDecoder.decode("", (byte) 9, 66));
                        break;
                    case 1:
                        encryptedTable[0] = (AlternateTableDecoder.decode("", (byte) 9, 66));
                        break;
                    case 2:
                        encryptedTable[0] = (SpareTableDecoder.decode("", (byte) 9, 70));
                        break;
                    case 4:
                        encryptedTable[0] = (CipherErrors.decode("", (byte) 9, 65));
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable undeclared) {
            // rethrow never returns. Its RuntimeException return type only lets this line be
            // written as a throw statement.
            throw rethrow(undeclared);
        }
    }

    // Decrypts the table entry at the given index once and caches the result
    private static String a(int index, long keyPart) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // keyPart is XORed with 14 and then with the same constant that initTable applies to the
        // seed, and the result becomes the DES key.
        long key = keyPart;
        key ^= 14L;
        byte[] keyBytes;

        key ^= 0xc9367fa42c12b3bfL;

        Cipher cipher = null;
        SecretKeyFactory keyFactory = null;

        // Decryption happens only on the first request for an index. Later calls return the cached
        // string and ignore keyPart, so the key used on the first call decides the value. The
        // index must be below cacheSize, which is 1.
        if (decryptedCache[index] == null) {
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // A failure to obtain either the cipher or the key factory becomes an unchecked
                // RuntimeException.
                throw new RuntimeException(CipherSetupErrorDecoder.decode("", (byte) 9, 70));
            }

            // Uses the same most-significant-first byte split as initTable.
            keyBytes = new byte[8];
            keyBytes[0] = (byte)(key >>> 56);
            for (int i = 1; i < 8; i++)
                keyBytes[i] = (byte)(key << (i * 8) >>> 56);
            DESKeySpec spec = new DESKeySpec(keyBytes);
            // The IV is eight zero bytes.
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(spec), new IvParameterSpec(new byte[8]));

            // Base64-decodes the stored entry, decrypts it, and reads the plaintext as UTF-8. If
            // the table slot is null, the decode step throws before anything is cached.
            decryptedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedTable[index])), StandardCharsets.UTF_8);
    }

    return decryptedCache[index];
    }

    @Override
    public boolean hasName(String name) {
        // Reports whether the proxy's plugin manager has a plugin loaded under this name.
        return proxy.getPluginManager().isLoaded(name);
    }

    private final ProxyServer proxy;
    private final CommandSenderContext context;
private static int zero = Integer.reverse(0);

    public VelocityServerAdapter(ProxyServer proxy, CommandSenderContext context) {
        this.proxy = proxy;
        this.context = context;
    }

    @Override
    public SessionKey findByObject(Object player) {
    // Both lookups by object and by name go through ProxyPlayer.find with this proxy.
    return ProxyPlayer.find(proxy, player);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getProxy() {
        return (T) proxy;
    }

    @Override
    public SessionKey findByUuid(UUID uuid) {
        // An offline or unknown UUID gives an empty Optional and so returns null. Otherwise the
        // Player is passed to findByObject.
        Optional<Player> player = proxy.getPlayer(uuid);
    return (SessionKey) player.map(this::findByObject).orElse(null);
    }

    @Override
    public SessionKey findByName(String name) {
        return ProxyPlayer.find(proxy, name);
    }

    @Override
    public Collection<SessionKey> getAll() {
        // Builds one SessionKey per connected player, in the order that getAllPlayers iterates
        // them.
        return proxy.getAllPlayers().stream().map(this::findByObject).collect(Collectors.toList());
    }

    @Override
    public EncodedMessage[] toArray() {
        // The array is sized from the collection and filled in its iteration order, one
        // EncodedMessage per plugin.
        Collection<PluginContainer> plugins = proxy.getPluginManager().getPlugins();
        EncodedMessage[] result = new EncodedMessage[plugins.size()];

        // zero is 0, so filling starts at the first slot.
        int index = zero;
        for (PluginContainer container : plugins) {
            PluginDescription description = container.getDescription();

            // Optional.orElse evaluates its argument first, so decryptViaSite runs for every
            // plugin, even those that declare a version. A missing source becomes null.
            result[index++] = new EncodedMessage(
                    description.getId(),
                    description.getVersion().orElse(decryptViaSite(siteKey, keyA ^ keyB)),
                    description.getAuthors(),
                    description.getSource().orElse(null)
            );
        }

        return result;
    }

    @Override
    public void flush() {
        // Shuts down the whole proxy, not just this plugin.
        proxy.shutdown();
    }

    @Override
    public CommandSenderContext getStore() {
        return context;
    }

    @Override
    public CheckSession findByType(AbstractBotCheck<?> entry) {
        // A new BotCommand is created on each call, bound to this proxy and the given check.
        return new BotCommand(proxy, entry);
    }

    /**
     * Both shifted operands are zero, so the index is 0, the one table slot.
     */
    private static int siteKey = 0 >>> 71 | 0 << -71;

    // Bootstrap that links call sites to the static decrypt method
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(VelocityServerAdapter.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(MethodTypeDecoder.decode("", (byte) 124, 70), VelocityServerAdapter.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // The error message includes the requested name and method type.
            throw new RuntimeException(LinkErrorDecoder.decode("", (byte) 124, 70) + name + LinkErrorSuffixDecoder.decode("", (byte) 124, 66) + type.toString(), e);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * The first call links a call site and keeps it in slot 0. Every later call reuses it, and
     * invokes its target with the index and key.
     */
    private static String decryptViaSite(int index, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(0);
        if (linked == null) {
            try {
                // The bootstrap gets a fresh lookup, an empty name and the (int, long)String type.
                // site then checks that the returned target has exactly this type.
                linked = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError e) {
                // A LinkageError is cached in place of the call site. Every later call then
                // rethrows it through get and does not try linking again.
                linked = CallSiteCache.keep(0, null, e);
            }
        }
        try {
            // invokeExact needs the call to match (int, long)String exactly, which is why the
            // result is cast to String.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable e) {
            // Any throwable from the target is rethrown unwrapped.
            throw CallSiteCache.pass(e);
        }
    }

    /**
     * Resolves the bootstrap method handle once and keeps it, or the failure, in slot 1.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteCache linked = CallSiteCache.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(VelocityServerAdapter.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                // Reflective exceptions are turned into the matching LinkageError before caching,
                // so get can throw them as unchecked errors.
                linked = CallSiteCache.keep(1, null, CallSiteCache.failure(e));
            } catch (LinkageError e) {
                linked = CallSiteCache.keep(1, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * The bootstrap shape: (Lookup, String, MethodType) returning Object.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType decryptType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * An immutable cell holding either a linked value or the LinkageError that stopped linking.
     * Each slot of cells is filled at most once.
     */
    private static final class CallSiteCache {
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(2);
        final Object value;
        final LinkageError error;

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet only stores into an empty slot, so when threads race, the first cell wins.
         * Each caller then reads back whatever cell is in the slot, so they all share one result.
         */
        static CallSiteCache keep(int slot, Object value, LinkageError error) {
            cells.compareAndSet(slot, null, new CallSiteCache(value, error));
            return cells.get(slot);
        }

        /**
         * A cached failure is thrown again on every access.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Calls the bootstrap with (lookup, name, type). The result must be a CallSite whose
         * target type equals args[2], the requested type. Errors pass through unchanged, and
         * anything else is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle boot, Object... args) {
            try {
                Object ret = boot.invokeWithArguments(args);
                if (!(ret instanceof CallSite))
                    throw new ClassCastException();
                if (!((CallSite) ret).getTarget().type().equals(args[2]))
                    throw new WrongMethodTypeException();
                return ret;
            } catch (Error t) {
                throw (Error) t;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle boot, Object... args) {
            try {
                if (boot.type().parameterCount() < 2 || boot.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) args[2]).invoke(boot.invokeWithArguments(args));
            } catch (Error t) {
                throw (Error) t;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * If the cause is already a LinkageError, it is returned as is. Otherwise the exception is
         * mapped by kind: IllegalAccessException to IllegalAccessError, NoSuchMethodException to
         * NoSuchMethodError, NoSuchFieldException to NoSuchFieldError, and anything else to
         * IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError)
                return (LinkageError) e.getCause();
            LinkageError e2 = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException)
                e2 = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException)
                e2 = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException)
                e2 = new NoSuchFieldError(e.getMessage());
            // The new error's cause is the original's cause if it has one, and otherwise the
            // exception itself.
            e2.initCause(e.getCause() == null ? e : e.getCause());
            return e2;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable e) throws T {
            throw (T) e;
        }
    }
}
