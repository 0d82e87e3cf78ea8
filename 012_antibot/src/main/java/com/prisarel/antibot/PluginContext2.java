package com.prisarel.antibot;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.timeout.ReadTimeoutException;

import java.io.IOException;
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

import javax.annotation.Nonnull;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Getter;

/**
 * Per-connection packet handler for a ServerConnector. On first activation it installs a
 * BotVerifier built from the server's public key, and it resets the server when the channel goes
 * inactive.
 */
public class PluginContext2 extends AbstractPacketHandler {

    @Getter
    private final ServerConnector server;

    public PluginContext2(ServerConnector server) {
        this.server = server;
    }

    @Override
    public void channelActive(@Nonnull ChannelHandlerContext context) {
        // This only runs when no listener is set, so a second activation keeps the existing bus
        // and verifier. The bus is assigned before the verifier is installed.
        if (listener == null) {
            connectionState = new MessageBus(context.channel());
            setListener(new BotVerifier(server.getPublicKey(), this));
        }
    }

    @Override
    public void channelInactive(@Nonnull ChannelHandlerContext context) {
        // This runs on every inactivation, whether or not a verifier was ever installed, and the
        // server is reset after the listener is cleared.
        setListener(null);
        server.reset();
    }

    @Override
    public void handleException(ChannelHandlerContext context, Throwable cause) {
        // The flag gates only the timeout and I/O messages. Any other exception is always logged
        // at error level together with its cause.
        boolean verbose = ErrorLogger.decryptedCount();

        // Read timeouts log a fixed text with no exception details.
        if (cause instanceof ReadTimeoutException) {
            if (verbose) {
                ErrorLogger.warn(timeoutText(timeoutShift, timeoutKeyA ^ timeoutKeyB), new Object[timeoutArgCount]);
            }
        }else if (cause instanceof IOException) {
            // I/O failures log the exception's simple class name, its message and the listener's
            // class name, but not the throwable itself.
            if (verbose) {
                ErrorLogger.warn(ioPrefixText(ioPrefixIndex, ioPrefixKey) + cause.getClass()
                        .getSimpleName() + ioTypeSuffixText(ioTypeSuffixIndex, ioTypeSuffixKeyA ^ ioTypeSuffixKeyB)
                        + cause.getMessage() + ioMessageSuffixText(ioMessageSuffixIndex,
                        ioMessageSuffixKeyA ^ ioMessageSuffixKeyB) + getListener().getClass()
                        .getName() + ioSuffixText(ioSuffixIndex, ioSuffixKeyA ^ ioSuffixKeyB), new Object[ioArgCount]);
            }
        }else {
            // This is the only branch that passes the throwable to the logger, so its stack trace
            // is kept.
            ErrorLogger.error(errorPrefixText(errorPrefixIndex, errorPrefixKey) + cause.getClass()
                    .getSimpleName() + errorTypeSuffixText(errorTypeSuffixIndex, errorTypeSuffixKey)
                    + cause.getMessage() + errorMessageSuffixText(errorMessageSuffixIndex,
                    errorMessageSuffixKeyA ^ errorMessageSuffixKeyB) + getListener().getClass()
                    .getName() + errorSuffixText(errorSuffixIndex, errorSuffixKeyA ^ errorSuffixKeyB), cause,
                    new Object[errorArgCount]);
        }
    }

    private static long cipherKeyValue;
    private static long errorPrefixKey;
    private static int errorArgCount;
    private static int decodedCacheSize;
    private static int encodedTextCount;
    private static String[] decodedStrings2;
    private static String[] encodedStrings9;

    private static void initEncodedStrings() {
        try {
            cipherKeyValue = 2442901798721215813L;
            long key = cipherKeyValue ^ 0xE0BF1B54BA5A4E3CL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{68, 69, 83, 47, 67, 66, 67, 47, 80, 75, 67, 83,
                    53, 80, 97, 100, 100, 105, 110, 103}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, 83}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            // The key bytes are taken big-endian. Byte i is bits 63-8i down to 56-8i, so
            // 0x0102030405060708 gives 01, 02, ... 08.
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            // A fixed all-zero IV is used, so the same key and ciphertext always give the same
            // text.
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));
            int variantCount = 1;
            for (int variant = 0; variant < variantCount; variant++) {
                switch (variant) {
                    case 0:
                        encodedStrings9[0] = DescriptorDecryptor.decode("\u013f\u011a\u013b\u0138\u0141\u0117\u010e\u0139\u0126\u0111\u0121\u012b\u0108\u010f\u0142\u0157\u012b\u013b\u014c\u012c\u0155\u012b\u013d\u012f\u0157\u0122\u0134\u0152\u011f\u0151\u0168\u0141\u0152\u0144\u014c\u016c\u0162\u012c\u014d\u014c\u0165\u014f\u0170\u0169\u0165\u0174\u0157\u016d\u0145\u0174\u0178\u0139\u017b\u017b\u016c\u017b\u0161\u015a\u014d\u015a\u0170\u0146\u0175\u0182", (byte) 41, 66);
                        encodedStrings9[1] = MessageCipher.unscramble("\u049e\u0479\u049a\u0497\u04a0\u0476\u046d\u0498\u0485\u0470\u0480\u048a\u0467\u046e\u04a1\u04b6\u048a\u049a\u04ab\u048b\u04b4\u0493\u048f\u048f\u0492\u048a\u0494\u049b\u049b\u04c7\u04c0\u04bb", (byte) 41, 68);
                        encodedStrings9[2] = DescriptorDecoder.decrypt("\u013c\u0104\u010b\u014b\u013a\u0147\u0119\u014c\u0124\u010a\u0130\u0119", (byte) 41, 65);
                        encodedStrings9[3] = StringCipherI.reveal("\u0533\u0515\u055f\u054f\u0558\u0550\u051f\u053b\u0566\u0525\u0541\u0525\u053d\u0527\u0538\u0563\u056b\u0529\u0559\u052a\u056d\u0561\u0538\u0539", (byte) 41, 70);
                        encodedStrings9[4] = StringCipherI.deobfuscate("\u0530\u054c\u053f\u0520\u051d\u0550\u0565\u0562\u055b\u0556\u0538\u052d", (byte) 41, 69);
                        encodedStrings9[5] = DescriptorDecoder.deobfuscate("\u0553\u052e\u054f\u054c\u0555\u052b\u0522\u054d\u053a\u0525\u0535\u053f\u051c\u0523\u0556\u056b\u053f\u054f\u0560\u0540\u0569\u0548\u0544\u0544\u0547\u053f\u0549\u0550\u0550\u057c\u0575\u0570", (byte) 41, 69);
                        encodedStrings9[6] = StringCipherA2.deobfuscate("\u0550\u0518\u051f\u055f\u054e\u055b\u052d\u0560\u0538\u051e\u0544\u052d", (byte) 41, 69);
                        encodedStrings9[7] = MethodDescriptorDecoder.decrypt("\u011f\u0101\u014b\u013b\u0144\u013c\u010b\u0127\u0152\u0111\u012d\u0111\u0129\u0113\u0124\u014f\u0157\u0115\u0145\u0116\u0159\u014d\u0124\u0125", (byte) 41, 65);
                        encodedStrings9[8] = StringCipherB2.reveal("\u0530\u054c\u053f\u0520\u051d\u0550\u0565\u0562\u055b\u0556\u0538\u052d", (byte) 41, 70);
                        break;
                    case 1:
                        encodedStrings9[0] = ErrorTextDecoder.unscramble("\u049e\u0479\u049a\u0497\u04a0\u0476\u046d\u0498\u0485\u0470\u0480\u048a\u0467\u046e\u04a1\u04b6\u048a\u049a\u04ab\u048b\u04b4\u048a\u049c\u048e\u04b6\u0481\u0493\u04b1\u047e\u04b0\u04c7\u04a0\u04b1\u04a3\u04ab\u04cb\u04c1\u048b\u04ac\u04ab\u04c4\u04ae\u04cf\u04c8\u04c4\u04d3\u04b6\u04cc\u04a4\u04d3\u04d7\u0498\u04da\u04d1\u04ac\u04bb\u04ac\u04c3\u049d\u049c\u04c0\u04e5\u04d7\u04b8", (byte) 41, 68);
                        encodedStrings9[1] = MessageCipher.decrypt("\u013f\u011a\u013b\u0138\u0141\u0117\u010e\u0139\u0126\u0111\u0121\u012b\u0108\u010f\u0142\u0157\u012b\u013b\u014c\u012c\u0155\u012c\u0112\u0132\u011b\u0156\u011e\u0155\u0141\u015a\u0156\u013b\u0144\u011d\u0134\u0158\u0147\u016b\u014d\u0141\u0145\u0142\u0133\u0139", (byte) 41, 65);
                        encodedStrings9[2] = StringCipherI.decrypt("\u0142\u0121\u013a\u0141\u0107\u011a\u010d\u013c\u014b\u0145\u011c\u0119", (byte) 41, 65);
                        encodedStrings9[3] = ErrorMessageDecoder1.decode("\u011f\u0101\u014b\u013b\u0144\u013c\u010b\u0127\u0152\u0111\u012d\u0145\u0135\u0116\u0121\u0137\u0147\u0150\u0145\u0117\u015f\u015d\u0124\u0125", (byte) 41, 66);
                        encodedStrings9[4] = ChatTextDecoder.unmask("\u0476\u0463\u045d\u04aa\u0468\u04ad\u0467\u0498\u04a3\u0481\u04a9\u0478", (byte) 41, 67);
                        encodedStrings9[5] = PayloadDecoder.deobfuscate("\u0553\u052e\u054f\u054c\u0555\u052b\u0522\u054d\u053a\u0525\u0535\u053f\u051c\u0523\u0556\u056b\u053f\u054f\u0560\u0540\u0569\u0544\u055f\u0530\u0570\u0543\u0561\u0559\u056a\u0559\u054e\u055c\u0539\u055f\u0559\u053c\u0542\u0543\u0554\u0537\u056f\u0582\u0558\u054d", (byte) 41, 69);
                        encodedStrings9[6] = TokenDecoder.deobfuscate("\u0558\u0536\u052a\u051c\u054c\u0558\u0516\u0566\u0535\u051d\u051f\u052d", (byte) 41, 69);
                        encodedStrings9[7] = PayloadDecoder.decode("\u011f\u0101\u014b\u013b\u0144\u013c\u010b\u0127\u0152\u0111\u012f\u0131\u0156\u0127\u010e\u0141\u0116\u0129\u0137\u0136\u015b\u014d\u0124\u0125", (byte) 41, 66);
                        encodedStrings9[8] = LabelDecoder.deobfuscate("\u0516\u0535\u055f\u055f\u0534\u0538\u0544\u0542\u055f\u0521\u0552\u052d", (byte) 41, 69);
                        break;
                    case 2:
                        encodedStrings9[0] = ChatTextDecoder.unmask("\u0463\u0477\u0467\u049b\u04a3\u04a6\u0467\u04ad\u0470\u049b\u0471\u0492\u047f\u0489\u0497\u0472\u04b8\u046c\u0487\u04a5\u0499\u0496\u0483\u0484", (byte) 41, 67);
                        break;
                    case 4:
                        encodedStrings9[0] = StringCipherA2.deobfuscate("\u051b\u054a\u0529\u0539\u0554\u0551\u055e\u0522\u0554\u0534\u051f\u052d", (byte) 41, 69);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable t) {
            // Any failure, including checked crypto exceptions, leaves the static initialiser. The
            // class then cannot be initialised, and later uses of it fail as well.
            throw rethrow(t);
        }
    }

    /**
     * T is inferred as RuntimeException, so any throwable, checked or not, passes through without
     * a throws clause. This method never returns normally.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    private static int timeoutArgCount;
    /**
     * The call site in slot 0 is linked lazily on first use and reused on every later call.
     */
    private static String timeoutText(int index, long seed) {
        AtomicReferenceArray<CallSiteLinkage> refs = CallSiteLinkage.refs;
        CallSiteLinkage ref = refs.get(0);
        if (ref == null) {
            try {
                ref = CallSiteLinkage.keep(
                        0,
                        CallSiteLinkage.site(bootstrapHandle(),
                                MethodHandles.lookup(), "\u3e80", decodeType()),
                        null);
            } catch (LinkageError e) {
                // Linkage failures are stored too. Every later call rethrows the same error
                // instead of retrying the bootstrap.
                ref = CallSiteLinkage.keep(0, null, e);
            }
        }
        try {
            // invokeExact needs the static types int, long and the String cast to match
            // decodeType() exactly. Passing boxed or widened arguments throws
            // WrongMethodTypeException.
            return (String) ((CallSite)ref.get()).getTarget().invokeExact(index, seed);
        }
        catch (Throwable t) {
            // pass always throws, and the throw keyword only lets the compiler treat the method as
            // ending. Checked exceptions from decryption, such as BadPaddingException, leave this
            // method undeclared.
            throw CallSiteLinkage.pass(t);
        }
    }

    private static int errorPrefixIndex;
    private static int errorTypeSuffixIndex;
    private static long errorTypeSuffixKey;

    private static long timeoutKeyA;
    private static long timeoutKeyB;

    private static int errorMessageSuffixIndex;
    private static long errorMessageSuffixKeyA;
    private static long errorMessageSuffixKeyB;

    private static int errorSuffixIndex;
    private static long errorSuffixKeyA;
    private static long errorSuffixKeyB;

    private static int ioPrefixIndex;
    private static long ioPrefixKey;

    private static int ioTypeSuffixIndex;
    private static long ioTypeSuffixKeyA;
    private static long ioTypeSuffixKeyB;

    private static int ioMessageSuffixIndex;
    private static long ioMessageSuffixKeyA;
    private static long ioMessageSuffixKeyB;

    private static int ioSuffixIndex;
    private static long ioSuffixKeyA;
    private static long ioSuffixKeyB;
    private static int ioArgCount;
    private static int timeoutShift = Integer.reverse(0);

    static {
        timeoutKeyA = Long.reverse(-6720760751063603324L);
        timeoutKeyB = Long.reverse(-4179340454199820288L);
        // This evaluates to 0, as errorArgCount and ioArgCount do, so every log call below
        // receives an empty argument array.
        timeoutArgCount = (0 >>> 14 | 0 << ~14 + 1) & ~0;
        // The same rotation pattern: 97 & 31 = 1, so 2 >>> 1 = 1 and 2 << 31 = 0, giving index 1.
        // The other indices come out as 2 through 8 in declaration order, and timeoutShift is 0.
        errorPrefixIndex = 2 >>> 97 | 2 << ~97 + 1;
        errorPrefixKey = Long.reverse(7258412492294416260L);
        errorTypeSuffixIndex = 4 >>> 65 | 4 << ~65 + 1;
        errorTypeSuffixKey = Long.reverse(7258412492294416260L);
        errorMessageSuffixIndex = 100663296 >>> 249 | 100663296 << -249;
        errorMessageSuffixKeyA = Long.reverse(-6720760751063603324L);
        errorMessageSuffixKeyB = Long.reverse(-4179340454199820288L);
        errorSuffixIndex = 512 >>> 167 | 512 << -167;
        errorSuffixKeyA = Long.reverse(-6720760751063603324L);
        errorSuffixKeyB = Long.reverse(-4179340454199820288L);
        errorArgCount = Integer.reverse(0);
        ioPrefixIndex = (640 >>> 103 | 640 << ~103 + 1) & ~0;
        ioPrefixKey = Long.reverse(7258412492294416260L);
        ioTypeSuffixIndex = (1572864 >>> 146 | 1572864 << ~146 + 1) & ~0;
        ioTypeSuffixKeyA = Long.reverse(-6720760751063603324L);
        ioTypeSuffixKeyB = Long.reverse(-4179340454199820288L);
        ioMessageSuffixIndex = Integer.reverse(-536870912);
        ioMessageSuffixKeyA = Long.reverse(-6720760751063603324L);
        ioMessageSuffixKeyB = Long.reverse(-4179340454199820288L);
        ioSuffixIndex = Integer.reverse(268435456);
        ioSuffixKeyA = Long.reverse(-6720760751063603324L);
        ioSuffixKeyB = Long.reverse(-4179340454199820288L);
        ioArgCount = (0 >>> 253 | 0 << -253) & ~0;
        // Int shifts use only the low five bits of the distance, so this is 147456 >>> 14 | 147456
        // << 18. 147456 is 9 * 2^14, so the right shift gives 9 and the left shift overflows to 0,
        // leaving 9 cache slots.
        decodedCacheSize = 147456 >>> 174 | 147456 << ~174 + 1;
        // 0x90000000 has bits 31 and 28 set, and reversing moves them to bits 0 and 3, giving 9.
        // This must equal decodedCacheSize, and every text index below must stay within 0..8.
        encodedTextCount = Integer.reverse(-1879048192);
        decodedStrings2 = new String[decodedCacheSize];
        encodedStrings9 = new String[encodedTextCount];
        // encodedStrings9 and decodedStrings2 must be allocated before this call, because
        // initEncodedStrings writes into encodedStrings9. Moving the allocations below it makes
        // class initialisation fail.
        initEncodedStrings();
    }

    private static MethodHandle bootstrapHandle() {
        AtomicReferenceArray<CallSiteLinkage> refs = CallSiteLinkage.refs;
        // Slot 1 is reserved for the bootstrap handle and is shared by every text call site.
        CallSiteLinkage ref = refs.get(1);
        if (ref == null) {
            try {
                ref = CallSiteLinkage.keep(
                        1,
                        MethodHandles.lookup()
                                .findStatic(PluginContext2.class, "c", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException e) {
                ref = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(e));
            } catch (LinkageError e) {
                ref = CallSiteLinkage.keep(1, null, e);
            }
        }
        return (MethodHandle) ref.get();
    }

    /**
     * (Lookup, String, MethodType)Object must match c exactly, because findStatic does not adapt
     * types.
     */
    private static MethodType bootstrapType() {
        Class[] args = new Class[3];
        args[0] = MethodHandles.Lookup.class;
        args[1] = String.class;
        args[2] = MethodType.class;
        return MethodType.methodType(Object.class, args);
    }

    /**
     * (int, long)String is the type of every text helper, and the bootstrap adapts its target to
     * it.
     */
    private static MethodType decodeType() {
        Class[] args = new Class[2];
        args[0] = Integer.TYPE;
        args[1] = Long.TYPE;
        return MethodType.methodType(String.class, args);
    }

    // Bootstrap method that links each string call site to a static method of this class.
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // The name argument does not choose the target. Every call site links to this same
            // static method, the index argument selects the text, and name appears only in the
            // failure message.
            MethodHandle lookupTarget = lookup
                    .findStatic(PluginContext2.class, new String(new byte[]{97}, StandardCharsets.UTF_8),
                            MethodType.fromMethodDescriptorString(StringCipherB3.deobfuscate(
                                            "\u0523\u0545\u0547\u0527\u054b\u056a\u0562\u0578\u0564\u0533\u0571\u0567\u0575\u056f\u0538\u055d\u057f\u057e\u0576\u057c\u0576\u054b",
                                            (byte) 63, 69),
                                    PluginContext2.class.getClassLoader()));
            // asType adapts the target to the call site's requested type. site() then requires
            // that type to match exactly, because the callers use invokeExact.
            return new MutableCallSite(lookupTarget.asType(type));
        }
        catch (Exception e) {
            throw new RuntimeException(MethodDescriptorDecoder.unmask("\u04d5\u04e2\u04e1\u04a4\u04e4\u04e0\u04db\u04e4\u04ef\u04de\u04ab\u04de\u04ec\u04f3\u04e9\u04e3\u04f1\u04f7\u04b3\u084e\u083a\u0847\u083f\u0847\u0843\u081e\u082f\u0853\u0836\u0823\u0851\u0824\u0825\u04cd", (byte) 63, 67) + name + StringUnpacker.decode("\u0137", (byte) 63, 66) + type.toString(), e);
        }
    }

    // Decrypts the encoded string at the given index once and caches the result.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long derivedKey = key ^ 0x63L ^ 0xE0BF1B54BA5A4E3CL;
        // The cache is keyed on index alone. Whichever key first decrypts a slot fixes its text,
        // and later calls return that text without using their own key.
        if (decodedStrings2[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{68, 69, 83, 47, 67, 66, 67, 47, 80, 75, 67, 83,
                        53, 80, 97, 100, 100, 105, 110, 103}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, 83}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // A failure to obtain the cipher or key factory is rethrown unchecked, so the
                // checked throws clause covers only key and decryption errors.
                throw new RuntimeException(CipherTextDecoder.deobfuscate("\u0567\u0574\u0573\u0536\u0576\u0572\u056d\u0576\u0581\u0570\u053d\u0570\u057e\u0585\u057b\u0575\u0583\u0589\u0545\u08e0\u08cc\u08d9\u08d1\u08d9\u08d5\u08b0\u08c1\u08e5\u08c8\u08b5\u08e3\u08b6\u08b7",
                        (byte) 72, 69));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (derivedKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (derivedKey << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));
            // A key that does not match usually fails the padding check here with
            // BadPaddingException. A slot of encodedStrings9 that was never filled makes the
            // Base64 decode throw.
            decodedStrings2[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings9[index])),
                    StandardCharsets.UTF_8);
        }
        return decodedStrings2[index];
    }

    private static String errorPrefixText(int index, long seed) {
        AtomicReferenceArray<CallSiteLinkage> refs = CallSiteLinkage.refs;
        CallSiteLinkage ref = refs.get(2);
        if (ref == null) {
            try {
                ref = CallSiteLinkage.keep(
                        2,
                        CallSiteLinkage.site(bootstrapHandle(),
                                MethodHandles.lookup(), "\u3e83", decodeType()),
                        null);
            } catch (LinkageError e) {
                ref = CallSiteLinkage.keep(2, null, e);
            }
        }
        try {
            return (String) ((CallSite)ref.get()).getTarget().invokeExact(index, seed);
        }
        catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String errorTypeSuffixText(int index, long seed) {
        AtomicReferenceArray<CallSiteLinkage> refs = CallSiteLinkage.refs;
        CallSiteLinkage ref = refs.get(3);
        if (ref == null) {
            try {
                ref = CallSiteLinkage.keep(
                        3,
                        CallSiteLinkage.site(bootstrapHandle(),
                                MethodHandles.lookup(), "\u3e86", decodeType()),
                        null);
            } catch (LinkageError e) {
                ref = CallSiteLinkage.keep(3, null, e);
            }
        }
        try {
            return (String) ((CallSite)ref.get()).getTarget().invokeExact(index, seed);
        }
        catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String errorMessageSuffixText(int index, long seed) {
        AtomicReferenceArray<CallSiteLinkage> refs = CallSiteLinkage.refs;
        CallSiteLinkage ref = refs.get(4);
        if (ref == null) {
            try {
                ref = CallSiteLinkage.keep(
                        4,
                        CallSiteLinkage.site(bootstrapHandle(),
                                MethodHandles.lookup(), "\u3e89", decodeType()),
                        null);
            } catch (LinkageError e) {
                ref = CallSiteLinkage.keep(4, null, e);
            }
        }
        try {
            return (String) ((CallSite)ref.get()).getTarget().invokeExact(index, seed);
        }
        catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String errorSuffixText(int index, long seed) {
        AtomicReferenceArray<CallSiteLinkage> refs = CallSiteLinkage.refs;
        CallSiteLinkage ref = refs.get(5);
        if (ref == null) {
            try {
                ref = CallSiteLinkage.keep(
                        5,
                        CallSiteLinkage.site(bootstrapHandle(),
                                MethodHandles.lookup(), "\u3e8c", decodeType()),
                        null);
            } catch (LinkageError e) {
                ref = CallSiteLinkage.keep(5, null, e);
            }
        }
        try {
            return (String) ((CallSite)ref.get()).getTarget().invokeExact(index, seed);
        }
        catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String ioPrefixText(int index, long seed) {
        AtomicReferenceArray<CallSiteLinkage> refs = CallSiteLinkage.refs;
        CallSiteLinkage ref = refs.get(6);
        if (ref == null) {
            try {
                ref = CallSiteLinkage.keep(
                        6,
                        CallSiteLinkage.site(bootstrapHandle(),
                                MethodHandles.lookup(), "\u3e8f", decodeType()),
                        null);
            } catch (LinkageError e) {
                ref = CallSiteLinkage.keep(6, null, e);
            }
        }
        try {
            return (String) ((CallSite)ref.get()).getTarget().invokeExact(index, seed);
        }
        catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String ioTypeSuffixText(int index, long seed) {
        AtomicReferenceArray<CallSiteLinkage> refs = CallSiteLinkage.refs;
        CallSiteLinkage ref = refs.get(7);
        if (ref == null) {
            try {
                ref = CallSiteLinkage.keep(
                        7,
                        CallSiteLinkage.site(bootstrapHandle(),
                                MethodHandles.lookup(), "\u3e92", decodeType()),
                        null);
            } catch (LinkageError e) {
                ref = CallSiteLinkage.keep(7, null, e);
            }
        }
        try {
            return (String) ((CallSite)ref.get()).getTarget().invokeExact(index, seed);
        }
        catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String ioMessageSuffixText(int index, long seed) {
        AtomicReferenceArray<CallSiteLinkage> refs = CallSiteLinkage.refs;
        CallSiteLinkage ref = refs.get(8);
        if (ref == null) {
            try {
                ref = CallSiteLinkage.keep(
                        8,
                        CallSiteLinkage.site(bootstrapHandle(),
                                MethodHandles.lookup(), "\u3e95", decodeType()),
                        null);
            } catch (LinkageError e) {
                ref = CallSiteLinkage.keep(8, null, e);
            }
        }
        try {
            return (String) ((CallSite)ref.get()).getTarget().invokeExact(index, seed);
        }
        catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String ioSuffixText(int index, long seed) {
        AtomicReferenceArray<CallSiteLinkage> refs = CallSiteLinkage.refs;
        CallSiteLinkage ref = refs.get(9);
        if (ref == null) {
            try {
                ref = CallSiteLinkage.keep(
                        9,
                        CallSiteLinkage.site(bootstrapHandle(),
                                MethodHandles.lookup(), "\u3e98", decodeType()),
                        null);
            } catch (LinkageError e) {
                ref = CallSiteLinkage.keep(9, null, e);
            }
        }
        try {
            return (String) ((CallSite)ref.get()).getTarget().invokeExact(index, seed);
        }
        catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static final class CallSiteLinkage {
        static final AtomicReferenceArray<CallSiteLinkage> refs;
        final Object value;
        final LinkageError error;

        static {
            // Ten slots are needed. Slot 1 holds the bootstrap handle, and slots 0 and 2 through 9
            // hold the nine text call sites. A new text method needs an unused slot and, if none
            // remains, a larger array.
            refs = new AtomicReferenceArray<>(10);
        }

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int index, Object value, LinkageError error) {
            // compareAndSet keeps the first entry stored in a slot. A thread that loses the race
            // reads back the winner's entry, so all threads share one call site per slot.
            refs.compareAndSet(index, null, new CallSiteLinkage(value, error));
            return refs.get(index);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle bootstrap, Object ... args) {
            Object result;
            try {
                result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // args[2] is the MethodType requested by the caller. A call site whose target
                // differs from it is rejected here rather than failing later inside invokeExact.
                if (!((CallSite)result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
            }
            catch (Error e) {
                // Errors, including LinkageErrors, pass through unchanged. Every other throwable
                // is wrapped in BootstrapMethodError, which keep() can then store.
                throw e;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
            return result;
        }

        static Object constant(MethodHandle bootstrap, Object ... args) {
            Object result;
            try {
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    result = MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
                }
                else {
                    throw new BootstrapMethodError();
                }
            }
            catch (Error e) {
                throw e;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
            return result;
        }

        static LinkageError failure(ReflectiveOperationException e) {
            // An existing LinkageError cause is preferred. Otherwise the reflective exception is
            // mapped to the matching error type, and IncompatibleClassChangeError is the fallback.
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError)e.getCause();
            }
            LinkageError result = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                result = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                result = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                result = new NoSuchFieldError(e.getMessage());
            }
            // The original cause is kept where one exists, and the reflective exception itself
            // becomes the cause otherwise.
            result.initCause(e.getCause() == null ? e : e.getCause());
            return result;
        }

        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
