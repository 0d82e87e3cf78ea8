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
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public abstract class AbstractPacketCheck<V extends ConfigSource<?>> implements PacketFramer {
   protected final V delegate;
   private static long seedA;
   private static int flagA;
   private static int allowFlag;
   private static String[] decodedCache;
   private static String[] encodedStrings;
   private static int fallbackFlag;
   private static int defaultFlag;
   private static long cipherKey;
   private static long dataMask;
   private static int offsetA;
   private static int maskB;
   private static int cacheSize;
   private static long mixKey;
   private static int encodedSize;
   private static long mixKeyB;
   private static int maskC;
   private static long offsetB;

   // Builds the call site that resolves encrypted strings through the static decryption method
   private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
      try {
         return new MutableCallSite(lookup.findStatic(AbstractPacketCheck.class,
               new String(new byte[]{97}, StandardCharsets.UTF_8),
               MethodType.fromMethodDescriptorString(DescriptorStrings.decode("", (byte)45, 69),
                     AbstractPacketCheck.class.getClassLoader()))
               .asType(type));
      } catch (Exception e) {
         throw new RuntimeException(ConfigStringDecoder.decipher("", (byte)45, 67) + name
               + SiteErrorStrings.restore("", (byte)45, 70) + type.toString(), e);
      }
   }

   @Override
   public boolean dispatch(BotSession session, ActionType actionType, Object object, byte[] packetBytes) {
      if (object == null) {
         throw new IllegalArgumentException(nullObjectMessage(offsetA, (long)offsetB ^ dataMask));
      } else if (object instanceof String && ((String)object).isEmpty()) {
         throw new IllegalArgumentException(emptyStringMessage(maskC & maskB, seedA));
      } else if (packetBytes == null) {
         throw new IllegalArgumentException(nullBytesMessage(flagA, (long)mixKeyB ^ mixKey));
      } else if (session != null) {
         session.dispatch(this.delegate, actionType, object, packetBytes);
         return allowFlag != 0;
      } else {
         for (BotSession other : this.delegate.getSessionRegistry().getSessions()) {
            if (other.isVerified()) {
               other.dispatch(this.delegate, actionType, object, packetBytes);
               return fallbackFlag != 0;
            }
         }

         return defaultFlag != 0;
      }
   }

   static {
      offsetA = (0 >>> 54 | 0 << ~54 + 1) & ~0;
      offsetB = Long.reverse(-3213935560341227509L);
      dataMask = Long.reverse(-4467570830351532032L);
      maskB = Integer.reverse(-1);
      maskC = Integer.reverse(Integer.MIN_VALUE);
      seedA = Long.reverse(1253635270010304523L);
      flagA = Integer.reverse(1073741824);
      mixKeyB = Long.reverse(-3213935560341227509L);
      mixKey = Long.reverse(-4467570830351532032L);
      allowFlag = Integer.reverse(Integer.MIN_VALUE);
      fallbackFlag = 2 >>> 97 | 2 << -97;
      defaultFlag = 0 >>> 160 | 0 << ~160 + 1;
      cacheSize = 24 >>> 227 | 24 << -227;
      encodedSize = Integer.reverse(-1073741824);
      decodedCache = new String[cacheSize];
      encodedStrings = new String[encodedSize];
      getMessageStore();
   }

   // Fills the table of encrypted strings
   private static void getMessageStore() {
      cipherKey = -3450114332557072693L;
      long key = cipherKey ^ 0xe3f42e86155842b4L;

      try {
         String cipherName = new String(new byte[0], StandardCharsets.UTF_8);
         Cipher cipher = Cipher.getInstance(cipherName);
         String factoryName = new String(new byte[0], StandardCharsets.UTF_8);
         SecretKeyFactory factory = SecretKeyFactory.getInstance(factoryName);
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)((int)(key >>> 56));

         for (int i = 1; i < 8; i++) {
            keyBytes[i] = (byte)((int)(key << i * 8 >>> 56));
         }

         DESKeySpec spec = new DESKeySpec(keyBytes);
         SecretKey secretKey = factory.generateSecret(spec);
         cipher.init(2, secretKey, new IvParameterSpec(new byte[8]));

         for (int i = 0; i < 1; i++) {
            switch (i) {
               case 0:
                  encodedStrings[0] = StringDecoder06.unscramble("", (byte)68, 65);
                  encodedStrings[1] = ConfigTextDecoder.decode("", (byte)68, 69);
                  encodedStrings[2] = DetailMessageDecoder.restore("", (byte)68, 70);
                  break;
               case 1:
                  encodedStrings[0] = DetailMessageDecoder.decipher("", (byte)68, 67);
                  encodedStrings[1] = StringDecoder06.restore("", (byte)68, 70);
                  encodedStrings[2] = ReflectionNames.restore("", (byte)68, 70);
                  break;
               case 2:
                  encodedStrings[0] = ConfigStringDecoder.decipher("", (byte)68, 67);
                  break;
               case 4:
                  encodedStrings[0] = BootstrapErrorSuffix.decipher("", (byte)68, 67);
            }
         }
      } catch (Throwable throwable) {
         throw rethrow(throwable);
      }
   }

   // Decrypts the string at the given index once and caches it
   private static String a(int index, long keyMask) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      long key = keyMask ^ 0x43L ^ 0xe3f42e86155842b4L;
      if (decodedCache[index] == null) {
         Cipher cipher;
         SecretKeyFactory factory;
         try {
            String cipherName = new String(new byte[0], StandardCharsets.UTF_8);
            cipher = Cipher.getInstance(cipherName);
            String factoryName = new String(new byte[0], StandardCharsets.UTF_8);
            factory = SecretKeyFactory.getInstance(factoryName);
         } catch (Exception e) {
            throw new RuntimeException(StringDecoder14.restore("", (byte)33, 70));
         }

         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)((int)(key >>> 56));

         for (int i = 1; i < 8; i++) {
            keyBytes[i] = (byte)((int)(key << i * 8 >>> 56));
         }

         DESKeySpec spec = new DESKeySpec(keyBytes);
         SecretKey secretKey = factory.generateSecret(spec);
         cipher.init(2, secretKey, new IvParameterSpec(new byte[8]));
         decodedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
      }

      return decodedCache[index];
   }

   private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
      throw (T) throwable;
   }

   private static String nullObjectMessage(int index, long key) {
      final int site = 0;
      CallSiteCell cell = CallSiteCell.cells.get(site);
      if (cell == null) {
         try {
            cell = CallSiteCell.keep(site, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", messageType()), null);
         } catch (LinkageError error) {
            cell = CallSiteCell.keep(site, null, error);
         }
      }

      try {
         return (String)((CallSite)cell.get()).getTarget().invokeExact(index, key);
      } catch (Throwable error) {
         throw CallSiteCell.pass(error);
      }
   }

   private static MethodHandle bootstrapHandle() {
      final int site = 1;
      CallSiteCell cell = CallSiteCell.cells.get(site);
      if (cell == null) {
         try {
            cell = CallSiteCell.keep(site, MethodHandles.lookup().findStatic(AbstractPacketCheck.class, "", bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            cell = CallSiteCell.keep(site, null, CallSiteCell.failure(error));
         } catch (LinkageError error) {
            cell = CallSiteCell.keep(site, null, error);
         }
      }

      return (MethodHandle)cell.get();
   }

   private static MethodType bootstrapType() {
      Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(Object.class, parameters);
   }

   private static MethodType messageType() {
      Class<?>[] parameters = new Class<?>[]{int.class, long.class};
      return MethodType.methodType(String.class, parameters);
   }

   private static String emptyStringMessage(int index, long key) {
      final int site = 2;
      CallSiteCell cell = CallSiteCell.cells.get(site);
      if (cell == null) {
         try {
            cell = CallSiteCell.keep(site, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", messageType()), null);
         } catch (LinkageError error) {
            cell = CallSiteCell.keep(site, null, error);
         }
      }

      try {
         return (String)((CallSite)cell.get()).getTarget().invokeExact(index, key);
      } catch (Throwable error) {
         throw CallSiteCell.pass(error);
      }
   }

   private static String nullBytesMessage(int index, long key) {
      final int site = 3;
      CallSiteCell cell = CallSiteCell.cells.get(site);
      if (cell == null) {
         try {
            cell = CallSiteCell.keep(site, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", messageType()), null);
         } catch (LinkageError error) {
            cell = CallSiteCell.keep(site, null, error);
         }
      }

      try {
         return (String)((CallSite)cell.get()).getTarget().invokeExact(index, key);
      } catch (Throwable error) {
         throw CallSiteCell.pass(error);
      }
   }

   private static final class CallSiteCell {
      static final AtomicReferenceArray<AbstractPacketCheck.CallSiteCell> cells = new AtomicReferenceArray<>(4);
      final Object value;
      final LinkageError error;

      CallSiteCell(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static AbstractPacketCheck.CallSiteCell keep(int cell, Object value, LinkageError error) {
         cells.compareAndSet(cell, null, new AbstractPacketCheck.CallSiteCell(value, error));
         return (AbstractPacketCheck.CallSiteCell)cells.get(cell);
      }

      Object get() {
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            Object made = bootstrap.invokeWithArguments(arguments);
            if (!(made instanceof CallSite)) {
               throw new ClassCastException();
            } else if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
               throw new WrongMethodTypeException();
            } else {
               return made;
            }
         } catch (Error err) {
            throw err;
         } catch (Throwable t) {
            throw new BootstrapMethodError(t);
         }
      }

      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            } else {
               Object made = bootstrap.invokeWithArguments(arguments);
               return MethodHandles.identity((Class<?>)arguments[2]).invoke(made);
            }
         } catch (Error err) {
            throw err;
         } catch (Throwable t) {
            throw new BootstrapMethodError(t);
         }
      }

      static LinkageError failure(ReflectiveOperationException cause) {
         if (cause.getCause() instanceof LinkageError) {
            return (LinkageError)cause.getCause();
         } else {
            LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) {
               error = new IllegalAccessError(cause.getMessage());
            }

            if (cause instanceof NoSuchMethodException) {
               error = new NoSuchMethodError(cause.getMessage());
            }

            if (cause instanceof NoSuchFieldException) {
               error = new NoSuchFieldError(cause.getMessage());
            }

            error.initCause(cause.getCause() == null ? cause : cause.getCause());
            return error;
         }
      }

      static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
         throw (T) error;
      }
   }
}
