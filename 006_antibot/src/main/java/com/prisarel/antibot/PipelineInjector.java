package com.prisarel.antibot;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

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

class PipelineInjector extends ChannelInboundHandlerAdapter {

   final AntiBotPlugin4 plugin;
   private static String[] encryptedStrings;
   private static long cipherKey;
   private static int encryptedCount;
   private static int siteIndex = Integer.reverse(0);
   private static int decryptedCount;
   private static long siteSalt = Long.reverse(-7439009762961369208L);
   private static String[] decryptedStrings;

   static {
      decryptedCount = Integer.reverse(Integer.MIN_VALUE);
      encryptedCount = Integer.reverse(Integer.MIN_VALUE);
      decryptedStrings = new String[decryptedCount];
      encryptedStrings = new String[encryptedCount];
      initStrings();
   }

   public void channelActive(ChannelHandlerContext ctx) {
      ctx.pipeline().addAfter(this.plugin.handlerName, callSite(siteIndex, siteSalt), PipelineHandler.INSTANCE);
      ctx.pipeline().remove(this);
   }

   // Looked up by name from the bootstrap method; decrypts and caches a string on first use.
   private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      long key = seed ^ 0x64L ^ 0x2d295b0715f056a9L;
      if (decryptedStrings[index] == null) {
         Cipher cipher;
         SecretKeyFactory keyFactory;
         try {
            cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         } catch (Exception e) {
            throw new RuntimeException(DecoderTen.C("", (byte)57, 67));
         }

         // Key bytes are the seed's bytes, most significant first.
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)((int)(key >>> 56));
         for (int i = 1; i < 8; i++) {
            keyBytes[i] = (byte)((int)(key << i * 8 >>> 56));
         }

         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
      }

      return decryptedStrings[index];
   }

   private static Object c(MethodHandles.Lookup bsmLookup, String bsmName, MethodType bsmType) {
      try {
         return new MutableCallSite(bsmLookup.findStatic(PipelineInjector.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderSeven.B("", (byte)123, 66), PipelineInjector.class.getClassLoader())).asType(bsmType));
      } catch (Exception e) {
         throw new RuntimeException(StringDecoderSeven.C("", (byte)123, 67) + bsmName + StringDecoderC2.A("", (byte)123, 65) + bsmType.toString(), e);
      }
   }

   PipelineInjector(AntiBotPlugin4 plugin) {
      this.plugin = plugin;
   }

   private static void initStrings() {
      try {
         cipherKey = 1290950333453484925L;
         long key = cipherKey ^ 0x2d295b0715f056a9L;
         Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)((int)(key >>> 56));
         for (int i = 1; i < 8; i++) {
            keyBytes[i] = (byte)((int)(key << i * 8 >>> 56));
         }

         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         int count = 1;
         for (int slot = 0; slot < count; slot++) {
            switch (slot) {
               case 0:
                  encryptedStrings[0] = StringDecoderD.F("", (byte)16, 70);
                  break;
               case 1:
                  encryptedStrings[0] = CaptchaStringDecoder.D("", (byte)16, 68);
                  break;
               case 2:
                  encryptedStrings[0] = StringCipherG.F("", (byte)16, 70);
                  break;
               case 4:
                  encryptedStrings[0] = StringDecoderE2.B("", (byte)16, 66);
                  break;
               default:
                  break;
            }
         }
      } catch (Throwable t) {
         throw rethrow(t);
      }
   }

   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   private static String callSite(int index, long seed) {
      CallSiteCell cell = PipelineInjector.CallSiteCell.cells.get(0);
      if (cell == null) {
         try {
            cell = PipelineInjector.CallSiteCell.keep(
               0, CallSiteCell.site(handle(), MethodHandles.lookup(), "", decryptType()), null
            );
         } catch (LinkageError e) {
            cell = PipelineInjector.CallSiteCell.keep(0, null, e);
         }
      }

      try {
         return (String)((CallSite)cell.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable t) {
         throw CallSiteCell.pass(t);
      }
   }

   private static MethodHandle handle() {
      PipelineInjector.CallSiteCell cell = PipelineInjector.CallSiteCell.cells.get(1);
      if (cell == null) {
         try {
            cell = PipelineInjector.CallSiteCell.keep(1, MethodHandles.lookup().findStatic(PipelineInjector.class, "", bootstrapType()), null);
         } catch (ReflectiveOperationException ex) {
            cell = PipelineInjector.CallSiteCell.keep(1, null, PipelineInjector.CallSiteCell.failure(ex));
         } catch (LinkageError e) {
            cell = PipelineInjector.CallSiteCell.keep(1, null, e);
         }
      }

      return (MethodHandle)cell.get();
   }

   private static MethodType bootstrapType() {
      Class<?>[] args = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(Object.class, args);
   }

   private static MethodType decryptType() {
      Class<?>[] args = new Class[]{int.class, long.class};
      return MethodType.methodType(String.class, args);
   }

   private static final class CallSiteCell {

      static final AtomicReferenceArray<PipelineInjector.CallSiteCell> cells = new AtomicReferenceArray<>(2);
      final Object value;
      final LinkageError error;

      CallSiteCell(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static PipelineInjector.CallSiteCell keep(int index, Object value, LinkageError error) {
         cells.compareAndSet(index, null, new PipelineInjector.CallSiteCell(value, error));
         return cells.get(index);
      }

      Object get() {
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      static Object site(MethodHandle bootstrap, Object... args) {
         try {
            Object callSite = bootstrap.invokeWithArguments(args);
            if (!(callSite instanceof CallSite)) {
               throw new ClassCastException();
            } else if (!((CallSite) callSite).getTarget().type().equals(args[2])) {
               throw new WrongMethodTypeException();
            } else {
               return callSite;
            }
         } catch (Error e) {
            throw e;
         } catch (Throwable t) {
            throw new BootstrapMethodError(t);
         }
      }

      static Object constant(MethodHandle bootstrap, Object... args) {
         try {
            if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            } else {
               return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            }
         } catch (Error e) {
            throw e;
         } catch (Throwable t) {
            throw new BootstrapMethodError(t);
         }
      }

      static LinkageError failure(ReflectiveOperationException ex) {
         if (ex.getCause() instanceof LinkageError) {
            return (LinkageError) ex.getCause();
         } else {
            LinkageError error = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
               error = new IllegalAccessError(ex.getMessage());
            }

            if (ex instanceof NoSuchMethodException) {
               error = new NoSuchMethodError(ex.getMessage());
            }

            if (ex instanceof NoSuchFieldException) {
               error = new NoSuchFieldError(ex.getMessage());
            }

            error.initCause(ex.getCause() == null ? ex : ex.getCause());
            return error;
         }
      }

      static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
         throw (T) t;
      }
   }
}
