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
import lombok.RequiredArgsConstructor;

/**
 * Lombok generates a constructor taking only the final field owner.
 */
@RequiredArgsConstructor
public class AntiBotHandler extends AbstractConnectionHandler {

    @Override
    public void onError(ChannelHandlerContext ctx, Throwable throwable) {
        boolean enabled = ErrorReporter.isDebugEnabled();
        // ReadTimeoutException is a Netty ChannelException, not an IOException, so it needs this
        // separate branch to stay out of the error log. Other IOExceptions are logged only when
        // debug is on; everything else is always logged as an error.
        if (throwable instanceof ReadTimeoutException) {
            if (enabled) {
                // timeoutArgCount is 0, so this passes an empty argument array.
                ErrorReporter.debug(decryptSite0(AntiBotHandler.timeoutIndex, AntiBotHandler.timeoutKey), new Object[AntiBotHandler.timeoutArgCount]);
            }
        } else if (!(throwable instanceof IOException)) {
            // getMessage() may return null, which concatenation prints as "null". errorSuffixIndex
            // is masked with -1, which leaves 4.
            ErrorReporter.error(decryptSite1(AntiBotHandler.errorTypeIndex, AntiBotHandler.errorTypeKey ^ AntiBotHandler.errorTypeMask) + throwable.getClass().getSimpleName() + decryptSite2(AntiBotHandler.errorMessageIndex, AntiBotHandler.errorMessageKey) + throwable.getMessage() + decryptSite3(AntiBotHandler.errorHandlerIndex, AntiBotHandler.errorHandlerKey ^ AntiBotHandler.errorHandlerMask) + getLoginCheck().getClass().getName() + decryptSite4(AntiBotHandler.errorSuffixIndex & AntiBotHandler.errorSuffixIndexMask, AntiBotHandler.errorSuffixKey), throwable, new Object[AntiBotHandler.errorArgCount]);
        } else if (enabled) {
            // ioTypeIndex works out to 5, and masking with Integer.reverse(-1), which is -1, keeps
            // it at 5.
            ErrorReporter.debug(decryptSite5(AntiBotHandler.ioTypeIndex & AntiBotHandler.ioTypeIndexMask, AntiBotHandler.ioTypeKey) + throwable.getClass().getSimpleName() + decryptSite6(AntiBotHandler.ioMessageIndex, AntiBotHandler.ioMessageKey ^ AntiBotHandler.ioMessageMask) + throwable.getMessage() + decryptSite7(AntiBotHandler.ioHandlerIndex, AntiBotHandler.ioHandlerKey ^ AntiBotHandler.ioHandlerMask) + getLoginCheck().getClass().getName() + decryptSite8(AntiBotHandler.ioSuffixIndex, AntiBotHandler.ioSuffixKey ^ AntiBotHandler.ioSuffixMask), new Object[AntiBotHandler.zeroIndex]);
        }
    }

    @Getter
    private final Session owner;
    private static long seed;
    private static int timeoutIndex = Integer.reverse(0);
    private static long timeoutKey = Long.reverse(5677510593985622504L);
    private static int timeoutArgCount = Integer.reverse(0);
    /**
     * The pattern x >>> n | x << 1 + (~n) rotates right by n, because 1 + ~n equals -n and int
     * shift distances are taken mod 32. Example: 92 mod 32 = 28, and rotating 2^28 right by 28
     * gives 1. The fields below work out to the indices 0 to 8, in site order.
     */
    private static int errorTypeIndex = (268435456 >>> 92 | 268435456 << 1 + (~92)) & ~0;
    private static long errorTypeKey = Long.reverse(2651091644392649192L);
    private static long errorTypeMask = Long.reverse(7638104968020361216L);
    private static int errorMessageIndex = Integer.reverse(1073741824);
    private static long errorMessageKey = Long.reverse(5677510593985622504L);
    private static int errorHandlerIndex = (-1073741824 >>> 190 | -1073741824 << 1 + (~190)) & ~0;
    private static long errorHandlerKey = Long.reverse(2651091644392649192L);
    private static long errorHandlerMask = Long.reverse(7638104968020361216L);
    private static int errorSuffixIndex = 4096 >>> 42 | 4096 << 1 + (~42);
    private static int errorSuffixIndexMask = (-1 >>> 19 | -1 << -19) & ~0;
    private static long errorSuffixKey = Long.reverse(5677510593985622504L);
    private static int errorArgCount = 0 >>> 178 | 0 << -178;
    private static int ioTypeIndex = (10485760 >>> 53 | 10485760 << -53) & ~0;
    private static int ioTypeIndexMask = Integer.reverse(-1);
    private static long ioTypeKey = Long.reverse(5677510593985622504L);
    private static int ioMessageIndex = Integer.reverse(1610612736);
    private static long ioMessageKey = Long.reverse(2651091644392649192L);
    private static long ioMessageMask = Long.reverse(7638104968020361216L);
    private static int ioHandlerIndex = (7168 >>> 10 | 7168 << 1 + (~10)) & ~0;
    private static long ioHandlerKey = Long.reverse(2651091644392649192L);
    private static long ioHandlerMask = Long.reverse(7638104968020361216L);
    private static int ioSuffixIndex = Integer.reverse(268435456);
    private static long ioSuffixKey = Long.reverse(2651091644392649192L);
    private static long ioSuffixMask = Long.reverse(7638104968020361216L);
    private static int zeroIndex = Integer.reverse(0);

    @Override
    public void channelInactive(@Nonnull ChannelHandlerContext ctx) {
        // The login check is cleared before the owner is told about the disconnect.
        setLoginCheck(null);
        owner.onDisconnect();
    }

    @Override
    public void channelActive(@Nonnull ChannelHandlerContext ctx) {
        // The guard stops a second activation from replacing an existing tracker and login task.
        // After channelInactive clears the check, a new activation builds fresh ones.
        if (loginCheck == null) {
            settings = new ChannelTracker(ctx.channel());
            setLoginCheck(new LoginTask(owner.getContext(), this));
        }
    }

    /**
     * 106 mod 32 = 10, and 9216 = 9 * 1024 rotated right by 10 gives 9. Integer.reverse on the
     * next line also gives 9, so both arrays hold nine entries, one per index 0 to 8.
     */
    private static int stringCount = 9216 >>> 106 | 9216 << 1 + (~106);
    private static int encryptedCount = Integer.reverse(-1879048192);
    private static String[] decryptedStrings = new String[stringCount];
    private static String[] encryptedStrings = new String[encryptedCount];

    private static void initCipherTexts() {
        try {
            seed = 1697259817263518500L;
            long key = seed ^ 0x16312d194d384313L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte) (57 + 11), (byte) (43 + 26),
                    (byte) (22 + 61), (byte) (9 + 38), (byte) (30 + 37), (byte) (42 + 24), (byte) (14 + 53),
                    (byte) (18 + 29), (byte) (53 + 27), (byte) (50 + 25), 67, (byte) (5 + 78), 53, (byte) (24 + 56),
                    (byte) (51 + 46), (byte) (61 + 39), (byte) (24 + 76), (byte) (25 + 80), (byte) (88 + 22),
                    (byte) (81 + 22)}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, (byte) (28 + 55)},
                    StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                // Bytes are taken from the top of the long down, big-endian. For example,
                // 0x0102030405060708 gives bytes 01 to 08. The shift by i * 8 drops the bytes
                // already taken.
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE. The IV is eight bytes to match the eight-byte key
            // that DESKeySpec needs.
            cipher.init(2, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int passes = 1;
            for (int pass = 0; pass < passes; pass++) {
                switch (pass) {
                    case 0:
                        encryptedStrings[0] = TextCipher.decode("\u0598\u05a1\u0584\u055f\u0563\u059e\u059d\u0571\u059e\u0574\u056b\u059d\u0582\u0568\u05ad\u056d\u05af\u0584\u057d\u0581\u0584\u0573\u0576\u05b7\u0587\u05aa\u057a\u05b1\u058a\u0576\u05ac\u05a1\u05b1\u058d\u05be\u05ad\u0582\u05c7\u059d\u0586\u05c1\u0584\u0586\u05ba\u05bb\u058a\u059b\u05a8\u059a\u05cc\u05a4\u05b1\u05cc\u05cf\u05c9\u058b\u05a6\u05a9\u05d1\u05b2\u05b7\u05de\u05cf\u05db",
                                (byte) 124, 68);
                        encryptedStrings[1] = StringMask.decode("\u0598\u05a1\u0584\u055f\u0563\u059e\u059d\u0571\u059e\u0574\u056b\u059d\u0582\u0568\u05ad\u056d\u05af\u0584\u057d\u0581\u0584\u0570\u0590\u05a9\u0594\u05ae\u05bd\u0595\u05bb\u058b\u05ab\u05a0",
                                (byte) 124, 67);
                        encryptedStrings[2] = ByteScrambler.decode("\u057a\u05a5\u057c\u057d\u059f\u05ab\u05ae\u05b7\u05a3\u0572\u05b1\u0580",
                                (byte) 124, 70);
                        encryptedStrings[3] = CharShifter.decode("\u01ab\u01ab\u01b1\u01ec\u01ec\u01c3\u01ec\u01c2\u01c3\u01d8\u01cb\u01d9\u01b8\u01da\u01e8\u01ba\u01bf\u01cf\u01bb\u01ee\u0205\u0203\u01ca\u01cb",
                                (byte) 124, 66);
                        encryptedStrings[4] = KeyedText.decode("\u0586\u059c\u0593\u0584\u058e\u058b\u058a\u05a7\u0575\u0589\u058f\u0580",
                                (byte) 124, 69);
                        encryptedStrings[5] = LiteralVault.decode("\u0598\u05a1\u0584\u055f\u0563\u059e\u059d\u0571\u059e\u0574\u056b\u059d\u0582\u0568\u05ad\u056d\u05af\u0584\u057d\u0581\u0584\u0570\u0590\u05a9\u0594\u05ae\u05bd\u0595\u05bb\u058b\u05ab\u05a0",
                                (byte) 124, 68);
                        encryptedStrings[6] = HiddenText.decode("\u01b9\u01e4\u01bb\u01bc\u01de\u01ea\u01ed\u01f6\u01e2\u01b1\u01f0\u01bf",
                                (byte) 124, 65);
                        encryptedStrings[7] = MaskedStrings.decode("\u056c\u056c\u0572\u05ad\u05ad\u0584\u05ad\u0583\u0584\u0599\u058c\u059a\u0579\u059b\u05a9\u057b\u0580\u0590\u057c\u05af\u05c6\u05c4\u058b\u058c",
                                (byte) 124, 70);
                        encryptedStrings[8] = SecretText.decode("\u0577\u058d\u0584\u0575\u057f\u057c\u057b\u0598\u0566\u057a\u0580\u0571",
                                (byte) 124, 68);
                        break;
                    case 1:
                        encryptedStrings[0] = MaskedStrings.reveal("\u01e6\u01ef\u01d2\u01ad\u01b1\u01ec\u01eb\u01bf\u01ec\u01c2\u01b9\u01eb\u01d0\u01b6\u01fb\u01bb\u01fd\u01d2\u01cb\u01cf\u01d2\u01c1\u01c4\u0205\u01d5\u01f8\u01c8\u01ff\u01d8\u01c4\u01fa\u01ef\u01ff\u01db\u020c\u01fb\u01d0\u0215\u01eb\u01d4\u020f\u01d2\u01d4\u0208\u0209\u01d8\u01e9\u01f6\u01e8\u021a\u01f2\u01ff\u021a\u0217\u0201\u01f8\u01e1\u021c\u01e6\u0204\u01e5\u01fb\u020e\u022b",
                                (byte) 124, 66);
                        encryptedStrings[1] = StringDecoder13.reveal("\u05a7\u05b0\u0593\u056e\u0572\u05ad\u05ac\u0580\u05ad\u0583\u057a\u05ac\u0591\u0577\u05bc\u057c\u05be\u0593\u058c\u0590\u0593\u0586\u05b8\u05bf\u05bf\u0587\u05be\u05a9\u05ce\u058c\u05bf\u05c5\u0589\u05b2\u05ae\u05d3\u058f\u05c1\u05c9\u05c5\u0592\u05c9\u059a\u05a0",
                                (byte) 124, 70);
                        encryptedStrings[2] = ObscuredText.decode("\u057e\u056f\u05aa\u05a5\u0595\u0571\u05a0\u056a\u0594\u05a5\u0593\u0580",
                                (byte) 124, 69);
                        encryptedStrings[3] = ShiftedText.decode("\u056c\u056c\u0572\u05ad\u05ad\u0584\u05ad\u0583\u0584\u0599\u058c\u058e\u05a9\u0598\u05b2\u059a\u0573\u057e\u0575\u05b6\u05a0\u05af\u0591\u05bc\u0594\u05b5\u05bc\u0588\u05b5\u05ca\u0589\u05bb",
                                (byte) 124, 70);
                        encryptedStrings[4] = EncodedLiterals.decode("\u058d\u056d\u05ac\u059d\u0590\u0586\u05af\u05b3\u056f\u057a\u0597\u0580",
                                (byte) 124, 69);
                        encryptedStrings[5] = CharShifter.reveal("\u0598\u05a1\u0584\u055f\u0563\u059e\u059d\u0571\u059e\u0574\u056b\u059d\u0582\u0568\u05ad\u056d\u05af\u0584\u057d\u0581\u0584\u0577\u0588\u0593\u0583\u0574\u0598\u05bc\u0576\u0597\u05be\u058b\u05a2\u0590\u05a1\u05c0\u05b6\u05bc\u059e\u05be\u05c9\u05bd\u05ca\u0591",
                                (byte) 124, 68);
                        encryptedStrings[6] = PackedStrings.decode("\u057c\u05a0\u05b0\u05a3\u0585\u05aa\u05a6\u05a6\u058b\u05ab\u05ad\u0580",
                                (byte) 124, 69);
                        encryptedStrings[7] = StringVault.decode("\u056c\u056c\u0572\u05ad\u05ad\u0584\u05ad\u0583\u0584\u0599\u058e\u05b2\u0593\u05a8\u05b5\u05ad\u0598\u05af\u0594\u058f\u0593\u05af\u059a\u05bd\u05ca\u05bb\u05a2\u05c6\u05c9\u05ce\u05c8\u05ae",
                                (byte) 124, 70);
                        encryptedStrings[8] = CodedText.decode("\u0574\u0555\u0591\u055b\u05a5\u059e\u0590\u0567\u057a\u05a7\u05a2\u0571",
                                (byte) 124, 67);
                        break;
                    case 2:
                        encryptedStrings[0] = TextCipher.decode("\u0561\u0572\u057e\u0565\u0582\u057e\u059c\u0571\u05a1\u0575\u0568\u057e\u056a\u056b\u05a7\u056b\u0588\u057f\u05a5\u057f\u05a8\u058f\u057c\u057d",
                                (byte) 124, 68);
                        break;
                    case 4:
                        encryptedStrings[0] = PackedStrings.decode("\u0583\u056e\u05b2\u05a7\u056f\u0585\u05a7\u05aa\u05ad\u05a6\u05b1\u05ac\u059b\u05b8\u0596\u059e\u05af\u058f\u057d\u057a\u0590\u059c\u05bc\u05ba\u05a7\u0599\u0585\u05ac\u05a4\u05c6\u05a8\u05cc",
                                (byte) 124, 69);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable th) {
            // Passing through rethrow lets a checked throwable leave without a throws clause. The
            // throw keyword tells the compiler this path ends.
            throw rethrow(th);
        }
    }

    // Looked up by name from the bootstrap method c; decrypts and caches the entry at the given index.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's key is folded with the same constant used in initCipherTexts, so each
        // site's key XOR mask must still match the stored ciphertext.
        long key2 = key ^ 0x56L ^ 0x16312d194d384313L;
        // Each index is decrypted at most once per successful call and then served from the cache.
        // There is no lock, so threads that race here may each decrypt and store the same text.
        // The index must be 0 to 8, or the array access throws.
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{(byte) (38 + 30), (byte) (41 + 28), (byte) (81 + 2),
                        (byte) (4 + 43), (byte) (10 + 57), (byte) (37 + 29), (byte) (38 + 29), (byte) (24 + 23),
                        (byte) (78 + 2), (byte) (58 + 17), (byte) (48 + 19), (byte) (22 + 61), (byte) (5 + 48),
                        (byte) (59 + 21), (byte) (42 + 55), (byte) (92 + 8), 100, 105, (byte) (84 + 26),
                        (byte) (62 + 41)}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, (byte) (74 + 9)},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                // A missing cipher or key factory is turned into an unchecked exception. Failures
                // from init or doFinal leave through the declared checked exceptions instead.
                throw new RuntimeException(CipherMessages.decode("\u04cf\u04dc\u04db\u049e\u04de\u04da\u04d5\u04de\u04e9\u04d8\u04a5\u04d8\u04e6\u04ed\u04e3\u04dd\u04eb\u04f1\u04ad\u081a\u0820\u0840\u083e\u084a\u0817\u0843\u0849\u0830\u081c", (byte) 61, 68));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key2 >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key2 << i * 8 >>> 56);
            }
            cipher.init(2, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The stored entry is Base64 text. It is decoded to bytes, decrypted, and read as
            // UTF-8.
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    private static MethodHandle bootstrapHandle() {
        // Slot 1 is kept for the bootstrap handle. The decrypt sites use slots 0 and 2 to 9, which
        // is why the cell array has ten entries.
        CallSiteLink link = CallSiteLink.cells.get(1);
        if (link == null) {
            try {
                link = CallSiteLink.keep(1, MethodHandles.lookup().findStatic(AntiBotHandler.class, "c", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                // A failed lookup is cached as a LinkageError. Every later site link then rethrows
                // that same error instead of retrying the lookup.
                link = CallSiteLink.keep(1, null, CallSiteLink.failure(e));
            } catch (LinkageError e2) {
                link = CallSiteLink.keep(1, null, e2);
            }
        }
        return (MethodHandle) link.get();
    }

    /**
     * This matches the signature of c: (Lookup, String, MethodType) returning Object.
     */
    private static MethodType bootstrapType() {
        Class<?>[] args = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, args);
    }

    /**
     * This is the type every decrypt site asks for. It must equal the type of a, or the check in
     * CallSiteLink.site fails.
     */
    private static MethodType decryptType() {
        Class<?>[] args = {int.class, long.class};
        return MethodType.methodType(String.class, args);
    }

    // Bootstrap method, looked up by name; links a call site to the static method "a".
    private static Object c(MethodHandles.Lookup caller, String name, MethodType type) {
        try {
            Class<?> target = AntiBotHandler.class;
            String methodName = new String(new byte[]{97}, StandardCharsets.UTF_8);
            MethodType mt = MethodType.fromMethodDescriptorString(ErrorMessages.decode("\u04a0\u04c2\u04c4\u04a4\u04c8\u04e7\u04df\u04f5\u04e1\u04b0\u04ee\u04e4\u04f2\u04ec\u04b5\u04da\u04fc\u04fb\u04f3\u04f9\u04f3\u04c8", (byte) 65, 68), AntiBotHandler.class.getClassLoader());
            MethodHandle handle = caller.findStatic(target, methodName, mt);
            // asType adapts the found handle to the type the site requested. The name argument is
            // used only in the error message below.
            return new MutableCallSite(handle.asType(type));
        } catch (Exception e) {
            throw new RuntimeException(StringDecoder13.decode("\u04db\u04e8\u04e7\u04aa\u04ea\u04e6\u04e1\u04ea\u04f5\u04e4\u04b1\u04e4\u04f2\u04f9\u04ef\u04e9\u04f7\u04fd\u04b9\u0826\u082c\u084c\u084a\u0856\u0823\u084f\u0855\u083c\u0828\u04cf", (byte) 65, 67) + name + ExceptionMessages.decode("\u04b2", (byte) 65, 67) + type.toString(), e);
        }
    }

    /**
     * T is inferred as RuntimeException at the call site. The unchecked cast lets the original
     * throwable propagate unchanged.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    /**
     * Each decrypt site links once into its own cell, then calls through the cached site target. A
     * linkage failure is cached and rethrown on every later call.
     */
    private static String decryptSite0(int index, long key) {
        CallSiteLink link = CallSiteLink.cells.get(0);
        if (link == null) {
            try {
                link = CallSiteLink.keep(0, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decryptType()), null);
            } catch (LinkageError e) {
                link = CallSiteLink.keep(0, null, e);
            }
        }
        try {
            // invokeExact needs the call's static type to be exactly (int, long)String. The
            // primitive parameters and the (String) cast are part of that contract, and changing
            // either throws WrongMethodTypeException.
            return (String) ((CallSite) link.get()).getTarget().invokeExact(index, key);
        } catch (Throwable e2) {
            throw CallSiteLink.pass(e2);
        }
    }

    private static String decryptSite1(int index, long key) {
        CallSiteLink link = CallSiteLink.cells.get(2);
        if (link == null) {
            try {
                link = CallSiteLink.keep(2, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", decryptType()), null);
            } catch (LinkageError e) {
                link = CallSiteLink.keep(2, null, e);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(index, key);
        } catch (Throwable e2) {
            throw CallSiteLink.pass(e2);
        }
    }

    private static String decryptSite2(int index, long key) {
        CallSiteLink link = CallSiteLink.cells.get(3);
        if (link == null) {
            try {
                link = CallSiteLink.keep(3, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", decryptType()), null);
            } catch (LinkageError e) {
                link = CallSiteLink.keep(3, null, e);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(index, key);
        } catch (Throwable e2) {
            throw CallSiteLink.pass(e2);
        }
    }

    private static String decryptSite3(int index, long key) {
        CallSiteLink link = CallSiteLink.cells.get(4);
        if (link == null) {
            try {
                link = CallSiteLink.keep(4, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e89", decryptType()), null);
            } catch (LinkageError e) {
                link = CallSiteLink.keep(4, null, e);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(index, key);
        } catch (Throwable e2) {
            throw CallSiteLink.pass(e2);
        }
    }

    private static String decryptSite4(int index, long key) {
        CallSiteLink link = CallSiteLink.cells.get(5);
        if (link == null) {
            try {
                link = CallSiteLink.keep(5, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8c", decryptType()), null);
            } catch (LinkageError e) {
                link = CallSiteLink.keep(5, null, e);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(index, key);
        } catch (Throwable e2) {
            throw CallSiteLink.pass(e2);
        }
    }

    private static String decryptSite5(int index, long key) {
        CallSiteLink link = CallSiteLink.cells.get(6);
        if (link == null) {
            try {
                link = CallSiteLink.keep(6, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8f", decryptType()), null);
            } catch (LinkageError e) {
                link = CallSiteLink.keep(6, null, e);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(index, key);
        } catch (Throwable e2) {
            throw CallSiteLink.pass(e2);
        }
    }

    private static String decryptSite6(int index, long key) {
        CallSiteLink link = CallSiteLink.cells.get(7);
        if (link == null) {
            try {
                link = CallSiteLink.keep(7, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e92", decryptType()), null);
            } catch (LinkageError e) {
                link = CallSiteLink.keep(7, null, e);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(index, key);
        } catch (Throwable e2) {
            throw CallSiteLink.pass(e2);
        }
    }

    private static String decryptSite7(int index, long key) {
        CallSiteLink link = CallSiteLink.cells.get(8);
        if (link == null) {
            try {
                link = CallSiteLink.keep(8, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e95", decryptType()), null);
            } catch (LinkageError e) {
                link = CallSiteLink.keep(8, null, e);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(index, key);
        } catch (Throwable e2) {
            throw CallSiteLink.pass(e2);
        }
    }

    private static String decryptSite8(int index, long key) {
        CallSiteLink link = CallSiteLink.cells.get(9);
        if (link == null) {
            try {
                link = CallSiteLink.keep(9, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e98", decryptType()), null);
            } catch (LinkageError e) {
                link = CallSiteLink.keep(9, null, e);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(index, key);
        } catch (Throwable e2) {
            throw CallSiteLink.pass(e2);
        }
    }

    static {
        // Static initializers run in textual order, so this block must stay below the declarations
        // of decryptedStrings and encryptedStrings. If it were moved above them, initCipherTexts
        // would write into a null array. Any throwable from it escapes unchanged and fails class
        // initialization.
        initCipherTexts();
    }

    private static final class CallSiteLink {
        /**
         * Each slot holds either a linked value or the LinkageError from linking, never both. A
         * null slot means not yet linked.
         */
        static final AtomicReferenceArray<CallSiteLink> cells = new AtomicReferenceArray<>(10);
        final Object value;
        final LinkageError error;

        CallSiteLink(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLink keep(int index, Object value, LinkageError error) {
            // Only the first writer to a slot wins. A racing thread gets back whatever was stored
            // first, so every caller sees one shared link per slot, including a cached failure.
            cells.compareAndSet(index, null, new CallSiteLink(value, error));
            return cells.get(index);
        }

        Object get() {
            // A cached error is thrown again on every call, so a failed link never succeeds later.
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                // args is (lookup, name, type), and args[2] is the requested MethodType that the
                // target must match exactly.
                Object value = bootstrap.invokeWithArguments(args);
                if (!(value instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) value).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return value;
            } catch (Error error) {
                throw error;
            } catch (Throwable fault) {
                throw new BootstrapMethodError(fault);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                // The bootstrap must take a Lookup first and at least two parameters. args[2] must
                // be a Class; identity casts the result to it.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable fault) {
                throw new BootstrapMethodError(fault);
            }
        }

        static LinkageError failure(ReflectiveOperationException fault) {
            // A LinkageError cause is returned as is. Otherwise the reflective exception type
            // picks the error: access to IllegalAccessError, method to NoSuchMethodError, field to
            // NoSuchFieldError, and anything else to IncompatibleClassChangeError.
            if (fault.getCause() instanceof LinkageError) {
                return (LinkageError) fault.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(fault.getMessage());
            if (fault instanceof IllegalAccessException) {
                error = new IllegalAccessError(fault.getMessage());
            }
            if (fault instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(fault.getMessage());
            }
            if (fault instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(fault.getMessage());
            }
            // The cause chain keeps the original cause, or the fault itself when it has none.
            error.initCause(fault.getCause() == null ? fault : fault.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable value) throws T {
            throw (T) value;
        }
    }
}
