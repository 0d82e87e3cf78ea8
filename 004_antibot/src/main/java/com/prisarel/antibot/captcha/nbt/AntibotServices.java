package com.prisarel.antibot.captcha.nbt;

import com.prisarel.antibot.DescriptorDecoder;
import com.prisarel.antibot.DescriptorDecoder2;
import com.prisarel.antibot.DescriptorDecryptor;
import com.prisarel.antibot.ReflectionUtil;
import com.prisarel.antibot.StringCipher;
import com.prisarel.antibot.StringDecoderB;
import com.prisarel.antibot.StringDecoderC;
import com.prisarel.antibot.StringDecryptorB;
import com.prisarel.antibot.CipherStringDecoderC;
import com.prisarel.antibot.CipherStringDecoderE;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodHandles.Lookup;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class AntibotServices extends AbstractPacket {

   public final byte[] data;
   private static long keySeedHigh;
   private static int sizeBits;
   private static int allBits;
   private static long nameSeedLow;
   private static int lengthLimit;
   private static int typeBits;
   private static int shortLengthFlag;
   private static int keyCount;
   private static int zeroBits;
   private static int equalFlag;
   private static int nameBits;
   private static String[] decryptedCache;
   private static int notEqualFlag;
   private static int zeroOffset = 0 >>> 228 | 0 << -228;
   private static long typeSeedHigh;
   private static long hashSeed;
   private static long cipherKey;
   private static long keySeedLow;
   private static int cacheSize;
   private static long nameSeedHigh;
   private static String[] encryptedStrings5;
   private static int minLengthFlag;
   private static long typeSeedLow;


   public AntibotServices(byte[] data) {
      this.data = data;
   }

   static {
      zeroBits = Integer.reverse(0);
      allBits = -1 >>> 150 | -1 << -150;
      hashSeed = Long.reverse(5726019145690136284L);
      sizeBits = (512 >>> 9 | 512 << ~9 + 1) & ~0;
      keySeedLow = Long.reverse(1258448315338604252L);
      keySeedHigh = Long.reverse(6773413839565225984L);
      nameBits = 2097152 >>> 84 | 2097152 << ~84 + 1;
      nameSeedLow = Long.reverse(1258448315338604252L);
      nameSeedHigh = Long.reverse(6773413839565225984L);
      typeBits = Integer.reverse(-1073741824);
      typeSeedLow = Long.reverse(1258448315338604252L);
      typeSeedHigh = Long.reverse(6773413839565225984L);
      lengthLimit = 939524096 >>> 219 | 939524096 << ~219 + 1;
      minLengthFlag = (33554432 >>> 89 | 33554432 << ~89 + 1) & ~0;
      shortLengthFlag = 0 >>> 17 | 0 << ~17 + 1;
      equalFlag = 134217728 >>> 219 | 134217728 << ~219 + 1;
      notEqualFlag = Integer.reverse(0);
      cacheSize = (1024 >>> 72 | 1024 << -72) & ~0;
      keyCount = Integer.reverse(536870912);
      decryptedCache = new String[cacheSize];
      encryptedStrings5 = new String[keyCount];
      initStrings();
   }

   static void skipSized(DataInputStream stream) {
      try {
         stream.skipBytes(stream.readInt());
      } catch (IOException e) {
      }

   }

   @Override
   public int hashCode() {
      return Arrays.hashCode(this.data);
   }

   @Override
   public void writeTo3(DataOutputStream stream) throws IOException {
      stream.writeInt(this.initTables().length);
      stream.write(this.initTables());
   }

   @Override
   public byte[] toByteArray() {
      return this.initTables();
   }

   @Override
   public byte[] echoBytes(byte[] bytes) {
      return this.initTables();
   }

   @Override
   public String describe() {
      return describeSite(sizeBits, keySeedLow ^ keySeedHigh) + this.data.length;
   }

   @Override
   public boolean hasMinLength(int length) {
      return this.initTables().length >= length?(minLengthFlag & 1) != 0:(shortLengthFlag & 1) != 0;
   }

   public String getLabel() {
      return labelSite(nameBits, nameSeedLow ^ nameSeedHigh);
   }

   @Override
   public boolean equals(Object other) {
      return this != other && (!(other instanceof AntibotServices) || !Arrays.equals(((AntibotServices)other).data, this.data))?(notEqualFlag & 1) != 0:(equalFlag & 1) != 0;
   }

   // Links a mutable call site to the static method named "a".
   private static Object bootstrap(Lookup lookup, String name, MethodType type) {
      try {
         return new MutableCallSite(lookup.findStatic(AntibotServices.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(DescriptorDecryptor.unscramble("", (byte)13, 68), AntibotServices.class.getClassLoader())).asType(type));
      } catch (Exception e) {
         throw new RuntimeException(StringDecoderB.decrypt("", (byte)13, 66) + name + StringDecoderB.reveal("", (byte)13, 69) + type.toString(), e);
      }
   }

   @Override
   public String getTypeName() {
      return typeNameSite(typeBits, typeSeedLow ^ typeSeedHigh);
   }

   @Override
   public int getType() {
      return lengthLimit;
   }

   // Decrypts and caches the string at the given index; the name "a" is resolved by the bootstrap.
   private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      long key = seed ^ 0x7aL ^ 0xaa24a4e5b5b73407L;
      if(decryptedCache[index] == null) {
         Cipher cipher;
         SecretKeyFactory keyFactory;
         try {
            cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         } catch (Exception e) {
            throw new RuntimeException(ReflectionUtil.unscramble("", (byte)105, 68));
         }

         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)((int)(key >>> 56));

         for(int position = 1; position < 8; ++position) {
            keyBytes[position] = (byte)((int)(key << position * 8 >>> 56));
         }

         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         decryptedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings5[index])), StandardCharsets.UTF_8);
      }

      return decryptedCache[index];
   }

   public static AbstractPacket read(DataInputStream stream) {
      try {
         int length = stream.readInt();
         byte[] bytes = readBytes(stream, length);
         return new AntibotServices(bytes);
      } catch (IOException e) {
         return new NbtCaptchaMessage(errorSite(zeroBits & allBits, hashSeed) + e.getMessage());
      }
   }

   public byte[] initTables() {
      return this.data;
   }

   private static byte[] readBytes(DataInputStream stream, int length) throws IOException {
      if(length < 0) {
         throw new IOException("Negative length: " + length);
      }

      byte[] bytes = new byte[Math.min(length, 8192)];
      int filled = zeroOffset;
      while(filled < length) {
         if(filled == bytes.length) {
            bytes = Arrays.copyOf(bytes, (int)Math.min((long)length, bytes.length * 2L));
         }

         int count = stream.read(bytes, filled, bytes.length - filled);
         if(count < 0) {
            throw new EOFException();
         }

         filled += count;
      }

      return bytes;
   }

   private static void initStrings() {
      try {
         cipherKey = 4286388643349098120L;
         long key = cipherKey ^ 0xaa24a4e5b5b73407L;
         Cipher cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)((int)(key >>> 56));

         int index;
         for(index = 1; index < 8; ++index) {
            keyBytes[index] = (byte)((int)(key << index * 8 >>> 56));
         }

         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         index = 1;

         for(int part = 0; part < index; ++part) {
            switch(part) {
            case 0:
               encryptedStrings5[0] = DescriptorDecoder2.decode("", (byte)32, 65);
               encryptedStrings5[1] = StringDecryptorB.unscramble("", (byte)32, 68);
               encryptedStrings5[2] = CipherStringDecoderC.decode("", (byte)32, 65);
               encryptedStrings5[3] = CipherStringDecoderE.restore("", (byte)32, 70);
               break;
            case 1:
               encryptedStrings5[0] = DescriptorDecoder.decode("", (byte)32, 65);
               encryptedStrings5[1] = StringDecoderB.unmask("", (byte)32, 67);
               encryptedStrings5[2] = StringCipher.decrypt("", (byte)32, 66);
               encryptedStrings5[3] = DescriptorDecryptor.restore("", (byte)32, 70);
               break;
            case 2:
               encryptedStrings5[0] = ReflectionUtil.restore("", (byte)32, 70);
               break;
            case 4:
               encryptedStrings5[0] = StringDecoderC.unmask("", (byte)32, 67);
            }
         }

      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   private static String describeSite(int bits, long seed) {
      Linkage cached = Linkage.cells.get(0);
      Linkage linked = cached;
      if(cached == null) {
         try {
            linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(0, (Object)null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(bits, seed);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static MethodHandle bootstrapHandle() {
      Linkage cached = (Linkage)Linkage.cells.get(1);
      Linkage linked = cached;
      if(cached == null) {
         try {
            linked = Linkage.keep(1, MethodHandles.lookup().findStatic(AntibotServices.class, "", bootstrapType()), (LinkageError)null);
         } catch (ReflectiveOperationException error) {
            linked = Linkage.keep(1, (Object)null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(1, (Object)null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType bootstrapType() {
      Class[] parameters = new Class[]{Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(Object.class, parameters);
   }

   private static MethodType siteType() {
      Class[] parameters = new Class[]{Integer.TYPE, Long.TYPE};
      return MethodType.methodType(String.class, parameters);
   }

   private static String labelSite(int bits, long seed) {
      Linkage cached = Linkage.cells.get(2);
      Linkage linked = cached;
      if(cached == null) {
         try {
            linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(2, (Object)null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(bits, seed);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String typeNameSite(int bits, long seed) {
      Linkage cached = Linkage.cells.get(3);
      Linkage linked = cached;
      if(cached == null) {
         try {
            linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(3, (Object)null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(bits, seed);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String errorSite(int bits, long seed) {
      Linkage cached = Linkage.cells.get(4);
      Linkage linked = cached;
      if(cached == null) {
         try {
            linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(4, (Object)null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(bits, seed);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   // Holds the once-resolved value or linkage error of each call site.
   private static final class Linkage {

      final Object value;
      final LinkageError error;
      static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray(5);


      Linkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static Linkage keep(int cell, Object value, LinkageError error) {
         cells.compareAndSet(cell, (Linkage)null, new Linkage(value, error));
         return (Linkage)cells.get(cell);
      }

      Object get() {
         if(this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      static Object site(MethodHandle bootstrap, Object ... arguments) {
         Object made;
         try {
            made = bootstrap.invokeWithArguments(arguments);
            if(!(made instanceof CallSite)) {
               throw new ClassCastException();
            }

            if(!((CallSite)made).getTarget().type().equals(arguments[2])) {
               throw new WrongMethodTypeException();
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }

         return made;
      }

      static Object constant(MethodHandle bootstrap, Object ... arguments) {
         try {
            if(bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != Lookup.class) {
               throw new BootstrapMethodError();
            }

            return MethodHandles.identity((Class)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static LinkageError failure(ReflectiveOperationException thrown) {
         if(thrown.getCause() instanceof LinkageError) {
            return (LinkageError)thrown.getCause();
         } else {
            Object error = new IncompatibleClassChangeError(thrown.getMessage());
            if(thrown instanceof IllegalAccessException) {
               error = new IllegalAccessError(thrown.getMessage());
            }

            if(thrown instanceof NoSuchMethodException) {
               error = new NoSuchMethodError(thrown.getMessage());
            }

            if(thrown instanceof NoSuchFieldException) {
               error = new NoSuchFieldError(thrown.getMessage());
            }

            ((LinkageError)error).initCause(thrown.getCause() == null?thrown:thrown.getCause());
            return (LinkageError)error;
         }
      }

      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T) thrown;
      }
   }
}
