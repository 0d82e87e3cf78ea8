package com.prisarel.antibot;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.prisarel.antibot.captcha.tag.BinaryCaptchaData;
import com.prisarel.antibot.captcha.tag.CaptchaFloat;
import com.prisarel.antibot.captcha.tag.CaptchaNodeGroup;
import com.prisarel.antibot.captcha.tag.CaptchaToken;
import com.prisarel.antibot.captcha.tag.DoubleValue;
import com.prisarel.antibot.captcha.tag.EncodedText;
import com.prisarel.antibot.captcha.tag.IntArrayPayload;
import com.prisarel.antibot.captcha.tag.ListTag;
import com.prisarel.antibot.captcha.tag.LongArrayPayload;
import com.prisarel.antibot.captcha.tag.LongTag;
import com.prisarel.antibot.captcha.tag.NamedTag;
import com.prisarel.antibot.captcha.tag.NbtByte;
import com.prisarel.antibot.captcha.tag.NbtTag;
import com.prisarel.antibot.captcha.tag.Packet;
import com.prisarel.antibot.captcha.tag.ShortTag;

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
import java.util.Iterator;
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

public class NbtJsonConverter {
   private static String[] encodedStrings;
   private static int firstIndex;
   private static int zeroOffset;
   private static String message3(int index, long key) {
      CallSiteLinker linked = CallSiteLinker.cells.get(4);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(4, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", messageType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(4, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   private static long fallbackKey;
   private static int cacheSize;
   private static String message2(int index, long key) {
      CallSiteLinker linked = CallSiteLinker.cells.get(3);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(3, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", messageType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(3, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   private static long textKey;
   private static int longCopyStart;
   private static int longFillStart;
   private static int byteCopyStart;

   private static int intCopyStart;
   private static int fullMask;
   private static long desKeySeed;
   private static int oneIndex;
   private static long keyA;
   private static long keyB;
   private static int intFillStart;
   private static int typeIndex;
   private static int allBitsMask;
   private static long errorKey;
   private static int emptyIndex;
   private static int encodedCount;
   private static int minIntMask;
   private static String[] decodedStrings;
   private static int byteFillStart;

   private static String message1(int index, long key) {
      CallSiteLinker linked = CallSiteLinker.cells.get(2);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(2, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", messageType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(2, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   private NbtJsonConverter() {
   }

   public static JsonElement toJson(Packet tag) {
      switch (tag.getPacketId()) {
         case 1:
            return new JsonPrimitive((byte)((NbtByte)tag).getValue());
         case 2:
            return new JsonPrimitive(((ShortTag)tag).getValue());
         case 3:
            return new JsonPrimitive(((CaptchaToken)tag).getValue());
         case 4:
            return new JsonPrimitive(((LongTag)tag).getValue());
         case 5:
            return new JsonPrimitive(((CaptchaFloat)tag).getValue());
         case 6:
            return new JsonPrimitive(((DoubleValue)tag).getValue());
         case 7:
            byte[] bytes = ((BinaryCaptchaData)tag).getValues();
            JsonArray byteArray = new JsonArray(bytes.length);
            byte[] byteCopy;
            int byteCount = (byteCopy = bytes).length;

            for(int index = byteCopyStart; index < byteCount; ++index) {
               byte value = byteCopy[index];
               byteArray.add(new JsonPrimitive(value));
            }

            return byteArray;
         case 8:
            return new JsonPrimitive(((EncodedText)tag).getName());
         case 9:
            List children = ((ListTag)tag).children;
            JsonArray childArray = new JsonArray(children.size());
            Iterator childIterator = children.iterator();

            while(childIterator.hasNext()) {
               Packet child = (Packet)childIterator.next();
               childArray.add(toJson(child));
            }

            return childArray;
         case 10:
            CaptchaNodeGroup group = (CaptchaNodeGroup)tag;
            JsonObject object = new JsonObject();
            Iterator entryIterator = group.iterator();

            while(entryIterator.hasNext()) {
               NamedTag entry = (NamedTag)entryIterator.next();
               object.add(entry.getName(), toJson(entry.getValue()));
            }

            return object;
         case 11:
            int[] ints = ((IntArrayPayload)tag).getValues();
            JsonArray intArray = new JsonArray(ints.length);
            int[] intCopy;
            int intCount = (intCopy = ints).length;

            for(int index = intCopyStart; index < intCount; ++index) {
               int value = intCopy[index];
               intArray.add(new JsonPrimitive(value));
            }

            return intArray;
         case 12:
            long[] longs = ((LongArrayPayload)tag).getValues();
            JsonArray longArray = new JsonArray(longs.length);
            long[] longCopy;
            int longCount = (longCopy = longs).length;

            for(int index = longCopyStart; index < longCount; ++index) {
               long value = longCopy[index];
               longArray.add(new JsonPrimitive(value));
            }

            return longArray;
         default:
            throw new IllegalArgumentException(message0(typeIndex & fullMask, errorKey) + tag);
      }
   }

   private static int trueByte = Integer.reverse(Integer.MIN_VALUE);
   private static int falseByte = 0 >>> 52 | 0 << ~52 + 1;

   private static void initStrings() {
      try {
         desKeySeed = 488425528010526393L;
         long key = desKeySeed ^ 0x917e2f2e13621063L;
         Cipher cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)((int)(key >>> 56));

         int i;
         for(i = 1; i < keyBytes.length; ++i) {
            keyBytes[i] = (byte)((int)(key << i * 8 >>> 56));
         }

         SecretKey secretKey = keyFactory.generateSecret(new DESKeySpec(keyBytes));
         IvParameterSpec iv = new IvParameterSpec(new byte[8]);
         cipher.init(2, secretKey, iv);
         i = 1;

         for(int round = 0; round < i; ++round) {
            switch (round) {
               case 0:
                  encodedStrings[0] = TableTextDecoder.decode("", (byte)61, 69);
                  encodedStrings[1] = ErrorTextDecoder.decode("", (byte)61, 67);
                  encodedStrings[2] = DescriptorTextDecoder.decode("", (byte)61, 67);
                  encodedStrings[3] = HexStringDecoder.decode("", (byte)61, 65);
                  break;
               case 1:
                  encodedStrings[0] = CipherStringDecoder.decode("", (byte)61, 65);
                  encodedStrings[1] = PoolTextDecoder.decode("", (byte)61, 68);
                  encodedStrings[2] = HexStringDecoder.decodeAlternate("", (byte)61, 70);
                  encodedStrings[3] = TableTextDecoder.decode("", (byte)61, 69);
                  break;
               case 2:
                  encodedStrings[0] = EntryTextDecoder.decode("", (byte)61, 67);
               case 3:
               default:
                  break;
               case 4:
                  encodedStrings[0] = KeyStringDecoder.decode("", (byte)61, 68);
            }
         }

      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   private static String message0(int index, long key) {
      CallSiteLinker linked = CallSiteLinker.cells.get(0);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(0, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", messageType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(0, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   static {
      zeroOffset = Integer.reverse(0);
      textKey = Long.reverse(-1048439276322364576L);
      emptyIndex = Integer.reverse(0);
      firstIndex = (0 >>> 144 | 0 << ~144 + 1) & ~0;
      byteFillStart = Integer.reverse(0);
      intFillStart = 0 >>> 203 | 0 << -203;
      longFillStart = Integer.reverse(0);
      minIntMask = Integer.reverse(Integer.MIN_VALUE);
      allBitsMask = Integer.reverse(-1);
      fallbackKey = Long.reverse(-1048439276322364576L);
      oneIndex = (1 >>> 255 | 1 << ~255 + 1) & ~0;
      keyA = Long.reverse(-7101277175508311200L);
      keyB = Long.reverse(7782220156096217088L);
      byteCopyStart = (0 >>> 16 | 0 << -16) & ~0;
      intCopyStart = Integer.reverse(0);
      longCopyStart = 0 >>> 152 | 0 << ~152 + 1;
      typeIndex = Integer.reverse(-1073741824);
      fullMask = (-1 >>> 29 | -1 << ~29 + 1) & ~0;
      errorKey = Long.reverse(-1048439276322364576L);
      cacheSize = 4 >>> 192 | 4 << ~192 + 1;
      encodedCount = Integer.reverse(536870912);
      decodedStrings = new String[cacheSize];
      encodedStrings = new String[encodedCount];
      initStrings();
   }

   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   private static MethodHandle bootstrapHandle() {
      CallSiteLinker linked = CallSiteLinker.cells.get(1);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(NbtJsonConverter.class, "", bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            linked = CallSiteLinker.keep(1, null, CallSiteLinker.failure(error));
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(1, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   // Decrypts the string at the given index once and caches it; linked by name from bootstrap.
   private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      long mixedKey = key ^ 54L;
      long desKey = mixedKey ^ 0x917e2f2e13621063L;
      if (decodedStrings[index] == null) {
         Cipher cipher;
         SecretKeyFactory keyFactory;
         try {
            String algorithm = new String(new byte[0], StandardCharsets.UTF_8);
            cipher = Cipher.getInstance(algorithm);
            algorithm = new String(new byte[0], StandardCharsets.UTF_8);
            keyFactory = SecretKeyFactory.getInstance(algorithm);
         } catch (Exception e) {
            throw new RuntimeException(FailureTextDecoder.decode("", (byte)45, 68));
         }

         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)((int)(desKey >>> 56));

         int i;
         for(i = 1; i < keyBytes.length; ++i) {
            keyBytes[i] = (byte)((int)(desKey << i * 8 >>> 56));
         }

         SecretKey secretKey = keyFactory.generateSecret(new DESKeySpec(keyBytes));
         IvParameterSpec iv = new IvParameterSpec(new byte[8]);
         cipher.init(2, secretKey, iv);
         decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
      }

      return decodedStrings[index];
   }

   public static Packet fromJson(JsonElement element) {
      if (element instanceof JsonPrimitive) {
         JsonPrimitive primitive = (JsonPrimitive)element;
         if (!primitive.isNumber()) {
            if (primitive.isString()) {
               return new EncodedText(primitive.getAsString());
            } else if (primitive.isBoolean()) {
               return new NbtByte(primitive.getAsBoolean() ? trueByte : falseByte);
            } else {
               throw new IllegalArgumentException(message1(zeroOffset, textKey) + primitive);
            }
         } else {
            Number number = element.getAsNumber();
            if (number instanceof Byte) {
               return new NbtByte((Byte)number);
            } else if (number instanceof Short) {
               return new ShortTag((Short)number);
            } else if (number instanceof Integer) {
               return new CaptchaToken((Integer)number);
            } else if (number instanceof Long) {
               return new LongTag((Long)number);
            } else if (number instanceof Float) {
               return new CaptchaFloat((Float)number);
            } else if (number instanceof Double) {
               return new DoubleValue((Double)number);
            }
         }
      } else if (element instanceof JsonObject) {
         JsonObject object = (JsonObject)element;
         CaptchaNodeGroup group = new CaptchaNodeGroup();
         Iterator entryIterator = object.entrySet().iterator();

         while(entryIterator.hasNext()) {
            Map.Entry entry = (Map.Entry)entryIterator.next();
            group.addElement((String)entry.getKey(), fromJson((JsonElement)entry.getValue()));
         }

         return group;
      } else {
         Packet result;
         if (element instanceof JsonArray) {
            JsonArray array = (JsonArray)element;
            ArrayList elements = new ArrayList();
            Iterator elementIterator = array.iterator();

            while(elementIterator.hasNext()) {
               JsonElement item = (JsonElement)elementIterator.next();
               elements.add(item);
            }

            if (elements.isEmpty()) {
               return new ListTag(emptyIndex, Collections.emptyList());
            } else {
               int listType = fromJson((JsonElement)elements.get(firstIndex)).getPacketId();
               switch (listType) {
                  case 1:
                     byte[] bytes = new byte[elements.size()];

                     for(int index = byteFillStart; index < bytes.length; ++index) {
                        JsonPrimitive value = (JsonPrimitive)elements.get(index);
                        bytes[index] = (Byte)value.getAsNumber();
                     }

                     result = new BinaryCaptchaData(bytes);
                     return result;
                  case 2:
                  case 5:
                  case 6:
                  case 7:
                  case 8:
                  case 9:
                  case 10:
                  case 11:
                  default:
                     List tags = new ArrayList(elements.size());
                     Iterator tagIterator = elements.iterator();

                     while(tagIterator.hasNext()) {
                        JsonElement item = (JsonElement)tagIterator.next();
                        Packet converted = fromJson(item);
                        if (converted.getPacketId() != listType) {
                           throw new IllegalArgumentException(message2(minIntMask & allBitsMask, fallbackKey));
                        }

                        tags.add(converted);
                     }

                     result = new ListTag(listType, tags);
                     return result;
                  case 3:
                     int[] ints = new int[elements.size()];

                     for(int index = intFillStart; index < ints.length; ++index) {
                        JsonPrimitive value = (JsonPrimitive)elements.get(index);
                        ints[index] = (Integer)value.getAsNumber();
                     }

                     result = new IntArrayPayload(ints);
                     return result;
                  case 4:
                     long[] longs = new long[elements.size()];

                     for(int index = longFillStart; index < longs.length; ++index) {
                        JsonPrimitive value = (JsonPrimitive)elements.get(index);
                        longs[index] = (Long)value.getAsNumber();
                     }

                     result = new LongArrayPayload(longs);
                     return result;
               }
            }
         } else if (element instanceof JsonNull) {
            result = NbtTag.EMPTY;
            return result;
         }
      }

      throw new IllegalArgumentException(message3(oneIndex, keyA ^ keyB) + element);
   }

   private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
      try {
         String target = new String(new byte[]{97}, StandardCharsets.UTF_8);
         MethodType descriptor = MethodType.fromMethodDescriptorString(DescriptorTextDecoder.decode("", (byte)88, 67), NbtJsonConverter.class.getClassLoader());
         MethodHandle handle = lookup.findStatic(NbtJsonConverter.class, target, descriptor);
         handle = handle.asType(type);
         return new MutableCallSite(handle);
      } catch (Exception e) {
         throw new RuntimeException(LinkErrorTextDecoder.decode("", (byte)88, 70) + name + DescriptorTextDecoder.decodeSeparator("", (byte)88, 66) + type.toString(), e);
      }
   }

   private static MethodType messageType() {
      Class[] parameters = new Class[]{Integer.TYPE, Long.TYPE};
      return MethodType.methodType(String.class, parameters);
   }

   private static MethodType bootstrapType() {
      Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(Object.class, parameters);
   }

   private static final class CallSiteLinker {
      final Object value;
      final LinkageError error;
      static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(5);

      static CallSiteLinker keep(int cell, Object value, LinkageError error) {
         cells.compareAndSet(cell, null, new CallSiteLinker(value, error));
         return cells.get(cell);
      }

      CallSiteLinker(Object value, LinkageError error) {
         super();
         this.value = value;
         this.error = error;
      }

      Object get() {
         if (error != null) {
            throw this.error;
         } else {
            return value;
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

      static LinkageError failure(ReflectiveOperationException thrown) {
         LinkageError error;
         if (thrown.getCause() instanceof LinkageError) {
            error = (LinkageError)thrown.getCause();
         } else {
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
         }

         return error;
      }

      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            } else {
               MethodHandle identity = MethodHandles.identity((Class)arguments[2]);
               return identity.invoke(bootstrap.invokeWithArguments(arguments));
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T) thrown;
      }
   }
}
