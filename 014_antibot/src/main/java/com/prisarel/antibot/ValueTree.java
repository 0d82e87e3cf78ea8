package com.prisarel.antibot;

import com.prisarel.antibot.lib.json.JSONObject;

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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Generated;

public abstract class ValueTree {
   private static long nullInputMask;
   private static long outOfBoundsSeed;
   private static int nullSourceIndex;
   private static long writeOutOfBoundsSeed;
   private static int nullInputIndex;
   private static long writeOutOfBoundsMask;
   private static int firstPathIndex;
   private static long nullValueSeed;
   private static int writeIndexSlot;
   private static int unassignedTable = (-1 >>> 114 | -1 << -114) & ~0;
   private static int pathSeparatorIndex;
   private static String[] encodedStrings;
   private static int copySourceStart;
   private static int slotStart;
   private static int unregisteredTable;
   private static int initialTableCount;
   private static long emptyPathsSeed;
   private static int lastTableOffset;
   private static int primaryPathIndex;
   private static int ownValueDecode;
   private static int decodedValueFlag;
   private static int nullValueIndex;
   private static int readLengthSlot;
   private static boolean enabled;
   private static int writeArgCount;
   static ConnectionBinding[][] nodeTable;
   private static int nullValueMask;
   private static int readArgCount;
   private static long nullInputSeed;
   private static int copyTargetStart;
   private static int tableGrowth;
   private static int writeOutOfBoundsIndex;
   private static String[] cacheValues;
   private static int lastSegmentOffset;
   private static long pathSeparatorSeed;
   private static int tableStart;
   private static int segmentStart;
   private static int encodedStringCount;
   private static int writeReaderSlot;
   private static long nullSourceSeed;
   private static int writeLengthSlot;
   private static long keySeed;
   private static int emptyPathsIndex;
   private static int firstTable;
   private static int outOfBoundsIndex = (0 >>> 145 | 0 << ~145 + 1) & ~0;
   private static long unconvertibleSeed;
   private static int outOfBoundsMask = Integer.reverse(-1);
   private static int readIndexSlot;
   private static int readReaderSlot;
   private static int batchDecodeFlag;
   private static int cacheSize;
   private static int batchStart;
   private static int firstTableIndex;
   private static int parentSegmentOffset;
   private static int unconvertibleIndex;

   static {
      outOfBoundsSeed = Long.reverse(4796489673935001336L);
      readArgCount = 24576 >>> 237 | 24576 << ~237 + 1;
      readReaderSlot = Integer.reverse(0);
      readIndexSlot = 16777216 >>> 56 | 16777216 << -56;
      readLengthSlot = (4 >>> 161 | 4 << ~161 + 1) & ~0;
      unregisteredTable = Integer.reverse(-1);
      nullInputIndex = (512 >>> 137 | 512 << ~137 + 1) & ~0;
      nullInputSeed = Long.reverse(-6732725372133468424L);
      nullInputMask = Long.reverse(-2305843009213693952L);
      unconvertibleIndex = (524288 >>> 18 | 524288 << ~18 + 1) & ~0;
      unconvertibleSeed = Long.reverse(4796489673935001336L);
      writeOutOfBoundsIndex = (50331648 >>> 248 | 50331648 << ~248 + 1) & ~0;
      writeOutOfBoundsSeed = Long.reverse(-6732725372133468424L);
      writeOutOfBoundsMask = Long.reverse(-2305843009213693952L);
      writeArgCount = 6291456 >>> 117 | 6291456 << -117;
      writeReaderSlot = 0 >>> 199 | 0 << -199;
      writeIndexSlot = Integer.reverse(Integer.MIN_VALUE);
      writeLengthSlot = (268435456 >>> 251 | 268435456 << -251) & ~0;
      decodedValueFlag = (16 >>> 4 | 16 << -4) & ~0;
      ownValueDecode = (1 >>> 128 | 1 << ~128 + 1) & ~0;
      nullSourceIndex = Integer.reverse(536870912);
      nullSourceSeed = Long.reverse(4796489673935001336L);
      emptyPathsIndex = Integer.reverse(-1610612736);
      emptyPathsSeed = Long.reverse(4796489673935001336L);
      nullValueIndex = (96 >>> 164 | 96 << ~164 + 1) & ~0;
      nullValueMask = Integer.reverse(-1);
      nullValueSeed = Long.reverse(4796489673935001336L);
      firstPathIndex = (0 >>> 1 | 0 << -1) & ~0;
      batchStart = Integer.reverse(0);
      batchDecodeFlag = Integer.reverse(Integer.MIN_VALUE);
      tableGrowth = (4096 >>> 204 | 4096 << -204) & ~0;
      copySourceStart = (0 >>> 125 | 0 << -125) & ~0;
      copyTargetStart = Integer.reverse(0);
      lastTableOffset = Integer.reverse(Integer.MIN_VALUE);
      firstTableIndex = 0 >>> 207 | 0 << ~207 + 1;
      initialTableCount = Integer.reverse(Integer.MIN_VALUE);
      firstTable = 0 >>> 41 | 0 << ~41 + 1;
      tableStart = Integer.reverse(0);
      slotStart = Integer.reverse(0);
      primaryPathIndex = Integer.reverse(0);
      pathSeparatorIndex = (114688 >>> 206 | 114688 << ~206 + 1) & ~0;
      pathSeparatorSeed = Long.reverse(4796489673935001336L);
      segmentStart = (0 >>> 207 | 0 << ~207 + 1) & ~0;
      parentSegmentOffset = Integer.reverse(Integer.MIN_VALUE);
      lastSegmentOffset = (1048576 >>> 20 | 1048576 << -20) & ~0;
      cacheSize = (65536 >>> 77 | 65536 << -77) & ~0;
      encodedStringCount = 134217728 >>> 24 | 134217728 << ~24 + 1;
      cacheValues = new String[cacheSize];
      encodedStrings = new String[encodedStringCount];
      loadEncodedStrings();
   }

   // Decrypts the encoded string at the given index once and caches the result
   private static String a(int stringIndex, long encryptionKey_long) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      Cipher cipher = null;
      SecretKeyFactory keyFactory = null;
      long baseKey = encryptionKey_long ^ 7L;
      long key = baseKey ^ 0x2e9cf5279c98a98bL;
      if (cacheValues[stringIndex] == null) {
         try {
            cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         } catch (Exception e) {
            throw new RuntimeException(StringDecoder102.decodeD("", (byte)32, 68));
         }

         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)((int)(key >>> 56));

         for(int i = 1; i < 8; ++i) {
            keyBytes[i] = (byte)((int)(key << i * 8 >>> 56));
         }

         DESKeySpec keySpec = new DESKeySpec(keyBytes);
         SecretKey secretKey = keyFactory.generateSecret(keySpec);
         IvParameterSpec ivSpec = new IvParameterSpec(new byte[8]);
         cipher.init(2, secretKey, ivSpec);
         byte[] encryptedData = Base64.getDecoder().decode(encodedStrings[stringIndex]);
         byte[] decryptedBytes = cipher.doFinal(encryptedData);
         cacheValues[stringIndex] = new String(decryptedBytes, StandardCharsets.UTF_8);
      }

      return cacheValues[stringIndex];
   }

   public static void loadValue(TypedValueReader reader, NamedValue namedValue, FileBackedStore localData, boolean decode) {
      String[] paths = reader.getParser().getPaths();
      if (paths == null) {
         throw new IllegalArgumentException(nullSourceMessage(nullSourceIndex, nullSourceSeed));
      } else if (paths.length == 0) {
         throw new IllegalArgumentException(emptyPathsMessage(emptyPathsIndex, emptyPathsSeed));
      } else {
         Object source = reader.getFallback();
         if (source == null) {
            throw new IllegalArgumentException(nullValueMessage(nullValueIndex & nullValueMask, nullValueSeed) + reader);
         } else {
            Object resolved = resolve(paths, source, localData, firstPathIndex);
            putValue(reader, namedValue, resolved, decode);
         }
      }
   }

   public static void setEnabled(boolean enabled) {
      ValueTree.enabled = enabled;
   }

   @Nullable
   public static Object readValue(TypedValueReader reader, NamedValue namedValue) {
      int flags = namedValue.flags;
      if (flags == unassignedTable) {
         return null;
      } else {
         ConnectionBinding[] elements = nodeTable[flags];
         int index = reader.nextIndex();
         if (index >= elements.length) {
            String format = outOfBoundsFormat(outOfBoundsIndex & outOfBoundsMask, outOfBoundsSeed);
            Object[] args = new Object[readArgCount];
            args[readReaderSlot] = reader;
            args[readIndexSlot] = index;
            args[readLengthSlot] = elements.length;
            throw new ArrayIndexOutOfBoundsException(String.format(format, args));
         } else {
            ConnectionBinding element = elements[index];
            return element != null ? element.payload : null;
         }
      }
   }

   private static Object createCallSite(MethodHandles.Lookup lookup, String methodName, MethodType type) {
      try {
         MethodHandle handle = lookup.findStatic(ValueTree.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoder08.decodeF("", (byte)63, 70), ValueTree.class.getClassLoader()));
         return new MutableCallSite(handle.asType(type));
      } catch (Exception e) {
         throw new RuntimeException(StringDecoderL.decodeE("", (byte)63, 69) + methodName + StringDecoder08.decodeD("", (byte)63, 68) + type.toString(), e);
      }
   }

   private static void loadEncodedStrings() {
      try {
         keySeed = 2263513943185099077L;
         long key = keySeed ^ 0x2e9cf5279c98a98bL;
         Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)((int)(key >>> 56));
         for (int i = 1; i < 8; i++) {
            keyBytes[i] = (byte)((int)(key << i * 8 >>> 56));
         }
         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         int passCount = 1;
         for (int pass = 0; pass < passCount; pass++) {
            switch (pass) {
               case 0:
                  encodedStrings[0] = TextDecoder.decodeC("", (byte)94, 67);
                  encodedStrings[1] = TextDecoder.decodeE("", (byte)94, 69);
                  encodedStrings[2] = MessageDecoder.decodeE("", (byte)94, 69);
                  encodedStrings[3] = LabelDecoder.decodeD("", (byte)94, 68);
                  encodedStrings[4] = ValueDecoder.decodeE("", (byte)94, 69);
                  encodedStrings[5] = PathDecoder.decodeA("", (byte)94, 65);
                  encodedStrings[6] = TokenDecoder.decodeB("", (byte)94, 66);
                  encodedStrings[7] = EntryDecoder.decodeA("", (byte)94, 65);
                  break;
               case 1:
                  encodedStrings[0] = PathDecoder.decodeF("", (byte)94, 70);
                  encodedStrings[1] = EntryDecoder.decodeF("", (byte)94, 70);
                  encodedStrings[2] = StringDecoder08.decodeE("", (byte)94, 69);
                  encodedStrings[3] = TokenDecoder.decodeA("", (byte)94, 65);
                  encodedStrings[4] = TokenDecoder.decodeE("", (byte)94, 69);
                  encodedStrings[5] = TokenDecoder.decodeF("", (byte)94, 70);
                  encodedStrings[6] = StringDecoderL.decodeA("", (byte)94, 65);
                  encodedStrings[7] = ValueDecoder.decodeA("", (byte)94, 65);
                  break;
               case 2:
                  encodedStrings[0] = TokenDecoder.decodeB("", (byte)94, 66);
                  break;
               case 4:
                  encodedStrings[0] = KeyDecoder.decodeC("", (byte)94, 67);
                  break;
               default:
                  break;
            }
         }
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   public static void putDecodedValue(TypedValueReader reader, NamedValue namedValue, Object value) {
      putValue(reader, namedValue, value, decodedValueFlag != 0);
   }

   // Appends a new slot table for the given value and records its index
   private static synchronized void registerTable(NamedValue namedValue) {
      if (ValueTree.nodeTable != null) {
         ConnectionBinding[][] oldTables = ValueTree.nodeTable;
         ConnectionBinding[][] tables = new ConnectionBinding[oldTables.length + tableGrowth][];
         System.arraycopy(oldTables, copySourceStart, tables, copyTargetStart, oldTables.length);
         int tableIndex = tables.length - lastTableOffset;
         namedValue.flags = tableIndex;
         tables[tableIndex] = new ConnectionBinding[namedValue.slotCount];
         ValueTree.nodeTable = tables;
      } else {
         namedValue.flags = firstTableIndex;
         ConnectionBinding[][] tables = new ConnectionBinding[initialTableCount][];
         tables[firstTable] = new ConnectionBinding[namedValue.slotCount];
         ValueTree.nodeTable = tables;
      }
   }

   // Returns the first stored value whose type fits the fallback, or the fallback itself
   private static Object resolve(String[] paths, Object source, FileBackedStore localData, int index) {
      if (index >= paths.length) {
         return source;
      }
      Object found = localData.getValue(paths[index++]);
      return found != null && (source == null || source instanceof Iterable || source.getClass().isAssignableFrom(found.getClass())) ? found
            : resolve(paths, source, localData, index);
   }

   public static void putOwnValue(TypedValueReader reader, Object value) {
      putValue(reader, reader.getNamedValue(), value, ownValueDecode != 0);
   }

   @Generated
   public static boolean isEnabled() {
      return enabled;
   }

   public static JSONObject toJson(boolean skipInternal) {
      JSONObject root = new JSONObject();
      if (ValueTree.nodeTable == null) {
         return root;
      }
      Map<String, JSONObject> nodes = new HashMap<>();
      ConnectionBinding[][] tables = ValueTree.nodeTable;
      int tableCount = tables.length;
      for (int tableIndex = tableStart; tableIndex < tableCount; tableIndex++) {
         ConnectionBinding[] bindings = tables[tableIndex];
         int bindingCount = bindings.length;
         for (int slot = slotStart; slot < bindingCount; slot++) {
            ConnectionBinding binding = bindings[slot];
            if (binding != null) {
               TypedValueReader reader = binding.reader;
               if (skipInternal && reader instanceof InternalValueReader) {
                  break;
               }
               String section = binding.namedValue.section;
               JSONObject sectionObject = nodes.computeIfAbsent(section, key -> {
                  JSONObject created = new JSONObject();
                  root.put(section, created);
                  return created;
               });
               String[] segments = reader.getParser().getPaths()[primaryPathIndex].split(pathSeparator(pathSeparatorIndex, pathSeparatorSeed));
               JSONObject parent = sectionObject;
               for (int depth = segmentStart; depth < segments.length - parentSegmentOffset; depth++) {
                  final JSONObject current = parent;
                  final String segment = segments[depth];
                  parent = nodes.computeIfAbsent(depth + segments[depth], key -> {
                     JSONObject created = new JSONObject();
                     current.put(segment, created);
                     return created;
                  });
               }
               parent.put(segments[segments.length - lastSegmentOffset],
                     binding.payload != null ? (Object) binding.payload : JSONObject.NULL);
            }
         }
      }
      return root;
   }

   public static void loadValues(TypedValueReader[] readers, NamedValue namedValue, FileBackedStore localData) {
      TypedValueReader[] allReaders = readers;
      int count = allReaders.length;
      for (int index = batchStart; index < count; index++) {
         loadValue(allReaders[index], namedValue, localData, batchDecodeFlag != 0);
      }
   }

   public static void putValue(TypedValueReader reader, NamedValue namedValue, Object value, boolean decode) {
      if (namedValue.flags == unregisteredTable) {
         registerTable(namedValue);
      }
      if (value == null) {
         throw new IllegalArgumentException(nullInputMessage(nullInputIndex, nullInputSeed ^ nullInputMask));
      }
      Object converted = reader.convert(reader, value);
      if (converted == null) {
         throw new IllegalArgumentException(unconvertibleMessage(unconvertibleIndex, unconvertibleSeed));
      }
      if (decode) {
         if (converted instanceof String) {
            converted = TextFormatter.format((String) converted);
         } else if (converted instanceof List) {
            List<Object> list = new ArrayList<>((List<?>) converted);
            if (!list.isEmpty()) {
               list.replaceAll(item -> {
                  if (item instanceof String) {
                     item = TextFormatter.format((String) item);
                  }
                  return item;
               });
            }
            converted = ValueLists.wrap(list);
         }
      }
      ConnectionBinding[] elements = nodeTable[namedValue.flags];
      int index = reader.nextIndex();
      if (index < elements.length) {
         elements[index] = new ConnectionBinding(reader, namedValue, converted);
         return;
      }
      String format = writeOutOfBoundsFormat(writeOutOfBoundsIndex, writeOutOfBoundsSeed ^ writeOutOfBoundsMask);
      Object[] args = new Object[writeArgCount];
      args[writeReaderSlot] = reader;
      args[writeIndexSlot] = index;
      args[writeLengthSlot] = elements.length;
      throw new ArrayIndexOutOfBoundsException(String.format(format, args));
   }

   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   private static String nullSourceMessage(int p0, long p1) {
      Linkage linked = Linkage.cells.get(0);
      if (linked == null) {
         try {
            linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(0, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static MethodHandle bootstrapHandle() {
      Linkage linked = Linkage.cells.get(1);
      if (linked == null) {
         try {
            linked = Linkage.keep(1,
                  MethodHandles.lookup()
                  .findStatic(ValueTree.class, "", bootstrapType()), null);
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

   private static MethodType siteType() {
      Class<?>[] parameters = {int.class, long.class};
      return MethodType.methodType(String.class, parameters);
   }

   private static String emptyPathsMessage(int p0, long p1) {
      Linkage linked = Linkage.cells.get(2);
      if (linked == null) {
         try {
            linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(2, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String nullValueMessage(int p0, long p1) {
      Linkage linked = Linkage.cells.get(3);
      if (linked == null) {
         try {
            linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(3, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String outOfBoundsFormat(int p0, long p1) {
      Linkage linked = Linkage.cells.get(4);
      if (linked == null) {
         try {
            linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(4, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String pathSeparator(int p0, long p1) {
      Linkage linked = Linkage.cells.get(5);
      if (linked == null) {
         try {
            linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(5, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String nullInputMessage(int p0, long p1) {
      Linkage linked = Linkage.cells.get(6);
      if (linked == null) {
         try {
            linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(6, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String unconvertibleMessage(int p0, long p1) {
      Linkage linked = Linkage.cells.get(7);
      if (linked == null) {
         try {
            linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(7, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String writeOutOfBoundsFormat(int p0, long p1) {
      Linkage linked = Linkage.cells.get(8);
      if (linked == null) {
         try {
            linked = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(8, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static final class Linkage {
      static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);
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
