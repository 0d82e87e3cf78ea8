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

public class StringCallSites {
   private static int  slotMaskCe;
   private static long sizeBc;
   private static int  attemptCount;
   private static int  indexI;
   private static int  slotsCd;
   private static int  blockValueV;
   private static long keyKappa;
   private static int  encryptedStrings;
   private static long slotsBl;
   private static int  stringCacheSize;
   private static long blockBitsV;
   private static long limitZ;
   private static int  maskR;
   private static long keyH;
   private static long hostLimit;
   private static int  divisorAt;
   private static int  slotsBf;
   private static int  maskCf;
   private static int  cacheSize;
   private static long indexOne;
   private static int  counterN;
   private static long writeOffset;
   private static long partsExpected;
   private static int  sizeBo;
   private static String[] clock;
   private static int sizeCc;
   private static long seedCg;
   private static long flagY;
   private static int encryptedCount;
   private static int pingCountLimit;
   private static int secondFlag;
   private static int cutoffTimeHigh;
   private static long addressLimit;
   private static int indexBi;
   private static int arrayLengthAu;
   private static int emptyChain = Integer.reverse(0);
   private static int timeoutWindowBs;
   private static int blockBitsN;
   private static int flagS;
   private static int blockLimitB;
   private static int denyFlag;
   private static long divisorAr;
   private static long maskU;
   private static int argCount;
   private static long slotsBq;
   private static int ratioBe;
   private static long joinChain;
   private static long indexAy;
   private static long slotsBg;
   private static long stringTableSize;
   private static int flagQ;
   private static int arrayLenX;
   private static int indexAw;
   private static long partCount;
   private static int joinBlockedFlag;
   private static String[] decryptedStrings;
   private static int blockBitsB;
   private static int slotsCb;
   private static int indexAb;
   private static int joinAllowedFlag;
   private static int cipherSeed2;
   private static int indexAf;
   private static int digitsDecimal;
   private static long encryptedSize;
   private static long flagAn;
   private static long cutoffTimeLow;
   private static int slotsBd;
   private static long encodedStrings;
   private static int slotsBm;
   private static int keyJ;
   private static int queueChain;
   private static int maskG;
   private static int keyOmega;
   private static int nameFlag;
   private static int joinRetryCount;
   private static final String joinWindowMillis;
   private static int countAa;
   private static int arrayLengthBk;
   private static long indexLimit;
   private static long blockOffsetA;
   private static int flagAl;
   private static long indexP;
   private static int keyTau;
   private static long seedBp;
   private static int divisorThreshold;
   private static int blockFlagT;
   private static long decodedCache;
   private static int hashIndex;

   // Decrypts one entry of the string table on first use and caches it; linked by the name "a" in bootstrapCallSite
   private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      long key = seed ^ 0x68L ^ 0x47de17a23aa1082dL;
      if (decryptedStrings[index] == null) {
         Cipher cipher;
         SecretKeyFactory keyFactory;
         try {
            cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         } catch (Exception e) {
            throw new RuntimeException(MessageCatalogA.secondPart("", (byte)28, 66));
         }

         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)((int)(key >>> 56));

         for (int i = 1; i < 8; i++) {
            keyBytes[i] = (byte)((int)(key << i * 8 >>> 56));
         }

         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(clock[index])), StandardCharsets.UTF_8);
      }

      return decryptedStrings[index];
   }

   private static Object bootstrapCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
      try {
         return new MutableCallSite(
            lookup.findStatic(
                  StringCallSites.class,
                  new String(new byte[]{97}, StandardCharsets.UTF_8),
                  MethodType.fromMethodDescriptorString(
                     DescriptorStringDecoder.firstPart("", (byte)28, 65), StringCallSites.class.getClassLoader()
                  )
               )
               .asType(type)
         );
      } catch (Exception e) {
         throw new RuntimeException(MessageCatalogF.fifthPart("", (byte)28, 69) + name + DescriptorCatalog.firstPart("", (byte)28, 65) + type.toString(), e);
      }
   }

   // Fills the encrypted string table; only batch 0 runs
   private static void initStringTable() {
      try {
         decodedCache = 7522854902609551600L;
         long key = decodedCache ^ 0x47de17a23aa1082dL;
         Cipher cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)((int)(key >>> 56));

         for (int i = 1; i < 8; i++) {
            keyBytes[i] = (byte)((int)(key << i * 8 >>> 56));
         }

         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         byte batch = 1;

         for (int batchIx = 0; batchIx < batch; batchIx++) {
            switch (batchIx) {
               case 0:
                  clock[0] = MessageCatalogN.fifthPart("", (byte)110, 69);
                  clock[1] = MessageCatalogE.thirdPart("", (byte)110, 67);
                  clock[2] = MessageCatalogE.secondPart("", (byte)110, 66);
                  clock[3] = MessageCatalogC.secondPart("", (byte)110, 66);
                  clock[4] = MessageCatalogE.fourthPart("", (byte)110, 68);
                  clock[5] = MessageCatalogP.fourthPart("", (byte)110, 68);
                  clock[6] = StringDecoder09.fifthPart("", (byte)110, 69);
                  clock[7] = MessageCatalogA.firstPart("", (byte)110, 65);
                  clock[8] = MessageCatalogB.firstPart("", (byte)110, 65);
                  clock[9] = MessageCatalogB.secondPart("", (byte)110, 66);
                  clock[10] = MessageCatalogM.secondPart("", (byte)110, 66);
                  clock[11] = MessageCatalogB.fifthPart("", (byte)110, 69);
                  clock[12] = MessageCatalogB.sixthPart("", (byte)110, 70);
                  clock[13] = MessageCatalogN.sixthPart("", (byte)110, 70);
                  clock[14] = MessageCatalogJ.fifthPart("", (byte)110, 69);
                  clock[15] = StringDecoderG.sixthPart("", (byte)110, 70);
                  clock[16] = DescriptorCatalog.secondPart("", (byte)110, 66);
                  clock[17] = ExceptionMessages.sixthPart("", (byte)110, 70);
                  clock[18] = MessageCatalogS.thirdPart("", (byte)110, 67);
                  break;
               case 1:
                  clock[0] = MessageCatalogG.thirdPart("", (byte)110, 67);
                  clock[1] = MessageCatalogL.firstPart("", (byte)110, 65);
                  clock[2] = StringDecoderA.fifthPart("", (byte)110, 69);
                  clock[3] = MessageCatalogE.fifthPart("", (byte)110, 69);
                  clock[4] = MessageCatalogV.thirdPart("", (byte)110, 67);
                  clock[5] = StringDecoderA.firstPart("", (byte)110, 65);
                  clock[6] = MessageCatalogR.sixthPart("", (byte)110, 70);
                  clock[7] = MessageCatalogN.sixthPart("", (byte)110, 70);
                  clock[8] = MessageCatalogS.fifthPart("", (byte)110, 69);
                  clock[9] = MessageCatalogC.secondPart("", (byte)110, 66);
                  clock[10] = MessageCatalogT.fourthPart("", (byte)110, 68);
                  clock[11] = MessageCatalogN.firstPart("", (byte)110, 65);
                  clock[12] = DescriptorCatalog.secondPart("", (byte)110, 66);
                  clock[13] = DescriptorStringDecoder.sixthPart("", (byte)110, 70);
                  clock[14] = StringDecoder08.fifthPart("", (byte)110, 69);
                  clock[15] = MessageCatalogQ.sixthPart("", (byte)110, 70);
                  clock[16] = MessageCatalogU.secondPart("", (byte)110, 66);
                  clock[17] = MessageCatalogT.thirdPart("", (byte)110, 67);
                  clock[18] = StringDecoder08.fourthPart("", (byte)110, 68);
                  break;
               case 2:
                  clock[0] = MessageCatalogC.thirdPart("", (byte)110, 67);
                  break;
               case 3:
               default:
                  break;
               case 4:
                  clock[0] = MessageCatalogS.fifthPart("", (byte)110, 69);
            }
         }
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   public static NamedReference buildMessage(
      String header, String footer, MessageKind kind, MessagePool pool, MessageSlot slot, String message
   ) {
      ArchiveWriter writer = ArchiveWriter.instance();
      String codeword = callSite1(emptyChain & encryptedStrings, encodedStrings);
      Object[] fields = new Object[cipherSeed2];
      fields[denyFlag] = callSite2(secondFlag, keyH);
      fields[indexI] = callSite3(keyJ, keyKappa ^ joinChain);
      fields[queueChain] = callSite4(counterN, partCount ^ indexP);
      fields[flagQ] = message;
      fields[maskR] = callSite5(flagS & keyTau, maskU);
      fields[blockValueV] = kind.kindValue;
      fields[keyOmega] = callSite6(arrayLenX, flagY ^ limitZ);
      fields[countAa] = pool.poolValue;
      fields[indexAb] = callSite7(attemptCount, partsExpected ^ indexOne);
      fields[indexAf] = header;
      fields[maskG] = callSite8(cutoffTimeHigh, cutoffTimeLow);
      fields[joinAllowedFlag] = footer;
      fields[joinBlockedFlag] = callSite9(flagAl, addressLimit ^ flagAn);
      fields[cacheSize] = slot.slotValue;
      String payload = writer.write(codeword, PayloadCodec.encode(fields)).asString();
      ConnectionHandle state = ConnectionHandle.parse(payload);
      // Retry once with the shared fallback pool for these states
      if (state != ConnectionHandle.IGNORED && (state == ConnectionHandle.RETRY_PRIMARY || state == ConnectionHandle.RETRY_SECONDARY)) {
         codeword = callSite10(argCount & divisorThreshold, divisorAr);
         fields = new Object[digitsDecimal];
         fields[divisorAt] = callSite11(arrayLengthAu, writeOffset);
         fields[indexAw] = callSite12(hashIndex, indexAy);
         fields[pingCountLimit] = callSite13(joinRetryCount, blockOffsetA ^ sizeBc);
         fields[slotsBd] = message;
         fields[ratioBe] = callSite14(slotsBf, slotsBg ^ hostLimit);
         fields[indexBi] = kind.kindValue;
         fields[blockLimitB] = callSite15(arrayLengthBk, slotsBl);
         fields[slotsBm] = MessagePool.fallback.poolValue;
         fields[blockBitsN] = callSite16(sizeBo, seedBp ^ slotsBq);
         fields[nameFlag] = header;
         fields[timeoutWindowBs] = callSite17(blockFlagT, indexLimit ^ blockBitsV);
         fields[blockBitsB] = footer;
         fields[stringCacheSize] = callSite18(encryptedCount, stringTableSize ^ encryptedSize);
         fields[slotsCb] = slot.slotValue;
         payload = writer.write(codeword, PayloadCodec.encode(fields)).asString();
         state = ConnectionHandle.parse(payload);
      }

      return new NamedReference(state, payload);
   }

   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T)thrown;
   }

   static {
      encryptedStrings = Integer.reverse(-1);
      encodedStrings = Long.reverse(1802736624873858582L);
      cipherSeed2 = Integer.reverse(1879048192);
      denyFlag = Integer.reverse(0);
      secondFlag = 65536 >>> 80 | 65536 << -80;
      keyH = Long.reverse(1802736624873858582L);
      indexI = 8 >>> 35 | 8 << -35;
      keyJ = Integer.reverse(1073741824);
      keyKappa = Long.reverse(1082160684494579222L);
      joinChain = Long.reverse(1585267068834414592L);
      queueChain = Integer.reverse(1073741824);
      counterN = 12582912 >>> 214 | 12582912 << -214;
      partCount = Long.reverse(1082160684494579222L);
      indexP = Long.reverse(1585267068834414592L);
      flagQ = 12582912 >>> 54 | 12582912 << -54;
      maskR = 32768 >>> 13 | 32768 << -13;
      flagS = Integer.reverse(536870912);
      keyTau = Integer.reverse(-1);
      maskU = Long.reverse(1802736624873858582L);
      blockValueV = -1610612736 >>> 61 | -1610612736 << -61;
      keyOmega = Integer.reverse(1610612736);
      arrayLenX = Integer.reverse(-1610612736);
      flagY = Long.reverse(1082160684494579222L);
      limitZ = Long.reverse(1585267068834414592L);
      countAa = Integer.reverse(-536870912);
      indexAb = Integer.reverse(268435456);
      attemptCount = Integer.reverse(1610612736);
      partsExpected = Long.reverse(1082160684494579222L);
      indexOne = Long.reverse(1585267068834414592L);
      indexAf = 301989888 >>> 121 | 301989888 << -121;
      maskG = Integer.reverse(1342177280);
      cutoffTimeHigh = Integer.reverse(-536870912);
      cutoffTimeLow = Long.reverse(1802736624873858582L);
      joinAllowedFlag = 2883584 >>> 242 | 2883584 << -242;
      joinBlockedFlag = Integer.reverse(805306368);
      flagAl = Integer.reverse(268435456);
      addressLimit = Long.reverse(1082160684494579222L);
      flagAn = Long.reverse(1585267068834414592L);
      cacheSize = 53248 >>> 236 | 53248 << -236;
      argCount = 72 >>> 195 | 72 << -195;
      divisorThreshold = Integer.reverse(-1);
      divisorAr = Long.reverse(1802736624873858582L);
      digitsDecimal = 56 >>> 98 | 56 << -98;
      divisorAt = 0 >>> 156 | 0 << -156;
      arrayLengthAu = 640 >>> 230 | 640 << -230;
      writeOffset = Long.reverse(1802736624873858582L);
      indexAw = Integer.reverse(-2147483648);
      hashIndex = 360448 >>> 239 | 360448 << -239;
      indexAy = Long.reverse(1802736624873858582L);
      pingCountLimit = 67108864 >>> 89 | 67108864 << -89;
      joinRetryCount = 3145728 >>> 114 | 3145728 << -114;
      blockOffsetA = Long.reverse(1082160684494579222L);
      sizeBc = Long.reverse(1585267068834414592L);
      slotsBd = Integer.reverse(-1073741824);
      ratioBe = 16384 >>> 76 | 16384 << -76;
      slotsBf = 425984 >>> 79 | 425984 << -79;
      slotsBg = Long.reverse(1082160684494579222L);
      hostLimit = Long.reverse(1585267068834414592L);
      indexBi = Integer.reverse(-1610612736);
      blockLimitB = Integer.reverse(1610612736);
      arrayLengthBk = Integer.reverse(1879048192);
      slotsBl = Long.reverse(1802736624873858582L);
      slotsBm = Integer.reverse(-536870912);
      blockBitsN = Integer.reverse(268435456);
      sizeBo = 3932160 >>> 82 | 3932160 << -82;
      seedBp = Long.reverse(1082160684494579222L);
      slotsBq = Long.reverse(1585267068834414592L);
      nameFlag = Integer.reverse(-1879048192);
      timeoutWindowBs = Integer.reverse(1342177280);
      blockFlagT = 1 >>> 156 | 1 << -156;
      indexLimit = Long.reverse(1082160684494579222L);
      blockBitsV = Long.reverse(1585267068834414592L);
      blockBitsB = Integer.reverse(-805306368);
      stringCacheSize = Integer.reverse(805306368);
      encryptedCount = 544 >>> 133 | 544 << -133;
      stringTableSize = Long.reverse(1082160684494579222L);
      encryptedSize = Long.reverse(1585267068834414592L);
      slotsCb = Integer.reverse(-1342177280);
      sizeCc = 19922944 >>> 180 | 19922944 << -180;
      slotsCd = Integer.reverse(-939524096);
      slotMaskCe = 37748736 >>> 53 | 37748736 << -53;
      maskCf = -1 >>> 110 | -1 << -110;
      seedCg = Long.reverse(1802736624873858582L);
      decryptedStrings = new String[sizeCc];
      clock = new String[slotsCd];
      initStringTable();
      joinWindowMillis = callSite0(slotMaskCe & maskCf, seedCg);
   }
   private static final class CallSiteLinkage {
      static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(20);
      final Object value;
      final LinkageError error;

      CallSiteLinkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static CallSiteLinkage keep(int ix, Object value, LinkageError error) {
         cells.compareAndSet(ix, null, new CallSiteLinkage(value, error));
         return cells.get(ix);
      }

      Object get() {
         if (error != null) {
            throw error;
         }
         return value;
      }

      static Object site(MethodHandle boot, Object... args) {
         try {
            Object result = boot.invokeWithArguments(args);
            if (!(result instanceof CallSite)) {
               throw new ClassCastException();
            }
            // The linked target must have exactly the requested type
            if (!((CallSite)result).getTarget().type().equals(args[2])) {
               throw new WrongMethodTypeException();
            }
            return result;
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static Object constant(MethodHandle boot, Object... args) {
         try {
            if (boot.type().parameterCount() >= 2 && boot.type().parameterType(0) == MethodHandles.Lookup.class) {
               return MethodHandles.identity((Class<?>)args[2]).invoke(boot.invokeWithArguments(args));
            }
            throw new BootstrapMethodError();
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static LinkageError failure(ReflectiveOperationException e) {
         if (e.getCause() instanceof LinkageError) {
            return (LinkageError)e.getCause();
         } else {
            LinkageError fail = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
               fail = new IllegalAccessError(e.getMessage());
            }

            if (e instanceof NoSuchMethodException) {
               fail = new NoSuchMethodError(e.getMessage());
            }

            if (e instanceof NoSuchFieldException) {
               fail = new NoSuchFieldError(e.getMessage());
            }

            fail.initCause(e.getCause() == null ? e : e.getCause());
            return fail;
         }
      }

      static <T extends Throwable> RuntimeException pass(Throwable ex) throws T {
         throw (T)ex;
      }
   }
   private static String callSite0(int slotIndex, long hashKey) {
      StringCallSites.CallSiteLinkage entry = (StringCallSites.CallSiteLinkage)StringCallSites.CallSiteLinkage.cells.get(0);
      if (entry == null) {
         try {
            entry = StringCallSites.CallSiteLinkage.keep(
               0, StringCallSites.CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null
            );
         } catch (LinkageError error) {
            entry = StringCallSites.CallSiteLinkage.keep(0, null, error);
         }
      }

      try {
         return (String)((CallSite)entry.get()).getTarget().invokeExact(slotIndex, hashKey);
      } catch (Throwable thrown) {
         throw StringCallSites.CallSiteLinkage.pass(thrown);
      }
   }

   private static MethodHandle bootstrapHandle() {
      StringCallSites.CallSiteLinkage entry = (StringCallSites.CallSiteLinkage)StringCallSites.CallSiteLinkage.cells.get(1);
      if (entry == null) {
         try {
            entry = StringCallSites.CallSiteLinkage.keep(
               1,
               MethodHandles.lookup()
                  .findStatic(StringCallSites.class, "", bootstrapType()),
               null
            );
         } catch (ReflectiveOperationException error) {
            entry = StringCallSites.CallSiteLinkage.keep(1, null, StringCallSites.CallSiteLinkage.failure(error));
         } catch (LinkageError error) {
            entry = StringCallSites.CallSiteLinkage.keep(1, null, error);
         }
      }

      return (MethodHandle)entry.get();
   }

   private static MethodType bootstrapType() {
      Class<?>[] parts = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(Object.class, parts);
   }

   private static MethodType decryptType() {
      Class<?>[] parts = new Class[]{int.class, long.class};
      return MethodType.methodType(String.class, parts);
   }

   private static String callSite1(int slotIndex, long hashKey) {
      StringCallSites.CallSiteLinkage entry = (StringCallSites.CallSiteLinkage)StringCallSites.CallSiteLinkage.cells.get(2);
      if (entry == null) {
         try {
            entry = StringCallSites.CallSiteLinkage.keep(
               2, StringCallSites.CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null
            );
         } catch (LinkageError error) {
            entry = StringCallSites.CallSiteLinkage.keep(2, null, error);
         }
      }

      try {
         return (String)((CallSite)entry.get()).getTarget().invokeExact(slotIndex, hashKey);
      } catch (Throwable thrown) {
         throw StringCallSites.CallSiteLinkage.pass(thrown);
      }
   }

   private static String callSite2(int slotIndex, long hashKey) {
      StringCallSites.CallSiteLinkage entry = (StringCallSites.CallSiteLinkage)StringCallSites.CallSiteLinkage.cells.get(3);
      if (entry == null) {
         try {
            entry = StringCallSites.CallSiteLinkage.keep(
               3, StringCallSites.CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null
            );
         } catch (LinkageError error) {
            entry = StringCallSites.CallSiteLinkage.keep(3, null, error);
         }
      }

      try {
         return (String)((CallSite)entry.get()).getTarget().invokeExact(slotIndex, hashKey);
      } catch (Throwable thrown) {
         throw StringCallSites.CallSiteLinkage.pass(thrown);
      }
   }

   private static String callSite3(int slotIndex, long hashKey) {
      StringCallSites.CallSiteLinkage entry = (StringCallSites.CallSiteLinkage)StringCallSites.CallSiteLinkage.cells.get(4);
      if (entry == null) {
         try {
            entry = StringCallSites.CallSiteLinkage.keep(
               4, StringCallSites.CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null
            );
         } catch (LinkageError error) {
            entry = StringCallSites.CallSiteLinkage.keep(4, null, error);
         }
      }

      try {
         return (String)((CallSite)entry.get()).getTarget().invokeExact(slotIndex, hashKey);
      } catch (Throwable thrown) {
         throw StringCallSites.CallSiteLinkage.pass(thrown);
      }
   }

   private static String callSite4(int slotIndex, long hashKey) {
      StringCallSites.CallSiteLinkage entry = (StringCallSites.CallSiteLinkage)StringCallSites.CallSiteLinkage.cells.get(5);
      if (entry == null) {
         try {
            entry = StringCallSites.CallSiteLinkage.keep(
               5, StringCallSites.CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null
            );
         } catch (LinkageError error) {
            entry = StringCallSites.CallSiteLinkage.keep(5, null, error);
         }
      }

      try {
         return (String)((CallSite)entry.get()).getTarget().invokeExact(slotIndex, hashKey);
      } catch (Throwable thrown) {
         throw StringCallSites.CallSiteLinkage.pass(thrown);
      }
   }

   private static String callSite5(int slotIndex, long hashKey) {
      StringCallSites.CallSiteLinkage entry = (StringCallSites.CallSiteLinkage)StringCallSites.CallSiteLinkage.cells.get(6);
      if (entry == null) {
         try {
            entry = StringCallSites.CallSiteLinkage.keep(
               6, StringCallSites.CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null
            );
         } catch (LinkageError error) {
            entry = StringCallSites.CallSiteLinkage.keep(6, null, error);
         }
      }

      try {
         return (String)((CallSite)entry.get()).getTarget().invokeExact(slotIndex, hashKey);
      } catch (Throwable thrown) {
         throw StringCallSites.CallSiteLinkage.pass(thrown);
      }
   }

   private static String callSite6(int slotIndex, long hashKey) {
      StringCallSites.CallSiteLinkage entry = (StringCallSites.CallSiteLinkage)StringCallSites.CallSiteLinkage.cells.get(7);
      if (entry == null) {
         try {
            entry = StringCallSites.CallSiteLinkage.keep(
               7, StringCallSites.CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null
            );
         } catch (LinkageError error) {
            entry = StringCallSites.CallSiteLinkage.keep(7, null, error);
         }
      }

      try {
         return (String)((CallSite)entry.get()).getTarget().invokeExact(slotIndex, hashKey);
      } catch (Throwable thrown) {
         throw StringCallSites.CallSiteLinkage.pass(thrown);
      }
   }

   private static String callSite7(int slotIndex, long hashKey) {
      StringCallSites.CallSiteLinkage entry = (StringCallSites.CallSiteLinkage)StringCallSites.CallSiteLinkage.cells.get(8);
      if (entry == null) {
         try {
            entry = StringCallSites.CallSiteLinkage.keep(
               8, StringCallSites.CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null
            );
         } catch (LinkageError error) {
            entry = StringCallSites.CallSiteLinkage.keep(8, null, error);
         }
      }

      try {
         return (String)((CallSite)entry.get()).getTarget().invokeExact(slotIndex, hashKey);
      } catch (Throwable thrown) {
         throw StringCallSites.CallSiteLinkage.pass(thrown);
      }
   }

   private static String callSite8(int slotIndex, long hashKey) {
      StringCallSites.CallSiteLinkage entry = (StringCallSites.CallSiteLinkage)StringCallSites.CallSiteLinkage.cells.get(9);
      if (entry == null) {
         try {
            entry = StringCallSites.CallSiteLinkage.keep(
               9, StringCallSites.CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null
            );
         } catch (LinkageError error) {
            entry = StringCallSites.CallSiteLinkage.keep(9, null, error);
         }
      }

      try {
         return (String)((CallSite)entry.get()).getTarget().invokeExact(slotIndex, hashKey);
      } catch (Throwable thrown) {
         throw StringCallSites.CallSiteLinkage.pass(thrown);
      }
   }

   private static String callSite9(int slotIndex, long hashKey) {
      StringCallSites.CallSiteLinkage entry = (StringCallSites.CallSiteLinkage)StringCallSites.CallSiteLinkage.cells.get(10);
      if (entry == null) {
         try {
            entry = StringCallSites.CallSiteLinkage.keep(
               10, StringCallSites.CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null
            );
         } catch (LinkageError error) {
            entry = StringCallSites.CallSiteLinkage.keep(10, null, error);
         }
      }

      try {
         return (String)((CallSite)entry.get()).getTarget().invokeExact(slotIndex, hashKey);
      } catch (Throwable thrown) {
         throw StringCallSites.CallSiteLinkage.pass(thrown);
      }
   }

   private static String callSite10(int slotIndex, long hashKey) {
      StringCallSites.CallSiteLinkage entry = (StringCallSites.CallSiteLinkage)StringCallSites.CallSiteLinkage.cells.get(11);
      if (entry == null) {
         try {
            entry = StringCallSites.CallSiteLinkage.keep(
               11, StringCallSites.CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null
            );
         } catch (LinkageError error) {
            entry = StringCallSites.CallSiteLinkage.keep(11, null, error);
         }
      }

      try {
         return (String)((CallSite)entry.get()).getTarget().invokeExact(slotIndex, hashKey);
      } catch (Throwable thrown) {
         throw StringCallSites.CallSiteLinkage.pass(thrown);
      }
   }

   private static String callSite11(int slotIndex, long hashKey) {
      StringCallSites.CallSiteLinkage entry = (StringCallSites.CallSiteLinkage)StringCallSites.CallSiteLinkage.cells.get(12);
      if (entry == null) {
         try {
            entry = StringCallSites.CallSiteLinkage.keep(
               12, StringCallSites.CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null
            );
         } catch (LinkageError error) {
            entry = StringCallSites.CallSiteLinkage.keep(12, null, error);
         }
      }

      try {
         return (String)((CallSite)entry.get()).getTarget().invokeExact(slotIndex, hashKey);
      } catch (Throwable thrown) {
         throw StringCallSites.CallSiteLinkage.pass(thrown);
      }
   }

   private static String callSite12(int slotIndex, long hashKey) {
      StringCallSites.CallSiteLinkage entry = (StringCallSites.CallSiteLinkage)StringCallSites.CallSiteLinkage.cells.get(13);
      if (entry == null) {
         try {
            entry = StringCallSites.CallSiteLinkage.keep(
               13, StringCallSites.CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null
            );
         } catch (LinkageError error) {
            entry = StringCallSites.CallSiteLinkage.keep(13, null, error);
         }
      }

      try {
         return (String)((CallSite)entry.get()).getTarget().invokeExact(slotIndex, hashKey);
      } catch (Throwable thrown) {
         throw StringCallSites.CallSiteLinkage.pass(thrown);
      }
   }

   private static String callSite13(int slotIndex, long hashKey) {
      StringCallSites.CallSiteLinkage entry = (StringCallSites.CallSiteLinkage)StringCallSites.CallSiteLinkage.cells.get(14);
      if (entry == null) {
         try {
            entry = StringCallSites.CallSiteLinkage.keep(
               14, StringCallSites.CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null
            );
         } catch (LinkageError error) {
            entry = StringCallSites.CallSiteLinkage.keep(14, null, error);
         }
      }

      try {
         return (String)((CallSite)entry.get()).getTarget().invokeExact(slotIndex, hashKey);
      } catch (Throwable thrown) {
         throw StringCallSites.CallSiteLinkage.pass(thrown);
      }
   }

   private static String callSite14(int slotIndex, long hashKey) {
      StringCallSites.CallSiteLinkage entry = (StringCallSites.CallSiteLinkage)StringCallSites.CallSiteLinkage.cells.get(15);
      if (entry == null) {
         try {
            entry = StringCallSites.CallSiteLinkage.keep(
               15, StringCallSites.CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null
            );
         } catch (LinkageError error) {
            entry = StringCallSites.CallSiteLinkage.keep(15, null, error);
         }
      }

      try {
         return (String)((CallSite)entry.get()).getTarget().invokeExact(slotIndex, hashKey);
      } catch (Throwable thrown) {
         throw StringCallSites.CallSiteLinkage.pass(thrown);
      }
   }

   private static String callSite15(int slotIndex, long hashKey) {
      StringCallSites.CallSiteLinkage entry = (StringCallSites.CallSiteLinkage)StringCallSites.CallSiteLinkage.cells.get(16);
      if (entry == null) {
         try {
            entry = StringCallSites.CallSiteLinkage.keep(
               16, StringCallSites.CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null
            );
         } catch (LinkageError error) {
            entry = StringCallSites.CallSiteLinkage.keep(16, null, error);
         }
      }

      try {
         return (String)((CallSite)entry.get()).getTarget().invokeExact(slotIndex, hashKey);
      } catch (Throwable thrown) {
         throw StringCallSites.CallSiteLinkage.pass(thrown);
      }
   }

   private static String callSite16(int slotIndex, long hashKey) {
      StringCallSites.CallSiteLinkage entry = (StringCallSites.CallSiteLinkage)StringCallSites.CallSiteLinkage.cells.get(17);
      if (entry == null) {
         try {
            entry = StringCallSites.CallSiteLinkage.keep(
               17, StringCallSites.CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null
            );
         } catch (LinkageError error) {
            entry = StringCallSites.CallSiteLinkage.keep(17, null, error);
         }
      }

      try {
         return (String)((CallSite)entry.get()).getTarget().invokeExact(slotIndex, hashKey);
      } catch (Throwable thrown) {
         throw StringCallSites.CallSiteLinkage.pass(thrown);
      }
   }

   private static String callSite17(int slotIndex, long hashKey) {
      StringCallSites.CallSiteLinkage entry = (StringCallSites.CallSiteLinkage)StringCallSites.CallSiteLinkage.cells.get(18);
      if (entry == null) {
         try {
            entry = StringCallSites.CallSiteLinkage.keep(
               18, StringCallSites.CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null
            );
         } catch (LinkageError error) {
            entry = StringCallSites.CallSiteLinkage.keep(18, null, error);
         }
      }

      try {
         return (String)((CallSite)entry.get()).getTarget().invokeExact(slotIndex, hashKey);
      } catch (Throwable thrown) {
         throw StringCallSites.CallSiteLinkage.pass(thrown);
      }
   }

   private static String callSite18(int slotIndex, long hashKey) {
      StringCallSites.CallSiteLinkage entry = (StringCallSites.CallSiteLinkage)StringCallSites.CallSiteLinkage.cells.get(19);
      if (entry == null) {
         try {
            entry = StringCallSites.CallSiteLinkage.keep(
               19, StringCallSites.CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null
            );
         } catch (LinkageError error) {
            entry = StringCallSites.CallSiteLinkage.keep(19, null, error);
         }
      }

      try {
         return (String)((CallSite)entry.get()).getTarget().invokeExact(slotIndex, hashKey);
      } catch (Throwable thrown) {
         throw StringCallSites.CallSiteLinkage.pass(thrown);
      }
   }
}
