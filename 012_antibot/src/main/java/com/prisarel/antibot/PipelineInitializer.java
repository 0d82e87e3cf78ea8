package com.prisarel.antibot;

import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.handler.codec.compression.JdkZlibEncoder;
import io.netty.handler.codec.compression.ZlibDecoder;
import io.netty.handler.codec.compression.ZlibEncoder;
import io.netty.handler.codec.compression.ZlibWrapper;
import io.netty.handler.timeout.ReadTimeoutHandler;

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

class PipelineInitializer extends ChannelInitializer<Channel> {

   private static String[] decryptedStrings;
   private static String[] encryptedStrings;
   private static long desKeyLong;


   static {
      keySeedLongG = Long.reverse(4035225266123964416L);
      handlerMaskIntC = 896 >>> 71 | 896 << -71;
      keySeedLongI = Long.reverse(2080117210520199710L);
      handlerMaskInt = -1 >>> 143 | -1 << -143;
      decodeSeedInt = Integer.reverse(-1610612736);
      keySeedLongH = Long.reverse(2656577962823623198L);
      keySeedLongK = Long.reverse(4035225266123964416L);
      handlerFlagInt = Integer.reverse(536870912);
      handlerSlotIntC = Integer.reverse(1073741824);
      readTimeoutSeconds = 960 >>> 165 | 960 << -165;
      keySeedLongF = Long.reverse(2656577962823623198L);
      handlerMaskIntD = 98304 >>> 207 | 98304 << -207;
      keySeedLongA = Long.reverse(2656577962823623198L);
      keySeedLongJ = Long.reverse(2080117210520199710L);
      encryptedStringCount = (2 >>> 94 | 2 << -94) & ~0;
      keySeedLongC = Long.reverse(4035225266123964416L);
      compressEnabledFlag = (0 >>> 229 | 0 << ~229 + 1) & ~0;
      keySeedLongB = Long.reverse(2656577962823623198L);
      decryptedStringCount = Integer.reverse(268435456);
      encryptedFlagInt = Integer.reverse(0);
      handlerMaskIntB = (-1 >>> 196 | -1 << ~196 + 1) & ~0;
      keySeedLongD = Long.reverse(4035225266123964416L);
      handlerSlotIntB = Integer.reverse(Integer.MIN_VALUE);
      handlerSlotInt = Integer.reverse(1610612736);
      keySeedLongE = Long.reverse(2080117210520199710L);
      stringSlotA = Integer.reverse(0);
      compressionSeedLong = Long.reverse(2080117210520199710L);
      compressionLevel = 192 >>> 5 | 192 << ~5 + 1;
      decryptedStrings = new String[PipelineInitializer.decryptedStringCount];
      encryptedStrings = new String[PipelineInitializer.encryptedStringCount];
      initStrings();
   }

   final ServerConnector serverContext;
   private static long keySeedLongB;
   private static long compressionSeedLong;
   private static long keySeedLongA;
   private static int readTimeoutSeconds;
   private static int handlerSlotIntC;
   private static long keySeedLongK;
   private static int handlerMaskIntB;
   private static int compressEnabledFlag;
   private static int encryptedStringCount;
   private static int handlerFlagInt;
   private static long keySeedLongI;
   private static int handlerSlotIntB;
   private static long keySeedLongJ;
   private static long keySeedLongG;
   private static int stringSlotA;
   private static int compressionLevel;
   private static long keySeedLongC;
   private static long keySeedLongD;
   private static long keySeedLongE;
   private static long keySeedLongF;
   private static int encryptedFlagInt;
   private static long keySeedLongH;
   private static int handlerMaskInt;
   private static int handlerMaskIntD;
   private static int decryptedStringCount;
   private static int decodeSeedInt;
   private static int handlerSlotInt;
   private static int handlerMaskIntC;


   // Looked up by name from the call-site bootstrap; decodes and caches one string per slot.
   private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      long keyLong = seed ^ 0x1cL ^ 0xfa306c6029c2c128L;
      if (decryptedStrings[index] == null) {
         Cipher cipher;
         SecretKeyFactory keyFactory;
         try {
            cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         } catch (Exception e) {
            throw new RuntimeException(StringDecoderG.decrypt("", (byte)107, 66));
         }

         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)((int)(keyLong >>> 56));

         for(int i = 1; i < 8; ++i) {
            keyBytes[i] = (byte)((int)(keyLong << i * 8 >>> 56));
         }

         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
      }

      return decryptedStrings[index];
   }

   public void initChannel(@Nonnull Channel channel) {
      PluginContext2 context = new PluginContext2(this.serverContext);
      ChannelPipeline pipeline = channel.pipeline();
      String name = decryptSite7(stringSlotA, keySeedLongB ^ keySeedLongK);
      ReadTimeoutHandler timeoutHandler = new ReadTimeoutHandler(readTimeoutSeconds);
      pipeline = pipeline.addLast(name, timeoutHandler);
      name = decryptSite6(handlerSlotIntB, keySeedLongE);
      FrameDecoder frameDecoder = new FrameDecoder();
      pipeline = pipeline.addLast(name, frameDecoder);
      name = decryptSite5(handlerSlotIntC & handlerMaskIntB, keySeedLongI);
      ZlibDecoder zlibDecoder = this.serverContext.createZlibDecoder();
      pipeline = pipeline.addLast(name, zlibDecoder);
      name = decryptSite4(handlerMaskIntD, keySeedLongA ^ keySeedLongD);
      boolean packetFlag = encryptedFlagInt != 0;

      PacketDecoder packetDecoder = new PacketDecoder(context, packetFlag);
      pipeline = pipeline.addLast(name, packetDecoder);
      name = decryptSite3(handlerFlagInt, keySeedLongJ);
      pipeline = pipeline.addLast(name, context);
      name = decryptSite2(decodeSeedInt, keySeedLongH ^ keySeedLongC);
      VarIntLengthEncoder lengthEncoder = VarIntLengthEncoder.INSTANCE;
      pipeline = pipeline.addLast(name, lengthEncoder);
      name = decryptSite1(handlerSlotInt & handlerMaskInt, compressionSeedLong);
      ZlibEncoder zlibEncoder = new JdkZlibEncoder(ZlibWrapper.ZLIB, compressionLevel);
      pipeline = pipeline.addLast(name, zlibEncoder);
      name = decryptSite0(handlerMaskIntC, keySeedLongF ^ keySeedLongG);
      boolean codecFlag = compressEnabledFlag != 0;

      FrameCodec frameCodec = new FrameCodec(context, codecFlag);
      pipeline.addLast(name, frameCodec);
   }

   private static void initStrings() {
      try {
         desKeyLong = 8666574953353607972L;
         long keyLong = desKeyLong ^ 0xfa306c6029c2c128L;
         Cipher cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)((int)(keyLong >>> 56));

         for(int i = 1; i < 8; ++i) {
            keyBytes[i] = (byte)((int)(keyLong << i * 8 >>> 56));
         }

         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         // Only the first pass runs, so only the first table is loaded.
         int passes = 1;
         for(int pass = 0; pass < passes; ++pass) {
            switch(pass) {
               case 0:
                  encryptedStrings[0] = StringCipherG2.decode("", (byte)18, 65);
                  encryptedStrings[1] = StringCipherD.unscramble("", (byte)18, 68);
                  encryptedStrings[2] = StringCipherI.unmask("", (byte)18, 67);
                  encryptedStrings[3] = StringCipherD.decode("", (byte)18, 65);
                  encryptedStrings[4] = StringCipherA2.unscramble("", (byte)18, 68);
                  encryptedStrings[5] = ErrorMessageDecoder2.unmask("", (byte)18, 67);
                  encryptedStrings[6] = StringCipherH.decrypt("", (byte)18, 66);
                  encryptedStrings[7] = StringCipherC.decrypt("", (byte)18, 66);
                  break;
               case 1:
                  encryptedStrings[0] = StringCipherC2.decrypt("", (byte)18, 66);
                  encryptedStrings[1] = MenuTextDecoder.decode("", (byte)18, 65);
                  encryptedStrings[2] = StringCipherG2.unscramble("", (byte)18, 68);
                  encryptedStrings[3] = MessageCipher.unmask("", (byte)18, 67);
                  encryptedStrings[4] = StringDecryptorL.unscramble("", (byte)18, 68);
                  encryptedStrings[5] = DecryptErrorHelper.resolve("", (byte)18, 69);
                  encryptedStrings[6] = DecryptErrorHelper.decrypt("", (byte)18, 66);
                  encryptedStrings[7] = ErrorMessageDecoder1.resolve("", (byte)18, 69);
                  break;
               case 2:
                  encryptedStrings[0] = StringCipherL.resolve("", (byte)18, 69);
                  break;
               case 4:
                  encryptedStrings[0] = ChatTextDecoder.resolve("", (byte)18, 69);
                  break;
               default:
                  break;
            }
         }
      } catch (Throwable thrown) {
         throw rethrowUnchecked(thrown);
      }
   }

   private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
      try {
         byte methodNameChar = 97;
         return new MutableCallSite(lookup.findStatic(PipelineInitializer.class, new String(new byte[]{methodNameChar}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringCipherG2.reveal("", (byte)63, 70), PipelineInitializer.class.getClassLoader())).asType(type));
      } catch (Exception e) {
         String prefix = MethodDescriptorDecoder.unscramble("", (byte)63, 68);
         StringBuilder message = new StringBuilder(prefix);
         message.append(name);
         message.append(StringCipherB.unscramble("", (byte)63, 68));
         message.append(type.toString());
         throw new RuntimeException(message.toString(), e);
      }
   }

   PipelineInitializer(ServerConnector serverConnector) {
      this.serverContext = serverConnector;
   }

   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable throwable) throws T {
      throw (T)throwable;
   }

   private static String decryptSite0(int index, long seed) {
      PipelineInitializer.PipelineInitializerPlus linked = PipelineInitializer.PipelineInitializerPlus.cells.get(0);
      if (linked == null) {
         try {
            linked = PipelineInitializer.PipelineInitializerPlus.keep(0, PipelineInitializer.PipelineInitializerPlus.site(bootstrapHandle(), MethodHandles.lookup(), "", stringMethodType()), null);
         } catch (LinkageError error) {
            linked = PipelineInitializer.PipelineInitializerPlus.keep(0, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable thrown) {
         throw PipelineInitializer.PipelineInitializerPlus.pass(thrown);
      }
   }

   private static MethodHandle bootstrapHandle() {
      PipelineInitializer.PipelineInitializerPlus linked = PipelineInitializer.PipelineInitializerPlus.cells.get(1);
      if (linked == null) {
         try {
            linked = PipelineInitializer.PipelineInitializerPlus.keep(1, MethodHandles.lookup().findStatic(PipelineInitializer.class, "", bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            linked = PipelineInitializer.PipelineInitializerPlus.keep(1, null, PipelineInitializer.PipelineInitializerPlus.failure(error));
         } catch (LinkageError error) {
            linked = PipelineInitializer.PipelineInitializerPlus.keep(1, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType bootstrapType() {
      Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(Object.class, parameters);
   }

   private static MethodType stringMethodType() {
      Class<?>[] parameters = new Class<?>[]{Integer.TYPE, Long.TYPE};
      return MethodType.methodType(String.class, parameters);
   }

   private static String decryptSite1(int index, long seed) {
      PipelineInitializer.PipelineInitializerPlus linked = PipelineInitializer.PipelineInitializerPlus.cells.get(2);
      if (linked == null) {
         try {
            linked = PipelineInitializer.PipelineInitializerPlus.keep(2, PipelineInitializer.PipelineInitializerPlus.site(bootstrapHandle(), MethodHandles.lookup(), "", stringMethodType()), null);
         } catch (LinkageError error) {
            linked = PipelineInitializer.PipelineInitializerPlus.keep(2, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable thrown) {
         throw PipelineInitializer.PipelineInitializerPlus.pass(thrown);
      }
   }

   private static String decryptSite2(int index, long seed) {
      PipelineInitializer.PipelineInitializerPlus linked = PipelineInitializer.PipelineInitializerPlus.cells.get(3);
      if (linked == null) {
         try {
            linked = PipelineInitializer.PipelineInitializerPlus.keep(3, PipelineInitializer.PipelineInitializerPlus.site(bootstrapHandle(), MethodHandles.lookup(), "", stringMethodType()), null);
         } catch (LinkageError error) {
            linked = PipelineInitializer.PipelineInitializerPlus.keep(3, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable thrown) {
         throw PipelineInitializer.PipelineInitializerPlus.pass(thrown);
      }
   }

   private static String decryptSite3(int index, long seed) {
      PipelineInitializer.PipelineInitializerPlus linked = PipelineInitializer.PipelineInitializerPlus.cells.get(4);
      if (linked == null) {
         try {
            linked = PipelineInitializer.PipelineInitializerPlus.keep(4, PipelineInitializer.PipelineInitializerPlus.site(bootstrapHandle(), MethodHandles.lookup(), "", stringMethodType()), null);
         } catch (LinkageError error) {
            linked = PipelineInitializer.PipelineInitializerPlus.keep(4, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable thrown) {
         throw PipelineInitializer.PipelineInitializerPlus.pass(thrown);
      }
   }

   private static String decryptSite4(int index, long seed) {
      PipelineInitializer.PipelineInitializerPlus linked = PipelineInitializer.PipelineInitializerPlus.cells.get(5);
      if (linked == null) {
         try {
            linked = PipelineInitializer.PipelineInitializerPlus.keep(5, PipelineInitializer.PipelineInitializerPlus.site(bootstrapHandle(), MethodHandles.lookup(), "", stringMethodType()), null);
         } catch (LinkageError error) {
            linked = PipelineInitializer.PipelineInitializerPlus.keep(5, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable thrown) {
         throw PipelineInitializer.PipelineInitializerPlus.pass(thrown);
      }
   }

   private static String decryptSite5(int index, long seed) {
      PipelineInitializer.PipelineInitializerPlus linked = PipelineInitializer.PipelineInitializerPlus.cells.get(6);
      if (linked == null) {
         try {
            linked = PipelineInitializer.PipelineInitializerPlus.keep(6, PipelineInitializer.PipelineInitializerPlus.site(bootstrapHandle(), MethodHandles.lookup(), "", stringMethodType()), null);
         } catch (LinkageError error) {
            linked = PipelineInitializer.PipelineInitializerPlus.keep(6, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable thrown) {
         throw PipelineInitializer.PipelineInitializerPlus.pass(thrown);
      }
   }

   private static String decryptSite6(int index, long seed) {
      PipelineInitializer.PipelineInitializerPlus linked = PipelineInitializer.PipelineInitializerPlus.cells.get(7);
      if (linked == null) {
         try {
            linked = PipelineInitializer.PipelineInitializerPlus.keep(7, PipelineInitializer.PipelineInitializerPlus.site(bootstrapHandle(), MethodHandles.lookup(), "", stringMethodType()), null);
         } catch (LinkageError error) {
            linked = PipelineInitializer.PipelineInitializerPlus.keep(7, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable thrown) {
         throw PipelineInitializer.PipelineInitializerPlus.pass(thrown);
      }
   }

   private static String decryptSite7(int index, long seed) {
      PipelineInitializer.PipelineInitializerPlus linked = PipelineInitializer.PipelineInitializerPlus.cells.get(8);
      if (linked == null) {
         try {
            linked = PipelineInitializer.PipelineInitializerPlus.keep(8, PipelineInitializer.PipelineInitializerPlus.site(bootstrapHandle(), MethodHandles.lookup(), "", stringMethodType()), null);
         } catch (LinkageError error) {
            linked = PipelineInitializer.PipelineInitializerPlus.keep(8, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable thrown) {
         throw PipelineInitializer.PipelineInitializerPlus.pass(thrown);
      }
   }

   private static final class PipelineInitializerPlus {

      static final AtomicReferenceArray<PipelineInitializer.PipelineInitializerPlus> cells = new AtomicReferenceArray<>(9);
      final Object value;
      final LinkageError error;


      static PipelineInitializer.PipelineInitializerPlus keep(int index, Object value, LinkageError error) {
         cells.compareAndSet(index, null, new PipelineInitializer.PipelineInitializerPlus(value, error));
         return cells.get(index);
      }

      Object get() {
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      static Object site(MethodHandle bootstrap, Object ... arguments) {
         try {
            Object made = bootstrap.invokeWithArguments(arguments);

            if (!(made instanceof CallSite)) {
               throw new ClassCastException();
            }

            if (((CallSite)made).getTarget().type().equals(arguments[2])) {
               return made;
            } else {
               throw new WrongMethodTypeException();
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static Object constant(MethodHandle bootstrap, Object ... arguments) {
         try {
            if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
               return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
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
         if (thrown.getCause() instanceof LinkageError) {
            return (LinkageError)thrown.getCause();
         } else {
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
               error = new IllegalAccessError(thrown.getMessage());
            }

            if (thrown instanceof NoSuchMethodException) {
               error = new NoSuchMethodError(thrown.getMessage());
            }

            if (thrown instanceof NoSuchFieldException) {
               error = new NoSuchFieldError(thrown.getMessage());
            }

            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
         }
      }

      @SuppressWarnings("unchecked")
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T)thrown;
      }

      PipelineInitializerPlus(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

   }
}
