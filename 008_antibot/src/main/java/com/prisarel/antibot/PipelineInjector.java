/*
 * Attaches a per-session BotCheckHandler to a connection's Netty pipeline and prepares the data
 * that step needs when the class loads. The static initializer fills a table of Base64 text, then
 * a(int, long) decrypts entries on first use and caches them in decryptedStrings. The
 * linkedDecrypt methods reach a through call sites that CallSiteLinkage builds lazily and keeps.
 * Loading also tests for a class whose name comes from that table and for a public
 * Varint21FrameDecoder constructor, and stores a factory for that decoder only when both tests
 * pass. handle supplies the pipeline names through those decrypt calls.
 */
package com.prisarel.antibot;

import io.netty.channel.Channel;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.Timer;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.Supplier;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import net.md_5.bungee.protocol.Varint21FrameDecoder;

/**
 * The static int and long fields are assigned in the static initializer, and keyC is assigned
 * again in populateStrings. Those read later serve as array sizes, check results, a timer delay,
 * key material, or the index and key pairs passed to the linkedDecrypt methods.
 */
public class PipelineInjector implements ConnectionHandle5 {
   private static long stageKeyA;
   /**
    * Cache filled by a(int, long); index i here pairs with encryptedStrings[i], so any index
    * passed to a must be valid in both arrays.
    */
   private static String[] decryptedStrings;
   private static int flagH;
   private static long keyCb;
   private static long keyBw;
   private static int flagAu;
   private static long keyAm;
   private static long keyBc;
   private static int flagAe;
   private static long keyL;
   private static int flagBh;
   private static int flagBp;
   private static int flagO;
   private static int flagW;
   private static int sizeCd;
   private static int indexBu;
   private static int resultBx;
   private static long initStrings;
   private static long keyBb;
   private static int reverseZero;
   private static long keyBq;
   private static int flagN;
   private static int flagY;
   private static int resultAc;
   private static int flagR;
   private static long delayBj;
   private static long keyAh;
   /**
    * Base64 ciphertext slots written by populateStrings and read by a; populateStrings writes
    * slots 0 through 22, so sizeBt must be at least 23 or class loading fails.
    */
   private static String[] encryptedStrings;
   private static int flagAf;
   private static int delayBd;
   private static long keyAn;
   private static int flagAw;
   private static long keyAr;
   private static int flagI;
   private ConnectionFilter3 config;
   private static long keyAj;
   private static long keyBg;
   private static int flagAx;
   private static long keyS;
   private static int delayAd;
   private static int flagK;
   private static long keyZ;
   private static long keyC;
   private static int flagT;
   private static long keyD;
   private static int flagAo;
   private static long keyF;
   private static int sizeBs;
   private static long keyX;
   private static long keyU;
   private static int flagAi;
   private static int flagE;
   private static int delayBk;
   private static int flagBn;
   private static long keyG;
   private static long keyAz;
   private static long keyAv;
   private static long keyAa;
   private static long keyP;
   private static int sizeBt;
   private static long keyAp;
   private static int flagBz;
   private static int flagBa;
   private static int flagAq;
   private static int flagAl;
   private static int flagAb;
   private static int maskM;
   private static int resultCc;
   private static long keyAs;
   private static int resultBi;
   private static long keyBf;
   private static long keyBv;
   private static long keyAk;
   private AntiBotGuard channelFactory;
   private static long keyCa;
   /**
    * Plugin instance given to the constructor.
    */
   private AntiBotPlugin context;
   private static long keyJ;
   private static long keyQ;
   private static long keyV;
   private static int flagAt;
   private static long keyAy;
   private static int flagBe;
   private static long keyBl;
   private static int flagBm;
   private static long keyBo;
   private static long keyBr;
   private static int flagBy;
   private static int resultCe;
   /**
    * Stays null unless both load-time checks pass, so anything that reads it must handle null
    * before calling get().
    */
   private static Supplier frameDecoderFactory;

   static {
      // Each value below is fixed at load time, by Integer.reverse or Long.reverse, or by a
      // rotation written as two shifts. Java keeps only the low five bits of an int shift count,
      // so x >>> 89 | x << -89 is a right rotation by 25 (89 & 31 = 25 and -89 & 31 = 7). The
      // trailing & ~0 keeps every bit, and ~223 + 1 evaluates to -223.
      reverseZero = Integer.reverse(0);
      initStrings = Long.reverse(-3642742431912488118L);
      keyD = Long.reverse(-4179340454199820288L);
      flagE = 33554432 >>> 89 | 33554432 << -89;
      keyF = Long.reverse(-3642742431912488118L);
      keyG = Long.reverse(-4179340454199820288L);
      flagH = Integer.reverse(1073741824);
      flagI = Integer.reverse(-1);
      keyJ = Long.reverse(824828398439043914L);
      flagK = ( -2147483647 >>> 223 | -2147483647 << ~223 + 1) & ~0;
      keyL = Long.reverse(824828398439043914L);
      maskM = ( 1 >>> 124 | 1 << -124) & ~0;
      flagN = Integer.reverse(0);
      flagO = (131072 >>> 47 | 131072 << ~47 + 1) & ~0;
      keyP = Long.reverse(-3642742431912488118L);
      keyQ = Long.reverse(-4179340454199820288L);
      flagR = Integer.reverse(-1610612736);
      keyS = Long.reverse(824828398439043914L);
      flagT = (393216 >>> 112 | 393216 << -112) & ~0;
      keyU = Long.reverse(-3642742431912488118L);
      keyV = Long.reverse(-4179340454199820288L);
      flagW = Integer.reverse(-536870912);
      keyX = Long.reverse(824828398439043914L);
      flagY = 16777216 >>> 245 | 16777216 << -245;
      keyZ = Long.reverse(-3642742431912488118L);
      keyAa = Long.reverse(-4179340454199820288L);
      flagAb = ( 0 >>> 247 | 0 << -247) & ~0;
      resultAc = Integer.reverse(Integer.MIN_VALUE);
      delayAd = Integer.reverse(Integer.MIN_VALUE);
      flagAe = ( 128 >>> 135 | 128 << -135) & ~0;
      flagAf = 18 >>> 97 | 18 << -97;
      stageKeyA = Long.reverse(-3642742431912488118L);
      keyAh = Long.reverse(-4179340454199820288L);
      flagAi = Integer.reverse(1342177280);
      keyAj = Long.reverse(-3642742431912488118L);
      keyAk = Long.reverse(-4179340454199820288L);
      flagAl = Integer.reverse(-805306368);
      keyAm = Long.reverse(-3642742431912488118L);
      keyAn = Long.reverse(-4179340454199820288L);
      flagAo = ( 49152 >>> 44 | 49152 << -44) & ~0;
      keyAp = Long.reverse(824828398439043914L);
      flagAq = ( -805306368 >>> 156 | -805306368 << -156) & ~0;
      keyAr = Long.reverse(-3642742431912488118L);
      keyAs = Long.reverse(-4179340454199820288L);
      flagAt = (58720256 >>> 86 | 58720256 << ~86 + 1) & ~0;
      flagAu = Integer.reverse(-1);
      keyAv = Long.reverse(824828398439043914L);
      flagAw = 0 >>> 221 | 0 << -221;
      flagAx = Integer.reverse(-268435456);
      keyAy = Long.reverse(-3642742431912488118L);
      keyAz = Long.reverse(-4179340454199820288L);
      flagBa = Integer.reverse(134217728);
      keyBb = Long.reverse(-3642742431912488118L);
      keyBc = Long.reverse(-4179340454199820288L);
      delayBd = 536870912 >>> 61 | 536870912 << ~61 + 1;
      flagBe = (1140850688 >>> 58 | 1140850688 << ~58 + 1) & ~0;
      keyBf = Long.reverse(-3642742431912488118L);
      keyBg = Long.reverse(-4179340454199820288L);
      flagBh = ( 16384 >>> 142 | 16384 << -142) & ~0;
      resultBi = ( 134217728 >>> 123 | 134217728 << -123) & ~0;
      delayBj = Long.reverse(1711367858400788480L);
      delayBk = Integer.reverse(1207959552);
      keyBl = Long.reverse(824828398439043914L);
      flagBm = Integer.reverse(-939524096);
      flagBn = -1 >>> 210 | -1 << -210;
      keyBo = Long.reverse(824828398439043914L);
      flagBp = ( 41943040 >>> 245 | 41943040 << -245) & ~0;
      keyBq = Long.reverse(-3642742431912488118L);
      keyBr = Long.reverse(-4179340454199820288L);
      sizeBs = ( -1207959552 >>> 187 | -1207959552 << -187) & ~0;
      sizeBt = ( 96468992 >>> 150 | 96468992 << ~150 + 1) & ~0;
      indexBu = Integer.reverse(-1476395008);
      keyBv = Long.reverse(-3642742431912488118L);
      keyBw = Long.reverse(-4179340454199820288L);
      resultBx = Integer.reverse(Integer.MIN_VALUE);
      flagBy = 0 >>> 88 | 0 << -88;
      flagBz = Integer.reverse(1744830464);
      keyCa = Long.reverse(-3642742431912488118L);
      keyCb = Long.reverse(-4179340454199820288L);
      resultCc = Integer.reverse(0);
      sizeCd = ( 0 >>> 209 | 0 << -209) & ~0;
      resultCe = Integer.reverse(Integer.MIN_VALUE);
      // These arrays must exist before populateStrings and the decrypt calls below run, because
      // both index into them.
      decryptedStrings = new String[sizeBs];
      encryptedStrings = new String[sizeBt];
      // Any checked exception from key or cipher setup becomes ExceptionInInitializerError, so the
      // class fails to initialize and later uses of it raise NoClassDefFoundError.
      try {
         populateStrings();
      } catch (GeneralSecurityException e) {
         throw new ExceptionInInitializerError(e);
      }
      int classFound;
      try {
         // The class name is decrypted through call site 0. classFound takes resultBx when the
         // class loads and flagBy otherwise, and the failure path also logs a message decrypted
         // through call site 2.
         Class.forName(linkedDecrypt0(indexBu, keyBv ^ keyBw));
         classFound = resultBx;
      } catch (ClassNotFoundException e) {
         classFound = flagBy;
         ConsoleLogger.log(linkedDecrypt1(flagBz, keyCa ^ keyCb));
      }

      // ctorResult keeps resultCc unless the constructor lookup below succeeds, so a failed class
      // check also leaves the factory unset.
      int ctorResult = resultCc;
      if (classFound != 0) {
         try {
            Varint21FrameDecoder.class.getConstructor(new Class[sizeCd]);
            ctorResult = resultCe;
         } catch (NoSuchMethodException e) {
            // no public no-argument constructor: the factory stays unset
         }
      }

      // The constructor reference is stored only for a nonzero ctorResult.
      frameDecoderFactory = ctorResult != 0 ? Varint21FrameDecoder::new : null;
   }

   private static void populateStrings() throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException {
      // The key long comes from keyC XORed with a fixed mask; a(int, long) applies the same mask,
      // and the two must agree or decryption fails with a padding error.
      keyC = 5965221766531272371L;
      long key = keyC ^ 0xc8378d7dac108982L;
      Cipher cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
      SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
      byte[] keyBytes = new byte[8];
      // Bytes are taken big-endian. Shifting left by i*8 and then unsigned right by 56 isolates
      // byte i, so a key of 0x0102030405060708 yields {1, 2, 3, 4, 5, 6, 7, 8}.
      keyBytes[0] = (byte)((int)(key >>> 56));

      for(int i = 1; i < 8; ++i) {
         keyBytes[i] = (byte)((int)(key << i * 8 >>> 56));
      }

      // Mode 2 is Cipher.DECRYPT_MODE, and the IV is eight zero bytes, the same setup a uses per
      // string.
      cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

      for(int step = 0; step < 1; ++step) {
         switch (step) {
            case 0:
               // Each slot is filled from a static decoder call with a selector byte and a code; a
               // later Base64-decodes the stored text, so each slot must hold valid Base64 by the
               // time its index is requested.
               encryptedStrings[0] = BitDecoder.decodeBeta("", (byte)37, 66);
               encryptedStrings[1] = MessageDecoderH.decodeGamma("", (byte)37, 67);
               encryptedStrings[2] = DescriptorDecoder.decodeEpsilon("", (byte)37, 69);
               encryptedStrings[3] = ExceptionStrings.decodeEpsilon("", (byte)37, 69);
               encryptedStrings[4] = Decoder5.decodeZeta("", (byte)37, 70);
               encryptedStrings[5] = DescriptorDecoder.decodeGamma("", (byte)37, 67);
               encryptedStrings[6] = Decoder12.decodeDelta("", (byte)37, 68);
               encryptedStrings[7] = Decoder8.decodeDelta("", (byte)37, 68);
               encryptedStrings[8] = ConfigStrings.decodeAlpha("", (byte)37, 65);
               encryptedStrings[9] = CountDecoder.decodeZeta("", (byte)37, 70);
               encryptedStrings[10] = Decoder3.decodeDelta("", (byte)37, 68);
               encryptedStrings[11] = Decoder8.decodeEpsilon("", (byte)37, 69);
               encryptedStrings[12] = MessageDecoderH.decodeBeta("", (byte)37, 66);
               encryptedStrings[13] = StringDecoder10.decodeEpsilon("", (byte)37, 69);
               encryptedStrings[14] = Decoder8.decodeAlpha("", (byte)37, 65);
               encryptedStrings[15] = Decryptor.decodeAlpha("", (byte)37, 65);
               encryptedStrings[16] = StringDecoder1.decodeBeta("", (byte)37, 66);
               encryptedStrings[17] = Decoder8.decodeAlpha("", (byte)37, 65);
               encryptedStrings[18] = ErrorStrings.decodeZeta("", (byte)37, 70);
               encryptedStrings[19] = MessageDecoderF.decodeAlpha("", (byte)37, 65);
               encryptedStrings[20] = Decoder12.decodeEpsilon("", (byte)37, 69);
               encryptedStrings[21] = CodeDecoder.decodeDelta("", (byte)37, 68);
               encryptedStrings[22] = Decoder5.decodeGamma("", (byte)37, 67);
               break;
            case 1:
               encryptedStrings[0] = CountDecoder.decodeEpsilon("", (byte)37, 69);
               encryptedStrings[1] = Decoder12.decodeGamma("", (byte)37, 67);
               encryptedStrings[2] = CodeDecoder.decodeEpsilon("", (byte)37, 69);
               encryptedStrings[3] = MessageDecoderE.decodeDelta("", (byte)37, 68);
               encryptedStrings[4] = Decoder5.decodeAlpha("", (byte)37, 65);
               encryptedStrings[5] = Decoder14.decodeZeta("", (byte)37, 70);
               encryptedStrings[6] = CipherMessageDecoder.decodeZeta("", (byte)37, 70);
               encryptedStrings[7] = Decryptor.decodeEpsilon("", (byte)37, 69);
               encryptedStrings[8] = Decoder14.decodeGamma("", (byte)37, 67);
               encryptedStrings[9] = DecryptorA.decodeBeta("", (byte)37, 66);
               encryptedStrings[10] = StringDecoder10.decodeEpsilon("", (byte)37, 69);
               encryptedStrings[11] = StringDecoder7.decodeZeta("", (byte)37, 70);
               encryptedStrings[12] = Decoder14.decodeAlpha("", (byte)37, 65);
               encryptedStrings[13] = Decoder8.decodeBeta("", (byte)37, 66);
               encryptedStrings[14] = Decoder3.decodeBeta("", (byte)37, 66);
               encryptedStrings[15] = StringDecoder7.decodeGamma("", (byte)37, 67);
               encryptedStrings[16] = ExceptionStrings.decodeZeta("", (byte)37, 70);
               encryptedStrings[17] = StringDecoder1.decodeAlpha("", (byte)37, 65);
               encryptedStrings[18] = Decoder11.decodeGamma("", (byte)37, 67);
               encryptedStrings[19] = StringDecoder10.decodeZeta("", (byte)37, 70);
               encryptedStrings[20] = CipherFailureFactory.decodeZeta("", (byte)37, 70);
               encryptedStrings[21] = CountDecoder.decodeAlpha("", (byte)37, 65);
               encryptedStrings[22] = StringDecoder7.decodeBeta("", (byte)37, 66);
               break;
            case 2:
               encryptedStrings[0] = Decoder11.decodeZeta("", (byte)37, 70);
               break;
            case 4:
               encryptedStrings[0] = Decoder4.decodeZeta("", (byte)37, 70);
               break;
            default:
               break;
         }
      }
   }

   // bootstrap for the string call sites; binds them to the static method a(int, long)
   private static Object c(MethodHandles.Lookup caller, String name, MethodType type) {
      try {
         // Finds the static method by the shown name and a descriptor resolved with this class's
         // loader, then adapts it with asType to the type the call site requests. A handle that
         // cannot be converted throws, and that failure goes to the catch below.
         return new MutableCallSite(caller.findStatic(PipelineInjector.class, new String(new byte[]{(byte)97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(Decoder3.decodeZeta("", (byte)78, 70), PipelineInjector.class.getClassLoader())).asType(type));
      } catch (Exception e) {
         // Every lookup or adaptation failure is rethrown unchecked, with the site name and
         // requested type added to the message.
         throw new RuntimeException(MessageDecoderF.decodeEpsilon("", (byte)78, 69) + name + CodeDecoder.decodeDelta("", (byte)78, 68) + type.toString(), e);
      }
   }

   private static void haltAfterDelay(Timer timer, int code) {
      // Timer.schedule takes a delay in milliseconds, so ExitTask runs delayBj milliseconds after
      // this call.
      timer.schedule(new ExitTask(code), delayBj);

      try {
         // A thread that joins itself waits until it is interrupted, so this method never returns
         // normally. An interrupt is rethrown as a RuntimeException with a decrypted message.
         Thread.currentThread().join();
      } catch (InterruptedException e) {
         throw new RuntimeException(linkedDecrypt2(delayBk, keyBl), e);
      }
   }

   public PipelineInjector(AntiBotPlugin context) {
      this.context = context;
   }

   @Override
   public void handle(Channel channel, PlayerSession2 session) {
      // The handler goes right after the handler named by the first decrypted string, under the
      // name given by the second. Netty's addAfter throws if that base name is absent or the new
      // name is already taken. Each call builds a new BotCheckHandler for its session, so no
      // handler instance is shared between channels.
      channel.pipeline().addAfter(linkedDecrypt3(flagBm & flagBn, keyBo), linkedDecrypt4(flagBp, keyBq ^ keyBr), new BotCheckHandler(session));
   }

   private static String a(int i, long l) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      // The caller's long is XORed with 0x63 and with the same mask populateStrings uses, giving
      // the DES key for this entry.
      long key = l ^ 0x63L ^ 0xc8378d7dac108982L;
      // Decryption happens once per index; later calls return the cached string without touching
      // the cipher.
      if (decryptedStrings[i] == null) {
         Cipher cipher;
         SecretKeyFactory keyFactory;
         try {
            cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         } catch (Exception e) {
            // A failure to obtain the cipher or key factory is rethrown unchecked, so callers see
            // only the checked exceptions from key setup and decryption.
            throw new RuntimeException(Decoder5.decodeZeta("", (byte)70, 70));
         }

         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)((int)(key >>> 56));

         for(int j = 1; j < 8; ++j) {
            keyBytes[j] = (byte)((int)(key << j * 8 >>> 56));
         }

         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         // Base64 text is decoded to bytes, decrypted with the derived key, and read as UTF-8. A
         // key that does not match the ciphertext makes doFinal throw BadPaddingException.
         decryptedStrings[i] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[i])), StandardCharsets.UTF_8);
      }

      return decryptedStrings[i];
   }

   private static String linkedDecrypt0(int l,long k) {
      try {
         // Cell 0 holds this method's call site once linked; a null cell means no thread has
         // linked it yet.
         CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
         if(linked == null) {
            try {
               // The site is built by invoking the handle from linkedHandle with a lookup, an
               // empty name and the (int, long) to String type. A LinkageError is stored as well,
               // so the same failure is rethrown on every later call instead of linking again.
               linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(linkedHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
               linked = CallSiteLinkage.keep(0, null, error);
            }
         }
         // invokeExact needs the exact (int, long) to String shape; the String cast and the int
         // and long arguments match decryptType, and CallSiteLinkage.site has already checked that
         // the target has that type.
         return (String)((CallSite)linked.get()).getTarget().invokeExact(l , k);
      } catch(Throwable linkedThrown) {
         // Any throwable, checked or not, leaves unchanged through pass, not wrapped.
         throw CallSiteLinkage.pass(linkedThrown);
      }
   }

   private static MethodHandle linkedHandle() {
      // Cell 1 holds the bootstrap handle that the decrypt call sites share, so it is looked up
      // once and reused.
      CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(PipelineInjector.class, "", bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            // A reflective failure is turned into the matching LinkageError and cached, so every
            // later request rethrows it.
            linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(1, null, error);
         }
      }
      return (MethodHandle) linked.get();
   }

   private static MethodType bootstrapType() {
      // This three-parameter shape, (Lookup, String, MethodType) returning Object, is the argument
      // list that linkedDecrypt passes to CallSiteLinkage.site.
      Class<?>[] linkedParameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(Object.class, linkedParameters);
   }

   private static MethodType decryptType() {
      // CallSiteLinkage.site compares a site's target type with this type, so it must stay in step
      // with the linkedDecrypt invokeExact calls.
      Class<?>[] linkedParameters = new Class[]{int.class, long.class};
      return MethodType.methodType(String.class, linkedParameters);
   }

   private static String linkedDecrypt1(int l,long k) {
      try {
         // Same pattern as linkedDecrypt0, using cell 2; the static initializer reaches this site
         // only when its class check fails.
         CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
         if(linked == null) {
            try {
               linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(linkedHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
               linked = CallSiteLinkage.keep(2, null, error);
            }
         }
         return (String)((CallSite)linked.get()).getTarget().invokeExact(l , k);
      } catch(Throwable linkedThrown) {
         throw CallSiteLinkage.pass(linkedThrown);
      }
   }

   private static String linkedDecrypt2(int l,long k) {
      try {
         // Same pattern as linkedDecrypt0, using cell 3; its message is used when an interrupted
         // wait is rethrown.
         CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
         if(linked == null) {
            try {
               linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(linkedHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
               linked = CallSiteLinkage.keep(3, null, error);
            }
         }
         return (String)((CallSite)linked.get()).getTarget().invokeExact(l , k);
      } catch(Throwable linkedThrown) {
         throw CallSiteLinkage.pass(linkedThrown);
      }
   }

   private static String linkedDecrypt3(int l,long k) {
      try {
         // Same pattern as linkedDecrypt0, using cell 4; handle uses it for the pipeline base
         // name.
         CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
         if(linked == null) {
            try {
               linked = CallSiteLinkage.keep(4, CallSiteLinkage.site(linkedHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
               linked = CallSiteLinkage.keep(4, null, error);
            }
         }
         return (String)((CallSite)linked.get()).getTarget().invokeExact(l , k);
      } catch(Throwable linkedThrown) {
         throw CallSiteLinkage.pass(linkedThrown);
      }
   }

   private static String linkedDecrypt4(int l,long k) {
      try {
         // Same pattern as linkedDecrypt0, using cell 5; handle uses it for the new handler's
         // name.
         CallSiteLinkage linked = CallSiteLinkage.cells.get(5);
         if(linked == null) {
            try {
               linked = CallSiteLinkage.keep(5, CallSiteLinkage.site(linkedHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
               linked = CallSiteLinkage.keep(5, null, error);
            }
         }
         return (String)((CallSite)linked.get()).getTarget().invokeExact(l , k);
      } catch(Throwable linkedThrown) {
         throw CallSiteLinkage.pass(linkedThrown);
      }
   }

   // caches each lazily linked call site or handle, together with the error raised while linking it
   private static final class CallSiteLinkage {
      /**
       * Cells 0 and 2 to 5 hold decrypt call sites and cell 1 holds the shared bootstrap handle,
       * which gives six slots.
       */
      static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray(6);
      final Object value;
      final LinkageError error;

      /**
       * Exactly one of value and error is meant to be set: keep passes null for the one that does
       * not apply.
       */
      CallSiteLinkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
         // compareAndSet keeps the first entry stored, so if two threads link the same cell at
         // once, both go on with the winner and the loser's result is discarded.
         cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
         return (CallSiteLinkage) cells.get(cell);
      }

      Object get() {
         // A cached linking error is thrown again on every access.
         if(this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            // The bootstrap must return a CallSite whose target type equals arguments[2], the
            // requested MethodType. Otherwise ClassCastException or WrongMethodTypeException is
            // raised and then wrapped below.
            Object made = bootstrap.invokeWithArguments(arguments);
            if(!(made instanceof CallSite)) {
               throw new ClassCastException();
            } else if(!((CallSite)made).getTarget().type().equals(arguments[2])) {
               throw new WrongMethodTypeException();
            } else {
               return made;
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            if(bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
               return MethodHandles.identity((Class) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } else {
               throw new BootstrapMethodError();
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static LinkageError failure(ReflectiveOperationException thrown) {
         // A cause that is already a LinkageError is returned as is. Otherwise the exception type
         // picks the error: IllegalAccessException gives IllegalAccessError, NoSuchMethodException
         // gives NoSuchMethodError, NoSuchFieldException gives NoSuchFieldError, and any other
         // gives IncompatibleClassChangeError. For example, a NoSuchMethodException with no cause
         // becomes a NoSuchMethodError whose cause is that exception.
         if(thrown.getCause() instanceof LinkageError) {
            return (LinkageError)thrown.getCause();
         } else {
            Object error = new IncompatibleClassChangeError(thrown.getMessage());
            if(thrown instanceof IllegalAccessException) {
               error = new IllegalAccessError(thrown.getMessage());
            }

            if(thrown instanceof NoSuchMethodException) {
               error = new NoSuchMethodError(thrown.getMessage());
            }

            if(thrown instanceof NoSuchFieldException) {
               error = new NoSuchFieldError(thrown.getMessage());
            }

            ((LinkageError)error).initCause(thrown.getCause() == null?thrown:thrown.getCause());
            return (LinkageError)error;
         }
      }

      /**
       * The cast to T is erased and unchecked, so a checked throwable leaves without being
       * declared. The RuntimeException return type lets callers write throw pass(...) to satisfy
       * the compiler, though the method never returns normally.
       */
      @SuppressWarnings("unchecked")
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T{
         throw (T)thrown;
      }
   }
}
