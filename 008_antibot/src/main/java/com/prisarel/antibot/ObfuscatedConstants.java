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

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class ObfuscatedConstants {
   static final String bootKey;
   static String[] decryptedStrings;
   static String[] encryptedStrings;
   static long stringSeed;

   // string table indices, keys and argument slots for the first request
   static int checkUrlIndexBits = 0 >>> 104 | 0 << -104;
   static int checkUrlIndexMask;
   static long checkUrlKey;
   static int checkArgCount;
   static int checkArgSlot0;
   static int checkArg0IndexBits;
   static int checkArg0IndexMask;
   static long checkArg0Key;
   static int checkArgSlot1;
   static int checkArg1Index;
   static long checkArg1Key;
   static long checkArg1KeyMask;
   static int checkArgSlot2;
   static int checkArg2Index;
   static long checkArg2Key;
   static int checkArgSlot3;
   static int checkArgSlot4;
   static int checkArg4Index;
   static long checkArg4Key;
   static long checkArg4KeyMask;
   static int checkArgSlot5;
   static int checkArgSlot6;
   static int checkArg6IndexBits;
   static int checkArg6IndexMask;
   static long checkArg6Key;
   static int checkArgSlot7;
   static int checkArgSlot8;
   static int checkArg8IndexBits;
   static int checkArg8IndexMask;
   static long checkArg8Key;
   static int checkArgSlot9;
   static int checkArgSlot10;
   static int checkArg10Index;
   static long checkArg10Key;
   static long checkArg10KeyMask;
   static int checkArgSlot11;
   static int checkArgSlot12;
   static int checkArg12Index;
   static long checkArg12Key;
   static long checkArg12KeyMask;
   static int checkArgSlot13;

   // string table indices, keys and argument slots for the second request
   static int solveUrlIndex;
   static long solveUrlKey;
   static int solveArgCount;
   static int solveArgSlot0;
   static int solveArg0Index;
   static long solveArg0Key;
   static int solveArgSlot1;
   static int solveArg1Index;
   static long solveArg1Key;
   static int solveArgSlot2;
   static int solveArg2Index;
   static long solveArg2Key;
   static long solveArg2KeyMask;
   static int solveArgSlot3;
   static int solveArgSlot4;
   static int solveArg4IndexBits;
   static int solveArg4IndexMask;
   static long solveArg4Key;
   static int solveArgSlot5;
   static int solveArgSlot6;
   static int solveArg6Index;
   static long solveArg6Key;
   static long solveArg6KeyMask;
   static int solveArgSlot7;
   static int solveArgSlot8;
   static int solveArg8Index;
   static long solveArg8Key;
   static int solveArgSlot9;
   static int solveArgSlot10;
   static int solveArg10Index;
   static long solveArg10Key;
   static long solveArg10KeyMask;
   static int solveArgSlot11;
   static int solveArgSlot12;
   static int solveArg12Index;
   static long solveArg12Key;
   static long solveArg12KeyMask;
   static int solveArgSlot13;

   static int decryptedStringCount;
   static int encryptedStringCount;
   static int bootKeyIndex;
   static long bootKeySeed;
   static long bootKeySeedMask;

   public static LabeledValue resolveChallenge(String p, String h, ConfigValues cfg, ConstantTable ct, EncodedValues ev, String lic) {
      RequestContext cb = RequestContext.create();

      String checkUrl = lookupString1(checkUrlIndexBits & checkUrlIndexMask, checkUrlKey);
      Object[] checkArgs = new Object[checkArgCount];
      checkArgs[checkArgSlot0] = lookupString2(checkArg0IndexBits & checkArg0IndexMask, checkArg0Key);
      checkArgs[checkArgSlot1] = lookupString3(checkArg1Index, checkArg1Key ^ checkArg1KeyMask);
      checkArgs[checkArgSlot2] = lookupString4(checkArg2Index, checkArg2Key);
      checkArgs[checkArgSlot3] = lic;
      checkArgs[checkArgSlot4] = lookupString5(checkArg4Index, checkArg4Key ^ checkArg4KeyMask);
      checkArgs[checkArgSlot5] = cfg.value;
      checkArgs[checkArgSlot6] = lookupString6(checkArg6IndexBits & checkArg6IndexMask, checkArg6Key);
      checkArgs[checkArgSlot7] = ct.value;
      checkArgs[checkArgSlot8] = lookupString7(checkArg8IndexBits & checkArg8IndexMask, checkArg8Key);
      checkArgs[checkArgSlot9] = p;
      checkArgs[checkArgSlot10] = lookupString8(checkArg10Index, checkArg10Key ^ checkArg10KeyMask);
      checkArgs[checkArgSlot11] = h;
      checkArgs[checkArgSlot12] = lookupString9(checkArg12Index, checkArg12Key ^ checkArg12KeyMask);
      checkArgs[checkArgSlot13] = ev.value;
      String body = cb.request(checkUrl, PayloadEncoder.buildQueryString(checkArgs)).body();
      ChallengeResult r = ChallengeResult.parse(body);

      // a second request is sent when the first result is RETRY or RESEND
      if (r != ChallengeResult.DONE && (r == ChallengeResult.RETRY || r == ChallengeResult.RESEND)) {
         String solveUrl = lookupString10(solveUrlIndex, solveUrlKey);
         Object[] solveArgs = new Object[solveArgCount];
         solveArgs[solveArgSlot0] = lookupString11(solveArg0Index, solveArg0Key);
         solveArgs[solveArgSlot1] = lookupString12(solveArg1Index, solveArg1Key);
         solveArgs[solveArgSlot2] = lookupString13(solveArg2Index, solveArg2Key ^ solveArg2KeyMask);
         solveArgs[solveArgSlot3] = lic;
         solveArgs[solveArgSlot4] = lookupString14(solveArg4IndexBits & solveArg4IndexMask, solveArg4Key);
         solveArgs[solveArgSlot5] = cfg.value;
         solveArgs[solveArgSlot6] = lookupString15(solveArg6Index, solveArg6Key ^ solveArg6KeyMask);
         solveArgs[solveArgSlot7] = ConstantTable.current.value;
         solveArgs[solveArgSlot8] = lookupString16(solveArg8Index, solveArg8Key);
         solveArgs[solveArgSlot9] = p;
         solveArgs[solveArgSlot10] = lookupString17(solveArg10Index, solveArg10Key ^ solveArg10KeyMask);
         solveArgs[solveArgSlot11] = h;
         solveArgs[solveArgSlot12] = lookupString18(solveArg12Index, solveArg12Key ^ solveArg12KeyMask);
         solveArgs[solveArgSlot13] = ev.value;
         body = cb.request(solveUrl, PayloadEncoder.buildQueryString(solveArgs)).body();
         r = ChallengeResult.parse(body);
      }
      return new LabeledValue(r, body);
   }

   static {
      checkUrlIndexMask = Integer.reverse(-1);
      checkUrlKey = Long.reverse(6962768857687042898L);
      checkArgCount = (14336 >>> 234 | 14336 << -234) & ~0;
      checkArgSlot0 = 0 >>> 180 | 0 << ~180 + 1;
      checkArg0IndexBits = Integer.reverse(Integer.MIN_VALUE);
      checkArg0IndexMask = -1 >>> 54 | -1 << -54;
      checkArg0Key = Long.reverse(6962768857687042898L);
      checkArgSlot1 = Integer.reverse(Integer.MIN_VALUE);
      checkArg1Index = (128 >>> 6 | 128 << ~6 + 1) & ~0;
      checkArg1Key = Long.reverse(5377501788852628306L);
      checkArg1KeyMask = Long.reverse(3026418949592973312L);
      checkArgSlot2 = Integer.reverse(1073741824);
      checkArg2Index = (393216 >>> 81 | 393216 << ~81 + 1) & ~0;
      checkArg2Key = Long.reverse(6962768857687042898L);
      checkArgSlot3 = Integer.reverse(-1073741824);
      checkArgSlot4 = (8192 >>> 203 | 8192 << -203) & ~0;
      checkArg4Index = 32768 >>> 13 | 32768 << -13;
      checkArg4Key = Long.reverse(5377501788852628306L);
      checkArg4KeyMask = Long.reverse(3026418949592973312L);
      checkArgSlot5 = Integer.reverse(-1610612736);
      checkArgSlot6 = (3145728 >>> 147 | 3145728 << ~147 + 1) & ~0;
      checkArg6IndexBits = 80 >>> 164 | 80 << ~164 + 1;
      checkArg6IndexMask = -1 >>> 133 | -1 << -133;
      checkArg6Key = Long.reverse(6962768857687042898L);
      checkArgSlot7 = (896 >>> 71 | 896 << ~71 + 1) & ~0;
      checkArgSlot8 = Integer.reverse(268435456);
      checkArg8IndexBits = 3 >>> 31 | 3 << ~31 + 1;
      checkArg8IndexMask = Integer.reverse(-1);
      checkArg8Key = Long.reverse(6962768857687042898L);
      checkArgSlot9 = Integer.reverse(-1879048192);
      checkArgSlot10 = (40 >>> 194 | 40 << -194) & ~0;
      checkArg10Index = Integer.reverse(-536870912);
      checkArg10Key = Long.reverse(5377501788852628306L);
      checkArg10KeyMask = Long.reverse(3026418949592973312L);
      checkArgSlot11 = 44 >>> 162 | 44 << ~162 + 1;
      checkArgSlot12 = Integer.reverse(805306368);
      checkArg12Index = (512 >>> 70 | 512 << -70) & ~0;
      checkArg12Key = Long.reverse(5377501788852628306L);
      checkArg12KeyMask = Long.reverse(3026418949592973312L);
      checkArgSlot13 = (218103808 >>> 88 | 218103808 << ~88 + 1) & ~0;
      solveUrlIndex = Integer.reverse(-1879048192);
      solveUrlKey = Long.reverse(6962768857687042898L);
      solveArgCount = Integer.reverse(1879048192);
      solveArgSlot0 = 0 >>> 137 | 0 << ~137 + 1;
      solveArg0Index = Integer.reverse(1342177280);
      solveArg0Key = Long.reverse(6962768857687042898L);
      solveArgSlot1 = 2097152 >>> 85 | 2097152 << -85;
      solveArg1Index = 180224 >>> 110 | 180224 << -110;
      solveArg1Key = Long.reverse(6962768857687042898L);
      solveArgSlot2 = Integer.reverse(1073741824);
      solveArg2Index = 201326592 >>> 248 | 201326592 << -248;
      solveArg2Key = Long.reverse(5377501788852628306L);
      solveArg2KeyMask = Long.reverse(3026418949592973312L);
      solveArgSlot3 = Integer.reverse(-1073741824);
      solveArgSlot4 = 1 >>> 190 | 1 << ~190 + 1;
      solveArg4IndexBits = Integer.reverse(-1342177280);
      solveArg4IndexMask = (-1 >>> 72 | -1 << -72) & ~0;
      solveArg4Key = Long.reverse(6962768857687042898L);
      solveArgSlot5 = Integer.reverse(-1610612736);
      solveArgSlot6 = (393216 >>> 112 | 393216 << -112) & ~0;
      solveArg6Index = (229376 >>> 46 | 229376 << -46) & ~0;
      solveArg6Key = Long.reverse(5377501788852628306L);
      solveArg6KeyMask = Long.reverse(3026418949592973312L);
      solveArgSlot7 = (896 >>> 71 | 896 << -71) & ~0;
      solveArgSlot8 = Integer.reverse(268435456);
      solveArg8Index = 240 >>> 228 | 240 << -228;
      solveArg8Key = Long.reverse(6962768857687042898L);
      solveArgSlot9 = 73728 >>> 237 | 73728 << -237;
      solveArgSlot10 = 20971520 >>> 181 | 20971520 << ~181 + 1;
      solveArg10Index = Integer.reverse(134217728);
      solveArg10Key = Long.reverse(5377501788852628306L);
      solveArg10KeyMask = Long.reverse(3026418949592973312L);
      solveArgSlot11 = (46137344 >>> 86 | 46137344 << -86) & ~0;
      solveArgSlot12 = Integer.reverse(805306368);
      solveArg12Index = Integer.reverse(-2013265920);
      solveArg12Key = Long.reverse(5377501788852628306L);
      solveArg12KeyMask = Long.reverse(3026418949592973312L);
      solveArgSlot13 = (1703936 >>> 145 | 1703936 << ~145 + 1) & ~0;
      decryptedStringCount = Integer.reverse(-939524096);
      encryptedStringCount = Integer.reverse(-939524096);
      bootKeyIndex = 4608 >>> 72 | 4608 << ~72 + 1;
      bootKeySeed = Long.reverse(5377501788852628306L);
      bootKeySeedMask = Long.reverse(3026418949592973312L);
      decryptedStrings = new String[decryptedStringCount];
      encryptedStrings = new String[encryptedStringCount];
      loadEncryptedStrings();
      bootKey = lookupString0(bootKeyIndex, bootKeySeed ^ bootKeySeedMask);
   }

   // bootstrap for the string lookups: links the call site to the static method named "a"
   static Object iclinit(MethodHandles.Lookup l, String n, MethodType t) {
      try {
         return new MutableCallSite(l.findStatic(ObfuscatedConstants.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringCipherF.reveal("", (byte) 31, 68), ObfuscatedConstants.class.getClassLoader())).asType(t));
      } catch (Exception e) {
         throw new RuntimeException(StringDecoder12.unwrap("", (byte) 31, 70) + n + StringDecoderA2.unmask("", (byte) 31, 67) + t.toString(), e);
      }
   }

   static void loadEncryptedStrings() {
      try {
         stringSeed = 5392332665378374994L;
         long keySeed = stringSeed ^ 0x2078f0f3e383b2a7L;
         Cipher dc = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         SecretKeyFactory kf = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         // key bytes are taken from the seed, most significant byte first
         byte[] key = new byte[8];
         key[0] = (byte)(keySeed >>> 56);
         for (int bi = 1; bi < 8; bi++) key[bi] = (byte)(keySeed << (bi * 8) >>> 56);
         dc.init(2, kf.generateSecret(new DESKeySpec(key)), new IvParameterSpec(new byte[8]));
         int blockSize = 1;
         for (int b = 0; b < blockSize; b++) {
            switch (b) {
               case 0:
                  encryptedStrings[0] = StringDecoderE3.reveal("", (byte) 32, 68);
                  encryptedStrings[1] = StringDecoderD.restore("", (byte) 32, 69);
                  encryptedStrings[2] = StringDecoderTwo.unmask("", (byte) 32, 67);
                  encryptedStrings[3] = StringDecoderJ2.restore("", (byte) 32, 69);
                  encryptedStrings[4] = StringDecoderA2.reveal("", (byte) 32, 68);
                  encryptedStrings[5] = StringDecoderD.unwrap("", (byte) 32, 70);
                  encryptedStrings[6] = StringDecoderE2.unwrap("", (byte) 32, 70);
                  encryptedStrings[7] = StringDecoderDelta.unmask("", (byte) 32, 67);
                  encryptedStrings[8] = StringDecoderH.decrypt("", (byte) 32, 66);
                  encryptedStrings[9] = StringDecoderJ.restore("", (byte) 32, 69);
                  encryptedStrings[10] = StringDecryptor8.unmask("", (byte) 32, 67);
                  encryptedStrings[11] = StringDecoderFive.decrypt("", (byte) 32, 66);
                  encryptedStrings[12] = ErrorMessages.unmask("", (byte) 32, 67);
                  encryptedStrings[13] = StringDecoderTwo.reveal("", (byte) 32, 68);
                  encryptedStrings[14] = StringCipherF.reveal("", (byte) 32, 68);
                  encryptedStrings[15] = StringDecoder12.reveal("", (byte) 32, 68);
                  encryptedStrings[16] = StringDecoderA.decode("", (byte) 32, 65);
                  encryptedStrings[17] = StringDecoderB2.restore("", (byte) 32, 69);
                  encryptedStrings[18] = StringDecoderF.decode("", (byte) 32, 65);
                  break;
               case 1:
                  encryptedStrings[0] = StringDecoderJ2.unmask("", (byte) 32, 67);
                  encryptedStrings[1] = StringDecoderN.unwrap("", (byte) 32, 70);
                  encryptedStrings[2] = StringDecoderD.decrypt("", (byte) 32, 66);
                  encryptedStrings[3] = StringDecoderTwo.reveal("", (byte) 32, 68);
                  encryptedStrings[4] = StringDecoderD2.unwrap("", (byte) 32, 70);
                  encryptedStrings[5] = StringDecoder2.reveal("", (byte) 32, 68);
                  encryptedStrings[6] = StringDecoderF2.reveal("", (byte) 32, 68);
                  encryptedStrings[7] = DescriptorDecoder.unmask("", (byte) 32, 67);
                  encryptedStrings[8] = StringDecryptor8.decrypt("", (byte) 32, 66);
                  encryptedStrings[9] = DecoderZeta.decrypt("", (byte) 32, 66);
                  encryptedStrings[10] = StringDecoderB2.reveal("", (byte) 32, 68);
                  encryptedStrings[11] = StringDecoderDelta.decode("", (byte) 32, 65);
                  encryptedStrings[12] = StringDecoderJ2.unwrap("", (byte) 32, 70);
                  encryptedStrings[13] = StringDecoder12.restore("", (byte) 32, 69);
                  encryptedStrings[14] = StringDecoderF2.reveal("", (byte) 32, 68);
                  encryptedStrings[15] = StringDecryptor8.decrypt("", (byte) 32, 66);
                  encryptedStrings[16] = StringDecoderN.unwrap("", (byte) 32, 70);
                  encryptedStrings[17] = StringDecoderTwo.restore("", (byte) 32, 69);
                  encryptedStrings[18] = StringDecoderN.decode("", (byte) 32, 65);
                  break;
               case 2:
                  encryptedStrings[0] = StringCipherF.unmask("", (byte) 32, 67);
                  break;
               case 4:
                  encryptedStrings[0] = StringDecryptor7.reveal("", (byte) 32, 68);
                  break;
               default:
                  break;
            }
         }
      } catch (Throwable t) {
         throw rethrow(t);
      }
   }

   // decrypts and caches the string at the given index; looked up by name from iclinit
   private static String a(int idx, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      long ps = seed ^ 0x54L ^ 0x2078f0f3e383b2a7L;
      if (decryptedStrings[idx] == null) {
         Cipher dc;
         SecretKeyFactory kf;
         try {
            dc = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            kf = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         } catch (Exception ex) {
            throw new RuntimeException(StringDecoderJ2.restore("", (byte) 126, 69));
         }
         byte[] key = new byte[8];
         key[0] = (byte)(ps >>> 56);
         for (int bi = 1; bi < 8; bi++) key[bi] = (byte)(ps << (bi * 8) >>> 56);
         dc.init(2, kf.generateSecret(new DESKeySpec(key)), new IvParameterSpec(new byte[8]));
         decryptedStrings[idx] = new String(dc.doFinal(Base64.getDecoder().decode(encryptedStrings[idx])), StandardCharsets.UTF_8);
      }
      return decryptedStrings[idx];
   }

   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException rethrow(final Throwable x) throws T { throw (T)x; }

   private static String lookupString0(int index, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError e) {
            linked = CallSiteLinkage.keep(0, null, e);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable t) {
         throw CallSiteLinkage.pass(t);
      }
   }

   private static MethodHandle bootstrapHandle() {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(ObfuscatedConstants.class, "", bootstrapType()), null);
         } catch (ReflectiveOperationException e) {
            linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(e));
         } catch (LinkageError e) {
            linked = CallSiteLinkage.keep(1, null, e);
         }
      }
      return (MethodHandle) linked.get();
   }

   private static MethodType bootstrapType() {
      Class[] ptypes = new Class[3];
      ptypes[0] = MethodHandles.Lookup.class;
      ptypes[1] = String.class;
      ptypes[2] = MethodType.class;
      return MethodType.methodType(Object.class, ptypes);
   }

   private static MethodType stringSiteType() {
      Class[] ptypes = new Class[2];
      ptypes[0] = int.class;
      ptypes[1] = long.class;
      return MethodType.methodType(String.class, ptypes);
   }

   private static String lookupString1(int index, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError e) {
            linked = CallSiteLinkage.keep(2, null, e);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable t) {
         throw CallSiteLinkage.pass(t);
      }
   }

   private static String lookupString2(int index, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError e) {
            linked = CallSiteLinkage.keep(3, null, e);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable t) {
         throw CallSiteLinkage.pass(t);
      }
   }

   private static String lookupString3(int index, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError e) {
            linked = CallSiteLinkage.keep(4, null, e);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable t) {
         throw CallSiteLinkage.pass(t);
      }
   }

   private static String lookupString4(int index, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(5);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError e) {
            linked = CallSiteLinkage.keep(5, null, e);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable t) {
         throw CallSiteLinkage.pass(t);
      }
   }

   private static String lookupString5(int index, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(6);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError e) {
            linked = CallSiteLinkage.keep(6, null, e);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable t) {
         throw CallSiteLinkage.pass(t);
      }
   }

   private static String lookupString6(int index, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(7);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(7, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError e) {
            linked = CallSiteLinkage.keep(7, null, e);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable t) {
         throw CallSiteLinkage.pass(t);
      }
   }

   private static String lookupString7(int index, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(8);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(8, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError e) {
            linked = CallSiteLinkage.keep(8, null, e);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable t) {
         throw CallSiteLinkage.pass(t);
      }
   }

   private static String lookupString8(int index, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(9);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(9, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError e) {
            linked = CallSiteLinkage.keep(9, null, e);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable t) {
         throw CallSiteLinkage.pass(t);
      }
   }

   private static String lookupString9(int index, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(10);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(10, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError e) {
            linked = CallSiteLinkage.keep(10, null, e);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable t) {
         throw CallSiteLinkage.pass(t);
      }
   }

   private static String lookupString10(int index, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(11);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(11, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError e) {
            linked = CallSiteLinkage.keep(11, null, e);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable t) {
         throw CallSiteLinkage.pass(t);
      }
   }

   private static String lookupString11(int index, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(12);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(12, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError e) {
            linked = CallSiteLinkage.keep(12, null, e);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable t) {
         throw CallSiteLinkage.pass(t);
      }
   }

   private static String lookupString12(int index, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(13);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(13, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError e) {
            linked = CallSiteLinkage.keep(13, null, e);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable t) {
         throw CallSiteLinkage.pass(t);
      }
   }

   private static String lookupString13(int index, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(14);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(14, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError e) {
            linked = CallSiteLinkage.keep(14, null, e);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable t) {
         throw CallSiteLinkage.pass(t);
      }
   }

   private static String lookupString14(int index, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(15);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(15, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError e) {
            linked = CallSiteLinkage.keep(15, null, e);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable t) {
         throw CallSiteLinkage.pass(t);
      }
   }

   private static String lookupString15(int index, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(16);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(16, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError e) {
            linked = CallSiteLinkage.keep(16, null, e);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable t) {
         throw CallSiteLinkage.pass(t);
      }
   }

   private static String lookupString16(int index, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(17);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(17, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError e) {
            linked = CallSiteLinkage.keep(17, null, e);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable t) {
         throw CallSiteLinkage.pass(t);
      }
   }

   private static String lookupString17(int index, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(18);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(18, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError e) {
            linked = CallSiteLinkage.keep(18, null, e);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable t) {
         throw CallSiteLinkage.pass(t);
      }
   }

   private static String lookupString18(int index, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(19);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(19, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError e) {
            linked = CallSiteLinkage.keep(19, null, e);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable t) {
         throw CallSiteLinkage.pass(t);
      }
   }

   // caches each linked call site, or the error met while linking it
   private static final class CallSiteLinkage {
      static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(20);
      final Object value;
      final LinkageError error;

      CallSiteLinkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static CallSiteLinkage keep(int slot, Object value, LinkageError error) {
         cells.compareAndSet(slot, null, new CallSiteLinkage(value, error));
         return cells.get(slot);
      }

      Object get() {
         if (error != null) throw error;
         return value;
      }

      static Object site(MethodHandle bootstrap, Object... values) {
         try {
            Object result = bootstrap.invokeWithArguments(values);
            if (!(result instanceof CallSite)) throw new ClassCastException();
            MethodHandle target = ((CallSite) result).getTarget();
            if (!target.type().equals(values[2])) throw new WrongMethodTypeException();
            return result;
         } catch (Error e) {
            throw e;
         } catch (Throwable t) {
            throw new BootstrapMethodError(t);
         }
      }

      static Object constant(MethodHandle bootstrap, Object... values) {
         try {
            if (bootstrap.type().parameterCount() < 2) throw new BootstrapMethodError();
            if (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
            return MethodHandles.identity((Class) values[2]).invoke(bootstrap.invokeWithArguments(values));
         } catch (Error e) {
            throw e;
         } catch (Throwable t) {
            throw new BootstrapMethodError(t);
         }
      }

      static LinkageError failure(ReflectiveOperationException e) {
         if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();
         LinkageError error = new IncompatibleClassChangeError(e.getMessage());
         if (e instanceof IllegalAccessException) error = new IllegalAccessError(e.getMessage());
         if (e instanceof NoSuchMethodException) error = new NoSuchMethodError(e.getMessage());
         if (e instanceof NoSuchFieldException) error = new NoSuchFieldError(e.getMessage());
         error.initCause(e.getCause() == null ? e : e.getCause());
         return error;
      }

      static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
         throw (T) t;
      }
   }
}
