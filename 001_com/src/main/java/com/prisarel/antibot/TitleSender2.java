/*
 * Shows titles to Bukkit players through reflection. The constructor looks up a class and a Player
 * method by names obtained at run time. verify builds an instance of that class from the title,
 * subtitle and three timing ints and passes it to that method, while forget clears the player's
 * title. The class name, method name, fallback texts and error-message parts come from a table of
 * Base64 ciphertext that the static initializer fills; a(int, long) decrypts each slot with a DES
 * key on first use and caches it. Each linkStringN helper reaches a through a MutableCallSite
 * built by bootstrap c, and the call site, or its linkage failure, is stored once in a
 * CallSiteLinker slot.
 */
package com.prisarel.antibot;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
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

import org.bukkit.entity.Player;

/**
 * Instances hold only the two reflective handles resolved in the constructor; all string state is
 * static and shared by every instance.
 */
public class TitleSender2 implements PlayerVerifier {
    /**
     * Constructor with parameters (String, String, int, int, int), invoked in verify with title,
     * subtitle, fadeIn, stay and fadeOut in that order.
     */
    private final Constructor<?> PluginAccess;
    /**
     * Public Player method taking one argument of the looked-up class; it receives the instance
     * built through PluginAccess.
     */
    private final Method sendTitleMethod;
    private static long encryptedTableSize2 ;
    private static int errorMessageIndex ;
    private static int encryptedTableSize ;
    private static int clearX ;
    private static int commandNameIndex ;
    private static int ctorParamCount ;
    private static int readyWhenPending ;
    private static int commandMapKeyLow ;
    private static int cipherSeed ;
    private static long aliasPrefixKeyA ;
    private static long decryptMode ;
    private static int firstFontNameKey ;
    private static long drawY ;
    /**
     * Decrypted text per slot, null until a fills it; it has the same length as encryptedStrings,
     * so valid indices are 0 to 5.
     */
    private static String[] captchas ;
    private static int decryptCache ;
    private static int ctorArgCount ;
    private static long aliasPrefixKeyB ;
    private static int clearHeight ;
    private static long loopStart ;
    private static int codeBaseA ;
    private static long asyncFlag ;
    private static int commandMapKey ;
    private static long aliasSeparatorIndex ;
    private static long allOnesMask ;
    private static long wrapIndex ;
    private static int resetIndex ;
    private static int firstFontSize ;
    private static int inputOffset ;
    private static int imageType ;
    private static int clearWidth ;
    private static int codeSeedBits ;
    private static int decryptedCacheSize ;
    private static long drawX ;
    private static int imageWidth ;
    private static int aliasSeparatorKeyB ;
    private static int clearY ;
    private static int aliasSeparatorKeyA ;
    private static int aliasPrefixIndex ;
    /**
     * Base64 ciphertext per slot, written by initStrings and read by a.
     */
    private static String[] encryptedStrings ;

    static {
        // Each value below is computed from a literal by bit operations: Integer.reverse and
        // Long.reverse flip the bit order, an int shift uses only the low five bits of its
        // distance, and & ~0 keeps every bit. Example: Integer.reverse(0) is 0, so cipherSeed is
        // 0.
        cipherSeed = Integer.reverse(0);
        firstFontNameKey = (327680 >>> 48 | 327680 << -48) & ~0;
        errorMessageIndex = (0 >>> 138 | 0 << ~138 + 1);
        firstFontSize = (512 >>> 9 | 512 << ~9 + 1);
        commandMapKey = Integer.reverse(1073741824);
        commandMapKeyLow = Integer.reverse(-1073741824);
        inputOffset = Integer.reverse(536870912);
        // 134217728 is 1 << 27; the right shift by 155 & 31 = 27 gives 1 and the left shift by 5
        // overflows to 0, so decryptedCacheSize is 1, the slot for the method name.
        decryptedCacheSize = (134217728 >>> 155 | 134217728 << -155) & ~0;
        encryptedTableSize2 = Long.reverse(-8904220318959628493L);
        aliasSeparatorIndex = Long.reverse(-6773413839565225984L);
        aliasSeparatorKeyA = Integer.reverse(Integer.MIN_VALUE);
        aliasSeparatorKeyB = Integer.reverse(0);
        // 2048 shifted right by 202 & 31 = 10 gives 2, and the left shift by 22 pushes the single
        // bit past bit 31, leaving 0, so aliasPrefixIndex is 2.
        aliasPrefixIndex = (2048 >>> 202 | 2048 << ~202 + 1);
        aliasPrefixKeyA = Long.reverse(-8904220318959628493L);
        aliasPrefixKeyB = Long.reverse(-6773413839565225984L);
        // -1073741824 has only bits 31 and 30 set; reversed they become bits 0 and 1, so
        // codeSeedBits is 3.
        codeSeedBits = Integer.reverse(-1073741824);
        loopStart = Long.reverse(-8904220318959628493L);
        asyncFlag = Long.reverse(-6773413839565225984L);
        ctorParamCount = Integer.reverse(-1610612736);
        commandNameIndex = (0 >>> 253 | 0 << -253) & ~0;
        imageWidth = Integer.reverse(Integer.MIN_VALUE);
        ctorArgCount = (524288 >>> 178 | 524288 << ~178 + 1);
        imageType = (3 >>> 192 | 3 << -192);
        clearX = Integer.reverse(536870912);
        clearY = Integer.reverse(Integer.MIN_VALUE);
        clearWidth = (0 >>> 73 | 0 << ~73 + 1);
        // 536870912 is bit 29 alone, which reverses to bit 2, so clearHeight is 4.
        clearHeight = Integer.reverse(536870912);
        drawX = Long.reverse(-8904220318959628493L);
        drawY = Long.reverse(-6773413839565225984L);
        // 671088640 is 5 << 27; shifting right by 59 & 31 = 27 gives 5 and the left shift by 5
        // overflows to 0, so readyWhenPending is 5.
        readyWhenPending = (671088640 >>> 59 | 671088640 << -59) & ~0;
        // -1 reverses to -1, so masking with it in verify's error message leaves readyWhenPending
        // unchanged.
        encryptedTableSize = Integer.reverse(-1);
        decryptCache = Integer.reverse(0);
        decryptMode = Long.reverse(2769109915184697139L);
        wrapIndex = Long.reverse(2769109915184697139L);
        // 24576 is 6 << 12; shifting right by 236 & 31 = 12 gives 6 and the left shift by 20
        // overflows to 0, so resetIndex is 6.
        resetIndex = (24576 >>> 236 | 24576 << -236) & ~0;
        // Both shift distances reduce to 0 modulo 32, so codeBaseA is 6 | 6 = 6.
        codeBaseA = (6 >>> 192 | 6 << -192);
        // Both arrays get six slots, matching the six entries initStrings writes, and they must
        // exist before initStrings runs or its stores would fail with NullPointerException.
        captchas = new String[resetIndex];
        encryptedStrings = new String[codeBaseA];
        {
            // Runs last in class initialization; any failure is rethrown unchanged and so aborts
            // loading the class.
            initStrings();
        }
    }

    /**
     * linkString4 is called with index 0 and linkString5 with index 1, so the class name comes
     * from slot 0 and the method name from slot 1; cipherSeed is 0, so findClass receives an empty
     * String array.
     */
    public TitleSender2() throws NoSuchMethodException {
        Class clazz = ReflectUtils.findClass(linkString4(decryptCache, decryptMode), new String[cipherSeed]);

        // getConstructor throws NoSuchMethodException when the class has no public constructor
        // with exactly these five parameter types, and the exception leaves the constructor, so no
        // half-built sender is returned.
        PluginAccess = clazz.getConstructor(String.class, String.class, int.class, int.class, int.class);
        // getMethod searches public methods only, and its single parameter type must be the
        // looked-up class itself.
        sendTitleMethod = Player.class.getMethod(linkString5(decryptedCacheSize, encryptedTableSize2 ^ aliasSeparatorIndex), new Class[] { clazz });
    }

    @Override
    public void verify(Player player, String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        // Two empty texts mean no title: the current one is cleared and nothing is sent.
        if (title.isEmpty() && subtitle.isEmpty()) {
            forget(player);

            return;
        }

        // Here at most one side is empty; an empty title is replaced by the decrypted text of slot
        // 2.
        if (title.isEmpty()) {
            title = linkString0(aliasPrefixIndex, aliasPrefixKeyA ^ aliasPrefixKeyB);
        }

        // An empty subtitle is replaced by the decrypted text of slot 3.
        if (subtitle.isEmpty()) {
            subtitle = linkString1(codeSeedBits, loopStart ^ asyncFlag);
        }

        // ReflectiveOperationException also covers exceptions thrown inside the constructor or
        // method, and each is wrapped in a RuntimeException whose message joins slot 4, the
        // player's name and slot 5.
        try {
            Object packet = PluginAccess.newInstance(title, subtitle, fadeIn, stay, fadeOut);
            sendTitleMethod.invoke(player, packet);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(linkString2(clearHeight, drawX ^ drawY) + player.getName() + linkString3(readyWhenPending & encryptedTableSize, wrapIndex), e);
        }
    }

    @Override
    public void forget(Player player) {
        player.resetTitle();
    }

    // Fills the encrypted string table that a(int, long) decrypts on demand.
    private static void initStrings() {
        try {
            // The key is this field XOR a constant, and a XORs the same constant into each key it
            // receives.
            allOnesMask = -3679131486866655711L;
            long key = (allOnesMask ^ 0xefad5d5299b97afbL);
            // The transformation and key-factory names are built from byte arrays at run time;
            // getInstance throws if no provider supports them, and the outer catch rethrows that.
            Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte) (3 + (byte) 65), (byte) (45 + (byte) 24), (byte) (50 + (byte) 33), (byte) (22 + (byte) 25), (byte) (40 + (byte) 27), (byte) (39 + (byte) 27), (byte) (41 + (byte) 26), (byte) (17 + (byte) 30), 80, (byte) (62 + (byte) 13), (byte) (3 + (byte) 64), (byte) (69 + (byte) 14), (byte) (51 + (byte) 2), (byte) (56 + (byte) 24), (byte) (37 + (byte) 60), 100, (byte) (91 + (byte) 9), (byte) (79 + (byte) 26), (byte) (6 + (byte) 104), (byte) (44 + (byte) 59)}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, (byte) (32 + (byte) 51)}, StandardCharsets.UTF_8));
            // Packs the 64-bit key into eight bytes, most significant first: byte i is (key << 8i)
            // >>> 56. Example: key 0x0102030405060708 yields bytes 01, 02 and so on up to 08.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);

            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }

            // Decrypt mode with an IV of eight zero bytes.
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

            // With passes set to 1 the switch runs once, for pass 0, whose case writes all six
            // slots.
            for (int passes = 1, pass = 0; pass < passes; pass++) {
                switch (pass) {
                    case 0:
                        // Each slot receives the result of a helper decode call on a literal, and
                        // the slot order must match the indices computed in the static
                        // initializer.
                        encryptedStrings[0] = ErrorTextTable.decrypt("\u0524\u0538\u054d\u0535\u0548\u054d\u0521\u053b\u0529\u0542\u0506\u0510\u052b\u0525\u050a\u052b\u052b\u052d\u0524\u054f\u055a\u055c\u0548\u054f\u0539\u051f\u0535\u0553\u0532\u0530\u0531\u0553\u0523\u0521\u0564\u0564\u0548\u0566\u0538\u056d\u0549\u052c\u0554\u0539", (byte) 21, 69);
                        encryptedStrings[1] = EncodedTextM.decrypt("\u0500\u0526\u0549\u051e\u0505\u0507\u051b\u0508\u0540\u0531\u054d\u0522\u0536\u0525\u0536\u0532\u0522\u0528\u0536\u0547\u0536\u055d\u0524\u0525", (byte) 21, 69);
                        encryptedStrings[2] = ButtonText.decode("\u0112\u00d9\u0116\u00ed\u0106\u00f0\u00fe\u010a\u00e3\u00f5\u012a\u00f1", (byte) 21, 66);
                        encryptedStrings[3] = EncodedTextF.unscramble("\u045d\u0424\u0461\u0438\u0451\u043b\u0449\u0455\u042e\u0440\u0475\u043c", (byte) 21, 67);
                        encryptedStrings[4] = ErrorText.decode("\u0113\u00e1\u0102\u00f2\u0106\u0122\u00e3\u0101\u00e6\u0113\u0114\u0128\u011e\u0105\u0127\u0102\u0110\u0130\u0132\u0101\u012c\u00ee\u0123\u00f6\u00f3\u0119\u0135\u0133\u0132\u010b\u011c\u0101", (byte) 21, 66);
                        encryptedStrings[5] = ReasonMessages.unmask("\u00f9\u0114\u011a\u0117\u00f9\u0120\u00da\u00f8\u0123\u00e7\u012a\u00f1", (byte) 21, 65);

                        break;
                    case 1:
                        encryptedStrings[0] = EncodedTextH.decode("\u00fc\u0110\u0125\u010d\u0120\u0125\u00f9\u0113\u0101\u011a\u00de\u00e8\u0103\u00fd\u00e2\u0103\u0103\u0105\u00fc\u0127\u0132\u0134\u0120\u0127\u0111\u00f7\u010d\u012b\u010a\u0108\u0109\u012b\u0100\u0113\u0110\u012e\u0105\u0122\u0114\u0129\u0146\u0105\u0146\u0111", (byte) 21, 66);
                        encryptedStrings[1] = MessageBundleEight.decode("\u00d8\u00fe\u0121\u00f6\u00dd\u00df\u00f3\u00e0\u0118\u0109\u0122\u00eb\u0127\u012e\u012f\u011d\u0128\u010e\u012a\u00ed\u010a\u0125\u00fc\u00fd", (byte) 21, 66);
                        encryptedStrings[2] = CipherStrings.unmask("\u00f8\u010b\u010c\u00db\u00df\u0112\u0129\u010a\u00fe\u012b\u0116\u00f1", (byte) 21, 65);
                        encryptedStrings[3] = StringDecoderAlpha.decrypt("\u0501\u0544\u051e\u051b\u050c\u054c\u050d\u052a\u051d\u0505\u0534\u0519", (byte) 21, 69);
                        encryptedStrings[4] = HintText.reveal("\u045e\u042c\u044d\u043d\u0451\u046d\u042e\u044c\u0431\u045e\u045f\u0473\u0469\u0450\u0472\u044d\u045b\u047b\u047d\u044c\u0477\u043c\u0442\u044d\u0458\u0450\u0460\u0469\u045d\u0480\u0468\u0443\u044d\u0461\u0457\u048d\u0469\u0489\u048c\u0466\u0454\u044d\u045f\u045c", (byte) 21, 68);
                        encryptedStrings[5] = EncodedTextH.decrypt("\u0512\u0505\u0536\u0526\u0505\u053a\u054b\u054d\u050f\u0522\u0546\u0519", (byte) 21, 69);

                        break;
                    case 2:
                        encryptedStrings[0] = ErrorText.decrypt("\u053e\u0545\u0522\u054d\u0519\u0540\u0527\u0541\u0546\u050b\u051c\u0519", (byte) 21, 69);

                        break;
                    case 4:
                        encryptedStrings[0] = AlertText.unmask("\u010d\u0119\u00fe\u00e5\u00e5\u011b\u0107\u0109\u0126\u0119\u00fa\u010c\u0102\u0106\u00f8\u010b\u0103\u00ef\u0105\u00ed\u00ed\u0125\u00fc\u00fd", (byte) 21, 65);

                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable e) {
            // rethrow lets any Throwable, checked or not, leave without a throws clause.
            throw rethrow(e);
        }
    }

    // Bootstrap that binds each call site to the static string lookup a(int, long).
    private static Object c(MethodHandles.Lookup lookup, String str, MethodType methodType) {
        try {
            // Finds the static method by the name and descriptor built here, resolving types with
            // this class's loader, and asType adapts it to the type the caller asked for; str is
            // used only in the error message.
            return new MutableCallSite(lookup.findStatic(TitleSender2.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(EncodedTextL.unscramble("\u04d0\u04f2\u04f4\u04d4\u04f8\u0517\u050f\u0525\u0511\u04e0\u051e\u0514\u0522\u051c\u04e5\u050a\u052c\u052b\u0523\u0529\u0523\u04f8", (byte) 81, 67), TitleSender2.class.getClassLoader())).asType(methodType));
        } catch (Exception e) {
            // site wraps this RuntimeException in a BootstrapMethodError, which is a LinkageError,
            // so the calling linkStringN stores it and rethrows it on every later call.
            throw new RuntimeException(ReasonMessages.unscramble("\u050b\u0518\u0517\u04da\u051a\u0516\u0511\u051a\u0525\u0514\u04e1\u0514\u0522\u0529\u051f\u0519\u0527\u052d\u04e9\u0883\u0880\u0878\u087b\u0877\u087e\u0873\u0855\u087d\u0875\u04ff", (byte) 81, 67) + str + EncodedTextA.decode("\u015b", (byte) 81, 66) + methodType.toString(), e);
        }
    }

    // Decrypts the string at the given index once and caches it; found by name from c.
    private static String a(int seedIdx, long key) throws InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, InvalidAlgorithmParameterException {
        // The caller's key is XORed with 0x45 and the shared constant before it becomes key bytes.
        key = key ^ 0x45L ^ 0xefad5d5299b97afbL;
        // Only the first call for a slot decrypts; later calls return the cached text and ignore
        // key, so the key matters once per slot.
        if (captchas[seedIdx] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{(byte) (11 + (byte) 57), (byte) (7 + (byte) 62), (byte) (33 + (byte) 50), (byte) 47, (byte) (59 + (byte) 8), (byte) (19 + (byte) 47), (byte) (61 + (byte) 6), (byte) (33 + (byte) 14), 80, (byte) (35 + (byte) 40), (byte) (19 + (byte) 48), (byte) (77 + (byte) 6), (byte) (41 + (byte) 12), (byte) (24 + (byte) 56), (byte) (47 + (byte) 50), (byte) (22 + (byte) 78), (byte) (52 + (byte) 48), (byte) (32 + (byte) 73), (byte) (103 + (byte) 7), (byte) (15 + (byte) 88)}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (5 + (byte) 63), 69, 83}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Failure to obtain the cipher or key factory becomes an unchecked
                // RuntimeException, while crypto failures later in the method propagate as the
                // declared checked exceptions.
                throw new RuntimeException(DetailText.unmask("\u0112\u011f\u011e\u00e1\u0121\u011d\u0118\u0121\u012c\u011b\u00e8\u011b\u0129\u0130\u0126\u0120\u012e\u0134\u00f0\u048a\u0487\u047f\u0482\u047e\u0485\u047a\u045c\u0484\u047c", (byte) 24, 65));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);

            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }

            cipher.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The text is Base64-decoded, decrypted, then decoded as UTF-8; an index outside 0 to
            // 5 fails with ArrayIndexOutOfBoundsException.
            captchas[seedIdx] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[seedIdx])), StandardCharsets.UTF_8);
        }

        return captchas[seedIdx];
    }

    /**
     * The cast to T is erased, so the original throwable is thrown as is while the compiler treats
     * it as unchecked; the RuntimeException return type lets callers write throw rethrow(e).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable e) throws T {
        throw (T) e;
    }

    private static String linkString0(int index, long key) {
        // Slot 0 holds this helper's call site; the first call links it and later calls reuse it.
        TitleSender2.CallSiteLinker linked = (TitleSender2.CallSiteLinker) CallSiteLinker.cells.get(0);
        if (linked == null) {
            try {
                // site calls bootstrap c with this lookup, a name and the (int, long)String type,
                // and if another thread stored first, keep returns that thread's entry instead.
                linked = TitleSender2.CallSiteLinker.keep(0, TitleSender2.CallSiteLinker.site(linkHandle(), MethodHandles.lookup(), "\u3e80", linkedStringType()),
                        null);
            } catch (LinkageError error) {
                // The linkage failure is stored in the slot, so every later call rethrows the same
                // error instead of retrying.
                linked = CallSiteLinker.keep(0, null, error);
            }
        }

        try {
            // invokeExact needs the exact static type (int, long)String, which the cast and the
            // int and long arguments supply; any mismatch throws WrongMethodTypeException.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            // pass rethrows whatever a throws, including its checked crypto exceptions, unchanged.
            throw TitleSender2.CallSiteLinker.pass(thrown);
        }
    }

    private static MethodHandle linkHandle() {
        // Slot 1 caches the MethodHandle for bootstrap c, shared by all six string helpers.
        TitleSender2.CallSiteLinker linked = (TitleSender2.CallSiteLinker) CallSiteLinker.cells.get(1);
        if (linked == null) {
            try {
                linked = TitleSender2.CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(TitleSender2.class, "c", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // failure turns the reflective exception into a LinkageError so it can be stored
                // like one.
                linked = TitleSender2.CallSiteLinker.keep(1, null, CallSiteLinker.failure(error));
            } catch (LinkageError error) {
                linked = TitleSender2.CallSiteLinker.keep(1, null, error);
            }
        }

        // get throws the stored error instead of returning when linking failed.
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // Must match c's signature exactly, or findStatic throws NoSuchMethodException.
        Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType linkedStringType() {
        // Matches the parameters and result of a and the call shape of every invokeExact in the
        // linkString helpers.
        Class[] parameters = new Class[]{int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String linkString1(int index, long key) {
        // Same scheme as linkString0, using slot 2.
        TitleSender2.CallSiteLinker linked = (TitleSender2.CallSiteLinker) CallSiteLinker.cells.get(2);
        if (linked == null) {
            try {
                linked = TitleSender2.CallSiteLinker.keep(2, TitleSender2.CallSiteLinker.site(linkHandle(), MethodHandles.lookup(), "\u3e83", linkedStringType()),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(2, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw TitleSender2.CallSiteLinker.pass(thrown);
        }
    }

    private static String linkString2(int index, long key) {
        // Same scheme, using slot 3.
        TitleSender2.CallSiteLinker linked = (TitleSender2.CallSiteLinker) CallSiteLinker.cells.get(3);
        if (linked == null) {
            try {
                linked = TitleSender2.CallSiteLinker.keep(3, TitleSender2.CallSiteLinker.site(linkHandle(), MethodHandles.lookup(), "\u3e86", linkedStringType()),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(3, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw TitleSender2.CallSiteLinker.pass(thrown);
        }
    }

    private static String linkString3(int index, long key) {
        // Same scheme, using slot 4.
        TitleSender2.CallSiteLinker linked = (TitleSender2.CallSiteLinker) CallSiteLinker.cells.get(4);
        if (linked == null) {
            try {
                linked = TitleSender2.CallSiteLinker.keep(4, TitleSender2.CallSiteLinker.site(linkHandle(), MethodHandles.lookup(), "\u3e89", linkedStringType()),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(4, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw TitleSender2.CallSiteLinker.pass(thrown);
        }
    }

    private static String linkString4(int index, long key) {
        // Slot 5 passes the same name string as linkString0 but gets its own call site, because
        // the slot differs.
        TitleSender2.CallSiteLinker linked = (TitleSender2.CallSiteLinker) CallSiteLinker.cells.get(5);
        if (linked == null) {
            try {
                linked = TitleSender2.CallSiteLinker.keep(5, TitleSender2.CallSiteLinker.site(linkHandle(), MethodHandles.lookup(), "\u3e80", linkedStringType()),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(5, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw TitleSender2.CallSiteLinker.pass(thrown);
        }
    }

    private static String linkString5(int index, long key) {
        // Slot 6 passes the same name string as linkString1.
        TitleSender2.CallSiteLinker linked = (TitleSender2.CallSiteLinker) CallSiteLinker.cells.get(6);
        if (linked == null) {
            try {
                linked = TitleSender2.CallSiteLinker.keep(6, TitleSender2.CallSiteLinker.site(linkHandle(), MethodHandles.lookup(), "\u3e83", linkedStringType()),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(6, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw TitleSender2.CallSiteLinker.pass(thrown);
        }
    }


    /**
     * Holds the outcome of linking one slot: either a value, a CallSite or MethodHandle, or the
     * LinkageError raised while producing it.
     */
    private static final class CallSiteLinker {
        /**
         * Seven slots: 0 and 2 to 6 for the string helpers, 1 for the bootstrap handle.
         */
        static final AtomicReferenceArray<TitleSender2.CallSiteLinker> cells = new AtomicReferenceArray(7);
        final Object value;
        final LinkageError error;

        CallSiteLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static TitleSender2.CallSiteLinker keep(int index, Object value, LinkageError error) {
            // compareAndSet from null makes the first stored entry final, and threads that lose a
            // race read back the winner's entry, so all threads share one value per slot.
            cells.compareAndSet(index, null, new TitleSender2.CallSiteLinker(value, error));
            return (TitleSender2.CallSiteLinker) cells.get(index);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        /**
         * args are the lookup, the call-site name and the expected MethodType, in that order, and
         * the result must be a CallSite whose target type equals args[2].
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return result;
                }
            } catch (Error error) {
                // Errors pass through unchanged; any other throwable, such as the RuntimeException
                // from c, is wrapped in BootstrapMethodError so callers catching LinkageError
                // receive it.
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                // Accepts only a bootstrap that takes at least two parameters, the first being a
                // Lookup; identity on the Class in args[2] casts the bootstrap's result to that
                // type.
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class) args[2]).invoke(bootstrap.invokeWithArguments(args));
                } else {
                    throw new BootstrapMethodError();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException exception) {
            // A LinkageError cause is returned as is; otherwise the exception's type picks the
            // matching Error, defaulting to IncompatibleClassChangeError.
            if (exception.getCause() instanceof LinkageError) {
                return (LinkageError) exception.getCause();
            } else {
                LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
                if (exception instanceof IllegalAccessException) {
                    error = new IllegalAccessError(exception.getMessage());
                }

                if (exception instanceof NoSuchMethodException) {
                    error = new NoSuchMethodError(exception.getMessage());
                }

                if (exception instanceof NoSuchFieldException) {
                    error = new NoSuchFieldError(exception.getMessage());
                }

                // The new error's cause is the original cause, or the exception itself when it had
                // none.
                error.initCause(exception.getCause() == null ? exception : exception.getCause());
                return (LinkageError) error;
            }
        }

        /**
         * Uses the same erased-cast rethrow as rethrow; the helpers call it after invokeExact
         * fails.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
