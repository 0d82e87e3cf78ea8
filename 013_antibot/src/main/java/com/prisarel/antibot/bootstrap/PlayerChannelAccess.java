/*
 * Looks up, once during class initialization, a method on a player implementation class and a
 * Channel-typed field on a second class, then uses the two in getChannel to fetch a player's Netty
 * channel by reflection. The strings handed to the class, method and field lookups, and the
 * exception messages, are kept as Base64 ciphertext in encodedStrings and decrypted on demand by
 * a. Each decodeSite method reaches a through its own MutableCallSite, built on first use by the
 * bootstrap method c. CallSiteLinkage keeps every linked site, or the LinkageError that stopped
 * it, in a shared atomic array, so each slot holds one outcome for the life of the class. The
 * static initializer must fill encodedStrings before any decodeSite call, because a reads that
 * array.
 */
package com.prisarel.antibot.bootstrap;

import com.prisarel.antibot.StringDecoderC;
import com.prisarel.antibot.ReflectionProbe;
import com.prisarel.antibot.StringDecoderJ;
import com.prisarel.antibot.StringDecoderD;
import com.prisarel.antibot.StringDecoderG;
import com.prisarel.antibot.CipherStrings;
import com.prisarel.antibot.ReflectionUtil;
import com.prisarel.antibot.StringDecoderE2;
import com.prisarel.antibot.StringDecryptorH;
import com.prisarel.antibot.StringDecoderC2;
import com.prisarel.antibot.StringDecoderA;
import com.prisarel.antibot.StringDecoderH;
import com.prisarel.antibot.StringDecoderA2;
import com.prisarel.antibot.StringDecoderB3;
import com.prisarel.antibot.StringCipher2;
import com.prisarel.antibot.StringDecoderA3;
import com.prisarel.antibot.CaseTextDecoderC;
import com.prisarel.antibot.StringDecoderF3;
import com.prisarel.antibot.StringDecoderA4;
import com.velocitypowered.api.proxy.Player;

import io.netty.channel.Channel;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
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

/**
 * Reflection helper that reads the Netty {@link Channel} behind a Velocity {@link Player}.
 *
 * <p>A method of the player's implementation class returns a connection object, and a
 * {@link Channel}-typed field of that object's class holds the channel. Both are resolved once
 * in the static initializer.
 */
public class PlayerChannelAccess {
    /**
     * Like every siteN key, this value reaches a as its j parameter, and a mixes it with further
     * constants to build the cipher key.
     */
    private static long site4Key;
    private static int site2Index;
    /**
     * Assigned inside initEncodedStrings, not in the static block, so it holds its value only
     * after that method has run.
     */
    private static long keySeed;
    /**
     * Sets the length of the String array passed as the second argument to the player class
     * lookup; it is zero, so that lookup receives an empty array.
     */
    private static int playerClassAliasCount;
    private static long site7Key;
    /**
     * Same role as playerClassAliasCount for the second class lookup; zero, so an empty array is
     * passed.
     */
    private static int holderClassAliasCount;
    /**
     * Third argument to findFieldOfType; set to zero in the static block.
     */
    private static int channelFieldIndex;
    /**
     * Holds Base64 ciphertexts written by initEncodedStrings; a decrypts slot i into slot i of
     * decodedStrings, so the two arrays share indices.
     */
    private static String[] encodedStrings;
    private static int site9Mask;
    /**
     * Each siteNIndex picks the slot that a decrypts for decodeSiteN, and each siteNKey becomes
     * a's key argument j, XORed first with siteNKeyMask where the caller does so.
     */
    private static int site0Index;
    /**
     * Integer.reverse(0) is 0, so getChannel passes an empty argument array to Method.invoke.
     */
    private static int invokeArgCount = Integer.reverse(0);
    private static long site8KeyMask;
    private static long site3KeyMask;
    private static long site3Key;
    private static int decodedStringsSize;
    private static long site9Key;
    private static int site4Index;
    private static long site1Key;
    private static long site6Key;
    private static int site0Mask;
    private static long site6KeyMask;
    private static int site8Index;
    private static int site1Index;
    /**
     * Resolved on the class found for the player; getChannel invokes it on the player to get the
     * object whose channelField holds the Channel.
     */
    private static final Method playerGetChannelMethod;
    /**
     * Read from the object returned by playerGetChannelMethod; it is never null once class
     * initialization has finished.
     */
    private static final Field channelField;
    private static int encodedStringsSize;
    private static int site9Index = Integer.reverse(0);
    private static int site5Index;
    private static long site5KeyMask;
    private static long site0Key;
    /**
     * Zero, so the parameter-type array given to findMethod is empty, which fits getChannel
     * invoking the method with no arguments.
     */
    private static int methodParamCount;
    private static long site8Key;
    private static long site2Key;
    private static int site3Index;
    private static long site5Key;
    private static int site6Index;
    /**
     * Cache of decrypted strings; a null slot means a has not yet decrypted that index.
     */
    private static String[] decodedStrings;
    private static int site7Index;
    private static long site7KeyMask;
    private static long site2KeyMask;

    static {
        // The form x >>> n | x << -n rotates x right by n bits, because Java masks int shift
        // counts to five bits. Rotating -1 by any amount gives -1, so site9Mask is all ones and
        // the AND in getChannel leaves site9Index unchanged.
        site9Mask = -1 >>> 91 | -1 << -91;
        site9Key = Long.reverse(7983899826343491968L);
        // The same rotate pattern, written with ~n + 1 for -n, sizes the two string arrays. Both
        // arrays are allocated further down, before initEncodedStrings and a use them.
        decodedStringsSize = (1310720 >>> 17 | 1310720 << ~17 + 1) & ~0;
        encodedStringsSize = (40960 >>> 172 | 40960 << ~172 + 1) & ~0;
        site0Index = Integer.reverse(Integer.MIN_VALUE);
        // Also a rotation of -1, so this mask is all ones and site0Index & site0Mask equals
        // site0Index.
        site0Mask = -1 >>> 135 | -1 << ~135 + 1;
        site0Key = Long.reverse(7983899826343491968L);
        site1Index = 128 >>> 230 | 128 << ~230 + 1;
        site1Key = Long.reverse(7983899826343491968L);
        playerClassAliasCount = Integer.reverse(0);
        site2Index = Integer.reverse(-1073741824);
        // Sites 2, 3 and 5 to 8 pass key ^ mask, while sites 0, 1, 4 and 9 pass the raw key.
        // Either way the result arrives at a as j.
        site2Key = Long.reverse(3372213807916104064L);
        site2KeyMask = Long.reverse(4611686018427387904L);
        holderClassAliasCount = 0 >>> 56 | 0 << ~56 + 1;
        site3Index = 1024 >>> 136 | 1024 << ~136 + 1;
        site3Key = Long.reverse(3372213807916104064L);
        site3KeyMask = Long.reverse(4611686018427387904L);
        site4Index = Integer.reverse(-1610612736);
        site4Key = Long.reverse(7983899826343491968L);
        site5Index = Integer.reverse(1610612736);
        site5Key = Long.reverse(3372213807916104064L);
        site5KeyMask = Long.reverse(4611686018427387904L);
        site6Index = Integer.reverse(-536870912);
        site6Key = Long.reverse(3372213807916104064L);
        site6KeyMask = Long.reverse(4611686018427387904L);
        methodParamCount = (0 >>> 99 | 0 << ~99 + 1) & ~0;
        site7Index = Integer.reverse(268435456);
        site7Key = Long.reverse(3372213807916104064L);
        site7KeyMask = Long.reverse(4611686018427387904L);
        channelFieldIndex = 0 >>> 192 | 0 << ~192 + 1;
        site8Index = 589824 >>> 240 | 589824 << ~240 + 1;
        site8Key = Long.reverse(3372213807916104064L);
        site8KeyMask = Long.reverse(4611686018427387904L);
        // Both arrays must exist before initEncodedStrings writes ciphertexts and before any
        // decodeSite call reaches a, which reads and writes them. Moving these lines below either
        // call ends class initialization with a NullPointerException.
        decodedStrings = new String[decodedStringsSize];
        encodedStrings = new String[encodedStringsSize];
        // Must run before the decodeSite calls below: a decrypts whatever encodedStrings holds at
        // its index, and a null slot fails inside Base64 decoding.
        initEncodedStrings();
        // The first decodeSite call also fills cell 1 with the bootstrap handle, which every later
        // site reuses. It fills this site's decodedStrings slot as well.
        decodeSite0(site0Index & site0Mask, site0Key);
        // The decrypted string from site 1 goes to the class lookup together with an empty String
        // array. A null result is not rejected here but by the check below.
        Class<?> playerClass = ReflectionProbe.findFirstClass(
                decodeSite1(site1Index, site1Key),
                new String[playerClassAliasCount]);
        Class<?> channelHolderClass = ReflectionProbe.findFirstClass(
                decodeSite2(site2Index, site2Key ^ site2KeyMask),
                new String[holderClassAliasCount]);
        decodeSite3(site3Index, site3Key ^ site3KeyMask);
        // An IllegalArgumentException thrown here aborts class initialization. The first use of
        // the class then fails with ExceptionInInitializerError and later uses with
        // NoClassDefFoundError, so getChannel can never run with a null method or field.
        if (playerClass == null) {
            throw new IllegalArgumentException(decodeSite4(site4Index, site4Key));
        }
        if (channelHolderClass == null) {
            throw new IllegalArgumentException(decodeSite5(site5Index, site5Key ^ site5KeyMask));
        }
        // An empty Class array is passed as the parameter types, which matches getChannel invoking
        // the method with no arguments.
        playerGetChannelMethod = ReflectionUtil.findMethod(playerClass,
                decodeSite6(site6Index, site6Key ^ site6KeyMask),
                new Class[methodParamCount]);
        if (playerGetChannelMethod == null) {
            throw new IllegalArgumentException(decodeSite7(site7Index, site7Key ^ site7KeyMask));
        }
        // Asks the lookup for a field of type Channel on the second class, with zero as the third
        // argument. The null check below is the only validation the result gets before getChannel
        // uses it.
        channelField = ReflectionUtil.findFieldOfType(channelHolderClass, Channel.class,
                channelFieldIndex);
        if (channelField == null) {
            throw new IllegalArgumentException(decodeSite8(site8Index, site8Key ^ site8KeyMask));
        }
    }

    // Bootstrap for the string call sites: links each one to the decrypting method "a".
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // The name argument plays no part in linking: every site gets a handle to the same
            // static method, looked up with a descriptor parsed through this class's loader.
            // asType adapts that handle to the requested type, so the target-type check in
            // CallSiteLinkage.site passes.
            return new MutableCallSite(lookup.findStatic(PlayerChannelAccess.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(
                            StringDecoderC2.D(
                                    "\u0482\u04a4\u04a6\u0486\u04aa\u04c9\u04c1\u04d7\u04c3\u0492\u04d0\u04c6\u04d4\u04ce\u0497\u04bc\u04de\u04dd\u04d5\u04db\u04d5\u04aa",
                                    (byte) 55, 68),
                            PlayerChannelAccess.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // Any lookup failure becomes a RuntimeException whose message includes the requested
            // site name and type; this message is the only place the name is used.
            throw new RuntimeException(StringDecoderG.C(
                    "\u04bd\u04ca\u04c9\u048c\u04cc\u04c8\u04c3\u04cc\u04d7\u04c6\u0493\u04c6\u04d4\u04db\u04d1\u04cb\u04d9\u04df\u049b\u04cf\u04dd\u04de\u04e4\u04e4\u04e6\u04e5\u04d5\u04e5\u04a5\u082e\u0841\u0833\u0841\u0835\u0840\u0818\u0830\u0825\u083d\u0848\u083f\u0845\u0844\u084b\u04c0",
                    (byte) 55, 67) + name
                    + StringDecryptorH.A("\u0127", (byte) 55, 65) + type.toString(), e);
        }
    }

    /**
     * Fills encodedStrings from the values returned by the helper calls, keyed by slot index. Any
     * throwable, checked or not, is rethrown unchanged through rethrow, so a failure here aborts
     * class initialization.
     */
    private static void initEncodedStrings() {
        try {
            keySeed = 116392062856803188L;
            long key = keySeed ^ 0xe6adb5f2f85e7c74L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{68, (byte) (31 + 38), (byte) (60 + 23),
                    (byte) (11 + 36), (byte) (29 + 38), (byte) (44 + 22), (byte) (49 + 18), (byte) (28 + 19),
                    (byte) (66 + 14), (byte) (15 + 60), (byte) (23 + 44), (byte) (49 + 34), (byte) (20 + 33),
                    (byte) (9 + 71), 97, (byte) (60 + 40), (byte) (88 + 12), (byte) (57 + 48), (byte) (87 + 23),
                    (byte) (77 + 26)}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, (byte) (27 + 42), 83},
                    StandardCharsets.UTF_8));
            // bArr receives the derived key in big-endian order, split the same way as keyBytes in
            // a.
            byte[] bArr = new byte[8];
            bArr[0] = (byte) (int) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                bArr[i] = (byte) (int) (key << i * 8 >>> 56);
            }
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(bArr)), new IvParameterSpec(new byte[8]));
            // caseCount is one, so the loop runs once with caseIndex 0, and the switch takes case
            // 0.
            int caseCount = 1;
            for (int caseIndex = 0; caseIndex < caseCount; caseIndex++) {
                switch (caseIndex) {
                    case 0:
                        // Each slot written here is read back by a at the same index a decodeSite
                        // call passes as i. Moving a value to another slot changes which text that
                        // site returns.
                        encodedStrings[0] = StringDecoderH.A("\u0162\u0196\u0184\u0190\u0186\u0175\u015e\u019a\u019f\u01a4\u0199\u018d\u017b\u0160\u0184\u01a8\u015c\u0161\u0175\u0179\u0199\u0181\u01a2\u0180\u0168\u0185\u0185\u01b0\u01af\u018d\u0188\u0178\u01a5\u01b7\u01b3\u018f\u01ab\u01bb\u01c1\u01b2\u018f\u019b\u0190\u0189",
                                (byte) 81, 65);
                        encodedStrings[1] = StringDecoderD.A("\u018f\u0175\u0153\u0170\u0197\u019e\u0191\u0172\u0172\u0159\u017a\u017f\u019d\u0195\u015a\u017e\u019f\u01a2\u0196\u0169\u017f\u01b0\u0199\u0182\u01ac\u01ae\u0183\u01a4\u01a7\u0183\u01a0\u0177\u018c\u01ac\u018a\u01b9\u01b6\u0194\u01b2\u019c\u01ab\u01bc\u019c\u0189",
                                (byte) 81, 65);
                        encodedStrings[2] = StringDecoderA.C("\u0516\u04fc\u04da\u04f7\u051e\u0525\u0518\u04f9\u04f9\u04e0\u0501\u0506\u0524\u051c\u04e1\u0505\u0526\u0529\u051d\u04f0\u0506\u0537\u0520\u0509\u0533\u0535\u050a\u052b\u052e\u050a\u0527\u04fe\u04f3\u0521\u0516\u0513\u053b\u0543\u0535\u0500\u053b\u0501\u0504\u0536\u0518\u0508\u052a\u0539\u053a\u0533\u0524\u052a\u054c\u0522\u052e\u0538\u0543\u0539\u0524\u0553\u0553\u053c\u0547\u0540\u0529\u052b\u055f\u0520\u0546\u0550\u055d\u055f\u0546\u0555\u0569\u0528\u055f\u0537\u056b\u0560\u0565\u0547\u0566\u0561\u052b\u053e\u053b\u053c",
                                (byte) 81, 67);
                        encodedStrings[3] = StringDecoderA2.C("\u0516\u04fc\u04da\u04f7\u051e\u0525\u0518\u04f9\u04f9\u04e0\u0501\u0506\u0524\u051c\u04e1\u0505\u0526\u0529\u051d\u04f0\u0506\u0537\u0520\u0509\u0533\u0535\u050a\u052b\u052e\u050a\u0527\u04fe\u04f3\u0521\u0516\u0513\u053b\u0543\u0535\u0500\u053b\u0501\u0503\u0505\u0545\u051d\u0524\u054a\u0550\u0504\u0522\u0520\u0510\u0546\u0522\u052b\u0518\u053b\u0531\u052c\u054a\u0555\u052b\u0561\u052e\u051e\u0521\u054c\u051c\u0524\u0532\u0543\u0560\u053d\u0554\u053c\u0558\u054d\u0568\u0550\u0541\u0569\u053c\u053f\u0571\u054e\u053b\u053c",
                                (byte) 81, 67);
                        encodedStrings[4] = StringCipher2.B("\u0162\u0196\u0184\u0190\u0186\u0175\u015e\u019a\u019f\u01a4\u0198\u015c\u0186\u0176\u0176\u0187\u019b\u0187\u0194\u0165\u0176\u0161\u0188\u0181\u01ab\u01a6\u016f\u018d\u0175\u01b4\u0189\u0175\u017a\u018f\u0184\u0194\u0197\u01a7\u01b3\u0181\u0195\u018e\u01a4\u0189",
                                (byte) 81, 66);
                        encodedStrings[5] = CipherStrings.E("\u054e\u0582\u0570\u057c\u0572\u0561\u054a\u0586\u058b\u0590\u0584\u0548\u0572\u0562\u0562\u0573\u0587\u0573\u0580\u0551\u0562\u054d\u0574\u056d\u0597\u0592\u055b\u0579\u0561\u05a0\u0575\u0561\u0580\u0563\u057c\u05a4\u0572\u0598\u056a\u05aa\u0580\u05ad\u057f\u0569\u058a\u05a7\u0574\u0586\u0593\u05b1\u0589\u05b6\u05b0\u05b2\u0587\u0589\u05b9\u057b\u0579\u05bc\u059f\u05b2\u0590\u057c\u05b9\u0584\u0597\u0599\u0586\u059e\u0585\u0598\u05a5\u0588\u0588\u05c3\u05cd\u05ae\u05a9\u05d3\u05aa\u05b1\u058f\u0593\u0596\u05d9\u05a0\u05a1",
                                (byte) 81, 69);
                        encodedStrings[6] = StringDecoderC.E("\u054e\u0582\u0570\u057c\u0572\u0561\u054a\u0586\u058b\u0590\u0584\u0548\u0572\u0562\u0562\u0573\u0587\u0573\u0580\u0551\u0562\u054d\u0574\u056d\u0597\u0592\u055b\u0579\u0561\u05a0\u0575\u0561\u0580\u0563\u057c\u05a4\u0572\u0598\u056a\u05aa\u0580\u05ad\u057f\u059c\u057c\u057d\u05a9\u058b\u05a9\u05aa\u0593\u0593\u0585\u057a\u058a\u057c\u0593\u059b\u0578\u0596\u05b8\u05a4\u05c3\u05c2\u05be\u0594\u05b2\u05c8\u05c3\u058a\u05be\u05a3\u058d\u05b9\u05ac\u0595",
                                (byte) 81, 69);
                        encodedStrings[7] = StringDecoderH.D("\u04f2\u04f5\u04f8\u050e\u04ed\u04f1\u0511\u051c\u0513\u04e8\u0521\u052a\u051f\u0506\u0501\u051f\u0532\u051c\u0514\u04e6\u04fd\u04fe\u04fb\u04fc",
                                (byte) 81, 68);
                        encodedStrings[8] = StringDecoderJ.A("\u0162\u0196\u0184\u0190\u0186\u0175\u015e\u019a\u019f\u01a4\u0198\u015c\u0186\u0176\u0176\u0187\u019b\u0187\u0194\u0165\u0176\u01b0\u016f\u018f\u0192\u0171\u016e\u019e\u01a1\u01b7\u01af\u01a2\u01aa\u01b2\u0174\u0189\u01a9\u0197\u0199\u01ac\u01b7\u019a\u018c\u01a5\u01c7\u0195\u01b2\u01c1\u01a2\u01b9\u0189\u01ce\u01bc\u01bf\u019a\u01d0\u01ae\u01b0\u01a8\u0193\u01d7\u01a8\u01d4\u01aa\u01ba\u01a9\u0194\u0193\u01b9\u01db\u01da\u01b8\u01db\u01bb\u01ae\u01db\u01db\u0199\u01b0\u01b2\u01b9\u01d4\u01e1\u019f\u01aa\u01ec\u01d1\u01d9\u01ae\u01f2\u01d3\u01c9\u01d4\u01e6\u01f2\u01f6\u01f2\u01e4\u01fc\u01f3\u01fe\u01ea\u01f0\u01be\u01f8\u0201\u01dc\u01c9",
                                (byte) 81, 65);
                        encodedStrings[9] = StringDecoderE2.B("\u0162\u0196\u0184\u0190\u0186\u0175\u015e\u019a\u019f\u01a4\u0198\u015c\u0186\u0176\u0176\u0187\u019b\u0187\u0194\u0165\u0176\u01af\u0189\u018f\u018f\u0193\u0188\u01a0\u0188\u0186\u01b1\u0192\u018d\u01a3\u01ba\u01ae\u01bd\u0190\u018d\u01aa\u01a3\u0179\u01ae\u0198\u0198\u017e\u0185\u0191\u01bf\u01bf\u01a4\u01aa\u01c7\u01a6\u018b\u01b1\u018d\u01bf\u01ab\u0193\u01a8\u01d7\u01ca\u01b4\u018c\u01d4\u01d5\u01c9\u01b5\u01aa\u01aa\u01c2\u01d5\u01ad\u01c0\u01df\u01c4\u01d0\u01e8\u01b7\u01c7\u01ba\u01bf\u01a8\u01ad\u01dc\u01f1\u01d0\u01ab\u01be\u01d2\u01ed\u01ce\u01e5\u01b0\u01b2",
                                (byte) 81, 66);
                        break;

                    case 1:
                        encodedStrings[0] = StringCipher2.D("\u04e9\u051d\u050b\u0517\u050d\u04fc\u04e5\u0521\u0526\u052b\u0520\u0514\u0502\u04e7\u050b\u052f\u04e3\u04e8\u04fc\u0500\u0520\u0508\u0529\u0507\u04ef\u050c\u050c\u0537\u0536\u0514\u050f\u04ff\u04f3\u051f\u0519\u050f\u053d\u0545\u0526\u0525\u0500\u053d\u0526\u0526\u053f\u050b\u053a\u0502\u050f\u052a\u054e\u051d\u054c\u0544\u051b\u051c",
                                (byte) 81, 68);
                        encodedStrings[1] = CipherStrings.E("\u057b\u0561\u053f\u055c\u0583\u058a\u057d\u055e\u055e\u0545\u0566\u056b\u0589\u0581\u0546\u056a\u058b\u058e\u0582\u0555\u056b\u059c\u0585\u056e\u0598\u059a\u056f\u0590\u0593\u056f\u058c\u0563\u0592\u0587\u0594\u057a\u0565\u0581\u05a7\u0582\u05a0\u05aa\u05aa\u0575",
                                (byte) 81, 69);
                        encodedStrings[2] = StringDecoderA2.F("\u057b\u0561\u053f\u055c\u0583\u058a\u057d\u055e\u055e\u0545\u0566\u056b\u0589\u0581\u0546\u056a\u058b\u058e\u0582\u0555\u056b\u059c\u0585\u056e\u0598\u059a\u056f\u0590\u0593\u056f\u058c\u0563\u0558\u0586\u057b\u0578\u05a0\u05a8\u059a\u0565\u05a0\u0566\u0569\u059b\u057d\u056d\u058f\u059e\u059f\u0598\u0589\u058f\u05b1\u0587\u0593\u059d\u05a8\u059e\u0589\u05b8\u05b8\u05a1\u05ac\u05a5\u058e\u0590\u05c4\u0585\u05ab\u05b5\u05c2\u05c4\u05ab\u05ba\u05d0\u05a7\u05c5\u05cc\u05aa\u05d6\u05af\u0589\u05c9\u05cb\u05c8\u05c9\u05a0\u05a1",
                                (byte) 81, 70);
                        encodedStrings[3] = StringDecoderC.F("\u057b\u0561\u053f\u055c\u0583\u058a\u057d\u055e\u055e\u0545\u0566\u056b\u0589\u0581\u0546\u056a\u058b\u058e\u0582\u0555\u056b\u059c\u0585\u056e\u0598\u059a\u056f\u0590\u0593\u056f\u058c\u0563\u0558\u0586\u057b\u0578\u05a0\u05a8\u059a\u0565\u05a0\u0566\u0568\u056a\u05aa\u0582\u0589\u05af\u05b5\u0569\u0587\u0585\u0575\u05ab\u0587\u0590\u057d\u05a0\u0596\u0591\u05af\u05ba\u0590\u05c6\u0593\u0583\u0586\u05b1\u0581\u0589\u0597\u05a8\u05c5\u05a2\u05b1\u05c0\u05a3\u05bb\u059f\u05ac\u058f\u05a6\u05b0\u05c9\u05d4\u05b3\u05a0\u05a1",
                                (byte) 81, 70);
                        encodedStrings[4] = StringDecoderA2.E("\u054e\u0582\u0570\u057c\u0572\u0561\u054a\u0586\u058b\u0590\u0584\u0548\u0572\u0562\u0562\u0573\u0587\u0573\u0580\u0551\u0562\u054d\u0574\u056d\u0597\u0592\u055b\u0579\u0561\u05a0\u0575\u0561\u057a\u0576\u0574\u0583\u057f\u0582\u05a9\u0575\u05a4\u0566\u058c\u0575",
                                (byte) 81, 69);
                        encodedStrings[5] = CaseTextDecoderC.E("\u054e\u0582\u0570\u057c\u0572\u0561\u054a\u0586\u058b\u0590\u0584\u0548\u0572\u0562\u0562\u0573\u0587\u0573\u0580\u0551\u0562\u054d\u0574\u056d\u0597\u0592\u055b\u0579\u0561\u05a0\u0575\u0561\u0580\u0563\u057c\u05a4\u0572\u0598\u056a\u05aa\u0580\u05ad\u057f\u0569\u058a\u05a7\u0574\u0586\u0593\u05b1\u0589\u05b6\u05b0\u05b2\u0587\u0589\u05b9\u057b\u0579\u05bc\u059f\u05b2\u0590\u057c\u05b9\u0584\u0597\u0599\u0586\u059e\u0585\u0598\u05a5\u0588\u058a\u05cf\u05a0\u05c7\u05c9\u05aa\u05b2\u05d8\u05ab\u0591\u0599\u05b3\u05a0\u05a1",
                                (byte) 81, 69);
                        encodedStrings[6] = StringCipher2.E("\u054e\u0582\u0570\u057c\u0572\u0561\u054a\u0586\u058b\u0590\u0584\u0548\u0572\u0562\u0562\u0573\u0587\u0573\u0580\u0551\u0562\u054d\u0574\u056d\u0597\u0592\u055b\u0579\u0561\u05a0\u0575\u0561\u0580\u0563\u057c\u05a4\u0572\u0598\u056a\u05aa\u0580\u05ad\u057f\u059c\u057c\u057d\u05a9\u058b\u05a9\u05aa\u0593\u0593\u0585\u057a\u058a\u057c\u0593\u059b\u0578\u0596\u05b8\u05a4\u05c3\u05c2\u05a2\u0582\u0583\u05a5\u05b6\u0587\u05bc\u05aa\u05b9\u0581\u058b\u05cc\u0590\u05ce\u058b\u05ae\u05ae\u058f\u05a6\u05ce\u0592\u05b3\u05a0\u05a1",
                                (byte) 81, 69);
                        encodedStrings[7] = StringDecoderD.C("\u04f2\u04f5\u04f8\u050e\u04ed\u04f1\u0511\u051c\u0513\u04e8\u0523\u0501\u052e\u0505\u051e\u0523\u0532\u051d\u04e5\u0521\u04ef\u0522\u0500\u0504\u0506\u04f6\u051c\u0530\u0509\u0537\u053b\u050a",
                                (byte) 81, 67);
                        encodedStrings[8] = StringDecoderA4.F("\u054e\u0582\u0570\u057c\u0572\u0561\u054a\u0586\u058b\u0590\u0584\u0548\u0572\u0562\u0562\u0573\u0587\u0573\u0580\u0551\u0562\u059c\u055b\u057b\u057e\u055d\u055a\u058a\u058d\u05a3\u059b\u058e\u0596\u059e\u0560\u0575\u0595\u0583\u0585\u0598\u05a3\u0586\u0578\u0591\u05b3\u0581\u059e\u05ad\u058e\u05a5\u0575\u05ba\u05a8\u05ab\u0586\u05bc\u059a\u059c\u0594\u057f\u05c3\u0594\u05c0\u0596\u05a6\u0595\u0580\u057f\u05a5\u05c7\u05c6\u05a4\u05c7\u05a7\u059a\u05c7\u05c7\u0585\u059c\u059e\u05a5\u05c0\u05cd\u058b\u0596\u05d8\u05bd\u05c5\u059a\u05de\u05bf\u05b5\u05c0\u05d2\u05de\u05e2\u05d4\u05db\u05ba\u05be\u05a0\u05c0\u05ea\u05e3\u05c4\u05ad\u05d0\u05b5",
                                (byte) 81, 70);
                        encodedStrings[9] = StringDecoderF3.A("\u0162\u0196\u0184\u0190\u0186\u0175\u015e\u019a\u019f\u01a4\u0198\u015c\u0186\u0176\u0176\u0187\u019b\u0187\u0194\u0165\u0176\u01af\u0189\u018f\u018f\u0193\u0188\u01a0\u0188\u0186\u01b1\u0192\u018d\u01a3\u01ba\u01ae\u01bd\u0190\u018d\u01aa\u01a3\u0179\u01ae\u0198\u0198\u017e\u0185\u0191\u01bf\u01bf\u01a4\u01aa\u01c7\u01a6\u018b\u01b1\u018d\u01bf\u01ab\u0193\u01a8\u01d7\u01ca\u01b4\u018c\u01d4\u01d5\u01c9\u01b5\u01aa\u01aa\u01c2\u01d5\u01ad\u01c0\u01df\u01c4\u01d0\u01e8\u01b7\u01c7\u01ba\u01bf\u01a8\u01ad\u01da\u01ae\u01a7\u01dc\u01c6\u01c5\u01c6\u01b0\u01b7\u01f4\u01f5",
                                (byte) 81, 65);
                        break;

                    case 2:
                        encodedStrings[0] = StringDecoderJ.D("\u04fd\u051b\u04df\u04f8\u0521\u04f2\u04f9\u04fd\u04f2\u0518\u0526\u04fa\u04fc\u050c\u0521\u050f\u050c\u04ec\u051e\u0510\u0526\u04fe\u04fb\u04fc",
                                (byte) 81, 68);
                        break;
                    case 4:
                        encodedStrings[0] = StringDecoderB3.D("\u04f3\u04dd\u0503\u04da\u04dd\u0506\u04f6\u051b\u04e0\u0514\u04f9\u051d\u050e\u0509\u0530\u0529\u04fd\u050c\u051f\u0524\u0520\u0522\u050e\u0517\u0512\u0506\u0504\u0533\u04fc\u053b\u04fe\u04f6",
                                (byte) 81, 68);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable th) {
            // rethrow throws th itself rather than a wrapper, so the original crypto or lookup
            // exception is what class initialization reports.
            throw rethrow(th);
        }
    }

    // Decrypts the encoded string at the given index once and caches the result.
    private static String a(int i, long j)
            throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException,
            IllegalBlockSizeException {
        // j is the site's key, already XORed with its mask where the caller does so. XOR with 2
        // and a fixed constant gives the 64-bit value that is split into key bytes below.
        long key = j ^ 2L ^ 0xe6adb5f2f85e7c74L;
        // Only a null slot triggers decryption. Once the slot is set, later calls return the
        // cached string without touching the cipher, so j matters only on the first call for each
        // index.
        if (decodedStrings[i] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                // A new Cipher and SecretKeyFactory are created on every cache miss, so no cipher
                // state is shared between calls. If either cannot be created, a RuntimeException
                // is thrown.
                cipher = Cipher.getInstance(new String(new byte[]{(byte) (44 + 24), (byte) (47 + 22),
                        (byte) (59 + 24), (byte) (38 + 9), (byte) (20 + 47), (byte) (11 + 55), 67, (byte) (29 + 18), 80,
                        (byte) (10 + 65), (byte) (32 + 35), (byte) (39 + 44), (byte) (4 + 49), (byte) (54 + 26),
                        (byte) (42 + 55), (byte) (46 + 54), (byte) (19 + 81), (byte) (33 + 72), (byte) (28 + 82),
                        (byte) (100 + 3)}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (38 + 30), 69, 83},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(
                        StringDecoderA3.A("\u0172\u017f\u017e\u0141\u0181\u017d\u0178\u0181\u018c\u017b\u0148\u017b\u0189\u0190\u0186\u0180\u018e\u0194\u0150\u0184\u0192\u0193\u0199\u0199\u019b\u019a\u018a\u019a\u015a\u04e3\u04f6\u04e8\u04f6\u04ea\u04f5\u04cd\u04e5\u04da\u04f2\u04fd\u04f4\u04fa\u04f9\u0500",
                                (byte) 72, 65));
            }
            // keyBytes holds key in big-endian order: byte k is (key << 8k) >>> 56. For key
            // 0x1122334455667788, the loop gives 0x11, 0x22, 0x33, 0x44, 0x55, 0x66, 0x77 and
            // 0x88, which DESKeySpec then takes as its eight key bytes.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int k = 1; k < 8; k++) {
                keyBytes[k] = (byte) (int) (key << k * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE. With a fixed IV, the result depends only on
            // encodedStrings[i] and j.
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The slot is written only after doFinal succeeds. A wrong key that raises
            // BadPaddingException leaves the slot null, so the next call retries, and the
            // exception reaches the caller through the call site unchanged.
            decodedStrings[i] = new String(
                    cipher.doFinal(Base64.getDecoder().decode(encodedStrings[i])),
                    StandardCharsets.UTF_8);
        }
        return decodedStrings[i];
    }

    /**
     * Reads the channel in two reflective steps: it invokes the resolved method on player, then
     * reads channelField from the returned object. If player is not an instance of the method's
     * declaring class, Method.invoke throws IllegalArgumentException, which is not caught here.
     * IllegalAccessException and InvocationTargetException are wrapped in a RuntimeException whose
     * message comes from site 9.
     */
    public static Channel getChannel(Player player) {
        try {
            // new Object[invokeArgCount] is an empty array because invokeArgCount is zero.
            Object connection = playerGetChannelMethod.invoke(player, new Object[invokeArgCount]);
            // A null field value passes the cast and is returned as null. A value of another type
            // fails with ClassCastException.
            return (Channel) channelField.get(connection);
        } catch (ReflectiveOperationException e) {
            // decodeSite9 is linked lazily here, on the first failure, not during class
            // initialization.
            throw new RuntimeException(decodeSite9(site9Index & site9Mask, site9Key), e);
        }
    }

    /**
     * Because T is erased, the cast is unchecked and th is thrown as is. The RuntimeException
     * return type lets callers write throw rethrow(th) to satisfy the compiler, although the
     * method never returns.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable th) throws T {
        throw (T) th;
    }

    private static String decodeSite0(int i, long j) {
        // This site uses cell 0. Cell 1 belongs to the bootstrap handle, and cells 2 to 10 to
        // decodeSite1 through decodeSite9.
        CallSiteLinkage callSiteLinkageContainer = CallSiteLinkage.cells.get(0);
        if (callSiteLinkageContainer == null) {
            try {
                // If two threads link at once, keep lets only the first result into the cell, and
                // both threads continue with that result.
                callSiteLinkageContainer = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), new String(new char[] { 16000 }), decodeType()), null);
            } catch (LinkageError e) {
                // BootstrapMethodError extends LinkageError, so bootstrap failures wrapped by
                // CallSiteLinkage.site are cached here too. Later calls rethrow the same error
                // from get() without retrying.
                callSiteLinkageContainer = CallSiteLinkage.keep(0, null, e);
            }
        }
        try {
            CallSite callSite = (CallSite) callSiteLinkageContainer.get();
            // invokeExact requires the exact type (int, long)String, hence the (String) cast and
            // the int and long arguments; changing any of them throws WrongMethodTypeException.
            // Exceptions from a, including checked crypto ones, leave through pass unchanged.
            return (String) callSite.getTarget().invokeExact(i, j);
        } catch (Throwable th) {
            throw CallSiteLinkage.pass(th);
        }
    }

    /**
     * Cell 1 holds a handle to this class's bootstrap method c, shared by all ten decodeSite
     * methods. A ReflectiveOperationException is turned into a matching LinkageError by failure,
     * and either kind is cached, so get() rethrows it on every later call.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage callSiteLinkageContainer = CallSiteLinkage.cells.get(1);
        if (callSiteLinkageContainer == null) {
            try {
                callSiteLinkageContainer = CallSiteLinkage
                        .keep(1,
                                MethodHandles.lookup().findStatic(PlayerChannelAccess.class,
                                        new String(new char[] { 99 }), bootstrapType()),
                                null);
            } catch (ReflectiveOperationException e) {
                callSiteLinkageContainer = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(e));
            } catch (LinkageError e2) {
                callSiteLinkageContainer = CallSiteLinkage.keep(1, null, e2);
            }
        }
        return (MethodHandle) callSiteLinkageContainer.get();
    }

    /**
     * Gives (Lookup, String, MethodType)Object, which must match c exactly, or findStatic fails
     * with NoSuchMethodException.
     */
    private static MethodType bootstrapType() {
        Class<?>[] clsArr = new Class<?>[3];
        clsArr[0] = MethodHandles.Lookup.class;
        clsArr[1] = String.class;
        clsArr[2] = MethodType.class;
        return MethodType.methodType(Object.class, clsArr);
    }

    /**
     * Gives (int, long)String, the type every decodeSite call site is linked with and invoked at.
     * c adapts a's handle to it, and CallSiteLinkage.site compares the target type against it.
     */
    private static MethodType decodeType() {
        Class<?>[] clsArr = new Class<?>[2];
        clsArr[0] = Integer.TYPE;
        clsArr[1] = Long.TYPE;
        return MethodType.methodType(String.class, clsArr);
    }

    /**
     * Same scheme as decodeSite0 but with cell 2. The name character differs from site to site,
     * but c uses the name only in its failure message.
     */
    private static String decodeSite1(int i, long j) {
        CallSiteLinkage callSiteLinkageContainer = CallSiteLinkage.cells.get(2);
        if (callSiteLinkageContainer == null) {
            try {
                callSiteLinkageContainer = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), new String(new char[] { 16003 }), decodeType()), null);
            } catch (LinkageError e) {
                callSiteLinkageContainer = CallSiteLinkage.keep(2, null, e);
            }
        }
        try {
            CallSite callSite = (CallSite) callSiteLinkageContainer.get();
            return (String) callSite.getTarget().invokeExact(i, j);
        } catch (Throwable th) {
            throw CallSiteLinkage.pass(th);
        }
    }

    /**
     * Cell 3; its string goes to the second class lookup during class initialization.
     */
    private static String decodeSite2(int i, long j) {
        CallSiteLinkage callSiteLinkageContainer = CallSiteLinkage.cells.get(3);
        if (callSiteLinkageContainer == null) {
            try {
                callSiteLinkageContainer = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), new String(new char[] { 16006 }), decodeType()), null);
            } catch (LinkageError e) {
                callSiteLinkageContainer = CallSiteLinkage.keep(3, null, e);
            }
        }
        try {
            CallSite callSite = (CallSite) callSiteLinkageContainer.get();
            return (String) callSite.getTarget().invokeExact(i, j);
        } catch (Throwable th) {
            throw CallSiteLinkage.pass(th);
        }
    }

    /**
     * Cell 4, linked during class initialization.
     */
    private static String decodeSite3(int i, long j) {
        CallSiteLinkage callSiteLinkageContainer = CallSiteLinkage.cells.get(4);
        if (callSiteLinkageContainer == null) {
            try {
                callSiteLinkageContainer = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), new String(new char[] { 16009 }), decodeType()), null);
            } catch (LinkageError e) {
                callSiteLinkageContainer = CallSiteLinkage.keep(4, null, e);
            }
        }
        try {
            CallSite callSite = (CallSite) callSiteLinkageContainer.get();
            return (String) callSite.getTarget().invokeExact(i, j);
        } catch (Throwable th) {
            throw CallSiteLinkage.pass(th);
        }
    }

    /**
     * Cell 5; called only when the player class lookup returns null, so on a normal start this
     * cell stays empty.
     */
    private static String decodeSite4(int i, long j) {
        CallSiteLinkage callSiteLinkageContainer = CallSiteLinkage.cells.get(5);
        if (callSiteLinkageContainer == null) {
            try {
                callSiteLinkageContainer = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), new String(new char[] { 16012 }), decodeType()), null);
            } catch (LinkageError e) {
                callSiteLinkageContainer = CallSiteLinkage.keep(5, null, e);
            }
        }
        try {
            CallSite callSite = (CallSite) callSiteLinkageContainer.get();
            return (String) callSite.getTarget().invokeExact(i, j);
        } catch (Throwable th) {
            throw CallSiteLinkage.pass(th);
        }
    }

    /**
     * Cell 6; linked only when the second class lookup returns null.
     */
    private static String decodeSite5(int i, long j) {
        CallSiteLinkage callSiteLinkageContainer = CallSiteLinkage.cells.get(6);
        if (callSiteLinkageContainer == null) {
            try {
                callSiteLinkageContainer = CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), new String(new char[] { 16015 }), decodeType()), null);
            } catch (LinkageError e) {
                callSiteLinkageContainer = CallSiteLinkage.keep(6, null, e);
            }
        }
        try {
            CallSite callSite = (CallSite) callSiteLinkageContainer.get();
            return (String) callSite.getTarget().invokeExact(i, j);
        } catch (Throwable th) {
            throw CallSiteLinkage.pass(th);
        }
    }

    /**
     * Cell 7; its string is passed to findMethod during class initialization.
     */
    private static String decodeSite6(int i, long j) {
        CallSiteLinkage callSiteLinkageContainer = CallSiteLinkage.cells.get(7);
        if (callSiteLinkageContainer == null) {
            try {
                callSiteLinkageContainer = CallSiteLinkage.keep(7, CallSiteLinkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), new String(new char[] { 16018 }), decodeType()), null);
            } catch (LinkageError e) {
                callSiteLinkageContainer = CallSiteLinkage.keep(7, null, e);
            }
        }
        try {
            CallSite callSite = (CallSite) callSiteLinkageContainer.get();
            return (String) callSite.getTarget().invokeExact(i, j);
        } catch (Throwable th) {
            throw CallSiteLinkage.pass(th);
        }
    }

    /**
     * Cell 8; linked only when findMethod returns null.
     */
    private static String decodeSite7(int i, long j) {
        CallSiteLinkage callSiteLinkageContainer = CallSiteLinkage.cells.get(8);
        if (callSiteLinkageContainer == null) {
            try {
                callSiteLinkageContainer = CallSiteLinkage.keep(8, CallSiteLinkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), new String(new char[] { 16021 }), decodeType()), null);
            } catch (LinkageError e) {
                callSiteLinkageContainer = CallSiteLinkage.keep(8, null, e);
            }
        }
        try {
            CallSite callSite = (CallSite) callSiteLinkageContainer.get();
            return (String) callSite.getTarget().invokeExact(i, j);
        } catch (Throwable th) {
            throw CallSiteLinkage.pass(th);
        }
    }

    /**
     * Cell 9; linked only when findFieldOfType returns null.
     */
    private static String decodeSite8(int i, long j) {
        CallSiteLinkage callSiteLinkageContainer = CallSiteLinkage.cells.get(9);
        if (callSiteLinkageContainer == null) {
            try {
                callSiteLinkageContainer = CallSiteLinkage.keep(9, CallSiteLinkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), new String(new char[] { 16024 }), decodeType()), null);
            } catch (LinkageError e) {
                callSiteLinkageContainer = CallSiteLinkage.keep(9, null, e);
            }
        }
        try {
            CallSite callSite = (CallSite) callSiteLinkageContainer.get();
            return (String) callSite.getTarget().invokeExact(i, j);
        } catch (Throwable th) {
            throw CallSiteLinkage.pass(th);
        }
    }

    /**
     * Uses cell 10 and the same name character as decodeSite0. Because the cells differ and c
     * ignores the name when linking, the two sites are linked separately and both target a.
     */
    private static String decodeSite9(int i, long j) {
        CallSiteLinkage callSiteLinkageContainer = CallSiteLinkage.cells.get(10);
        if (callSiteLinkageContainer == null) {
            try {
                callSiteLinkageContainer = CallSiteLinkage.keep(10, CallSiteLinkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), new String(new char[] { 16000 }), decodeType()), null);
            } catch (LinkageError e) {
                callSiteLinkageContainer = CallSiteLinkage.keep(10, null, e);
            }
        }
        try {
            CallSite callSite = (CallSite) callSiteLinkageContainer.get();
            return (String) callSite.getTarget().invokeExact(i, j);
        } catch (Throwable th) {
            throw CallSiteLinkage.pass(th);
        }
    }

    /**
     * Write-once holder for either a linked value or the LinkageError that stopped linking. cells
     * has eleven slots: one for the bootstrap handle and ten for the decodeSite call sites.
     */
    private static final class CallSiteLinkage {
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(11);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object obj, LinkageError linkageError) {
            this.value = obj;
            this.error = linkageError;
        }

        /**
         * compareAndSet succeeds only while the slot is null. Losing threads discard their own
         * holder and get the winner's through cells.get(i), so all callers agree on one value or
         * one error per slot.
         */
        static CallSiteLinkage keep(int i, Object obj, LinkageError linkageError) {
            cells.compareAndSet(i, null, new CallSiteLinkage(obj, linkageError));
            return cells.get(i);
        }

        /**
         * Throws the stored error instead of returning, so a slot holding a failure fails every
         * caller the same way for the life of the class.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * objArr is (lookup, name, type) and is spread as the bootstrap's arguments. The result
         * must be a CallSite whose target type equals objArr[2]. Otherwise a ClassCastException or
         * WrongMethodTypeException is raised and, like any throwable that is not an Error, wrapped
         * in BootstrapMethodError; Errors pass through unchanged.
         */
        static Object site(MethodHandle methodHandle, Object... objArr) {
            try {
                Object invokeWithArguments = methodHandle.invokeWithArguments(objArr);
                if (!(invokeWithArguments instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) invokeWithArguments).getTarget().type().equals(objArr[2])) {
                    throw new WrongMethodTypeException();
                }
                return invokeWithArguments;
            } catch (Error e) {
                throw e;
            } catch (Throwable th) {
                throw new BootstrapMethodError(th);
            }
        }

        static Object constant(MethodHandle methodHandle, Object... objArr) {
            try {
                if (methodHandle.type().parameterCount() < 2
                        || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) objArr[2])
                        .invoke(methodHandle.invokeWithArguments(objArr));
            } catch (Error e) {
                throw e;
            } catch (Throwable th) {
                throw new BootstrapMethodError(th);
            }
        }

        /**
         * A LinkageError cause is reused as is. Otherwise the default IncompatibleClassChangeError
         * is replaced by IllegalAccessError, NoSuchMethodError or NoSuchFieldError to match the
         * exception type. The new error's cause is the original cause or, if there is none, the
         * exception itself.
         */
        static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
            LinkageError linkageError;
            if (reflectiveOperationException.getCause() instanceof LinkageError) {
                linkageError = (LinkageError) reflectiveOperationException.getCause();
            } else {
                linkageError = new IncompatibleClassChangeError(reflectiveOperationException.getMessage());
                if (reflectiveOperationException instanceof IllegalAccessException) {
                    linkageError = new IllegalAccessError(reflectiveOperationException.getMessage());
                }
                if (reflectiveOperationException instanceof NoSuchMethodException) {
                    linkageError = new NoSuchMethodError(reflectiveOperationException.getMessage());
                }
                if (reflectiveOperationException instanceof NoSuchFieldException) {
                    linkageError = new NoSuchFieldError(reflectiveOperationException.getMessage());
                }
                linkageError
                        .initCause(reflectiveOperationException.getCause() == null ? reflectiveOperationException
                                : reflectiveOperationException.getCause());
            }
            return linkageError;
        }

        /**
         * Uses the same erased-cast approach as rethrow: it throws th unchanged, so the decodeSite
         * methods can pass checked exceptions from a without declaring them.
         */
        static <T extends Throwable> RuntimeException pass(Throwable th) throws T {
            throw (T) th;
        }
    }
}
