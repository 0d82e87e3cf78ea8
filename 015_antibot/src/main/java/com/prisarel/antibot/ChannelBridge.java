/*
 * Registers and unregisters proxy plugin-message channels, accepting either a ChannelIdentifier or
 * a channel string that is split into a namespaced identifier when the separator yields two parts,
 * or else kept as a legacy identifier. The separator and the exception texts are not literals:
 * each comes from a small static helper that links a MutableCallSite once, through the bootstrap
 * c, to a(), which decrypts a Base64 entry of encodedStrings with a DES key derived from the
 * caller's seed and caches it. The static initializer must finish first, because it sets the index
 * and seed fields, sizes both string arrays and fills the ciphertexts that a() reads.
 */
package com.prisarel.antibot;

import com.velocitypowered.api.proxy.messages.ChannelIdentifier;
import com.velocitypowered.api.proxy.messages.ChannelRegistrar;
import com.velocitypowered.api.proxy.messages.LegacyChannelIdentifier;
import com.velocitypowered.api.proxy.messages.MinecraftChannelIdentifier;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Relies on the inherited context field to reach the server's channel registrar and to register
 * listeners.
 */
public class ChannelBridge extends BotCheckBase<PluginContext> {

    /**
     * Base64 ciphertexts, seven entries, filled by initStrings and read by a() at the same index.
     */
    private static String[] encodedStrings;
    /**
     * Decrypted plaintexts by index; a null slot means that index has not been decrypted yet.
     */
    private static String[] decryptedCache2;
    private static int splitSeedHigh;
    private static int splitSeedLow;
    /**
     * Set to 0 and 1 in the static block, so a two-part split becomes namespace parts[0] and name
     * parts[1].
     */
    private static int partIndexZero;
    private static int partIndexOne;
    /**
     * Reversed to 2 in the static block; it is the part count onReady needs for a namespaced
     * identifier.
     */
    private static int unregisterCount;
    private static int unregisterArrayLength;
    private static int splitIndexZero;
    private static int splitIndexOne;
    /**
     * Index 1, the slot for the separator that dispatch splits on.
     */
    private static int lengthSeed;
    private static int decryptedCache2Size;
    private static long lengthSeedB;
    private static long keyHigh;
    private static long decryptSeed;
    private static long unregisterSeedA;
    private static long unregisterSeedB;
    private static long keySeedA;
    private static long keySeedB;
    private static long keySeedC;
    private static long keySeedD;
    /**
     * Set to 2, so only a string that splits into exactly two parts becomes a
     * MinecraftChannelIdentifier.
     */
    private static int expectedPartCount;
    private static int encodedStringsSize;
    private static int errorArgS;
    private static long errorSeedA;
    private static int messageIndex;
    private static long errorSeedB;
    private static long errorSeedC;
    private static long errorSeedD;
    private static int zeroIndex;
    private static int zeroIndexA;
    private static int zeroIndexB;
    private static int indexSeven;
    private static int arrayLengthA;
    private static int callbackIndex;
    private static int errorIndex;
    private static int maskFactor;

    public ChannelBridge(PluginContext context) {
        super(context);
    }

    @Override
    public void dispatch(Object pluginMessage, Object argument) {
        // Null is allowed and means register the channel only; any other non-listener type is
        // rejected before anything is registered.
        if (argument != null && !(argument instanceof VelocityListener)) {
            throw new IllegalArgumentException(invalidListenerMessage(zeroIndex, keySeedA ^ keySeedB) + argument.getClass().getCanonicalName());
        } else {
            ChannelIdentifier channelIdentifier;
            if (pluginMessage instanceof String) {
                String channelName = (String) pluginMessage;
                // String.split treats the decrypted separator as a regular expression, and
                // trailing empty parts are dropped, so a trailing separator still gives one part
                // and falls to the legacy branch.
                String[] parts = channelName.split(channelSeparator(lengthSeed, lengthSeedB ^ keyHigh));
                // Any other part count, including one part when no separator occurs, produces a
                // LegacyChannelIdentifier built from the whole unsplit name.
                if (parts.length == expectedPartCount) {
                    channelIdentifier = MinecraftChannelIdentifier.create(parts[partIndexZero], parts[partIndexOne]);
                } else {
                    channelIdentifier = new LegacyChannelIdentifier(channelName);
                }
            } else if (pluginMessage instanceof ChannelIdentifier) {
                channelIdentifier = (ChannelIdentifier) pluginMessage;
            } else {
                // Indices 2 and 3 (indexSeven 2 AND errorArgS -1 gives 2) frame the rejected value
                // and its class name; a null message also reaches this branch and fails with
                // NullPointerException at getClass.
                throw new IllegalArgumentException(invalidChannelPrefix(indexSeven & errorArgS, errorSeedA) + pluginMessage + invalidChannelInfix(messageIndex, errorSeedB ^ errorSeedC) + pluginMessage.getClass().getCanonicalName());
            }

            ChannelRegistrar channelRegistrar = this.context.getServer().getChannelRegistrar();
            // Registration happens before the listener step, so the channel stays registered even
            // if listener registration then throws.
            channelRegistrar.register(new ChannelIdentifier[]{channelIdentifier});
            if (argument != null) {
                // callbackIndex is 0, so the extra listeners array passed alongside the cast
                // argument is always empty.
                this.context.registerListeners((Callback2) argument, new Callback2[callbackIndex]);
            }

        }
    }

    /**
     * Mirrors dispatch but removes the channel from the registrar, and it takes no listener
     * argument.
     */
    @Override
    public void onReady(Object channelObj) {
        ChannelIdentifier channelId;
        if (channelObj instanceof String) {
            String channelName = (String) channelObj;
            // The separator index is 4 AND -1, which is 4, a different cache slot from the one
            // dispatch uses.
            String[] parts = channelName.split(unregisterSeparator(splitSeedHigh & splitSeedLow, unregisterSeedA));
            if (parts.length == unregisterCount) {
                channelId = MinecraftChannelIdentifier.create(parts[splitIndexZero], parts[splitIndexOne]);
            } else {
                channelId = new LegacyChannelIdentifier(channelName);
            }
        } else if (channelObj instanceof ChannelIdentifier) {
            channelId = (ChannelIdentifier) channelObj;
        } else {
            // Error texts come from indices 5 and 6, wrapped around the rejected value and its
            // class name.
            throw new IllegalArgumentException(unregisterInvalidPrefix(errorIndex, keySeedC ^ errorSeedD) + channelObj + unregisterInvalidInfix(maskFactor, unregisterSeedB ^ keySeedD) + channelObj.getClass().getCanonicalName());
        }

        ChannelRegistrar channelRegistrar = this.context.getServer().getChannelRegistrar();
        // Only the registrar entry is removed; listeners registered by dispatch are not touched
        // here.
        channelRegistrar.unregister(new ChannelIdentifier[]{channelId});
    }

    @Override
    public void onClose(Object o) {
        // Passing a null argument makes dispatch skip the listener check and listener
        // registration, leaving only channel registration.
        this.dispatch(o, null);
    }

    // Decrypts the string stored at the given index and caches the result; linked to by name from c().
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key depends on the seed, so each caller's XOR of two static longs selects its key;
        // once a slot is cached, later calls return it whatever seed they pass.
        long keyBits = seed ^ 84L ^ 0x13f84318200fb12dL;
        // There is no lock, so two threads may both decrypt the same index, and the later write
        // replaces the earlier one in the slot.
        if (decryptedCache2[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{68, 69, 83, 47, 67, 66, 67, 47, 80, 75, 67, 83, 53, 80, 97, 100, 100, 105, 110, 103}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, 83}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // A missing cipher or key factory is fatal for every string lookup, so it is
                // rethrown unchecked.
                throw new RuntimeException(StringDecoderC.decode("\u04db\u04e8\u04e7\u04aa\u04ea\u04e6\u04e1\u04ea\u04f5\u04e4\u04b1\u04e4\u04f2\u04f9\u04ef\u04e9\u04f7\u04fd\u04b9\u081e\u084f\u084f\u084c\u0844\u0849\u0843\u0847\u084a\u084d\u0856\u085d\u085a", (byte) 65, 68));
            }

            byte[] keyBytes = new byte[8];
            // Bytes are taken big-endian: byte 0 is bits 63..56, and for i = 1 the shift left by 8
            // then unsigned right by 56 keeps bits 55..48.
            keyBytes[0] = (byte) ((int) (keyBits >>> 56));

            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) ((int) (keyBits << i * 8 >>> 56));
            }

            // DESKeySpec reads the first eight bytes of keyBytes, which is exactly the array built
            // above.
            Key secretKey = keyFactory.generateSecret(new DESKeySpec(keyBytes));
            // A fresh zero-filled IV is used for every entry, so each ciphertext decrypts
            // independently of the others.
            IvParameterSpec iv = new IvParameterSpec(new byte[8]);
            // Mode 2 is Cipher.DECRYPT_MODE.
            cipher.init(2, secretKey, iv);
            // Base64-decodes the stored entry, decrypts it, reads the bytes as UTF-8 and stores
            // the text for reuse.
            decryptedCache2[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }

        return decryptedCache2[index];
    }

    // Bootstrap for the string call sites; links them to a(int, long). Looked up by name.
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // Resolves the static target on this class from a descriptor string built at run time,
            // then asType adapts it to the type the call site requested before wrapping it in a
            // mutable call site.
            return new MutableCallSite(lookup.findStatic(ChannelBridge.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderL.decode("\u041f\u0441\u0443\u0423\u0447\u0466\u045e\u0474\u0460\u042f\u046d\u0463\u0471\u046b\u0434\u0459\u047b\u047a\u0472\u0478\u0472\u0447", (byte) 22, 68), ChannelBridge.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // The failure message gets the requested name and type appended, and the original
            // exception is kept as the cause.
            throw new RuntimeException(StringDecoderE.decode("\u010e\u011b\u011a\u00dd\u011d\u0119\u0114\u011d\u0128\u0117\u00e4\u0117\u0125\u012c\u0122\u011c\u012a\u0130\u00ec\u0451\u0482\u0482\u047f\u0477\u047c\u0476\u047a\u047d\u0480\u0489\u0490\u048d\u0105", (byte) 22, 65) + name + CipherErrorFactory.decode("\u050c", (byte) 22, 70) + type.toString(), e);
        }
    }

    private static String invalidListenerMessage(int index, long seed) {
        // Cell 0 holds this helper's linked call site, so linking happens at most once and later
        // calls reuse it.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                // Arguments follow the bootstrap order lookup, name, type; site() checks the
                // resulting target against linkedStringType.
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", linkedStringType()), null);
            } catch (LinkageError error) {
                // A link failure is cached too, so every later call rethrows the same LinkageError
                // instead of retrying.
                linked = CallSiteLinkage.keep(0, null, error);
            }
        }

        try {
            // invokeExact requires the exact (int, long) to String shape, which is why the
            // arguments are passed as int and long and the result is cast to String.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            // Rethrows the target's Throwable unchanged, checked exceptions from a() included,
            // without wrapping.
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 1 caches the handle to c, which all seven string helpers share as their bootstrap.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(ChannelBridge.class, new String(new byte[]{99}, StandardCharsets.UTF_8), bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflection failures are turned into the matching LinkageError subtype so they
                // can be cached like other link errors.
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(1, null, error);
            }
        }

        return (MethodHandle) linked.get();
    }

    /**
     * Matches c's signature: lookup, name and requested type in, call site out as Object.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    /**
     * The (int, long) to String type every string helper links to, matching the parameters of a().
     */
    private static MethodType linkedStringType() {
        return MethodType.methodType(String.class, new Class[]{Integer.TYPE, Long.TYPE});
    }

    /**
     * Cell 2, called with index 1 to get the separator dispatch splits channel names on.
     */
    private static String channelSeparator(int index, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", linkedStringType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(2, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 3, called with index 2 for the text placed before the rejected message in dispatch.
     */
    private static String invalidChannelPrefix(int index, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", linkedStringType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(3, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 4, called with index 3 for the text placed between the value and its class name.
     */
    private static String invalidChannelInfix(int index, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e89", linkedStringType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(4, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 5, called with index 4 for the separator used by onReady.
     */
    private static String unregisterSeparator(int index, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", linkedStringType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(5, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 6, called with index 5 for the prefix of onReady's rejection message.
     */
    private static String unregisterInvalidPrefix(int index, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", linkedStringType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(6, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 7, called with index 6 for the infix of onReady's rejection message.
     */
    private static String unregisterInvalidInfix(int index, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(7);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(7, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", linkedStringType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(7, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Runs from the static block after encodedStrings has been sized to seven slots; it must
     * finish before any string helper runs.
     */
    private static void initStrings() {
        try {
            // Stores the seed in decryptSeed, and the same key derivation as a() is repeated here.
            decryptSeed = 4849138443936055961L;
            long keyBits = decryptSeed ^ 0x13f84318200fb12dL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{68, 69, 83, 47, 67, 66, 67, 47, 80, 75, 67, 83, 53, 80, 97, 100, 100, 105, 110, 103}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, 83}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) ((int) (keyBits >>> 56));

            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) ((int) (keyBits << i * 8 >>> 56));
            }

            Key secretKey = keyFactory.generateSecret(new DESKeySpec(keyBytes));
            IvParameterSpec iv = new IvParameterSpec(new byte[8]);
            // Mode 2 is Cipher.DECRYPT_MODE, the same setup a() performs.
            cipher.init(2, secretKey, iv);
            // With count at 1 the loop runs once, and case 0 fills all seven slots, indices 0 to
            // 6.
            int count = 1;

            for (int index = 0; index < count; ++index) {
                switch (index) {
                    case 0:
                        encodedStrings[0] = StringDecoderK.decode("\u0106\u0101\u010f\u00fd\u00cd\u00ca\u00db\u010b\u00cf\u00eb\u010a\u010b\u00f7\u00ee\u00fa\u00f6\u00ec\u00eb\u00ee\u010c\u010f\u00ef\u00ec\u00de\u0114\u0126\u010e\u00e6\u0110\u011c\u00e6\u00f4", (byte) 10, 65);
                        encodedStrings[1] = StringDecoder16.decode("\u041d\u0421\u0420\u043b\u0449\u0420\u040c\u0426\u040e\u044a\u040d\u041b", (byte) 10, 67);
                        encodedStrings[2] = StringDecoder4.decode("\u0106\u0101\u010f\u00fd\u00cd\u00ca\u00db\u010b\u00cf\u00eb\u010b\u010e\u00d3\u00ea\u0115\u0115\u00d5\u0116\u00d5\u0118\u011b\u0117\u00f1\u010c\u00fd\u0115\u0105\u0122\u011f\u00e8\u00fd\u00ea\u00de\u011e\u012d\u012a\u0131\u00eb\u0125\u0133\u0127\u0110\u010a\u00fb", (byte) 10, 66);
                        encodedStrings[3] = StringCipherH.decode("\u053b\u0533\u04f9\u0539\u04f9\u051a\u0518\u0510\u0538\u0503\u0529\u050e", (byte) 10, 69);
                        encodedStrings[4] = StringDecoderP.decode("\u041d\u0421\u0420\u043b\u0449\u0420\u040c\u0426\u040e\u044a\u040d\u041b", (byte) 10, 68);
                        encodedStrings[5] = StringDecoderAux.decode("\u0106\u0101\u010f\u00fd\u00cd\u00ca\u00db\u010b\u00cf\u00eb\u010b\u010e\u00d3\u00ea\u0115\u0115\u00d5\u0116\u00d5\u0118\u011b\u0117\u00f1\u010c\u00fd\u0115\u0105\u0122\u011f\u00e8\u00fd\u00ea\u00de\u011e\u012d\u012a\u0131\u00eb\u0125\u0133\u0127\u0110\u010a\u00fb", (byte) 10, 65);
                        encodedStrings[6] = StringDecoderB2.decode("\u0108\u0100\u00c6\u0106\u00c6\u00e7\u00e5\u00dd\u0105\u00d0\u00f6\u00db", (byte) 10, 66);
                        break;
                    case 1:
                        encodedStrings[0] = DescriptorStrings.decode("\u0539\u0534\u0542\u0530\u0500\u04fd\u050e\u053e\u0502\u051e\u053d\u053e\u052a\u0521\u052d\u0529\u051f\u051e\u0521\u053f\u0542\u0520\u0541\u0555\u0509\u0542\u0527\u0539\u0536\u050e\u054f\u052e", (byte) 10, 70);
                        encodedStrings[1] = StringDecoderB.decode("\u00c9\u0104\u00dc\u00dd\u00dc\u0108\u0108\u00eb\u0103\u00dd\u00ee\u00db", (byte) 10, 66);
                        encodedStrings[2] = StringDecoderD.decode("\u0539\u0534\u0542\u0530\u0500\u04fd\u050e\u053e\u0502\u051e\u053e\u0541\u0506\u051d\u0548\u0548\u0508\u0549\u0508\u054b\u054e\u054a\u0524\u053f\u0530\u0548\u0538\u0555\u0552\u051b\u0530\u051d\u0536\u053c\u0538\u053f\u0556\u052d\u053e\u0566\u0540\u0536\u0539\u053c\u0566\u051e\u052b\u0541\u0549\u0550\u054d\u0546\u0545\u054c\u0539\u053a", (byte) 10, 70);
                        encodedStrings[3] = StringDecoderI.decode("\u053d\u04fb\u04fd\u0531\u050f\u0533\u0501\u051c\u0505\u051e\u0521\u050e", (byte) 10, 70);
                        encodedStrings[4] = StringDecoderF.decode("\u0421\u0443\u0418\u0420\u0451\u0425\u040f\u042e\u0444\u0421\u0432\u041b", (byte) 10, 68);
                        encodedStrings[5] = StringDecoderB3.decode("\u0446\u0441\u044f\u043d\u040d\u040a\u041b\u044b\u040f\u042b\u044b\u044e\u0413\u042a\u0455\u0455\u0415\u0456\u0415\u0458\u045b\u0457\u0431\u044c\u043d\u0455\u0445\u0462\u045f\u0428\u043d\u042a\u0439\u043c\u0447\u0463\u046a\u0466\u0431\u0461\u0440\u0442\u0462\u0442\u0468\u0475\u0473\u0477\u044f\u0448\u043a\u043b\u045c\u047f\u0446\u0447", (byte) 10, 68);
                        encodedStrings[6] = StringDecoderC.decode("\u0435\u0439\u0447\u0437\u040c\u0444\u0447\u0430\u044e\u0421\u0432\u041b", (byte) 10, 68);
                        break;
                    case 2:
                        encodedStrings[0] = KeyStrings.decode("\u052d\u0513\u0521\u052e\u051a\u0520\u0537\u053d\u04fd\u04fe\u0514\u0536\u054b\u0534\u052e\u0546\u0518\u052b\u054b\u0546\u053d\u0542\u0519\u051a", (byte) 10, 69);
                        break;
                    default:
                        break;
                    case 4:
                        encodedStrings[0] = StringDecoderD.decodeSecondary("\u0429\u0448\u040b\u041e\u040f\u0407\u044b\u040b\u042e\u0441\u0431\u0456\u040e\u042a\u042c\u0425\u045d\u044e\u045a\u0428\u042b\u0461\u044a\u0444\u045c\u042e\u043b\u0433\u0457\u043b\u0447\u0439", (byte) 10, 67);
                }
            }
        } catch (Throwable thrown) {
            // Any failure here escapes class initialization unwrapped, so the class fails to
            // initialize.
            throw rethrow(thrown);
        }

    }

    /**
     * The unchecked generic cast is erased, so a checked Throwable is thrown as-is without being
     * declared; the RuntimeException return type only lets callers write throw.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    static {
        // Order matters: every index and seed must be set before the arrays are sized and
        // initStrings fills them.
        keySeedA = Long.reverse(-7402793499753852222L);
        keySeedB = Long.reverse(3026418949592973312L);
        lengthSeed = 1;
        lengthSeedB = Long.reverse(-7402793499753852222L);
        keyHigh = Long.reverse(3026418949592973312L);
        expectedPartCount = 2;
        partIndexZero = 0;
        // Integer.reverse moves bit 31 to bit 0, so MIN_VALUE becomes 1, the name's index in the
        // split parts.
        partIndexOne = Integer.reverse(Integer.MIN_VALUE);
        // 1073741824 is bit 30, which reverses to bit 1, giving 2.
        indexSeven = Integer.reverse(1073741824);
        // All bits are set, so the reverse is still -1 and ANDing it with indexSeven leaves 2.
        errorArgS = Integer.reverse(-1);
        errorSeedA = Long.reverse(-5529296054767725886L);
        messageIndex = 3;
        errorSeedB = Long.reverse(-7402793499753852222L);
        errorSeedC = Long.reverse(3026418949592973312L);
        arrayLengthA = Integer.reverse(Integer.MIN_VALUE);
        zeroIndexA = 0;
        // Reverse of 0 is 0, the length of the listener array dispatch passes.
        callbackIndex = Integer.reverse(0);
        splitSeedHigh = 4;
        splitSeedLow = -1;
        unregisterSeedA = Long.reverse(-5529296054767725886L);
        // Bit 30 reversed to bit 1 gives 2, onReady's required part count.
        unregisterCount = Integer.reverse(1073741824);
        splitIndexZero = 0;
        splitIndexOne = Integer.reverse(Integer.MIN_VALUE);
        // -1610612736 has bits 31 and 29 set, which reverse to bits 0 and 2, giving 5.
        errorIndex = Integer.reverse(-1610612736);
        keySeedC = Long.reverse(-7402793499753852222L);
        errorSeedD = Long.reverse(3026418949592973312L);
        maskFactor = 6;
        unregisterSeedB = Long.reverse(-7402793499753852222L);
        keySeedD = Long.reverse(3026418949592973312L);
        unregisterArrayLength = Integer.reverse(Integer.MIN_VALUE);
        zeroIndexB = Integer.reverse(0);
        zeroIndex = 0;
        // Bits 31, 30 and 29 reverse to bits 0, 1 and 2, giving 7, the same size as
        // encodedStrings.
        decryptedCache2Size = Integer.reverse(-536870912);
        encodedStringsSize = 7;
        // Both arrays must exist before initStrings writes ciphertexts and before a() reads the
        // cache.
        decryptedCache2 = new String[decryptedCache2Size];
        encodedStrings = new String[encodedStringsSize];
        initStrings();
    }

    /**
     * Holds one lazily linked value, either a call site or a handle, or the LinkageError that
     * stopped it, in one of eight shared cells.
     */
    private static final class CallSiteLinkage {
        /**
         * Indices 0 to 7 are each owned by exactly one helper: cell 1 for the bootstrap handle and
         * the rest for string call sites.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(8);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet lets only the first result be stored; a thread that loses the race
            // returns the winner's value, so all threads share one linkage.
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return cells.get(cell);
        }

        /**
         * Turns a cached failure back into a thrown error on each access, with the same error
         * object every time.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        /**
         * Calls the bootstrap with the lookup, name and type, and accepts the result only if it is
         * a CallSite whose target type equals the requested type.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                } else {
                    // arguments[2] is the requested MethodType, the third bootstrap argument.
                    if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                        throw new WrongMethodTypeException();
                    }
                    return made;
                }
            } catch (Error error) {
                // Errors pass through unchanged, while any other Throwable is wrapped in
                // BootstrapMethodError.
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                } else {
                    return MethodHandles.identity((Class) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * A LinkageError cause is returned directly; otherwise the exception type picks the error,
         * with IncompatibleClassChangeError as the fallback.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            } else {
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

                // Keeps the deepest available cause: the reflective exception's own cause if it
                // has one, otherwise the exception itself.
                error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
                return error;
            }
        }

        /**
         * The same erased-cast rethrow as rethrow, used by the helpers to let a()'s checked
         * exceptions pass through invokeExact callers.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
