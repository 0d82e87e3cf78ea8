package com.prisarel.antibot;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

import io.netty.buffer.ByteBuf;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.chat.ComponentSerializer;

public class ChatComponentCodec implements PacketWriter3 {

  private static final Method toJsonTreeMethod;
  private static final Method toJsonMethod;
  private static Gson gson;

  private static String[] decryptedStrings;
  private static String[] encryptedStrings;

  private static int cacheSize;
  private static int tableSize;
  private static long cipherSeed;

  private static int treeErrorIndex;
  private static long treeErrorSeed;
  private static int jsonErrorIndex;
  private static long errorSeedH;
  private static long seedI;
  private static int cipherIndexL;
  private static long cipherSeedM;
  private static long cipherSeedN;
  private static int textIndex;
  private static long seedR;
  private static long seedS;
  private static int fieldIndex;
  private static int errorIndexW;
  private static long seedX;
  private static long seedY;
  private static int suffixIndex;
  private static int errorMaskAa;
  private static long errorSeedAb;
  private static int errorIndex;
  private static long errorSeedB;

  static {
    treeErrorIndex = 0 >>> 253 | 0 << -253;
    treeErrorSeed = Long.reverse(2437877090563539688L);
    jsonErrorIndex = Integer.reverse(Integer.MIN_VALUE);
    errorSeedH = Long.reverse(-1885578551712136472L);
    seedI = Long.reverse(-4323455642275676160L);
    cacheSize = Integer.reverse(-536870912);
    tableSize = Integer.reverse(-536870912);
    cipherIndexL = Integer.reverse(1073741824);
    cipherSeedM = Long.reverse(-1885578551712136472L);
    cipherSeedN = Long.reverse(-4323455642275676160L);
    textIndex = (12582912 >>> 86 | 12582912 << ~86 + 1) & ~0;
    seedR = Long.reverse(-1885578551712136472L);
    seedS = Long.reverse(-4323455642275676160L);
    fieldIndex = 0 >>> 26 | 0 << ~26 + 1;
    errorIndexW = (262144 >>> 176 | 262144 << ~176 + 1) & ~0;
    seedX = Long.reverse(-1885578551712136472L);
    seedY = Long.reverse(-4323455642275676160L);
    suffixIndex = Integer.reverse(-1610612736);
    errorMaskAa = -1 >>> 175 | -1 << ~175 + 1;
    errorSeedAb = Long.reverse(2437877090563539688L);
    errorIndex = (6144 >>> 42 | 6144 << -42) & ~0;
    errorSeedB = Long.reverse(2437877090563539688L);
    decryptedStrings = new String[cacheSize];
    encryptedStrings = new String[tableSize];
    initTables();

    toJsonTreeMethod = ReflectionHelper.findMethod(
        ComponentSerializer.class,
        resolveText(cipherIndexL, cipherSeedM ^ cipherSeedN),
        new Class[]{BaseComponent.class}
    );
    toJsonMethod = ReflectionHelper.findMethod(ComponentSerializer.class, resolveText(textIndex, seedR ^ seedS), new Class[]{BaseComponent.class});
    Field supplier = ReflectionHelper.findFieldByTypeAndIndex(ComponentSerializer.class, Gson.class, fieldIndex);
    if (toJsonTreeMethod == null || toJsonMethod == null) {
      if (supplier == null) throw new RuntimeException(resolveText(errorIndex, errorSeedB));

      try {
        gson = (Gson) supplier.get(null);
      } catch (IllegalAccessException e) {
        throw new RuntimeException(resolveText(errorIndexW, seedX ^ seedY) + ComponentSerializer.class.getCanonicalName() + resolveText(suffixIndex & errorMaskAa, errorSeedAb), e);
      }
    }
  }

  // Fills the table of encrypted strings that decodeText reads from.
  private static void initTables() {
    try {
      cipherSeed = 1675999473574652839L;
      long key = cipherSeed ^ 0x4daa7269262ee8abL;
      Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
      SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
      byte[] keyBytes = new byte[8];
      keyBytes[0] = (byte) (key >>> 56);
      for (int i = 1; i < 8; i++) {
        keyBytes[i] = (byte) (key << i * 8 >>> 56);
      }
      cipher.init(Cipher.DECRYPT_MODE,
              keyFactory.generateSecret(new DESKeySpec(keyBytes)),
              new IvParameterSpec(new byte[8]));
      for (int block = 0, length = 1; block < length; block++) {
        switch (block) {
          case 0:
            encryptedStrings[0] = EncodedTextStore.restore("", (byte) 102, 69);
            encryptedStrings[1] = CipherTextStore.restore("", (byte) 102, 69);
            encryptedStrings[2] = SealedTextStore.unseal("", (byte) 102, 66);
            encryptedStrings[3] = PackedTextStore.extract("", (byte) 102, 70);
            encryptedStrings[4] = HiddenTextStore.unwrap("", (byte) 102, 67);
            encryptedStrings[5] = WrappedTextStore.unwrap("", (byte) 102, 67);
            encryptedStrings[6] = PackedTextStore.unseal("", (byte) 102, 66);
            break;
          case 1:
            encryptedStrings[0] = ScrambledTextStore.unpack("", (byte) 102, 65);
            encryptedStrings[1] = ScrambledTextStore.unpack("", (byte) 102, 65);
            encryptedStrings[2] = LockedTextStore.unpack("", (byte) 102, 65);
            encryptedStrings[3] = CodedTextStore.unseal("", (byte) 102, 66);
            encryptedStrings[4] = GuardedTextStore.unseal("", (byte) 102, 66);
            encryptedStrings[5] = EncodedTextStore.restore("", (byte) 102, 69);
            encryptedStrings[6] = MaskedTextStore.unwrap("", (byte) 102, 67);
            break;
          case 2:
            encryptedStrings[0] = VeiledTextStore.restore("", (byte) 102, 69);
            break;
          case 4:
            encryptedStrings[0] = CipherTextStore.unmask("", (byte) 102, 68);
            break;
          default:
            break;
        }
      }
    } catch (Throwable thrown) {
      throw sneakyThrow(thrown);
    }
  }

  private static String decodeText(int idx, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
          InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
    key ^= 0x23L ^ 0x4daa7269262ee8abL;
    if (decryptedStrings[idx] == null) {
      Cipher cipher;
      SecretKeyFactory keyFactory;
      try {
        cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
        keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
      } catch (Exception e) {
        throw new RuntimeException(MaskedTextStore.unmask("", (byte) 98, 68));
      }

      byte[] keyBytes = new byte[8];
      keyBytes[0] = (byte) (key >>> 56);

      for (int i = 1; i < 8; ++i) {
         keyBytes[i] = (byte) (key << i * 8 >>> 56);
      }

      cipher.init(Cipher.DECRYPT_MODE,
              keyFactory.generateSecret(new DESKeySpec(keyBytes)),
              new IvParameterSpec(new byte[8]));
      decryptedStrings[idx] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[idx])), StandardCharsets.UTF_8);
    }
    return decryptedStrings[idx];
  }

  // Decodes a string, passing security failures on unchecked.
  private static String resolveText(int idx, long key) {
    try {
      return decodeText(idx, key);
    } catch (GeneralSecurityException e) {
      throw sneakyThrow(e);
    }
  }

  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

  @Override
  public void writeBody(ByteBuf byteBuf, PacketContext info, String text) {
    TextComponent textComponent = new TextComponent(TextComponent.fromLegacyText(text));
    PacketWriter.writeString(byteBuf, toJsonString(textComponent));
  }

  private static JsonElement toJsonElement(TextComponent component) {
    try {
      return toJsonTreeMethod != null ? (JsonElement) ReflectionHelper.invokeStatic(toJsonTreeMethod, new Object[]{component}) : gson.toJsonTree(component);
    } catch (InvocationTargetException | IllegalAccessException e) {
      throw new RuntimeException(resolveText(treeErrorIndex, treeErrorSeed), e);
    }
  }

  private static String toJsonString(TextComponent component) {
    try {
      return toJsonMethod != null ? (String) ReflectionHelper.invokeStatic(toJsonMethod, new Object[]{component}) : gson.toJson(component);
    } catch (InvocationTargetException | IllegalAccessException e) {
      throw new RuntimeException(resolveText(jsonErrorIndex, errorSeedH ^ seedI), e);
    }
  }

  @Override
  public void writeHeader(ByteBuf byteBuf, PacketContext info, String text) {
    TextComponent textComponent = new TextComponent(TextComponent.fromLegacyText(text));
    if (info.hasFlag(PacketContext.NBT)) {
      PacketWriter.writeNbt(byteBuf, JsonNbtConverter.fromJson(toJsonElement(textComponent)), null);
    } else {
      PacketWriter.writeString(byteBuf, toJsonString(textComponent));
    }
  }
}
