/*
 * Installs a PacketReadHandler on a joining player's Netty channel pipeline, built from the
 * settings and that player's session, and placed before an existing handler. The handler names and
 * a fallback message come from a small table of encrypted Base64 strings. The static initializer
 * sizes both string arrays and fills the encrypted table before any lookup can happen. a decrypts
 * an entry on first use and caches it, while decoded and rethrow let event code call it without
 * declaring checked exceptions.
 */
package com.prisarel.antibot;

import io.netty.channel.Channel;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.NoSuchElementException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.player.PlayerJoinEvent;

class PlayerJoinListener implements PluginListenerModule {
    final ChannelInjector plugin;
    private static long keyC;
    private static String[] encodedStrings;
    private static long keyD;
    private static String[] decodedStrings;
    private static long cipherKey;
    private static int siteSeedC;
    private static int cacheSize;
    private static long siteSeedB;
    final ConnectionHandler settings;
    private static long xorKeyB;
    private static int encodedSize;
    private static long xorKeyA;
    private static int siteSeedA;
    /**
     * Integer.reverse(0) is 0, so seedZero selects slot 0 of the string tables.
     */
    private static int seedZero = Integer.reverse(0);

    static {
        xorKeyA = Long.reverse(-5444123516356406979L);
        xorKeyB = Long.reverse(-576460752303423488L);
        siteSeedA = Integer.reverse(Integer.MIN_VALUE);
        siteSeedB = Long.reverse(5508630777408639293L);
        siteSeedC = Integer.reverse(1073741824);
        keyC = Long.reverse(-5444123516356406979L);
        keyD = Long.reverse(-576460752303423488L);
        // Reversing -1073741824 (0xC0000000, top two bits set) sets only the low two bits, giving
        // 3 cache slots.
        cacheSize = Integer.reverse(-1073741824);
        // Shift counts are masked to five bits, so this is 49152 >>> 14 = 3 OR'd with 49152 << 18,
        // which overflows int to 0, leaving 3; a indexes both arrays with one index, so their
        // lengths must agree.
        encodedSize = (49152 >>> 142 | 49152 << ~142 + 1) & ~0;
        decodedStrings = new String[cacheSize];
        encodedStrings = new String[encodedSize];
        // Must run after both arrays are allocated, since it writes into encodedStrings.
        initEncodedStrings();
    }

    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // Links the call site to a static method of this class, found by name and by a
            // descriptor that DescriptorDecoder supplies, and adapted with asType to the type the
            // caller asked for.
            return new MutableCallSite(
                    lookup.findStatic(PlayerJoinListener.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(DescriptorDecoder.decode("", (byte)2, 68),
                            PlayerJoinListener.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // Any lookup failure is wrapped with the requested name and type in the message.
            throw new RuntimeException(BootstrapMessages.decode("", (byte)2, 66) + name + MessageFragments.decodeFragment("", (byte)2, 66) + type.toString(),
                    e);
        }
    }

    private static void initEncodedStrings() {
        try {
            cipherKey = -4860619361499918803L;
            long desKey = cipherKey ^ 0x5B319430F3C66183L;
            Cipher cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(int)(desKey >>> 56);

            for (int i = 1; i < 8; i++) {
                // Fills the key big-endian: for desKey 0x0102030405060708 the bytes are 1 through
                // 8, with shift i*8 then >>> 56 isolating byte i.
                keyBytes[i] = (byte)(int)(desKey << i * 8 >>> 56);
            }

            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int blockCount = 1;

            // Block 0 stores the three Base64 ciphertexts in slots 0 to 2, the same slots a later
            // decrypts.
            for (int block = 0; block < blockCount; block++) {
                switch (block) {
                    case 0: {
                        encodedStrings[0] = MessageFragments.decodeEntry("", (byte)21, 70);
                        encodedStrings[1] = CipherTextPool.decode("", (byte)21, 69);
                        encodedStrings[2] = CipherTextStore.decode("", (byte)21, 68);
                        break;
                    }
                    case 1: {
                        encodedStrings[0] = CipherTextBank.decode("", (byte)21, 70);
                        encodedStrings[1] = CipherTextVault.decode("", (byte)21, 70);
                        encodedStrings[2] = CipherTextArchive.decode("", (byte)21, 68);
                        break;
                    }
                    case 2:
                        encodedStrings[0] = CipherTextCache.decode("", (byte)21, 66);
                        break;
                    default:
                        break;
                    case 4:
                        encodedStrings[0] = CipherTextReserve.decode("", (byte)21, 67);
                }
            }
        } catch (Throwable thrown) {
            // Propagates any failure unchanged, so class initialization fails with the original
            // cause.
            throw rethrow(thrown);
        }
    }

    // Decrypts the table entry at the given index once and caches the result.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's key is mixed with 31 and a fixed constant, so each call site passes a
        // pre-mixed value rather than the raw DES key.
        long desKey = key ^ 31L ^ 0x5B319430F3C66183L;
        // A null slot means not yet decrypted; later calls with the same index skip the cipher
        // work and return the cached text.
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(CipherErrorMessages.decode("", (byte)93, 69));
            }

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(int)(desKey >>> 56);

            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte)(int)(desKey << i * 8 >>> 56);
            }

            // Mode 2 is Cipher.DECRYPT_MODE.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The stored text is Base64-decoded, decrypted, then read as UTF-8.
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }

        return decodedStrings[index];
    }

    // Resolves a table entry, passing checked failures through unchanged.
    private static String decoded(int index, long key) {
        try {
            return a(index, key);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased and never checked, so the original throwable is thrown as-is;
        // the RuntimeException return type only lets callers write throw rethrow(...).
        throw (T) thrown;
    }

    PlayerJoinListener(ChannelInjector plugin, ConnectionHandler settings) {
        this.plugin = plugin;
        this.settings = settings;
    }

    /**
     * LOWEST priority handlers are called first in Bukkit, so the pipeline change happens before
     * other join handlers run.
     */
    @EventHandler(
            priority = EventPriority.LOWEST
    )
    public void onPlayerJoin(PlayerJoinEvent event) {
        // Does nothing once the plugin's injected flag is set.
        if (!this.plugin.injected) {
            Player player = event.getPlayer();
            Channel channel = this.plugin.getChannel(player);
            AntiBotSession session = this.plugin.context.getSessionManager().getSession(player);
            // Sessions that are not online get no handler and no message.
            if (session.isOnline()) {
                try {
                    // Netty's addBefore takes the existing handler's name first and the new
                    // handler's name second, and each name is decrypted from the table.
                    channel.pipeline().addBefore(decoded(seedZero, xorKeyA ^ xorKeyB), decoded(siteSeedA, siteSeedB),
                            new PacketReadHandler(this.settings, session));
                } catch (NoSuchElementException e) {
                    // Netty throws NoSuchElementException when the base handler is absent; the
                    // player is then sent a table message asynchronously instead of getting the
                    // handler.
                    session.sendPacketAsync(decoded(siteSeedC, keyC ^ keyD));
                }
            }

        }
    }
}
