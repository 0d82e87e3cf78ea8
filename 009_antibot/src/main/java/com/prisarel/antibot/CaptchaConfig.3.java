package com.prisarel.antibot;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Holds one fixed set of settings in final fields, and turns them into tag compounds whose key
 * names come from pooled strings that are looked up at run time. The static int and long fields
 * are only the slot and key arguments for those lookups.
 */
public class CaptchaConfig {
   private static long key41Mask;
   private static long key35Mask;
   private static long key31Mask;
   public static com.prisarel.antibot.captcha.cipher.Compound fallbackTemplate;
   private static int compressedTrue;
   private static int index24;
   private static int index17;
   private static long key18;
   private final boolean flagE;
   private static long key23;
   private static int flagJTrue;
   public static CaptchaConfig defaultInstance;
   private static long key27Mask;
   private static long key23Mask;
   private static long key27;
   private static int index36;
   private static long key40;
   private static long key47;
   private static int index22;
   private static long key44;
   private static int flagFTrue;
   private static int flagK2False;
   private static int index25;
   private static long key40Mask;
   private final boolean flagG;
   private static int index39;
   private static long key22;
   private static long key43Mask;
   private static long key20;
   private final int size;
   private static int flagH2False;
   private static int index22Mask;
   private static int index25Mask;
   private static int index35;
   private static int fixedByteValue;
   private static long fixedLongValue;
   private static long key29;
   private static int index37Mask;
   private static int index33;
   private static int flagJFalse;
   private static long key36Mask;
   private static int index37;
   private final boolean flagF;
   private static int index31;
   private static int index47;
   private static int flagK2True;
   private static int index43;
   private static int index21;
   private final int count;
   private static float templateValue;
   private static long key45;
   private static long key44Mask;
   private static long key24Mask;
   private final boolean flagJ;
   private static int index23;
   private static int index29;
   private static long key34;
   private static long key26Mask;
   private static int index30;
   private static int flagGTrue;
   private static int index17Mask;
   private static int flagIFalse;
   private static int index28;
   private static long key41;
   private static long key35;
   private static long key19;
   private static long key28Mask;
   private static int flagITrue;
   private static int index32;
   private static long key17;
   private static int flagETrue;
   private static long key38;
   private static long key32;
   private static long key45Mask;
   private final float threshold;
   private static int index27;
   private static long key37;
   private static long key21;
   private static long key32Mask;
   public static com.prisarel.antibot.captcha.cipher.Compound captchaTemplate;
   private static long key28;
   private static int index42;
   private final int index;
   private static long key18Mask;
   private static String[] encryptedStrings;
   private final boolean flagI;
   private static int flagFFalse;
   private static long key25;
   private static long key34Mask;
   private final String extraText;
   private static long key31;
   private static int index18;
   private static int flagH2True;
   private static int index38;
   private final String label;
   private static long key46;
   private final int slot;
   private final boolean flagK2;
   private final int columnCount;
   private static int index20;
   private static long key24;
   private final String description;
   private static long key46Mask;
   private final boolean compressed;
   private static int index40;
   private static int index45;
   private static long key26;
   private static long key39Mask;
   private static int index26;
   private static long key39;
   private static long key30;
   private static long key42;
   private static int index33Mask;
   private final float scale;
   private final int rowCount;
   private static long key43;
   private static long key33;
   private static int index34;
   private static int index19;
   private static long key36;
   private static String[] decryptedStrings;
   private static int compressedFalse;
   private final boolean flagH2;
   private static int flagEFalse;
   private static long key19Mask;
   private static int index44;
   private static int index41;
   private static int flagGFalse;
   private static int index46;

   /**
    * Collects every entry in a map first so later steps can drop or overwrite keys before anything
    * reaches the compound. Boolean settings are written as byte tags, using the static true and
    * false values stored for each flag.
    */
   public com.prisarel.antibot.captcha.cipher.Compound buildBundle(ProtocolVersion version) {
      Map map = new HashMap<>();
      // Some slot and key arguments are combined with a mask using & or ^ before the lookup. The
      // combination must stay exactly as written, or a different slot or a different key is used.
      map.put(site$17(index17 & index17Mask, key17), new com.prisarel.antibot.captcha.cipher.StringTag(label));
      map.put(site$18(index18, key18 ^ key18Mask),
            new com.prisarel.antibot.captcha.cipher.ByteTag(flagF ? flagFTrue : flagFFalse));
      map.put(site$19(index19, key19 ^ key19Mask),
            new com.prisarel.antibot.captcha.cipher.ByteTag(flagH2 ? flagH2True : flagH2False));
      map.put(site$20(index20, key20),
            new com.prisarel.antibot.captcha.cipher.ByteTag(compressed ? compressedTrue : compressedFalse));
      map.put(site$21(index21, key21),
            new com.prisarel.antibot.captcha.cipher.LongTag(fixedLongValue));
      map.put(site$22(index22 & index22Mask, key22), new com.prisarel.antibot.captcha.cipher.ByteTag(fixedByteValue));
      map.put(site$23(index23, key23 ^ key23Mask), new com.prisarel.antibot.captcha.cipher.FloatTag(scale));
      map.put(site$24(index24, key24 ^ key24Mask),
            new com.prisarel.antibot.captcha.cipher.ByteTag(flagK2 ? flagK2True : flagK2False));
      map.put(site$25(index25 & index25Mask, key25),
            new com.prisarel.antibot.captcha.cipher.ByteTag(flagJ ? flagJTrue : flagJFalse));
      map.put(site$26(index26, key26 ^ key26Mask),
            new com.prisarel.antibot.captcha.cipher.ByteTag(flagG ? flagGTrue : flagGFalse));
      map.put(site$27(index27, key27 ^ key27Mask),
            new com.prisarel.antibot.captcha.cipher.ByteTag(flagI ? flagITrue : flagIFalse));
      map.put(site$28(index28, key28 ^ key28Mask),
            new com.prisarel.antibot.captcha.cipher.ByteTag(flagE ? flagETrue : flagEFalse));
      map.put(site$29(index29, key29), new com.prisarel.antibot.captcha.cipher.StringTag(description));
      map.put(site$30(index30, key30), new com.prisarel.antibot.captcha.cipher.ByteTag(count));
      // These removals run after the earlier puts on purpose. Any of those keys written above is
      // dropped for versions at or past LAYOUT_CHANGE, while older versions keep them.
      if (version.isAtLeast(ProtocolVersion.LAYOUT_CHANGE)) {
         map.remove(site$31(index31, key31 ^ key31Mask));
         map.remove(site$32(index32, key32 ^ key32Mask));
         map.remove(site$33(index33 & index33Mask, key33));
         map.put(site$34(index34, key34 ^ key34Mask), new com.prisarel.antibot.captcha.cipher.StringTag(extraText));
         map.put(site$35(index35, key35 ^ key35Mask),
               new com.prisarel.antibot.captcha.cipher.FloatTag(threshold));
      }
      // These puts come after the version block, so the removals above can never drop them.
      map.put(site$36(index36, key36 ^ key36Mask), new com.prisarel.antibot.captcha.cipher.IntTag(columnCount));
      map.put(site$37(index37 & index37Mask, key37), new com.prisarel.antibot.captcha.cipher.IntTag(rowCount));
      if (version.isAtLeast(ProtocolVersion.PREFIXED_NAME)) {
         map.put(site$38(index38, key38),
               new com.prisarel.antibot.captcha.cipher.StringTag(site$39(index39, key39 ^ key39Mask) + description));
      }
      if (version.isAtLeast(ProtocolVersion.EXTRA_INTS)) {
         map.put(site$40(index40, key40 ^ key40Mask), new com.prisarel.antibot.captcha.cipher.IntTag(index));
         map.put(site$41(index41, key41 ^ key41Mask), new com.prisarel.antibot.captcha.cipher.IntTag(size));
      }
      com.prisarel.antibot.captcha.cipher.Compound compound = new com.prisarel.antibot.captcha.cipher.Compound();
      // HashMap iteration order is unspecified, so the compound receives entries in no particular
      // order. If two lookups return the same name, the later put replaces the earlier one.
      for (Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
         compound.put((String) entry.getKey(),
               (com.prisarel.antibot.captcha.cipher.Tag) entry.getValue());
      }
      return compound;
   }

   public boolean isFlagG() {
      return flagG;
   }

   public boolean isFlagJ() {
      return flagJ;
   }

   public boolean isFlagE() {
      return flagE;
   }

   public float getThreshold() {
      return threshold;
   }

   // Binds a call site to the string lookup method "a".
   private static Object bootstrap(MethodHandles.Lookup lookup, String s, MethodType type) {
      try {
         // asType adapts the found handle to the call site's own type. Because a MutableCallSite
         // is used, its target can be replaced later.
         return new MutableCallSite(lookup.findStatic(CaptchaConfig.class,
               new String(new byte[]{97}, StandardCharsets.UTF_8),
               MethodType.fromMethodDescriptorString(LiteralCodec.decode("\u0512\u0534\u0536\u0516\u053a\u0559\u0551\u0567\u0553\u0522\u0560\u0556\u0564\u055e\u0527\u054c\u056e\u056d\u0565\u056b\u0565\u053a",
               (byte) 46, 69), CaptchaConfig.class.getClassLoader()))
               .asType(type));
      } catch (Exception e) {
         // Any failure to find or adapt the method is rethrown unchecked, with the call-site name
         // and type added to the message.
         throw new RuntimeException(MessageCodec.decode("\u04a2\u04af\u04ae\u0471\u04b1\u04ad\u04a8\u04b1\u04bc\u04ab\u0478\u04ab\u04b9\u04c0\u04b6\u04b0\u04be\u04c4\u0480\u0810\u0815\u0807\u07f0\u081f\u0817\u080d\u07f9\u0823\u080e\u081c\u0824\u0498",
               (byte) 46, 67) + s + SeparatorCodec.decode("\u0479", (byte) 46, 68)
               + type.toString(), e);
      }
   }

   // Decrypts the pooled string at the given slot once and caches it.
   private static String a(int slot, long mask) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      // The string key depends only on mask, so the same mask always yields the same eight key
      // bytes.
      long l = mask ^ 0x63L ^ 0xf9b2f81877e4ff59L;
      // Each slot is decrypted only on its first use and then served from the cache. If decryption
      // throws, the slot stays null and the next call tries again.
      if (decryptedStrings[slot] == null) {
         Cipher cipher;
         SecretKeyFactory skf;
         try {
            cipher = Cipher.getInstance(new String(new byte[]{(byte) (16 + 52), 69, (byte) (33 + 50),
                  (byte) (15 + 32), (byte) (28 + 39), 66, (byte) (37 + 30), (byte) (25 + 22), (byte) (51 + 29),
                  (byte) (7 + 68), (byte) (36 + 31), (byte) (48 + 35), (byte) (5 + 48), (byte) (26 + 54),
                  (byte) (43 + 54), (byte) (62 + 38), (byte) (53 + 47), (byte) (47 + 58), (byte) (87 + 23),
                  (byte) (19 + 84)}, StandardCharsets.UTF_8));
            skf = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (20 + 48), (byte) (11 + 58), 83},
                  StandardCharsets.UTF_8));
         } catch (Exception var7) {
            throw new RuntimeException(ErrorTextCodec.decode("\u0478\u0485\u0484\u0447\u0487\u0483\u047e\u0487\u0492\u0481\u044e\u0481\u048f\u0496\u048c\u0486\u0494\u049a\u0456\u07e6\u07eb\u07dd\u07c6\u07f5\u07ed\u07e3\u07cf\u07f9\u07e4\u07f2\u07fa",
                  (byte) 32, 68));
         }

         byte[] stringKey = new byte[8];
         // The key bytes are l split big-endian, one byte per step. For l = 0x0102030405060708 the
         // key becomes 01 02 03 04 05 06 07 08.
         stringKey[0] = (byte)(l >>> 56);

         for (int i = 1; i < 8; i++) {
            stringKey[i] = (byte)(l << i * 8 >>> 56);
         }

         // Mode 2 is Cipher.DECRYPT_MODE. The IV is eight zero bytes.
         cipher.init(2, skf.generateSecret(new DESKeySpec(stringKey)), new IvParameterSpec(new byte[8]));
         // Each pooled entry is Base64 text. It is decoded to bytes, decrypted, and the result is
         // read as UTF-8.
         decryptedStrings[slot] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[slot])), StandardCharsets.UTF_8);
      }

      return decryptedStrings[slot];
   }

   public int getSize() {
      return size;
   }

   /**
    * Returns the shared static compound itself, not a copy. Each call overwrites the same nested
    * entry in that shared object, so every holder of the template sees the latest values.
    */
   public com.prisarel.antibot.captcha.cipher.Compound buildTemplate(ProtocolVersion version) {
      // Versions at or past TEMPLATE_SWITCH use captchaTemplate, and all older versions use
      // fallbackTemplate.
      com.prisarel.antibot.captcha.cipher.Compound template = version.isAtLeast(ProtocolVersion.TEMPLATE_SWITCH)
            ? captchaTemplate : fallbackTemplate;
      com.prisarel.antibot.captcha.cipher.Compound nested = new com.prisarel.antibot.captcha.cipher.Compound();
      nested.put(site$42(index42, key42),
            new com.prisarel.antibot.captcha.cipher.StringTag(site$43(index43, key43 ^ key43Mask)));
      nested.put(site$44(index44, key44 ^ key44Mask),
            new com.prisarel.antibot.captcha.cipher.StringTag(site$45(index45, key45 ^ key45Mask)));
      nested.put(site$46(index46, key46 ^ key46Mask),
            new com.prisarel.antibot.captcha.cipher.FloatTag(templateValue));
      template.put(site$47(index47, key47), nested);
      return template;
   }

   public int getSlot() {
      return slot;
   }
}
