package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class EncryptedPayloadPacket implements Packable {

   private static int offsetMask = Integer.reverse(Integer.MIN_VALUE);
   private static int mask;
   private static int stringIndex = (0 >>> 18 | 0 << ~18 + 1) & ~0;

   private final String text;

   private static long seedValue;
   private static long keyPad = Long.reverse(8502796096475496448L);
   private static long keyMask = Long.reverse(2560341678929122832L);

   private final byte[] payload;

   private static String[] encryptedStrings;

   private static String[] decryptedStrings;
   private static int decryptedCount;
   private static int encryptedCount;

   private static long desKeyBits;

   static {
      mask = Integer.reverse(-1);
      seedValue = Long.reverse(6163221380825519632L);
      decryptedCount = (256 >>> 103 | 256 << ~103 + 1) & ~0;
      encryptedCount = Integer.reverse(1073741824);
      decryptedStrings = new String[decryptedCount];
      encryptedStrings = new String[encryptedCount];
      initEncryptedStrings();
   }

   public EncryptedPayloadPacket(String text, byte[] payload) {
      this.text = text;
      this.payload = payload;
   }

   @Override
   public PacketState getType() {
      return PacketState.PAYLOAD;
   }

   @Override
   public void write(ByteBuf buf, ProtocolDirection dir) {
      ByteBufWriter.writeString(buf, (dir.isAtLeast(ProtocolDirection.CUTOFF)) && lookupString(stringIndex, keyMask ^ keyPad).equals(text) ? lookupString(offsetMask & mask, seedValue) : text);
      buf.writeBytes(payload);
   }

   // Links a call site to the static method named "a".
   private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
      try {
         return new MutableCallSite(lookup.findStatic(EncryptedPayloadPacket.class,
               new String(new byte[]{97}, StandardCharsets.UTF_8),
               MethodType.fromMethodDescriptorString(CipherKeys.unpack("", (byte) 7, 70),
                     EncryptedPayloadPacket.class.getClassLoader()))
               .asType(type));
      } catch (Exception e) {
         throw new RuntimeException(VarHandleCipher.resolve("", (byte) 7, 68) + name
               + LinkageMessages.unpack("", (byte) 7, 70) + type.toString(), e);
      }
   }

   private static void initEncryptedStrings() {
      try {
         desKeyBits = 606099361898959300L;
         long maskedKey = desKeyBits ^ 0x5644457f69c5db2fL;
         Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte) (maskedKey >>> 56);

         for (int i = 1; i < 8; ++i) {
            keyBytes[i] = (byte) (maskedKey << i * 8 >>> 56);
         }

         SecretKey secretKey = secretKeyFactory.generateSecret(new DESKeySpec(keyBytes));
         IvParameterSpec iv = new IvParameterSpec(new byte[8]);
         cipher.init(2, secretKey, iv);
         int count = 1;

         for (int i = 0; i < count; ++i) {
            switch (i) {
               case 0:
                  encryptedStrings[0] = StringTable.decode("", (byte) 18, 67);
                  encryptedStrings[1] = LiteralDecoder.decode("", (byte) 18, 67);
                  break;
               case 1:
                  encryptedStrings[0] = LiteralTable.expand("", (byte) 18, 69);
                  encryptedStrings[1] = LiteralTable.decode("", (byte) 18, 67);
                  break;
               case 2:
                  encryptedStrings[0] = VarHandleCipher.resolve("", (byte) 18, 68);
                  break;
               case 4:
                  encryptedStrings[0] = MessageDecoder.expand("", (byte) 18, 69);
                  break;
               default:
                  break;
            }
         }
      } catch (Throwable e) {
         throw sneakyThrow(e);
      }
   }

   // Decrypts the string at the given index once and caches it.
   private static String a(int index, long keyPackage) throws InvalidAlgorithmParameterException, InvalidKeyException,
         InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      long maskedKey = keyPackage ^ 0x6eL ^ 0x5644457f69c5db2fL;
      String result;
      if (decryptedStrings[index] != null) {
         result = decryptedStrings[index];
      } else {
         Cipher cipher;
         SecretKeyFactory keyFactory;
         try {
            cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         } catch (Exception e) {
            throw new RuntimeException(StringDecoder.lookup("", (byte) 79, 66));
         }
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte) (maskedKey >>> 56);

         for (int i = 1; i < 8; ++i) {
            keyBytes[i] = (byte) (maskedKey << i * 8 >>> 56);
         }

         SecretKey sk = keyFactory.generateSecret(new DESKeySpec(keyBytes));
         cipher.init(2, sk, new IvParameterSpec(new byte[8]));
         byte[] encrypted = Base64.getDecoder().decode(encryptedStrings[index]);
         decryptedStrings[index] = new String(cipher.doFinal(encrypted), StandardCharsets.UTF_8);
         result = decryptedStrings[index];
      }

      return result;
   }

   // Calls a(int, long) without declaring its checked exceptions.
   private static String lookupString(int index, long keyPackage) {
      try {
         return a(index, keyPackage);
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

}
