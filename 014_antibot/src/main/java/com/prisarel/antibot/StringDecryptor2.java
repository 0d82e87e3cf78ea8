package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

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

public class StringDecryptor2 implements Packet, PacketDecoderSpi {
   private static long keyHigh = Long.reverse(-1429755289087285463L);
   private static long keyMask;
   private static long keyLow = Long.reverse(1585267068834414592L);
   private static String[] encryptedStrings;
   private static String[] decryptedCache;
   private static int siteIndex;
   private static int encryptedSize;
   private static int cacheSize;

   @Override
   public PacketType getCategory() {
      return PacketType.EMPTY;
   }

   @Override
   public void read(ByteBuf byteBuf, PacketContext packetContext) {
   }

   @Override
   public void write(ByteBuf byteBuf, PacketContext packetContext) {
   }

   private static void initEncryptedStrings() {
      try {
         keyMask = -7717220998206057417L;
         long key = keyMask ^ 0x8ffd06c33bd80504L;
         Cipher cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)((int)(key >>> 56));

         for(int i = 1; i < 8; ++i) {
            keyBytes[i] = (byte)((int)(key << i * 8 >>> 56));
         }

         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         byte count = 1;
         int index = 0;

         while(true) {
            if (index >= count) {
               return;
            }

            switch(index) {
            case 0:
               encryptedStrings[0] = StringDecoder21.decode("", (byte)3, 69);
               break;
            case 1:
               encryptedStrings[0] = StringDecoderL.decode("", (byte)3, 70);
               break;
            case 2:
               encryptedStrings[0] = StringDecoder01.decode("", (byte)3, 66);
               break;
            case 4:
               encryptedStrings[0] = ErrorMessages.decode("", (byte)3, 69);
               break;
            default:
               break;
            }

            ++index;
         }
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   // Decrypts and caches the string at the given index; resolved by name from the bootstrap method.
   private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      long key = seed ^ 104L ^ 0x8ffd06c33bd80504L;
      if (decryptedCache[index] == null) {
         Cipher cipher;
         SecretKeyFactory keyFactory;
         try {
            cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         } catch (Exception e) {
            throw new RuntimeException(StringDecoder03.decodeMessage("", (byte)82, 66));
         }

         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)((int)(key >>> 56));

         for(int i = 1; i < 8; ++i) {
            keyBytes[i] = (byte)((int)(key << i * 8 >>> 56));
         }

         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         decryptedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
      }

      return decryptedCache[index];
   }

   @Override
   public String toString() {
      return callSite(siteIndex, keyHigh ^ keyLow);
   }

   private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
      try {
         MethodType handleType = MethodType.fromMethodDescriptorString(StringDecoder03.decodeDescriptor("", (byte)82, 69), StringDecryptor2.class.getClassLoader());
         MethodHandle handle = lookup.findStatic(StringDecryptor2.class, new String(new byte[]{97}, StandardCharsets.UTF_8), handleType);
         MutableCallSite site = new MutableCallSite(handle.asType(type));
         return site;
      } catch (Exception e) {
         throw new RuntimeException(StringDecoder15.decode("", (byte)82, 68) + name + StringDecoderJ.decode("", (byte)82, 65) + type.toString(), e);
      }
   }

   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   private static String callSite(int index, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(0, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static MethodHandle bootstrapHandle() {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(StringDecryptor2.class, "", bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(1, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType bootstrapType() {
      Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(Object.class, parameters);
   }

   private static MethodType siteType() {
      Class<?>[] parameters = new Class<?>[]{Integer.TYPE, Long.TYPE};
      return MethodType.methodType(String.class, parameters);
   }

   static {
      cacheSize = (262144 >>> 210 | 262144 << ~210 + 1) & ~0;
      encryptedSize = Integer.MIN_VALUE >>> 95 | Integer.MIN_VALUE << ~95 + 1 & -1;
      siteIndex = 0 >>> 163 | 0 << ~163 + 1 & -1;
      decryptedCache = new String[cacheSize];
      encryptedStrings = new String[encryptedSize];
      initEncryptedStrings();
   }

   private static final class CallSiteLinkage {
      static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(2);
      final Object value;
      final LinkageError error;

      CallSiteLinkage(Object v, LinkageError e) { value = v; error = e; }
      static CallSiteLinkage keep(int i, Object v, LinkageError e) {
         cells.compareAndSet(i, null, new CallSiteLinkage(v, e));
         return cells.get(i);
      }
      Object get() { if (error != null) { throw error; } return value; }
      static Object site(MethodHandle m, Object... arguments) {
         try { Object s = m.invokeWithArguments(arguments); if (!(s instanceof CallSite)) { throw new ClassCastException(); } if (!((CallSite) s).getTarget().type().equals(arguments[2])) { throw new WrongMethodTypeException(); } return s; }
         catch (Error e) { throw e; } catch (Throwable t) { throw new BootstrapMethodError(t); }
      }
      static Object constant(MethodHandle m, Object... arguments) {
         try { if (m.type().parameterCount() < 2 || m.type().parameterType(0) != MethodHandles.Lookup.class) { throw new BootstrapMethodError(); } return MethodHandles.identity((Class<?>) arguments[2]).invoke(m.invokeWithArguments(arguments)); }
         catch (Error e) { throw e; } catch (Throwable t) { throw new BootstrapMethodError(t); }
      }
      static LinkageError failure(ReflectiveOperationException e) {
         if (e.getCause() instanceof LinkageError) { return (LinkageError) e.getCause(); }
         LinkageError r = new IncompatibleClassChangeError(e.getMessage());
         if (e instanceof IllegalAccessException) { r = new IllegalAccessError(e.getMessage()); }
         if (e instanceof NoSuchMethodException) { r = new NoSuchMethodError(e.getMessage()); }
         if (e instanceof NoSuchFieldException) { r = new NoSuchFieldError(e.getMessage()); }
         r.initCause(e.getCause() == null ? e : e.getCause());
         return r;
      }
      @SuppressWarnings("unchecked") static <T extends Throwable> RuntimeException pass(Throwable t) throws T { throw (T) t; }
   }
}
