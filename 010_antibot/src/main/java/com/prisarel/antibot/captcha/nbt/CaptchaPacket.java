package com.prisarel.antibot.captcha.nbt;

import com.prisarel.antibot.StringDecoderF;
import com.prisarel.antibot.StringDecoderA;
import com.prisarel.antibot.StringTableG;
import com.prisarel.antibot.StringDecoder11;
import com.prisarel.antibot.DescriptorStrings;
import com.prisarel.antibot.MessageStrings;
import com.prisarel.antibot.StringDecoder06;
import com.prisarel.antibot.StringDecoder01;
import com.prisarel.antibot.MethodDescriptorDecoder;
import com.prisarel.antibot.StringDecoderB;
import com.prisarel.antibot.StringDecoder17;
import com.prisarel.antibot.StringDecoderG;
import com.prisarel.antibot.StringDecoder07;
import com.prisarel.antibot.StringDecoderTwo;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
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
import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class CaptchaPacket extends PixelCanvas {
   private static int encryptedCount;
   private static int readOffset = 0 >>> 142 | 0 << ~142 + 1;
   private static int valueTextMask;
   private static long valueTextKey;
   private static int decryptedCount;
   private static long describeKey;
   private static String[] encryptedStrings;
   private static long readErrorKey;
   private static long keySeed;
   private static long typeNameKey;
   private static int equalResult;
   private static long describeKeyMask;
   private static int unequalResult;
   private static int readErrorMask;
   private static int describeIndex;
   private static int valueTextIndex;
   private static int belowResult;
   private static int atLeastResult;
   private static int typeId;
   private static int typeNameMask;
   private static int readErrorIndex = 0 >>> 196 | 0 << -196;
   private static int typeNameIndex;
   private static String[] decryptedStrings;
   public final byte[] data;

   public static PixelCanvas read(DataInputStream stream) {
      try {
         int size = stream.readInt();
         if (size < 0) {
            throw new IOException("Invalid length " + size);
         }

         byte[] data = readData(stream, size);
         return new CaptchaPacket(data);
      } catch (IOException e) {
         return new ErrorCanvas(readErrorSite(readErrorIndex & readErrorMask, readErrorKey) + e.getMessage());
      }
   }

   private static byte[] readData(DataInputStream stream, int size) throws IOException {
      byte[] data = new byte[Math.min(size, 8192)];
      int filled = readOffset;
      while (filled < size) {
         if (filled == data.length) {
            data = Arrays.copyOf(data, (int)Math.min((long)size, (long)data.length * 2L));
         }

         stream.readFully(data, filled, data.length - filled);
         filled = data.length;
      }

      return data;
   }

   static void byePacket(DataInputStream stream) {
      try {
         stream.skipBytes(stream.readInt());
      } catch (IOException e) {
      }
   }

   @Override
   public int getType() {
      return typeId;
   }

   public String describe() {
      return describeSite(describeIndex, describeKey ^ describeKeyMask);
   }

   @Override
   public byte[] encode(byte[] dictionary) {
      return this.getData();
   }

   @Override
   public void write(DataOutputStream stream) throws IOException {
      stream.writeInt(this.getData().length);
      stream.write(this.getData());
   }

   public byte[] getData() {
      return this.data;
   }

   // Links each call site to the string decryptor "a".
   private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
      try {
         return new MutableCallSite(
            lookup.findStatic(
               CaptchaPacket.class,
               new String(new byte[]{97}, StandardCharsets.UTF_8),
               MethodType.fromMethodDescriptorString(
                  StringDecoder06.decode("", (byte) 108, 68), CaptchaPacket.class.getClassLoader()
               )
            ).asType(type)
         );
      } catch (Exception e) {
         throw new RuntimeException(
            StringDecoderTwo.decode("", (byte) 108, 65) + name + StringDecoderG.decode("", (byte) 108, 69) + type.toString(),
            e
         );
      }
   }

   @Override
   public byte[] copyData() {
      return this.getData();
   }

   private static void initCipherStrings() {
      try {
         keySeed = -5680740815834711016L;
         long key = keySeed ^ 0x6b0535d80e3b0ad9L;
         Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         byte[] keyData = new byte[8];
         keyData[0] = (byte)(key >>> 56);

         for (int i = 1; i < 8; i++) {
            keyData[i] = (byte)(key << i * 8 >>> 56);
         }

         IvParameterSpec iv = new IvParameterSpec(new byte[8]);
         SecretKey secretKey = factory.generateSecret(new DESKeySpec(keyData));
         cipher.init(2, secretKey, iv);
         int count = 1;

         for (int ix = 0; ix < count; ix++) {
            switch (ix) {
               case 0:
                  encryptedStrings[0] = StringDecoder17.decode("", (byte) 24, 67);
                  encryptedStrings[1] = MethodDescriptorDecoder.decode("", (byte) 24, 65);
                  encryptedStrings[2] = StringTableG.decode("", (byte) 24, 65);
                  encryptedStrings[3] = StringDecoder07.decode("", (byte) 24, 65);
                  break;
               case 1:
                  encryptedStrings[0] = StringDecoderB.decode("", (byte) 24, 68);
                  encryptedStrings[1] = StringDecoderF.decode("", (byte) 24, 67);
                  encryptedStrings[2] = StringDecoderA.decode("", (byte) 24, 66);
                  encryptedStrings[3] = StringDecoder11.decode("", (byte) 24, 70);
                  break;
               case 2:
                  encryptedStrings[0] = MessageStrings.decode("", (byte) 24, 67);
                  break;
               case 4:
                  encryptedStrings[0] = StringDecoder01.decode("", (byte) 24, 66);
            }
         }
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   @Override
   public boolean equals(Object o) {
      return this != o && (!(o instanceof CaptchaPacket) || !Arrays.equals(((CaptchaPacket)o).data, this.data)) ? (unequalResult & 1) != 0 : (equalResult & 1) != 0;
   }

   @Override
   public boolean hasAtLeast(int length) {
      return this.getData().length >= length ? (atLeastResult & 1) != 0 : (belowResult & 1) != 0;
   }

   @Override
   public String getTypeName() {
      return typeNameSite(typeNameIndex & typeNameMask, typeNameKey);
   }

   @Override
   public String getValueText() {
      return valueTextSite(valueTextIndex & valueTextMask, valueTextKey) + this.data.length;
   }

   public CaptchaPacket(byte[] data) {
      this.data = data;
   }

   @Override
   public int hashCode() {
      return Arrays.hashCode(this.data);
   }

   // Decrypts the table entry on first use and caches it; looked up by name from bootstrap.
   private static String a(int invoker, long hash) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      long key = hash ^ 66L ^ 0x6b0535d80e3b0ad9L;
      if (decryptedStrings[invoker] == null) {
         Cipher cipher;
         SecretKeyFactory factory;
         try {
            cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         } catch (Exception e) {
            throw new RuntimeException(DescriptorStrings.decode("", (byte) 43, 65));
         }

         byte[] keyData = new byte[8];
         keyData[0] = (byte)(key >>> 56);

         for (int i = 1; i < 8; i++) {
            keyData[i] = (byte)(key << i * 8 >>> 56);
         }

         IvParameterSpec iv = new IvParameterSpec(new byte[8]);
         SecretKey secretKey = factory.generateSecret(new DESKeySpec(keyData));
         cipher.init(2, secretKey, iv);
         decryptedStrings[invoker] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[invoker])), StandardCharsets.UTF_8);
      }

      return decryptedStrings[invoker];
   }

   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T)thrown;
   }

   static {
      readErrorMask = Integer.reverse(-1);
      readErrorKey = Long.reverse(6503154803973002381L);
      valueTextIndex = Integer.reverse(Integer.MIN_VALUE);
      valueTextMask = -1 >>> 38 | -1 << -38;
      valueTextKey = Long.reverse(6503154803973002381L);
      describeIndex = 524288 >>> 146 | 524288 << -146;
      describeKey = Long.reverse(1747353597469758605L);
      describeKeyMask = Long.reverse(4755801206503243776L);
      typeNameIndex = Integer.reverse(-1073741824);
      typeNameMask = -1 >>> 73 | -1 << ~73 + 1;
      typeNameKey = Long.reverse(6503154803973002381L);
      typeId = Integer.reverse(-536870912);
      atLeastResult = (536870912 >>> 125 | 536870912 << -125) & ~0;
      belowResult = Integer.reverse(0);
      equalResult = (67108864 >>> 58 | 67108864 << ~58 + 1) & ~0;
      unequalResult = 0 >>> 179 | 0 << ~179 + 1;
      decryptedCount = Integer.reverse(536870912);
      encryptedCount = 134217728 >>> 249 | 134217728 << -249;
      decryptedStrings = new String[decryptedCount];
      encryptedStrings = new String[encryptedCount];
      initCipherStrings();
   }

   private static String readErrorSite(int index, long key) {
      IndyLinkage linked = IndyLinkage.cells.get(0);
      if (linked == null) {
         try {
            linked = IndyLinkage.keep(
               0, IndyLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null
            );
         } catch (LinkageError error) {
            linked = IndyLinkage.keep(0, null, error);
         }
      }

      try {
         CallSite callSite = (CallSite)linked.get();
         return (String)callSite.getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw IndyLinkage.pass(thrown);
      }
   }

   private static MethodHandle bootstrapHandle() {
      IndyLinkage linked = IndyLinkage.cells.get(1);
      if (linked == null) {
         try {
            linked = IndyLinkage.keep(
               1,
               MethodHandles.lookup()
                  .findStatic(CaptchaPacket.class, "", bootstrapType()),
               null
            );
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

   private static MethodType siteType() {
      Class[] parameters = new Class[]{int.class, long.class};
      return MethodType.methodType(String.class, parameters);
   }

   private static String describeSite(int index, long key) {
      IndyLinkage linked = IndyLinkage.cells.get(2);
      if (linked == null) {
         try {
            linked = IndyLinkage.keep(
               2, IndyLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null
            );
         } catch (LinkageError error) {
            linked = IndyLinkage.keep(2, null, error);
         }
      }

      try {
         CallSite callSite = (CallSite)linked.get();
         return (String)callSite.getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw IndyLinkage.pass(thrown);
      }
   }

   private static String typeNameSite(int index, long key) {
      IndyLinkage linked = IndyLinkage.cells.get(3);
      if (linked == null) {
         try {
            linked = IndyLinkage.keep(
               3, IndyLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null
            );
         } catch (LinkageError error) {
            linked = IndyLinkage.keep(3, null, error);
         }
      }

      try {
         CallSite callSite = (CallSite)linked.get();
         return (String)callSite.getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw IndyLinkage.pass(thrown);
      }
   }

   private static String valueTextSite(int index, long key) {
      IndyLinkage linked = IndyLinkage.cells.get(4);
      if (linked == null) {
         try {
            linked = IndyLinkage.keep(
               4, IndyLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null
            );
         } catch (LinkageError error) {
            linked = IndyLinkage.keep(4, null, error);
         }
      }

      try {
         CallSite callSite = (CallSite)linked.get();
         return (String)callSite.getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw IndyLinkage.pass(thrown);
      }
   }

   private static final class IndyLinkage {
      static final AtomicReferenceArray<IndyLinkage> cells = new AtomicReferenceArray<>(5);
      final Object value;
      final LinkageError error;

      IndyLinkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static IndyLinkage keep(int cell, Object value, LinkageError error) {
         cells.compareAndSet(cell, null, new IndyLinkage(value, error));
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
               Class type = (Class)arguments[2];
               return MethodHandles.identity(type).invoke(bootstrap.invokeWithArguments(arguments));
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

      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T)thrown;
      }
   }
}
