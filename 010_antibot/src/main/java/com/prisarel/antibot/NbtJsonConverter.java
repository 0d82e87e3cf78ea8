/*
 * Converts NBT-style tag objects to Gson JSON trees and back. toJson dispatches on the tag's
 * numeric type code and recurses into lists and compounds, while fromJson picks a tag class from
 * the JSON element's kind and the Java class of its number, and infers array and list tags from
 * the first element. Error messages for rejected input come from a small table of ciphered
 * strings: each message helper links a MutableCallSite once, through the bootstrap method c, and
 * keeps it in a Linkage cell. That call site's target decrypts and caches table entries, which the
 * static initializer fills in when the class loads.
 */
package com.prisarel.antibot;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import com.prisarel.antibot.captcha.nbt.CaptchaByteValue;
import com.prisarel.antibot.captcha.nbt.CaptchaCode;
import com.prisarel.antibot.captcha.nbt.CaptchaPacket;
import com.prisarel.antibot.captcha.nbt.CaptchaPacket2;
import com.prisarel.antibot.captcha.nbt.CaptchaRating;
import com.prisarel.antibot.captcha.nbt.CaptchaToken;
import com.prisarel.antibot.captcha.nbt.DoubleTag;
import com.prisarel.antibot.captcha.nbt.EncodedLongArray;
import com.prisarel.antibot.captcha.nbt.IntArrayPayload;
import com.prisarel.antibot.captcha.nbt.ListTag;
import com.prisarel.antibot.captcha.nbt.LongTag;
import com.prisarel.antibot.captcha.nbt.NamedTag;
import com.prisarel.antibot.captcha.nbt.NbtCompound;
import com.prisarel.antibot.captcha.nbt.PacketReaderTwo;
import com.prisarel.antibot.captcha.nbt.Tag;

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
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

/**
 * The Lombok-generated private constructor leaves only the static conversion methods as the way to
 * use this class.
 */
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class NbtJsonConverter {

  /**
   * Holds decrypted message texts by index, filled lazily by a; a null slot means that entry has
   * not been decrypted yet.
   */
  private static String[] stringCache;
  /**
   * Base64 cipher texts by index, written once by initStrings during class initialization and read
   * only by a.
   */
  private static String[] encodedStrings;

  /**
   * Maps each tag type code to the matching JSON shape: codes 1 to 6 and 8 become primitives, 7,
   * 11 and 12 become flat arrays, 9 becomes an array built recursively, and 10 becomes an object.
   * Any other code throws.
   */
  public static JsonElement toJson(CaptchaPacket2 tag) {
    switch (tag.getType()) {
      case 1:
        // The code value is narrowed to byte, so a code of 300 would come out as the byte value
        // 44.
        return new JsonPrimitive((byte) ((CaptchaByteValue) tag).getCode());
      case 2:
        return new JsonPrimitive(((PacketReaderTwo) tag).getShortValue());
      case 3:
        return new JsonPrimitive(((CaptchaToken) tag).getValue());
      case 4:
        return new JsonPrimitive(((LongTag) tag).getValue());
      case 5:
        return new JsonPrimitive(((CaptchaRating) tag).getLevel());
      case 6:
        return new JsonPrimitive(((DoubleTag) tag).getValue());
      case 7:
        // Each byte becomes its own JSON number, so a two-byte payload {1, -2} turns into the
        // array [1,-2].
        byte[] bytes = ((CaptchaPacket) tag).getData();
        JsonArray bytesArray = new JsonArray(bytes.length);
        for (byte b : bytes) {
          bytesArray.add(new JsonPrimitive(b));
        }
        return bytesArray;
      case 8:
        return new JsonPrimitive(((CaptchaCode) tag).getValue());
      case 9:
        // Elements are converted recursively, so nested lists and compounds keep their nesting in
        // the JSON array.
        List<CaptchaPacket2> tags = ((ListTag) tag).tags;
        JsonArray tagsArray = new JsonArray(tags.size());
        for (CaptchaPacket2 packet2 : tags) {
          tagsArray.add(toJson(packet2));
        }
        return tagsArray;
      case 10:
        NbtCompound nbtCompound = (NbtCompound) tag;
        JsonObject nbtObject = new JsonObject();
        // Every named entry becomes an object member. If two entries share a name, JsonObject.add
        // keeps the value added last.
        for (NamedTag namedBinaryTag : nbtCompound) {
          nbtObject.add(namedBinaryTag.getName(), toJson(namedBinaryTag.getPayload()));
        }
        return nbtObject;
      case 11:
        int[] ints = ((IntArrayPayload) tag).getValues();
        JsonArray intsArray = new JsonArray(ints.length);
        for (int i : ints) {
          intsArray.add(new JsonPrimitive(i));
        }
        return intsArray;
      case 12:
        long[] longs = ((EncodedLongArray) tag).getValues();
        JsonArray longsArray = new JsonArray(longs.length);
        for (long l : longs) {
          longsArray.add(new JsonPrimitive(l));
        }
        return longsArray;
      default:
        // The message text comes from table entry 3 through the lazily linked call site, and the
        // tag itself is appended after it.
        throw new IllegalArgumentException(toJsonErrorMessage(3, Long.reverse(-7597053215116422417L)) + tag);
    }
  }

  /**
   * Rebuilds a tag from a JSON element by testing primitive, object, array and null in that order.
   * Numbers map by their exact Java class (Byte, Short, Integer, Long, Float, Double). A number of
   * any other class matches none of those branches and ends in the final throw.
   */
  public static CaptchaPacket2 fromJson(JsonElement jsonElement) {
    if (jsonElement instanceof JsonPrimitive) {
      JsonPrimitive primitive = (JsonPrimitive) jsonElement;
      if (primitive.isNumber()) {
        // The branch is chosen by the runtime class of this Number, not by its magnitude. An
        // Integer holding 5 becomes an int tag, while a Byte holding 5 becomes a byte tag.
        Number number = jsonElement.getAsNumber();
        if (number instanceof Byte) {
          return new CaptchaByteValue((byte) number);
        } else if (number instanceof Short) {
          return new PacketReaderTwo((short) number);
        } else if (number instanceof Integer) {
          return new CaptchaToken((int) number);
        } else if (number instanceof Long) {
          return new LongTag((long) number);
        } else if (number instanceof Float) {
          return new CaptchaRating((float) number);
        } else if (number instanceof Double) {
          return new DoubleTag((double) number);
        }
      } else {
        if (primitive.isString()) {
          return new CaptchaCode(primitive.getAsString());
        } else if (primitive.isBoolean()) {
          // Booleans have no tag of their own and are stored as a byte tag holding 1 or 0, so
          // converting back yields a number rather than true or false.
          return new CaptchaByteValue(primitive.getAsBoolean() ? (byte) 1 : 0);
        }
        // This is reached by a primitive that is neither a number, a string nor a boolean. The
        // message comes from table entry 0.
        throw new IllegalArgumentException(primitiveErrorMessage(0, Long.reverse(-7597053215116422417L)) + primitive);
      }
    } else if (jsonElement instanceof JsonObject) {
      JsonObject jsonObject = (JsonObject) jsonElement;
      NbtCompound nbtCompound = new NbtCompound();
      // Each member value is converted recursively and stored under its key, which gives a
      // compound whose entries follow the object's member order.
      for (Map.Entry<String, JsonElement> entry : jsonObject.entrySet()) {
        nbtCompound.put(entry.getKey(), fromJson(entry.getValue()));
      }
      return nbtCompound;
    } else if (jsonElement instanceof JsonArray) {
      JsonArray jsonArray = (JsonArray) jsonElement;
      List<JsonElement> elements = new ArrayList<>();
      for (JsonElement element : jsonArray) {
        elements.add(element);
      }

      // An empty array has no element to infer a type from, so it becomes a list tag with element
      // type 0 and no entries.
      if (elements.isEmpty()) {
        return new ListTag(0, Collections.emptyList());
      }

      // The first element is converted only to learn its type code, and that code decides the
      // result. Type 1 gives a byte array, 3 gives an int array, 4 gives a long array, and any
      // other code gives a list whose elements must all share that type.
      int type = fromJson(elements.get(0)).getType();
      switch (type) {
        case 1: {
          byte[] bytes = new byte[elements.size()];
          for (int i = 0; i < bytes.length; i++) {
            // Every element is cast to JsonPrimitive and its Number to Byte, so a later element of
            // a different kind ends the conversion with a ClassCastException.
            bytes[i] = (Byte) ((JsonPrimitive) elements.get(i)).getAsNumber();
          }
          return new CaptchaPacket(bytes);
        }

        case 3: {
          int[] ints = new int[elements.size()];
          for (int i = 0; i < ints.length; i++) {
            ints[i] = (Integer) ((JsonPrimitive) elements.get(i)).getAsNumber();
          }
          return new IntArrayPayload(ints);
        }

        case 4: {
          long[] longs = new long[elements.size()];
          for (int i = 0; i < longs.length; i++) {
            longs[i] = (Long) ((JsonPrimitive) elements.get(i)).getAsNumber();
          }
          return new EncodedLongArray(longs);
        }

        // This branch covers strings, shorts, floats, doubles, objects and nested arrays. A nested
        // array's type is the code of the tag that the array itself converts to.
        default: {
          List<CaptchaPacket2> tags = new ArrayList<>(elements.size());
          for (JsonElement element : elements) {
            CaptchaPacket2 packet2 = fromJson(element);
            // Mixed element types are rejected using the message from table entry 1. For example,
            // [1.5, "x"] gives a first type of 6, and the string's type 8 then fails this check.
            if (packet2.getType() != type) {
              throw new IllegalArgumentException(listErrorMessage(1, Long.reverse(-7597053215116422417L)));
            }

            tags.add(packet2);
          }

          return new ListTag(type, tags);
        }
      }
    } else if (jsonElement instanceof JsonNull) {
      // A JSON null maps to the shared END tag.
      return Tag.END;
    }

    // This is reached by unknown element kinds and by numbers of unhandled classes, with the
    // message from table entry 2.
    throw new IllegalArgumentException(elementErrorMessage(2, Long.reverse(-7597053215116422417L)) + jsonElement);
  }

  /**
   * Throws any Throwable unchecked. The cast to the type variable T is erased, so a checked
   * exception passes through with no wrapping, and the declared return type lets callers write
   * throw rethrow(...).
   */
  private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
    throw (T) t;
  }

  /**
   * Fetches message text through Linkage cell 0. On first use it links a call site via the
   * bootstrap handle, or records the LinkageError so later calls rethrow that same error.
   */
  private static String toJsonErrorMessage(int index, long key) {
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        // Linkage.site checks that the new call site's target has exactly the (int, long) to
        // String type that invokeExact below depends on.
        linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", stringSiteType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(0, null, error);
      }
    }
    try {
      // invokeExact needs the static call shape (int, long) returning String to match the target
      // type exactly. That is why the cast to String and the primitive arguments must stay as
      // written.
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      // The target declares cipher exceptions, and pass rethrows whatever it throws unchanged,
      // without wrapping.
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Looks up the bootstrap method c once and keeps it in cell 1. A failed lookup is stored as a
   * LinkageError, and each later call rethrows it from get().
   */
  private static MethodHandle bootstrapHandle() {
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      try {
        linked = Linkage.keep(1,
            MethodHandles.lookup().findStatic(NbtJsonConverter.class, "c", bootstrapType()), null);
      } catch (ReflectiveOperationException error) {
        // Reflective failures are converted into the matching LinkageError subtype so that they
        // can be cached and rethrown like link errors.
        linked = Linkage.keep(1, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(1, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  /**
   * Gives the standard bootstrap shape (Lookup, name, MethodType) returning Object, which must
   * match the declared signature of c for findStatic to succeed.
   */
  private static MethodType bootstrapType() {
    Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(Object.class, parameters);
  }

  /**
   * The call-site type that every message helper invokes: an index and a key in, a String out.
   */
  private static MethodType stringSiteType() {
    Class<?>[] parameters = {int.class, long.class};
    return MethodType.methodType(String.class, parameters);
  }

  /**
   * Same lazy linking as toJsonErrorMessage, using cell 2.
   */
  private static String primitiveErrorMessage(int index, long key) {
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
      try {
        linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", stringSiteType()), null);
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

  /**
   * Same lazy linking, using cell 3 and its own call-site name.
   */
  private static String listErrorMessage(int index, long key) {
    Linkage linked = Linkage.cells.get(3);
    if (linked == null) {
      try {
        linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", stringSiteType()), null);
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

  /**
   * Same lazy linking, using cell 4 and its own call-site name.
   */
  private static String elementErrorMessage(int index, long key) {
    Linkage linked = Linkage.cells.get(4);
    if (linked == null) {
      try {
        linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", stringSiteType()), null);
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

  // Bootstrap for the string call sites: binds them to the static method "a" of this class.
  private static Object c(MethodHandles.Lookup lookup, String name, MethodType methodType) {
    try {
      // The target is looked up by the descriptor decoded here and is then adapted with asType to
      // the requested call-site type. That adaptation is what lets Linkage.site's type check pass.
      return new MutableCallSite(lookup.findStatic(
          NbtJsonConverter.class,
          new String(new byte[]{97}, StandardCharsets.UTF_8),
          MethodType.fromMethodDescriptorString(MethodDescriptorDecoder.decryptString("\u00F9\u011B\u011D\u00FD\u0121\u0140\u0138\u014E\u013A\u0109\u0147\u013D\u014B\u0145\u010E\u0133\u0155\u0154\u014C\u0152\u014C\u0121", (byte) 41, 65), NbtJsonConverter.class.getClassLoader())
      ).asType(methodType));
    } catch (Exception e) {
      // Any lookup or adaptation failure becomes a RuntimeException whose message carries the
      // requested name and type, with the cause kept attached.
      throw new RuntimeException(LinkErrorDecoder.decryptString("\u0134\u0141\u0140\u0103\u0143\u013F\u013A\u0143\u014E\u013D\u010A\u013D\u014B\u0152\u0148\u0142\u0150\u0156\u0112\u0499\u049D\u04A5\u048D\u04AA\u04A4\u048D\u04B3\u04B1\u04B4\u04AC\u0129", (byte) 41, 66) + name + LinkErrorDecoder.decryptString("\u010B", (byte) 41, 66) + methodType.toString(), e);
    }
  }

  // Decrypts and caches the encoded string at the given index.
  private static String a(int n, long n2) throws java.security.spec.InvalidKeySpecException, java.security.InvalidAlgorithmParameterException, java.security.InvalidKeyException, javax.crypto.IllegalBlockSizeException, javax.crypto.BadPaddingException {
    // The caller's key is combined with two constants by XOR, and the result is the 64-bit value
    // that becomes the DES key material.
    n2 ^= 0x2FL; n2 ^= 0x7CF2BF74D583EA84L;
// Decryption runs only on the first request for an index, and later calls return the cached text.
// Index n must lie in 0 to 3, the length of both tables.
if (stringCache[n] == null) {
javax.crypto.Cipher   cipher = null;
javax.crypto.SecretKeyFactory   secretKeyFactory = null;
try {
 cipher = javax.crypto.Cipher.getInstance(new java.lang.String(new byte[]{68, 69, 83, 47, 67, 66, 67, 47, 80, 75, 67, 83, 53, 80, 97, 100, 100, 105, 110, 103}, java.nio.charset.StandardCharsets.UTF_8));
 secretKeyFactory = javax.crypto.SecretKeyFactory.getInstance(new java.lang.String(new byte[]{68, 69, 83}, java.nio.charset.StandardCharsets.UTF_8));
 } catch (Exception exception) {
 throw new RuntimeException(StringDecoderF2.decryptString("\u017A\u0187\u0186\u0149\u0189\u0185\u0180\u0189\u0194\u0183\u0150\u0183\u0191\u0198\u018E\u0188\u0196\u019C\u0158\u04DF\u04E3\u04EB\u04D3\u04F0\u04EA\u04D3\u04F9\u04F7\u04FA\u04F2", (byte)76, 65));
 }
 // Splits the key into its eight bytes, most significant first. For example, 0x0102030405060708
 // gives {1, 2, 3, 4, 5, 6, 7, 8}.
 byte[] array = new byte[8];
 array[0] = (byte) (n2 >>> 56);
 for (int i = 1; i < 8; i++) {
 array[i] = (byte) (n2 << i * 8 >>> 56);
 }
 // The eight key bytes go through DESKeySpec and the key factory to build the secret key.
 cipher.init(Cipher.DECRYPT_MODE,
 secretKeyFactory.generateSecret(new DESKeySpec(array)),
 new IvParameterSpec(new byte[8])
 );
// The table entry is Base64-decoded, decrypted and read as UTF-8. A bad key or corrupt entry
// throws from doFinal, and the thrown exception reaches the message helper's caller unchanged.
stringCache[n] = new java.lang.String(cipher.doFinal(java.util.Base64.getDecoder().decode(encodedStrings[n])), java.nio.charset.StandardCharsets.UTF_8);
 }
return stringCache[n];
}

/**
 * Runs once from the static initializer and stores the cipher texts in encodedStrings. Any failure
 * is rethrown unchecked, which makes class initialization fail.
 */
private static void initStrings() {
try {
long encodedKey = -627974313661986490L; encodedKey ^= 0x7CF2BF74D583EA84L;
javax.crypto.Cipher   cipher = javax.crypto.Cipher.getInstance(new java.lang.String(new byte[]{68, 69, 83, 47, 67, 66, 67, 47, 80, 75, 67, 83, 53, 80, 97, 100, 100, 105, 110, 103}, java.nio.charset.StandardCharsets.UTF_8));
javax.crypto.SecretKeyFactory   secretKeyFactory = javax.crypto.SecretKeyFactory.getInstance(new java.lang.String(new byte[]{68, 69, 83}, java.nio.charset.StandardCharsets.UTF_8));
byte[] array = new byte[8];
array[0] = (byte) (encodedKey >>> 56);
for (int i = 1; i < 8; i++) {
array[i] = (byte) (encodedKey << i * 8 >>> 56);
}
cipher.init(Cipher.DECRYPT_MODE,
secretKeyFactory.generateSecret(new DESKeySpec(array)),
new IvParameterSpec(new byte[8])
);
int length = 1;
for (int  j = 0; j < length; j++) {
switch  (j) {
case     0:
// Case 0 writes all four table slots, each decoded from a literal by a helper decoder.
encodedStrings[0] = StringDecoderF2.decryptString("\u01AB\u01EF\u01E0\u01D1\u01F5\u01F4\u01B2\u01F3\u01E7\u01AB\u01E7\u01F8\u01EC\u01C9\u01BA\u01BE\u01BB\u01D3\u01BC\u01D7\u01BC\u0201\u0206\u01F9\u01DE\u01D4\u01E2\u01DF\u020C\u01FA\u01FC\u01C6\u01D0\u020D\u01E1\u020A\u01F2\u0201\u01DF\u01E9\u01E3\u01D5\u01EA\u01DF", (byte)124, 65);
encodedStrings[1] = ArrayDecoder.decryptString("\u05AC\u0571\u0590\u05B3\u05A0\u0582\u0581\u05A4\u05B9\u05B7\u0586\u05A8\u05AC\u05BD\u0587\u0590\u058D\u0579\u059C\u0592\u05B9\u0585\u05A7\u05B3\u0592\u0592\u0595\u05CD\u0598\u058A\u058E\u05BC\u0591\u05B1\u0589\u058E\u05C3\u05A0\u0592\u05B0\u05C3\u05B7\u0596\u05D4\u05BD\u05CE\u05A7\u05AB\u05CA\u05B8\u05C3\u05AE\u05D7\u05D4\u05AB\u05AC", (byte)124,70);
encodedStrings[2] =StringDecoderTwo.decryptString("\u01AB\u01EF\u01E0\u01D1\u01F5\u01F4\u01B2\u01F3\u01E7\u01AB\u01E7\u01D0\u01F9\u01B8\u01F1\u01B1\u01D8\u01EF\u01DA\u01D7\u01C4\u01D6\u01CE\u01C7\u01FD\u01DA\u01FA\u01D8\u01E7\u01EB\u0209\u01CB", (byte)124, 65);
encodedStrings[3] =StringDecoderThree.decryptString("\u056C\u05B0\u05A1\u0592\u05B6\u05B5\u0573\u05B4\u05A8\u056C\u05A7\u05B8\u05B2\u05BA\u0588\u05AB\u05B7\u0591\u057F\u059B\u05C1\u059A\u0584\u05B7\u0584\u059E\u05A8\u05CB\u05BB\u059D\u05CF\u05C8", (byte)124, 70);
break;
case 1:
encodedStrings[0] = ArrayDecoder.decodeString("\u055D\u05A1\u0592\u0583\u05A7\u05A6\u0564\u05A5\u0599\u055D\u0599\u05AA\u059E\u057B\u056C\u0570\u056D\u0585\u056E\u0589\u056E\u05B3\u05B8\u05AB\u0590\u0586\u0594\u0591\u05BE\u05AC\u05AE\u0578\u05C2\u05A3\u058C\u05BB\u0597\u05B8\u059C\u0585\u05BF\u0598\u05BE\u0591", (byte)124, 68);
encodedStrings[1] = DescriptorDecoder2.decryptString("\u05AC\u0571\u0590\u05B3\u05A0\u0582\u0581\u05A4\u05B9\u05B7\u0586\u05A8\u05AC\u05BD\u0587\u0590\u058D\u0579\u059C\u0592\u05B9\u0585\u05A7\u05B3\u0592\u0592\u0595\u05CD\u0598\u058A\u058E\u05BC\u0591\u05B1\u0589\u058E\u05C3\u05A0\u0592\u05B0\u05C3\u05B7\u0596\u05B0\u05B0\u0594\u05B3\u05AA\u05CB\u05AB\u05AC\u05BA\u05E3\u05B0\u05A7\u05C9\u05B2\u05E1\u05EC\u05E8\u05AB\u05E8\u05B9\u05CF", (byte)124, 70);
encodedStrings[2] =HintStringDecoder.decryptString("\u056C\u05B0\u05A1\u0592\u05B6\u05B5\u0573\u05B4\u05A8\u056C\u05A8\u0591\u05BA\u0579\u05B2\u0572\u0599\u05B0\u059B\u0598\u0585\u0599\u05BE\u05B8\u05A0\u05BD\u0583\u0588\u05B8\u05C1\u0589\u05AE\u05B9\u05CD\u05CD\u058B\u0590\u05D7\u05B4\u05C0\u05C9\u05D3\u05B7\u05A0", (byte)124, 69);
encodedStrings[3] =LookupMessages.decryptString("\u01AB\u01EF\u01E0\u01D1\u01F5\u01F4\u01B2\u01F3\u01E7\u01AB\u01E6\u01F7\u01F1\u01F9\u01C7\u01EA\u01F6\u01D0\u01BE\u01DA\u0200\u01CD\u01F5\u01DC\u01E8\u01FF\u01C4\u01F9\u0209\u0200\u01D7\u020F", (byte)124, 65);
break;
case 2:
encodedStrings[0] =StringDecoder06.decryptString("\u057C\u0578\u0564\u0585\u0594\u0583\u057B\u05A6\u05A2\u0596\u0580\u05A0\u059B\u05A4\u05A0\u057C\u05B0\u0590\u0566\u05B5\u05A2\u05A5\u057C\u057D", (byte)124, 68);
break;
case 4:
encodedStrings[0] = DebugTextDecoder.decryptString("\u01A7\u01DC\u01E3\u01F1\u01F0\u01F0\u01BF\u01EF\u01C0\u01B7\u01E2\u01F7\u01C8\u01DB\u01C8\u01CC\u01F9\u01D1\u01D9\u01F9\u01CF\u01BB\u0204\u01D1\u01F7\u0207\u01E6\u01E0\u01EC\u01F9\u0204\u01EF", (byte)124, 65);
break;
default:
break;
} }
} catch (Throwable thrown) {
// Rethrowing unchecked lets checked cipher exceptions leave a method that declares none.
throw rethrow(thrown);
}
} static {
// Both arrays are allocated before initStrings runs, because it writes into encodedStrings and a
// later reads and writes stringCache.
encodedStrings = new String[4];
stringCache = new String[4];
initStrings();
}

  // Lazily links each string call site once through the bootstrap method and remembers the result or failure.
  private static final class Linkage {
    /**
     * Five slots, one per lazily linked value: cell 1 holds the bootstrap handle, and cells 0, 2,
     * 3 and 4 hold the message call sites.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(5);
    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * compareAndSet lets only the first Linkage stored in a cell survive. When threads race, every
     * caller gets back the stored winner, so they all share one call site or one error.
     */
    static Linkage keep(int cell, Object value, LinkageError error) {
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }

    /**
     * Rethrows the stored error on every access, so a failed link fails the same way each time
     * instead of retrying.
     */
    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * Invokes the bootstrap with the lookup, name and type. The result is accepted only if it is a
     * CallSite whose target type equals the requested type in arguments[2].
     */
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

    /**
     * Requires a bootstrap taking a Lookup first and at least two parameters. The value it
     * produces is passed through an identity handle for the class in arguments[2], which converts
     * it to that type.
     */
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

    /**
     * Returns a LinkageError cause as it is. Otherwise it maps IllegalAccessException,
     * NoSuchMethodException and NoSuchFieldException to their Error counterparts, and anything
     * else to IncompatibleClassChangeError.
     */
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
      // The cause chain keeps the original cause, or the exception itself when it has none.
      error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
      return error;
    }

    /**
     * Has the same erased-cast rethrow as rethrow: any throwable leaves unchanged with no
     * checked-exception declaration.
     */
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      throw (T) thrown;
    }
  }
}
