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

public class LongIdPacket implements Packet, PacketDecoderSpi {

  private static int shiftMask = Integer.reverse(0);

  private static long signatureKey;

  private static long seedKey;

  private static long keyBits;

  private static long sequenceId;

  private static int cacheLength;

  private static int bufferLength;

  private static int modeTableFlag;

  private static String[] stringCache;

  private static String[] decryptedCache;

  private long stamp;

  static {
    signatureKey = Long.reverse(2330154348264290605L);
    modeTableFlag = 1024 >>> 234 | 1024 << ~234 + 1;
    sequenceId = Long.reverse(7950646683222669613L);
    seedKey = Long.reverse(5620492334958379008L);
    cacheLength = Integer.reverse(1073741824);
    bufferLength = 262144 >>> 241 | 262144 << -241;
    stringCache = new String[cacheLength];
    decryptedCache = new String[bufferLength];
    initCipherStrings();
  }

  public LongIdPacket(long stamp) {
    this.stamp = stamp;
  }

  // Fills the encrypted string table that a(int, long) decrypts on demand.
  private static void initCipherStrings() {
    try {
      keyBits = -5431349821862942090L;
      long tmp = keyBits ^ 0x4a8d838819d0be30L;
      Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
      SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
      byte[] rawKey = new byte[8];
      rawKey[0] = (byte) (int) (tmp >>> 56);
      for (int i = 1; i < 8; i++) {
         rawKey[i] = (byte) (int) (tmp << i * 8 >>> 56);
      }
      cipher.init(2, keyFactory.generateSecret(new DESKeySpec(rawKey)), new IvParameterSpec(new byte[8]));
      int count = 1;
      for (int idx = 0; idx < count; idx++) {
         switch (idx) {
            case 0:
               decryptedCache[0] = EncodedStrings.decode("", (byte) 102, 65);
               decryptedCache[1] = StringDecoder.decode("", (byte) 102, 69);
               break;
            case 1:
               decryptedCache[0] = StringTable.decode("", (byte) 102, 66);
               decryptedCache[1] = TextPool.decode("", (byte) 102, 69);
               break;
            case 2:
               decryptedCache[0] = StringVault.decode("", (byte) 102, 66);
               break;
            case 4:
               decryptedCache[0] = TextStore.decode("", (byte) 102, 67);
               break;
            default:
               break;
         }
      }
   } catch (Throwable thrown) {
      throw sneakyThrow(thrown);
   }
}

// Bootstrap for the string call sites: links them to the static decryption method.
private static Object bootstrap(MethodHandles.Lookup lookup, String methodName, MethodType callType) {
   try {
      return new MutableCallSite(lookup
                  .findStatic(LongIdPacket.class,
                        new String(new byte[]{97}, StandardCharsets.UTF_8),
                     MethodType.fromMethodDescriptorString(StringDecoder.resolve("", (byte) 6, 65), LongIdPacket.class.getClassLoader())
                  )
                  .asType(callType)
            );
   } catch (Exception e) {
      throw new RuntimeException(
         ErrorTexts.decode("", (byte) 6, 67) + methodName + MessageTexts.decode("", (byte) 6, 69) + callType.toString(), e
      );
   }
}

   @Override
   public void readFrom(ByteBuf buffer, PacketContext context) {
      this.stamp = context.isAtLeast(PacketContext.LONG_ID_SUPPORT) ? buffer.readLong() : PacketWriter.readVarInt(buffer);
   }

   @Override
   public void writeTo(ByteBuf buffer, PacketContext context) {
      if (context.isAtLeast(PacketContext.LONG_ID_SUPPORT)) {
         buffer.writeLong(this.stamp);
      } else {
         PacketWriter.writeVarInt(buffer, (int)this.stamp);
      }
   }

   public long getStamp() {
      return this.stamp;
   }

   @Override
   public String toString() {
      return prefixText(shiftMask, signatureKey) + this.getStamp() + suffixText(modeTableFlag, sequenceId ^ seedKey);
   }

   @Override
   public PacketType getKind() {
      return PacketType.LONG_ID;
   }

   public LongIdPacket() {
   }

   // Decrypts the string at the given index with a DES key derived from the given key and caches the result.
   private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      long derivedKey = key ^ 0x72L ^ 0x4a8d838819d0be30L;
      if (stringCache[index] == null) {
         Cipher cipher;
         SecretKeyFactory keyFactory;
         try {
            cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         } catch (Exception e) {
            throw new RuntimeException(ErrorTexts.decode("", (byte) 21, 67));
         }

         byte[] rawKey = new byte[8];
         rawKey[0] = (byte) (int) (derivedKey >>> 56);

         for (int i = 1; i < 8; i++) {
            rawKey[i] = (byte) (int) (derivedKey << i * 8 >>> 56);
         }

         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(rawKey)), new IvParameterSpec(new byte[8]));
         stringCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(decryptedCache[index])), StandardCharsets.UTF_8);
      }

      return stringCache[index];
   }

   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   private static String prefixText(int index, long key) {
      CallSiteCache linked;
      if ((linked = (CallSiteCache)CallSiteCache.cells.get(0)) == null) {
         try {
            linked = CallSiteCache.keep(
               0, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null
            );
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(0, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   private static MethodHandle bootstrapHandle() {
      CallSiteCache linked;
      if ((linked = (CallSiteCache)CallSiteCache.cells.get(1)) == null) {
         try {
            linked = CallSiteCache.keep(
               1,
               MethodHandles.lookup()
                  .findStatic(LongIdPacket.class, "", MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class)),
               null
            );
         } catch (ReflectiveOperationException reflectiveError) {
            linked = CallSiteCache.keep(1, null, CallSiteCache.failure(reflectiveError));
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(1, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType siteType() {
      return MethodType.methodType(String.class, Integer.TYPE, Long.TYPE);
   }

   private static String suffixText(int index, long key) {
      CallSiteCache linked;
      if ((linked = (CallSiteCache)CallSiteCache.cells.get(2)) == null) {
         try {
            linked = CallSiteCache.keep(
               2, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null
            );
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(2, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   private static final class CallSiteCache {

      static final AtomicReferenceArray<Object> cells = new AtomicReferenceArray<>(3);
      final Object value;
      final LinkageError error;

      CallSiteCache(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static LinkageError failure(ReflectiveOperationException thrown) {
         if (thrown.getCause() instanceof LinkageError) {
            return (LinkageError)thrown.getCause();
         } else {
            Object error;
            if (thrown instanceof IllegalAccessException) {
               error = new IllegalAccessError(thrown.getMessage());
            } else if (thrown instanceof NoSuchMethodException) {
               error = new NoSuchMethodError(thrown.getMessage());
            } else if (thrown instanceof NoSuchFieldException) {
               error = new NoSuchFieldError(thrown.getMessage());
            } else {
               error = new IncompatibleClassChangeError(thrown.getMessage());
            }

            ((LinkageError)error).initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return (LinkageError)error;
         }
      }

      static CallSiteCache keep(int cell, Object value, LinkageError error) {
         cells.compareAndSet(cell, null, new CallSiteCache(value, error));
         return (CallSiteCache)cells.get(cell);
      }

      static Object site(MethodHandle bootstrap, Object... arguments) {
         Object made;
         try {
            if ((made = bootstrap.invokeWithArguments(arguments)) instanceof CallSite) {
               if (((CallSite)made).getTarget().type().equals(arguments[2])) {
                  return made;
               } else {
                  throw new WrongMethodTypeException();
               }
            } else {
               throw new ClassCastException();
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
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
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      Object get() {
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T)thrown;
      }
   }
}
