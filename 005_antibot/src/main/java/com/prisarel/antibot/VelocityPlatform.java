/*
 * Adapts a Velocity ProxyServer to the PlatformBridge interface. Plugin queries go to the proxy's
 * plugin manager, player lookups and wrapping go to PlayerResolver along with the bootstrap and
 * proxy, and sessions are built as AntiBotCommand2. One string, the fallback plugin version, is
 * stored in encrypted form. The static initializer sizes the string arrays and fills the encrypted
 * slot. The first fallback lookup links a call site to the static decrypt-and-cache method.
 * Linkage values and failures are memoized in a two-slot atomic array, so later calls reuse
 * whichever result was stored first.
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

import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class VelocityPlatform implements PlatformBridge {

    /**
     * Cache parallel to encryptedStrings; a null slot means that index has not been decrypted yet.
     */
    private static String[] decryptedStrings;
    private static long keySeed;
    private static String[] encryptedStrings;
    private static int stringCount;
    private static int zeroIndex;
    private static int allBitsMask;
    private static long saltSeed;
    private static int zeroOffset;
    private static int cacheSize;

    private final AbstractVelocityBootstrap configManager;
    private final ProxyServer proxy;
    @Getter
    private final BotConfig context;

    // Looked up by name from the bootstrap method; decrypts and caches the string at the given index.
    private static String a(int i, long j) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's long is mixed with two constants to rebuild the key; a wrong j yields a
        // wrong key and the decryption fails.
        long key = j ^ 0x30L ^ 0x8a90ed1923c43d67L;
        // Decryption is lazy and happens once per index, though two racing threads may both
        // decrypt and store the same text.
        if (decryptedStrings[i] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(DecoderTwelve.decode("", (byte) 61, 69));
            }
            // Key bytes are laid out big-endian, so a key of 0x0102030405060708 gives the bytes
            // 01, 02, … 08.
            byte[] bArr = new byte[8];
            bArr[0] = (byte) (key >>> 56);
            for (int i2 = 1; i2 < 8; i2++) {
                bArr[i2] = (byte) (key << (i2 * 8) >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE; the eight key bytes are turned into a secret through
            // DESKeySpec.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(bArr)), new IvParameterSpec(new byte[8]));
            // Stored text is Base64, so it is decoded to bytes before decryption and read back as
            // UTF-8.
            decryptedStrings[i] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[i])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[i];
    }

    private static void initEncryptedStrings() {
        try {
            keySeed = -4613017540589292973L;
            long key = keySeed ^ 0x8a90ed1923c43d67L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] bArr = new byte[8];
            bArr[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                bArr[i] = (byte) (key << (i * 8) >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(bArr)), new IvParameterSpec(new byte[8]));
            // encryptedStrings has length stringCount, which is 1, so slot 0 is the only entry
            // this loop fills.
            for (int i2 = 0; i2 < 1; i2++) {
                switch (i2) {
                    case 0:
                        encryptedStrings[0] = Base64Decoder.decode("", (byte) 102, 66);
                        break;
                    case 1:
                        encryptedStrings[0] = DecoderFour.decode("", (byte) 102, 68);
                        break;
                    case 2:
                        encryptedStrings[0] = StringDecoder26.decode("", (byte) 102, 67);
                        break;
                    case 4:
                        encryptedStrings[0] = StringCipherBeta.decode("", (byte) 102, 69);
                        break;
                }
            }
        } catch (Throwable th) {
            // Rethrows the original throwable unwrapped, including checked crypto exceptions, from
            // the static initializer path.
            throw rethrow(th);
        }
    }

    @Override
    public PluginInfo[] getPlugins() {
        Collection<PluginContainer> pluginContainers = proxy.getPluginManager().getPlugins();
        PluginInfo[] pluginInfoArray = new PluginInfo[pluginContainers.size()];
        // zeroIndex is 0, so the array is filled from its start in iteration order.
        int count = zeroIndex;
        for (PluginContainer plugin : pluginContainers) {
            PluginDescription desc = plugin.getDescription();
            // Optional.orElse evaluates its argument eagerly, so decryptVersion runs for every
            // plugin even when a version is present; its index is 0 & -1 = 0.
            PluginInfo pluginInfo = new PluginInfo(desc.getId(), desc.getVersion().orElse(decryptVersion(zeroOffset & allBitsMask, saltSeed)), desc.getAuthors(), desc.getSource().orElse(null));
            pluginInfoArray[count++] = pluginInfo;
        }
        return pluginInfoArray;
    }

    @Override
    @Nullable
    public PluginDetails getPlugin(String pluginId) {
        // Returns null rather than an empty value when no plugin has that id.
        return proxy.getPluginManager().getPlugin(pluginId)
                .map(container -> {
                    PluginDescription desc = container.getDescription();
                    // Falls back to the container itself when the plugin exposes no instance, so
                    // the details always carry a non-null object.
                    Object pluginInstance = container.getInstance().<Object>map(obj -> obj).orElse(container);

                    return new PluginDetails(
                            desc.getName().orElse(null),
                            desc.getVersion().orElse(null),
                            pluginInstance
                    );
                })
                .orElse(null);
    }

    @Override
    public PlayerSession createSession(ClassKey<?> key) {
        return new AntiBotCommand2(proxy, key);
    }

    @Override
    public AntiBotPlayer getPlayerByName(String name) {
        return PlayerResolver.byName(configManager, proxy, name);
    }

    @Override
    public AntiBotPlayer wrapPlayer(Object player) {
        return PlayerResolver.wrap(configManager, proxy, player);
    }

    @Override
    public boolean isPluginLoaded(String pluginId) {
        return proxy.getPluginManager().isLoaded(pluginId);
    }

    @Override
    public Collection<AntiBotPlayer> getPlayers() {
        Collection<Player> players = this.proxy.getAllPlayers();
        // Each Velocity player is wrapped through wrapPlayer, so the resolver rules apply to the
        // whole list.
        return players.stream().map(this::wrapPlayer).collect(Collectors.toList());
    }

    @Override
    public AntiBotPlayer getPlayer(UUID uuid) {
        Optional<Player> player = proxy.getPlayer(uuid);
        // Unknown UUIDs give null, not an exception.
        return player.map(this::wrapPlayer).orElse(null);
    }

    @Override
    public <T> T getHandle() {
        // Unchecked cast: a wrong T surfaces as ClassCastException at the caller's assignment, not
        // here.
        return (T) proxy;
    }

    @Override
    public void shutdown() {
        proxy.shutdown();
    }

    // Bootstrap for the dynamic call site that resolves encrypted strings through a(int, long).
    private static Object bootstrap(MethodHandles.Lookup ext, String str, MethodType type) {
        try {
            // The target is adapted with asType to the type the call site asked for, and is
            // wrapped in a MutableCallSite so its target can later be swapped.
            return new MutableCallSite(ext.findStatic(VelocityPlatform.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(DecoderTen.decode("", (byte) 54, 70), VelocityPlatform.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // Failure messages include the requested name and type so a linkage error can be
            // traced to its call site.
            throw new RuntimeException(DecoderOne.decode("", (byte) 54, 70) + str + MessageDecoder10.decode("", (byte) 54, 65) + type.toString(), e);
        }
    }

    /**
     * Generic erasure turns the cast into a no-op, letting a checked throwable escape without a
     * throws clause; the return type only lets callers write throw rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable th) throws T {
        throw (T) th;
    }

    static {
        zeroOffset = 0 >>> 241 | 0 << ~241 + 1;
        // Shift counts are masked to five bits: -1 >>> 8 | -1 << 24 sets every bit, giving -1.
        allBitsMask = -1 >>> 136 | -1 << ~136 + 1;
        zeroIndex = 0 >>> 60 | 0 << ~60 + 1;
        saltSeed = Long.reverse(-4157137555279388675L);
        // 512 >>> 9 is 1, and 512 << -9 shifts by 23 to 2^32, which overflows int to 0, so
        // cacheSize is 1.
        cacheSize = 512 >>> 9 | 512 << -9;
        // Reversing the lone top bit of Integer.MIN_VALUE leaves only bit 0, so stringCount is 1.
        stringCount = Integer.reverse(Integer.MIN_VALUE);
        decryptedStrings = new String[cacheSize];
        encryptedStrings = new String[stringCount];
        // Must run after both arrays are allocated, because it writes into encryptedStrings.
        initEncryptedStrings();
    }

    private static String decryptVersion(int offset, long salt) {
        // Slot 0 holds the linked call site, so the bootstrap runs only until one result has been
        // stored.
        BootstrapLinkage linkage = BootstrapLinkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = BootstrapLinkage.keep(0, BootstrapLinkage.site(lookupHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError failure) {
                // A linkage failure is cached too, so later calls rethrow the same error instead
                // of retrying.
                linkage = BootstrapLinkage.keep(0, null, failure);
            }
        }
        try {
            // invokeExact needs the target to be exactly (int, long) to String, which site has
            // already checked against decryptType.
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(offset, salt);
        } catch (Throwable t) {
            // Rethrows whatever the target threw without wrapping it.
            throw BootstrapLinkage.pass(t);
        }
    }

    private static MethodHandle lookupHandle() {
        // Slot 1 caches the handle of the static method with the bootstrap signature (Lookup,
        // String, MethodType) to Object.
        BootstrapLinkage linkage2 = BootstrapLinkage.cells.get(1);
        if (linkage2 == null) {
            try {
                linkage2 = BootstrapLinkage.keep(1, MethodHandles.lookup().findStatic(VelocityPlatform.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                // Reflective exceptions are converted to the matching LinkageError before they are
                // cached.
                linkage2 = BootstrapLinkage.keep(1, null, BootstrapLinkage.failure(e));
            } catch (LinkageError e) {
                linkage2 = BootstrapLinkage.keep(1, null, e);
            }
        }
        // Throws the cached error if lookup failed.
        return (MethodHandle) linkage2.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] clsArr = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, clsArr);
    }

    private static MethodType decryptType() {
        Class<?>[] clsArr = {Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, clsArr);
    }

    private static final class BootstrapLinkage {
        /**
         * Slot 0 holds the call site and slot 1 holds the bootstrap handle; a slot is written only
         * once.
         */
        static final AtomicReferenceArray<BootstrapLinkage> cells = new AtomicReferenceArray<>(2);
        final Object value;
        final LinkageError error;

        BootstrapLinkage(Object obj, LinkageError linkageError) {
            this.value = obj;
            this.error = linkageError;
        }

        static BootstrapLinkage keep(int slot, Object value, LinkageError error) {
            // compareAndSet keeps the first stored entry, so racing threads all return the same
            // value or error.
            cells.compareAndSet(slot, null, new BootstrapLinkage(value, error));
            return cells.get(slot);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object site = bootstrap.invokeWithArguments(args);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // args[2] is the requested MethodType, so the linked target must match it exactly
                // for invokeExact to work.
                if (!((CallSite) site).getTarget().type().equals(args[2])) {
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
                // Requires at least two parameters, the first being a Lookup, before invoking the
                // handle.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // The identity handle for class args[2] makes invoke cast the bootstrap's result
                // to that class.
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException failure) {
            // A LinkageError cause is returned directly instead of being wrapped again.
            if (failure.getCause() instanceof LinkageError) {
                return (LinkageError) failure.getCause();
            }
            // IncompatibleClassChangeError is the default; the checks below swap in the matching
            // access or member error.
            LinkageError error = new IncompatibleClassChangeError(failure.getMessage());
            if (failure instanceof IllegalAccessException) {
                error = new IllegalAccessError(failure.getMessage());
            }
            if (failure instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(failure.getMessage());
            }
            if (failure instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(failure.getMessage());
            }
            // The cause chain points at the original cause when there is one, otherwise at the
            // reflective exception itself.
            error.initCause(failure.getCause() == null ? failure : failure.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            // The same unchecked rethrow as rethrow, used so invocation failures escape
            // decryptVersion unwrapped.
            throw (T) t;
        }
    }
}
