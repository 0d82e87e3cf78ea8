/*
 * Supplies a command check whose name, two aliases and description are fetched by static lookup
 * methods and whose tab completion offers the DEFAULT list. The constructor reads the static index
 * and key fields, so they must be set before any instance is built. Stored strings are Base64 text
 * that `a` decrypts with DES on first use and then caches by index. `bootstrap` links a call site
 * to a static method of this class, adapted to the call site's type.
 */
package com.prisarel.antibot;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class StringTable extends AbstractCheck<ByteArrayTag> {

    private static long firstAliasKey;
    private static long nameKeyMask;
    private static int auxIndex;
    private static long descriptionKey;
    private static int aliasCount;
    private static long auxKey;
    private static String[] encryptedStrings;
    private static long secondAliasKey;
    private static int descriptionIndex;
    private static final List<String> DEFAULT;
    private static int secondAliasSlot;
    private static long descriptionKeyMask;
    private static int firstAliasIndex;
    private static long nameKey;
    private static int completionArgCount;
    /**
     * Both shifted operands are zero, so the whole expression is 0 whatever the shift counts.
     */
    private static int nameIndex = 0 >>> 127 | 0 << ~127 + 1;
    private static String[] decryptedStrings;
    private static int auxSlot;
    private static int firstAliasSlot;
    private static int secondAliasIndex;

    public StringTable() {
        // The name lookup must happen inside the super call, so it runs before `initialize()`.
        super(lookupName(nameIndex, nameKey ^ nameKeyMask));
        initialize();

        // Only the slots `firstAliasSlot` and `secondAliasSlot` are filled; any other slot in an
        // array of length `aliasCount` stays null.
        String[] aliases = new String[aliasCount];
        aliases[firstAliasSlot] = lookupFirstAlias(firstAliasIndex, firstAliasKey);
        aliases[secondAliasSlot] = lookupSecondAlias(secondAliasIndex, secondAliasKey);
        this.setNames(aliases);
        this.setDescription(lookupDescription(descriptionIndex, descriptionKey ^ descriptionKeyMask));
    }

    @Override
    protected List<String> evaluate(ClientInfo event, String args, String[] arr) {
        // Completions are offered only when no argument has been typed or exactly
        // `completionArgCount` have been; any other count yields null.
        boolean cond = arr.length == 0 || arr.length == completionArgCount;
        if (cond) {
            return StringPrefixFilter.filterByPrefix(DEFAULT, arr);
        }

        return null;
    }

    // Links a call site to the static string lookup method of this class.
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // `asType` adapts the found handle to the call site's type, and the result is wrapped
            // in a `MutableCallSite`.
            return new MutableCallSite(lookup.findStatic(StringTable.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorText.decode("",
                    (byte) 73, 65), StringTable.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            // Any lookup or type failure is rethrown unchecked, with the call-site name and type
            // in the message.
            throw new RuntimeException(CallSiteErrorText.decode("",
                    (byte) 73, 69) + name + CallSiteErrorSuffixText.decode("", (byte) 73, 68)
                    + type.toString(), e);
        }
    }

    // Decrypts the string at the given index once and caches it.
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Both constants are folded into the seed, so a caller passes the seed, not the final key.
        long key = seed ^ 0x3aL ^ 0x2fbfccc60b92e40bL;
        // Each index is decrypted at most once; later calls return the cached string. `index` must
        // be valid for both arrays.
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(CipherErrorText.decode("",
                        (byte) 97, 68));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int position = 1; position < 8; position++) {
                // Shifting left by 8·position and then right by 56 isolates one byte, most
                // significant first; for position 1 this gives bits 55 to 48.
                keyBytes[position] = (byte) (int) (key << position * 8 >>> 56);
            }
            // Mode 2 is `Cipher.DECRYPT_MODE`.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])),
                    StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }
}
