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

import lombok.Generated;

public class EncryptedMessageEncoder implements PacketListener {
   private static long xorKey = Long.reverse(7133124145302027621L);
   private static long keyPart = Long.reverse(7421354521453739365L);
   private static long keyMask = Long.reverse(288230376151711744L);
   private static int tableSize = Integer.reverse(-2147483648);
   private static int cacheSize = (4194304 >>> 117 | 4194304 << -117) & ~0;
   private static int tableLength = Integer.reverse(1073741824);
   private static String[] decodedStrings = new String[cacheSize];
   private static String[] encryptedTable = new String[tableLength];
   private static int saltIndex = 0 >>> 85 | 0 << -85;
   private static long keySeed;
   private final String message;
   private final byte[] payload;

   static {
      initTables();
   }

   @Override
   public void writeTo(ByteBuf buffer, ProtocolVersion version) {
      PacketBufWriter.writeString(buffer, version.isAtLeast(ProtocolVersion.REMAP_THRESHOLD) ? (linkedString0(saltIndex, xorKey ^ keyMask).equals(this.message) ? linkedString1(tableSize, keyPart) : this.message) : this.message);
      buffer.writeBytes(this.payload);
   }

   @Override
   public PacketState getCounter() {
      return PacketState.PLAY;
   }

   @Generated
   public EncryptedMessageEncoder(String message, byte[] payload) {
      this.message = message;
      this.payload = payload;
   }

   private static void initTables() {
      try {
         Cipher cipherDES;
         SecretKeyFactory desFactory;
         long keyBase;
         byte[] keyBytes;
         int j;
         long rawKey;
         int step;
         int totalSteps = 1;
         keySeed = -6432056433913643194L;
         rawKey = keySeed ^ 0x6452635089d71437L;
         cipherDES = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         desFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         keyBase = rawKey;
         keyBytes = new byte[8];
         keyBytes[0] = (byte)((int)(keyBase >>> 56));

         for(j = 1; j < 8; ++j) {
            keyBytes[j] = (byte)((int)(keyBase << j * 8 >>> 56));
         }

         IvParameterSpec ivSpec = new IvParameterSpec(new byte[8]);
         cipherDES.init(Cipher.DECRYPT_MODE, desFactory.generateSecret(new DESKeySpec(keyBytes)), ivSpec);

         // Fills the encrypted table; only the first step runs.
         for(step = 0; step < totalSteps; ++step) {
            switch (step) {
               case 0:
                     encryptedTable[0] = TableEntryDecoder.decode("", (byte)54, 68);
                     encryptedTable[1] = SecondEntryDecoder.decode("", (byte)54, 67);
                     break;
               case 1:
                     encryptedTable[0] = AlternateEntryDecoder.decode("", (byte)54, 68);
                     encryptedTable[1] = SharedEntryDecoder.decode("", (byte)54, 69);
                     break;
               case 2:
                     encryptedTable[0] = ExtraEntryDecoder.decode("", (byte)54, 70);
                     break;
               case 4:
                     encryptedTable[0] = SharedEntryDecoder.decodeAlternate("", (byte)54, 65);
               default:
                     break;
            }
         }
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   private static Object bootstrap(MethodHandles.Lookup lookup, String methodName, MethodType methodType) {
      MethodHandle handle;
      try {
         handle = lookup.findStatic(EncryptedMessageEncoder.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(DescriptorDecoder.decode("", (byte)56, 68), EncryptedMessageEncoder.class.getClassLoader()));
         return new MutableCallSite(handle.asType(methodType));
      } catch (Exception e) {
         throw new RuntimeException(LinkErrorPrefixDecoder.decode("", (byte)56, 70) + methodName + LinkErrorSeparatorDecoder.decode("", (byte)56, 68) + methodType.toString(), e);
      }
   }

   // Resolved by name from bootstrap, so the name must stay "a".
   private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      long xorConst = 0x6452635089d71437L;
      long keyValue = key ^ 32L ^ xorConst;
      if (decodedStrings[index] == null) {
         Cipher cipherDES;
         SecretKeyFactory desFactory;
         try {
            cipherDES = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            desFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         } catch (Exception e) {
            throw new RuntimeException(CipherErrorDecoder.decode("", (byte)95, 65));
         }

         long tempKey = keyValue;
         byte[] keyData = new byte[8];
         keyData[0] = (byte)((int)(tempKey >>> 56));

         for(int idx = 1; idx < 8; ++idx) {
            keyData[idx] = (byte)((int)(tempKey << idx * 8 >>> 56));
         }

         IvParameterSpec ivSpec = new IvParameterSpec(new byte[8]);
         cipherDES.init(Cipher.DECRYPT_MODE, desFactory.generateSecret(new DESKeySpec(keyData)), ivSpec);
         decodedStrings[index] = new String(cipherDES.doFinal(Base64.getDecoder().decode(encryptedTable[index])), StandardCharsets.UTF_8);
      }

      return decodedStrings[index];
   }

   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   private static MethodHandle bootstrapHandle() {
      CallSiteLinker linked = CallSiteLinker.cells.get(1);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(EncryptedMessageEncoder.class, "", bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            linked = CallSiteLinker.keep(1, null, CallSiteLinker.failure(error));
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(1, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType bootstrapType() {
      Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(Object.class, parameters);
   }

   private static MethodType accessorType() {
      Class<?>[] parameters = new Class<?>[]{Integer.TYPE, Long.TYPE};
      return MethodType.methodType(String.class, parameters);
   }

   private static String linkedString0(int index, long key) {
      CallSiteLinker linked = CallSiteLinker.cells.get(0);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(0, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), new String(new byte[0], StandardCharsets.UTF_8), accessorType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(0, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   private static String linkedString1(int index, long key) {
      CallSiteLinker linked = CallSiteLinker.cells.get(2);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(2, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), new String(new byte[0], StandardCharsets.UTF_8), accessorType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(2, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   // Caches linked call sites and handles, or the error raised while linking them.
   private static final class CallSiteLinker {
      final Object value;
      final LinkageError error;
      static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(3);

      CallSiteLinker(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static CallSiteLinker keep(int cell, Object value, LinkageError error) {
         cells.compareAndSet(cell, null, new CallSiteLinker(value, error));
         return cells.get(cell);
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
         LinkageError error;
         if (thrown.getCause() instanceof LinkageError) {
            error = (LinkageError)thrown.getCause();
         } else {
            error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
               error = new IllegalAccessError(thrown.getMessage());
            }

            if (thrown instanceof NoSuchMethodException) {
               error = new NoSuchMethodError(thrown.getMessage());
            }

            if (thrown instanceof NoSuchFieldException) {
               error = new NoSuchFieldError(thrown.getMessage());
            }

            error.initCause(thrown.getCause() != null ? thrown.getCause() : thrown);
         }

         return error;
      }

      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T) thrown;
      }
   }
}
