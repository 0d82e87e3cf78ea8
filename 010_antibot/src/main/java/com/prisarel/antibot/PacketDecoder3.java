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

public class PacketDecoder3 implements BindingFactory {
   public static final byte packetId;
   private static int lengthSeed = Integer.reverse(-2147483648);
   private static long mixMask = Long.reverse(720575940379279360L);
   private static int stringCount = 128 >>> 230 | 128 << -230;
   private static int cacheSize = Integer.reverse(1073741824);
   private static long hashSeed = Long.reverse(5392715945454797926L);
   private static int typeCode = Integer.reverse(-1073741824);
   private static int headerSkip = Integer.reverse(268435456);
   public static final byte flagByte;
   private static String[] decodedCache = new String[cacheSize];
   private static int trailerSkip = Integer.reverse(-2147483648);
   private byte variant;
   private static long cipherKey;
   private static long mixKey = Long.reverse(4672140005075518566L);
   private static int sentinel = 1048576 >>> 18 | 1048576 << -18;
   private static String[] encodedStrings = new String[stringCount];
   private static int offset = Integer.reverse(0);

   static {
      initStrings();
      packetId = (byte) typeCode;
      flagByte = (byte) sentinel;
   }

   // Bootstrap for the string call sites: binds them to the decrypting method "a".
   private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
      try {
         return new MutableCallSite(
            lookup.findStatic(
                  PacketDecoder3.class,
                  new String(new byte[]{97}, StandardCharsets.UTF_8),
                  MethodType.fromMethodDescriptorString(CipherErrorMessages.decode("", (byte) 79, 65), PacketDecoder3.class.getClassLoader())
               )
               .asType(type)
         );
      } catch (Exception e) {
         throw new RuntimeException(ConfigStringDecoder.decode("", (byte) 79, 69) + name + MessageStringDecoder.decode("", (byte) 79, 69) + type.toString(), e);
      }
   }

   @Override
   @Generated
   public String toString() {
      return callSite0(offset, hashSeed) + this.getVariant() + callSite1(lengthSeed, mixKey ^ mixMask);
   }

   private static void initStrings() {
      try {
         cipherKey = 7359118156752972546L;
         long key = cipherKey ^ 0x8f05965fc062bf37L;
         javax.crypto.Cipher cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         javax.crypto.SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)((int)(key >>> 56));

         for (int index = 1; index < 8; index++) {
            keyBytes[index] = (byte)((int)(key << index * 8 >>> 56));
         }

         cipher.init(
            2,
            factory.generateSecret(new DESKeySpec(keyBytes)),
            new IvParameterSpec(new byte[8])
         );
         int rounds = 1;

         for (int step = 0; step < rounds; step++) {
            switch (step) {
               case 0:
                  encodedStrings[0] = TableStringDecoder.decode("", (byte)25, 68);
                  encodedStrings[1] = DebugTextDecoder.decode("", (byte)25, 69);
                  continue;
               case 1:
                  encodedStrings[0] = EntryStringDecoder.decode("", (byte)25, 68);
                  encodedStrings[1] = LookupMessages.decode("", (byte)25, 65);
                  continue;
               case 2:
                  encodedStrings[0] = CipherErrorMessages.decodeSecondary("", (byte)25, 70);
                  continue;
               case 3:
               default:
                  continue;
               case 4:
                  encodedStrings[0] = ActionStrings.decode("", (byte)25, 66);
            }
         }
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   // Resolved by name from the bootstrap method; decrypts and caches the string at the given index.
   private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      long key = seed ^ 80L ^ 0x8f05965fc062bf37L;
      if (decodedCache[index] == null) {
         javax.crypto.Cipher cipher;
         javax.crypto.SecretKeyFactory factory;
         try {
            cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            factory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         } catch (Exception e) {
            throw new RuntimeException(HintStringDecoder.decode("", (byte)125, 66));
         }

         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)((int)(key >>> 56));

         for (int position = 1; position < 8; position++) {
            keyBytes[position] = (byte)((int)(key << position * 8 >>> 56));
         }

         cipher.init(
            2,
            factory.generateSecret(new DESKeySpec(keyBytes)),
            new IvParameterSpec(new byte[8])
         );
         byte[] encrypted = Base64.getDecoder().decode(encodedStrings[index]);
         String decoded = new String(cipher.doFinal(encrypted), StandardCharsets.UTF_8);
         decodedCache[index] = decoded;
      }

      return decodedCache[index];
   }

   @Override
   public void decode(ByteBuf buf, NettyCodecContext context) {
      this.variant = buf.readByte();
      buf.skipBytes(headerSkip);
      buf.skipBytes(trailerSkip);
      if (context.isAtLeast(NettyCodecContext.THRESHOLD)) {
         PacketBufferUtil.readVarInt(buf);
      }
   }

   @Generated
   public byte getVariant() {
      return this.variant;
   }

   @Generated
   public PacketDecoder3() {
   }

   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   private static String callSite0(int index, long seed) {
      PacketDecoder3.Linkage linked = (PacketDecoder3.Linkage)PacketDecoder3.Linkage.cells
         .get(0);
      if (linked == null) {
         try {
            linked = PacketDecoder3.Linkage.keep(
               0, PacketDecoder3.Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringDecryptType()), null
            );
         } catch (LinkageError error) {
            linked = PacketDecoder3.Linkage.keep(0, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable thrown) {
         throw PacketDecoder3.Linkage.pass(thrown);
      }
   }

   private static MethodHandle bootstrapHandle() {
      PacketDecoder3.Linkage linked = (PacketDecoder3.Linkage)PacketDecoder3.Linkage.cells.get(1);
      if (linked == null) {
         try {
            MethodHandle handle = MethodHandles.lookup().findStatic(PacketDecoder3.class, "", bootstrapType());
            linked = PacketDecoder3.Linkage.keep(1, handle, null);
         } catch (ReflectiveOperationException error) {
            linked = PacketDecoder3.Linkage.keep(1, null, PacketDecoder3.Linkage.failure(error));
         } catch (LinkageError error) {
            linked = PacketDecoder3.Linkage.keep(1, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType bootstrapType() {
      Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(Object.class, parameters);
   }

   private static MethodType stringDecryptType() {
      Class[] parameters = new Class[]{int.class, long.class};
      return MethodType.methodType(String.class, parameters);
   }

   private static String callSite1(int index, long seed) {
      PacketDecoder3.Linkage linked = (PacketDecoder3.Linkage)PacketDecoder3.Linkage.cells
         .get(2);
      if (linked == null) {
         try {
            linked = PacketDecoder3.Linkage.keep(
               2, PacketDecoder3.Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringDecryptType()), null
            );
         } catch (LinkageError error) {
            linked = PacketDecoder3.Linkage.keep(2, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable thrown) {
         throw PacketDecoder3.Linkage.pass(thrown);
      }
   }

   private static final class Linkage {
      static final AtomicReferenceArray<PacketDecoder3.Linkage> cells = new AtomicReferenceArray<>(3);
      final Object value;
      final LinkageError error;

      Linkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static PacketDecoder3.Linkage keep(int cell, Object value, LinkageError error) {
         cells.compareAndSet(cell, null, new PacketDecoder3.Linkage(value, error));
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
            if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            } else {
               return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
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

      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T) thrown;
      }
   }
}
