/*
 * Registers and unregisters proxy plugin-message channels on behalf of an event registrar. onEvent
 * and onRequest each turn the channel argument into a ChannelIdentifier and pass it in a
 * one-element array to the proxy's ChannelRegistrar. A String is split into a namespaced
 * identifier when it has the expected part count; otherwise it becomes a legacy identifier. An
 * existing identifier is used as is. onResponse registers without a handler. Every literal piece
 * of text comes from the stringSite methods, which lazily link a cached MutableCallSite to method
 * a. Method a decrypts the Base64 entries that the static initializer stored in encodedStrings and
 * caches the plain text in decodedStrings.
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
 * Channel handler bound to the bootstrap type. The session used by every method below is inherited
 * from AbstractChannelHandler and set through the super constructor.
 */
public class ChannelMessageRegistrar extends AbstractChannelHandler<VelocityAntiBotBootstrap> {

    public ChannelMessageRegistrar(VelocityAntiBotBootstrap core) {
        super(core);
    }

    @Override
    public void onEvent(Object channel, Object handler) {
        // The handler must be null or a VelocityEventRegistrar. Any other type is rejected with a
        // message that ends in the handler's canonical class name.
        if (handler != null && !(handler instanceof VelocityEventRegistrar)) {
            throw new IllegalArgumentException(stringSite3(logOffset, messageKey) + handler.getClass().getCanonicalName());
        }

        ChannelIdentifier registerIdentifier;
        if (channel instanceof String) {
            String channelName = (String) channel;
            // minusOne is Integer.reverse(-1), which is still -1 because every bit is set. The AND
            // therefore leaves maskedOffset unchanged before it selects the separator text.
            String[] access$p = channelName.split(stringSite4(maskedOffset & minusOne, splitKey));
            // Only a split with exactly partCountB pieces becomes a namespaced identifier.
            // partCountB is Integer.reverse(1 << 30), which is 2. A name with no separator gives
            // one piece and falls back to a legacy identifier. String.split also drops trailing
            // empty strings, so a name ending in the separator gives fewer pieces and goes the
            // legacy route too.
            registerIdentifier = access$p.length == partCountB
                    ? MinecraftChannelIdentifier.create(access$p[firstIndex],
                    access$p[lastIndex])
                    : new LegacyChannelIdentifier(
                    channelName);
        } else if (channel instanceof ChannelIdentifier) {
            registerIdentifier = (ChannelIdentifier) channel;
        } else {
            // A null channel also lands here, because instanceof is false for null. It then ends
            // in a NullPointerException from channel.getClass() instead of the
            // IllegalArgumentException.
            throw new IllegalArgumentException(
                    stringSite5(registerErrorOffset, errorKey)
                            + channel
                            + stringSite6(registerErrorOffset3, registerKeyB ^ xorKey)
                            + channel.getClass().getCanonicalName());
        }
        // The registrar is looked up from the proxy on each call rather than kept in a field.
        final ChannelRegistrar registrar = session.getProxy().getChannelRegistrar();
        // registerArrayLength is Integer.reverse(Integer.MIN_VALUE): the single top bit moves to
        // bit 0, giving 1. slotIndex is 0, so the array holds exactly the parsed identifier.
        ChannelIdentifier[] identifiers = new ChannelIdentifier[registerArrayLength];
        identifiers[slotIndex] = registerIdentifier;
        registrar.register(identifiers);
        // The handler is registered only after the channel is registered, and with an empty
        // trailing array. emptyArrayLength is Integer.reverse(0), which is 0.
        if (handler != null) {
            session.registerHandler((ChatMessageType2) handler,
                    new ChatMessageType2[emptyArrayLength]);
        }
    }

    @Override
    public void onRequest(Object channel) {
        ChannelIdentifier unregisterIdentifier;
        if (channel instanceof String) {
            String channelName = (String) channel;
            // Same parsing as onEvent. Here the separator comes from a different string site, and
            // its long key is formed by XOR of two fields.
            String[] split = channelName.split(stringSite0(splitOffset, splitKeyB ^ joinKey));
            // partCount works out to 2, so a two-piece name becomes a namespaced identifier. The
            // pieces at channelIndex (0) and secondPartIndex (1) are passed as namespace and name.
            unregisterIdentifier = split.length == partCount ? MinecraftChannelIdentifier.create(split[channelIndex], split[secondPartIndex]) : new LegacyChannelIdentifier(channelName);
        } else if (channel instanceof ChannelIdentifier) {
            unregisterIdentifier = (ChannelIdentifier)channel;
        } else {
            // Rejection mirrors onEvent: the message joins two decrypted pieces around the channel
            // value and its class name.
            throw new IllegalArgumentException(stringSite1(unregisterErrorOffset, unregisterKeyA ^ unregisterKeyC) + channel + stringSite2(unregisterErrorOffsetB, unregisterKey ^ unregisterKeyB) + channel.getClass().getCanonicalName());
        }

        final ChannelRegistrar registrar = this.session.getProxy().getChannelRegistrar();
        ChannelIdentifier[] identifiers = new ChannelIdentifier[singleArrayLength];
        identifiers[elementIndex] = unregisterIdentifier;
        // Unregistration is given a one-element array, since singleArrayLength reverses to 1 and
        // elementIndex to 0.
        registrar.unregister(identifiers);
    }

    @Override
    public void onResponse(Object channel) {
        // Passing null as the handler skips both the handler type check and the handler
        // registration, so only the channel is registered.
        this.onEvent(channel, null);
    }

    /**
     * The int fields below serve as indices, lengths and string-table offsets, and the long fields
     * as per-site key parts. All of them are assigned once in the static block before any instance
     * method can run.
     */
    private static int secondPartIndex;
    private static int slotIndex;
    private static int emptyArrayLength;
    private static int elementIndex;
    private static long unregisterKeyC;
    private static long registerKeyB;
    private static int singleArrayLength;
    /**
     * Base64 ciphertext for each string-table slot, written by initEncryptedStrings and read by a.
     */
    private static String[] encodedStrings;
    private static int unregisterErrorOffset;
    private static int registerArrayLength;
    private static int splitOffset;
    private static int firstIndex;
    private static long splitKey;
    private static long unregisterKeyA;
    private static int partCount;
    private static int lastIndex;
    private static int encodedCount;
    private static int decodedCount;
    private static int registerErrorOffset;
    private static int logOffset;
    private static int channelIndex;
    private static long joinKey;
    private static long splitKeyB;
    private static long errorKey;
    private static long xorKey;
    /**
     * Lazily filled plain-text cache, indexed the same way as encodedStrings. A null slot means
     * that entry has not been decrypted yet.
     */
    private static String[] decodedStrings;
    private static long messageKey;
    private static int minusOne;
    private static int unregisterErrorOffsetB;
    private static long unregisterKey;
    private static int registerErrorOffset3;
    private static int partCountB;
    private static long unregisterKeyB;
    private static int maskedOffset;
    /**
     * Base key that initEncryptedStrings XORs with a fixed constant before splitting it into key
     * bytes.
     */
    private static long stringKey;

    static {
        // Integer.reverse mirrors the bit order, so a value with one high bit set becomes a small
        // number. For example, Integer.reverse(1 << 30) moves bit 30 to bit 1 and yields 2.
        logOffset = Integer.reverse(0);
        messageKey = Long.reverse(-7813986277390500073L);
        // This is a rotate right, because Java shifts an int only by the low five bits of the
        // count. 153 & 31 is 25, so 2^25 >>> 25 gives 1. The left shift by -153 & 31 = 7 pushes
        // 2^25 to 2^32, which overflows to 0. The result is 1.
        maskedOffset = 33554432 >>> 153 | 33554432 << ~153 + 1;
        minusOne = Integer.reverse(-1);
        splitKey = Long.reverse(-7813986277390500073L);
        partCountB = Integer.reverse(1073741824);
        firstIndex = Integer.reverse(0);
        lastIndex = Integer.reverse(Integer.MIN_VALUE);
        registerErrorOffset = Integer.reverse(1073741824);
        errorKey = Long.reverse(-7813986277390500073L);
        // ~0 + 1 is 0, so both shifts are by zero and the value stays 3. The final & ~0 keeps
        // every bit.
        registerErrorOffset3 = (3 >>> 0 | 3 << ~0 + 1) & ~0;
        registerKeyB = Long.reverse(-6949295148935364841L);
        xorKey = Long.reverse(864691128455135232L);
        registerArrayLength = Integer.reverse(Integer.MIN_VALUE);
        slotIndex = Integer.reverse(0);
        emptyArrayLength = Integer.reverse(0);
        splitOffset = Integer.reverse(536870912);
        splitKeyB = Long.reverse(-6949295148935364841L);
        joinKey = Long.reverse(864691128455135232L);
        // Rotate again: 87 & 31 is 23, so 2^24 >>> 23 is 2, while the left shift by 9 overflows to
        // 0. partCount is therefore 2.
        partCount = 16777216 >>> 87 | 16777216 << ~87 + 1;
        channelIndex = (0 >>> 133 | 0 << ~133 + 1) & ~0;
        secondPartIndex = Integer.reverse(Integer.MIN_VALUE);
        unregisterErrorOffset = Integer.reverse(-1610612736);
        unregisterKeyA = Long.reverse(-6949295148935364841L);
        unregisterKeyC = Long.reverse(864691128455135232L);
        unregisterErrorOffsetB = Integer.reverse(1610612736);
        unregisterKey = Long.reverse(-6949295148935364841L);
        unregisterKeyB = Long.reverse(864691128455135232L);
        singleArrayLength = Integer.reverse(Integer.MIN_VALUE);
        elementIndex = Integer.reverse(0);
        // 224 >>> 5 is 7, and 224 << 27 overflows to 0, so decodedCount is 7. encodedCount on the
        // next line reverses the three top bits of -536870912 into bits 0 to 2, also giving 7.
        decodedCount = (224 >>> 197 | 224 << -197) & ~0;
        encodedCount = Integer.reverse(-536870912);
        decodedStrings = new String[decodedCount];
        encodedStrings = new String[encodedCount];
        // Must run last: it writes into encodedStrings, which only exists after the array
        // allocations above.
        initEncryptedStrings();
    }

    private static void initEncryptedStrings() {
        try {
            stringKey = -1658105240846274055L;
            // The working key is the stored base key XORed with a fixed mask, so changing either
            // constant changes every derived key byte.
            final long key = stringKey ^ 0xbfc61538869a1a4fL;
            // The cipher transformation and the key-factory algorithm names are built from byte
            // values at run time, then read as UTF-8.
            final Cipher cipher = Cipher.getInstance(new String(new byte[] { (byte) (51 + 17), (byte) (3 + 66), (byte) (80 + 3), (byte) (8 + 39), (byte) (11 + 56), (byte) (18 + 48), (byte) (33 + 34), (byte) (35 + 12), (byte) (39 + 41), (byte) (74 + 1), 67, (byte) (58 + 25), (byte) (32 + 21), (byte) (69 + 11), (byte) (6 + 91), (byte) (60 + 40), (byte) (20 + 80), 105, (byte) (17 + 93), (byte) (31 + 72) }, StandardCharsets.UTF_8));
            final SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[] { 68, (byte) (66 + 3), 83 }, StandardCharsets.UTF_8));
            final byte[] keyBytes = new byte[8];
            // The key bytes are taken big-endian. Shifting left by 8*i drops the higher bytes, and
            // >>> 56 keeps the next one. For a key of 0x0102030405060708, the array becomes 1, 2,
            // 3, 4, 5, 6, 7, 8.
            keyBytes[0] = (byte)(key >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte)(key << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE. DESKeySpec reads the first eight bytes of keyBytes.
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The switch runs once for each k below length. With length set to 1, only case 0
            // executes.
            for (int k = 0, length = 1; k < length; ++k) {
                switch (k) {
                    case 0: {
                        // Case 0 fills slots 0 through 6, matching encodedCount of 7. Each slot
                        // holds the text returned by a static helper of another class for the
                        // given char data, byte and int.
                        ChannelMessageRegistrar.encodedStrings[0] = BootstrapTextsD.F("\u057e\u05a3\u0580\u055b\u057f\u05a2\u057e\u05a6\u05a8\u0592\u05a0\u0579\u059f\u0587\u0577\u059d\u059b\u056d\u05ad\u05aa\u056d\u05af\u0590\u0596\u05ac\u05a7\u0571\u0578\u05a7\u05bb\u05a9\u058c", (byte) 108, 70);
                        ChannelMessageRegistrar.encodedStrings[1] = DescriptorDecoder.E("\u056f\u055d\u0570\u0594\u057a\u057f\u057e\u055f\u0592\u05ab\u057f\u0570", (byte) 108, 69);
                        ChannelMessageRegistrar.encodedStrings[2] = StringDecoderC.B("\u01ad\u01d2\u01af\u018a\u01ae\u01d1\u01ad\u01d5\u01d7\u01c1\u01cc\u01d7\u01ac\u01b2\u01df\u019b\u01ad\u01dd\u01ae\u01c4\u01e5\u01d5\u01d4\u01d6\u01e1\u01c3\u01bf\u01aa\u01d7\u01c9\u01ab\u01e3\u01b8\u01a8\u01c2\u01ea\u01ea\u01d1\u01b4\u01ee\u01d6\u01e7\u01b1\u01bf", (byte) 108, 66);
                        ChannelMessageRegistrar.encodedStrings[3] = BootstrapTextsB.D("\u0570\u0543\u0545\u0574\u0543\u0556\u0565\u052f\u0535\u0566\u054c\u0541", (byte) 108, 68);
                        ChannelMessageRegistrar.encodedStrings[4] = EncodedStrings01.A("\u019e\u018c\u019f\u01c3\u01a9\u01ae\u01ad\u018e\u01c1\u01da\u01ae\u019f", (byte) 108, 65);
                        ChannelMessageRegistrar.encodedStrings[5] = AccountTexts.E("\u057e\u05a3\u0580\u055b\u057f\u05a2\u057e\u05a6\u05a8\u0592\u059d\u05a8\u057d\u0583\u05b0\u056c\u057e\u05ae\u057f\u0595\u05b6\u05a6\u05a5\u05a7\u05b2\u0594\u0590\u057b\u05a8\u059a\u057c\u05b4\u0589\u0579\u0593\u05bb\u05bb\u05a2\u0585\u05bf\u05a7\u05b8\u0582\u0590", (byte) 108, 69);
                        ChannelMessageRegistrar.encodedStrings[6] = BootstrapTextsC.D("\u0570\u0543\u0545\u0574\u0543\u0556\u0565\u052f\u0535\u0566\u054c\u0541", (byte) 108, 68);
                        continue;
                    }
                    case 1: {
                        ChannelMessageRegistrar.encodedStrings[0] = BootstrapTextsE.A("\u01ad\u01d2\u01af\u018a\u01ae\u01d1\u01ad\u01d5\u01d7\u01c1\u01cf\u01a8\u01ce\u01b6\u01a6\u01cc\u01ca\u019c\u01dc\u01d9\u019c\u01e0\u01a3\u01c4\u01e4\u01c4\u01c9\u01df\u01bb\u01bf\u01e8\u01e0", (byte) 108, 65);
                        ChannelMessageRegistrar.encodedStrings[1] = ChannelTexts.B("\u019d\u01bf\u0190\u01a0\u01c5\u01cb\u01ce\u01a2\u01c7\u0199\u0199\u019f", (byte) 108, 66);
                        ChannelMessageRegistrar.encodedStrings[2] = ErrorMessageDecoder.E("\u057e\u05a3\u0580\u055b\u057f\u05a2\u057e\u05a6\u05a8\u0592\u059d\u05a8\u057d\u0583\u05b0\u056c\u057e\u05ae\u057f\u0595\u05b6\u05a6\u05a5\u05a7\u05b2\u0594\u0590\u057b\u05a8\u059a\u057c\u05b4\u059c\u059b\u05ae\u05b3\u05a1\u05c1\u05c6\u05c7\u05a5\u0594\u05c6\u05ba\u05b8\u05a6\u05a5\u05a7\u05a8\u0588\u05cb\u05c1\u05b4\u05ae\u059b\u059c", (byte) 108, 69);
                        ChannelMessageRegistrar.encodedStrings[3] = ErrorMessageDecoder.F("\u0594\u0560\u0599\u0585\u0597\u0599\u0595\u0564\u0560\u0574\u0595\u0570", (byte) 108, 70);
                        ChannelMessageRegistrar.encodedStrings[4] = ErrorMessageDecoder.E("\u0570\u0582\u0599\u0595\u0593\u057f\u056f\u0591\u05a6\u0564\u0566\u0570", (byte) 108, 69);
                        ChannelMessageRegistrar.encodedStrings[5] = ByteStringReader.A("\u01ad\u01d2\u01af\u018a\u01ae\u01d1\u01ad\u01d5\u01d7\u01c1\u01cc\u01d7\u01ac\u01b2\u01df\u019b\u01ad\u01dd\u01ae\u01c4\u01e5\u01d5\u01d4\u01d6\u01e1\u01c3\u01bf\u01aa\u01d7\u01c9\u01ab\u01e3\u01e1\u01bf\u01f0\u01bb\u01ab\u01cf\u01be\u01ea\u01ec\u01c8\u01b8\u01b1\u01c8\u01de\u01ba\u01f0\u01fe\u01cd\u01cc\u01f0\u01f1\u01dd\u01ca\u01cb", (byte) 108, 65);
                        ChannelMessageRegistrar.encodedStrings[6] = ErrorTextsA.D("\u0524\u054f\u0548\u056e\u0555\u0568\u054b\u054f\u0556\u0546\u054c\u0541", (byte) 108, 68);
                        continue;
                    }
                    case 4: {
                        ChannelMessageRegistrar.encodedStrings[0] = BootstrapTextsE.F("\u057b\u05a1\u0595\u0573\u0594\u0582\u056f\u0570\u0593\u05a4\u0567\u059f\u058a\u056a\u05ab\u057c\u0588\u05a7\u0590\u0585\u05ae\u058b\u05aa\u0576\u058a\u0591\u05b0\u0573\u057d\u058a\u0599\u059b", (byte) 108, 70);
                        continue;
                    }
                    case 2: {
                        ChannelMessageRegistrar.encodedStrings[0] = MessageStringDC.C("\u053a\u052d\u0544\u053f\u0551\u0548\u0567\u056e\u056d\u0566\u056e\u0565\u0571\u0579\u0553\u0576\u054b\u057b\u0550\u0542\u0553\u0575\u054c\u054d", (byte) 108, 67);
                        continue;
                    }
                    default: {
                        continue;
                    }
                }
            }
        } catch (Throwable t) {
            // rethrow lets any Throwable, checked ones included, escape the static initializer
            // unchanged. It then surfaces as an ExceptionInInitializerError on first use of the
            // class.
            throw rethrow(t);
        }
    }

    // Resolved by name ("a") from the bootstrap method c.
    private static String a(final int index, final long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Each call site supplies its own long, which is folded with two constants into the key
        // for that lookup. A site that passes a different long derives different key bytes for the
        // same index.
        final long key2 = key ^ 0x30L ^ 0xbfc61538869a1a4fL;
        // Decryption happens only while the slot is still null. Later calls with the same index
        // return the cached string without touching the cipher. An index of 7 or more throws
        // ArrayIndexOutOfBoundsException.
        if (ChannelMessageRegistrar.decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[] { 68, 69, (byte) (37 + 46), (byte) (16 + 31), (byte) (50 + 17), (byte) (64 + 2), (byte) (57 + 10), (byte) (17 + 30), (byte) (12 + 68), (byte) (23 + 52), (byte) (15 + 52), (byte) (73 + 10), (byte) (29 + 24), (byte) (34 + 46), (byte) (32 + 65), (byte) (43 + 57), (byte) (48 + 52), (byte) (60 + 45), (byte) (55 + 55), (byte) (13 + 90) }, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[] { 68, (byte) (9 + 60), (byte) (65 + 18) }, StandardCharsets.UTF_8));
            }
            catch (Exception ex) {
                // Only failures while creating the Cipher or the key factory become a
                // RuntimeException. Failures in init or doFinal propagate as the checked
                // exceptions declared on the method.
                throw new RuntimeException(ByteStringReader.C("\u0475\u0482\u0481\u0444\u0484\u0480\u047b\u0484\u048f\u047e\u044b\u047e\u048c\u0493\u0489\u0483\u0491\u0497\u0453\u07e2\u07db\u07ba\u07ec\u07de\u07e4\u07be\u07e3\u07e3\u07e3\u07c3\u07eb\u07ea\u07db", (byte) 31, 67));
            }
            final byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(key2 >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte)(key2 << i * 8 >>> 56);
            }
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the slot, decrypts it and reads the bytes as UTF-8. A wrong key for
            // that ciphertext would typically fail in doFinal with BadPaddingException.
            ChannelMessageRegistrar.decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(ChannelMessageRegistrar.encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return ChannelMessageRegistrar.decodedStrings[index];
    }

    // Bootstrap for the string sites, resolved by name ("c"); links them to the decrypt method a.
    private static Object c(final MethodHandles.Lookup lookup, final String name, final MethodType type) {
        try {
            // The handle to a is adapted with asType to the type the caller requested. A mismatch
            // raises WrongMethodTypeException, which the catch below wraps. Wrapping the handle in
            // a MutableCallSite gives makeCallSite the CallSite it checks for.
            return new MutableCallSite(lookup.findStatic(ChannelMessageRegistrar.class, new String(new byte[] { 97 }, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(AccountTexts.E("\u052b\u054d\u054f\u052f\u0553\u0572\u056a\u0580\u056c\u053b\u0579\u056f\u057d\u0577\u0540\u0565\u0587\u0586\u057e\u0584\u057e\u0553", (byte) 71, 69), ChannelMessageRegistrar.class.getClassLoader())).asType(type));
        }
        catch (Exception ex) {
            // The name argument appears only in this error message and plays no part in choosing
            // the target method.
            throw new RuntimeException(DescriptorDecoder.B("\u0170\u017d\u017c\u013f\u017f\u017b\u0176\u017f\u018a\u0179\u0146\u0179\u0187\u018e\u0184\u017e\u018c\u0192\u014e\u04dd\u04d6\u04b5\u04e7\u04d9\u04df\u04b9\u04de\u04de\u04de\u04be\u04e6\u04e5\u04d6\u0168", (byte) 71, 66) + name + LinkageErrorTexts.C("\u04c4", (byte) 71, 67) + type.toString(), ex);
        }
    }

    /**
     * Erasure makes the cast to T unchecked, so the original throwable is thrown as is. The
     * RuntimeException return type lets callers write throw rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(final Throwable t) throws T {
        throw (T) t;
    }

    /**
     * Each string site owns one cell of CallSiteLinkage.cells; this one uses cell 0. The first
     * call links the site and caches either the call site or the LinkageError, so every later call
     * reuses that outcome.
     */
    private static String stringSite0(final int n, final long n2) {
        String s = null;
        CallSiteLinkage callSiteLinkage;
        if ((callSiteLinkage = (CallSiteLinkage.cells.get(0))) == null) {
            try {
                callSiteLinkage = CallSiteLinkage.cache(0, CallSiteLinkage.makeCallSite(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", stringSiteType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.cache(0, null, linkageError);
            }
        }
        try {
            // invokeExact needs the static type (int, long) String exactly. It matches here
            // because makeCallSite already checked the target type against stringSiteType.
            s = (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(n, n2);
        }
        catch (Throwable t) {
            // Any throwable from the decrypt path, checked exceptions included, is rethrown
            // unchanged.
            throw CallSiteLinkage.rethrowUnchecked(t);
        }
        return s;
    }

    /**
     * Cell 1 is shared by all string sites. The handle to bootstrap method c is resolved once, and
     * a lookup failure is cached as a LinkageError that every later caller receives.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage callSiteLinkage;
        if ((callSiteLinkage = (CallSiteLinkage.cells.get(1))) == null) {
            try {
                callSiteLinkage = CallSiteLinkage.cache(1, MethodHandles.lookup().findStatic(ChannelMessageRegistrar.class, "c", newType()), null);
            }
            catch (ReflectiveOperationException ex) {
                // Reflective failures are turned into the matching LinkageError so that they fit
                // the single error slot of CallSiteLinkage.
                callSiteLinkage = CallSiteLinkage.cache(1, null, CallSiteLinkage.toLinkageError(ex));
            }
            catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.cache(1, null, linkageError);
            }
        }
        return (MethodHandle) callSiteLinkage.get();
    }

    /**
     * The (Lookup, String, MethodType) -> Object shape must match the signature of c exactly, or
     * findStatic fails.
     */
    private static MethodType newType() {
        Class<?>[] array = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, (Class[]) array);
    }

    /**
     * The (int, long) -> String type shared by every string site. It is also the type makeCallSite
     * compares the linked target against.
     */
    private static MethodType stringSiteType() {
        Class<?>[] array = {Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, (Class[]) array);
    }

    /**
     * Same pattern as stringSite0, using cell 2.
     */
    private static String stringSite1(final int n, final long n2) {
        String s = null;
        CallSiteLinkage callSiteLinkage;
        if ((callSiteLinkage = (CallSiteLinkage.cells.get(2))) == null) {
            try {
                callSiteLinkage = CallSiteLinkage.cache(2, CallSiteLinkage.makeCallSite(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", stringSiteType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.cache(2, null, linkageError);
            }
        }
        try {
            s = (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(n, n2);
        }
        catch (Throwable t) {
            throw CallSiteLinkage.rethrowUnchecked(t);
        }
        return s;
    }

    /**
     * Same pattern, using cell 3.
     */
    private static String stringSite2(final int n, final long n2) {
        String s = null;
        CallSiteLinkage callSiteLinkage;
        if ((callSiteLinkage = (CallSiteLinkage.cells.get(3))) == null) {
            try {
                callSiteLinkage = CallSiteLinkage.cache(3, CallSiteLinkage.makeCallSite(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", stringSiteType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.cache(3, null, linkageError);
            }
        }
        try {
            s = (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(n, n2);
        }
        catch (Throwable t) {
            throw CallSiteLinkage.rethrowUnchecked(t);
        }
        return s;
    }

    /**
     * Uses cell 4. It passes the same name as stringSite0, but links its own call site in its own
     * cell.
     */
    private static String stringSite3(final int n, final long n2) {
        String s = null;
        CallSiteLinkage callSiteLinkage;
        if ((callSiteLinkage = (CallSiteLinkage.cells.get(4))) == null) {
            try {
                callSiteLinkage = CallSiteLinkage.cache(4, CallSiteLinkage.makeCallSite(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", stringSiteType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.cache(4, null, linkageError);
            }
        }
        try {
            s = (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(n, n2);
        }
        catch (Throwable t) {
            throw CallSiteLinkage.rethrowUnchecked(t);
        }
        return s;
    }

    /**
     * Same pattern, using cell 5. onEvent gets its separator text through this site.
     */
    private static String stringSite4(final int n, final long n2) {
        String s = null;
        CallSiteLinkage callSiteLinkage;
        if ((callSiteLinkage = (CallSiteLinkage.cells.get(5))) == null) {
            try {
                callSiteLinkage = CallSiteLinkage.cache(5, CallSiteLinkage.makeCallSite(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", stringSiteType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.cache(5, null, linkageError);
            }
        }
        try {
            s = (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(n, n2);
        }
        catch (Throwable t) {
            throw CallSiteLinkage.rethrowUnchecked(t);
        }
        return s;
    }

    /**
     * Same pattern, using cell 6.
     */
    private static String stringSite5(final int n, final long n2) {
        String s = null;
        CallSiteLinkage callSiteLinkage;
        if ((callSiteLinkage = (CallSiteLinkage.cells.get(6))) == null) {
            try {
                callSiteLinkage = CallSiteLinkage.cache(6, CallSiteLinkage.makeCallSite(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", stringSiteType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.cache(6, null, linkageError);
            }
        }
        try {
            s = (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(n, n2);
        }
        catch (Throwable t) {
            throw CallSiteLinkage.rethrowUnchecked(t);
        }
        return s;
    }

    /**
     * Same pattern, using cell 7, the last of the eight cells.
     */
    private static String stringSite6(final int n, final long n2) {
        String s = null;
        CallSiteLinkage callSiteLinkage;
        if ((callSiteLinkage = (CallSiteLinkage.cells.get(7))) == null) {
            try {
                callSiteLinkage = CallSiteLinkage.cache(7, CallSiteLinkage.makeCallSite(bootstrapHandle(), MethodHandles.lookup(), "\u3e89", stringSiteType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.cache(7, null, linkageError);
            }
        }
        try {
            s = (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(n, n2);
        }
        catch (Throwable t) {
            throw CallSiteLinkage.rethrowUnchecked(t);
        }
        return s;
    }

    /**
     * Holds the outcome of one linkage step: either a value (a call site or a method handle) or
     * the LinkageError that stopped it.
     */
    private static final class CallSiteLinkage
    {
        final Object value;
        final LinkageError error;
        static final AtomicReferenceArray<CallSiteLinkage> cells;
        
        static {
            // Eight cells: index 1 holds the bootstrap handle, and indices 0 and 2 through 7 hold
            // one string site each.
            cells = new AtomicReferenceArray<CallSiteLinkage>(8);
        }
        
        CallSiteLinkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }
        
        /**
         * compareAndSet stores the entry only if the cell is still empty. The method then returns
         * whatever the cell holds, so threads racing on first use all end up with the same winning
         * entry.
         */
        static CallSiteLinkage cache(final int data, final Object value, final LinkageError error) {
            CallSiteLinkage.cells.compareAndSet(data, null, new CallSiteLinkage(value, error));
            return CallSiteLinkage.cells.get(data);
        }
        
        /**
         * A cached error is rethrown on every call, so a site that failed to link fails the same
         * way each time.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }
        
        /**
         * array carries the lookup, the name and the type, in that order. The bootstrap result
         * must be a CallSite whose target type equals array[2]. Errors pass through unchanged;
         * anything else is wrapped in a BootstrapMethodError.
         */
        static Object makeCallSite(final MethodHandle methodHandle, final Object... array) {
            try {
                final Object invoke = methodHandle.invokeWithArguments(array);
                if (!(invoke instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (((CallSite)invoke).getTarget().type().equals(array[2])) {
                    return invoke;
                }
                throw new WrongMethodTypeException();
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        
        /**
         * Requires at least two bootstrap parameters with Lookup first. The bootstrap result is
         * passed through MethodHandles.identity of the class in array[2], which casts it to that
         * class.
         */
        static Object makeConstant(final MethodHandle methodHandle, final Object... array) {
            try {
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)array[2]).invoke(methodHandle.invokeWithArguments(array));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        
        /**
         * A LinkageError cause is returned directly. Otherwise the later checks override the
         * IncompatibleClassChangeError default, so NoSuchMethodException maps to NoSuchMethodError
         * and NoSuchFieldException to NoSuchFieldError.
         */
        static LinkageError toLinkageError(final ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError)ex.getCause();
            }
            LinkageError linkageError = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(ex.getMessage());
            }
            // The cause is the underlying cause when there is one, otherwise the reflective
            // exception itself.
            linkageError.initCause((ex.getCause() == null) ? ex : ex.getCause());
            return linkageError;
        }
        
        /**
         * Same unchecked-rethrow technique as the outer rethrow, kept local to the linkage helper.
         */
        static <T extends Throwable> RuntimeException rethrowUnchecked(final Throwable t) throws T {
            throw (T) t;
        }
    }
}
