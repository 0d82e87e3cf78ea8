/*
 * Turns plugin-message channel names, given as strings or ChannelIdentifier objects, into
 * registrations on the proxy's ChannelRegistrar. Names are registered when the filter opens or an
 * event arrives, and unregistered on close. Every literal the handlers need, such as the separator
 * and the error-message text, comes from a private string table. The static initializer sizes that
 * table and fills its encrypted half. Each message wrapper links a method-handle call site on
 * first use; that site ends in the lazy DES decryptor a(), which caches plaintext per slot, while
 * Linkage keeps one linked site or linking error per wrapper.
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
 * All three lifecycle hooks share one parse rule: a string that splits into two parts becomes a
 * namespaced identifier, and anything else becomes a legacy one. The registrar always comes from
 * the bootstrap's proxy.
 */
public class ChannelRegistrationHandler extends AbstractBotFilter<VelocityAntiBotBootstrap> {

    // Obfuscated constants: indices into the string tables, array sizes and decryption keys.
    private static int unregisterSeparatorMask;
    private static long invalidCallbackKey;
    private static int unregisterNameIndex;
    private static long unregisterSeparatorKey;
    private static long unregisterTypeErrorMiddleKey;
    private static int unregisterTypeErrorMiddleIndex;
    private static int registerNameIndex;
    /**
     * Holds per slot the text that a() Base64-decodes and decrypts. loadStrings fills it during
     * class initialization, so the array must be allocated before that call.
     */
    private static String[] encryptedStrings;
    private static int decryptedCount;
    /**
     * Written by loadStrings and XORed there with the same fixed constant a() uses, to form that
     * method's DES key.
     */
    private static long seed;
    private static long registerTypeErrorStartKey;
    private static long unregisterTypeErrorStartKey;
    /**
     * Plaintext cache indexed like encryptedStrings; a null entry means that slot has not been
     * decrypted yet.
     */
    private static String[] decryptedStrings;
    private static int unregisterTypeErrorStartIndex;
    private static int registerTypeErrorMiddleIndex;
    private static long registerSeparatorKey;
    private static int registerSeparatorIndex;
    private static long registerSeparatorMask;
    private static int callbackArrayLength;
    private static int unregisterNamespaceIndex;
    private static int registerTypeErrorStartIndex;
    private static int registerPartCount;
    private static long registerTypeErrorMiddleKey;
    private static int unregisterPartCount;
    private static int registerArrayLength;
    private static long registerTypeErrorStartMask;
    /**
     * Shifting zero either way leaves zero, so the invalid-callback message reads slot 0.
     */
    private static int invalidCallbackIndex = 0 >>> 163 | 0 << -163;
    private static long unregisterTypeErrorMiddleMask;
    private static int registerSlot;
    private static int registerNamespaceIndex;
    private static int encryptedCount;
    private static long unregisterTypeErrorStartMask;
    private static int unregisterSeparatorIndex;
    private static int unregisterArrayLength;
    private static int unregisterSlot;

    static {
        // The ints below use the idiom x >>> n | x << -n, a right rotation by n mod 32, or
        // Integer.reverse. The long keys go through Long.reverse and are only ever handed to the
        // decryptor wrappers.
        invalidCallbackKey = Long.reverse(4591968740413768080L);
        // 256 rotated right by 8 is 1, so the register separator lives in slot 1. The slot indices
        // computed in this block come out as 0 through 6, one per message wrapper.
        registerSeparatorIndex = 256 >>> 168 | 256 << -168;
        registerSeparatorKey = Long.reverse(-1460869158772178544L);
        registerSeparatorMask = Long.reverse(-3170534137668829184L);
        // 8 rotated right by 194 mod 32 = 2 gives 8 >>> 2 = 2, and 8 << 30 overflows to 0. A
        // namespaced channel must therefore split into exactly 2 parts.
        registerPartCount = 8 >>> 194 | 8 << ~194 + 1;
        registerNamespaceIndex = (0 >>> 112 | 0 << -112) & ~0;
        // Reversing Integer.MIN_VALUE, which has only the top bit set, gives 1. The name is the
        // second part, and the namespace (index 0, line above) is the first.
        registerNameIndex = Integer.reverse(Integer.MIN_VALUE);
        registerTypeErrorStartIndex = 1024 >>> 9 | 1024 << ~9 + 1;
        registerTypeErrorStartKey = Long.reverse(-1460869158772178544L);
        registerTypeErrorStartMask = Long.reverse(-3170534137668829184L);
        registerTypeErrorMiddleIndex = Integer.reverse(-1073741824);
        registerTypeErrorMiddleKey = Long.reverse(4591968740413768080L);
        // 4 rotated right by 2 is 1, so the register call gets a one-element array and
        // registerSlot (0) is its only index.
        registerArrayLength = (4 >>> 226 | 4 << ~226 + 1) & ~0;
        registerSlot = (0 >>> 74 | 0 << -74) & ~0;
        // Evaluates to 0, so registerCallbacks receives an empty ResultCallback array.
        callbackArrayLength = (0 >>> 89 | 0 << ~89 + 1) & ~0;
        unregisterSeparatorIndex = Integer.reverse(536870912);
        // -1 has all bits set and stays -1 under rotation. The AND with unregisterSeparatorIndex
        // (4) in handleClose therefore leaves that index unchanged.
        unregisterSeparatorMask = -1 >>> 30 | -1 << -30;
        unregisterSeparatorKey = Long.reverse(4591968740413768080L);
        unregisterPartCount = 8192 >>> 236 | 8192 << ~236 + 1;
        unregisterNamespaceIndex = 0 >>> 44 | 0 << ~44 + 1;
        unregisterNameIndex = (1024 >>> 42 | 1024 << ~42 + 1) & ~0;
        unregisterTypeErrorStartIndex = 5 >>> 224 | 5 << -224;
        unregisterTypeErrorStartKey = Long.reverse(-1460869158772178544L);
        unregisterTypeErrorStartMask = Long.reverse(-3170534137668829184L);
        unregisterTypeErrorMiddleIndex = (402653184 >>> 186 | 402653184 << ~186 + 1) & ~0;
        unregisterTypeErrorMiddleKey = Long.reverse(-1460869158772178544L);
        unregisterTypeErrorMiddleMask = Long.reverse(-3170534137668829184L);
        unregisterArrayLength = (268435456 >>> 252 | 268435456 << -252) & ~0;
        unregisterSlot = Integer.reverse(0);
        // Reversing 0xE0000000 gives 7, and 224 rotated right by 5 is also 7. Both string tables
        // have seven slots, matching indices 0 to 6.
        decryptedCount = Integer.reverse(-536870912);
        encryptedCount = 224 >>> 101 | 224 << ~101 + 1;

        // Both arrays must exist before loadStrings runs, because it writes encryptedStrings and
        // a() reads decryptedStrings.
        decryptedStrings = new String[decryptedCount];
        encryptedStrings = new String[encryptedCount];
        loadStrings();
    }

    public ChannelRegistrationHandler(VelocityAntiBotBootstrap bootstrap) {
        super(bootstrap);
    }

    // Decrypts the string at the given slot once and caches it.
    private static String a(int slot, long mixedKey) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's key is XORed with two fixed values, and only the result becomes DES key
        // material. A wrapper's mixed key and this derivation must therefore change together.
        long key = mixedKey ^ 0x2bL ^ 0x56400492c40e6423L;
        // Decryption happens only on the first request for a slot; later calls return the cached
        // plaintext without building a cipher.
        if (decryptedStrings[slot] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                // A cipher and key factory are created for each decryption from byte-built
                // algorithm names. If either lookup fails, it becomes a RuntimeException with a
                // helper-made message.
                cipher = Cipher.getInstance(new String(new byte[]{(byte) (25 + 43), (byte) (54 + 15),
                        (byte) (47 + 36), (byte) (40 + 7), (byte) (44 + 23), 66, (byte) (34 + 33), (byte) (4 + 43), 80,
                        (byte) (44 + 31), (byte) (43 + 24), (byte) (13 + 70), (byte) (16 + 37), (byte) (65 + 15),
                        (byte) (51 + 46), (byte) (67 + 33), (byte) (46 + 54), (byte) (38 + 67), (byte) (69 + 41),
                        (byte) (72 + 31)}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, (byte) (51 + 32)},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(ChunkDecoder.unscramble("\u04f3\u0500\u04ff\u04c2\u0502\u04fe\u04f9\u0502\u050d\u04fc\u04c9\u04fc\u050a\u0511\u0507\u0501\u050f\u0515\u04d1\u0855\u085f\u086a\u0868\u083a\u086d\u086f\u085d\u0861\u086c\u0856\u0851\u084f\u0858\u0875",
                        (byte) 73, 68));
            }
            // Spreads the 64-bit key big-endian into 8 bytes. Byte 0 is the top byte, and byte i
            // is (key << 8i) >>> 56, so byte 1 takes bits 55 to 48. DESKeySpec reads these 8
            // bytes.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int index = 1; index < 8; index++) {
                keyBytes[index] = (byte) (int) (key << index * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE, and the IV is a fresh 8-byte array. The stored slot
            // text is Base64-decoded, decrypted and read back as UTF-8.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decryptedStrings[slot] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[slot])),
                    StandardCharsets.UTF_8);
        }
        return decryptedStrings[slot];
    }

    @Override
    public void handleOpen(Object source) {
        // Opening passes no callback, so handleEvent skips both the callback type check and the
        // callback registration.
        handleEvent(source, null);
    }

    @Override
    public void handleEvent(Object source, Object cb) {
        // A non-null callback is checked before anything is registered. A wrong type throws
        // IllegalArgumentException (slot 0 text plus the class name) and leaves the registrar
        // untouched.
        if (cb != null) {
            if (!(cb instanceof VelocityRegistrar)) {
                String message = registerInvalidCallback(invalidCallbackIndex, invalidCallbackKey)
                        + cb.getClass().getCanonicalName();
                throw new IllegalArgumentException(message);
            }
        }

        ChannelIdentifier channel;

        if (source instanceof String) {
            String stringChannel = (String) source;
            // The separator comes from slot 1. String.split treats it as a regular expression and
            // drops trailing empty parts, so a value ending in the separator yields one part.
            String[] split = stringChannel.split(registerSeparator(registerSeparatorIndex,
                    registerSeparatorKey ^ registerSeparatorMask));
            // Exactly two parts make a namespaced identifier, namespace first and name second. One
            // part, or three or more, falls back to a legacy identifier built from the whole
            // original string.
            if (split.length == registerPartCount) {
                channel = MinecraftChannelIdentifier.create(split[registerNamespaceIndex], split[registerNameIndex]);
            } else {
                channel = new LegacyChannelIdentifier(stringChannel);
            }
        } else if (source instanceof ChannelIdentifier) {
            // Identifier objects pass through unchanged, so callers may register either form.
            channel = (ChannelIdentifier) source;
        } else {
            // Any other type reaches this branch, and so does null, since instanceof is false for
            // null. For null, source.getClass() throws NullPointerException while the message is
            // being built; the message uses slots 2 and 3.
            String message = registerTypeErrorStart(registerTypeErrorStartIndex,
                    registerTypeErrorStartKey ^ registerTypeErrorStartMask) + source
                    + registerTypeErrorMiddle(registerTypeErrorMiddleIndex, registerTypeErrorMiddleKey)
                    + source.getClass().getCanonicalName();
            throw new IllegalArgumentException(message);
        }
        // The proxy is looked up through the bootstrap on every call rather than held by this
        // handler.
        ChannelRegistrar channelRegistrar = bootstrap.getProxy().getChannelRegistrar();
        // A one-element array (registerArrayLength 1, registerSlot 0) is passed to the varargs
        // register call.
        ChannelIdentifier[] identifiers = new ChannelIdentifier[registerArrayLength];
        identifiers[registerSlot] = channel;
        channelRegistrar.register(identifiers);

        // The callback is handed over only after register returns, so an exception from the
        // registrar leaves it unregistered.
        if (cb != null) {
            // This object already passed the VelocityRegistrar check at the top of the method.
            ResultCallback callback = (ResultCallback) cb;
            bootstrap.registerCallbacks(callback, new ResultCallback[callbackArrayLength]);
        }
    }

    @Override
    public void handleClose(Object source) {
        // Mirrors handleEvent's parsing with its own slots and keys: separator from slot 4, part
        // count 2, namespace index 0, name index 1. No callback is involved.
        ChannelIdentifier channel;

        if (source instanceof String) {
            String stringChannel = (String) source;
            // For the same string to map to the same identifier on register and unregister, slot 4
            // must decrypt to the same separator as slot 1.
            String[] split = stringChannel.split(unregisterSeparator(unregisterSeparatorIndex & unregisterSeparatorMask,
                    unregisterSeparatorKey));
            if (split.length == unregisterPartCount) {
                channel = MinecraftChannelIdentifier.create(split[unregisterNamespaceIndex], split[unregisterNameIndex]);
            } else {
                channel = new LegacyChannelIdentifier(stringChannel);
            }
        } else if (source instanceof ChannelIdentifier) {
            channel = (ChannelIdentifier) source;
        } else {
            // The error text comes from slots 5 and 6. A null source again throws
            // NullPointerException at getClass().
            String message = unregisterTypeErrorStart(unregisterTypeErrorStartIndex,
                    unregisterTypeErrorStartKey ^ unregisterTypeErrorStartMask) + source
                    + unregisterTypeErrorMiddle(unregisterTypeErrorMiddleIndex,
                    unregisterTypeErrorMiddleKey ^ unregisterTypeErrorMiddleMask)
                    + source.getClass().getCanonicalName();
            throw new IllegalArgumentException(message);
        }
        ChannelRegistrar channelRegistrar = bootstrap.getProxy().getChannelRegistrar();
        // A one-element array (unregisterArrayLength 1, unregisterSlot 0) is passed to the varargs
        // unregister call.
        ChannelIdentifier[] identifiers = new ChannelIdentifier[unregisterArrayLength];
        identifiers[unregisterSlot] = channel;
        channelRegistrar.unregister(identifiers);
    }

    // Fills the table of encrypted strings.
    private static void loadStrings() {
        try {
            // seed is stored before use; XORed with the same constant a() uses, it yields the key
            // for this method's cipher.
            seed = 685092633144434135L;
            long key = seed ^ 0x56400492c40e6423L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{68, (byte) (11 + 58), (byte) (45 + 38),
                    (byte) (3 + 44), (byte) (7 + 60), (byte) (65 + 1), (byte) (30 + 37), (byte) (10 + 37),
                    (byte) (35 + 45), (byte) (31 + 44), (byte) (17 + 50), 83, (byte) (8 + 45), (byte) (78 + 2),
                    (byte) (41 + 56), (byte) (39 + 61), (byte) (15 + 85), (byte) (15 + 90), (byte) (109 + 1),
                    (byte) (66 + 37)}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, (byte) (53 + 16), 83},
                    StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int index = 1; index < 8; index++) {
                keyBytes[index] = (byte) (int) (key << index * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // passes is 1, so the loop runs once with pass 0.
            int passes = 1;
            for (int pass = 0; pass < passes; pass++) {
                switch (pass) {
                    case 0:
                        // Each slot receives a helper's result for a scrambled literal. a() later
                        // treats that content as Base64 ciphertext, so the slot numbers here must
                        // match the indices computed in the static block.
                        encryptedStrings[0] = StringDecoder.unscramble("\u04bc\u0501\u04d2\u0509\u04fc\u04f6\u04be\u04c6\u04e5\u04f8\u04e1\u0511\u0504\u04e8\u04f0\u04cf\u04e2\u050a\u050b\u04d0\u0515\u04d3\u04ce\u04d5\u051b\u04f7\u0500\u0513\u0515\u04fa\u050d\u051e",
                                (byte) 72, 68);
                        encryptedStrings[1] = TextDecoder.unwrap("\u057e\u0552\u0536\u0576\u0537\u0542\u0581\u0585\u055f\u0577\u0581\u054c",
                                (byte) 72, 69);
                        encryptedStrings[2] = CharDecoder.unshift("\u04bc\u0501\u04d2\u0509\u04fc\u04f6\u04be\u04c6\u04e5\u04f8\u04e1\u0506\u04c4\u0509\u04fd\u04d4\u04cf\u04cf\u050b\u04cf\u04d5\u04f3\u04f8\u04dd\u04da\u0517\u050d\u04ef\u04fa\u04fc\u0519\u0526\u04e1\u04fb\u04fa\u0520\u0506\u04fb\u051b\u0505\u04fd\u0527\u052a\u04f5",
                                (byte) 72, 67);
                        encryptedStrings[3] = LiteralDecoder.unshift("\u04c0\u04f1\u04e0\u04e5\u04f8\u04da\u04ed\u04d8\u04ea\u04c7\u04cf\u04d5",
                                (byte) 72, 67);
                        encryptedStrings[4] = ConstantDecoder.decode("\u0189\u015d\u0141\u0181\u0142\u014d\u018c\u0190\u016a\u0182\u018c\u0157",
                                (byte) 72, 65);
                        encryptedStrings[5] = SymbolDecoder.unmask("\u013e\u0183\u0154\u018b\u017e\u0178\u0140\u0148\u0167\u017a\u0163\u0188\u0146\u018b\u017f\u0156\u0151\u0151\u018d\u0151\u0157\u0175\u017a\u015f\u015c\u0199\u018f\u0171\u017c\u017e\u019b\u01a8\u0163\u017d\u017c\u01a2\u0188\u017d\u019d\u0187\u017f\u01a9\u01ac\u0177",
                                (byte) 72, 66);
                        encryptedStrings[6] = TokenDecoder.decode("\u0142\u0173\u0162\u0167\u017a\u015c\u016f\u015a\u016c\u0149\u0151\u0157",
                                (byte) 72, 65);
                        break;
                    case 1:
                        encryptedStrings[0] = PhraseDecoder.unscramble("\u04bc\u0501\u04d2\u0509\u04fc\u04f6\u04be\u04c6\u04e5\u04f8\u04e1\u0511\u0504\u04e8\u04f0\u04cf\u04e2\u050a\u050b\u04d0\u0515\u04d6\u0517\u04ea\u050f\u050e\u04f4\u051f\u050f\u0519\u0521\u04ee",
                                (byte) 72, 68);
                        encryptedStrings[1] = WordDecoder.decode("\u0157\u017c\u017a\u0146\u015a\u016d\u0184\u014a\u016d\u015f\u0162\u0157",
                                (byte) 72, 65);
                        encryptedStrings[2] = ValueDecoder.unscramble("\u04bc\u0501\u04d2\u0509\u04fc\u04f6\u04be\u04c6\u04e5\u04f8\u04e1\u0506\u04c4\u0509\u04fd\u04d4\u04cf\u04cf\u050b\u04cf\u04d5\u04f3\u04f8\u04dd\u04da\u0517\u050d\u04ef\u04fa\u04fc\u0519\u0526\u0507\u04e7\u04fa\u04fb\u04e8\u052c\u04e3\u0525\u0523\u04ea\u050d\u050e\u0501\u0505\u04ed\u051d\u0528\u0520\u0523\u04f0\u0526\u0529\u0500\u0501",
                                (byte) 72, 68);
                        encryptedStrings[3] = EntryDecoder.unshift("\u0503\u04e6\u0508\u04e2\u050a\u04fa\u04d9\u04c9\u050a\u04dc\u04f0\u04d5",
                                (byte) 72, 67);
                        encryptedStrings[4] = RecordDecoder.reveal("\u0554\u0552\u0558\u056f\u0557\u053a\u0581\u0541\u0552\u0559\u0571\u054c",
                                (byte) 72, 70);
                        encryptedStrings[5] = ChunkDecoder.unwrap("\u0533\u0578\u0549\u0580\u0573\u056d\u0535\u053d\u055c\u056f\u0558\u057d\u053b\u0580\u0574\u054b\u0546\u0546\u0582\u0546\u054c\u056a\u056f\u0554\u0551\u058e\u0584\u0566\u0571\u0573\u0590\u059d\u059e\u0598\u0592\u056d\u0578\u0592\u058b\u0577\u0580\u059c\u0579\u0579\u05a5\u0562\u0564\u0582\u0566\u058a\u0587\u0570\u0581\u057a\u0577\u0578",
                                (byte) 72, 69);
                        encryptedStrings[6] = PhraseDecoder.unscramble("\u04bf\u04d3\u04d3\u04de\u04e6\u04c8\u04fa\u04c9\u04e6\u04cb\u04e0\u04d5",
                                (byte) 72, 68);
                        break;
                    case 2:
                        encryptedStrings[0] = FragmentDecoder.unshift("\u04dd\u04fa\u0506\u04f9\u04e8\u04f8\u04fc\u04d6\u04ff\u04dc\u04de\u0500\u04fa\u0508\u04cd\u050f\u04fe\u0509\u04f7\u04d1\u0506\u0506\u04f3\u04e7\u04dc\u04f7\u04d8\u04d3\u04f0\u050b\u051c\u0506",
                                (byte) 72, 67);
                        break;
                    case 4:
                        encryptedStrings[0] = SegmentDecoder.unmask("\u0169\u0143\u0176\u015e\u014a\u015e\u015b\u0159\u0191\u0169\u0190\u0152\u018e\u0151\u0186\u0178\u0152\u0179\u018d\u0165\u0155\u0192\u016d\u0180\u015b\u018e\u019f\u016c\u0193\u0162\u017b\u0197",
                                (byte) 72, 66);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Any failure, checked or not, is rethrown unchanged. Because this runs during class
            // initialization, the JVM wraps any non-Error throwable in
            // ExceptionInInitializerError.
            throw sneakyThrow(thrown);
        }
    }

    // Bootstrap that links each string call site to the decryptor above.
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // Finds a static method of this class whose name and descriptor are built at run time,
            // and wraps it in a MutableCallSite. asType adapts it to the requested type, which
            // Linkage.site then checks equals (int, long) -> String.
            return new MutableCallSite(lookup.findStatic(ChannelRegistrationHandler.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(PieceDecoder.unmask("\u00b1\u00d3\u00d5\u00b5\u00d9\u00f8\u00f0\u0106\u00f2\u00c1\u00ff\u00f5\u0103\u00fd\u00c6\u00eb\u010d\u010c\u0104\u010a\u0104\u00d9",
                    (byte) 5, 66), ChannelRegistrationHandler.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            // A lookup failure becomes a RuntimeException that carries the requested site name and
            // type.
            throw new RuntimeException(SegmentDecoder.decode("\u00ec\u00f9\u00f8\u00bb\u00fb\u00f7\u00f2\u00fb\u0106\u00f5\u00c2\u00f5\u0103\u010a\u0100\u00fa\u0108\u010e\u00ca\u044e\u0458\u0463\u0461\u0433\u0466\u0468\u0456\u045a\u0465\u044f\u044a\u0448\u0451\u046e\u00e5",
                    (byte) 5, 65) + name + BlockDecoder.unmask("\u00c3", (byte) 5, 66)
                    + type.toString(), e);
        }
    }

    /**
     * The cast to T is erased at run time, so any Throwable, checked ones included, escapes
     * without a throws clause. The RuntimeException return type only lets callers write throw
     * sneakyThrow(...).
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Each of the seven message wrappers follows this pattern with its own cell: link once on
     * first call, remember a LinkageError if linking fails, then invoke the site's target. This
     * one uses cell 0, and handleClose passes slot 4.
     */
    private static String unregisterSeparator(int p0, long p1) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // Linkage.site passes the lookup, name and type in the order c expects; c uses the
                // name only in its failure message.
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decryptType()), null);
            } catch (LinkageError error) {
                // A failed link is stored as well, so every later call rethrows the same error
                // through get() without retrying.
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact demands the exact call type: the int and long arguments and the String
            // cast must match decryptType(), or a WrongMethodTypeException is thrown.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            // Exceptions from the target, checked ones included, are rethrown unchanged.
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Caches in cell 1 a handle to c, shared by all seven wrappers. A reflective lookup failure is
     * turned into the matching LinkageError by Linkage.failure and cached like a linking error.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup()
                        .findStatic(ChannelRegistrationHandler.class, "c", bootstrapType()),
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
     * Must match c's signature, (Lookup, String, MethodType) returning Object, or findStatic
     * fails.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * (int, long) -> String, the type every wrapper's call site must have.
     */
    private static MethodType decryptType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Cell 2; handleClose calls it with slot 5.
     */
    private static String unregisterTypeErrorStart(int p0, long p1) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 3; handleClose calls it with slot 6.
     */
    private static String unregisterTypeErrorMiddle(int p0, long p1) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 4; handleEvent calls it with slot 0.
     */
    private static String registerInvalidCallback(int p0, long p1) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 5; handleEvent calls it with slot 1.
     */
    private static String registerSeparator(int p0, long p1) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 6; handleEvent calls it with slot 2.
     */
    private static String registerTypeErrorStart(int p0, long p1) {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 7; handleEvent calls it with slot 3.
     */
    private static String registerTypeErrorMiddle(int p0, long p1) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e89", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    // Holds a linked call site or the error raised while linking it, one per cell.
    private static final class Linkage {
        /**
         * Eight cells: 0 and 2 to 7 for the message wrappers, and 1 for the bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(8);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet installs only the first entry for a cell. A thread that loses the race
         * gets the winner's entry, so all callers share one call site or one error.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * Rethrows the stored LinkageError on every call, so a failed link fails the same way each
         * time.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Invokes the bootstrap with (lookup, name, type) and accepts the result only if it is a
         * CallSite whose target type equals arguments[2], the requested MethodType. Errors pass
         * through, and other throwables become BootstrapMethodError, as in JVM invokedynamic
         * linking.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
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

        /**
         * Converts a reflective exception into a LinkageError. A LinkageError cause is returned as
         * is. Otherwise IllegalAccessException, NoSuchMethodException and NoSuchFieldException map
         * to their Error counterparts, and anything else maps to IncompatibleClassChangeError. The
         * original cause is attached, or the exception itself when it has none.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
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
         * Same erased-cast rethrow as sneakyThrow, used by the wrappers to pass target exceptions
         * through unchanged.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
