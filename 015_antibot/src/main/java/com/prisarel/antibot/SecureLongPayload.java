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

public class SecureLongPayload implements PacketWritable, PacketHandler {

   private static String[] encryptedStrings = new String[(8192 >>> 76 | 8192 << -76) & ~0];

   private static String[] decodedCache = new String[(8 >>> 34 | 8 << -34) & ~0];

   private static long keyD = Long.reverse(7284885484164146337L);

   private static long maskC = -8852105872504481628L;

   private static long maskF = Long.reverse(2673199465736758433L);

   private static long maskG = Long.reverse(4611686018427387904L);

   private static int maskA = 0 >>> 74 | 0 << -74;

   private static int seedLow = -1 >>> 29 | -1 << -29;

   private static int seedH = (8 >>> 34 | 8 << -34) & ~0;

   private static int maskI = (8192 >>> 76 | 8192 << -76) & ~0;

   private static int seedE2 = (65536 >>> 48 | 65536 << ~48 + 1) & ~0;

   private long keyE;

   private static String stringSiteA(int index, long key) {
      Linkage linked = Linkage.cells.get(0);
      if (linked == null) {
         try {
            linked = Linkage.keep(
               0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null
            );
         } catch (LinkageError error) {
            linked = Linkage.keep(0, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   static {
      initStringTable();
   }

   @Override
   public PacketType packetType() {
      return PacketType.DEFAULT;
   }

   private static void initStringTable() {
      try {
         long key = maskC ^ 0x63f958df230a6901L;
         Cipher cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)((int)(key >>> 56));

         for(int i = 1; i < 8; ++i) {
            keyBytes[i] = (byte)((int)(key << i * 8 >>> 56));
         }

         cipher.init(
            2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8])
         );
         int count = 1;

         for(int step = 0; step < count; ++step) {
            switch(step) {
               case 0:
                  encryptedStrings[0] = DigestStringHelper.decodeA(
                     "", (byte) 69, 65
                  );
                  encryptedStrings[1] = StringDecoder2.decodeB(
                     "",
                     (byte) 69,
                     66
                  );
                  break;
               case 1:
                  encryptedStrings[0] = StringDecoder23.decodeA(
                     "",
                     (byte) 69,
                     65
                  );
                  encryptedStrings[1] = CipherStringHelper.decodeB(
                     "", (byte) 69, 66
                  );
                  break;
               case 2:
                  encryptedStrings[0] = StringDecoder4.decodeF(
                     "", (byte) 69, 70
                  );
                  break;
               default:
                  break;
               case 4:
                  encryptedStrings[0] = ByteStringHelper.decodeC(
                     "", (byte) 69, 67
                  );
            }
         }
      } catch (Throwable thrown) {
         throw rethrowUnchecked(thrown);
      }
   }

   @Override
   public void write(ByteBuf buf, PacketFlag flag) {
      if (flag.has(PacketFlag.LONG_FORMAT)) {
         buf.writeLong(this.keyE);
      } else {
         FrameLengthReader.writeVarInt(buf, (int)this.keyE);
      }
   }

   @Generated
   public long keyE() {
      return this.keyE;
   }

   private static String stringSiteB(int index, long key) {
      Linkage linked = Linkage.cells.get(2);
      if (linked == null) {
         try {
            linked = Linkage.keep(
               2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null
            );
         } catch (LinkageError error) {
            linked = Linkage.keep(2, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   // Looked up reflectively by its name from the bootstrap method.
   private static String a(int index, long key)
      throws InvalidAlgorithmParameterException,
      InvalidKeyException,
      InvalidKeySpecException,
      BadPaddingException,
      IllegalBlockSizeException {
      long derivedKey = key ^ 2L ^ 0x63f958df230a6901L;
      if (decodedCache[index] == null) {
         Cipher cipher;
         SecretKeyFactory keyFactory;
         try {
            cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         } catch (Exception e) {
            throw new RuntimeException(
               ParameterStrings.decodeF(
                  "", (byte) 37, 70
               )
            );
         }

         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)((int)(derivedKey >>> 56));

         for(int i = 1; i < 8; ++i) {
            keyBytes[i] = (byte)((int)(derivedKey << i * 8 >>> 56));
         }

         cipher.init(
            2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8])
         );
         decodedCache[index] = new String(
            cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8
         );
      }

      return decodedCache[index];
   }

   private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
      try {
         return new MutableCallSite(
            lookup.findStatic(
                  SecureLongPayload.class,
                  new String(new byte[]{97}, StandardCharsets.UTF_8),
                  MethodType.fromMethodDescriptorString(
                     MethodDescriptorParser.decodeC(
                        "",
                        (byte) 83,
                        67
                     ),
                     SecureLongPayload.class.getClassLoader()
                  )
               )
               .asType(type)
         );
      } catch (Exception e) {
         throw new RuntimeException(
            StringDecoder22.decodeC(
                  "",
                  (byte) 83,
                  67
               )
               + name
               + DigestStringHelper.decodeC(
                  "", (byte) 83, 67
               )
               + type.toString(),
            e
         );
      }
   }

   @Generated
   public SecureLongPayload(long keyE) {
      this.keyE = keyE;
   }

   @Generated
   public SecureLongPayload() {
   }

   @Override
   public void read(ByteBuf buf, PacketFlag flag) {
      this.keyE = flag.has(PacketFlag.LONG_FORMAT) ? buf.readLong() : FrameLengthReader.readVarInt(buf);
   }

   private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
      throw (T) thrown;
   }

   private static MethodType stringSiteType() {
      return MethodType.methodType(
         String.class,
         new Class<?>[]{int.class, long.class}
      );
   }

   private static MethodHandle bootstrapHandle() {
      Linkage linked = Linkage.cells.get(1);
      if (linked == null) {
         try {
            linked = Linkage.keep(
               1,
               MethodHandles.lookup()
                  .findStatic(
                     SecureLongPayload.class,
                     "",
                     MethodType.methodType(
                        Object.class,
                        new Class<?>[]{
                           MethodHandles.Lookup.class,
                           String.class,
                           MethodType.class
                        }
                     )
                  ),
               null
            );
         } catch (ReflectiveOperationException error) {
            linked = Linkage.keep(1, null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(1, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   @Override
   @Generated
   public String toString() {
      return stringSiteA(maskA & seedLow, keyD) + this.keyE() + stringSiteB(seedE2, maskF ^ maskG);
   }

   private static final class Linkage {
      static final AtomicReferenceArray<SecureLongPayload.Linkage> cells = new AtomicReferenceArray<>(3);
      final Object value;
      final LinkageError error;

      Linkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static SecureLongPayload.Linkage keep(int cell, Object value, LinkageError error) {
         cells.compareAndSet(cell, null, new SecureLongPayload.Linkage(value, error));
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
         if (thrown.getCause() instanceof LinkageError) {
            return (LinkageError)thrown.getCause();
         } else {
            LinkageError error;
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

            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
         }
      }

      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T) thrown;
      }
   }
}
