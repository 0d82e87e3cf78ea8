/*
 * Adapts a Velocity ProxyServer to the PlayerRegistry interface. Player lookups wrap proxy players
 * through VelocityPlayer.of, plugin queries go to the proxy's plugin manager, and shutdown is
 * passed on to the proxy. A static initializer prepares key values and fills a one-entry
 * ciphertext table. toArray decrypts that entry on its first call and caches it in a static array
 * that all instances share.
 */
package com.prisarel.antibot;

import com.velocitypowered.api.plugin.PluginContainer;
import com.velocitypowered.api.plugin.PluginDescription;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;
import lombok.RequiredArgsConstructor;

import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.Collection;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

@RequiredArgsConstructor
public class VelocityPluginBridge implements PlayerRegistry {

    /**
     * Index into both string tables; Integer.reverse(0) is 0, so it selects the only entry.
     */
    private static int versionIndex;
    /**
     * XORed with keyMask in toArray to form the key passed to lookupString.
     */
    private static long keySeed;
    private static long keyMask;
    private static long cipherSeed;
    /**
     * Filled lazily by decryptString; a null slot means that index has not been decrypted yet.
     */
    private static String[] decryptedStrings;
    /**
     * Base64 ciphertext per index, written by loadEncryptedStrings.
     */
    private static String[] encryptedStrings;

    /**
     * Both final fields are set by the Lombok-generated constructor in declaration order: proxy,
     * then bridge.
     */
    private final ProxyServer proxy;
    private final ChatListener bridge;

    static {
        versionIndex = Integer.reverse(0);
        keySeed = Long.reverse(-884959435868734453L);
        keyMask = Long.reverse(1729382256910270464L);
        decryptedStrings = new String[1];
        encryptedStrings = new String[1];
        // Must run after both arrays are allocated, because it writes encryptedStrings[0].
        loadEncryptedStrings();
    }

    @Override
    public PlayerConnection findByObject(Object player) {
        return VelocityPlayer.of(proxy, player);
    }

    @Override
    public PlayerConnection findByName(String playerName) {
        return VelocityPlayer.of(proxy, playerName);
    }

    @Override
    public PlayerConnection findByUuid(UUID playerUuid) {
        // Returns null, not an empty value, when no connected player has this UUID.
        Optional<Player> player = proxy.getPlayer(playerUuid);
        return player.map(this::findByObject).orElse(null);
    }

    @Override
    public Collection<PlayerConnection> getAllPlayers() {
        // Builds a new list with one wrapper per connected player, so changes to it do not affect
        // the proxy.
        return proxy.getAllPlayers().stream().map(this::findByObject).collect(Collectors.toList());
    }

    @Override
    public boolean contains(String pluginId) {
        return proxy.getPluginManager().isLoaded(pluginId);
    }

    @Override
    public <T> T getServer() {
        // Unchecked cast, so a caller that assigns the result to a type other than ProxyServer
        // gets a ClassCastException at its own call site.
        return (T) proxy;
    }

    @Override
    public PluginInfo[] toArray() {
        Collection<PluginContainer> all = proxy.getPluginManager().getPlugins();
        // The array is sized from the collection, and i advances once per plugin, so every slot is
        // filled in iteration order.
        PluginInfo[] array = new PluginInfo[all.size()];
        int i = 0;
        for (PluginContainer entry : all) {
            PluginDescription description = entry.getDescription();
            // orElse evaluates its argument eagerly, so lookupString runs, and decrypts on the
            // first call, even when a version is present. A missing source becomes null.
            array[i++] = new PluginInfo(
                    description.getId(),
                    description.getVersion().orElse(lookupString(versionIndex, keySeed ^ keyMask)),
                    description.getAuthors(),
                    description.getSource().orElse(null)
            );
        }
        return array;
    }

    @Override
    public ChatListener getStore() {
        return bridge;
    }

    @Override
    public void shutdown() {
        proxy.shutdown();
    }

    @Override
    public Lifecycle findByKey(AbstractCheck<?> check) {
        // Returns a new instance on every call; nothing is cached.
        return new AntiBotCommand2(proxy, check);
    }

    // Decrypts (DES/CBC, zero IV) and caches the string at the given index.
    private static String decryptString(int index, long key) throws InvalidAlgorithmParameterException,
            InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long seed = key ^ 0x18L ^ 0xdaa91be02cbb008aL;
        // The cache check means decryption happens at most once per index, unless it throws before
        // the slot is stored.
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(MessageCodec.decode("", (byte) 26, 66));
            }
            // Unpacks the seed big-endian: shifting left by i*8 and then unsigned right by 56
            // isolates byte i from the top. For example, seed 0x0102030405060708 yields bytes 01
            // through 08.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (seed >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (seed << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));
            // Base64-decodes the ciphertext, decrypts it, reads the plaintext as UTF-8, and stores
            // it in the cache before returning.
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])),
                    StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    /**
     * Converts any checked exception from decryptString into an unchecked throw, so toArray can
     * call it inline.
     */
    private static String lookupString(int index, long key) {
        try {
            return decryptString(index, key);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    private static void loadEncryptedStrings() {
        try {
            cipherSeed = -3440866598439621169L;
            long seed = cipherSeed ^ 0xdaa91be02cbb008aL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                    StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (seed >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (seed << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));
            int count = 1;
            // Because count is 1, only i = 0 is visited, so encryptedStrings[0] comes from
            // StringVault.decode.
            for (int i = 0; i < count; i++) {
                switch (i) {
                    case 0:
                        encryptedStrings[0] = StringVault.decode("", (byte) 98, 70);
                        break;
                    case 1:
                        encryptedStrings[0] = StringShield.reveal("", (byte) 98, 65);
                        break;
                    case 2:
                        encryptedStrings[0] = StringMask.decode("", (byte) 98, 70);
                        break;
                    case 4:
                        encryptedStrings[0] = StringVault.reveal("", (byte) 98, 65);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * At the call sites T is inferred as RuntimeException, so checked throwables pass through
     * without being declared. The method never returns normally, and its return type lets callers
     * write throw.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
