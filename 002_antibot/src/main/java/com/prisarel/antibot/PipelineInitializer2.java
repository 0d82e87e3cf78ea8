package com.prisarel.antibot;

import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.handler.codec.compression.JdkZlibDecoder;
import io.netty.handler.codec.compression.JdkZlibEncoder;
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

class PipelineInitializer2 extends ChannelInitializer<Channel> {

   private static long decryptKeySeed;
   private static int readTimeoutSeconds = 30;
   private static int zlibLevel = 6;
   private static int siteMask = -1;
   private static int siteIdA = 0;
   private static int siteIdB = 1;
   private static int siteIdC = 2;
   private static int siteIdD = 3;
   private static int siteIdE = 4;
   private static int siteIdF = 5;
   private static int siteIdG = 6;
   private static int siteIdH = 7;
   private static long keySeedA = Long.reverse(420925938303101069L);
   private static long keySeedB = Long.reverse(420925938303101069L);
   private static long keySeedC = Long.reverse(420925938303101069L);
   private static long keySeedD = Long.reverse(420925938303101069L);
   private static int ownerFlag = 0;
   private static int verboseFlag = 0;
   private static long keyMaskA = Long.reverse(-6208372713186269043L);
   private static long keyMaskB = Long.reverse(-6052837899185946624L);
   private static long keyMaskC = Long.reverse(-6208372713186269043L);
   private static long keyMaskD = Long.reverse(-6052837899185946624L);
   private static long keyMaskE = Long.reverse(-6208372713186269043L);
   private static long keyMaskF = Long.reverse(-6052837899185946624L);
   private static long keyMaskG = Long.reverse(-6208372713186269043L);
   private static long keyMaskH = Long.reverse(-6052837899185946624L);
   private static int encodedCount = 8;
   private static int decodedCount = 8;
   private static String[] encodedStrings = new String[encodedCount];
   private static String[] decodedStrings = new String[decodedCount];

   // Fills the encoded string table once all fields above are set.
   static {
      initStrings();
   }


   PipelineInitializer2(ConnectionChecker connectionChecker) {
      this.connectionChecker = connectionChecker;
   }

   public void initChannel(@Nonnull Channel channel) {
      ConnectionHandler connectionHandler = new ConnectionHandler(this.connectionChecker);
      ChannelPipeline pipeline = channel.pipeline();
      pipeline.addLast(decryptSite7(siteIdA, keyMaskA ^ keyMaskB), new ReadTimeoutHandler(readTimeoutSeconds)).
              addLast(decryptSite6(siteIdB, keySeedA), new VarIntFrameDecoder()).
              addLast(decryptSite5(siteIdC, keyMaskC ^ keyMaskD), new JdkZlibDecoder(ZlibWrapper.ZLIB)).
              addLast(decryptSite4(siteIdD, keyMaskE ^ keyMaskF), new FrameDecoder(connectionHandler, ownerFlag != 0)).
              addLast(decryptSite3(siteIdE, keyMaskG ^ keyMaskH), connectionHandler).
              addLast(decryptSite2(siteIdF, keySeedB), VarIntLengthEncoder.INSTANCE).
              addLast(decryptSite1(siteIdG, keySeedC), new JdkZlibEncoder(ZlibWrapper.ZLIB, zlibLevel)).
              addLast(decryptSite0(siteIdH & siteMask, keySeedD), new ProtocolHandler(connectionHandler, verboseFlag != 0));
   }

   final ConnectionChecker connectionChecker;

   // Looked up by name from bootstrapMutableSite; decodes and caches one string of the table.
   private static String a(int key, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      int index = key;
      long seedValue = seed ^ 0x35L ^ 0x554821247dfb6692L;
      if (decodedStrings[index] == null) {
         Cipher cipher;
         SecretKeyFactory keyFactory;
         try {
            cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         } catch (Exception e) {
            throw new RuntimeException(StringDecoderC2.decrypt("", (byte) 55, 69));
         }

         // Splits the seed into an 8-byte key, most significant byte first.
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte) (int)(seedValue >>> 56);
         for (int i = 1, keyLength = 8; i < keyLength; i += 1) {
            keyBytes[i] = (byte) (int)(seedValue << i * 8 >>> 56);
         }
         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
      }

      return decodedStrings[index];
   }

   private static Object bootstrapMutableSite(MethodHandles.Lookup lookup, String name, MethodType type) {
      try {
         return new MutableCallSite(lookup.findStatic(PipelineInitializer2.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(ConfigStrings.decrypt("", (byte) 33, 69), PipelineInitializer2.class.getClassLoader())).asType(type));
      } catch (Exception e) {
         throw new RuntimeException(StringDecoderTwo.decode("", (byte) 33, 67) + name + StringDecoderTwo.reveal("", (byte) 33, 70) + type.toString(), e);
      }
   }

   private static void initStrings() {
      try {
         decryptKeySeed = -5685879584542233707L;
         long decryptKey = decryptKeySeed ^ 0x554821247dfb6692L;
         Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte) (int)(decryptKey >>> 56);
         for (int j = 1, keyLength = 8; j < keyLength; j += 1) {
            keyBytes[j] = (byte) (int)(decryptKey << j * 8 >>> 56);
         }
         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         for (int i = 0, loopEnd = 1; i < loopEnd; i += 1) {
            switch (i) {
               case 0:
                  encodedStrings[0] = StringDecoderG2.unscramble("", (byte) 48, 66);
                  encodedStrings[1] = StringDecoderC.decode("", (byte) 48, 67);
                  encodedStrings[2] = StringDecoder04.reveal("", (byte) 48, 70);
                  encodedStrings[3] = StringDecoderF.decode("", (byte) 48, 67);
                  encodedStrings[4] = StringDecoderA2.decode("", (byte) 48, 67);
                  encodedStrings[5] = AlgorithmStrings.decode("", (byte) 48, 67);
                  encodedStrings[6] = StringDecoderC.decipher("", (byte) 48, 68);
                  encodedStrings[7] = ConfigStrings.unscramble("", (byte) 48, 66);
                  break;
               case 1:
                  encodedStrings[0] = BlockDecryptor.decrypt("", (byte) 48, 69);
                  encodedStrings[1] = StringDecoderC.reveal("", (byte) 48, 70);
                  encodedStrings[2] = ErrorStrings.decipher("", (byte) 48, 68);
                  encodedStrings[3] = StringDecoderTwo.decipher("", (byte) 48, 68);
                  encodedStrings[4] = StringDecoderG2.unmask("", (byte) 48, 65);
                  encodedStrings[5] = StringDecoderE3.unmask("", (byte) 48, 65);
                  encodedStrings[6] = StringDecoder04.decode("", (byte) 48, 67);
                  encodedStrings[7] = StringDecoderK.reveal("", (byte) 48, 70);
                  break;
               case 2:
                  encodedStrings[0] = StringDecoderTwo.decrypt("", (byte) 48, 69);
                  break;
               case 4:
                  encodedStrings[0] = MessageDecoder.decipher("", (byte) 48, 68);
                  break;
               default:
                  break;
            }
         }
      } catch (Throwable $ex) {
         throw rethrow($ex);
      }
   }

   private static <T extends Throwable> RuntimeException rethrow(Throwable cause) throws T {
      throw (T)cause;
   }

   private static String decryptSite0(int key, long seed) {
      final CallSiteLinkage localLinkage = CallSiteLinkage.cells.get(0);
      if (localLinkage == null) {
         CallSiteLinkage loaded = null;
         try {
            loaded = CallSiteLinkage.keep(0, CallSiteLinkage.site(PipelineInitializer2.bootstrapHandle(), MethodHandles.lookup(), new String(new byte[]{}, StandardCharsets.UTF_8), PipelineInitializer2.decryptType()), null);
         } catch (LinkageError e) {
            loaded = CallSiteLinkage.keep(0, null, e);
         }
         try {
            MethodHandle target = ((CallSite) loaded.get()).getTarget();
            return (String) target.invokeExact(key, seed);
         } catch (Throwable $ex) {
            throw CallSiteLinkage.pass($ex);
         }
      } else {
         try {
            return (String) ((CallSite) localLinkage.get()).getTarget().invokeExact(key, seed);
         } catch (Throwable $ex) {
            throw CallSiteLinkage.pass($ex);
         }
      }
   }

   private static MethodHandle bootstrapHandle() {
      CallSiteLinkage localLinkage = CallSiteLinkage.cells.get(1);
      if (localLinkage == null) {
         CallSiteLinkage loaded = null;
         try {
            loaded = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(PipelineInitializer2.class, new String(new byte[]{}, StandardCharsets.UTF_8), PipelineInitializer2.bootstrapType()), null);
         } catch (ReflectiveOperationException e) {
            loaded = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(e));
         } catch (LinkageError e) {
            loaded = CallSiteLinkage.keep(1, null, e);
         }
         return (MethodHandle) loaded.get();
      } else {
         return (MethodHandle) localLinkage.get();
      }
   }

   // Caches one linked call site (or its linkage error) per slot.
   private static final class CallSiteLinkage {

      static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(9);

      final Object value;
      final LinkageError error;

      CallSiteLinkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static CallSiteLinkage keep(int index, Object value, LinkageError error) {
         cells.compareAndSet(index, null, new CallSiteLinkage(value, error));
         return cells.get(index);
      }

      Object get() {
         if (error != null) {
            throw error;
         }
         return value;
      }

      static Object site(MethodHandle handle, Object... args) {
         try {
            Object linkedValue = handle.invokeWithArguments(args);
            if (!(linkedValue instanceof CallSite)) throw new ClassCastException();
            if (!((CallSite) linkedValue).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
            return linkedValue;
         } catch (Error e) {
            throw e;
         } catch (Throwable e) {
            throw new BootstrapMethodError(e);
         }
      }

      static Object constant(MethodHandle handle, Object... args) {
         try {
            if (handle.type().parameterCount() >= 2 && handle.type().parameterType(0) == MethodHandles.Lookup.class) {
               return MethodHandles.identity((Class<Object>) args[2]).invoke(handle.invokeWithArguments(args));
            }
            throw new BootstrapMethodError();
         } catch (Error e) {
            throw e;
         } catch (Throwable e) {
            throw new BootstrapMethodError(e);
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

      static <T extends Throwable> RuntimeException pass(Throwable e) throws T {
         throw (T) e;
      }
   }

   private static MethodType bootstrapType() {
      return MethodType.methodType(Object.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class});
   }

   private static MethodType decryptType() {
      return MethodType.methodType(String.class, new Class[]{int.class, long.class});
   }

   private static String decryptSite1(int key, long seed) {
      final CallSiteLinkage localLinkage = CallSiteLinkage.cells.get(2);
      if (localLinkage == null) {
         CallSiteLinkage loaded = null;
         try {
            loaded = CallSiteLinkage.keep(2, CallSiteLinkage.site(PipelineInitializer2.bootstrapHandle(), MethodHandles.lookup(), new String(new byte[]{}, StandardCharsets.UTF_8), PipelineInitializer2.decryptType()), null);
         } catch (LinkageError e) {
            loaded = CallSiteLinkage.keep(2, null, e);
         }
         try {
            MethodHandle target = ((CallSite) loaded.get()).getTarget();
            return (String) target.invokeExact(key, seed);
         } catch (Throwable $ex) {
            throw CallSiteLinkage.pass($ex);
         }
      } else {
         try {
            return (String) ((CallSite) localLinkage.get()).getTarget().invokeExact(key, seed);
         } catch (Throwable $ex) {
            throw CallSiteLinkage.pass($ex);
         }
      }
   }

   private static String decryptSite2(int key, long seed) {
      final CallSiteLinkage localLinkage = CallSiteLinkage.cells.get(3);
      if (localLinkage == null) {
         CallSiteLinkage loaded = null;
         try {
            loaded = CallSiteLinkage.keep(3, CallSiteLinkage.site(PipelineInitializer2.bootstrapHandle(), MethodHandles.lookup(), new String(new byte[]{}, StandardCharsets.UTF_8), PipelineInitializer2.decryptType()), null);
         } catch (LinkageError e) {
            loaded = CallSiteLinkage.keep(3, null, e);
         }
         try {
            MethodHandle target = ((CallSite) loaded.get()).getTarget();
            return (String) target.invokeExact(key, seed);
         } catch (Throwable $ex) {
            throw CallSiteLinkage.pass($ex);
         }
      } else {
         try {
            return (String) ((CallSite) localLinkage.get()).getTarget().invokeExact(key, seed);
         } catch (Throwable $ex) {
            throw CallSiteLinkage.pass($ex);
         }
      }
   }

   private static String decryptSite3(int key, long seed) {
      final CallSiteLinkage localLinkage = CallSiteLinkage.cells.get(4);
      if (localLinkage == null) {
         CallSiteLinkage loaded = null;
         try {
            loaded = CallSiteLinkage.keep(4, CallSiteLinkage.site(PipelineInitializer2.bootstrapHandle(), MethodHandles.lookup(), new String(new byte[]{}, StandardCharsets.UTF_8), PipelineInitializer2.decryptType()), null);
         } catch (LinkageError e) {
            loaded = CallSiteLinkage.keep(4, null, e);
         }
         try {
            MethodHandle target = ((CallSite) loaded.get()).getTarget();
            return (String) target.invokeExact(key, seed);
         } catch (Throwable $ex) {
            throw CallSiteLinkage.pass($ex);
         }
      } else {
         try {
            return (String) ((CallSite) localLinkage.get()).getTarget().invokeExact(key, seed);
         } catch (Throwable $ex) {
            throw CallSiteLinkage.pass($ex);
         }
      }
   }

   private static String decryptSite4(int key, long seed) {
      final CallSiteLinkage localLinkage = CallSiteLinkage.cells.get(5);
      if (localLinkage == null) {
         CallSiteLinkage loaded = null;
         try {
            loaded = CallSiteLinkage.keep(5, CallSiteLinkage.site(PipelineInitializer2.bootstrapHandle(), MethodHandles.lookup(), new String(new byte[]{}, StandardCharsets.UTF_8), PipelineInitializer2.decryptType()), null);
         } catch (LinkageError e) {
            loaded = CallSiteLinkage.keep(5, null, e);
         }
         try {
            MethodHandle target = ((CallSite) loaded.get()).getTarget();
            return (String) target.invokeExact(key, seed);
         } catch (Throwable $ex) {
            throw CallSiteLinkage.pass($ex);
         }
      } else {
         try {
            return (String) ((CallSite) localLinkage.get()).getTarget().invokeExact(key, seed);
         } catch (Throwable $ex) {
            throw CallSiteLinkage.pass($ex);
         }
      }
   }

   private static String decryptSite5(int key, long seed) {
      final CallSiteLinkage localLinkage = CallSiteLinkage.cells.get(6);
      if (localLinkage == null) {
         CallSiteLinkage loaded = null;
         try {
            loaded = CallSiteLinkage.keep(6, CallSiteLinkage.site(PipelineInitializer2.bootstrapHandle(), MethodHandles.lookup(), new String(new byte[]{}, StandardCharsets.UTF_8), PipelineInitializer2.decryptType()), null);
         } catch (LinkageError e) {
            loaded = CallSiteLinkage.keep(6, null, e);
         }
         try {
            MethodHandle target = ((CallSite) loaded.get()).getTarget();
            return (String) target.invokeExact(key, seed);
         } catch (Throwable $ex) {
            throw CallSiteLinkage.pass($ex);
         }
      } else {
         try {
            return (String) ((CallSite) localLinkage.get()).getTarget().invokeExact(key, seed);
         } catch (Throwable $ex) {
            throw CallSiteLinkage.pass($ex);
         }
      }
   }

   private static String decryptSite6(int key, long seed) {
      final CallSiteLinkage localLinkage = CallSiteLinkage.cells.get(7);
      if (localLinkage == null) {
         CallSiteLinkage loaded = null;
         try {
            loaded = CallSiteLinkage.keep(7, CallSiteLinkage.site(PipelineInitializer2.bootstrapHandle(), MethodHandles.lookup(), new String(new byte[]{}, StandardCharsets.UTF_8), PipelineInitializer2.decryptType()), null);
         } catch (LinkageError e) {
            loaded = CallSiteLinkage.keep(7, null, e);
         }
         try {
            MethodHandle target = ((CallSite) loaded.get()).getTarget();
            return (String) target.invokeExact(key, seed);
         } catch (Throwable $ex) {
            throw CallSiteLinkage.pass($ex);
         }
      } else {
         try {
            return (String) ((CallSite) localLinkage.get()).getTarget().invokeExact(key, seed);
         } catch (Throwable $ex) {
            throw CallSiteLinkage.pass($ex);
         }
      }
   }

   private static String decryptSite7(int key, long seed) {
      final CallSiteLinkage localLinkage = CallSiteLinkage.cells.get(8);
      if (localLinkage == null) {
         CallSiteLinkage loaded = null;
         try {
            loaded = CallSiteLinkage.keep(8, CallSiteLinkage.site(PipelineInitializer2.bootstrapHandle(), MethodHandles.lookup(), new String(new byte[]{}, StandardCharsets.UTF_8), PipelineInitializer2.decryptType()), null);
         } catch (LinkageError e) {
            loaded = CallSiteLinkage.keep(8, null, e);
         }
         try {
            MethodHandle target = ((CallSite) loaded.get()).getTarget();
            return (String) target.invokeExact(key, seed);
         } catch (Throwable $ex) {
            throw CallSiteLinkage.pass($ex);
         }
      } else {
         try {
            return (String) ((CallSite) localLinkage.get()).getTarget().invokeExact(key, seed);
         } catch (Throwable $ex) {
            throw CallSiteLinkage.pass($ex);
         }
      }
   }
}
