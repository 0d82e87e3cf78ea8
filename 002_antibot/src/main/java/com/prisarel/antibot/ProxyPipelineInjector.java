/*
 * Adds a connection-screening chain of Netty handlers to a channel's pipeline and, when the proxy
 * protocol is on, puts an HAProxyMessageDecoder at the head. injectProxyDecoder is the entry
 * point: it checks that a named handler is present and that the channel is not Forge-compatible,
 * then calls installHandlers with a guard handler that the new decoders share. Every handler name
 * comes from a string table resolved lazily: a stringSiteN method links a MutableCallSite whose
 * target is a(int, long), which Base64-decodes and DES-decrypts one entry and caches it by id. The
 * static initializer must run in order (numbers, arrays, initTables, then the three public
 * strings), because those strings already go through the call-site path.
 */
package com.prisarel.antibot;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelPipeline;
import io.netty.handler.codec.haproxy.HAProxyMessageDecoder;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Holds no per-channel state, so one instance can serve every connection; each call builds new
 * decoder objects for that channel.
 */
public class ProxyPipelineInjector {
   
   /**
    * The same instance is inserted into every pipeline this injector touches, which Netty allows
    * only for handlers marked sharable.
    */
   private final ByteCountHandler proxyConfig;
   /**
    * Shared collaborator given to both BotCheckDecoder and ConnectionStateHandler, so both see the
    * same state for a channel.
    */
   private final AddressFilter handlerFactory;
   /**
    * Given to BotCheckDecoder and ConnectionStateHandler together with handlerFactory.
    */
   private final ServiceContext connectionGuard;
   /**
    * Given to ProtocolGuardDecoder and ConnectionStateHandler.
    */
   private final ConnectionGuard2 sessionGuard;
   /**
    * Reaches only ConnectionStateHandler.
    */
   private final ProxyStateHolder proxyState;

   /**
    * Stores the five collaborators without checks; a null shows up only when a handler built from
    * it is created or runs.
    */
   public ProxyPipelineInjector(ByteCountHandler proxyConfig, AddressFilter handlerFactory, ServiceContext connectionGuard, ConnectionGuard2 sessionGuard, ProxyStateHolder proxyState) {
      this.proxyConfig = proxyConfig;
      this.handlerFactory = handlerFactory;
      this.connectionGuard = connectionGuard;
      this.sessionGuard = sessionGuard;
      this.proxyState = proxyState;
   }

   /**
    * Applies four pipeline edits in a fixed order; later edits anchor on names that the earlier
    * ones may have added, so reordering can make an anchor missing. A missing anchor or a
    * duplicate name makes Netty throw, and injectProxyDecoder's catch logs that failure.
    */
   private void installHandlers(ChannelPipeline pipeline, ConnectionGuardHandler handler) {
      // Each addBefore takes the anchor name first and the new handler's name second; both come
      // from string sites whose int arguments are ANDed and whose key arguments are XORed from the
      // static fields.
      pipeline.addBefore(stringSite7(maskU & maskV, seedW), stringSite8(maskX, seedY ^ seedZ), this.proxyConfig)
         .addBefore(stringSite5(decoderIndexA & sizeAb, seedAc), stringSite6(sizeAd, seedAe ^ seedAf), handler)
         .addBefore(stringSite3(sizeAg & pipeSlotAh, seedAi), stringSite4(pipeSlotAj & pipeSlotAk, seedAl), OutboundUnwrapHandler.INSTANCE);
      // Checks whether an optional handler is present and picks one of two anchors, so the
      // ProtocolGuardDecoder goes in whether or not that handler exists.
      pipeline.addBefore(
         pipeline.get(stringSite9(pipeSlotAm & pipeSlotAn, seedAo)) != null
            ? stringSite10(pipeSlotAp, seedAq ^ seedAr)
            : stringSite11(pipeSlotAs & pipeSlotAt, seedAu),
         stringSite12(sizeAv, seedAw ^ seedAx),
         new ProtocolGuardDecoder(handler, this.sessionGuard, flagAy != 0, null)
      );
      // replace removes the named handler and puts BotCheckDecoder in its place under a new name;
      // Netty throws if the old name is absent.
      pipeline.replace(stringSite13(pipeSlotAz & pipeSlotBa, seedBb), stringSite14(sizeBc, seedBd ^ seedBe), new BotCheckDecoder(handler, this.handlerFactory, this.connectionGuard));
      // flagBl is set to 0 in the static block, so the last constructor argument here is false, as
      // it is for flagAy above.
      pipeline.addAfter(
         stringSite15(sizeBf, seedBg ^ seedBh),
         stringSite16(sizeBi, seedBj ^ seedBk),
         new ConnectionStateHandler(handler, this.handlerFactory, this.connectionGuard, this.sessionGuard, this.proxyState, flagBl != 0)
      );
   }


   /**
    * Returns false without changes when the probed handler is absent. It returns true, also
    * without changes, for Forge-compatible channels. Otherwise it returns true whether the
    * handlers were installed or the failure was logged, so callers cannot tell those two outcomes
    * apart.
    */
   public boolean injectProxyDecoder(Channel channel, SocketAddress address) {
      ChannelPipeline pipeline = channel.pipeline();
      // The probe runs before any edit, so a pipeline without that handler is left untouched;
      // noHandlerResult is 0 (a rotation of 0), so the result is false.
      if (pipeline.get(stringSite17(reverseZeroA2 & reverseNegOneB2, seedD)) == null) {
         return noHandlerResult != 0;
      } else if (ChannelUtil.isForgeCompatible(channel)) {
         return proxyResult != 0;
      } else {
         try {
            // Read once so that the handler choice, the removal and the re-adding below all follow
            // the same setting even if it changes mid-call.
            boolean withProxy = ConnectionFilter.isProxyProtocolEnabled();
            if (withProxy) {
               // The guard instance created here is the one that installHandlers passes to every
               // decoder, so they all share one object per channel.
               this.installHandlers(pipeline, new AntiBotHandler3(channel));
            } else {
               this.installHandlers(pipeline, new ConnectionGuardHandler(channel));
            }

            // Removes the first existing HAProxyMessageDecoder; the get check avoids the exception
            // Netty throws when none is present. If the condition below is false, the channel is
            // left with no such decoder.
            if (withProxy && pipeline.get(HAProxyMessageDecoder.class) != null) {
               pipeline.remove(HAProxyMessageDecoder.class);
            }

            // Short-circuit order matters: the cast to InetSocketAddress is reached only after the
            // instanceof test has passed. A non-IP address, such as a local socket, always gets
            // the decoder when the proxy protocol is on.
            if (withProxy && (ConnectionFilter.trustsAllProxies() || !(address instanceof InetSocketAddress) || ConnectionFilter.minecraft(((InetSocketAddress)address).getAddress()))) {
               // sizeG is Integer.reverse(Integer.MIN_VALUE) = 1 and indexH is 0, so the array
               // holds exactly one new decoder.
               ChannelHandler[] handlers = new ChannelHandler[sizeG];
               handlers[indexH] = new HAProxyMessageDecoder();
               // addFirst puts the decoder ahead of every other handler, so it reads the proxy
               // header before any handler added above sees the bytes.
               pipeline.addFirst(handlers);
            }
         } catch (Throwable e) {
            // Catches Errors as well, so a failed edit never escapes to the caller; the pipeline
            // may be left partly changed, because edits made before the failure are not undone.
            StringBuilder out = new StringBuilder();
            String fmt = stringSite18(indexI, seedJ);
            // counterK is Integer.reverse(0) = 0, so the listing numbers handlers from 0.
            int n = counterK;

            // Lists the handler names in the order toMap returns them, with a separator and a
            // formatted index before each name.
            for(String handlerName : pipeline.toMap().keySet()) {
               out.append(stringSite19(maskL, seedM ^ seedN));
               // sizeO rotates 16 right by 4: 16 >>> 4 = 1 and 16 << 28 overflows to 0, so the
               // array has one slot, and indexP = 0 puts the counter in it.
               Object[] formatArgs = new Object[sizeO];
               formatArgs[indexP] = n++;
               out.append(String.format(fmt, formatArgs)).append(handlerName);
            }

            // countS is 0, so no extra format arguments are passed with the message and the
            // throwable.
            AppLogger.error(stringSite20(sizeQ, seedR) + out, e, new Object[countS]);
         }

         // defaultResult rotates 2 right by 65; the shift count is masked to 1, so 2 >>> 1 = 1,
         // and 2 << 31 overflows to 0, giving 1, so the result is true.
         return defaultResult != 0;
      }
   }

   /**
    * These ints are set only in the static block. Several become array sizes, indexes or boolean
    * results; the rest are ANDed into the id argument of a string site.
    */
   private static int noHandlerResult;
   private static int proxyResult;
   private static int sizeG;
   private static int indexH;
   private static int indexI;
   private static int counterK;
   private static int maskL;
   private static int sizeO;
   private static int indexP;
   private static int sizeQ;
   private static int countS;
   private static int defaultResult;
   private static int maskU;
   private static int maskV;
   private static int maskX;
   private static int decoderIndexA;
   private static int sizeAb;
   private static int sizeAd;
   private static int sizeAg;
   private static int pipeSlotAh;
   private static int pipeSlotAj;
   private static int pipeSlotAk;
   private static int pipeSlotAm;
   private static int pipeSlotAn;
   private static int pipeSlotAp;
   private static int pipeSlotAs;
   private static int pipeSlotAt;
   private static int sizeAv;
   private static int flagAy;
   private static int pipeSlotAz;
   private static int pipeSlotBa;
   private static int sizeBc;
   private static int sizeBf;
   private static int sizeBi;
   private static int flagBl;
   private static int arraySizeBm;
   private static int sizeBn;
   private static int sizeBo;
   private static int sizeBq;
   private static int sizeBt;
   /**
    * Set by field initializers, which run before the static block, and read by the
    * handler-presence probe in injectProxyDecoder.
    */
   private static int reverseZeroA2 = Integer.reverse(0);
   private static int reverseNegOneB2 = Integer.reverse(-1);
   /**
    * Holds one decrypted string per id; a null slot means that id has not yet been decrypted, and
    * a filled slot is returned as is afterwards.
    */
   private static String[] decryptedCache;
   /**
    * Holds the Base64 ciphertext that a decrypts for each id; it must be filled by initTables
    * before the first lookup.
    */
   private static String[] encryptedTable;
   /**
    * Computed in the static block rather than written as literals, so readers in other classes get
    * the value at run time instead of a copy inlined at compile time.
    */
   public static final String FIRST_STRING;
   public static final String SECOND_STRING;
   public static final String THIRD_STRING;
   /**
    * Key arguments for the string sites; some are passed alone and others as XORed pairs. Each is
    * set once from Long.reverse of a literal in the static block.
    */
   private static long seedAr;
   private static long seedN;
   private static long seedZ;
   private static long seedAf;
   private static long seedM;
   private static long keyC;
   private static long seedAo;
   private static long seedY;
   private static long seedJ;
   private static long seedAc;
   private static long seedW;
   private static long seedBp;
   private static long seedBk;
   private static long seedAi;
   private static long seedAl;
   private static long seedBd;
   private static long seedBj;
   private static long seedBs;
   private static long seedBb;
   private static long seedAx;
   private static long seedBe;
   private static long seedAw;
   private static long seedBh;
   private static long seedD;
   private static long seedBg;
   private static long seedAq;
   private static long seedBr;
   private static long seedR;
   private static long seedAu;
   private static long seedAe;
   private static long seedBu;

   /**
    * Builds a MutableCallSite whose target is the static method a, adapted with asType to the type
    * the caller asked for. Any failure, including a type mismatch from asType, is rethrown as a
    * RuntimeException whose message includes the requested name and type.
    */
   private static Object bootstrapCallSite(MethodHandles.Lookup caller, String name, MethodType type) {
      try {
         MethodType decryptType = MethodType.fromMethodDescriptorString(
            StringDecoderH2.unmask("", (byte) 84, 67), ProxyPipelineInjector.class.getClassLoader()
         );
         // binds the string decryptor a(int, long), looked up by its name
         MethodHandle decryptMethod = caller.findStatic(ProxyPipelineInjector.class, new String(new byte[]{97}, StandardCharsets.UTF_8), decryptType);
         // Each linking call makes a separate site, so every string-site cell keeps its own
         // target.
         return new MutableCallSite(decryptMethod.asType(type));
      } catch (Exception e) {
         throw new RuntimeException(
            StringDecoderH.unscramble("", (byte) 84, 68) + name + MessageDecoder.restore("", (byte) 84, 69) + type.toString(), e
         );
      }
   }

   /**
    * Fills encryptedTable and must run before any string lookup. Any Throwable is rethrown
    * unchanged through rethrow, so a failure here aborts class initialization.
    */
   private static void initTables() {
      // Assigned here, not with the other seeds in the static block, so it holds this value only
      // after initTables has run.
      keyC = -3602425377564839881L;
      long decryptionKey = keyC ^ 0x7567be388e19c0ffL;

      try {
         Cipher decryptionCipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         SecretKeyFactory transformFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         // Splits the long key into eight big-endian bytes: byte i is (key << 8*i) >>> 56. For
         // example, 0x0102030405060708L gives the bytes 1 to 8.
         DESKeySpec transformKeySpec = new DESKeySpec(new byte[]{
            (byte)(decryptionKey >>> 56),
            (byte)(decryptionKey << 8 >>> 56),
            (byte)(decryptionKey << 16 >>> 56),
            (byte)(decryptionKey << 24 >>> 56),
            (byte)(decryptionKey << 32 >>> 56),
            (byte)(decryptionKey << 40 >>> 56),
            (byte)(decryptionKey << 48 >>> 56),
            (byte)(decryptionKey << 56 >>> 56)
         });
         SecretKey transformKey = transformFactory.generateSecret(transformKeySpec);
         // The IV is fixed at eight zero bytes, so the same key and ciphertext always give the
         // same plaintext.
         IvParameterSpec iv = new IvParameterSpec(new byte[]{0, 0, 0, 0, 0, 0, 0, 0});
         // Mode 2 is Cipher.DECRYPT_MODE.
         decryptionCipher.init(2, transformKey, iv);
         int chunkCount = 1;

         // chunkCount is 1, so only case 0 runs; it fills ids 0 to 20, which are all 21 slots of
         // the table.
         for(int chunk = 0; chunk < chunkCount; ++chunk) {
            switch (chunk) {
               case 0:
                  // Each entry comes from a helper decoder that is given an empty string, a byte
                  // and a small code; the returned text is stored as is and decoded only later, in
                  // a.
                  encryptedTable[0] = StringDecoderK.restore("", (byte)115, 69);
                  encryptedTable[1] = StringDecoderF2.decrypt("", (byte)115, 66);
                  encryptedTable[2] = ErrorStringDecoder.decode("", (byte)115, 65);
                  encryptedTable[3] = StringDecoderTwo.unmask("", (byte)115, 67);
                  encryptedTable[4] = ExceptionMessageDecoder.decrypt("", (byte)115, 66);
                  encryptedTable[5] = DescriptorDecoder.decode("", (byte)115, 65);
                  encryptedTable[6] = StringDecoderD3.decode("", (byte)115, 65);
                  encryptedTable[7] = StringDecoderD3.reveal("", (byte)115, 70);
                  encryptedTable[8] = StringDecoderK.decrypt("", (byte)115, 66);
                  encryptedTable[9] = StringDecoderD3.unmask("", (byte)115, 67);
                  encryptedTable[10] = StringDecoderA2.decrypt("", (byte)115, 66);
                  encryptedTable[11] = StringDecoderD.restore("", (byte)115, 69);
                  encryptedTable[12] = BlockDecoder.reveal("", (byte)115, 70);
                  encryptedTable[13] = ErrorStrings.restore("", (byte)115, 69);
                  encryptedTable[14] = CipherStrings.decrypt("", (byte)115, 66);
                  encryptedTable[15] = StringDecoderD.restore("", (byte)115, 69);
                  encryptedTable[16] = DescriptorDecoder.decrypt("", (byte)115, 66);
                  encryptedTable[17] = BaseDecryptorC.reveal("", (byte)115, 70);
                  encryptedTable[18] = StringDecoderA.unmask("", (byte)115, 67);
                  encryptedTable[19] = BaseDecryptorC.unmask("", (byte)115, 67);
                  encryptedTable[20] = DescriptorDecoder.decrypt("", (byte)115, 66);
                  break;
               case 1:
                  encryptedTable[0] = StringDecoderB.decode("", (byte)115, 65);
                  encryptedTable[1] = StringDecoderE.restore("", (byte)115, 69);
                  encryptedTable[2] = StringDecoderC.reveal("", (byte)115, 70);
                  encryptedTable[3] = ExceptionMessageDecoder.unscramble("", (byte)115, 68);
                  encryptedTable[4] = BlockDecryptor.reveal("", (byte)115, 70);
                  encryptedTable[5] = CipherStringDecoder.unmask("", (byte)115, 67);
                  encryptedTable[6] = CipherStringDecoder.unscramble("", (byte)115, 68);
                  encryptedTable[7] = StringDecoderA2.reveal("", (byte)115, 70);
                  encryptedTable[8] = StringDecoderD.restore("", (byte)115, 69);
                  encryptedTable[9] = StringDecoderC2.decode("", (byte)115, 65);
                  encryptedTable[10] = CommandTextDecoder.reveal("", (byte)115, 70);
                  encryptedTable[11] = StringDecoderF2.restore("", (byte)115, 69);
                  encryptedTable[12] = StringDecoderE2.decrypt("", (byte)115, 66);
                  encryptedTable[13] = AlgorithmStrings.restore("", (byte)115, 69);
                  encryptedTable[14] = StringDecoderB.reveal("", (byte)115, 70);
                  encryptedTable[15] = StringDecoderH2.decode("", (byte)115, 65);
                  encryptedTable[16] = ErrorStrings.decode("", (byte)115, 65);
                  encryptedTable[17] = ErrorStringDecoder.unscramble("", (byte)115, 68);
                  encryptedTable[18] = CipherStringDecoder.reveal("", (byte)115, 70);
                  encryptedTable[19] = StringDecoderE.reveal("", (byte)115, 70);
                  encryptedTable[20] = StringDecoderC.decode("", (byte)115, 65);
                  break;
               case 2:
                  encryptedTable[0] = StringDecoderE.decrypt("", (byte)115, 66);
                  break;
               case 4:
                  encryptedTable[0] = StringDecoder4.decode("", (byte)115, 65);
            }
         }
      } catch (Throwable thrown) {
         // Passes checked exceptions through without wrapping them, so the static initializer
         // fails with the original exception type.
         throw rethrow(thrown);
      }
   }

   // Resolved by name from bootstrapCallSite, so the name must stay "a".
   private static String a(int id, long keySalt) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      // The key depends on both the caller's salt and the fixed constants; a salt that differs
      // from the one the entry was made with gives the wrong key, and decryption then fails or
      // yields different text.
      long decKeySalt = 98L;
      long decryptionKey = keySalt ^ decKeySalt ^ 0x7567be388e19c0ffL;
      // Checks the cache first; an id outside 0 to 20 throws ArrayIndexOutOfBoundsException here,
      // because both arrays have 21 slots. The check and the write are not synchronised.
      if (decryptedCache[id] == null) {
         Cipher decryptionCipher;
         SecretKeyFactory transformFactory;
         try {
            decryptionCipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            transformFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         } catch (Exception e) {
            // The original exception is not attached, so only this message reaches the log.
            throw new RuntimeException(BlockDecoder.unmask("", (byte)52, 67));
         }
         // Uses the same byte split as initTables, so one salt always produces one key.
         DESKeySpec transformKeySpec = new DESKeySpec(new byte[]{
            (byte)(decryptionKey >>> 56),
            (byte)(decryptionKey << 8 >>> 56),
            (byte)(decryptionKey << 16 >>> 56),
            (byte)(decryptionKey << 24 >>> 56),
            (byte)(decryptionKey << 32 >>> 56),
            (byte)(decryptionKey << 40 >>> 56),
            (byte)(decryptionKey << 48 >>> 56),
            (byte)(decryptionKey << 56 >>> 56)
         });
         SecretKey transformKey = transformFactory.generateSecret(transformKeySpec);
         IvParameterSpec iv = new IvParameterSpec(new byte[]{0, 0, 0, 0, 0, 0, 0, 0});
         // Mode 2 is DECRYPT_MODE, with the same zero IV as initTables.
         decryptionCipher.init(2, transformKey, iv);
         // Decodes the Base64 text, decrypts it, and reads the result as UTF-8;
         // BadPaddingException or IllegalBlockSizeException propagate to the caller and leave the
         // slot null, so the next call tries again.
         decryptedCache[id] = new String(decryptionCipher.doFinal(Base64.getDecoder().decode(encryptedTable[id])), StandardCharsets.UTF_8);
      }

      // Once filled, the cached value is returned for every later salt, so the first successful
      // salt decides the result for that id.
      return decryptedCache[id];
   }

   /**
    * The unchecked cast to T is erased, so any Throwable, checked or not, is thrown as is. The
    * RuntimeException return type lets callers write throw rethrow(x) so the compiler sees that
    * the path ends.
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   /**
    * Links cell 0 on first use, and stores a LinkageError instead if linking fails, so later calls
    * rethrow that same error without retrying. Used once, by the static block, for FIRST_STRING.
    */
   private static String stringSite0(int opId, long capturedSeed0) {
      ProxyPipelineInjector.CallSiteLinker linker = ProxyPipelineInjector.CallSiteLinker.cells.get(0);
      if (linker == null) {
         try {
            linker = ProxyPipelineInjector.CallSiteLinker.keep(0, ProxyPipelineInjector.CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
         } catch (LinkageError error) {
            linker = ProxyPipelineInjector.CallSiteLinker.keep(0, null, error);
         }
      }

      try {
         // invokeExact needs the exact (int, long)String type; site has already checked that the
         // target has decryptType, so this call cannot hit a type mismatch.
         return (String)((CallSite)linker.get()).getTarget().invokeExact(opId, capturedSeed0);
      } catch (Throwable something) {
         // Rethrows whatever the target threw, including checked exceptions from decryption,
         // without wrapping.
         throw ProxyPipelineInjector.CallSiteLinker.pass(something);
      }
   }

   /**
    * Resolves the bootstrap method handle once into cell 1. Reflective failures are turned into
    * the matching LinkageError by failure, so every caller sees an Error.
    */
   private static MethodHandle bootstrapHandle() {
      ProxyPipelineInjector.CallSiteLinker linker = ProxyPipelineInjector.CallSiteLinker.cells.get(1);
      if (linker == null) {
         try {
            linker = ProxyPipelineInjector.CallSiteLinker.keep(1,
               MethodHandles.lookup().findStatic(ProxyPipelineInjector.class, "", bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            linker = ProxyPipelineInjector.CallSiteLinker.keep(1, null, ProxyPipelineInjector.CallSiteLinker.failure(error));
         } catch (LinkageError error) {
            linker = ProxyPipelineInjector.CallSiteLinker.keep(1, null, error);
         }
      }

      return (MethodHandle)linker.get();
   }

   /**
    * (Lookup, String, MethodType) returning Object, the same shape as bootstrapCallSite.
    */
   private static MethodType bootstrapType() {
      Class<?>[] params = new Class<?>[]{java.lang.invoke.MethodHandles.Lookup.class, String.class, java.lang.invoke.MethodType.class};
      return MethodType.methodType(Object.class, params);
   }

   /**
    * (int, long) returning String, the signature of a and the type every string site is checked
    * against.
    */
   private static MethodType decryptType() {
      Class<?>[] params = new Class<?>[]{int.class, long.class};
      return MethodType.methodType(String.class, params);
   }

   /**
    * Same pattern as stringSite0, using cell 2; cell 1 holds the bootstrap handle, so the cells of
    * the later sites are each one past their number. Used for SECOND_STRING.
    */
   private static String stringSite1(int opId, long capturedSeed0) {
      ProxyPipelineInjector.CallSiteLinker linker = ProxyPipelineInjector.CallSiteLinker.cells.get(2);
      if (linker == null) {
         try {
            linker = ProxyPipelineInjector.CallSiteLinker.keep(2, ProxyPipelineInjector.CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
         } catch (LinkageError error) {
            linker = ProxyPipelineInjector.CallSiteLinker.keep(2, null, error);
         }
      }

      try {
         return (String)((CallSite)linker.get()).getTarget().invokeExact(opId, capturedSeed0);
      } catch (Throwable thrown) {
         throw ProxyPipelineInjector.CallSiteLinker.pass(thrown);
      }
   }

   /**
    * Cell 3; used for THIRD_STRING in the static block.
    */
   private static String stringSite2(int opId, long capturedSeed0) {
      ProxyPipelineInjector.CallSiteLinker linker = ProxyPipelineInjector.CallSiteLinker.cells.get(3);
      if (linker == null) {
         try {
            linker = ProxyPipelineInjector.CallSiteLinker.keep(3, ProxyPipelineInjector.CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
         } catch (LinkageError error) {
            linker = ProxyPipelineInjector.CallSiteLinker.keep(3, null, error);
         }
      }

      try {
         return (String)((CallSite)linker.get()).getTarget().invokeExact(opId, capturedSeed0);
      } catch (Throwable thrown) {
         throw ProxyPipelineInjector.CallSiteLinker.pass(thrown);
      }
   }

   /**
    * Cell 4; gives the anchor for the third addBefore in installHandlers, which inserts
    * OutboundUnwrapHandler.
    */
   private static String stringSite3(int opId, long capturedSeed0) {
      ProxyPipelineInjector.CallSiteLinker linker = ProxyPipelineInjector.CallSiteLinker.cells.get(4);
      if (linker == null) {
         try {
            linker = ProxyPipelineInjector.CallSiteLinker.keep(4, ProxyPipelineInjector.CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
         } catch (LinkageError error) {
            linker = ProxyPipelineInjector.CallSiteLinker.keep(4, null, error);
         }
      }

      try {
         return (String)((CallSite)linker.get()).getTarget().invokeExact(opId, capturedSeed0);
      } catch (Throwable thrown) {
         throw ProxyPipelineInjector.CallSiteLinker.pass(thrown);
      }
   }

   /**
    * Cell 5; gives the pipeline name under which OutboundUnwrapHandler is added.
    */
   private static String stringSite4(int opId, long capturedSeed0) {
      ProxyPipelineInjector.CallSiteLinker linker = ProxyPipelineInjector.CallSiteLinker.cells.get(5);
      if (linker == null) {
         try {
            linker = ProxyPipelineInjector.CallSiteLinker.keep(5, ProxyPipelineInjector.CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
         } catch (LinkageError error) {
            linker = ProxyPipelineInjector.CallSiteLinker.keep(5, null, error);
         }
      }

      try {
         return (String)((CallSite)linker.get()).getTarget().invokeExact(opId, capturedSeed0);
      } catch (Throwable thrown) {
         throw ProxyPipelineInjector.CallSiteLinker.pass(thrown);
      }
   }

   /**
    * Cell 6; gives the anchor for the second addBefore, which inserts the guard handler.
    */
   private static String stringSite5(int opId, long capturedSeed0) {
      ProxyPipelineInjector.CallSiteLinker linker = ProxyPipelineInjector.CallSiteLinker.cells.get(6);
      if (linker == null) {
         try {
            linker = ProxyPipelineInjector.CallSiteLinker.keep(6, ProxyPipelineInjector.CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
         } catch (LinkageError error) {
            linker = ProxyPipelineInjector.CallSiteLinker.keep(6, null, error);
         }
      }

      try {
         return (String)((CallSite)linker.get()).getTarget().invokeExact(opId, capturedSeed0);
      } catch (Throwable thrown) {
         throw ProxyPipelineInjector.CallSiteLinker.pass(thrown);
      }
   }

   /**
    * Cell 7; gives the pipeline name of the guard handler.
    */
   private static String stringSite6(int opId, long capturedSeed0) {
      ProxyPipelineInjector.CallSiteLinker linker = ProxyPipelineInjector.CallSiteLinker.cells.get(7);
      if (linker == null) {
         try {
            linker = ProxyPipelineInjector.CallSiteLinker.keep(7, ProxyPipelineInjector.CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
         } catch (LinkageError error) {
            linker = ProxyPipelineInjector.CallSiteLinker.keep(7, null, error);
         }
      }

      try {
         return (String)((CallSite)linker.get()).getTarget().invokeExact(opId, capturedSeed0);
      } catch (Throwable thrown) {
         throw ProxyPipelineInjector.CallSiteLinker.pass(thrown);
      }
   }

   /**
    * Cell 8; gives the anchor for the first addBefore, which inserts the shared proxyConfig
    * handler.
    */
   private static String stringSite7(int opId, long capturedSeed0) {
      ProxyPipelineInjector.CallSiteLinker linker = ProxyPipelineInjector.CallSiteLinker.cells.get(8);
      if (linker == null) {
         try {
            linker = ProxyPipelineInjector.CallSiteLinker.keep(8, ProxyPipelineInjector.CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
         } catch (LinkageError error) {
            linker = ProxyPipelineInjector.CallSiteLinker.keep(8, null, error);
         }
      }

      try {
         return (String)((CallSite)linker.get()).getTarget().invokeExact(opId, capturedSeed0);
      } catch (Throwable thrown) {
         throw ProxyPipelineInjector.CallSiteLinker.pass(thrown);
      }
   }

   /**
    * Cell 9; gives the name of proxyConfig in the pipeline.
    */
   private static String stringSite8(int opId, long capturedSeed0) {
      ProxyPipelineInjector.CallSiteLinker linker = ProxyPipelineInjector.CallSiteLinker.cells.get(9);
      if (linker == null) {
         try {
            linker = ProxyPipelineInjector.CallSiteLinker.keep(9, ProxyPipelineInjector.CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
         } catch (LinkageError error) {
            linker = ProxyPipelineInjector.CallSiteLinker.keep(9, null, error);
         }
      }

      try {
         return (String)((CallSite)linker.get()).getTarget().invokeExact(opId, capturedSeed0);
      } catch (Throwable thrown) {
         throw ProxyPipelineInjector.CallSiteLinker.pass(thrown);
      }
   }

   /**
    * Cell 10; gives the name whose presence decides which anchor ProtocolGuardDecoder uses.
    */
   private static String stringSite9(int opId, long capturedSeed0) {
      ProxyPipelineInjector.CallSiteLinker linker = ProxyPipelineInjector.CallSiteLinker.cells.get(10);
      if (linker == null) {
         try {
            linker = ProxyPipelineInjector.CallSiteLinker.keep(10, ProxyPipelineInjector.CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
         } catch (LinkageError error) {
            linker = ProxyPipelineInjector.CallSiteLinker.keep(10, null, error);
         }
      }

      try {
         return (String)((CallSite)linker.get()).getTarget().invokeExact(opId, capturedSeed0);
      } catch (Throwable thrown) {
         throw ProxyPipelineInjector.CallSiteLinker.pass(thrown);
      }
   }

   /**
    * Cell 11; gives the anchor used when the probed handler is present.
    */
   private static String stringSite10(int opId, long capturedSeed0) {
      ProxyPipelineInjector.CallSiteLinker linker = ProxyPipelineInjector.CallSiteLinker.cells.get(11);
      if (linker == null) {
         try {
            linker = ProxyPipelineInjector.CallSiteLinker.keep(11, ProxyPipelineInjector.CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
         } catch (LinkageError error) {
            linker = ProxyPipelineInjector.CallSiteLinker.keep(11, null, error);
         }
      }

      try {
         return (String)((CallSite)linker.get()).getTarget().invokeExact(opId, capturedSeed0);
      } catch (Throwable thrown) {
         throw ProxyPipelineInjector.CallSiteLinker.pass(thrown);
      }
   }

   /**
    * Cell 12; gives the anchor used when the probed handler is absent.
    */
   private static String stringSite11(int opId, long capturedSeed0) {
      ProxyPipelineInjector.CallSiteLinker linker = ProxyPipelineInjector.CallSiteLinker.cells.get(12);
      if (linker == null) {
         try {
            linker = ProxyPipelineInjector.CallSiteLinker.keep(12, ProxyPipelineInjector.CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
         } catch (LinkageError error) {
            linker = ProxyPipelineInjector.CallSiteLinker.keep(12, null, error);
         }
      }

      try {
         return (String)((CallSite)linker.get()).getTarget().invokeExact(opId, capturedSeed0);
      } catch (Throwable thrown) {
         throw ProxyPipelineInjector.CallSiteLinker.pass(thrown);
      }
   }

   /**
    * Cell 13; gives the pipeline name of ProtocolGuardDecoder.
    */
   private static String stringSite12(int opId, long capturedSeed0) {
      ProxyPipelineInjector.CallSiteLinker linker = ProxyPipelineInjector.CallSiteLinker.cells.get(13);
      if (linker == null) {
         try {
            linker = ProxyPipelineInjector.CallSiteLinker.keep(13, ProxyPipelineInjector.CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
         } catch (LinkageError error) {
            linker = ProxyPipelineInjector.CallSiteLinker.keep(13, null, error);
         }
      }

      try {
         return (String)((CallSite)linker.get()).getTarget().invokeExact(opId, capturedSeed0);
      } catch (Throwable thrown) {
         throw ProxyPipelineInjector.CallSiteLinker.pass(thrown);
      }
   }

   /**
    * Cell 14; gives the name of the handler that replace takes out.
    */
   private static String stringSite13(int opId, long capturedSeed0) {
      ProxyPipelineInjector.CallSiteLinker linker = ProxyPipelineInjector.CallSiteLinker.cells.get(14);
      if (linker == null) {
         try {
            linker = ProxyPipelineInjector.CallSiteLinker.keep(14, ProxyPipelineInjector.CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
         } catch (LinkageError error) {
            linker = ProxyPipelineInjector.CallSiteLinker.keep(14, null, error);
         }
      }

      try {
         return (String)((CallSite)linker.get()).getTarget().invokeExact(opId, capturedSeed0);
      } catch (Throwable thrown) {
         throw ProxyPipelineInjector.CallSiteLinker.pass(thrown);
      }
   }

   /**
    * Cell 15; gives the name under which BotCheckDecoder replaces it.
    */
   private static String stringSite14(int opId, long capturedSeed0) {
      ProxyPipelineInjector.CallSiteLinker linker = ProxyPipelineInjector.CallSiteLinker.cells.get(15);
      if (linker == null) {
         try {
            linker = ProxyPipelineInjector.CallSiteLinker.keep(15, ProxyPipelineInjector.CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
         } catch (LinkageError error) {
            linker = ProxyPipelineInjector.CallSiteLinker.keep(15, null, error);
         }
      }

      try {
         return (String)((CallSite)linker.get()).getTarget().invokeExact(opId, capturedSeed0);
      } catch (Throwable thrown) {
         throw ProxyPipelineInjector.CallSiteLinker.pass(thrown);
      }
   }

   /**
    * Cell 16; gives the anchor after which ConnectionStateHandler goes.
    */
   private static String stringSite15(int opId, long capturedSeed0) {
      ProxyPipelineInjector.CallSiteLinker linker = ProxyPipelineInjector.CallSiteLinker.cells.get(16);
      if (linker == null) {
         try {
            linker = ProxyPipelineInjector.CallSiteLinker.keep(16, ProxyPipelineInjector.CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
         } catch (LinkageError error) {
            linker = ProxyPipelineInjector.CallSiteLinker.keep(16, null, error);
         }
      }

      try {
         return (String)((CallSite)linker.get()).getTarget().invokeExact(opId, capturedSeed0);
      } catch (Throwable thrown) {
         throw ProxyPipelineInjector.CallSiteLinker.pass(thrown);
      }
   }

   /**
    * Cell 17; gives the pipeline name of ConnectionStateHandler.
    */
   private static String stringSite16(int opId, long capturedSeed0) {
      ProxyPipelineInjector.CallSiteLinker linker = ProxyPipelineInjector.CallSiteLinker.cells.get(17);
      if (linker == null) {
         try {
            linker = ProxyPipelineInjector.CallSiteLinker.keep(17, ProxyPipelineInjector.CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
         } catch (LinkageError error) {
            linker = ProxyPipelineInjector.CallSiteLinker.keep(17, null, error);
         }
      }

      try {
         return (String)((CallSite)linker.get()).getTarget().invokeExact(opId, capturedSeed0);
      } catch (Throwable thrown) {
         throw ProxyPipelineInjector.CallSiteLinker.pass(thrown);
      }
   }

   /**
    * Cell 18; gives the handler name that injectProxyDecoder probes before changing anything.
    */
   private static String stringSite17(int opId, long capturedSeed0) {
      ProxyPipelineInjector.CallSiteLinker linker = ProxyPipelineInjector.CallSiteLinker.cells.get(18);
      if (linker == null) {
         try {
            linker = ProxyPipelineInjector.CallSiteLinker.keep(18, ProxyPipelineInjector.CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
         } catch (LinkageError error) {
            linker = ProxyPipelineInjector.CallSiteLinker.keep(18, null, error);
         }
      }

      try {
         return (String)((CallSite)linker.get()).getTarget().invokeExact(opId, capturedSeed0);
      } catch (Throwable thrown) {
         throw ProxyPipelineInjector.CallSiteLinker.pass(thrown);
      }
   }

   /**
    * Cell 19; gives the format string used for each handler's index in the failure log.
    */
   private static String stringSite18(int opId, long capturedSeed0) {
      ProxyPipelineInjector.CallSiteLinker linker = ProxyPipelineInjector.CallSiteLinker.cells.get(19);
      if (linker == null) {
         try {
            linker = ProxyPipelineInjector.CallSiteLinker.keep(19, ProxyPipelineInjector.CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
         } catch (LinkageError error) {
            linker = ProxyPipelineInjector.CallSiteLinker.keep(19, null, error);
         }
      }

      try {
         return (String)((CallSite)linker.get()).getTarget().invokeExact(opId, capturedSeed0);
      } catch (Throwable thrown) {
         throw ProxyPipelineInjector.CallSiteLinker.pass(thrown);
      }
   }

   /**
    * Cell 20; gives the separator appended before each handler's entry in the failure log.
    */
   private static String stringSite19(int opId, long capturedSeed0) {
      ProxyPipelineInjector.CallSiteLinker linker = ProxyPipelineInjector.CallSiteLinker.cells.get(20);
      if (linker == null) {
         try {
            linker = ProxyPipelineInjector.CallSiteLinker.keep(20, ProxyPipelineInjector.CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
         } catch (LinkageError error) {
            linker = ProxyPipelineInjector.CallSiteLinker.keep(20, null, error);
         }
      }

      try {
         return (String)((CallSite)linker.get()).getTarget().invokeExact(opId, capturedSeed0);
      } catch (Throwable thrown) {
         throw ProxyPipelineInjector.CallSiteLinker.pass(thrown);
      }
   }

   /**
    * Cell 21, the last of the 22 cells; gives the prefix of the logged failure message.
    */
   private static String stringSite20(int opId, long capturedSeed0) {
      ProxyPipelineInjector.CallSiteLinker linker = ProxyPipelineInjector.CallSiteLinker.cells.get(21);
      if (linker == null) {
         try {
            linker = ProxyPipelineInjector.CallSiteLinker.keep(21, ProxyPipelineInjector.CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
         } catch (LinkageError error) {
            linker = ProxyPipelineInjector.CallSiteLinker.keep(21, null, error);
         }
      }

      try {
         return (String)((CallSite)linker.get()).getTarget().invokeExact(opId, capturedSeed0);
      } catch (Throwable thrown) {
         throw ProxyPipelineInjector.CallSiteLinker.pass(thrown);
      }
   }

   static {
      // Fields are set in a set order, and the arrays and initTables come after them, because the
      // table sizes and the string lookups read these values.
      seedD = Long.reverse(-6193392846385872781L);
      // x >>> n | x << -n rotates right by n & 31, because Java masks int shift counts to five
      // bits, and ~n + 1 equals -n. Rotating 0 gives 0, so noHandlerResult is 0.
      noHandlerResult = 0 >>> 122 | 0 << -122;
      proxyResult = Integer.reverse(Integer.MIN_VALUE);
      sizeG = Integer.reverse(Integer.MIN_VALUE);
      indexH = (0 >>> 213 | 0 << ~213 + 1) & ~0;
      indexI = Integer.reverse(Integer.MIN_VALUE);
      seedJ = Long.reverse(-6193392846385872781L);
      counterK = Integer.reverse(0);
      maskL = Integer.reverse(1073741824);
      seedM = Long.reverse(-1437591639882629005L);
      seedN = Long.reverse(5044031582654955520L);
      sizeO = (16 >>> 4 | 16 << -4) & ~0;
      indexP = Integer.reverse(0);
      sizeQ = 12582912 >>> 150 | 12582912 << -150;
      seedR = Long.reverse(-6193392846385872781L);
      countS = Integer.reverse(0);
      // Worked rotation: 65 & 31 = 1, so 2 >>> 1 = 1; -65 & 31 = 31, so 2 << 31 overflows to 0;
      // the result is 1.
      defaultResult = (2 >>> 65 | 2 << ~65 + 1) & ~0;
      maskU = (262144 >>> 240 | 262144 << -240) & ~0;
      maskV = Integer.reverse(-1);
      seedW = Long.reverse(-6193392846385872781L);
      maskX = Integer.reverse(-1610612736);
      seedY = Long.reverse(-1437591639882629005L);
      seedZ = Long.reverse(5044031582654955520L);
      decoderIndexA = 768 >>> 167 | 768 << ~167 + 1;
      sizeAb = Integer.reverse(-1);
      seedAc = Long.reverse(-6193392846385872781L);
      sizeAd = (28 >>> 130 | 28 << -130) & ~0;
      seedAe = Long.reverse(-1437591639882629005L);
      seedAf = Long.reverse(5044031582654955520L);
      sizeAg = (524288 >>> 144 | 524288 << ~144 + 1) & ~0;
      pipeSlotAh = Integer.reverse(-1);
      seedAi = Long.reverse(-6193392846385872781L);
      pipeSlotAj = (-1879048192 >>> 92 | -1879048192 << -92) & ~0;
      pipeSlotAk = -1 >>> 144 | -1 << ~144 + 1;
      seedAl = Long.reverse(-6193392846385872781L);
      pipeSlotAm = Integer.reverse(1342177280);
      pipeSlotAn = -1 >>> 196 | -1 << -196;
      seedAo = Long.reverse(-6193392846385872781L);
      pipeSlotAp = Integer.reverse(-805306368);
      seedAq = Long.reverse(-1437591639882629005L);
      seedAr = Long.reverse(5044031582654955520L);
      pipeSlotAs = Integer.reverse(805306368);
      pipeSlotAt = (-1 >>> 217 | -1 << ~217 + 1) & ~0;
      seedAu = Long.reverse(-6193392846385872781L);
      sizeAv = Integer.reverse(-1342177280);
      seedAw = Long.reverse(-1437591639882629005L);
      seedAx = Long.reverse(5044031582654955520L);
      flagAy = Integer.reverse(0);
      pipeSlotAz = Integer.reverse(1879048192);
      pipeSlotBa = -1 >>> 162 | -1 << -162;
      seedBb = Long.reverse(-6193392846385872781L);
      sizeBc = 120 >>> 99 | 120 << -99;
      seedBd = Long.reverse(-1437591639882629005L);
      seedBe = Long.reverse(5044031582654955520L);
      sizeBf = 64 >>> 98 | 64 << ~98 + 1;
      seedBg = Long.reverse(-1437591639882629005L);
      seedBh = Long.reverse(5044031582654955520L);
      sizeBi = (69632 >>> 204 | 69632 << -204) & ~0;
      seedBj = Long.reverse(-1437591639882629005L);
      seedBk = Long.reverse(5044031582654955520L);
      flagBl = 0 >>> 177 | 0 << -177;
      // 704643072 is 21 << 25, and 249 & 31 = 25, so the right shift gives 21 while the left shift
      // by 7 overflows to 0; arraySizeBm is 21.
      arraySizeBm = (704643072 >>> 249 | 704643072 << ~249 + 1) & ~0;
      // 106 & 31 = 10, and 21504 is 21 << 10, so sizeBn is also 21, matching arraySizeBm, so each
      // id has both a ciphertext slot and a cache slot.
      sizeBn = (21504 >>> 106 | 21504 << -106) & ~0;
      sizeBo = (1152 >>> 166 | 1152 << ~166 + 1) & ~0;
      seedBp = Long.reverse(-6193392846385872781L);
      sizeBq = Integer.reverse(-939524096);
      seedBr = Long.reverse(-1437591639882629005L);
      seedBs = Long.reverse(5044031582654955520L);
      sizeBt = (41943040 >>> 181 | 41943040 << -181) & ~0;
      seedBu = Long.reverse(-6193392846385872781L);
      decryptedCache = new String[arraySizeBm];
      encryptedTable = new String[sizeBn];
      // Must come after both arrays are created and before the three string lookups below, which
      // read encryptedTable through a.
      initTables();
      // This first lookup also links the bootstrap handle in cell 1 and its own site in cell 0.
      FIRST_STRING = stringSite0(sizeBo, seedBp);
      SECOND_STRING = stringSite1(sizeBq, seedBr ^ seedBs);
      THIRD_STRING = stringSite2(sizeBt, seedBu);
   }

   /**
    * Holds either a linked value or the LinkageError from the attempt, one per cell, so a failed
    * link is remembered rather than retried.
    */
   private static final class CallSiteLinker {
      /**
       * 22 cells: 21 string sites (stringSite0 to stringSite20) plus cell 1 for the bootstrap
       * handle.
       */
      static final AtomicReferenceArray<ProxyPipelineInjector.CallSiteLinker> cells = new AtomicReferenceArray<>(22);
      final Object value;
      final LinkageError error;

      CallSiteLinker(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      /**
       * compareAndSet lets only the first writer fill a cell; threads that lose the race get the
       * winner's holder back, so every thread uses one linked site per cell.
       */
      static ProxyPipelineInjector.CallSiteLinker keep(int cell, Object value, LinkageError error) {
         cells.compareAndSet(cell, null, new ProxyPipelineInjector.CallSiteLinker(value, error));
         return cells.get(cell);
      }

      /**
       * Throws the stored error on every call, so a failed cell fails the same way each time.
       */
      Object get() {
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * Calls the bootstrap with (lookup, name, type) and requires a CallSite whose target type
       * equals the requested type in argument 2. Errors pass through unchanged; any other
       * Throwable becomes a BootstrapMethodError.
       */
      static Object site(MethodHandle bootstrap, Object... bootstrapArguments) {
         try {
            Object csObject = bootstrap.invokeWithArguments(bootstrapArguments);
            if (!(csObject instanceof CallSite)) {
               throw new ClassCastException();
            } else {
               CallSite callSite = (CallSite)csObject;
               // Checking the type here makes a mismatch fail once, at link time, instead of on
               // each invokeExact call.
               if (!callSite.getTarget().type().equals(bootstrapArguments[2])) {
                  throw new WrongMethodTypeException();
               } else {
                  return csObject;
               }
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static Object constant(MethodHandle bootstrap, Object... bootstrapArguments) {
         try {
            if (bootstrap.type().parameterCount() < 2
                  || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            }
            return MethodHandles.identity((Class<?>) bootstrapArguments[2]).invoke(bootstrap.invokeWithArguments(bootstrapArguments));
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * Maps a reflective failure to a LinkageError: if the cause's own cause is already one, it
       * is reused. Otherwise the error type depends on the exception type: IllegalAccessError,
       * NoSuchMethodError or NoSuchFieldError, with IncompatibleClassChangeError for any other
       * exception.
       */
      static LinkageError failure(ReflectiveOperationException cause) {
         if (cause.getCause() instanceof LinkageError) {
            return (LinkageError)cause.getCause();
         } else {
            LinkageError resolutionFailure = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) {
               resolutionFailure = new IllegalAccessError(cause.getMessage());
            }

            if (cause instanceof NoSuchMethodException) {
               resolutionFailure = new NoSuchMethodError(cause.getMessage());
            }

            if (cause instanceof NoSuchFieldException) {
               resolutionFailure = new NoSuchFieldError(cause.getMessage());
            }

            // The new error is chained to the deepest cause known: the exception's own cause if
            // set, otherwise the exception itself.
            resolutionFailure.initCause(cause.getCause() == null ? cause : cause.getCause());
            return resolutionFailure;
         }
      }

      /**
       * Rethrows the throwable unchanged through rethrow; the return type only lets callers use it
       * in a throw statement.
       */
      static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
         throw rethrow(throwable);
      }
   }
}
