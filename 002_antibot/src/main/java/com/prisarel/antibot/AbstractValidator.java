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

import lombok.AllArgsConstructor;

@AllArgsConstructor
public abstract class AbstractValidator<V extends PluginFacade<?>> implements PacketChannel {
   private static int mask = 0>>>100|0<<-100;
   private static long keyA;
   private static String[] encodedStrings;
   private static long keyB;
   private static int encodedCount;
   private static int handled;
   protected final V target;
   private static int foundResult;
   private static long keyC;
   private static long keyD;
   private static int maskB;
   private static long keyE;
   private static int decodedCount;
   private static int keyF;
   private static String[] decodedStrings;
   private static int keyG;
   private static int defaultResult;

   static {
      keyA = Long.reverse(2704685271319836824L);
      maskB = Integer.reverse(-1);
      keyF = Integer.reverse(Integer.MIN_VALUE);
      keyB = Long.reverse(6884025725519657112L);
      keyE = Long.reverse(8791026472627208192L);
      keyG = Integer.reverse(1073741824);
      keyD = Long.reverse(2704685271319836824L);
      handled = Integer.reverse(Integer.MIN_VALUE);
      foundResult = 8192>>>205|8192<<-205;
      defaultResult = 0>>>134|0<<-134 & ~0;
      decodedCount = 96>>>229|96<<-229;
      encodedCount = 786432>>>114|786432<<~114+1 & ~0;
      decodedStrings = new String[decodedCount];
      encodedStrings = new String[encodedCount];
      initStrings();
   }

   // Resolved by its name "a" in bootstrap; decrypts and caches the string at the given index.
   private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      long realKey = key ^ 94L ^ 0x822375a8c8fd9f8bL;
      if (decodedStrings[index] == null) {
         Cipher decrypt;
         SecretKeyFactory factory;
         try {
            decrypt = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         } catch (Exception e) {
            throw new RuntimeException(StringDecoder.restore("", (byte)0x5B, 69));
         }
         byte[] keyData = new byte[8];
         keyData[0] = (byte) (realKey >>> 56);
         for (int i = 1; i < 8; i++) {
            keyData[i] = (byte) (realKey << (8 * i) >>> 56);
         }
         decrypt.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyData)), new IvParameterSpec(new byte[8]));
         decodedStrings[index] = new String(decrypt.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
      }
      return decodedStrings[index];
   }

   private static void initStrings() {
      try {
         keyC = 1810443035333300730L;
         long realKey = keyC ^ 0x822375a8c8fd9f8bL;
         Cipher decrypt = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         byte[] keyData = new byte[8];
         keyData[0] = (byte) (realKey >>> 56);
         for (int i = 1; i < 8; i++) {
            keyData[i] = (byte) (realKey << (8 * i) >>> 56);
         }
         decrypt.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyData)), new IvParameterSpec(new byte[8]));
         int branchIndex = 1;
         for (int i = 0; i < branchIndex; i++) {
            switch (i) {
               case 0:
                  encodedStrings[0] = TextDecoder.unmask("", (byte)0x46, 68);
                  encodedStrings[1] = HexStringDecoder.restore("", (byte)0x46, 69);
                  encodedStrings[2] = CommandTextDecoder.decode("", (byte)0x46, 65);
                  break;
               case 1:
                  encodedStrings[0] = ErrorStringDecoder.unmask("", (byte)0x46, 68);
                  encodedStrings[1] = TextUnmasker.decode("", (byte)0x46, 65);
                  encodedStrings[2] = ErrorStringDecoder.decode("", (byte)0x46, 65);
                  break;
               case 2:
                  encodedStrings[0] = ListTextDecoder.restore("", (byte)0x46, 69);
                  break;
               case 4:
                  encodedStrings[0] = ListTextDecoder.decrypt("", (byte)0x46, 66);
                  break;
            }
         }
      } catch (Throwable t) {
         throw sneakyThrow(t);
      }
   }

   private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType methodType) {
      try {
         return new MutableCallSite(lookup.findStatic(AbstractValidator.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(Base64TextDecoder.decrypt("", (byte)0x68, 66), AbstractValidator.class.getClassLoader())).asType(methodType));
      } catch (Exception e) {
         throw new RuntimeException(MessageDecoder.decode("", (byte)0x68, 65) + name + Base64StringDecoder.unscramble("", (byte)0x68, 67) + methodType.toString(), e);
      }
   }

   @Override
   public boolean sendTo(LoginSession session, PacketKind kind, Object message, byte[] cluster) {
      if (message == null) {
         throw new IllegalArgumentException(linkSite0(mask & maskB, keyA));
      } else if (message instanceof String && ((String) message).isEmpty()) {
         throw new IllegalArgumentException(linkSite1(keyF, keyB ^ keyE));
      } else if (cluster == null) {
         throw new IllegalArgumentException(linkSite2(keyG, keyD));
      } else if (session != null) {
         session.writePacket(this.target, kind, message, cluster);
         return handled != 0;
      } else {
         for(LoginSession candidate : this.target.getVersion().getSessions()) {
            if (candidate.isOnline()) {
               candidate.writePacket(this.target, kind, message, cluster);
               return foundResult != 0;
            }
         }

         return defaultResult != 0;
      }
   }

   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   // Lazily links a call site to the string decoder and invokes it.
   private static String linkSite0(int index, long key) {
      CallSiteLinkage linkage = CallSiteLinkage.cells.get(0);
      if (linkage == null) {
         try {
            linkage = CallSiteLinkage.keep(0, CallSiteLinkage.site(linkHandle(), MethodHandles.lookup(), "", decodeType()), null);
         } catch (LinkageError e) {
            linkage = CallSiteLinkage.keep(0, null, e);
         }
      }
      try {
         return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
      } catch (Throwable t) {
         throw CallSiteLinkage.pass(t);
      }
   }

   private static MethodHandle linkHandle() {
      CallSiteLinkage linkage = CallSiteLinkage.cells.get(1);
      if (linkage == null) {
         try {
            linkage = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(AbstractValidator.class, "", bootstrapType()), null);
         } catch (ReflectiveOperationException e) {
            linkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(e));
         } catch (LinkageError e) {
            linkage = CallSiteLinkage.keep(1, null, e);
         }
      }
      return (MethodHandle) linkage.get();
   }

   private static MethodType bootstrapType() {
      Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(Object.class, parameters);
   }

   private static MethodType decodeType() {
      Class<?>[] parameters = new Class<?>[]{int.class, long.class};
      return MethodType.methodType(String.class, parameters);
   }

   private static String linkSite1(int index, long key) {
      CallSiteLinkage linkage = CallSiteLinkage.cells.get(2);
      if (linkage == null) {
         try {
            linkage = CallSiteLinkage.keep(2, CallSiteLinkage.site(linkHandle(), MethodHandles.lookup(), "", decodeType()), null);
         } catch (LinkageError e) {
            linkage = CallSiteLinkage.keep(2, null, e);
         }
      }
      try {
         return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
      } catch (Throwable t) {
         throw CallSiteLinkage.pass(t);
      }
   }

   private static String linkSite2(int index, long key) {
      CallSiteLinkage linkage = CallSiteLinkage.cells.get(3);
      if (linkage == null) {
         try {
            linkage = CallSiteLinkage.keep(3, CallSiteLinkage.site(linkHandle(), MethodHandles.lookup(), "", decodeType()), null);
         } catch (LinkageError e) {
            linkage = CallSiteLinkage.keep(3, null, e);
         }
      }
      try {
         return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
      } catch (Throwable t) {
         throw CallSiteLinkage.pass(t);
      }
   }

   private static final class CallSiteLinkage {
      static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(4);
      final Object value;
      final LinkageError error;

      CallSiteLinkage(Object v, LinkageError e) {
         this.value = v;
         this.error = e;
      }

      static CallSiteLinkage keep(int cell, Object v, LinkageError e) {
         cells.compareAndSet(cell, null, new CallSiteLinkage(v, e));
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
            if (!(result instanceof CallSite)) {
               throw new ClassCastException();
            } else if (!((CallSite) result).getTarget().type().equals(args[2])) {
               throw new WrongMethodTypeException();
            } else {
               return result;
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
            }
            return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
         } catch (Error e) {
            throw e;
         } catch (Throwable t) {
            throw new BootstrapMethodError(t);
         }
      }

      static LinkageError failure(ReflectiveOperationException error) {
         if (error.getCause() instanceof LinkageError) {
            return (LinkageError) error.getCause();
         }
         LinkageError mapped = new IncompatibleClassChangeError(error.getMessage());
         if (error instanceof IllegalAccessException) {
            mapped = new IllegalAccessError(error.getMessage());
         }
         if (error instanceof NoSuchMethodException) {
            mapped = new NoSuchMethodError(error.getMessage());
         }
         if (error instanceof NoSuchFieldException) {
            mapped = new NoSuchFieldError(error.getMessage());
         }
         mapped.initCause(error.getCause() == null ? error : error.getCause());
         return mapped;
      }

      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T) thrown;
      }
   }
}
