package com.prisarel.antibot;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.ChannelPromise;

import java.lang.invoke.MethodHandles;

@ChannelHandler.Sharable
public class OutboundUnwrapHandler extends ChannelOutboundHandlerAdapter {

   public static final OutboundUnwrapHandler INSTANCE = new OutboundUnwrapHandler();

   @Override
   public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {
      if (msg instanceof VarIntSerializable) {
         msg = ((VarIntSerializable) msg).encode();
      }
      super.write(ctx, msg, promise);
   }



   private static int cacheSize = Integer.reverse(Integer.MIN_VALUE);
   private static String[] decoded = new String[cacheSize];
   private static int valueIndex = (0 >>> 189 | 0 << -189) & ~0;
   private static String[] encoded;
   private static int encodedSize = Integer.reverse(Integer.MIN_VALUE);
   private static long seedPart = Long.reverse(4421237737542519233L);
   private static long seedMask = Long.reverse(-8070450532247928832L);
   private static long initSeed;
   // fills the table of encrypted strings
   static {
      encoded = new String[encodedSize];
      try {
         initSeed = -8966557232507987268L;
         long key = initSeed ^ 0xd7a0901d909eec09L;
         javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance(new String(new byte[] { }, java.nio.charset.StandardCharsets.UTF_8));
         javax.crypto.SecretKeyFactory secretKeyFactory = javax.crypto.SecretKeyFactory.getInstance(new String(new byte[] { }, java.nio.charset.StandardCharsets.UTF_8));
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte) (key >>> 56);
         for (int i = 1; i < 8; i++) {
            keyBytes[i] = (byte) (key << (i * 8) >>> 56);
         }
         cipher.init(javax.crypto.Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(new javax.crypto.spec.DESKeySpec(keyBytes)), new javax.crypto.spec.IvParameterSpec(new byte[8]));
         int count = 1;
         for (int i = 0; i < count; i++)
            switch (i) {
               case 0:
                  encoded[0] = StringPool.decode( "", (byte) 2, 68);
                  break;
               case 1:
                  encoded[0] = StringBank.decode( "", (byte) 2, 66);
                  break;
               case 2:
                  encoded[0] = StringStore.decode( "", (byte) 2, 65);
                  break;
               case 4:
                  encoded[0] = StringVault.decode( "", (byte) 2, 67);
                  break;
            }
      } catch (Throwable t) {
         throw rethrow(t);
      }
   }
   private static <T extends Throwable> RuntimeException rethrow(Throwable e) throws T {
      throw (T) e;
   }
   private static Object bootstrap( java.lang.invoke.MethodHandles.Lookup lookup, String name, java.lang.invoke.MethodType type) {
      try {
         return new java.lang.invoke.MutableCallSite(
               lookup.findStatic( OutboundUnwrapHandler.class, new String(new byte[] { 97 }, java.nio.charset.StandardCharsets.UTF_8), java.lang.invoke.MethodType.fromMethodDescriptorString( DescriptorStrings.decode( "",(byte) 2, 69), OutboundUnwrapHandler.class.getClassLoader()))
               .asType(type));
      } catch (Exception e) {
         throw new RuntimeException(LinkMessages.decode( "",(byte) 2, 67) + name + ErrorMessages.decode( "",(byte) 2, 68) + type.toString(), e);
      }
   }
   @lombok.Generated private OutboundUnwrapHandler() {
      super();
   }

   // decrypts the string at the given index once and caches it
   private static String a( int index, long seed) throws java.security.InvalidAlgorithmParameterException, java.security.InvalidKeyException, java.security.spec.InvalidKeySpecException, javax.crypto.BadPaddingException, javax.crypto.IllegalBlockSizeException {
      long key = seed ^ 9L ^ 0xd7a0901d909eec09L;
      String string ;
      if ((string=decoded[index])==null) {
         javax.crypto.Cipher cipher;
         javax.crypto.SecretKeyFactory secretKeyFactory;
         try {
            cipher= javax.crypto.Cipher.getInstance(new String(new byte[] { }, java.nio.charset.StandardCharsets.UTF_8));
            secretKeyFactory= javax.crypto.SecretKeyFactory.getInstance(new String(new byte[] { }, java.nio.charset.StandardCharsets.UTF_8));
         } catch (Exception e) {
            throw new RuntimeException(ErrorMessages.decodeError( "",(byte)75, 70));
         }
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte) (key >>> 56);
         for (int j = 1; j < 8; j++) {
            keyBytes[j] = (byte) (key << (j * 8) >>> 56);
         }
         cipher.init(javax.crypto.Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(new javax.crypto.spec.DESKeySpec(keyBytes)), new javax.crypto.spec.IvParameterSpec(new byte[8]));
         decoded[index] = new String(cipher.doFinal(java.util.Base64.getDecoder().decode(encoded[index])), java.nio.charset.StandardCharsets.UTF_8);
         string = decoded[index];
      } else {
         string = decoded[index];
      }

      return string;
   }

   public static final String VALUE;
   static {
      VALUE = decodeLinked( valueIndex, seedPart ^ seedMask);
   }
   private static String decodeLinked(int cellIndex, long seedValue) {
      CallLinkage cell = CallLinkage.cells.get(0);
      if (cell == null) {
         try {
            java.lang.invoke.MethodHandle bootstrap = linkHandle();
            java.lang.invoke.CallSite site = (java.lang.invoke.CallSite) CallLinkage.site(bootstrap, MethodHandles.lookup(), "", decodeType());
            cell = CallLinkage.keep(0, site, null);
         }
         catch (LinkageError e) {
            cell = CallLinkage.keep(0, null, e);
         }
      }
      try {
         return (String) ((java.lang.invoke.CallSite) cell.get()).getTarget().invokeExact(cellIndex, seedValue);
      } catch (Throwable e) {
         throw CallLinkage.pass(e);
      }
   }
   private static java.lang.invoke.MethodHandle linkHandle() {
      CallLinkage lookupCell = CallLinkage.cells.get(1);
      if (lookupCell == null)
         try {
            java.lang.invoke.MethodHandle h = MethodHandles.lookup().findStatic(
               OutboundUnwrapHandler.class,
               "",
               lookupType());
            lookupCell = CallLinkage.keep(1, h, null);
         } catch (ReflectiveOperationException e) {
            lookupCell = CallLinkage.keep(1, null, CallLinkage.failure(e));
         } catch (LinkageError e) {
            lookupCell = CallLinkage.keep(1, null, e);
         }
      return (java.lang.invoke.MethodHandle) lookupCell.get();
   }

   private static java.lang.invoke.MethodType lookupType() {
      Class<?>[] parameters = new Class<?>[] { MethodHandles.Lookup.class, String.class, java.lang.invoke.MethodType.class };
      return java.lang.invoke.MethodType.methodType(Object.class, parameters);
   }

   private static java.lang.invoke.MethodType decodeType() {
      Class<?>[] parameters = new Class<?>[] { int.class, long.class };
      return java.lang.invoke.MethodType.methodType(String.class, parameters);
   }
   private static final class CallLinkage {
      static final java.util.concurrent.atomic.AtomicReferenceArray<CallLinkage> cells =
         new java.util.concurrent.atomic.AtomicReferenceArray<>(2);
      final Object value;
      final LinkageError error;
      CallLinkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }
      static CallLinkage keep(int index, Object value, LinkageError error) {
         cells.compareAndSet(index, null, new CallLinkage(value, error));
         return cells.get(index);
      }
      Object get() {
         if (error != null) throw error;
         return value;
      }
      static Object site(java.lang.invoke.MethodHandle handle, Object... args) {
         try {
            Object linked = handle.invokeWithArguments(args);
            if (!(linked instanceof java.lang.invoke.CallSite)) {
               throw new ClassCastException();
            }
            if (!((java.lang.invoke.CallSite) linked).getTarget().type().equals(args[2])) {
               throw new java.lang.invoke.WrongMethodTypeException();
            }
            return linked;
         } catch (Error error) {
            throw error;
         } catch (Throwable throwable) {
            throw new java.lang.BootstrapMethodError(throwable);
         }
      }
      static Object constant(java.lang.invoke.MethodHandle handle, Object... args) {
         try {
            if (handle.type().parameterCount() < 2 || handle.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new java.lang.BootstrapMethodError();
            }
            return MethodHandles.identity((Class<?>) args[2])
               .invoke(handle.invokeWithArguments(args));
         } catch (Error error) {
            throw error;
         } catch (Throwable throwable) {
            throw new java.lang.BootstrapMethodError(throwable);
         }
      }
      static LinkageError failure(ReflectiveOperationException error) {
         if (error.getCause() instanceof LinkageError) {
            return (LinkageError) error.getCause();
         }
         LinkageError result = new IncompatibleClassChangeError(error.getMessage());
         if (error instanceof IllegalAccessException) {
            result = new IllegalAccessError(error.getMessage());
         }
         if (error instanceof NoSuchMethodException) {
            result = new NoSuchMethodError(error.getMessage());
         }
         if (error instanceof NoSuchFieldException) {
            result = new NoSuchFieldError(error.getMessage());
         }
         result.initCause(error.getCause() == null ? error : error.getCause());
         return result;
      }
      static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
         throw (T) error;
      }
   }

}
