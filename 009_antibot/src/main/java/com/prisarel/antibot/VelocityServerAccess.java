/*
 * Adapts a Velocity ProxyServer to PlayerRepository. Player lookups by UUID, name or raw object go
 * through VelocityPlayer, plugin queries go through the proxy's plugin manager, and commands are
 * built as VelocityCommand objects around a ThrottledCheck. getSlots turns each loaded plugin's
 * description into a PluginInfo, and when a plugin has no version it uses a string that
 * decryptString recovers at runtime. The static initializer fills encodedStrings before
 * decryptString can read it, and decryptString caches each result in decryptedCache.
 */
package com.prisarel.antibot;

import com.velocitypowered.api.plugin.PluginContainer;
import com.velocitypowered.api.plugin.PluginDescription;
import com.velocitypowered.api.proxy.ProxyServer;

import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.Collection;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class VelocityServerAccess implements PlayerRepository {

    private final ProxyServer proxy;
    /**
     * Has one slot per entry of encodedStrings. A null slot means that index has not been
     * decrypted yet.
     */
    private static String[] decryptedCache;
    private static String[] encodedStrings;
    /**
     * Supplied at construction and exposed only through the generated getter.
     */
    @Getter private final Account account;

    @Override
    public PluginInfo[] getSlots() {
        Collection<PluginContainer> plugins = proxy.getPluginManager().getPlugins();
        // The array is sized from the collection and filled in its iteration order.
        PluginInfo[] infos = new PluginInfo[plugins.size()];
        int i = 0;
        for (PluginContainer plugin : plugins) {
            PluginDescription description = plugin.getDescription();
            // orElse evaluates its argument even when a version is present, so the first plugin
            // triggers the decryption of index 0 and every later plugin hits the cache. A missing
            // source becomes null.
            infos[i++] = new PluginInfo(
                    description.getId(),
                    description.getVersion().orElse(decryptUnchecked(0, Long.reverse(-3129847559239996459L))),
                    description.getAuthors(),
                    description.getSource().orElse(null)
            );
        }
        return infos;
    }

    @Override
    public BotSession findById(UUID uuid) {
        // An empty Optional from the proxy yields null instead of an exception.
        return proxy.getPlayer(uuid).map(this::findByKey).orElse(null);
    }

    // Lets callers use decryptString without handling its checked exceptions.
    private static String decryptUnchecked(int stringIndex, long key) {
        try {
            return decryptString(stringIndex, key);
        } catch (Throwable thrown) {
            // Any failure, including an index beyond the one-slot tables, is rethrown unchanged
            // but without being declared.
            throw sneakyThrow(thrown);
        }
    }

    private static String decryptString(int stringIndex, long key)
            throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's key is mixed with two fixed constants, so the same argument always gives
        // the same DES key.
        key ^= 0x2cL;
        key ^= 0x3baa6c62ff13d64aL;
        // The cache is checked first, so key setup and decryption run only on the first call for
        // each index. The key is not compared, so a cached entry is returned whatever key is
        // passed.
        String cached = decryptedCache[stringIndex];
        if (cached != null) {
            return cached;
        } else {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(
                        new String(
                                new byte[]{
                                        68,
                                        69,
                                        83,
                                        47,
                                        67,
                                        66,
                                        67,
                                        47,
                                        80,
                                        75,
                                        67,
                                        83,
                                        53,
                                        80,
                                        97,
                                        100,
                                        100,
                                        105,
                                        110,
                                        103
                                },
                                StandardCharsets.UTF_8
                        )
                );
                secretKeyFactory = SecretKeyFactory.getInstance(
                        new String(new byte[]{68, 69, 83}, StandardCharsets.UTF_8)
                );
            } catch (Exception e) {
                // Failure to obtain the cipher or key factory becomes an unchecked exception whose
                // message is built by StringDecoderH2.
                throw new RuntimeException(
                        StringDecoderH2.decode(
                                "\u0457\u0464\u0463\u0426\u0466\u0462\u045d\u0466\u0471\u0460\u042d\u0460\u046e\u0475\u046b\u0465\u0473\u0479\u0435\u07cd\u07c3\u07cf\u07c9\u07cc\u07c9\u07c2\u07cf\u07c3\u07c4\u07da\u07c7\u07cc\u07d2",
                                (byte) 21,
                                67
                        )
                );
            }

            // Splits the 64-bit key big-endian into eight bytes. For example, 0x0102030405060708
            // gives the bytes 01 through 08.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);

            for (int k = 1; k < 8; k++) {
                // The left shift by k*8 drops the k higher bytes, then the unsigned shift by 56
                // brings the wanted byte to the bottom.
                keyBytes[k] = (byte) (key << k * 8 >>> 56);
            }

            // Uses the key factory's secret and an eight-byte IV of zeros, so the same key and
            // ciphertext always decrypt to the same text.
            cipher.init(
                    Cipher.DECRYPT_MODE,
                    secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8])
            );
            // Base64-decodes the stored entry, decrypts it and strips the padding, then caches the
            // UTF-8 text before returning it.
            decryptedCache[stringIndex] = new String(
                    cipher.doFinal(Base64.getDecoder().decode(encodedStrings[stringIndex])), StandardCharsets.UTF_8
            );
            return decryptedCache[stringIndex];
        }
    }

    @Override
    public BotSession findByKey(Object object) {
        // Turning a raw proxy object into a BotSession is left entirely to VelocityPlayer.
        return VelocityPlayer.fromObject(proxy, object);
    }

    @Override
    public boolean hasName(String name) {
        // The name is checked as a plugin id by the proxy's plugin manager.
        return proxy.getPluginManager().isLoaded(name);
    }

    @Override
    public CommandLifecycle createCommand(ThrottledCheck<?> throttledCheck) {
        return new VelocityCommand(proxy, throttledCheck);
    }

    @Override
    public <T> T getProxy() {
        // The cast is unchecked, so a caller that expects a type the proxy does not have gets a
        // ClassCastException at its own assignment.
        return (T) proxy;
    }

    @Override
    public void clear() {
        // Shuts down the whole proxy rather than removing entries from a collection.
        proxy.shutdown();
    }

    @Override
    public BotSession findByName(String name) {
        return VelocityPlayer.fromName(proxy, name);
    }

    @Override
    public Collection<BotSession> getEntries() {
        // Builds a new list from the players connected at call time, so later joins and quits do
        // not change it.
        return proxy.getAllPlayers().stream().map(this::findByKey).collect(Collectors.toList());
    }

    // Fills the table of encrypted strings that decryptString reads from.
    static {
        // Both tables hold one entry, which limits decryptString to index 0.
        decryptedCache = new String[1];
        encodedStrings = new String[1];

        try {
            long key = -6064652717015365369L;
            // Applies the same constant that decryptString uses as its second mixing step.
            key ^= 0x3baa6c62ff13d64aL;
            Cipher cipher = Cipher.getInstance(
                    new String(
                            new byte[]{68, 69, 83, 47, 67, 66, 67, 47, 80, 75, 67, 83, 53, 80, 97, 100, 100, 105, 110,
                                    103},
                            StandardCharsets.UTF_8
                    )
            );
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(
                    new String(new byte[]{68, 69, 83}, StandardCharsets.UTF_8)
            );
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(key >>> 56);

            for (int k = 1; k < 8; k++) {
                keyBytes[k] = (byte)(key << k * 8 >>> 56);
            }

            cipher.init(
                    Cipher.DECRYPT_MODE,
                    secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8])
            );
            // With count at 1, the loop visits only i = 0, so encodedStrings[0] comes from
            // StringDecoderA4.
            int count = 1;

            for (int i = 0; i < count; i++) {
                switch (i) {
                    case 0:
                        encodedStrings[0] = StringDecoderA4.decode(
                                "\u01a5\u017a\u017e\u019c\u01a0\u019e\u0174\u0192\u01a1\u01b6\u019a\u017f",
                                (byte) 92,
                                65
                        );
                        break;
                    case 1:
                        encodedStrings[0] = StringDecoderE2.decode(
                                "\u019f\u01a0\u016c\u0189\u0186\u01a1\u0194\u0170\u0170\u0181\u01b8\u01a8\u01aa\u01a5\u017c\u0176\u019b\u0199\u0195\u01c2\u01b2\u018d\u018a\u018b",
                                (byte) 92,
                                65
                        );
                        break;
                    case 2:
                        encodedStrings[0] = StringDecoderI.decode(
                                "\u0549\u058b\u0586\u054d\u056b\u0596\u0574\u0596\u0593\u055a\u0597\u058f\u0556\u056e\u0569\u0572\u0577\u0599\u0583\u0561\u057a\u057e\u056b\u056c",
                                (byte) 92,
                                70
                        );
                        break;
                    case 4:
                        encodedStrings[0] = StringDecoderC2.decode(
                                "\u053f\u04fc\u053b\u04fb\u0527\u0520\u0530\u04fb\u0500\u051b\u053a\u054d\u054f\u0526\u0524\u0544\u051e\u052f\u052a\u0522\u051f\u052b\u0510\u0544\u0518\u0528\u0530\u052e\u051c\u051c\u0541\u0521",
                                (byte) 92,
                                68
                        );
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // An exception escaping here aborts class initialization. Anything other than an Error
            // surfaces as ExceptionInInitializerError, and later uses of the class fail.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * At each call site T is inferred as RuntimeException, so checked exceptions pass through
     * without a throws clause. The return type lets callers write throw sneakyThrow(...) so the
     * compiler sees the branch end.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T)throwable;
    }
}
