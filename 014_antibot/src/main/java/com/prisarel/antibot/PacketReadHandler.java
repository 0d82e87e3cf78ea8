/*
 * Watches inbound Netty packets for one packet class found by reflection and, while the connection
 * filter is active, hands that packet's String and int field values to the session before passing
 * the packet on down the pipeline. The static initializer fills a table of Base64 cipher texts and
 * then resolves class names and log messages through lazily linked method-handle call sites, each
 * taking an (int, long) pair and returning a String. The class and its two fields are looked up
 * only when MinecraftUtil reports the required feature. If that lookup is skipped or fails, the
 * null checks in channelRead let every packet through untouched.
 */
package com.prisarel.antibot;

import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandlerContext;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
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

public class PacketReadHandler extends ChannelDuplexHandler {
   private static int missingClassIndex;
   private static long nameKeyA;
   private static int secondNameSlot;
   private static long firstNameKeyB;
   private static long firstNameKeyA;
   private static int firstNameIndex;
   private static long cipherSeed;
   private static long secondNameKey;
   private static Field packetPlaceholder;
   private static int stringFieldOrdinal;
   private static int setupErrorArgCount;
   /**
    * Gate consulted on each matching packet; it is also passed to the session so the session can
    * act on it.
    */
   private final ConnectionFilter listener;
   private static int intFieldOrdinal;
   private static int secondNameMask;
   public static final String decodedName;
   private static long readErrorKeyA;
   private static int zeroMask = 0 >>> 187 | 0 << -187;
   /**
    * Base64 cipher texts by index, filled once by loadStrings; decryptedStrings caches their plain
    * text at the same index.
    */
   private static String[] encryptedStrings;
   private static int classNameCount;
   private static int encryptedSize;
   /**
    * Null unless the static lookup succeeds; channelRead compares each packet's exact runtime
    * class against it.
    */
   private static Class<?> packetClass;
   private static long setupErrorKey;
   private static int readErrorArgCount;
   private static int setupErrorIndex;
   private static Field packetStringField;
   private static String[] decryptedStrings;
   private static long readErrorKeyB;
   /**
    * Receives the extracted String and int values of each matching packet.
    */
   private final JoinGuard session;
   private static long missingClassKey;
   private static int firstNameSlot;
   private static int nameIndex;
   private static int secondNameIndex;
   private static long nameKeyB;
   private static int cacheSize;

   static {
      // Key halves are stored as reversed constants and joined by XOR at the call site, as in
      // readErrorKeyA ^ readErrorKeyB.
      readErrorKeyA = Long.reverse(-3086349149939109143L);
      readErrorKeyB = Long.reverse(-8502796096475496448L);
      PacketReadHandler.readErrorArgCount = 0 >>> 156 | 0 << -156;
      cacheSize = Integer.reverse(1610612736);
      encryptedSize = Integer.reverse(1610612736);
      nameIndex = Integer.reverse(Integer.MIN_VALUE);
      nameKeyA = Long.reverse(-3086349149939109143L);
      nameKeyB = Long.reverse(-8502796096475496448L);
      classNameCount = Integer.reverse(1073741824);
      firstNameSlot = Integer.reverse(0);
      firstNameIndex = (256 >>> 231 | 256 << -231) & ~0;
      firstNameKeyA = Long.reverse(-3086349149939109143L);
      firstNameKeyB = Long.reverse(-8502796096475496448L);
      secondNameSlot = (33554432 >>> 249 | 33554432 << ~249 + 1) & ~0;
      secondNameIndex = Integer.reverse(-1073741824);
      secondNameMask = -1 >>> 80 | -1 << -80;
      secondNameKey = Long.reverse(6857598827294946025L);
      missingClassIndex = (16 >>> 130 | 16 << ~130 + 1) & ~0;
      missingClassKey = Long.reverse(6857598827294946025L);
      stringFieldOrdinal = (0 >>> 65 | 0 << ~65 + 1) & ~0;
      intFieldOrdinal = Integer.reverse(0);
      setupErrorIndex = Integer.reverse(-1610612736);
      setupErrorKey = Long.reverse(6857598827294946025L);
      setupErrorArgCount = Integer.reverse(0);
      // Both arrays are built from the same kind of reversed size constant so that one index
      // addresses a cipher text and its cached plain text.
      decryptedStrings = new String[cacheSize];
      encryptedStrings = new String[encryptedSize];
      // Must run before anything calls a, since a reads encryptedStrings and would otherwise
      // decode a null entry.
      loadStrings();
      decodedName = resolveName(nameIndex, nameKeyA ^ nameKeyB);
      // Locate the packet class and its String and int fields reflectively
      try {
         // Without the feature none of the reflective handles are set, which disables packet
         // inspection rather than failing class loading.
         if (MinecraftUtil.getInstance().supports(MinecraftUtil.REQUIRED_FEATURE)) {
            String[] names = new String[classNameCount];
            names[firstNameSlot] = resolveFirstClassName(firstNameIndex, firstNameKeyA ^ firstNameKeyB);
            names[secondNameSlot] = resolveSecondClassName(secondNameIndex & secondNameMask, secondNameKey);
            // Two candidate names go to ClassLookup; a null result means neither resolved, and the
            // throw below lands in the catch, leaving packetClass null.
            packetClass = ClassLookup.find(names);
            if (packetClass == null) {
               throw new RuntimeException(resolveMissingClassMessage(missingClassIndex, missingClassKey));
            }
            // The ordinal chooses which field of that type to take when the class declares more
            // than one.
            packetStringField = FieldLookup.find(packetClass, String.class, stringFieldOrdinal);
            packetPlaceholder = FieldLookup.find(packetClass, int.class, intFieldOrdinal);
         }
      } catch (Exception e) {
         // Logged and swallowed so that a failed lookup does not stop the class from loading;
         // fields set before the failure stay set.
         Log.error(resolveSetupError(setupErrorIndex, setupErrorKey), e, new Object[setupErrorArgCount]);
      }
   }

   public PacketReadHandler(JoinGuard session, ConnectionFilter listener) {
      this.session = session;
      this.listener = listener;
   }

   /**
    * Finds a static method on this class by name and descriptor, wraps it in a MutableCallSite and
    * adapts it with asType to the type the caller asked for. Any failure becomes a
    * RuntimeException whose message carries the requested name and type.
    */
   private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
      try {
         return new MutableCallSite(lookup.findStatic(PacketReadHandler.class,
               new String(new byte[]{97}, StandardCharsets.UTF_8),
               MethodType.fromMethodDescriptorString(SignatureStrings.decode("",
               (byte) 103, 65), PacketReadHandler.class.getClassLoader())).asType(type));
      } catch (Exception e) {
         throw new RuntimeException(MessageStrings.resolve("",
               (byte) 103, 67) + name
               + SeparatorStrings.unpack("", (byte) 103, 66)
               + type.toString(), e);
      }
   }

   /**
    * Builds a decrypting Cipher from a DES key derived from cipherSeed and fills encryptedStrings.
    * Any failure goes through rethrow and so aborts static initialization with the original
    * throwable.
    */
   private static void loadStrings() {
      try {
         cipherSeed = -7543757493576870741L;
         long key = cipherSeed ^ 0x1bebaae141d7ff6eL;
         Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
               StandardCharsets.UTF_8));
         byte[] keyBytes = new byte[8];
         // The key's bytes are stored most significant first: key >>> 56 is the top byte, and for
         // i = 1, key << 8 >>> 56 is the next byte, continuing down to the lowest byte at i = 7.
         keyBytes[0] = (byte) (int) (key >>> 56);
         for (int i = 1; i < 8; i++) {
            keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
         }
         // Mode 2 is Cipher.DECRYPT_MODE; the IV is eight zero bytes.
         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         // With count at 1 the loop runs only round 0, so case 0 fills slots 0 through 5.
         int count = 1;
         for (int round = 0; round < count; round++) {
            switch (round) {
               case 0:
                  encryptedStrings[0] = CipherTextPool.restore("",
                        (byte) 90, 69);
                  encryptedStrings[1] = EncodedPool.decode("",
                        (byte) 90, 65);
                  encryptedStrings[2] = SecretPool.translate("",
                        (byte) 90, 70);
                  encryptedStrings[3] = CipherTextPool.resolve("",
                        (byte) 90, 67);
                  encryptedStrings[4] = DataPool.restore("",
                        (byte) 90, 69);
                  encryptedStrings[5] = CipherTextPool.expand("",
                        (byte) 90, 68);
                  break;
               case 1:
                  encryptedStrings[0] = ValuePool.decode("",
                        (byte) 90, 65);
                  encryptedStrings[1] = DataPool.unpack("",
                        (byte) 90, 66);
                  encryptedStrings[2] = EntryPool.resolve("",
                        (byte) 90, 67);
                  encryptedStrings[3] = RecordPool.restore("",
                        (byte) 90, 69);
                  encryptedStrings[4] = MessageStrings.translate("",
                        (byte) 90, 70);
                  encryptedStrings[5] = LiteralPool.expand("",
                        (byte) 90, 68);
                  break;
               case 2:
                  encryptedStrings[0] = BlockPool.restore("",
                        (byte) 90, 69);
                  break;
               case 4:
                  encryptedStrings[0] = SecretPool.resolve("",
                        (byte) 90, 67);
                  break;
               default:
                  break;
            }
         }
      } catch (Throwable thrown) {
         // Throws the caught throwable itself, checked or not, with no wrapper.
         throw rethrow(thrown);
      }
   }

   @Override
   public void channelRead(ChannelHandlerContext ctx, Object packet) throws Exception {
      try {
         // All three handles must be set, and the class match is exact, so subclasses of
         // packetClass are not inspected.
         if (packetClass != null && packetStringField != null && packetPlaceholder != null && packet.getClass() == packetClass && listener.isActive()) {
            String value = (String) packetStringField.get(packet);
            // Field.get boxes the int field's value as an Integer, which is unboxed here.
            int intValue = (Integer) packetPlaceholder.get(packet);
            session.handle(listener, value, intValue);
         }
      } catch (Exception e) {
         // The return below still runs the finally block, so a failing read is logged and the
         // packet is forwarded anyway.
         Log.error(resolveReadError(zeroMask, readErrorKeyA ^ readErrorKeyB), e,
               new Object[PacketReadHandler.readErrorArgCount]);
         return;
      } finally {
         // Runs on every path, including non-matching packets and failures, so this handler never
         // drops a packet.
         super.channelRead(ctx, packet);
      }
   }

   /**
    * Decrypts the Base64 cipher text at index with a DES key derived from seed, stores the plain
    * text in decryptedStrings and returns it. Later calls with the same index skip the cipher work
    * and return the cached value. The index must lie within both arrays.
    */
   private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException,
         InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      // The seed is XORed with two fixed constants to form the 64-bit key, which is split into
      // bytes below in the same most-significant-first order as loadStrings.
      long key = seed ^ 0x51L ^ 0x1bebaae141d7ff6eL;
      if (decryptedStrings[index] == null) {
         Cipher cipher;
         SecretKeyFactory keyFactory;
         try {
            cipher = Cipher.getInstance(new String(new byte[]{},
                  StandardCharsets.UTF_8));
            keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                  StandardCharsets.UTF_8));
         } catch (Exception e) {
            throw new RuntimeException(ErrorStrings.resolve("",
                  (byte) 20, 67));
         }
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte) (int) (key >>> 56);
         for (int i = 1; i < 8; i++) {
            keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
         }
         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
      }
      return decryptedStrings[index];
   }

   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   /**
    * On first use, links call site cell 0 through bootstrapHandle and caches either the site or
    * the LinkageError. Later calls reuse the cell, and a cached error is thrown again by get.
    * invokeExact needs the target to be exactly (int, long) returning String, which Linkage.site
    * has already checked against siteType.
    */
   private static String resolveName(int index, long key) {
      Linkage linked = Linkage.cells.get(0);
      if (linked == null) {
         try {
            linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(0, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   /**
    * Caches the bootstrap method handle in cell 1, which every resolve method shares. A
    * ReflectiveOperationException is turned into a LinkageError by failure so that it can be
    * cached and rethrown like other link errors.
    */
   private static MethodHandle bootstrapHandle() {
      Linkage linked = Linkage.cells.get(1);
      if (linked == null) {
         try {
            linked = Linkage.keep(1,
                  MethodHandles.lookup()
                  .findStatic(PacketReadHandler.class, "", bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            linked = Linkage.keep(1, null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(1, null, error);
         }
      }
      return (MethodHandle) linked.get();
   }

   /**
    * The standard bootstrap shape of lookup, name and type returning Object, matching bootstrap
    * above.
    */
   private static MethodType bootstrapType() {
      Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(Object.class, parameters);
   }

   /**
    * Must match the (int, long) String shape of every invokeExact call below, or the call throws
    * WrongMethodTypeException.
    */
   private static MethodType siteType() {
      Class<?>[] parameters = {int.class, long.class};
      return MethodType.methodType(String.class, parameters);
   }

   /**
    * Same lazy linking as resolveName, in cell 2.
    */
   private static String resolveFirstClassName(int index, long key) {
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

   /**
    * Same lazy linking as resolveName, in cell 3.
    */
   private static String resolveSecondClassName(int index, long key) {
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

   /**
    * Same lazy linking as resolveName, in cell 4.
    */
   private static String resolveMissingClassMessage(int index, long key) {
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

   /**
    * Same lazy linking as resolveName, in cell 5.
    */
   private static String resolveSetupError(int index, long key) {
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

   /**
    * Same lazy linking as resolveName, in cell 6; the seven cells, 0 to 6, fill the array exactly.
    */
   private static String resolveReadError(int index, long key) {
      Linkage linked = Linkage.cells.get(6);
      if (linked == null) {
         try {
            linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(6, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   // Lazily linked call sites, one cell per site
   private static final class Linkage {
      /**
       * Each slot holds either a linked value or the LinkageError met while linking it, never
       * replaced once set.
       */
      static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
      final Object value;
      final LinkageError error;

      Linkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      /**
       * compareAndSet lets only the first result stored in a cell stick when threads race.
       * Returning the cell's current content means every caller then uses that same site or error,
       * even if its own attempt lost.
       */
      static Linkage keep(int cell, Object value, LinkageError error) {
         cells.compareAndSet(cell, null, new Linkage(value, error));
         return cells.get(cell);
      }

      /**
       * A cached failure is thrown on every use instead of retrying the link.
       */
      Object get() {
         if (error != null) {
            throw error;
         }
         return value;
      }

      /**
       * Calls the bootstrap with lookup, name and type, so arguments[2] is the expected
       * MethodType. The result must be a CallSite whose target has exactly that type. Errors pass
       * through as they are; any other throwable is wrapped in BootstrapMethodError.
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
       * Requires a bootstrap whose first parameter is a Lookup and which takes at least two
       * parameters. Its result passes through an identity handle of the class in arguments[2],
       * which casts it to that class.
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
       * Maps a reflective exception to the matching LinkageError; a cause that is already a
       * LinkageError is returned as it is. For example, a NoSuchMethodException with no cause
       * becomes a NoSuchMethodError whose cause is that exception, while unmatched kinds become
       * IncompatibleClassChangeError.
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
         error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
         return error;
      }

      @SuppressWarnings("unchecked")
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T) thrown;
      }
   }
}
