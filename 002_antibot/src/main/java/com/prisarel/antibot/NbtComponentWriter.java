/*
 * Turns legacy-formatted text (section-sign codes with hex colors) into one of three network
 * encodings, chosen by PacketBufferType: an NBT tag, full-color JSON, or color-downsampled JSON.
 * For NBT, the component is first serialized to a Gson JSON tree, and toBinaryTag then maps that
 * tree recursively onto adventure tags; toJsonElement maps tags back to JSON. Some text, such as
 * error-message prefixes and the key used to wrap mixed list entries, is fetched through call
 * sites that are linked on first use and cached in Linkage.cells. Those call sites end in a(int,
 * long), which decodes entries of a string table that the static initializer fills. The static
 * initializer must therefore finish first: it sets the numeric fields, allocates and fills the
 * table, and then builds the serializer.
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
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
 * Holds no instance fields, so every call works only from static state set once at class load plus
 * its own arguments.
 */
public class NbtComponentWriter implements ComponentWriter {

  private static int byteLoopStart;
  private static int listStartIndex;
  private static long cipherKey;
  private static int longArrayStart;
  private static int emptyKeyIndex;
  private static int maxNameLength;
  private static long emptyKeySeed;
  /**
   * Parses legacy text using section-sign codes with hex color support. It is built last in the
   * static initializer, after the string table is loaded.
   */
  private static final LegacyComponentSerializer decodedStrings;
  private static int seedG;
  private static long noClassArgCount;
  private static long exceptionKey;
  private static int intArrayStart;
  private static int intLoopStart;
  /**
   * Holds one decoded string per index, filled on first request by a and kept after that. Slots
   * nobody has asked for stay null.
   */
  private static String[] decryptedCache;
  private static int byteArrayStart;
  private static int seedH;
  private static long sizeI;
  private static long zeroJ;
  /**
   * Rotating or masking zero still gives zero, so this is 0. write sends it as the length of an
   * empty root-tag name.
   */
  private static int zeroValue = (0 >>> 25 | 0 << -25) & ~0;
  private static String[] encodedStrings;
  private static int maskB2 = Integer.reverse(0);
  private static int maskF;
  private static long seedD;
  private static int wrapKeyIndex;
  private static int wrapKeyMask;
  private static int tagErrorIndex;
  private static long tagErrorSeed;
  private static int cacheSize;
  private static int tableSize;

  static {
    // Order matters here: the two arrays must exist before loadStrings writes into them, and the
    // loop-start fields read later by toBinaryTag and toJsonElement are all set in this block.
    seedD = Long.reverse(-5442552003058308092L);
    exceptionKey = Long.reverse(-720575940379279360L);
    maskF = Integer.reverse(Integer.MIN_VALUE);
    seedG = Integer.reverse(0);
    seedH = 16 >>> 36 | 16 << ~36 + 1;
    sizeI = Long.reverse(-5442552003058308092L);
    zeroJ = Long.reverse(-720575940379279360L);
    byteArrayStart = Integer.reverse(0);
    intLoopStart = 0 >>> 60 | 0 << -60;
    listStartIndex = Integer.reverse(0);
    byteLoopStart = 0 >>> 62 | 0 << -62;
    intArrayStart = Integer.reverse(0);
    longArrayStart = Integer.reverse(0);
    tagErrorIndex = (131072 >>> 176 | 131072 << ~176 + 1) & ~0;
    tagErrorSeed = Long.reverse(4789626350327458820L);
    maxNameLength = 3072 >>> 202 | 3072 << ~202 + 1;
    emptyKeyIndex = -1 >>> 109 | -1 << ~109 + 1;
    emptyKeySeed = Long.reverse(4789626350327458820L);
    wrapKeyIndex = Integer.reverse(536870912);
    wrapKeyMask = Integer.reverse(-1);
    noClassArgCount = Long.reverse(4789626350327458820L);
    // Worked value: 335544320 is 5·2^26. Java masks an int shift count to its low five bits, so
    // >>> 122 shifts by 26 and gives 5, while << -122 shifts by 6 and pushes every set bit out.
    // The OR is therefore 5.
    cacheSize = (335544320 >>> 122 | 335544320 << ~122 + 1) & ~0;
    tableSize = (671088640 >>> 59 | 671088640 << ~59 + 1) & ~0;
    // Both arrays get five slots (tableSize works out to 5 the same way), matching indexes 0 to 4,
    // which loadStrings writes.
    decryptedCache = new String[cacheSize];
    encodedStrings = new String[tableSize];
    loadStrings();
    decodedStrings = LegacyComponentSerializer.legacySection().toBuilder().hexColors().build();
  }

  @Override
  public void write(ByteBuf byteBuf, PacketBufferType flags, String json) {
    // The incoming string is parsed as legacy section-sign text, not as JSON, whatever the
    // parameter name says.
    TextComponent component = decodedStrings.deserialize(json);
    // The checks go from newest to oldest format, so a flag value that passes NBT_COMPONENTS never
    // reaches the JSON branches.
    if (flags.isAtLeast(PacketBufferType.NBT_COMPONENTS)) {
      // The component goes component, then JSON tree, then NBT, so the NBT tag mirrors the JSON
      // layout exactly.
      BinaryTag nbt = toBinaryTag(GsonComponentSerializer.gson().serializeToTree(component));
      BinaryTagType type = nbt.type();
      // Wire layout: one type-id byte, then for older formats a two-byte name length, then the tag
      // payload.
      byteBuf.writeByte(type.id());
      if (flags.isBelow(PacketBufferType.NAMELESS_NBT)) {
        // Below NAMELESS_NBT the root tag carries a name. A length of 0 sends an empty name with
        // no name bytes following.
        byteBuf.writeShort(zeroValue);
      }
      try {
        // The stream writes straight into byteBuf, so the payload lands right after the header
        // bytes written above.
        type.write(nbt, new ByteBufOutputStream(byteBuf));
      } catch (IOException ex) {
        // The IOException is wrapped because write declares no checked exceptions; the message
        // prefix comes from ioErrorText.
        throw new RuntimeException(ioErrorText(maskB2, seedD ^ exceptionKey), ex);
      }
    } else if (flags.isAtLeast(PacketBufferType.HEX_COLORS)) {
      ByteBufWriter.writeString(byteBuf, GsonComponentSerializer.gson().serialize(component));
    } else {
      // Used for formats below HEX_COLORS, so colors are downsampled instead of sent as hex.
      ByteBufWriter.writeString(byteBuf, GsonComponentSerializer.colorDownsamplingGson().serialize(component));
    }
  }

  /**
   * Converts a JSON tree into an NBT tag recursively. Numbers keep their boxed width, strings
   * become string tags, and booleans become bytes. Objects become compounds and arrays become
   * arrays or lists. Anything else, including JsonNull, yields the end tag.
   */
  public static BinaryTag toBinaryTag(JsonElement jsonElement) {
    if (jsonElement instanceof JsonPrimitive) {
      JsonPrimitive json = (JsonPrimitive) jsonElement;
      if (json.isNumber()) {
        // Dispatches on the concrete boxed type. A Number of any other class, such as BigInteger,
        // matches no branch and falls through to the end tag at the bottom.
        Number number = jsonElement.getAsNumber();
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
          // Gson's lazily parsed numbers always become int tags through intValue, whatever form
          // the number was written in.
          return IntBinaryTag.intBinaryTag(number.intValue());
        }
      } else if (json.isString()) {
        return StringBinaryTag.stringBinaryTag(json.getAsString());
      } else if (json.isBoolean()) {
        // maskF is Integer.reverse(MIN_VALUE), which is 1, and seedG is 0, so true becomes byte 1
        // and false becomes byte 0.
        return ByteBinaryTag.byteBinaryTag((byte) (json.getAsBoolean() ? maskF : seedG));
      } else {
        throw new IllegalArgumentException(primitiveErrorText(seedH, sizeI ^ zeroJ) + json);
      }
    } else if (jsonElement instanceof JsonObject) {
      CompoundBinaryTag.Builder compound = CompoundBinaryTag.builder();
      JsonObject json = (JsonObject) jsonElement;
      // Each value is converted recursively before it is put, so nested objects become nested
      // compounds.
      for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
        compound.put(entry.getKey(), toBinaryTag(entry.getValue()));
      }
      return compound.build();
    } else if (jsonElement instanceof JsonArray) {
      JsonArray json = (JsonArray) jsonElement;
      // Copies the elements into a list so that the array branches below can index them by
      // position.
      List<JsonElement> jsonElements = new ArrayList<>();
      for (JsonElement element : json) {
        jsonElements.add(element);
      }
      // An empty array returns before type inference, which needs at least one converted element
      // to pick a type.
      if (jsonElements.isEmpty()) {
        return ListBinaryTag.empty();
      }
      List<BinaryTag> binaryTags = new ArrayList<>(jsonElements.size());
      BinaryTagType<?> reference = null;
      for (JsonElement element : jsonElements) {
        BinaryTag binary = toBinaryTag(element);
        binaryTags.add(binary);
        // The first element fixes the candidate type, and any later mismatch turns it into
        // COMPOUND. For example, [1, "a"] goes from int to string, so reference becomes COMPOUND.
        if (reference == null) {
          reference = binary.type();
        } else if (reference != binary.type()) {
          reference = BinaryTagTypes.COMPOUND;
        }
      }
      // Id 1 (byte), 3 (int) and 4 (long) become packed array tags, and id 10 has its entries
      // wrapped. Every other shared type, such as string, short, float, double or list, stays a
      // plain list tag.
      switch (reference.id()) {
        case 1: {
          byte[] bytes = new byte[jsonElements.size()];
          for (int i = byteArrayStart; i < bytes.length; ++i) {
            // Reads from the original JSON elements, not the converted tags. byteArrayStart is 0,
            // so every index is filled.
            bytes[i] = jsonElements.get(i).getAsNumber().byteValue();
          }
          return ByteArrayBinaryTag.byteArrayBinaryTag(bytes);
        }
        case 10:
          // mixed lists become compound lists: wrap every non-compound entry
          binaryTags.replaceAll(element -> {
            if (element.type() == BinaryTagTypes.COMPOUND) {
              return element;
            }
            // Each non-compound entry becomes a one-entry compound under the key from wrapKeyText.
            // After this the list holds only compounds, which matches COMPOUND as its element
            // type.
            return CompoundBinaryTag.builder().put(wrapKeyText(wrapKeyIndex & wrapKeyMask, noClassArgCount), element).build();
          });
          break;
        case 3: {
          int[] ints = new int[jsonElements.size()];
          for (int j = intLoopStart; j < ints.length; ++j) {
            ints[j] = jsonElements.get(j).getAsNumber().intValue();
          }
          return IntArrayBinaryTag.intArrayBinaryTag(ints);
        }
        case 4: {
          long[] longs = new long[jsonElements.size()];
          for (int k = listStartIndex; k < longs.length; ++k) {
            longs[k] = jsonElements.get(k).getAsNumber().longValue();
          }
          return LongArrayBinaryTag.longArrayBinaryTag(longs);
        }
      }
      // Reached by a compound list after wrapping and by any homogeneous type that has no array
      // form.
      return ListBinaryTag.listBinaryTag(reference, binaryTags);
    }
    // Returned for JsonNull and for numbers that matched no boxed type above.
    return EndBinaryTag.endBinaryTag();
  }

  // fills the encrypted string table used by a(int, long)
  private static void loadStrings() {
    try {
      cipherKey = (long) 2321174875635719725L;
      long key = cipherKey ^ (long) 0xD0C1E1AFA310F34AL;
      Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
      SecretKeyFactory factory =
          SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
      byte[] anotherKey = new byte[8];
      // The key's bytes are taken most-significant first: byte i is bits 63-8i down to 56-8i. For
      // example, key 0x0102030405060708 gives bytes 01 through 08.
      anotherKey[0] = (byte) (int) (key >>> 56);
      for (int i = 1; i < 8; i++) {
        anotherKey[i] = (byte) (int) ((key << 8 * i) >>> 56);
      }
      cipher.init(
          Cipher.DECRYPT_MODE,
          factory.generateSecret(new DESKeySpec(anotherKey)),
          new IvParameterSpec(new byte[8]));
      int imax = 1;
      for (int i = 0; i < imax; i++) {
        switch (i) {
          case 0:
            encodedStrings[0] = ListTextDecoder.unmask("", (byte) 31, 68);
            encodedStrings[1] = MessageTextDecoder.decode("", (byte) 31, 65);
            encodedStrings[2] = ConfigTextDecoder.unscramble("", (byte) 31, 67);
            encodedStrings[3] = KeyStringDecoder.reveal("", (byte) 31, 69);
            encodedStrings[4] = Base64StringDecoder.unscramble("", (byte) 31, 67);
            break;
          case 1:
            encodedStrings[0] = MessageTextDecoder.reveal("", (byte) 31, 69);
            encodedStrings[1] = ErrorTextDecoder.restore("", (byte) 31, 70);
            encodedStrings[2] = TextConstants.unmask("", (byte) 31, 68);
            encodedStrings[3] = ConfigTextDecoder.decode("", (byte) 31, 65);
            encodedStrings[4] = HexStringDecoder.decrypt("", (byte) 31, 66);
            break;
          case 2:
            encodedStrings[0] = CipherStringDecoder.restore("", (byte) 31, 70);
            break;
          case 4:
            encodedStrings[0] = StringStringDecoder.restore("", (byte) 31, 70);
            break;
          default:
            break;
        }
      }
      return;
    } catch (Throwable violatedThrowable) {
      throw rethrow(violatedThrowable);
    }
  }

  // looked up by name from bootstrapCallSite
  private static String a(int num, long key) throws InvalidAlgorithmParameterException,
      InvalidKeyException, InvalidKeySpecException,
      BadPaddingException, IllegalBlockSizeException {
    // The caller's key is XORed with two constants, so the 8-byte cipher key depends on both the
    // call-site argument and these values.
    key ^= (long) 0x6FL;
    key ^= (long) 0xD0C1E1AFA310F34AL;
    // Only the first call for a given index builds a cipher and decodes; later calls return the
    // cached string.
    if (decryptedCache[num] == null) {
      Cipher cipher;
      SecretKeyFactory factory;
      try {
        cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
        factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
      } catch (Exception ex) {
        throw new RuntimeException(FailureTextDecoder.restore("", (byte) 94, 70));
      }
      byte[] anotherKey = new byte[8];
      anotherKey[0] = (byte) (int) (key >>> 56);
      for (int i = 1; i < 8; i++) {
        anotherKey[i] = (byte) (int) ((key << 8 * i) >>> 56);
      }
      cipher.init(
          Cipher.DECRYPT_MODE,
          factory.generateSecret(new DESKeySpec(anotherKey)),
          new IvParameterSpec(new byte[8]));
      // Decodes the table entry from Base64, runs it through the cipher initialized with an 8-byte
      // zero IV, reads the bytes as UTF-8 and caches the result.
      decryptedCache[num] =
          new String(cipher.doFinal(
              Base64.getDecoder().decode(encodedStrings[num])), StandardCharsets.UTF_8);
    }
    return decryptedCache[num];
  }

  /**
   * The reverse of toBinaryTag. Numeric tags become number primitives, the three array tags become
   * JSON arrays of numbers, and lists and compounds recurse. Round trips are not exact: for
   * example, a byte array produced by toBinaryTag comes back as an array of numbers, not as its
   * source JSON.
   */
  public static JsonElement toJsonElement(BinaryTag binaryTag) {
    switch (binaryTag.type().id()) {
      case 1:
        return new JsonPrimitive(((ByteBinaryTag) binaryTag).value());
      case 2:
        return new JsonPrimitive(((ShortBinaryTag) binaryTag).value());
      case 3:
        return new JsonPrimitive(((IntBinaryTag) binaryTag).value());
      case 4:
        return new JsonPrimitive(((LongBinaryTag) binaryTag).value());
      case 5:
        return new JsonPrimitive(((FloatBinaryTag) binaryTag).value());
      case 6:
        return new JsonPrimitive(((DoubleBinaryTag) binaryTag).value());
      case 7: {
        byte[] bytes = ((ByteArrayBinaryTag) binaryTag).value();
        JsonArray jsonArray = new JsonArray(bytes.length);
        byte[] newLen$ = bytes;
        int len$ = newLen$.length;
        // byteLoopStart is 0, so every byte is copied in order as a numeric primitive.
        for (int i$ = byteLoopStart; i$ < len$; ++i$) {
          byte b = newLen$[i$];
          jsonArray.add(new JsonPrimitive(b));
        }
        return jsonArray;
      }
      case 8:
        return new JsonPrimitive(((StringBinaryTag) binaryTag).value());
      case 9: {
        ListBinaryTag list = (ListBinaryTag) binaryTag;
        JsonArray json = new JsonArray(list.size());
        Iterator<? extends BinaryTag> iterator = list.iterator();
        while (iterator.hasNext()) {
          BinaryTag inner = iterator.next();
          JsonElement element = toJsonElement(inner);
          json.add(element);
        }
        return json;
      }
      case 10: {
        CompoundBinaryTag compound = (CompoundBinaryTag) binaryTag;
        JsonObject json = new JsonObject();
        compound.keySet().forEach(key -> {
          // An empty compound key is replaced with text from emptyKeyText; every other key is kept
          // as it is.
          String newKey = key.isEmpty() ?
              emptyKeyText(maxNameLength & emptyKeyIndex, emptyKeySeed) : key;
          json.add(newKey, toJsonElement(compound.get(key)));
        });
        return json;
      }
      case 11: {
        int[] ints = ((IntArrayBinaryTag) binaryTag).value();
        JsonArray jsonArray = new JsonArray(ints.length);
        int[] newLen$ = ints;
        int len$ = newLen$.length;
        for (int i$ = intArrayStart; i$ < len$; ++i$) {
          int b = newLen$[i$];
          jsonArray.add(new JsonPrimitive(b));
        }
        return jsonArray;
      }
      case 12: {
        long[] longs = ((LongArrayBinaryTag) binaryTag).value();
        JsonArray jsonArray = new JsonArray(longs.length);
        long[] newLen$ = longs;
        int len$ = newLen$.length;
        for (int i$ = longArrayStart; i$ < len$; ++i$) {
          long b = newLen$[i$];
          jsonArray.add(new JsonPrimitive(b));
        }
        return jsonArray;
      }
    }
    // Any id not handled above, including the end tag (id 0), is rejected with the tag appended to
    // the message.
    throw new IllegalArgumentException(tagErrorText(tagErrorIndex, tagErrorSeed) + binaryTag);
  }

  // bootstrap for the string call sites, binds them to a(int, long)
  private static Object bootstrapCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
    try {
      // Resolves a static method of this class by name and descriptor, using this class's loader
      // to resolve the descriptor's types.
      MethodHandle handle =
          lookup.findStatic(
              NbtComponentWriter.class,
              new String(new byte[]{97}, StandardCharsets.UTF_8),
              MethodType.fromMethodDescriptorString(
                  MessageTextDecoder.unscramble("", (byte) 121, 67),
                  NbtComponentWriter.class.getClassLoader()));
      // asType adapts the handle to the exact type the call site asked for, and the mutable site
      // lets its target be replaced later.
      return new MutableCallSite(handle.asType(type));
    } catch (Exception ex) {
      // Any lookup failure is reported with the requested name and type included in the message.
      throw new RuntimeException(BootstrapTextDecoder.reveal("", (byte) 121, 69) + name
          + SiteTextDecoder.decrypt("", (byte) 121, 66) + type.toString(), ex);
    }
  }

  @Override
  public void writeDirect(ByteBuf byteBuf, PacketBufferType flags, String json) {
    // Unlike write, this never produces NBT; it always writes a JSON string, with hex colors only
    // from HEX_COLORS upward.
    TextComponent component = decodedStrings.deserialize(json);
    ByteBufWriter.writeString(byteBuf, flags.isAtLeast(PacketBufferType.HEX_COLORS) ?
        GsonComponentSerializer.gson().serialize(component) :
        GsonComponentSerializer.colorDownsamplingGson().serialize(component));
  }

  /**
   * The cast to T is erased at run time, so a checked throwable leaves without being wrapped or
   * declared. The RuntimeException return type only lets callers write throw rethrow(...) so the
   * compiler sees that the path ends.
   */
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

  private static String ioErrorText(int index, long key) {
    // Cell 0 is private to this method. The first caller links the call site and later callers
    // reuse whatever the cell holds.
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        // A LinkageError is stored instead of thrown, so every later call rethrows that same error
        // rather than trying to link again.
        linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(0, null, error);
      }
    }
    try {
      // invokeExact demands the exact (int, long)String type; the String cast is part of the
      // call's signature, not a conversion.
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodHandle bootstrapHandle() {
    // Cell 1 holds the bootstrap handle that all five text methods share, so the lookup is done at
    // most once for the whole class.
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      try {
        linked = Linkage.keep(1,
            MethodHandles.lookup().findStatic(NbtComponentWriter.class, "", bootstrapType()), null);
      } catch (ReflectiveOperationException error) {
        // Reflective failures are converted into LinkageError, so the cell always stores one kind
        // of error, which get can throw unchecked.
        linked = Linkage.keep(1, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(1, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType bootstrapType() {
    Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
    // This is the standard bootstrap shape (Lookup, String, MethodType) returning Object, which
    // findStatic must match exactly.
    return MethodType.methodType(Object.class, parameters);
  }

  private static MethodType siteType() {
    Class<?>[] parameters = {int.class, long.class};
    // This is (int, long)String, the same as a. Linkage.site compares the built call site's target
    // against this type.
    return MethodType.methodType(String.class, parameters);
  }

  private static String primitiveErrorText(int index, long key) {
    // Same linking pattern as ioErrorText, in cell 2.
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
      try {
        linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(2, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static String wrapKeyText(int index, long key) {
    // Same linking pattern, in cell 3.
    Linkage linked = Linkage.cells.get(3);
    if (linked == null) {
      try {
        linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(3, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static String emptyKeyText(int index, long key) {
    // Same linking pattern, in cell 4.
    Linkage linked = Linkage.cells.get(4);
    if (linked == null) {
      try {
        linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(4, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static String tagErrorText(int index, long key) {
    // Same linking pattern, in cell 5.
    Linkage linked = Linkage.cells.get(5);
    if (linked == null) {
      try {
        linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(5, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  // lazily linked call sites and handles, one cell each
  private static final class Linkage {
    /**
     * Six cells: 0, 2, 3, 4 and 5 each hold one text method's call site, and 1 holds the shared
     * bootstrap handle.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(6);
    final Object value;
    /**
     * When set, the cell stands for a failed link and value is ignored.
     */
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static Linkage keep(int cell, Object value, LinkageError error) {
      // compareAndSet lets only the first result be stored if threads race. Every caller then
      // reads the cell back, so all of them use the same object even if their own attempt lost.
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }

    Object get() {
      if (error != null) {
        // The stored error is thrown again on every access; there is no retry.
        throw error;
      }
      return value;
    }

    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        // The arguments are the lookup, the name and the expected type, so arguments[2] is the
        // type checked below.
        Object made = bootstrap.invokeWithArguments(arguments);
        if (!(made instanceof CallSite)) {
          throw new ClassCastException();
        }
        // The target's type must equal the requested type exactly, or the site is rejected.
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
      // A LinkageError cause is reused directly. Otherwise the exception's class picks the
      // matching Error subtype, and IncompatibleClassChangeError is the fallback.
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
      // The cause is the original root cause when there is one, and otherwise the reflective
      // exception itself.
      error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
      return error;
    }

    /**
     * Uses the same erased-cast trick as rethrow, so any throwable from invokeExact passes out
     * unchanged.
     */
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      throw (T) thrown;
    }
  }
}
