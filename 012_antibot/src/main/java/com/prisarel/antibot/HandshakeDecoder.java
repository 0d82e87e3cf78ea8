package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;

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
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Generated;

public class HandshakeDecoder extends ByteToMessageDecoder { private static long tickSeedA;
   private final AddressCache cipherContext;
   private static int tickSeedB;
   private static int tickSeedC;
   private static int thresholdA;
   private static int thresholdB;
   private static long keyMaskA;
   private static int thresholdC;
   private static long keyMaskB;
   public static final String DECODER_NAME;
   private static int indexI;
   private static int maskAb;
   private final ConnectionContext logger;
   private static int limitA =
      -2147483647 >>> 223 | -2147483647 << ~223 + 1;
   private static long keyBlob;
   private static String[] decryptedCache;
   private static int markerSeedA;
   private static int limitB =
      (8000 >>> 131 | 8000 << ~131 + 1) & ~0;
   private static int seedZ;
   private static int sizeH;
   private static int seedE;
   private static int maskB;
   private static int keyBaseA;
   private static long codeV;
   private static long limitL;
   private static int markerB;
   private static int keyBaseC;
   private static long errorMaskB;
   private static int zeroIndex = Integer.reverse(0);
   private static final int seedFinal;
   private static long tableD;
   private int threshold = Flags.allowsLongFrames() ? thresholdC : thresholdA;
   private static int errorMaskA;
   private static long flagE;
   private static int errorSaltC;
   private static long flagMaskA;
   private static long errorSaltA;
   private static String[] encryptedStrings;
   private static int errorCodeA;
   private final ProxyProtocolHandler session;

   private static void initStringTables() {
      try {
         int marker = 0;
         int step = 1;
         keyBlob = -4546138973366447919L;
         long key = keyBlob ^ 0x8b364c990de11086L;
         Cipher decryptorCipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         byte[] keyBytes = new byte[8];
         keyBytes[marker] = (byte)(key >>> 56);

         for (int i = 1; i < keyBytes.length; i++) {
            keyBytes[i] = (byte)(key << i * 8 >>> 56);
         }

         DESKeySpec keySpec = new DESKeySpec(keyBytes);
         decryptorCipher.init(2, secretKeyFactory.generateSecret(keySpec), new IvParameterSpec(new byte[8]));

         int idx = marker;

         while (idx < step) {
            switch (idx) {
               case 0:
                  encryptedStrings[0] = ButtonTextDecoder.unscramble("", (byte)30, 66);
                  encryptedStrings[1] = ChatTextDecoder.decode("", (byte)30, 68);
                  encryptedStrings[2] = StringCipherF.unpack("", (byte)30, 70);
                  encryptedStrings[3] = StringDecryptorL.decode("", (byte)30, 68);
                  encryptedStrings[4] = StringCipherD.decipher("", (byte)30, 69);
                  encryptedStrings[5] = StringCipherA2.unshift("", (byte)30, 67);
                  encryptedStrings[6] = StringCipherB.decode("", (byte)30, 68);
                  break;
               case 1:
                  encryptedStrings[0] = DescriptorDecoder.unmask("", (byte)30, 65);
                  encryptedStrings[1] = StringCipherD.decode("", (byte)30, 68);
                  encryptedStrings[2] = ConstantDecoder.unscramble("", (byte)30, 66);
                  encryptedStrings[3] = StringDecoderG.unpack("", (byte)30, 70);
                  encryptedStrings[4] = StringDecryptorD.decipher("", (byte)30, 69);
                  encryptedStrings[5] = StringCipherB2.decode("", (byte)30, 68);
                  encryptedStrings[6] = ErrorMessageDecoder2.unshift("", (byte)30, 67);
                  break;
               case 2:
                  encryptedStrings[0] = MessageCipher.decipher("", (byte)30, 69);
               case 3:
               default:
                  break;
               case 4:
                  encryptedStrings[0] = StringCipherB3.unshift("", (byte)30, 67);
            }

            idx++;
         }
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   private void decodeFrame(ChannelHandlerContext ctx, ByteBuf byteBuf, List<Object> out) {
      Channel channel = ctx.channel();
      if (!channel.isActive()) {
         byteBuf.skipBytes(byteBuf.readableBytes());
      } else if (this.threshold < limitA && byteBuf.readableBytes() > limitB) {
         this.closeConnection(ctx, byteBuf);
      } else {
         int i = zeroIndex;
         byteBuf.markReaderIndex();

         // Skips the continuation bytes of the length prefix, then reads the whole prefix once it ends
         while (i < this.threshold) {
            if (!byteBuf.isReadable()) {
               byteBuf.resetReaderIndex();
               return;
            }

            if (byteBuf.readByte() < 0) {
               i++;
            } else {
               byteBuf.resetReaderIndex();
               int r = PacketBufCodec.readVarIntBounded(byteBuf, this.threshold);
               if (r <= 0) {
                  break;
               }

               if (byteBuf.readableBytes() < r) {
                  byteBuf.resetReaderIndex();
                  return;
               }

               ByteBuf packetBuf = byteBuf.slice(byteBuf.readerIndex(), r).retain();
               byteBuf.skipBytes(r);
               out.add(packetBuf);
               return;
            }
         }

         this.closeConnection(ctx, byteBuf);
      }
   }

   private void closeConnection(ChannelHandlerContext ctx, ByteBuf byteBuf) {
      this.logger.markInvalid();
      if (this.logger.getState().isFlagged()) {
         this.cipherContext.recordJoin(this.session.ipHash);
      }

      boolean debug = Flags.isDebug((byte)indexI);
      if (debug) {
         String note = this.logger.getState().isFlagged()
            ? linkedDecrypt1(keyBaseC, keyMaskA ^ limitL)
            : linkedDecrypt2(markerB & errorCodeA, errorSaltA);
         Logger2.debug(
            linkedDecrypt3(errorMaskA, tickSeedA ^ keyMaskB)
               + note
               + linkedDecrypt4(thresholdB, errorMaskB)
               + this.session.remoteAddress
               + linkedDecrypt5(tickSeedB, codeV),
            new Object[errorSaltC]
         );
      }

      byteBuf.skipBytes(byteBuf.readableBytes());
      ctx.channel().close();
   }

   protected void decode(ChannelHandlerContext channelHandlerContext, ByteBuf byteBuf, List<Object> list) {
      try {
         this.decodeFrame(channelHandlerContext, byteBuf, list);
      } catch (Throwable e) {
         Logger2.error(linkedDecrypt6(keyBaseA, flagE ^ flagMaskA), e, new Object[markerSeedA]);
      }
   }

   // Decrypts and caches one entry of the string table; bound to the call sites by name
   private static String a(int i, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      long key = seed ^ 0x42L ^ 0x8b364c990de11086L;
      if (decryptedCache[i] == null) {
         Cipher decryptorCipher;
         SecretKeyFactory secretKeyFactory;
         try {
            decryptorCipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         } catch (Exception e) {
            throw new RuntimeException(StringCipherC2.unscramble("", (byte)7, 66));
         }

         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)(key >>> 56);

         for (int index = 1; index < keyBytes.length; index++) {
            keyBytes[index] = (byte)(key << index * 8 >>> 56);
         }

         DESKeySpec keySpec = new DESKeySpec(keyBytes);
         decryptorCipher.init(2, secretKeyFactory.generateSecret(keySpec), new IvParameterSpec(new byte[8]));
         Base64.Decoder base64Decoder = Base64.getDecoder();
         decryptedCache[i] = new String(decryptorCipher.doFinal(base64Decoder.decode(encryptedStrings[i])), StandardCharsets.UTF_8);
      }

      return decryptedCache[i];
   }

   private static Object bootstrap(MethodHandles.Lookup lookup, String secretSlot, MethodType methodType) {
      try {
         return new MutableCallSite(
            lookup.findStatic(
                  HandshakeDecoder.class,
                  new String(new byte[]{97}, StandardCharsets.UTF_8),
                  MethodType.fromMethodDescriptorString(
                     StringCipherA2.unshift("", (byte)109, 67), HandshakeDecoder.class.getClassLoader()
                  )
               )
               .asType(methodType)
         );
      } catch (Exception e) {
         throw new RuntimeException(
            StringDecryptorD.unscramble("", (byte)109, 66)
               + secretSlot
               + MethodDescriptorDecoder.decode("", (byte)109, 68)
               + methodType.toString(),
            e
         );
      }
   }

   @Generated
   public HandshakeDecoder(final ProxyProtocolHandler session, final AddressCache cipherContext, final ConnectionContext logger) {
      this.session = session;
      this.cipherContext = cipherContext;
      this.logger = logger;
   }

   @Generated
   public void setThreshold(final int threshold) {
      this.threshold = threshold;
   }

   public void resetThreshold() {
      this.threshold = sizeH;
   }

   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   private static String linkedDecrypt0(int p0, long p1) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(0, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static MethodHandle bootstrapHandle() {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(1,
               MethodHandles.lookup().findStatic(HandshakeDecoder.class, "", bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(1, null, error);
         }
      }

      return (MethodHandle) linked.get();
   }

   private static MethodType bootstrapType() {
      Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(Object.class, parameters);
   }

   private static MethodType decryptType() {
      Class<?>[] parameters = {int.class, long.class};
      return MethodType.methodType(String.class, parameters);
   }

   private static String linkedDecrypt1(int p0, long p1) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(2, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static String linkedDecrypt2(int p0, long p1) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(3, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static String linkedDecrypt3(int p0, long p1) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(4, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static String linkedDecrypt4(int p0, long p1) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(5);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(5, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static String linkedDecrypt5(int p0, long p1) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(6);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(6, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static String linkedDecrypt6(int p0, long p1) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(7);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(7, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(7, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   static {
      keyBaseA = Integer.reverse(0);
      flagE = Long.reverse(-8428215067191077117L);
      flagMaskA = Long.reverse(4755801206503243776L);
      markerSeedA = Integer.reverse(0);
      sizeH = Integer.reverse(-1073741824);
      indexI = Integer.reverse(0);
      keyBaseC = Integer.reverse(Integer.MIN_VALUE);
      keyMaskA = Long.reverse(-8428215067191077117L);
      limitL = Long.reverse(4755801206503243776L);
      markerB = 1024 >>> 105 | 1024 << ~105 + 1;
      errorCodeA = Integer.reverse(-1);
      errorSaltA = Long.reverse(-3960644236839545085L);
      errorMaskA = 24 >>> 227 | 24 << ~227 + 1;
      tickSeedA = Long.reverse(-8428215067191077117L);
      keyMaskB = Long.reverse(4755801206503243776L);
      thresholdB = Integer.reverse(536870912);
      errorMaskB = Long.reverse(-3960644236839545085L);
      tickSeedB = Integer.reverse(-1610612736);
      codeV = Long.reverse(-3960644236839545085L);
      errorSaltC = Integer.reverse(0);
      thresholdC = Integer.reverse(-1073741824);
      thresholdA = Integer.reverse(1073741824);
      seedZ = Integer.reverse(-536870912);
      maskB = Integer.reverse(-536870912);
      maskAb = Integer.reverse(1610612736);
      tickSeedC = Integer.reverse(-1);
      tableD = Long.reverse(-3960644236839545085L);
      seedE = -402653181 >>> 216 | -402653181 << -216;
      decryptedCache = new String[seedZ];
      encryptedStrings = new String[maskB];
      initStringTables();
      DECODER_NAME = linkedDecrypt0(maskAb & tickSeedC, tableD);
      seedFinal = seedE;
   }

   private static final class CallSiteLinkage {
      static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<CallSiteLinkage>(8);
      final Object value;
      final LinkageError error;

      CallSiteLinkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
         cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
         return cells.get(cell);
      }

      Object get() {
         if (this.error != null) {
            throw this.error;
         }

         return this.value;
      }

      static Object site(MethodHandle bootstrap, Object... args) {
         try {
            Object result = bootstrap.invokeWithArguments(args);
            if (result instanceof CallSite) {
               CallSite site = (CallSite)result;
               if (site.getTarget().type().equals(args[2])) {
                  return site;
               } else {
                  throw new WrongMethodTypeException();
               }
            } else {
               throw new ClassCastException();
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable throwable) {
            throw new BootstrapMethodError(throwable);
         }
      }

      static Object constant(MethodHandle bootstrap, Object... args) {
         try {
            if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
               return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));
            } else {
               throw new BootstrapMethodError();
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable throwable) {
            throw new BootstrapMethodError(throwable);
         }
      }

      static LinkageError failure(ReflectiveOperationException exception) {
         if (exception.getCause() instanceof LinkageError) {
            return (LinkageError)exception.getCause();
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

            error.initCause(exception.getCause() == null ? exception : exception.getCause());
            return error;
         }
      }

      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T) thrown;
      }
   }
}
