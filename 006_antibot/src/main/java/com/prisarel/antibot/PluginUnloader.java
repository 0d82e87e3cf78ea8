/*
 * Unloads a BungeeCord plugin at runtime, and looks up its log messages and reflective field names
 * in an encrypted string table. unloadPlugin runs a fixed sequence: disable the plugin, unregister
 * its listeners, commands and tasks, stop matching threads, remove it from PluginManager's private
 * maps by reflection, then close its class loader. The disable, thread, reflection and close steps
 * each catch their own failures, log them with the plugin name and carry on. Each string comes
 * from a callSiteN method, which links once through the bootstrap c to a MutableCallSite targeting
 * a. The method a decrypts and caches entries that loadStrings stored during class initialization,
 * and Linkage keeps the shared per-site linking results.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.lib.guava.common.collect.Multimap;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.logging.Handler;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginManager;

public class PluginUnloader {

    // Indices and key parts used to look up entries of the encrypted string table
    private static final int disableMessageIndex;
    /**
     * Fields named *Key and *Mask are combined by XOR at the call site, and that result is the
     * seed passed to a; fields without a mask are passed as they are.
     */
    private static final long disableMessageKey;
    private static final long disableMessageMask;
    /**
     * Milliseconds given to Thread.join for each plugin-owned thread before it is interrupted a
     * second time.
     */
    private static final long threadJoinTimeout;
    private static final int threadMessageIndex;
    private static final long threadMessageKey;
    private static final int commandsFieldIndex;
    private static final long commandsFieldKey;
    private static final long commandsFieldMask;
    /**
     * Each *Accessible int is turned into a boolean by comparing it with zero, then passed to
     * Field.setAccessible.
     */
    private static final int commandsFieldAccessible;
    private static final int commandsMessageIndex;
    private static final long commandsMessageKey;
    private static final long commandsMessageMask;
    private static final int pluginsFieldIndex;
    private static final long pluginsFieldKey;
    private static final long pluginsFieldMask;
    private static final int pluginsFieldAccessible;
    private static final int entriesFieldIndex;
    private static final long entriesFieldKey;
    private static final long entriesFieldMask;
    private static final int entriesFieldAccessible;
    private static final int extrasFieldIndex;
    /**
     * Combined with extrasFieldIndex by bitwise AND to form the table index that is actually used.
     */
    private static final int extrasFieldIndexMask;
    private static final long extrasFieldKey;
    private static final int extrasFieldAccessible;
    private static final int registryMessageIndex;
    private static final long registryMessageKey;
    private static final long registryMessageMask;
    private static final int closeMessageIndex;
    /**
     * Combined with closeMessageIndex by bitwise AND to form the table index that is actually
     * used.
     */
    private static final int closeMessageIndexMask;
    private static final long closeMessageKey;
    /**
     * Length of decryptedCache; every index passed to a must be below both this and
     * encryptedCount.
     */
    private static final int cacheSize = -1879048192 >>> 252 | -1879048192 << -252;
    private static final int encryptedCount = Integer.reverse(0x90000000);
    /**
     * Per-index plaintext cache filled lazily by a; a null slot means the entry has not been
     * decrypted yet.
     */
    private static final String[] decryptedCache = new String[cacheSize];
    /**
     * Base64 ciphertexts written by loadStrings. These arrays are created by field initializers,
     * which run before the static block below because static initializers run in textual order.
     */
    private static final String[] encryptedStrings = new String[encryptedCount];
    /**
     * Set inside loadStrings and used there to derive the DES key for the initial decrypt setup.
     */
    private static long stringKey;

    static {
        // Fills the index and key constants first and calls loadStrings last, so the string table
        // is ready before any call site can be reached.
        disableMessageIndex = 0 >>> 134 | 0 << ~134 + 1;
        disableMessageKey = Long.reverse(-5544003847652623049L);
        disableMessageMask = Long.reverse(-288230376151711744L);
        threadJoinTimeout = Long.reverse(855683929200394240L);
        threadMessageIndex = (2 >>> 1 | 2 << -1) & ~0;
        threadMessageKey = Long.reverse(5696980822264134967L);
        commandsFieldIndex = Integer.reverse(1073741824);
        commandsFieldKey = Long.reverse(-5544003847652623049L);
        commandsFieldMask = Long.reverse(-288230376151711744L);
        commandsFieldAccessible = (4 >>> 130 | 4 << ~130 + 1) & ~0;
        commandsMessageIndex = 49152 >>> 238 | 49152 << -238;
        commandsMessageKey = Long.reverse(-5544003847652623049L);
        commandsMessageMask = Long.reverse(-288230376151711744L);
        pluginsFieldIndex = (16384 >>> 236 | 16384 << ~236 + 1) & ~0;
        pluginsFieldKey = Long.reverse(-5544003847652623049L);
        pluginsFieldMask = Long.reverse(-288230376151711744L);
        pluginsFieldAccessible = (Integer.MIN_VALUE >>> 159 | Integer.MIN_VALUE << -159) & ~0;
        entriesFieldIndex = (1280 >>> 104 | 1280 << ~104 + 1) & ~0;
        entriesFieldKey = Long.reverse(-5544003847652623049L);
        entriesFieldMask = Long.reverse(-288230376151711744L);
        entriesFieldAccessible = 4194304 >>> 86 | 4194304 << ~86 + 1;
        extrasFieldIndex = (6291456 >>> 212 | 6291456 << ~212 + 1) & ~0;
        extrasFieldIndexMask = -1 >>> 167 | -1 << ~167 + 1;
        extrasFieldKey = Long.reverse(5696980822264134967L);
        extrasFieldAccessible = Integer.reverse(Integer.MIN_VALUE);
        registryMessageIndex = 1879048192 >>> 220 | 1879048192 << ~220 + 1;
        registryMessageKey = Long.reverse(-5544003847652623049L);
        registryMessageMask = Long.reverse(-288230376151711744L);
        closeMessageIndex = 268435456 >>> 249 | 268435456 << ~249 + 1;
        closeMessageIndexMask = (-1 >>> 127 | -1 << ~127 + 1) & ~0;
        closeMessageKey = Long.reverse(5696980822264134967L);
        // Any failure here escapes through rethrow. Because it happens during static
        // initialization, the JVM reports it as an ExceptionInInitializerError if it is not
        // already an Error, and the class becomes unusable.
        loadStrings();
    }

    // Looked up by name from the bootstrap method c
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Decrypts entry index of encryptedStrings on first request and returns the cached
        // plaintext after that. The seed is mixed with two constants to form the 64-bit DES key,
        // so the result is correct only when the caller passes the matching seed.
        Cipher cipher;
        SecretKeyFactory keyFactory;
        // The key depends only on the seed, so every entry requested with the same seed is
        // decrypted under the same key.
        long key = seed ^ 0x3fL ^ 0xca8780766047143cL;
        // There is no lock: two threads may both decrypt the same entry, but they write equal
        // strings, so whichever write lands last is harmless.
        if (decryptedCache[index] == null) {
            try {
                // A new Cipher and SecretKeyFactory are created on every uncached call; the
                // algorithm names are built from byte arrays.
                cipher = Cipher.getInstance(new String(new byte[]{(byte) (53 + 15), (byte) (37 + 32),
                        (byte) (58 + 25), (byte) (39 + 8), (byte) (65 + 2), (byte) (52 + 14), (byte) (17 + 50),
                        (byte) (39 + 8), (byte) (11 + 69), (byte) (13 + 62), (byte) (17 + 50), (byte) (73 + 10),
                        (byte) (41 + 12), (byte) (26 + 54), (byte) (9 + 88), (byte) (66 + 34), (byte) (99 + 1),
                        (byte) (32 + 73), (byte) (42 + 68), 103}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (53 + 15), 69, 83},
                        StandardCharsets.UTF_8));
            } catch (Exception exception) {
                // Any failure to obtain the cipher or key factory becomes an unchecked
                // RuntimeException, so callers never see the checked provider exceptions.
                throw new RuntimeException(MessageStringsR.decode("\u018a\u0197\u0196\u0159\u0199\u0195\u0190\u0199\u01a4\u0193\u0160\u0193\u01a1\u01a8\u019e\u0198\u01a6\u01ac\u0168\u04f9\u04e3\u04f3\u04f9\u04f4\u04fd\u04fe\u04fe\u0504",
                        (byte) 84, 65));
            }
            // Splits the long into 8 big-endian bytes. For key 0x0123456789ABCDEF, byte 0 is
            // key>>>56 = 0x01; for n=1, key<<8 = 0x23456789ABCDEF00 and >>>56 gives 0x23; the loop
            // ends with 0xEF.
            byte[] keyData = new byte[8];
            keyData[0] = (byte) (key >>> 56);
            for (int n = 1; n < 8; ++n) {
                keyData[n] = (byte) (key << n * 8 >>> 56);
            }
            SecretKey secretKey = keyFactory.generateSecret(new DESKeySpec(keyData));
            // Mode 2 is Cipher.DECRYPT_MODE. The IV is eight zero bytes, so each entry decrypts on
            // its own, without chaining across entries.
            cipher.init(2, secretKey, new IvParameterSpec(new byte[8]));
            // Base64-decodes the stored text, decrypts it, reads the bytes as UTF-8 and caches the
            // result at the same index.
            decryptedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedCache[index];
    }

    // Bootstrap method for the call sites below; looked up by name and bound to a(int, long)
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        // Runs once per call site through Linkage.site. It finds a static method of this class
        // with the given descriptor and adapts it with asType to the type the site asks for;
        // Linkage.site then checks that the adapted type matches the requested one exactly.
        try {
            return new MutableCallSite(lookup.findStatic(PluginUnloader.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorStrings.unscramble("\u042b\u044d\u044f\u042f\u0453\u0472\u046a\u0480\u046c\u043b\u0479\u046f\u047d\u0477\u0440\u0465\u0487\u0486\u047e\u0484\u047e\u0453",
                    (byte) 26, 68), PluginUnloader.class.getClassLoader())).asType(type));
        } catch (Exception exception) {
            // The requested name and type are appended to the failure message only; the name plays
            // no part in choosing the target.
            throw new RuntimeException(BootstrapStrings.decode("\u0116\u0123\u0122\u00e5\u0125\u0121\u011c\u0125\u0130\u011f\u00ec\u011f\u012d\u0134\u012a\u0124\u0132\u0138\u00f4\u0485\u046f\u047f\u0485\u0480\u0489\u048a\u048a\u0490\u0109",
                    (byte) 26, 65) + name
                    + SeparatorStrings.unscramble("\u043d", (byte) 26, 68)
                    + type.toString(), exception);
        }
    }

    /**
     * Builds a DES decrypt cipher from stringKey, using the same big-endian key split as a, then
     * stores the Base64 ciphertexts into encryptedStrings. Failures are rethrown unchanged through
     * rethrow.
     */
    private static void loadStrings() {
        try {
            stringKey = -1388196248330309427L;
            long key = stringKey ^ 0xca8780766047143cL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte) (58 + 10), (byte) (2 + 67),
                    (byte) (15 + 68), (byte) (33 + 14), 67, (byte) (65 + 1), (byte) (14 + 53), (byte) (5 + 42),
                    (byte) (58 + 22), (byte) (22 + 53), (byte) (34 + 33), (byte) (75 + 8), (byte) (43 + 10),
                    (byte) (60 + 20), (byte) (37 + 60), (byte) (24 + 76), (byte) (92 + 8), (byte) (73 + 32),
                    (byte) (12 + 98), 103}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, (byte) (68 + 1), 83},
                    StandardCharsets.UTF_8));
            byte[] keyData = new byte[8];
            keyData[0] = (byte) (key >>> 56);
            for (int n = 1; n < 8; n++) {
                keyData[n] = (byte) (key << n * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyData)), new IvParameterSpec(new byte[8]));
            int rounds = 1;
            // The switch picks which set of table entries to write for each round; round 0 writes
            // indices 0 through 8, the nine entries read by the call sites.
            for (int round = 0; round < rounds; round++) {
                switch (round) {
                    case 0:
                        encryptedStrings[0] = KeyStrings.reveal("\u0586\u057a\u0585\u0563\u056f\u057e\u0572\u0556\u0566\u0581\u0555\u0567\u0557\u058b\u057a\u058b\u058c\u055f\u0583\u0560\u0576\u056e\u05a2\u0576\u0596\u0571\u055c\u0587\u0585\u05ab\u0587\u057e\u05a4\u0582\u058c\u05aa\u058a\u05af\u0596\u0588\u0596\u0575\u059a\u057f",
                                (byte) 91, 69);
                        encryptedStrings[1] = ValueStrings.reveal("\u0591\u057d\u055d\u0593\u0594\u0576\u0575\u056e\u0562\u0599\u058d\u0574\u0585\u0596\u0589\u0596\u056a\u0576\u0594\u0578\u0570\u0584\u0566\u0595\u059e\u05a0\u057e\u05a7\u05a1\u05a8\u0596\u05a1\u058b\u0588\u0585\u05a6\u0592\u0592\u0584\u058c\u0584\u05a6\u0579\u0597\u059d\u057a\u05a9\u0589\u05a0\u05b5\u058d\u05a2\u05b0\u05ba\u0599\u0599\u05c0\u0595\u05b2\u05a1\u05bb\u05b6\u05c1\u058e",
                                (byte) 91, 69);
                        encryptedStrings[2] = EntryStrings.unscramble("\u050e\u0517\u0542\u0501\u0533\u0504\u0535\u0511\u0528\u0537\u0537\u0522\u0549\u054a\u0540\u0504\u053a\u051d\u051d\u0509\u054b\u0552\u0519\u051a",
                                (byte) 91, 68);
                        encryptedStrings[3] = RecordStrings.decrypt("\u01af\u019b\u017b\u01b1\u01b2\u0194\u0193\u018c\u0180\u01b7\u01ad\u01a4\u01b3\u01ba\u018d\u0188\u017e\u018d\u01bc\u0195\u01b8\u0175\u0182\u017f\u01af\u01b4\u0181\u0180\u01c6\u01a3\u01ab\u01c3\u01c2\u0187\u0187\u01ba\u01c2\u01af\u01cc\u01a4\u01a0\u01b7\u01d6\u019d",
                                (byte) 91, 66);
                        encryptedStrings[4] = LabelStrings.unscramble("\u052c\u0509\u0532\u0513\u051a\u0514\u053d\u04fc\u0507\u053f\u0521\u050e",
                                (byte) 91, 68);
                        encryptedStrings[5] = TokenStrings.restore("\u056c\u0547\u056c\u055d\u0589\u0560\u056e\u0576\u0584\u0592\u0556\u0579\u056f\u056a\u0570\u0574\u0573\u0597\u0598\u055d\u055c\u0582\u059c\u055e\u059b\u0589\u057f\u0576\u058d\u059b\u0580\u058a",
                                (byte) 91, 70);
                        encryptedStrings[6] = PoolStrings.unscramble("\u052e\u0518\u0530\u051f\u0513\u04fd\u04fb\u053e\u0548\u0525\u051d\u0521\u0541\u0508\u0523\u052f\u051c\u052b\u054f\u0544\u050d\u052e\u051d\u050e\u054a\u0535\u0545\u0517\u0539\u0537\u0519\u055a",
                                (byte) 91, 68);
                        encryptedStrings[7] = PoolStrings.unscramble("\u0540\u052c\u050c\u0542\u0543\u0525\u0524\u051d\u0511\u0548\u053e\u0535\u0544\u054b\u051e\u0519\u050f\u051e\u054d\u0526\u0549\u050c\u0540\u0557\u0530\u0551\u0553\u0556\u0535\u0529\u053a\u053a\u055b\u0561\u0540\u0552\u053e\u054e\u0536\u0556\u0542\u0565\u0524\u056a\u0533\u055b\u0529\u0546\u055b\u054e\u0549\u0529\u0565\u0543\u055e\u0562\u0540\u0568\u0552\u0545\u0534\u0557\u0546\u0577\u057e\u054f\u055e\u055a\u0556\u0551\u055b\u0550\u057c\u0589\u0564\u053c\u0561\u0546\u055d\u058f\u0565\u057a\u0561\u056d\u0588\u055c\u0559\u055a",
                                (byte) 91, 68);
                        encryptedStrings[8] = PhraseStrings.restore("\u0591\u057d\u055d\u0593\u0594\u0576\u0575\u056e\u0562\u0599\u058f\u055a\u0598\u0555\u058b\u0569\u056f\u05a1\u0595\u05a2\u0578\u0584\u0592\u05a6\u0574\u058a\u05a7\u0562\u057d\u0583\u058a\u056d\u059d\u058e\u05a7\u0583\u0572\u056f\u05b3\u0596\u05b2\u0578\u0587\u0589\u05a9\u05be\u05be\u057c\u059a\u05c1\u05ae\u0575\u0599\u0598\u0578\u05c1\u0591\u0597\u05c6\u05a2\u05ac\u05c5\u05af\u058d",
                                (byte) 91, 70);
                        break;
                    case 1:
                        encryptedStrings[0] = LineStrings.reveal("\u0586\u057a\u0585\u0563\u056f\u057e\u0572\u0556\u0566\u0581\u0555\u0567\u0557\u058b\u057a\u058b\u058c\u055f\u0583\u0560\u0576\u056e\u05a2\u0576\u0596\u0571\u055c\u0587\u0585\u05ab\u0587\u057e\u058c\u059f\u056c\u059b\u0595\u056e\u05a2\u0594\u058e\u0589\u058e\u057f",
                                (byte) 91, 69);
                        encryptedStrings[1] = DescriptorStrings.unmask("\u0540\u052c\u050c\u0542\u0543\u0525\u0524\u051d\u0511\u0548\u053c\u0523\u0534\u0545\u0538\u0545\u0519\u0525\u0543\u0527\u051f\u0533\u0515\u0544\u054d\u054f\u052d\u0556\u0550\u0557\u0545\u0550\u053a\u0537\u0534\u0555\u0541\u0541\u0533\u053b\u0533\u0555\u0528\u0546\u054c\u0529\u0558\u0538\u054f\u0564\u053c\u0551\u055f\u056e\u0571\u0556\u0571\u0541\u0556\u055b\u054f\u0557\u0535\u057d\u0555\u0549\u054c\u0552\u057a\u053f\u0550\u0545\u0571\u0578\u0544\u054e",
                                (byte) 91, 67);
                        encryptedStrings[2] = LineStrings.decode("\u017d\u0186\u01b1\u0170\u01a2\u0173\u01a4\u0180\u0197\u01a6\u01a8\u019a\u01a5\u0193\u0174\u01ad\u0177\u019e\u01a0\u01ab\u0193\u018b\u0188\u0189",
                                (byte) 91, 65);
                        encryptedStrings[3] = WordStrings.decode("\u01af\u019b\u017b\u01b1\u01b2\u0194\u0193\u018c\u0180\u01b7\u01ad\u01a4\u01b3\u01ba\u018d\u0188\u017e\u018d\u01bc\u0195\u01b8\u0175\u0182\u017f\u01af\u01b4\u0181\u0180\u01c6\u01a3\u01ab\u01c3\u01b8\u01a4\u01ac\u019a\u018d\u01b1\u0192\u0187\u01c2\u01b6\u01d2\u019d",
                                (byte) 91, 65);
                        encryptedStrings[4] = ChunkStrings.unmask("\u04f8\u0531\u052b\u0522\u051e\u050d\u0545\u0501\u0531\u0544\u0515\u053e\u0518\u0519\u0520\u052c\u054a\u054a\u0545\u0541\u0532\u0552\u0519\u051a",
                                (byte) 91, 67);
                        encryptedStrings[5] = ChunkStrings.unscramble("\u051b\u04f6\u051b\u050c\u0538\u050f\u051d\u0525\u0533\u0541\u0505\u0528\u051e\u0519\u051f\u0523\u0522\u0546\u0547\u050c\u050b\u052f\u0522\u051e\u0557\u0515\u0526\u0528\u055c\u0559\u055a\u0554",
                                (byte) 91, 68);
                        encryptedStrings[6] = WordStrings.reveal("\u057f\u0569\u0581\u0570\u0564\u054e\u054c\u058f\u0599\u0576\u056e\u0572\u0592\u0559\u0574\u0580\u056d\u057c\u05a0\u0595\u055e\u0584\u055c\u0587\u0599\u0563\u0583\u0599\u05a4\u05ac\u0580\u056a",
                                (byte) 91, 69);
                        encryptedStrings[7] = WordStrings.reveal("\u0591\u057d\u055d\u0593\u0594\u0576\u0575\u056e\u0562\u0599\u058f\u0586\u0595\u059c\u056f\u056a\u0560\u056f\u059e\u0577\u059a\u055d\u0591\u05a8\u0581\u05a2\u05a4\u05a7\u0586\u057a\u058b\u058b\u05ac\u05b2\u0591\u05a3\u058f\u059f\u0587\u05a7\u0593\u05b6\u0575\u05bb\u0584\u05ac\u057a\u0597\u05ac\u059f\u059a\u057a\u05b6\u0594\u05af\u05b3\u0591\u05b9\u05a3\u0596\u0585\u05a8\u0597\u05c8\u05cf\u05a0\u05af\u05ab\u05a7\u05a2\u05ac\u05a1\u05cd\u05da\u05b3\u05b5\u05d8\u0596\u05cd\u05b9\u059d\u059c\u05e3\u05d2\u05da\u05e3\u05aa\u05ab",
                                (byte) 91, 69);
                        encryptedStrings[8] = PoolStrings.unmask("\u0540\u052c\u050c\u0542\u0543\u0525\u0524\u051d\u0511\u0548\u053e\u0509\u0547\u0504\u053a\u0518\u051e\u0550\u0544\u0551\u0527\u0533\u0541\u0555\u0523\u0539\u0556\u0511\u052c\u0532\u0539\u051c\u054c\u053d\u0556\u0532\u0521\u051e\u0562\u0545\u0561\u0527\u0536\u0538\u0558\u056d\u056d\u052b\u0549\u0570\u055d\u0524\u0548\u0544\u056c\u0563\u0552\u0570\u0573\u055b\u0564\u0539\u0533\u0567",
                                (byte) 91, 67);
                        break;
                    case 2:
                        encryptedStrings[0] = EntryStrings.unmask("\u0530\u0534\u0519\u0534\u051e\u051c\u053d\u0519\u04fd\u0526\u0538\u0544\u051f\u0518\u0526\u050d\u0525\u0506\u054d\u0549\u0552\u052c\u0519\u051a",
                                (byte) 91, 67);
                        break;
                    case 4:
                        encryptedStrings[0] = EntryStrings.reveal("\u057c\u055f\u056b\u057b\u056a\u0588\u0561\u0565\u0597\u0561\u058e\u0592\u055c\u0577\u056f\u0594\u056a\u0592\u057d\u057a\u057e\u0580\u0564\u0574\u0598\u057c\u05a5\u0597\u0586\u05ae\u05aa\u05ad",
                                (byte) 91, 69);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // rethrow never returns normally; the throw keyword only satisfies the compiler's flow
            // analysis.
            throw rethrow(thrown);
        }
    }

    /**
     * Takes the plugin out of the running proxy in a fixed order. Plugin code runs first, while
     * its class loader is still open, and the loader is closed last, so that onDisable and the
     * lambdas below can still load classes from it.
     */
    public static void unloadPlugin(Plugin plugin) {
        PluginManager pm = ProxyServer.getInstance().getPluginManager();
        // Captured up front because threads, commands and the final close are all matched against
        // this exact loader by reference.
        ClassLoader pluginCl = plugin.getClass().getClassLoader();

        // Deactivation
        try {
            // onDisable and the handler closing share one try, so if onDisable throws, the logger
            // handlers are not closed. Either way the unload continues.
            plugin.onDisable();

            for (Handler handler : plugin.getLogger().getHandlers()) {
                handler.close();
            }
        } catch (Throwable t) {
            // Log text comes from the table entry chosen by disableMessageIndex and the XOR of key
            // and mask, followed by the plugin's name.
            AntiBotLogger.log(PluginUnloader.callSite0(disableMessageIndex, disableMessageKey ^ disableMessageMask) + plugin.getDescription().getName(), t);
        }

        // Unregistering listeners and commands, cancelling scheduled tasks and stopping the executor
        pm.unregisterListeners(plugin);
        pm.unregisterCommands(plugin);
        ProxyServer.getInstance().getScheduler().cancel(plugin);
        // shutdownNow interrupts running tasks and drops queued ones without waiting for them to
        // finish.
        plugin.getExecutorService().shutdownNow();

        // Threads stopping
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            ClassLoader threadCl = thread.getClass().getClassLoader();
            if (threadCl == pluginCl) {
                try {
                    thread.interrupt();
                    // Interrupt, then wait up to threadJoinTimeout. A thread still alive
                    // afterwards is interrupted once more and not waited on, so it may keep
                    // running.
                    thread.join(threadJoinTimeout);

                    if (thread.isAlive()) {
                        thread.interrupt();
                    }
                } catch (Throwable t) {
                    AntiBotLogger.log(PluginUnloader.callSite1(threadMessageIndex, threadMessageKey) + plugin.getDescription().getName(), t);
                }
            }
        }

        // Removing commands whose class was loaded by the plugin's class loader
        try {
            // Reads a private field of PluginManager whose name is decrypted at runtime. A missing
            // field or a failed access throws, and the catch below logs it and skips the rest of
            // this step.
            Field f = PluginManager.class.getDeclaredField(PluginUnloader.callSite2(commandsFieldIndex, commandsFieldKey ^ commandsFieldMask));
            f.setAccessible(commandsFieldAccessible != 0);
            @SuppressWarnings("unchecked") Map<String, Command> commandMap = (Map<String, Command>) f.get(pm);
            // removeIf on the entry-set view removes the mappings from the live map. Commands are
            // matched by class loader, not by the plugin that registered them, so every command
            // class defined by this loader is dropped.
            commandMap.entrySet().removeIf(entry -> {
                if (entry.getValue().getClass().getClassLoader() == pluginCl) {
                    return true;
                }
                return false;
            });
        } catch (Throwable t) {
            AntiBotLogger.log(PluginUnloader.callSite3(commandsMessageIndex, commandsMessageKey ^ commandsMessageMask) + plugin.getDescription().getName(), t);
        }

        // Removing the plugin from the plugin map and its entries from the per-plugin multimaps
        try {
            Field f = PluginManager.class.getDeclaredField(PluginUnloader.callSite4(pluginsFieldIndex, pluginsFieldKey ^ pluginsFieldMask));
            f.setAccessible(pluginsFieldAccessible != 0);
            Map<String, Plugin> plugins = (Map<String, Plugin>) f.get(pm);
            // Removing through the values view drops a single mapping whose value equals the
            // plugin; the key under which it was stored is never needed.
            plugins.values().remove(plugin);

            f = PluginManager.class.getDeclaredField(PluginUnloader.callSite5(entriesFieldIndex, entriesFieldKey ^ entriesFieldMask));
            f.setAccessible(entriesFieldAccessible != 0);
            Multimap entriesByPlugin = (Multimap) f.get(pm);
            // Raw Multimap type: removeAll(plugin) drops every value stored under the plugin key,
            // and does nothing if the key is absent.
            entriesByPlugin.removeAll(plugin);

            // Field name index is extrasFieldIndex masked with extrasFieldIndexMask; the key is
            // passed without a mask.
            f = PluginManager.class.getDeclaredField(PluginUnloader.callSite6(extrasFieldIndex & extrasFieldIndexMask, extrasFieldKey));
            f.setAccessible(extrasFieldAccessible != 0);
            Multimap extrasByPlugin = (Multimap) f.get(pm);
            extrasByPlugin.removeAll(plugin);
        } catch (Throwable t) {
            // All three map removals share one try, so a failure on an earlier field skips the
            // later ones.
            AntiBotLogger.log(PluginUnloader.callSite7(registryMessageIndex, registryMessageKey ^ registryMessageMask) + plugin.getDescription().getName(), t);
        }

        // Closing the classloader
        if (pluginCl instanceof URLClassLoader) {
            try {
                ((URLClassLoader) pluginCl).close();
            } catch (Throwable t) {
                AntiBotLogger.log(PluginUnloader.callSite8(closeMessageIndex & closeMessageIndexMask, closeMessageKey) + plugin.getDescription().getName(), t);
            }
        }
    }

    /**
     * Throws any Throwable, including checked exceptions, without declaring it, by casting to an
     * inferred unchecked type. The RuntimeException return type lets callers write throw
     * rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    // Each call site is linked once through c and then resolves a(int, long)
    private static String callSite0(int index, long key) {
        // Cell 0 holds this site's linked result. On first use the bootstrap is called with a
        // lookup, a name and siteType(); a LinkageError is stored too, so later calls rethrow the
        // same error instead of linking again.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact (int, long)String type, which Linkage.site has already
            // confirmed for the target. getTarget is read on every call, so a later change to the
            // MutableCallSite target would take effect.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            // Anything thrown by the target, checked or not, passes through unchanged.
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 1 caches the handle to c, which every call site shares. A reflective lookup failure is
     * converted by Linkage.failure into a LinkageError and cached, so each later request throws it
     * again.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(PluginUnloader.class, "c", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Matches the signature of c: (Lookup, String, MethodType) returning Object.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Matches a: (int, long) returning String; Linkage.site compares the site's target type with
     * this.
     */
    private static MethodType siteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String callSite1(int index, long key) {
        // Same lazy linking as callSite0, using cell 2.
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String callSite2(int index, long key) {
        // Same lazy linking as callSite0, using cell 3; the result names the command-map field.
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String callSite3(int index, long key) {
        // Same lazy linking, using cell 4.
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e89", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String callSite4(int index, long key) {
        // Same lazy linking, using cell 5; the result names the plugin-map field.
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8c", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String callSite5(int index, long key) {
        // Same lazy linking, using cell 6.
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8f", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String callSite6(int index, long key) {
        // Same lazy linking, using cell 7.
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e92", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String callSite7(int index, long key) {
        // Same lazy linking, using cell 8.
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e95", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String callSite8(int index, long key) {
        // Same lazy linking, using cell 9, the last of the ten cells.
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e98", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * One stored linking result: either a value (a CallSite or a MethodHandle) or the LinkageError
     * raised while producing it. Ten shared cells give one slot per call site, plus cell 1 for the
     * bootstrap handle.
     */
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(10);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet only fills an empty cell. Under a race, the first stored result wins
            // and every caller gets that one back, even a caller whose own attempt produced
            // something else.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A stored error is thrown on every call, so a failed link never returns null.
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                // arguments[2] is the MethodType given by the caller. A result that is not a
                // CallSite, or whose target type differs from that type, is rejected.
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // Requires a bootstrap taking at least two parameters, the first being Lookup. The
                // result is passed through identity(arguments[2]), which converts it to that class
                // and fails if it cannot.
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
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
            // Turns a reflective exception into the matching LinkageError. For example, a
            // NoSuchMethodException without a cause becomes a NoSuchMethodError with the same
            // message and that exception as its cause; a cause that is already a LinkageError is
            // returned as it is.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            // Default for reflective exceptions not matched below; each later match replaces it.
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
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Same unchecked throw as rethrow, used by the call sites to pass the target's exceptions
         * on without wrapping them.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

}
