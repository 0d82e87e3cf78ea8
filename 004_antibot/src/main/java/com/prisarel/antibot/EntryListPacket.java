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

public class EntryListPacket implements Packet{

   private OwnedLabel[] entries;

   @Override
   public void read(ByteBuf in, int version) {
      int size = in.readUnsignedShort();
      this.entries = new OwnedLabel[size];
      for (int i = 0; i < size; i++) {
         AddressSource host = AddressSource.cachedConfigSource(in,version);
         String label = version >= stringMinVersion ? ByteBufReader.readNullableString(in) : null;
         this.entries[i] = new OwnedLabel(host, label);
      }
   }

   @Override
   public void write(ByteBuf out, int version) {
      if (this.entries.length > maxEntries) {
         throw new IllegalArgumentException(
                 resolveFirst(0, prefixKey)
                         + this.entries.length
                         + resolveSecond(1, suffixKey)
                         + 65534
                         + 1
         );
      }
      out.writeShort(this.entries.length);
      for (OwnedLabel en : this.entries) {
         en.owner.write(out,version);
         if (version >= stringWriteThreshold) {
            ByteBufReader.writeNullableString(out, en.tag);
         }
      }
   }

   public EntryListPacket(OwnedLabel[] entries) {
      this.entries = entries;
   }

   public EntryListPacket() {
   }

   public OwnedLabel[] getEntries() {
      return entries;
   }

   // bootstrap for the message call sites: links them to the string decoder "a"
   private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
      try {
         return new MutableCallSite(
            lookup.findStatic(
                  EntryListPacket.class,
                  new String(new byte[]{97}, StandardCharsets.UTF_8),
                  MethodType.fromMethodDescriptorString(DescriptorTextDecoder.decode("", (byte) 88, 65),
                        EntryListPacket.class.getClassLoader())
            )
            .asType(type)
         );
      } catch (Exception cause) {
         throw new RuntimeException(LinkErrorTextDecoder.decode("", (byte) 88, 67) + name
               + LinkSeparatorTextDecoder.decode("", (byte) 88, 65) + type.toString(), cause);
      }
   }

   private static final int maxEntries = 65535;
   private static final int stringMinVersion = 3;
   private static final int stringWriteThreshold = 3;

   private static final long prefixKey = Long.reverse(-2277662000942461718L) ^ 3L;
   private static final long suffixKey = Long.reverse(2334024017484926186L);

   private static final int decodedCount = 2;
   private static final int encryptedCount = 2;
   private static final String [] decodedStrings;
   private static final String [] encryptedStrings;

   private static long desKeySeed;

   private static void initStrings(){
      try {
         desKeySeed = 6283320629151671815L;
         long realDESKey = desKeySeed ^ 0x5e2767edf66fcac3L;
         Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         SecretKeyFactory skf = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte) (realDESKey >>> 56);
         for (int i = 1; i < 8; i++)
            keyBytes[i] = (byte) (realDESKey << i * 8 >>> 56);
         cipher.init(Cipher.DECRYPT_MODE, skf.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

         int steps = 1;
         for (int step = 0; step < steps; step++) {
            switch (step) {
               case 0:
                  encryptedStrings[0] = PrefixTextDecoder.decode("", (byte) 74, 70);
                  encryptedStrings[1] = SuffixTextDecoder.decode("", (byte) 74, 67);
                  break;
               case 1:
                  encryptedStrings[0] = AltPrefixTextDecoder.decode("", (byte) 74, 66);
                  encryptedStrings[1] = AltSuffixTextDecoder.decode("", (byte) 74, 66);
                  break;
               case 2:
                  encryptedStrings[0] = FallbackTextDecoder.decode("", (byte) 74, 68);
                  break;
               case 4:
                  encryptedStrings[0] = SpareTextDecoder.decode("", (byte) 74, 65);
                  break;
               default:
                  break;
            }
         }
      } catch (Throwable t) {
         throw sneakyThrow(t);
      }
   }

   static {
      decodedStrings = new String [decodedCount];
      encryptedStrings = new String [encryptedCount];
      initStrings();
   }

   // decrypts (DES, Base64) and caches the message part at the given index
   private static String a(int index, long decKey) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      long realDESKey = decKey ^ 3L ^ 0x5e2767edf66fcac3L;
      if(decodedStrings[index] == null){
         Cipher cipher;
         SecretKeyFactory skf;

         try{
            cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            skf = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         }catch (Exception e){
            throw new RuntimeException(CipherErrorTextDecoder.decode("", (byte) 116, 68));
         }
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte) (realDESKey >>> 56);
         for (int i = 1; i < 8; i++)
            keyBytes[i] = (byte) (realDESKey << i * 8 >>> 56);
         cipher.init(Cipher.DECRYPT_MODE, skf.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

         decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
      }
      return decodedStrings[index];
   }

   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   private static String resolveFirst(int index, long key) {
      Linkage linked = Linkage.cells.get(0);
      if (linked == null) {
         try {
            linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(0, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable t) {
         throw Linkage.pass(t);
      }
   }

   private static MethodHandle bootstrapHandle() {
      Linkage linked = Linkage.cells.get(1);
      if (linked == null) {
         try {
            linked = Linkage.keep(1,
                  MethodHandles.lookup().findStatic(EntryListPacket.class, "", bootstrapType()),
                  null);
         } catch (ReflectiveOperationException error) {
            linked = Linkage.keep(1, null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(1, null, error);
         }
      }
      return (MethodHandle) linked.get();
   }

   private static MethodType bootstrapType() {
      Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(Object.class, parameters);
   }

   private static MethodType decoderType() {
      Class<?>[] parameters = {int.class, long.class};
      return MethodType.methodType(String.class, parameters);
   }

   private static String resolveSecond(int index, long key) {
      Linkage linked = Linkage.cells.get(2);
      if (linked == null) {
         try {
            linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(2, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable t) {
         throw Linkage.pass(t);
      }
   }

   // lazily linked call sites and handles, keeping the first link result or failure
   private static final class Linkage {
      static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(3);
      final Object value;
      final LinkageError error;

      Linkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static Linkage keep(int cell, Object value, LinkageError error) {
         cells.compareAndSet(cell, null, new Linkage(value, error));
         return cells.get(cell);
      }

      Object get() {
         if (error != null) {
            throw error;
         }
         return value;
      }

      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            Object made = bootstrap.invokeWithArguments(arguments);
            if (!(made instanceof CallSite)) {
               throw new ClassCastException();
            }
            if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
               throw new WrongMethodTypeException();
            }
            return made;
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            if (bootstrap.type().parameterCount() < 2
                  || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            }
            return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static LinkageError failure(ReflectiveOperationException thrown) {
         if (thrown.getCause() instanceof LinkageError) {
            return (LinkageError) thrown.getCause();
         }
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

      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T) thrown;
      }
   }
}
