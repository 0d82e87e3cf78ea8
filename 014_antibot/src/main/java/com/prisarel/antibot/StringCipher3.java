/*
 * Replaces placeholders in a string with forms of the running server implementation's package
 * name. The regex, the placeholder names, the separator strings, the suffix and the error text are
 * all fetched through lazily linked call sites. The static block fills the ciphertext table,
 * compiles the regex, then derives three variants of the package name by string replacement, so
 * replacePlaceholders can swap each match for one of four names. Each linkStringN links a
 * MutableCallSite once through the bootstrap c, whose target a decodes and decrypts one table
 * entry and caches the text per index. CallSiteLinker keeps every linked site, and every link
 * failure, in a shared 17-slot atomic array.
 */
package com.prisarel.antibot;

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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

import org.bukkit.Bukkit;

/**
 * Lombok generates a private no-argument constructor; all members are static, so the class is
 * never instantiated.
 */
@NoArgsConstructor(
        access = AccessLevel.PRIVATE
)
public final class StringCipher3 {
   /**
    * Capture group number passed to matcher.group in replacePlaceholders; it is computed in the
    * static block.
    */
   private static int context;
   /**
    * Compiled in the static block from text fetched through linkString0; the text of the chosen
    * group in each match decides the replacement.
    */
   private static final Pattern PLACEHOLDER_PATTERN;
   /**
    * Package of the Bukkit server implementation class, read once during class initialisation; the
    * dots, slashes and underscores variants are each built from it with String.replace.
    */
   private static final String serverPackage;
   private static final String serverPackageDots;
   private static final String serverPackageSlashes;
   private static final String serverPackageUnderscores;
   /**
    * One slot per table index, filled by a() the first time that index is decrypted and returned
    * directly afterwards; its length is cacheSize.
    */
   private static String[] decryptedCache;
   /**
    * Base64 ciphertexts that a() decodes and decrypts; filled by initEncryptedStrings, with length
    * encryptedCount.
    */
   private static String[] encryptedStrings;

   // Encoded arguments handed to the call sites below
   private static int probeIndex;
   private static long probeKey;
   /**
    * Most arguments come in groups: an index, sometimes an int mask ANDed with it, a key, and
    * sometimes a long mask XORed with the key. Every int mask here is -1 rotated, which is still
    * all ones, so index & mask equals index. The XOR yields the key value actually passed to a().
    */
   private static int dotsPlaceholderIndex;
   private static int dotsPlaceholderMask;
   private static long dotsPlaceholderKey;
   private static int slashesPlaceholderIndex;
   private static int slashesPlaceholderMask;
   private static long slashesPlaceholderKey;
   private static int packagePlaceholderIndex;
   private static long packagePlaceholderKey;
   private static long packagePlaceholderKeyMask;
   private static int underscoresPlaceholderIndex;
   private static int underscoresPlaceholderMask;
   private static long underscoresPlaceholderKey;
   private static int errorMessageIndex;
   private static long errorMessageKey;
   private static long errorMessageKeyMask;
   private static int suffixIndex;
   private static long suffixKey;
   private static long suffixKeyMask;
   /**
    * Length of decryptedCache; any index passed to a() must be below both this and encryptedCount.
    */
   private static int cacheSize;
   /**
    * Length of encryptedStrings; the first round of initEncryptedStrings writes indices 0 to 15,
    * so it must be at least 16.
    */
   private static int encryptedCount;
   private static int patternIndex;
   private static long patternKey;
   private static long patternKeyMask;
   private static int dotsTargetIndex;
   private static int dotsTargetMask;
   private static long dotsTargetKey;
   private static int dotsReplacementIndex;
   private static long dotsReplacementKey;
   private static long dotsReplacementKeyMask;
   private static int slashesTargetIndex;
   private static long slashesTargetKey;
   private static int slashesReplacementIndex;
   private static long slashesReplacementKey;
   private static int underscoresTargetIndex;
   private static int underscoresTargetMask;
   private static long underscoresTargetKey;
   private static int underscoresReplacementIndex;
   private static long underscoresReplacementKey;
   private static long underscoresReplacementKeyMask;
   private static int underscoresSecondTargetIndex;
   private static int underscoresSecondTargetMask;
   private static long underscoresSecondTargetKey;
   private static int underscoresSecondReplacementIndex;
   private static int underscoresSecondReplacementMask;
   private static long underscoresSecondReplacementKey;
   private static long keySeed;

   /**
    * Scans string left to right, replacing every regex match with one of the four package names
    * and copying the text between matches unchanged. A match whose group text is not one of the
    * four fetched placeholder names throws IllegalArgumentException, so no partial result is ever
    * returned. Pattern.matcher rejects a null string with NullPointerException.
    */
   public static String replacePlaceholders(String string) {
      // StringBuffer is the buffer type taken by the appendReplacement and appendTail overloads
      // used below.
      StringBuffer sb = new StringBuffer();
      Matcher matcher = PLACEHOLDER_PATTERN.matcher(string);

      while(matcher.find()) {
         // Only the group chosen by context is compared, but appendReplacement later replaces the
         // whole match, so any delimiters in the pattern disappear too.
         String match = matcher.group(context);
         linkString9(probeIndex, probeKey);
         int replacement;
         // A hash lookup picks a candidate and equals confirms it, because different strings can
         // share a hash. Codes 0 to 3 select a name in the next switch, and 255 marks text that
         // matched no placeholder.
         switch (match.hashCode()) {
            case 3519:
               if (match.equals(linkString10(slashesPlaceholderIndex & slashesPlaceholderMask, slashesPlaceholderKey))) {
                  replacement = 1;
               } else {
                  replacement = 255;
               }
               break;
            case 109204:
               if (match.equals(linkString11(dotsPlaceholderIndex & dotsPlaceholderMask, dotsPlaceholderKey))) {
                  replacement = 0;
               } else {
                  replacement = 255;
               }
               break;
            case 109808:
               if (match.equals(linkString12(packagePlaceholderIndex, packagePlaceholderKey ^ packagePlaceholderKeyMask))) {
                  replacement = 2;
               } else {
                  replacement = 255;
               }
               break;
            case 351608024:
               if (match.equals(linkString13(underscoresPlaceholderIndex & underscoresPlaceholderMask, underscoresPlaceholderKey))) {
                  replacement = 3;
               } else {
                  replacement = 255;
               }
               break;
            default:
               replacement = 255;
         }

         switch (replacement) {
            case 0:
               match = serverPackageDots;
               break;
            case 1:
               match = serverPackageSlashes;
               break;
            case 2:
               match = serverPackage;
               break;
            case 3:
               match = serverPackageUnderscores;
               break;
            default:
               // An unknown placeholder ends the call here; the message is a fetched prefix
               // followed by the raw group text, and sb is discarded.
               throw new IllegalArgumentException(linkString14(errorMessageIndex, errorMessageKey ^ errorMessageKeyMask) + match);
         }

         // A suffix is added only when the chosen name is non-empty and the match is followed by a
         // character other than '.'. A match at the end of the input, or one followed by '.', gets
         // the bare name. If the match is followed by 'X', the output reads name + suffix + 'X'.
         // An empty package name never receives the suffix.
         if (!match.isEmpty() && matcher.end() < string.length() && string.charAt(matcher.end()) != '.') {
            match = match + linkString15(suffixIndex, suffixKey ^ suffixKeyMask);
         }

         // quoteReplacement escapes '$' and '\', which appendReplacement would otherwise read as
         // group references and escape characters.
         matcher.appendReplacement(sb, Matcher.quoteReplacement(match));
      }

      // Copies the text after the last match, or the whole input when nothing matched.
      matcher.appendTail(sb);
      return sb.toString();
   }

   // Bootstrap method of the call sites; looked up by name in bootstrapHandle()
   private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
      // Each requested name resolves to the same static target, adapted with asType to the site's
      // type, which is String(int, long) for every linkString caller. The handle is wrapped in a
      // MutableCallSite. name is used only in the failure message.
      try {
         Class ownerClass = StringCipher3.class;
		// findStatic resolves through the caller's lookup, so that lookup must be able to see this
		// class's private methods. The descriptor text is resolved against this class's loader.
		MethodHandle handle = lookup.findStatic(ownerClass, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderF.unscramble("\u0503\u0525\u0527\u0507\u052b\u054a\u0542\u0558\u0544\u0513\u0551\u0547\u0555\u054f\u0518\u053d\u055f\u055e\u0556\u055c\u0556\u052b", (byte)98, 67), StringCipher3.class.getClassLoader()));
         // asType adds any conversions between the target's declared type and the requested type;
         // an impossible conversion throws and is wrapped below.
         return new MutableCallSite(handle.asType(type));
      } catch (Exception e) {
         // A lookup or adaptation failure becomes a RuntimeException naming the site and its type.
         // CallSiteLinker.site turns it into a BootstrapMethodError.
         throw new RuntimeException(StringDecoderC3.decrypt("\u01a6\u01b3\u01b2\u0175\u01b5\u01b1\u01ac\u01b5\u01c0\u01af\u017c\u01af\u01bd\u01c4\u01ba\u01b4\u01c2\u01c8\u0184\u051c\u04fa\u0515\u0513\u050c\u0515\u0516\u0512\u04f1\u0521\u019a", (byte)98, 66) + name + StringDecoderD.decode("\u017d", (byte)98, 65) + type.toString(), e);
      }
   }

   /**
    * Fills encryptedStrings with the Base64 ciphertexts that a() decrypts later, each one produced
    * by a helper decoder call. The static block calls it once, after both arrays are allocated and
    * before the first linkString call, because a() reads these entries.
    */
   private static void initEncryptedStrings() {
      try {
         keySeed = -4971404369116772125L;
         long k = keySeed ^ 0xc2b35af092b985dbL;
         Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte) (11 + 57), (byte) (3 + 66),
                 (byte) (50 + 33), (byte) (33 + 14), (byte) (48 + 19), (byte) (43 + 23), (byte) (34 + 33),
                 (byte) (8 + 39), (byte) (65 + 15), 75, 67, (byte) (39 + 44), (byte) (13 + 40), (byte) (16 + 64),
                 (byte) (79 + 18), (byte) (90 + 10), (byte) (3 + 97), (byte) (36 + 69), (byte) (20 + 90),
                 (byte) (35 + 68)}, StandardCharsets.UTF_8));
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (55 + 13),
                 (byte) (25 + 44), 83}, StandardCharsets.UTF_8));
         byte[] key = new byte[8];

         // Splits k into eight bytes, most significant first: shifting left by 8·i and then
         // unsigned right by 56 isolates byte i. For k = 0x0102030405060708, i = 0 gives 0x01 and
         // i = 7 gives 0x08.
         for(int i = 0; i < 8; ++i) {
            key[i] = (byte)(k << i * 8 >>> 56);
         }

         // Mode 2 is Cipher.DECRYPT_MODE; DESKeySpec takes its key material from the first eight
         // bytes of key.
         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(key)), new IvParameterSpec(new byte[8]));
         // With rounds set to 1 the loop body runs once, with round 0, so case 0 supplies all
         // sixteen entries.
         int rounds = 1;
         for (int round = 0; round < rounds; round++) {
            switch (round) {
               case 0:
                  encryptedStrings[0] = StringDecryptorG.decode("\u0153\u011a\u012a\u0152\u011e\u011d\u0162\u012d\u0165\u0130\u0154\u012b", (byte)50, 65);
                  encryptedStrings[1] = StringDecoderE3.decrypt("\u015d\u0130\u0146\u0116\u013b\u0138\u0132\u013a\u012e\u0163\u0158\u012b", (byte)50, 66);
                  encryptedStrings[2] = StringDecoderC5.reveal("\u0524\u0567\u0559\u055a\u0561\u052a\u0557\u0520\u0557\u0559\u0541\u0536", (byte)50, 69);
                  encryptedStrings[3] = StringDecoderE2.reveal("\u055c\u0525\u0524\u0522\u051d\u055e\u056d\u0524\u052c\u053a\u0563\u0536", (byte)50, 69);
                  encryptedStrings[4] = StringDecoderF3.unmask("\u04b0\u0477\u047d\u0498\u0499\u04b9\u04c4\u04a7\u04c6\u04c2\u04cc\u0493", (byte)50, 68);
                  encryptedStrings[5] = StringDecryptorG.unscramble("\u047e\u04b7\u0497\u04c4\u04c3\u049d\u04c7\u049c\u0482\u0485\u04c2\u04c8\u0498\u0491\u04d2\u04c3\u04b1\u049e\u04d6\u04d8\u04ce\u04c3\u04d5\u04d6\u0493\u04cc\u04ce\u04d6\u04db\u04ca\u04da\u04bd", (byte)50, 67);
                  encryptedStrings[6] = StringDecryptorG.decode("\u0135\u0156\u0153\u0118\u0137\u014c\u0160\u0115\u0162\u0153\u0150\u012b", (byte)50, 65);
                  encryptedStrings[7] = DescriptorDecoder.unmask("\u04c2\u04a2\u0491\u047d\u0490\u04a4\u0498\u04ab\u0482\u0499\u0499\u04a7\u04cd\u04ba\u04c7\u04bb\u049f\u0493\u04cb\u04a4\u04ca\u04d7\u049e\u049f", (byte)50, 68);
                  encryptedStrings[8] = StringDecoderH2.restore("\u0524\u0539\u053e\u055c\u056b\u0569\u052d\u0546\u054f\u0567\u0546\u054e\u0546\u0575\u0571\u0570\u054e\u0577\u0568\u0536\u054d\u0556\u0554\u0546\u0558\u0556\u053e\u0554\u057a\u0583\u054d\u0582", (byte)50, 70);
                  encryptedStrings[9] = StringDecoderF3.unscramble("\u0482\u04c2\u04c6\u04a8\u049e\u04b9\u04a0\u049d\u0487\u047f\u049e\u0489\u04c0\u04cd\u04b3\u04b2\u04ae\u04a8\u04cb\u04b8\u04af\u04d5\u04ae\u04a7\u04d6\u04a7\u0494\u04db\u04b3\u04c9\u04dc\u04dc", (byte)50, 67);
                  encryptedStrings[10] = StringDecoderB.reveal("\u0524\u0539\u053e\u055c\u056b\u0569\u052d\u0546\u054f\u0567\u0546\u054e\u0546\u0575\u0571\u0570\u054e\u0577\u0568\u0536\u054d\u0556\u0554\u0546\u0558\u0556\u053e\u0554\u057a\u0583\u054d\u0582", (byte)50, 69);
                  encryptedStrings[11] = CaptchaStringDecoder.restore("\u0525\u0565\u0569\u054b\u0541\u055c\u0543\u0540\u052a\u0522\u0543\u0552\u0562\u0545\u053e\u056d\u055f\u0533\u0564\u056d\u0566\u057a\u0541\u0542", (byte)50, 70);
                  encryptedStrings[12] = StringDecoderB2.unscramble("\u0481\u0496\u049b\u04b9\u04c8\u04c6\u048a\u04a3\u04ac\u04c4\u04a3\u04ab\u04a3\u04d2\u04ce\u04cd\u04ab\u04d4\u04c5\u0493\u04aa\u04b3\u04b1\u04a3\u04b5\u04b3\u049b\u04b1\u04d7\u04e0\u04aa\u04df", (byte)50, 67);
                  encryptedStrings[13] = StringDecoderC2.unscramble("\u04bb\u0482\u0492\u04ba\u0486\u0485\u04ca\u0495\u04cd\u0498\u04bc\u0493", (byte)50, 67);
                  encryptedStrings[14] = StringDecoderB.restore("\u0540\u0561\u055e\u0523\u0542\u0557\u056b\u0520\u056d\u055e\u055b\u0536", (byte)50, 70);
                  encryptedStrings[15] = StringDecoderD.decrypt("\u0153\u011a\u012a\u0152\u011e\u011d\u0162\u012d\u0165\u0130\u0154\u012b", (byte)50, 66);
                  break;
               case 1:
                  encryptedStrings[0] = StringDecoderB2.decode("\u014e\u0154\u015f\u012f\u013d\u0137\u012c\u0141\u013a\u0165\u0154\u012b", (byte)50, 65);
                  encryptedStrings[1] = StringDecoderA.decrypt("\u0147\u0156\u0134\u015d\u0151\u0151\u012c\u0153\u0151\u013d\u012e\u012b", (byte)50, 66);
                  encryptedStrings[2] = StringDecoder13.reveal("\u052f\u0569\u0544\u055f\u0559\u054a\u0559\u0546\u053a\u0562\u052c\u0536", (byte)50, 69);
                  encryptedStrings[3] = StringDecoderC.unscramble("\u04b5\u04bd\u0484\u04bf\u04c0\u049d\u04be\u0496\u04aa\u0488\u049e\u0493", (byte)50, 67);
                  encryptedStrings[4] = StringDecoderC2.decrypt("\u013a\u013c\u0153\u0148\u012b\u014a\u0160\u0130\u015e\u014d\u013f\u0146\u0152\u0129\u0163\u014c\u014b\u0169\u014a\u015b\u0130\u0149\u0136\u0137", (byte)50, 66);
                  encryptedStrings[5] = StringDecoderH.decode("\u0116\u014f\u012f\u015c\u015b\u0135\u015f\u0134\u011a\u011d\u015a\u0160\u0130\u0129\u016a\u015b\u0149\u0136\u016e\u0170\u0166\u015c\u0140\u0141\u016e\u0147\u014e\u0148\u012a\u0167\u0158\u0173", (byte)50, 65);
                  encryptedStrings[6] = StringDecoderC3.restore("\u054f\u0555\u0545\u055d\u0563\u0543\u056d\u0546\u055f\u055f\u052c\u0536", (byte)50, 70);
                  encryptedStrings[7] = DescriptorTextDecoder.decrypt("\u015a\u013a\u0129\u0115\u0128\u013c\u0130\u0143\u011a\u0131\u0131\u0138\u013c\u0138\u013d\u0124\u0128\u0129\u014f\u012f\u016c\u0139\u0136\u0137", (byte)50, 66);
                  encryptedStrings[8] = StringDecoderC.decode("\u0119\u012e\u0133\u0151\u0160\u015e\u0122\u013b\u0144\u015c\u013b\u0143\u013b\u016a\u0166\u0165\u0143\u016c\u015d\u012b\u0142\u014c\u0129\u013d\u0171\u0152\u016a\u0166\u0167\u0158\u0145\u013b\u015a\u0139\u014f\u0172\u013b\u014f\u0183\u014c\u017e\u0175\u013d\u014b", (byte)50, 65);
                  encryptedStrings[9] = StringDecoderK.reveal("\u0525\u0565\u0569\u054b\u0541\u055c\u0543\u0540\u052a\u0522\u0541\u052c\u0563\u0570\u0556\u0555\u0551\u054b\u056e\u055b\u0552\u056b\u0575\u0579\u0577\u0579\u057a\u055e\u054c\u053d\u0586\u0574", (byte)50, 69);
                  encryptedStrings[10] = StringDecoderD.decode("\u0119\u012e\u0133\u0151\u0160\u015e\u0122\u013b\u0144\u015c\u013b\u0143\u013b\u016a\u0166\u0165\u0143\u016c\u015d\u012b\u0142\u0150\u0149\u0150\u016e\u015f\u012c\u0171\u0148\u0133\u017a\u016b\u0168\u0172\u013e\u014e\u015b\u013f\u0170\u013a\u0140\u013c\u0152\u014b", (byte)50, 65);
                  encryptedStrings[11] = StringDecoderC.unmask("\u0482\u04c2\u04c6\u04a8\u049e\u04b9\u04a0\u049d\u0487\u047f\u049e\u049d\u0486\u04a8\u04ba\u04a8\u048f\u04c1\u04a0\u04d4\u0498\u04b1\u0492\u04bc\u049a\u04d3\u04d4\u04d3\u04cb\u04c0\u0494\u049e", (byte)50, 68);
                  encryptedStrings[12] = StringDecoderH.unscramble("\u0481\u0496\u049b\u04b9\u04c8\u04c6\u048a\u04a3\u04ac\u04c4\u04a3\u04ab\u04a3\u04d2\u04ce\u04cd\u04ab\u04d4\u04c5\u0493\u04aa\u04ba\u04b0\u04c3\u04ca\u049c\u04bc\u04c0\u04cc\u04bc\u04d6\u04ac\u0496\u04a4\u049e\u04d7\u04c7\u04b2\u04e3\u04a3\u04bb\u04ac\u04a9\u04b3", (byte)50, 67);
                  encryptedStrings[13] = StringDecoderF.restore("\u0537\u0557\u0535\u0523\u0569\u056b\u0547\u053d\u054b\u056c\u0551\u0536", (byte)50, 70);
                  encryptedStrings[14] = StringDecryptorE2.unmask("\u04ba\u0494\u0494\u049f\u0487\u04bc\u04a0\u04c7\u04b9\u04a6\u04ae\u0493", (byte)50, 68);
                  encryptedStrings[15] = StringDecoderC4.unscramble("\u04a5\u04b8\u04b9\u04b5\u04c4\u04c7\u0488\u04bd\u0489\u0486\u04cc\u0493", (byte)50, 67);
                  break;
               case 2:
                  encryptedStrings[0] = StringDecoderB2.restore("\u051f\u053a\u0554\u0569\u0562\u054a\u0535\u0536\u053a\u0564\u0562\u0548\u054d\u0552\u0535\u0543\u0557\u052a\u0543\u056d\u0555\u0573\u056a\u0579\u0576\u0536\u056e\u0575\u0578\u056c\u055c\u0570", (byte)50, 70);
                  break;
               case 4:
                  encryptedStrings[0] = StringDecoderB2.reveal("\u0559\u055b\u0564\u0560\u0564\u0529\u0539\u0549\u0549\u054d\u055b\u0536", (byte)50, 69);
                  break;
               default:
                  break;
            }
         }
      } catch (Throwable thrown) {
         // rethrow passes the throwable on unchanged, checked or not, so it propagates out of the
         // static block that called this method.
         throw rethrow(thrown);
      }
   }

   // Target of the call sites; looked up by name in c()
   private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      // The eight key bytes come from the call-site key argument XORed with two fixed constants. A
      // table entry decrypts to its intended text only with the key value it was encrypted under.
      // Any other key makes decryption throw or produce different bytes.
      long k = key ^ 0x27L ^ 0xc2b35af092b985dbL;
      // Decryption happens only on a cache miss. Two threads reaching the same cold index together
      // may each decrypt and store a result; the later write is the one kept.
      if (decryptedCache[index] == null) {
         Cipher cipher;
         SecretKeyFactory keyFactory;
         try {
            // A fresh Cipher and key factory are created on each miss, so a() keeps no cipher
            // state between calls.
            cipher = Cipher.getInstance(new String(new byte[]{(byte) (27 + 41), (byte) (46 + 23), (byte) (6 + 77),
                    (byte) (13 + 34), (byte) (27 + 40), (byte) (6 + 60), (byte) (15 + 52), (byte) (20 + 27),
                    (byte) (41 + 39), (byte) (62 + 13), (byte) (6 + 61), (byte) (6 + 77), 53, (byte) (38 + 42),
                    (byte) (46 + 51), (byte) (38 + 62), (byte) (11 + 89), (byte) (40 + 65), (byte) (50 + 60),
                    (byte) (73 + 30)}, StandardCharsets.UTF_8));
            keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (38 + 30), 69, 83}, StandardCharsets.UTF_8));
         } catch (Exception e) {
            // Algorithm lookup failures are checked exceptions that this method does not declare,
            // so they are wrapped in an unchecked exception.
            throw new RuntimeException(DescriptorDecoder2.decode("\u0172\u017f\u017e\u0141\u0181\u017d\u0178\u0181\u018c\u017b\u0148\u017b\u0189\u0190\u0186\u0180\u018e\u0194\u0150\u04e8\u04c6\u04e1\u04df\u04d8\u04e1\u04e2\u04de\u04bd\u04ed", (byte)72, 65));
         }

         byte[] secretKey = new byte[8];

         // Uses the same big-endian split as initEncryptedStrings: secretKey[i] holds bits 63 − 8i
         // down to 56 − 8i of k.
         for(int i = 0; i < 8; ++i) {
            secretKey[i] = (byte)(k << i * 8 >>> 56);
         }

         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(secretKey)), new IvParameterSpec(new byte[8]));
         // The entry is Base64-decoded, decrypted and read as UTF-8. If this index has no entry,
         // the null is rejected by the Base64 decoder before any cache write.
         decryptedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
      }

      return decryptedCache[index];
   }

   /**
    * Signature (Lookup, String, MethodType) returning Object, used by bootstrapHandle to find c.
    */
   private static MethodType createCallSiteType() {
      return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class);
   }

   /**
    * Signature String(int, long), shared by every call site; it matches the parameters of a and
    * the invokeExact calls in the linkString methods.
    */
   private static MethodType stringSiteType() {
      return MethodType.methodType(String.class, int.class, long.class);
   }

   /**
    * Looks up c once and stores either the handle or the lookup's LinkageError in cell 1. Later
    * calls return or rethrow that stored outcome without retrying. ReflectiveOperationException is
    * converted by failure, so callers only ever see LinkageError.
    */
   private static MethodHandle bootstrapHandle() {
      CallSiteLinker linked = CallSiteLinker.cells.get(1);
      if (linked == null) {
         try {
            MethodHandle handle = MethodHandles.lookup().findStatic(StringCipher3.class, new String(new byte[]{99}, StandardCharsets.UTF_8), createCallSiteType());
            linked = CallSiteLinker.keep(1, handle, null);
         } catch (ReflectiveOperationException err) {
            linked = CallSiteLinker.keep(1, null, CallSiteLinker.failure(err));
         } catch (LinkageError err) {
            linked = CallSiteLinker.keep(1, null, err);
         }
      }

      return (MethodHandle)linked.get();
   }

   /**
    * Throws t unwrapped. The cast to T is erased, so checked exceptions pass through without being
    * declared. The RuntimeException return type lets callers write "throw rethrow(t)", and the
    * method never returns normally.
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
      throw (T) t;
   }

   /**
    * Links on first use: it builds a call site through bootstrapHandle and c, stores it in cell 0,
    * and reuses it afterwards. A LinkageError, including the BootstrapMethodError raised by site,
    * is cached in the same cell, so every later call rethrows it. This method fetches the text
    * compiled into PLACEHOLDER_PATTERN.
    */
   private static String linkString0(int constantIndex, long methodIndex) {
      CallSiteLinker linked = CallSiteLinker.cells.get(0);
      if (linked == null) {
         try {
			// The name string reaches c only for its error message. Several methods pass the same
			// name, but each one links and caches its own cell.
			linked = CallSiteLinker.keep(0, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", stringSiteType()), null);
         } catch (LinkageError err) {
            linked = CallSiteLinker.keep(0, null, err);
         }
      }

      try {
         // invokeExact requires exactly String(int, long). The (String) cast together with the int
         // and long arguments matches stringSiteType; any other shape throws
         // WrongMethodTypeException.
         return (String)((CallSite)linked.get()).getTarget().invokeExact(constantIndex, methodIndex);
      } catch (Throwable thrown) {
         // Exceptions from a(), including checked cryptographic ones, leave through pass with
         // their original type.
         throw CallSiteLinker.pass(thrown);
      }
   }

   /**
    * Supplies the substring that serverPackageDots replaces; linked in cell 2.
    */
   private static String linkString1(int constantIndex, long methodIndex) {
      CallSiteLinker linked = CallSiteLinker.cells.get(2);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(2, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", stringSiteType()), null);
         } catch (LinkageError err) {
            linked = CallSiteLinker.keep(2, null, err);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(constantIndex, methodIndex);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   /**
    * Supplies the replacement used to build serverPackageDots; linked in cell 3.
    */
   private static String linkString2(int constantIndex, long methodIndex) {
      CallSiteLinker linked = CallSiteLinker.cells.get(3);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(3, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", stringSiteType()), null);
         } catch (LinkageError err) {
            linked = CallSiteLinker.keep(3, null, err);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(constantIndex, methodIndex);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   /**
    * Supplies the substring that serverPackageSlashes replaces; linked in cell 4.
    */
   private static String linkString3(int constantIndex, long methodIndex) {
      CallSiteLinker linked = CallSiteLinker.cells.get(4);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(4, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e89", stringSiteType()), null);
         } catch (LinkageError err) {
            linked = CallSiteLinker.keep(4, null, err);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(constantIndex, methodIndex);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   /**
    * Supplies the replacement used to build serverPackageSlashes; linked in cell 5.
    */
   private static String linkString4(int constantIndex, long methodIndex) {
      CallSiteLinker linked = CallSiteLinker.cells.get(5);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(5, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8c", stringSiteType()), null);
         } catch (LinkageError err) {
            linked = CallSiteLinker.keep(5, null, err);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(constantIndex, methodIndex);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   /**
    * Supplies the target of the second replace that builds serverPackageUnderscores; that replace
    * runs on the first pass's output. Linked in cell 6.
    */
   private static String linkString5(int constantIndex, long methodIndex) {
      CallSiteLinker linked = CallSiteLinker.cells.get(6);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(6, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e95", stringSiteType()), null);
         } catch (LinkageError err) {
            linked = CallSiteLinker.keep(6, null, err);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(constantIndex, methodIndex);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   /**
    * Supplies the replacement for that second underscores pass; linked in cell 7.
    */
   private static String linkString6(int constantIndex, long methodIndex) {
      CallSiteLinker linked = CallSiteLinker.cells.get(7);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(7, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e98", stringSiteType()), null);
         } catch (LinkageError err) {
            linked = CallSiteLinker.keep(7, null, err);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(constantIndex, methodIndex);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   /**
    * Supplies the target of the first replace that builds serverPackageUnderscores; linked in cell
    * 8.
    */
   private static String linkString7(int constantIndex, long methodIndex) {
      CallSiteLinker linked = CallSiteLinker.cells.get(8);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(8, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8f", stringSiteType()), null);
         } catch (LinkageError err) {
            linked = CallSiteLinker.keep(8, null, err);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(constantIndex, methodIndex);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   /**
    * Supplies the replacement for that first underscores pass; linked in cell 9.
    */
   private static String linkString8(int constantIndex, long methodIndex) {
      CallSiteLinker linked = CallSiteLinker.cells.get(9);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(9, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e92", stringSiteType()), null);
         } catch (LinkageError err) {
            linked = CallSiteLinker.keep(9, null, err);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(constantIndex, methodIndex);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   /**
    * Called once per match in replacePlaceholders; its site is linked in cell 10 during the first
    * match.
    */
   private static String linkString9(int constantIndex, long methodIndex) {
      CallSiteLinker linked = CallSiteLinker.cells.get(10);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(10, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", stringSiteType()), null);
         } catch (LinkageError err) {
            linked = CallSiteLinker.keep(10, null, err);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(constantIndex, methodIndex);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   /**
    * Supplies the placeholder name that selects serverPackageSlashes; linked in cell 11.
    */
   private static String linkString10(int constantIndex, long methodIndex) {
      CallSiteLinker linked = CallSiteLinker.cells.get(11);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(11, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", stringSiteType()), null);
         } catch (LinkageError err) {
            linked = CallSiteLinker.keep(11, null, err);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(constantIndex, methodIndex);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   /**
    * Supplies the placeholder name that selects serverPackageDots; linked in cell 12.
    */
   private static String linkString11(int constantIndex, long methodIndex) {
      CallSiteLinker linked = CallSiteLinker.cells.get(12);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(12, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", stringSiteType()), null);
         } catch (LinkageError err) {
            linked = CallSiteLinker.keep(12, null, err);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(constantIndex, methodIndex);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   /**
    * Supplies the placeholder name that selects serverPackage itself; linked in cell 13.
    */
   private static String linkString12(int constantIndex, long methodIndex) {
      CallSiteLinker linked = CallSiteLinker.cells.get(13);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(13, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e89", stringSiteType()), null);
         } catch (LinkageError err) {
            linked = CallSiteLinker.keep(13, null, err);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(constantIndex, methodIndex);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   /**
    * Supplies the placeholder name that selects serverPackageUnderscores; linked in cell 14.
    */
   private static String linkString13(int constantIndex, long methodIndex) {
      CallSiteLinker linked = CallSiteLinker.cells.get(14);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(14, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8c", stringSiteType()), null);
         } catch (LinkageError err) {
            linked = CallSiteLinker.keep(14, null, err);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(constantIndex, methodIndex);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   /**
    * Supplies the message prefix for unknown placeholders; linked in cell 15.
    */
   private static String linkString14(int constantIndex, long methodIndex) {
      CallSiteLinker linked = CallSiteLinker.cells.get(15);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(15, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8f", stringSiteType()), null);
         } catch (LinkageError err) {
            linked = CallSiteLinker.keep(15, null, err);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(constantIndex, methodIndex);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   /**
    * Supplies the suffix added after a package name; linked in cell 16.
    */
   private static String linkString15(int constantIndex, long methodIndex) {
      CallSiteLinker linked = CallSiteLinker.cells.get(16);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(16, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e92", stringSiteType()), null);
         } catch (LinkageError err) {
            linked = CallSiteLinker.keep(16, null, err);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(constantIndex, methodIndex);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   static {
      // x >>> n | x << ~n + 1 rotates x right by n, because ~n + 1 equals -n and int shifts use
      // only the low five bits of the count. For example, n = 34 acts as 2, so 8 rotated right by
      // 34 gives 2. "& ~0" changes nothing, and Integer.reverse and Long.reverse reverse the bit
      // order.
      context = (524288 >>> 115 | 524288 << ~115 + 1) & ~0;
      probeIndex = Integer.reverse(0);
      probeKey = Long.reverse(2527117503946047709L);
      dotsPlaceholderIndex = 536870912 >>> 29 | 536870912 << ~29 + 1;
      dotsPlaceholderMask = -1 >>> 255 | -1 << ~255 + 1;
      dotsPlaceholderKey = Long.reverse(2527117503946047709L);
      slashesPlaceholderIndex = Integer.reverse(1073741824);
      slashesPlaceholderMask = -1 >>> 79 | -1 << -79;
      slashesPlaceholderKey = Long.reverse(2527117503946047709L);
      packagePlaceholderIndex = (402653184 >>> 219 | 402653184 << ~219 + 1) & ~0;
      packagePlaceholderKey = Long.reverse(-4102181147543322403L);
      packagePlaceholderKeyMask = Long.reverse(-2017612633061982208L);
      underscoresPlaceholderIndex = Integer.reverse(536870912);
      underscoresPlaceholderMask = -1 >>> 17 | -1 << -17;
      underscoresPlaceholderKey = Long.reverse(2527117503946047709L);
      errorMessageIndex = 41943040 >>> 183 | 41943040 << ~183 + 1;
      errorMessageKey = Long.reverse(-4102181147543322403L);
      errorMessageKeyMask = Long.reverse(-2017612633061982208L);
      suffixIndex = (98304 >>> 206 | 98304 << -206) & ~0;
      suffixKey = Long.reverse(-4102181147543322403L);
      suffixKeyMask = Long.reverse(-2017612633061982208L);
      cacheSize = Integer.reverse(134217728);
      encryptedCount = 4 >>> 254 | 4 << ~254 + 1;
      patternIndex = Integer.reverse(-536870912);
      patternKey = Long.reverse(-4102181147543322403L);
      patternKeyMask = Long.reverse(-2017612633061982208L);
      dotsTargetIndex = Integer.reverse(268435456);
      dotsTargetMask = -1 >>> 106 | -1 << -106;
      dotsTargetKey = Long.reverse(2527117503946047709L);
      dotsReplacementIndex = Integer.reverse(-1879048192);
      dotsReplacementKey = Long.reverse(-4102181147543322403L);
      dotsReplacementKeyMask = Long.reverse(-2017612633061982208L);
      slashesTargetIndex = (655360 >>> 48 | 655360 << ~48 + 1) & ~0;
      slashesTargetKey = Long.reverse(2527117503946047709L);
      slashesReplacementIndex = Integer.reverse(-805306368);
      slashesReplacementKey = Long.reverse(2527117503946047709L);
      underscoresTargetIndex = Integer.reverse(805306368);
      underscoresTargetMask = (-1 >>> 97 | -1 << -97) & ~0;
      underscoresTargetKey = Long.reverse(2527117503946047709L);
      underscoresReplacementIndex = Integer.reverse(-1342177280);
      underscoresReplacementKey = Long.reverse(-4102181147543322403L);
      underscoresReplacementKeyMask = Long.reverse(-2017612633061982208L);
      underscoresSecondTargetIndex = -1073741823 >>> 93 | -1073741823 << ~93 + 1;
      underscoresSecondTargetMask = (-1 >>> 89 | -1 << -89) & ~0;
      underscoresSecondTargetKey = Long.reverse(2527117503946047709L);
      underscoresSecondReplacementIndex = (30 >>> 97 | 30 << -97) & ~0;
      underscoresSecondReplacementMask = (-1 >>> 18 | -1 << -18) & ~0;
      underscoresSecondReplacementKey = Long.reverse(2527117503946047709L);
      // Both arrays must exist before initEncryptedStrings writes entries and before any
      // linkString call reaches a().
      decryptedCache = new String[cacheSize];
      encryptedStrings = new String[encryptedCount];
      // Must run before linkString0 below, whose target a() decrypts from encryptedStrings.
      initEncryptedStrings();
      PLACEHOLDER_PATTERN = Pattern.compile(linkString0(patternIndex, patternKey ^ patternKeyMask));
      // Bukkit.getServer() must return the running server when this class initialises. A failure
      // here fails initialisation of the whole class, and any later use then raises
      // NoClassDefFoundError.
      serverPackage = Bukkit.getServer().getClass().getPackage().getName();
      // Each variant is serverPackage with one fetched substring replaced by another;
      // String.replace replaces every non-overlapping occurrence, left to right.
      serverPackageDots = serverPackage.replace(linkString1(dotsTargetIndex & dotsTargetMask, dotsTargetKey), linkString2(dotsReplacementIndex, dotsReplacementKey ^ dotsReplacementKeyMask));
      serverPackageSlashes = serverPackage.replace(linkString3(slashesTargetIndex, slashesTargetKey), linkString4(slashesReplacementIndex, slashesReplacementKey));
      // Two passes: the second replace works on the first one's output, so its target can match
      // text the first pass inserted.
      serverPackageUnderscores = serverPackage.replace(linkString7(underscoresTargetIndex & underscoresTargetMask, underscoresTargetKey), linkString8(underscoresReplacementIndex, underscoresReplacementKey ^ underscoresReplacementKeyMask)).replace(linkString5(underscoresSecondTargetIndex & underscoresSecondTargetMask, underscoresSecondTargetKey), linkString6(underscoresSecondReplacementIndex & underscoresSecondReplacementMask, underscoresSecondReplacementKey));
   }

   /**
    * Write-once holder for either a linked object or the LinkageError from linking it, kept in the
    * shared cells array. Slots 0 and 2 to 16 hold call sites, and slot 1 holds the bootstrap
    * handle.
    */
   private static final class CallSiteLinker {
      /**
       * Seventeen slots, one for each linking method; a slot stays null until its first use.
       */
      static final AtomicReferenceArray<CallSiteLinker> cells;
      final Object value;
      final LinkageError error;

      CallSiteLinker(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      /**
       * compareAndSet from null makes the first stored outcome final. A thread that loses the race
       * receives the winner's holder from cells.get, so every caller shares one call site or one
       * error.
       */
      static CallSiteLinker keep(int cell, Object value, LinkageError error) {
         cells.compareAndSet(cell, null, new CallSiteLinker(value, error));
         return cells.get(cell);
      }

      /**
       * Rethrows the stored error on every call, so a failed link is never retried.
       */
      Object get() {
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * Invokes the bootstrap with args (lookup, name, type) and accepts only a CallSite whose
       * target type equals args[2]. Errors pass through unchanged; any other throwable, such as
       * the RuntimeException from c, becomes a BootstrapMethodError.
       */
      static Object site(MethodHandle bootstrap, Object... args) {
         try {
            Object result = bootstrap.invokeWithArguments(args);
            if (!(result instanceof CallSite)) {
               throw new ClassCastException();
            } else if (!((CallSite)result).getTarget().type().equals(args[2])) {
               throw new WrongMethodTypeException();
            } else {
               return result;
            }
         } catch (Error err) {
            throw err;
         } catch (Throwable t) {
            throw new BootstrapMethodError(t);
         }
      }

      /**
       * Requires a bootstrap with at least two parameters whose first is Lookup. It then casts the
       * result to the class in args[2] through an identity handle. A mismatched result type, or
       * the ClassCastException it raises, surfaces as BootstrapMethodError.
       */
      static Object constant(MethodHandle bootstrap, Object... args) {
         try {
            if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
               Object result = bootstrap.invokeWithArguments(args);
               return MethodHandles.identity((Class)args[2]).invoke(result);
            } else {
               throw new BootstrapMethodError();
            }
         } catch (Error err) {
            throw err;
         } catch (Throwable t) {
            throw new BootstrapMethodError(t);
         }
      }

      /**
       * A LinkageError cause is returned as it is. Otherwise IllegalAccessException,
       * NoSuchMethodException and NoSuchFieldException map to IllegalAccessError,
       * NoSuchMethodError and NoSuchFieldError, and anything else maps to
       * IncompatibleClassChangeError. The new error gets err's cause, or err itself, attached as
       * its cause.
       */
      static LinkageError failure(ReflectiveOperationException err) {
         if (err.getCause() instanceof LinkageError) {
            return (LinkageError)err.getCause();
         } else {
            LinkageError linkage = new IncompatibleClassChangeError(err.getMessage());
            if (err instanceof IllegalAccessException) {
               linkage = new IllegalAccessError(err.getMessage());
            }

            if (err instanceof NoSuchMethodException) {
               linkage = new NoSuchMethodError(err.getMessage());
            }

            if (err instanceof NoSuchFieldException) {
               linkage = new NoSuchFieldError(err.getMessage());
            }

            linkage.initCause(err.getCause() == null ? err : err.getCause());
            return linkage;
         }
      }

      /**
       * Same unwrapped rethrow as the outer rethrow, used by every linkString method so exceptions
       * from a call-site target keep their original type.
       */
      static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
         throw (T) t;
      }

      static {
         cells = new AtomicReferenceArray(17);
      }
   }
}
