/*
 * Filters the server's tab-completion suggestions. Each suggestion is split on a separator string
 * that is recovered at runtime by decrypting a Base64 table entry with a DES-keyed cipher, and it
 * is dropped when its lowercased first token is in the blocked set. The static initializer fills
 * the encrypted table before any event arrives. decrypt caches each plaintext by index. Checked
 * exceptions reach callers unchanged through rethrow.
 */
package com.prisarel.antibot;

import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.server.TabCompleteEvent;

/*
 * Removes tab completions whose first word is in the blocked set.
 */
@AllArgsConstructor(access = AccessLevel.PACKAGE)
public class AntiBotTabFilter implements PluginEventRegistrar {

  /**
   * Lowercased first tokens are looked up here exactly, so entries must be lowercase to match.
   */
  private final Set<String> blockedNames;

    // Decrypts the string at the given index once and caches it.
    private static String decrypt(int index, long a) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's long is unmasked with a fixed constant and then 0x66 to form the 64-bit
        // key.
        long b = a ^ 0xbb3001d9a3b48c58L;

        long key = b ^ 0x66L;
        // Only the first call for an index does crypto work; later calls return the cached
        // plaintext.
        if (AntiBotTabFilter.decryptedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(EncodedStrings04.decode("", (byte) 41, 69));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(key >>> 56);
            // Splits the key big-endian, so a key of 0x0102030405060708 yields bytes 01 through
            // 08.
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte)(key << (i * 8) >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE, and the IV is eight zero bytes.
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            AntiBotTabFilter.decryptedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(AntiBotTabFilter.encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return AntiBotTabFilter.decryptedCache[index];
    }

  /**
   * LOW priority runs before NORMAL handlers, and cancelled events are skipped.
   */
  @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
  public void onTabComplete(TabCompleteEvent event) {
    // Filters a copy and writes it back with setCompletions, so the event's own list is never
    // mutated.
    List<String> suggestions = new ArrayList<>(event.getCompletions());
      suggestions.removeIf((str) -> {
              final String[] tokens;
              try {
                  // split treats the decrypted separator as a regular expression. A Predicate
                  // cannot throw checked exceptions, so they are rethrown unchecked.
                  tokens = str.split(decrypt(separatorCode, separatorSeedA ^ separatorSeedB));
              } catch (Exception e) {
                  throw rethrow(e);
              }
              // tokenIndex is 0, so the first token is tested, and Locale.ENGLISH keeps
              // lowercasing independent of the server locale. If a suggestion holds only separator
              // matches, split returns an empty array, and emptyMatchFlag (0) keeps that
              // suggestion.
              return tokens.length > 0 ? this.blockedNames.contains(tokens[tokenIndex].toLowerCase(Locale.ENGLISH)) : emptyMatchFlag != 0;
      });
    event.setCompletions(suggestions);
  }
    /**
     * Shift distances are taken mod 32. A shift of 125 is a right shift of 29, giving 1, and -125
     * is a left shift of 3, which overflows to 0. Since & binds before |, cacheSize is 1.
     */
    private static int cacheSize = 0x20000000 >>> (125) | 0x20000000 << -(125) & ~(0);
    /**
     * Reversing the bits of Integer.MIN_VALUE gives 1, so the table holds one entry.
     */
    private static int encryptedCount = Integer.reverse(Integer.MIN_VALUE);
    private static final String[] encryptedStrings = new String[encryptedCount];
    private static final int separatorCode = 0x00 >>> (96) | 0x00 << ~(96)+1 & ~(0);
    private static final long separatorSeedA = Long.reverse(-8748422550089361439L);
    private static final long separatorSeedB = Long.reverse(7349874591868649472L);
    private static final int tokenIndex = Integer.reverse(0);
    private static final int emptyMatchFlag = Integer.reverse(0);
    /**
     * Static initializers run in textual order, so both arrays exist before initStrings runs.
     */
    private static final String[] decryptedCache = new String[cacheSize];
    static {
        AntiBotTabFilter.initStrings();
    }
    // Prepares the cipher and loads the encrypted string table.
    private static void initStrings() {
        try {
            long pass = -8653641200605402783L;
            long keyd = pass ^ 0xbb3001d9a3b48c58L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] key_raw = new byte[8];
            key_raw[0] = (byte)(keyd >>> 56);
            for (int k = 1; k < 8; k++) {
                key_raw[k] = (byte)(keyd << k * 8 >>> 56);
            }
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(key_raw)), new IvParameterSpec(new byte[8]));
            // With count 1, only case 0 runs, filling the table's single slot.
            int count = 1;
            for (int counter = 0; counter < count; counter++) {
                switch (counter) {
                    case 0:
                        AntiBotTabFilter.encryptedStrings[0] = EncodedStrings12.decode("", (byte)61, 69);
                        break;
                    case 1:
                        AntiBotTabFilter.encryptedStrings[0] = DecoderOne.decode("", (byte)61, 65);
                        break;
                    case 2:
                        AntiBotTabFilter.encryptedStrings[0] = CipherStringsSeven.decode("", (byte)61, 68);
                        break;
                    case 4:
                        AntiBotTabFilter.encryptedStrings[0] = DecoderSeven.decode("", (byte)61, 68);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
  }
