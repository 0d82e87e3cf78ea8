/*
 * Converts between Gson JSON trees and adventure NBT tags, and writes chat text into Netty buffers
 * in the component format that a given protocol version expects. Legacy section-coded text is
 * parsed into a component and then serialized either as a JSON string or as a binary NBT tag that
 * toBinaryTag builds from the component's JSON tree. Some exception messages and map keys are not
 * literals: they come from encrypted table entries, fetched through method-handle call sites that
 * link lazily into a(int, long). The static initializer must run first, because it sets the index
 * and key fields those sites receive and fills the encrypted table.
 */
package com.prisarel.antibot;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.internal.LazilyParsedNumber;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufOutputStream;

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
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import net.kyori.adventure.nbt.BinaryTag;
import net.kyori.adventure.nbt.BinaryTagType;
import net.kyori.adventure.nbt.BinaryTagTypes;
import net.kyori.adventure.nbt.ByteArrayBinaryTag;
import net.kyori.adventure.nbt.ByteBinaryTag;
import net.kyori.adventure.nbt.CompoundBinaryTag;
import net.kyori.adventure.nbt.DoubleBinaryTag;
import net.kyori.adventure.nbt.EndBinaryTag;
import net.kyori.adventure.nbt.FloatBinaryTag;
import net.kyori.adventure.nbt.IntArrayBinaryTag;
import net.kyori.adventure.nbt.IntBinaryTag;
import net.kyori.adventure.nbt.ListBinaryTag;
import net.kyori.adventure.nbt.LongArrayBinaryTag;
import net.kyori.adventure.nbt.LongBinaryTag;
import net.kyori.adventure.nbt.ShortBinaryTag;
import net.kyori.adventure.nbt.StringBinaryTag;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.serializer.gson.GsonComponentSerializer;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

/**
 * Stateless apart from static tables, so one instance can serve every connection; both write
 * methods append to the caller's buffer at its current writer index.
 */
public class NbtComponentCodec implements MessageCodec {

  /**
   * Reads section-sign color codes, with hex colors enabled, into a TextComponent before either
   * output format is chosen.
   */
  private static final LegacyComponentSerializer legacySerializer = LegacyComponentSerializer.legacySection().toBuilder().hexColors().build();

  /**
   * Recurses over the JSON tree. Objects become compounds, arrays become typed arrays or lists,
   * and primitives become the matching scalar tag. JSON null, and any Number subclass not tested
   * below, fall through to the End tag at the bottom.
   */
  public static BinaryTag toBinaryTag(JsonElement element) {
    if (element instanceof JsonPrimitive) {
      JsonPrimitive primitive = (JsonPrimitive) element;
      if (primitive.isNumber()) {
        Number number = element.getAsNumber();
        if (number instanceof Byte) {
          return ByteBinaryTag.byteBinaryTag((Byte) number);
        } else if (number instanceof Short) {
          return ShortBinaryTag.shortBinaryTag((Short) number);
        } else if (number instanceof Integer) {
          return IntBinaryTag.intBinaryTag((Integer) number);
        } else if (number instanceof Long) {
          return LongBinaryTag.longBinaryTag((Long) number);
        } else if (number instanceof Float) {
          return FloatBinaryTag.floatBinaryTag((Float) number);
        } else if (number instanceof Double) {
          return DoubleBinaryTag.doubleBinaryTag((Double) number);
        } else if (number instanceof LazilyParsedNumber) {
          return IntBinaryTag.intBinaryTag(number.intValue());
        }
      } else if (primitive.isString()) {
        return StringBinaryTag.stringBinaryTag(primitive.getAsString());
      } else if (primitive.isBoolean()) {
        // NBT has no boolean tag, so a boolean is stored as a Byte tag holding trueValue or
        // falseValue.
        return ByteBinaryTag.byteBinaryTag((byte)(primitive.getAsBoolean() ? trueValue : falseValue));
      } else {
        // The message prefix is fetched through call site 0 with the exception index and key pair.
        throw new IllegalArgumentException(initStringSite0(exceptionIndexH, exceptionKeyI) + primitive);
      }
    } else if (element instanceof JsonObject) {
      CompoundBinaryTag.Builder builder = CompoundBinaryTag.builder();
      for (Map.Entry<String, JsonElement> entry : ((JsonObject) element).entrySet()) {
        builder.put(entry.getKey(), toBinaryTag(entry.getValue()));
      }
      return builder.build();
    } else if (element instanceof JsonArray) {
      List<JsonElement> elements = new ArrayList<>();
      for (JsonElement elem : ((JsonArray) element)) {
        elements.add(elem);
      }

      // An empty array has no element type to infer, so it returns the untyped empty list.
      if (elements.isEmpty()) {
        return ListBinaryTag.empty();
      }

      List<BinaryTag> tags = new ArrayList<>(elements.size());
      // The element type is inferred from the converted tags. The first tag sets it, and any later
      // tag of a different type switches it to COMPOUND. For example, [1, 2] stays Int, while [1,
      // "x"] becomes COMPOUND at the second element.
      BinaryTagType type = null;
      for (JsonElement tag : elements) {
        BinaryTag binary = toBinaryTag(tag);
        tags.add(binary);
        if (type == null) {
          type = binary.type();
          continue;
        }
        if (type != binary.type()) {
          type = BinaryTagTypes.COMPOUND;
        }
      }
      // These cases use the standard NBT type ids: 1 is byte, 3 is int, 4 is long and 10 is
      // compound. Any other uniform type, such as string or short, skips the switch and becomes a
      // plain typed list.
      switch (type.id()) {
        case 1: {
          byte[] arr = new byte[elements.size()];
          // The array values are read again from the original JSON numbers rather than from the
          // converted tags. Each loop start index is set in the static block to the bit-reverse of
          // zero, which is zero, so each slot is filled.
          for (int j = byteTagStart; j < arr.length; j++) {
            arr[j] = elements.get(j).getAsNumber().byteValue();
          }
          return ByteArrayBinaryTag.byteArrayBinaryTag(arr);
        }
        case 3: {
          int[] arr = new int[elements.size()];
          for (int j = intTagStart; j < arr.length; j++) {
            arr[j] = elements.get(j).getAsNumber().intValue();
          }
          return IntArrayBinaryTag.intArrayBinaryTag(arr);
        }
        case 4: {
          long[] arr = new long[elements.size()];
          for (int j = longTagStart; j < arr.length; j++) {
            arr[j] = elements.get(j).getAsNumber().longValue();
          }
          return LongArrayBinaryTag.longArrayBinaryTag(arr);
        }
        case 10: {
          // Mixed element types: every entry that is not a compound gets wrapped in one
          tags.replaceAll(tag -> {
            if (tag.type() == BinaryTagTypes.COMPOUND) {
              return tag;
            } else {
              // A non-compound tag is stored in a single-entry compound under a key fetched
              // through call site 1. After wrapping, the list holds only compounds.
              return CompoundBinaryTag.builder().put(initStringSite1(compoundKeyIndex & compoundKeyMask, listKeyBits), tag).build();
            }
          });
          break;
        }
      }

      // For case 10 the tags list has been rewritten in place, so every element matches the
      // COMPOUND type passed here.
      return ListBinaryTag.listBinaryTag(type, tags);
    }
    // Reached for JsonNull, for any other element kind, and for numbers of an unhandled class.
    return EndBinaryTag.endBinaryTag();
  }

  /**
   * These fields are assigned only in the static initializer. They supply the boolean byte values,
   * the loop start indices, the index and key pairs for the string call sites, and the sizes of
   * the two string tables.
   */
  private static final int trueValue;
  private static final int falseValue;
  private static int errorIndexB;
  private static long errorKeyHigh;
  private static long errorKeyBits;
  private static int exceptionIndexH;
  private static long exceptionKeyI;
  private static int byteTagStart;
  private static int intTagStart;
  private static int longTagStart;
  private static int byteJsonStart;
  private static int intJsonStart;
  private static int longJsonStart;
  private static int errorIndexP;
  private static long errorKeyQ;
  private static long errorKeyR;
  private static int objectKeyIndex;
  private static long stringKeyLow;
  private static long stringKeyHigh;
  private static int compoundKeyIndex;
  private static int compoundKeyMask;
  private static long listKeyBits;
  /**
   * decryptedCount sizes decryptedStrings and encryptedCount sizes encryptedStrings. a(int, long)
   * reads both arrays with the same index, so an index must fit within each of them.
   */
  private static int decryptedCount;
  private static int encryptedCount;
  private static String[] decryptedStrings;
  private static String[] encryptedStrings;
  private static long bootstrapKey;

  /**
   * Inverse of toBinaryTag, dispatching on the NBT type id. Arrays become JSON arrays of numbers,
   * lists and compounds recurse, and any other id, including End (0), reaches the exception below.
   */
  public static JsonElement toJsonElement(BinaryTag binaryTag) {
    switch (binaryTag.type().id()) {
      case 1:
        return new JsonPrimitive(((ByteBinaryTag)binaryTag).value());
      case 2:
        return new JsonPrimitive(((ShortBinaryTag)binaryTag).value());
      case 3:
        return new JsonPrimitive(((IntBinaryTag)binaryTag).value());
      case 4:
        return new JsonPrimitive(((LongBinaryTag)binaryTag).value());
      case 5:
        return new JsonPrimitive(((FloatBinaryTag)binaryTag).value());
      case 6:
        return new JsonPrimitive(((DoubleBinaryTag)binaryTag).value());
      case 7:
        byte[] bytes = ((ByteArrayBinaryTag)binaryTag).value();
        JsonArray byteArray = new JsonArray(bytes.length);
        // The loop starts at byteJsonStart, which the static block sets to the bit-reverse of
        // zero, so every byte is copied.
        for (int index = byteJsonStart; index < bytes.length; index++) {
          byteArray.add(new JsonPrimitive(bytes[index]));
        }
        return byteArray;
      case 8:
        return new JsonPrimitive(((StringBinaryTag) binaryTag).value());
      case 9:
        ListBinaryTag listBinaryTag = (ListBinaryTag) binaryTag;
        JsonArray jsonArray = new JsonArray(listBinaryTag.size());
        for (BinaryTag binaryElement : listBinaryTag) {
          jsonArray.add(toJsonElement(binaryElement));
        }
        return jsonArray;
      case 10:
        CompoundBinaryTag compoundBinaryTag = (CompoundBinaryTag) binaryTag;
        JsonObject jsonObject = new JsonObject();
        // A compound key that is empty is replaced by a string fetched through call site 2; every
        // other key is kept as it is.
        compoundBinaryTag.keySet().forEach(key -> jsonObject.add(key.isEmpty() ? initStringSite2(objectKeyIndex, stringKeyLow ^ stringKeyHigh) : key, toJsonElement(compoundBinaryTag.get(key))));
        return jsonObject;
      case 11:
        int[] ints = ((IntArrayBinaryTag)binaryTag).value();
        JsonArray intArray = new JsonArray(ints.length);
        for (int index = intJsonStart; index < ints.length; index++) {
          intArray.add(new JsonPrimitive(ints[index]));
        }
        return intArray;
      case 12:
        long[] longs = ((LongArrayBinaryTag)binaryTag).value();
        JsonArray longArray = new JsonArray(longs.length);
        for (int index = longJsonStart; index < longs.length; index++) {
          longArray.add(new JsonPrimitive(longs[index]));
        }
        return longArray;
    }
    // The message prefix comes from call site 3, using the XOR of the two key fields as its key.
    throw new IllegalArgumentException(initStringSite3(errorIndexP, errorKeyQ ^ errorKeyR) + binaryTag);
  }

  static {
    // The rotate and bit-reverse expressions below only compute constant values. Their order
    // matters only in that both arrays must exist before initStrings writes into encryptedStrings.
    trueValue = ((0x80000000 >>> 63) | (0x80000000 << -63));
    falseValue = Integer.reverse(0x0);
    compoundKeyIndex = ((0x400 >>> 136) | (0x400 << (~136 + 1))) & ~0x0;
    compoundKeyMask = ((0xFFFFFFFF >>> 145) | (0xFFFFFFFF << (~145 + 1))) & ~0x0;
    intTagStart = ((0x0 >>> 250) | (0x0 << -250)) & ~0x0;
    encryptedCount = ((0xA0 >>> 37) | (0xA0 << -37)) & ~0x0;
    intJsonStart = Integer.reverse(0x0);
    byteJsonStart = ((0x0 >>> 121) | (0x0 << -121));
    decryptedCount = Integer.reverse(0xA0000000);
    longJsonStart = Integer.reverse(0x0);
    errorIndexP = ((0x1 >>> 255) | (0x1 << -255)) & ~0x0;
    byteTagStart = Integer.reverse(0x0);
    longTagStart = Integer.reverse(0x0);
    emptyShort = Integer.reverse(0x0);
    errorIndexB = Integer.reverse(0x0);
    // The tables are allocated before initStrings runs, because it stores into encryptedStrings.
    decryptedStrings = new String[decryptedCount];
    encryptedStrings = new String[encryptedCount];
    errorKeyHigh = Long.reverse(9068146351850333325L);
    errorKeyBits = Long.reverse(1297036692682702848L);
    exceptionIndexH = Integer.reverse(0x80000000);
    exceptionKeyI = Long.reverse(8059340035319342221L);
    errorKeyQ = Long.reverse(9068146351850333325L);
    errorKeyR = Long.reverse(1297036692682702848L);
    objectKeyIndex = Integer.reverse(0xC0000000);
    stringKeyLow = Long.reverse(9068146351850333325L);
    stringKeyHigh = Long.reverse(1297036692682702848L);
    listKeyBits = Long.reverse(8059340035319342221L);
    // Runs last, so every index and key field is already set before any string site can be called.
    initStrings();
  }
  /**
   * Returns the table entry at index, decrypting and caching it on first use. The result depends
   * on key, so each caller must pass the key pair that matches its index.
   */
  private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
    // The effective key mixes the passed key with fixed constants; only this mixed value feeds the
    // key bytes.
    long fKey = key ^ 72 ^ 0xd0efce33931a5aa8L;
    // A cached entry is returned without touching the cipher or the encrypted table again.
    if (decryptedStrings[index] == null) {
      Cipher cipher;
      SecretKeyFactory factory;
      try {
        cipher = Cipher.getInstance(new String(new byte[] { 68, 69, 83, 47, 67, 66, 67, 47, 80, 75, 67, 83, 53, 80, 97, 100, 100, 105, 110, 103 }, StandardCharsets.UTF_8));
        factory = SecretKeyFactory.getInstance(new String(new byte[] { 68, 69, 83 }, StandardCharsets.UTF_8));
      } catch (Exception e) {
        // Failing to obtain the cipher or key factory is turned into an unchecked exception with a
        // restored message.
        throw new RuntimeException(MessageDecoder.restore("\u0150\u015d\u015c\u011f\u015f\u015b\u0156\u015f\u016a\u0159\u0126\u0159\u0167\u016e\u0164\u015e\u016c\u0172\u012e\u04a3\u04c1\u04ba\u04cc\u04bc\u04c7\u04ac\u04b0", (byte) 55, 66));
      }
      // The eight key bytes are the 64-bit fKey in big-endian order. Byte 0 is the top eight bits,
      // and byte i is produced by shifting left by 8·i and taking the top byte.
      byte[] keyBytes = new byte[8];

      keyBytes[0] = (byte) (fKey >>> 56);
      for (int i = 1; i < 8; i++) {
        keyBytes[i] = (byte) (fKey << (i * 8) >>> 56);
      }

      DESKeySpec desKeySpec = new DESKeySpec(keyBytes);
      SecretKey secretKey = factory.generateSecret(desKeySpec);
      // Decryption uses an all-zero eight-byte IV, so the same index and key always yield the same
      // plaintext.
      cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(new byte[8]));
      // The table entry is Base64 text, decoded to bytes, decrypted, and read as UTF-8.
      decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
    }

    return decryptedStrings[index];
  }

  /**
   * Fills encryptedStrings with Base64 text that is produced by helper decoders from literal
   * strings. It is called once, from the static initializer.
   */
  private static void initStrings() {
    try {
      bootstrapKey = -5682185262631674946L;
      // The key bytes are derived from the bootstrap key in the same big-endian way as in a(int,
      // long).
      long k1 = bootstrapKey ^ 0xd0efce33931a5aa8L;
      Cipher cipher = Cipher.getInstance(new String(new byte[] { 68, 69, 83, 47, 67, 66, 67, 47, 80, 75, 67, 83, 53, 80, 97, 100, 100, 105, 110, 103 }, StandardCharsets.UTF_8));
      SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[] { 68, 69, 83 }, StandardCharsets.UTF_8));
      byte[] keyBytes = new byte[8];
      keyBytes[0] = (byte) (k1 >>> 56);
      for (int i = 1; i < 8; i++) {
        keyBytes[i] = (byte) (k1 << (i * 8) >>> 56);
      }
      cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
      // The stage loop picks which switch case writes the table entries; each case stores its
      // slots directly into encryptedStrings.
      for (int stage = 0, nextStage = 1; stage < nextStage; stage++) {
        switch (stage) {
          case 0: {
            encryptedStrings[0] = StringDecoder.decode("\u0480\u0457\u0458\u0455\u0455\u0452\u0482\u0462\u0482\u0445\u0466\u047e\u0443\u048d\u0474\u0485\u0474\u0456\u046e\u046b\u0493\u048e\u0494\u044e\u0469\u046a\u049d\u0472\u0476\u0490\u045f\u045b\u0490\u0483\u04a6\u0498\u047d\u04a2\u0496\u047e\u04a7\u04a7\u04a9\u0474", (byte) 29, 67);
            encryptedStrings[1] = TextDecoder.decode("\u0481\u043f\u047a\u0488\u0446\u0464\u0447\u0481\u0447\u0480\u0469\u0483\u046d\u048c\u046b\u0466\u0447\u0493\u048d\u0453\u0470\u0477\u0466\u0498\u0486\u0455\u0457\u045b\u046b\u0495\u047f\u0478\u0495\u0499\u0482\u0484\u0481\u0496\u0481\u046a\u04a2\u0481\u0487\u0474", (byte) 29, 67);
            encryptedStrings[2] = CharDecoder.unpack("\u054e\u050c\u0547\u0555\u0513\u0531\u0514\u054e\u0514\u054d\u0536\u0530\u0518\u0557\u051b\u0540\u0552\u051a\u0538\u0545\u0552\u0559\u055e\u0544\u056a\u052b\u054a\u056a\u0524\u0564\u053f\u056a", (byte) 29, 70);
            encryptedStrings[3] = TextDecoder.decode("\u0466\u0442\u047c\u0487\u046a\u047e\u0455\u0459\u048d\u0485\u0463\u0454", (byte) 29, 67);
            encryptedStrings[4] = SymbolDecoder.reveal("\u010f\u00fd\u0123\u0128\u0133\u010e\u0100\u0102\u0114\u0118\u0108\u0101", (byte) 29, 65);
            break;
          }
          case 1: {
            encryptedStrings[0] = LiteralDecoder.restore("\u012d\u0104\u0105\u0102\u0102\u00ff\u012f\u010f\u012f\u00f2\u0113\u012b\u00f0\u013a\u0121\u0132\u0121\u0103\u011b\u0118\u0140\u013b\u0141\u00fb\u0116\u0117\u014a\u011f\u0123\u013d\u010c\u0108\u014d\u0149\u0148\u0143\u014e\u0152\u0143\u0121\u0158\u0138\u0113\u0121", (byte) 29, 66);
            encryptedStrings[1] = TokenDecoder.decode("\u0481\u043f\u047a\u0488\u0446\u0464\u0447\u0481\u0447\u0480\u0469\u0483\u046d\u048c\u046b\u0466\u0447\u0493\u048d\u0453\u0470\u0477\u0466\u0498\u0486\u0455\u0457\u045b\u046b\u0495\u047f\u0478\u047c\u0494\u04a0\u0486\u0467\u0472\u04a2\u0496\u04a2\u0496\u049d\u0474", (byte) 29, 67);
            encryptedStrings[2] = GlyphDecoder.decode("\u0481\u043f\u047a\u0488\u0446\u0464\u0447\u0481\u0447\u0480\u0469\u0463\u044b\u048a\u044e\u0473\u0485\u044d\u046b\u0478\u0485\u0489\u0475\u0496\u0499\u0470\u049f\u047f\u0474\u045a\u0462\u048f", (byte) 29, 67);
            encryptedStrings[3] = PhraseDecoder.reveal("\u0123\u010b\u00f3\u00ee\u0116\u0134\u0136\u0135\u0134\u010a\u011c\u0130\u010b\u013a\u0131\u013a\u0141\u0103\u0136\u0120\u00f8\u0135\u010c\u010d", (byte) 29, 65);
            encryptedStrings[4] = SymbolDecoder.reveal("\u0112\u00f2\u00f1\u00ff\u010b\u0111\u00f1\u0135\u010c\u012b\u0132\u0101", (byte) 29, 65);
            break;
          }
          case 2: {
            encryptedStrings[0] = LiteralDecoder.decode("\u045f\u0455\u0462\u0455\u0466\u0458\u0488\u0448\u0480\u045a\u0446\u0454", (byte) 29, 67);
            break;
          }
          case 4: {
            encryptedStrings[0] = WordDecoder.decode("\u0480\u0457\u0444\u045a\u0465\u0473\u0481\u0457\u047d\u0469\u0477\u044d\u048a\u048b\u0494\u0464\u0491\u0489\u0456\u0490\u0473\u046b\u0469\u048d\u047b\u0488\u0491\u045b\u047e\u0459\u0462\u049b", (byte) 29, 67);
            break;
          }
        }
      }
    } catch (Throwable t) {
      // rethrow lets a checked exception leave the static initializer unwrapped, because the
      // generic cast is erased at runtime.
      throw rethrow(t);
    }
  }

  // Bootstrap for the string call sites: binds them to a(int, long)
  private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
    try {
      // The target is looked up by a name built from a byte array and a descriptor restored from a
      // string, then adapted with asType to the type the linking site asked for. Linkage.site then
      // requires that type to equal (int, long) String.
      return new MutableCallSite(lookup.findStatic(NbtComponentCodec.class, new String(new byte[] { 97 }, StandardCharsets.UTF_8),
        MethodType.fromMethodDescriptorString(GlyphDecoder.unpack("\u0511\u0533\u0535\u0515\u0539\u0558\u0550\u0566\u0552\u0521\u055f\u0555\u0563\u055d\u0526\u054b\u056d\u056c\u0564\u056a\u0564\u0539", (byte) 45, 70), NbtComponentCodec.class.getClassLoader())).asType(type));
    } catch (Exception e) {
      // On failure, the message includes the requested name and type to identify which link
      // failed.
      throw new RuntimeException(StringDecoder.restore("\u013c\u0149\u0148\u010b\u014b\u0147\u0142\u014b\u0156\u0145\u0112\u0145\u0153\u015a\u0150\u014a\u0158\u015e\u011a\u048f\u04ad\u04a6\u04b8\u04a8\u04b3\u0498\u049c\u012e", (byte) 45, 66)
        + name + LabelDecoder.unpack("\u0523", (byte) 45, 70) + type.toString(), e);
    }
  }

  /**
   * Written as the root name length for protocol versions whose root NBT tag is still named.
   */
  private static int emptyShort;

  @Override
  public void writeJsonComponent(ByteBuf responseBuf, ProtocolVersion version, String msg) {
    // Older clients cannot show hex colors, so below HEX_COLOR_VERSION the color-downsampling Gson
    // serializer is used instead of the plain one.
    TextComponent textComponent = legacySerializer.deserialize(msg);
    ByteBufUtils.writeString(responseBuf, version.isAtLeast(ProtocolVersion.HEX_COLOR_VERSION) ? GsonComponentSerializer.gson().serialize(textComponent) : GsonComponentSerializer.colorDownsamplingGson().serialize(textComponent));
  }

  @Override
  public void writeComponent(ByteBuf responseBuf, ProtocolVersion version, String msg) {
    TextComponent textComponent = legacySerializer.deserialize(msg);
    // From NBT_COMPONENT_VERSION on, the component is sent as binary NBT. It is converted to a
    // Gson tree first and then through toBinaryTag.
    if (version.isAtLeast(ProtocolVersion.NBT_COMPONENT_VERSION)) {
      BinaryTag serialized = toBinaryTag(GsonComponentSerializer.gson().serializeToTree(textComponent));
      BinaryTagType tagType = serialized.type();
      // The tag type id is written first, because the payload written by tagType.write carries no
      // type byte of its own.
      responseBuf.writeByte(tagType.id());

      // Earlier versions expect a named root tag, so a name length short goes between the type
      // byte and the payload.
      if (version.isBefore(ProtocolVersion.UNNAMED_ROOT_VERSION)) {
        responseBuf.writeShort(emptyShort);
      }
      try {
        // The stream wraps responseBuf, so the payload goes straight after the header bytes
        // written above.
        tagType.write(serialized, new ByteBufOutputStream(responseBuf));
      } catch (IOException e) {
        // An IOException from the tag writer is wrapped with a message from call site 4.
        throw new RuntimeException(initStringSite4(errorIndexB, errorKeyHigh ^ errorKeyBits), e);
      }
    } else {
      // Before NBT components, the text is sent as a JSON string, with the same hex-color choice
      // as writeJsonComponent.
      ByteBufUtils.writeString(responseBuf, version.isAtLeast(ProtocolVersion.HEX_COLOR_VERSION) ? GsonComponentSerializer.gson().serialize(textComponent) : GsonComponentSerializer.colorDownsamplingGson().serialize(textComponent));
    }
  }

  /**
   * A cached result of one lazy link step: either a value or the LinkageError that linking raised.
   * A failed link therefore fails the same way on every later call.
   */
  private static final class Linkage {

    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * Rethrows the stored error instead of returning null, so callers never see a value from a
     * failed link.
     */
    Object get() {
      if (this.error != null) {
        throw this.error;
      }
      return this.value;
    }

    /**
     * Holds six slots. Slot 1 holds the bootstrap method handle, and slots 0 and 2 to 5 hold the
     * call sites for initStringSite0 to initStringSite4.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(6);

    /**
     * compareAndSet only fills an empty slot, so when threads race the first stored Linkage wins.
     * Every caller then reads back that same winner.
     */
    static Linkage keep(int cell, Object value, LinkageError error) {
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }

    /**
     * Invokes the bootstrap with (lookup, name, type). The result must be a CallSite whose target
     * type equals arguments[2], or the call fails.
     */
    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        Object site = bootstrap.invokeWithArguments(arguments);
        if (!(site instanceof CallSite)) {
          throw new ClassCastException();
        }
        // The exact type check is needed because callers use invokeExact with (int, long) String,
        // which would fail on any other target type.
        if (!((CallSite) site).getTarget().type().equals(arguments[2])) {
          throw new WrongMethodTypeException();
        }
        return site;
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    /**
     * Checks that the bootstrap takes a Lookup as its first of at least two parameters. It then
     * casts the bootstrap's result to the class in arguments[2] through an identity handle.
     */
    static Object constant(MethodHandle bootstrap, Object... arguments) {
      try {
        if ((bootstrap.type().parameterCount() < 2) || (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) arguments[2])
          .invoke(bootstrap.invokeWithArguments(arguments));
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    /**
     * Maps a reflective exception to the matching LinkageError: a LinkageError cause is returned
     * directly, and otherwise the error type follows the exception class.
     */
    static LinkageError failure(ReflectiveOperationException e) {
      if (e.getCause() instanceof LinkageError) {
        return (LinkageError) e.getCause();
      }
      // IncompatibleClassChangeError is the fallback for any ReflectiveOperationException not
      // matched below.
      LinkageError l = new IncompatibleClassChangeError(e.getMessage());
      if (e instanceof IllegalAccessException) {
        l = new IllegalAccessError(e.getMessage());
      }
      if (e instanceof NoSuchMethodException) {
        l = new NoSuchMethodError(e.getMessage());
      }
      if (e instanceof NoSuchFieldException) {
        l = new NoSuchFieldError(e.getMessage());
      }

      // The cause is the original exception's own cause if it has one, otherwise the exception
      // itself.
      l.initCause(e.getCause() == null ? e : e.getCause());
      return l;
    }

    /**
     * Throws t without wrapping. The RuntimeException return type only lets callers write throw
     * pass(t).
     */
    static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
      throw (T) t;
    }

  }

  /**
   * Same unchecked rethrow as Linkage.pass, used by initStrings.
   */
  private static <T extends Throwable> RuntimeException rethrow(Throwable exception) throws T {
    throw (T) exception;
  }

  /**
   * Links slot 0 on its first call, then invokes the cached target with index and key;
   * initStringSite1 to initStringSite4 repeat this pattern for slots 2 to 5.
   */
  private static String initStringSite0(int index, long key) {
    Linkage site = Linkage.cells.get(0);
    // An empty slot means this site has not been linked yet. A LinkageError raised during linking
    // is stored too, so a failed link is not retried.
    if (site == null) {
      try {
        site = Linkage.keep(0, Linkage.site(initLinkSite(), MethodHandles.lookup(), "\u3e80", initDecodeType()), null);
      } catch (LinkageError e) {
        site = Linkage.keep(0, null, e);
      }
    }
    try {
      // invokeExact requires the (int, long) String signature, which Linkage.site has already
      // checked; anything the target throws is rethrown unwrapped.
      return (String) ((CallSite) site.get()).getTarget().invokeExact(index, key);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  /**
   * Resolves and caches the handle for the bootstrap method c in slot 1, which all five string
   * sites share. A lookup failure is stored as a LinkageError.
   */
  private static MethodHandle initLinkSite() {
    Linkage site = Linkage.cells.get(1);
    if (site == null) {
      try {
        // The lookup type must match c's declared signature, (Lookup, String, MethodType) Object,
        // or findStatic fails.
        site = Linkage.keep(1, MethodHandles.lookup().findStatic(NbtComponentCodec.class, "c", initBootstrapType()), null);
      } catch (ReflectiveOperationException e) {
        site = Linkage.keep(1, null, Linkage.failure(e));
      } catch (LinkageError e) {
        site = Linkage.keep(1, null, e);
      }
    }
    return (MethodHandle) site.get();
  }

  /**
   * The bootstrap signature that findStatic needs in order to locate c.
   */
  private static MethodType initBootstrapType() {
    Class<?>[] classes = new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class };
    return MethodType.methodType(Object.class, classes);
  }

  /**
   * The call-site type passed to c and checked by Linkage.site: an int index and a long key
   * returning String.
   */
  private static MethodType initDecodeType() {
    Class<?>[] classes = new Class<?>[] { int.class, long.class };
    return MethodType.methodType(String.class, classes);
  }

  /**
   * Uses slot 2. It supplies the key for values wrapped in mixed-type lists in toBinaryTag.
   */
  private static String initStringSite1(int index, long key) {
    Linkage site = Linkage.cells.get(2);
    if (site == null) {
      try {
        site = Linkage.keep(2, Linkage.site(initLinkSite(), MethodHandles.lookup(), "\u3e80", initDecodeType()), null);
      } catch (LinkageError e) {
        site = Linkage.keep(2, null, e);
      }
    }
    try {
      return (String) ((CallSite) site.get()).getTarget().invokeExact(index, key);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  /**
   * Uses slot 3. It supplies the replacement for empty compound keys in toJsonElement.
   */
  private static String initStringSite2(int index, long key) {
    Linkage site = Linkage.cells.get(3);
    if (site == null) {
      try {
        site = Linkage.keep(3, Linkage.site(initLinkSite(), MethodHandles.lookup(), "\u3e80", initDecodeType()), null);
      } catch (LinkageError e) {
        site = Linkage.keep(3, null, e);
      }
    }
    try {
      return (String) ((CallSite) site.get()).getTarget().invokeExact(index, key);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  /**
   * Uses slot 4. It supplies the prefix for the unknown-tag-type exception in toJsonElement.
   */
  private static String initStringSite3(int index, long key) {
    Linkage site = Linkage.cells.get(4);
    if (site == null) {
      try {
        site = Linkage.keep(4, Linkage.site(initLinkSite(), MethodHandles.lookup(), "\u3e80", initDecodeType()), null);
      } catch (LinkageError e) {
        site = Linkage.keep(4, null, e);
      }
    }
    try {
      return (String) ((CallSite) site.get()).getTarget().invokeExact(index, key);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  /**
   * Uses slot 5. It supplies the message used when writing the NBT payload fails in
   * writeComponent.
   */
  private static String initStringSite4(int index, long key) {
    Linkage site = Linkage.cells.get(5);
    if (site == null) {
      try {
        site = Linkage.keep(5, Linkage.site(initLinkSite(), MethodHandles.lookup(), "\u3e80", initDecodeType()), null);
      } catch (LinkageError e) {
        site = Linkage.keep(5, null, e);
      }
    }
    try {
      return (String) ((CallSite) site.get()).getTarget().invokeExact(index, key);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }
}
