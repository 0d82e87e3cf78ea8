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

import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class StringDecryptor4 extends CompositeHandler {

   private static long seedMask = Long.reverse(1297036692682702848L);
   private static long keyMask = Long.reverse(1297036692682702848L);
   private static long seed = Long.reverse(-7229606515187136884L);
   private static long keyLow = Long.reverse(-7229606515187136884L);
   private static String[] encryptedStrings;
   private static String[] decryptedStrings;
   private static int cacheSize = (1048576 >>> 83 | 1048576 << -83) & ~0;
   private static int stringCount = 8 >>> 34 | 8 << -34;
   private static long cipherSeed;
   private static int defaultIndex = Integer.reverse(0);
   private static int keyHigh = Integer.reverse(Integer.MIN_VALUE);
   private final PacketType session;

   static {
      encryptedStrings = new String[stringCount];
      decryptedStrings = new String[cacheSize];
      initEncryptedStrings();
   }

   private static void initEncryptedStrings() {
      try {
         cipherSeed = 3558923622349460953L;
         long key = cipherSeed ^ 0x6ce1f2b862d9691L;

         Cipher cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
         SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));

         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)((int)(key >>> 56));
         int pos = 1;

         while(true) {
            if(pos >= 8) {
               cipher.init(2, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
               int count = 1;

               for(int i = 0; i < count; ++i) {
                  switch(i) {
                  case 0:
                     encryptedStrings[0] = MessageCatalogP.D("", (byte)90, 68);
                     encryptedStrings[1] = MessageCatalogU.C("", (byte)90, 67);
                     break;
                  case 1:
                     encryptedStrings[0] = MessageCatalogB.B("", (byte)90, 66);
                     encryptedStrings[1] = MessageCatalogF.A("", (byte)90, 65);
                     break;
                  case 2:
                     encryptedStrings[0] = MessageCatalogO.A("", (byte)90, 65);
                     break;
                  default:
                     break;
                  case 4:
                     encryptedStrings[0] = StringDecoderE.F("", (byte)90, 70);
                  }
               }

               return;
            }

            keyBytes[pos] = (byte)((int)(key << pos * 8 >>> 56));
            ++pos;
         }
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   public StringDecryptor4(WrappedPacket packet, PacketType session) {
      super(packet, null, null);
      this.session = session;
   }

   private static Object bootstrap(MethodHandles.Lookup caller, String name, MethodType type) {
      try {
         return new MutableCallSite(caller.findStatic(StringDecryptor4.class, new String(new byte[] {97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderD.F("", (byte)14, 70), StringDecryptor4.class.getClassLoader())).asType(type));
      } catch (Exception e) {
         throw new RuntimeException(StringDecoder09.D("", (byte)14, 68) + name + MessageCatalogF.E("", (byte)14, 69) + type.toString(), e);
      }
   }

   @Override
   @Nullable
   public WrappedPacket handle(PacketType packetType) {
      if(packetType != this.session) {
         throw new IllegalStateException(decryptSiteA(defaultIndex, seed ^ seedMask) + packetType + decryptSiteB(keyHigh, keyLow ^ keyMask) + this.session);
      } else {
         return super.defaultHandler;
      }
   }

   // Looked up by name from the bootstrap method; decrypts and caches the string at the given index.
   private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      long mixed = key ^ 72L ^ 0x6ce1f2b862d9691L;
      if(decryptedStrings[index] == null) {
         Cipher cipher;
         SecretKeyFactory factory;
         try {
            cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            factory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
         } catch (Exception e) {
            throw new RuntimeException(MessageCatalogB.D("", (byte)53, 68));
         }

         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)((int)(mixed >>> 56));
         int pos = 1;

         while(pos < 8) {
            keyBytes[pos] = (byte)((int)(mixed << pos * 8 >>> 56));
            ++pos;
         }

         cipher.init(2, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
      }

      return decryptedStrings[index];
   }

   private static <E extends Throwable> RuntimeException rethrow(Throwable thrown) throws E {
      throw (E) thrown;
   }

   private static String decryptSiteA(int index, long key) {
      IndyLinkage linked = (IndyLinkage)IndyLinkage.cells.get(0);
      if (linked == null) {
         try {
            linked = IndyLinkage.keep(0, IndyLinkage.site(bootstrapHandle(), new Object[]{MethodHandles.lookup(), "", decryptType()}), null);
         } catch (LinkageError error) {
            linked = IndyLinkage.keep(0, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw IndyLinkage.pass(thrown);
      }
   }

   private static MethodHandle bootstrapHandle() {
      IndyLinkage linked = (IndyLinkage)IndyLinkage.cells.get(1);
      if (linked == null) {
         try {
            linked = IndyLinkage.keep(1, MethodHandles.lookup().findStatic(StringDecryptor4.class, "", bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            linked = IndyLinkage.keep(1, null, IndyLinkage.failure(error));
         } catch (LinkageError error) {
            linked = IndyLinkage.keep(1, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType bootstrapType() {
      Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(Object.class, parameters);
   }

   private static MethodType decryptType() {
      Class[] parameters = new Class[]{Integer.TYPE, Long.TYPE};
      return MethodType.methodType(String.class, parameters);
   }

   private static String decryptSiteB(int index, long key) {
      IndyLinkage linked = (IndyLinkage)IndyLinkage.cells.get(2);
      if (linked == null) {
         try {
            linked = IndyLinkage.keep(2, IndyLinkage.site(bootstrapHandle(), new Object[]{MethodHandles.lookup(), "", decryptType()}), null);
         } catch (LinkageError error) {
            linked = IndyLinkage.keep(2, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw IndyLinkage.pass(thrown);
      }
   }

   private static final class IndyLinkage {
      final Object value;
      final LinkageError error;
      static final AtomicReferenceArray cells = new AtomicReferenceArray(3);

      IndyLinkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static IndyLinkage keep(int cell, Object value, LinkageError error) {
         cells.compareAndSet(cell, null, new IndyLinkage(value, error));
         return (IndyLinkage)cells.get(cell);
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
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
               return MethodHandles.identity((Class)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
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

      static <E extends Throwable> RuntimeException pass(Throwable thrown) throws E {
         throw (E) thrown;
      }
   }
}
