/*
 * Uses reflection, when the class is initialized, to find the server classes, the player-handle
 * method, the connection and network-manager fields and the send method needed to hand a packet
 * object to a Bukkit Player; sendPacket then uses them. Class and member names come from an
 * encrypted string table. Each name helper links a cached call site whose target decrypts one
 * table entry when first asked and keeps the plain text. The static block fills the table before
 * any helper runs, then resolves each handle in order, because later lookups take earlier results
 * as inputs or fallbacks.
 */
package com.prisarel.antibot;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.bukkit.entity.Player;
import org.jetbrains.annotations.Nullable;

public class PacketSender2 {
   /**
    * Class found from the first candidate name that resolves. It is null when no candidate
    * resolves, and in that case playerHandleMethod is null too.
    */
   @Nullable
   public static final Class<?> craftPlayerClass;
   /**
    * Method on craftPlayerClass that returns a player's server-side handle. It is looked up with a
    * parameter-type array of length handleMethodParameterCount. It is null if the class or the
    * method was not found.
    */
   @Nullable
   public static final Method playerHandleMethod;
   /**
    * Type of the player handle. It comes from candidate names first and otherwise from the return
    * type of playerHandleMethod. connectionField is searched on this class.
    */
   @Nullable
   public static final Class<?> playerHandleClass;
   /**
    * Type of the connection object held by the player handle. If no candidate name resolves, it is
    * the first declared field type of playerHandleClass whose simple name contains a decrypted
    * fragment.
    */
   @Nullable
   public static final Class<?> connectionClass;
   /**
    * Field of playerHandleClass holding the connection. It is chosen by findFieldByIndexAndType at
    * connectionFieldPosition, and is null unless both playerHandleClass and connectionClass
    * resolved.
    */
   @Nullable
   public static final Field connectionField;
   /**
    * Not final, unlike its neighbours, because the static block assigns it on both branches of the
    * version check. Above the gate it is the network-manager field of connectionClass; otherwise
    * it is null.
    */
   @Nullable
   public static Field networkManagerField;
   /**
    * Void-returning method taking the packet class, found on the network-manager class or on
    * connectionClass depending on the version gate. sendPacket invokes it on an object of that
    * same type, so its branch must match.
    */
   @Nullable
   public static final Method sendPacketMethod;
   /**
    * Resolved from two candidate names at class initialization. Nothing in this class reads it
    * afterwards.
    */
   @Nullable
   public static final Class<?> lookupClass;
   /**
    * Resolved from a single candidate name at class initialization.
    */
   @Nullable
   public static final Class<?> handleClass;

   /**
    * These int and long fields are all set in the static block below. Each one is used as an array
    * length, an array slot, a string-table index, or a key, sometimes combined with a mask by XOR
    * or AND, before being passed to a string helper.
    */
   private static int noNamesValue;
   private static int lookupNamesLength;
   private static int missingClassLabelIndex;
   private static int playerHandleTertiarySlot;
   private static long handleMethodNameKeyMask;
   private static int lookupLoopStart;
   private static int lookupPrimaryNameIndexMask;
   private static int lookupPrimaryNameIndex;
   private static int playerHandleNamesLength;
   private static int playerHandleSecondaryNameIndex;
   private static int packetSecondarySlot;
   private static long handleMethodNameKey;
   private static int lookupSecondaryNameIndex;
   private static int findClassExtraCount;
   private static int connectionFieldPosition;
   private static int missingNetworkManagerFieldIndex;
   private static long playerHandleTertiaryNameKey;
   private static long connectionSecondaryNameKeyMask;
   private static int craftPlayerNameSlot;
   private static long playerHandleSecondaryNameKey;
   private static long packetPrimaryNameKey;
   private static int handleMethodParameterCount;
   private static int packetPrimaryNameIndexMask;
   private static int lookupSecondaryNameIndexMask;
   private static long missingNetworkManagerFieldKeyMask;
   private static int missingClassSuffixIndex;
   private static int packetNamesLength;
   private static int lookupPrimarySlot;
   private static int networkManagerNamesLength;
   private static int connectionSecondarySlot;
   private static int playerHandlePrimaryNameIndex;
   private static int packetSecondaryNameIndexMask;
   private static int nullPacketIndex;
   private static int decodeLoopStart;
   private static long nullPacketKey;
   private static long connectionTypeFragmentKey;
   private static long missingClassPrefixKey;
   private static int modernSendArgumentCount;
   private static long missingConnectionFieldKey;
   private static long craftPlayerNameKey;
   private static int lookupSecondarySlot;
   private static int playerHandlePrimaryNameIndexMask;
   private static int legacySendArgumentCount;
   private static long playerHandlePrimaryNameKey;
   private static long connectionTypeFragmentKeyMask;
   private static int missingClassSuffixIndexMask;
   private static long playerHandleSecondaryNameKeyMask;
   private static int handleNameIndex;
   private static int networkManagerNameSlot;
   private static int playerHandleTertiaryNameIndex;
   private static int connectionPrimarySlot;
   private static long nullPacketKeyMask;
   private static int connectionNamesLength;
   private static int handleNameSlot;
   private static int handleMethodNameIndex;
   private static long connectionPrimaryNameKey;
   private static int playerHandleSecondarySlot;
   private static int decryptedStringCount;
   private static int packetPrimaryNameIndex;
   private static long lookupSecondaryNameKey;
   private static int networkManagerNameIndex;
   private static int connectionPrimaryNameIndex;
   private static int packetPrimarySlot;
   private static long craftPlayerNameKeyMask;
   private static long missingClassSuffixKey;
   private static int connectionTypeFragmentIndex;
   private static long lookupPrimaryNameKey;
   /**
    * Base64 cipher texts, one per index. initEncryptedStrings fills this table, and a(index, key)
    * reads it. It must be filled before the first string helper is called.
    */
   private static String[] encryptedStrings;
   private static int connectionSecondaryNameIndex;
   private static long connectionSecondaryNameKey;
   private static int packetSecondaryNameIndex;
   /**
    * Lazily filled cache of decrypted text, indexed the same way as encryptedStrings. A null entry
    * means that index has not been decrypted yet.
    */
   private static String[] decryptedStrings;
   private static long networkManagerNameKey;
   private static long packetSecondaryNameKey;
   private static int encryptedStringCount;
   private static int networkManagerFieldPosition;
   /**
    * The only index given its value here rather than in the static block; rotating zero by any
    * distance still gives zero. Field initializers run in source order before the static block, so
    * the value is in place when the block runs.
    */
   private static int missingClassPrefixIndex = 0 >>> 212 | 0 << -212;
   private static int handleNamesLength;
   private static long missingNetworkManagerFieldKey;
   private static long stringKeySeed;
   private static int craftPlayerNamesLength;
   private static int modernSendPacketSlot;
   private static int playerHandlePrimarySlot;
   private static int sendParameterSlot;
   private static int legacySendPacketSlot;
   private static long handleNameKey;
   private static int handleArgumentCount;
   private static long missingClassPrefixKeyMask;
   private static long playerHandleTertiaryNameKeyMask;
   private static long missingClassLabelKey;
   private static int missingConnectionFieldIndex;
   private static int craftPlayerNameIndex;
   private static int sendParameterCount;
   private static int firstNameSlot;

   /**
    * Has an empty body. Calling it only makes the JVM initialize this class if that has not
    * happened yet, which runs the static block that resolves every handle.
    */
   public static void noOp() {
   }

   /**
    * Returns the class for the first candidate name that ReflectUtils.findClass resolves, or null
    * if none resolves or the array is empty. A candidate that throws is printed and skipped. For
    * {"A","B"}, if A is not found and B is, B's class is returned.
    */
   @Nullable
   public static Class<?> resolveFirstClass(String... classNames) {
      // Writes the placeholder-replaced names back into the caller's array. The caller therefore
      // sees rewritten names afterwards; resolveClassWithFallback relies on this when it quotes
      // classNames[firstNameSlot] in its error.
      for(int i = decodeLoopStart; i < classNames.length; ++i) {
         classNames[i] = PlaceholderReplacer.replacePlaceholders(classNames[i]);
      }

      String[] candidates = classNames;
      int count = candidates.length;

      for(int index = lookupLoopStart; index < count; ++index) {
         String className = candidates[index];

         try {
            Class<?> clazz;
            // The name goes through replacePlaceholders again before lookup. A null result moves
            // on to the next candidate instead of ending the search.
            if ((clazz = ReflectUtils.findClass(PlaceholderReplacer.replacePlaceholders(className), new String[findClassExtraCount])) == null) {
               continue;
            }

            return clazz;
         } catch (Throwable e) {
            e.printStackTrace();
         }
      }

      return null;
   }

   /**
    * Returns whatever invokeQuietlyOn gives for the handle method called on the player with an
    * empty argument array. It returns null without calling anything when playerHandleMethod was
    * not resolved.
    */
   @Nullable
   public static Object getPlayerHandle(Player player) {
      return playerHandleMethod != null ? ReflectionHelper.invokeQuietlyOn(playerHandleMethod, player, new Object[handleArgumentCount]) : null;
   }

   /**
    * All three precondition checks run before the player handle is fetched, so a null packet or a
    * missing field fails fast with IllegalArgumentException even for players without a handle.
    * IllegalAccessException comes from the reflective field reads.
    */
   public static void sendPacket(Player player, Object packet) throws IllegalAccessException {
      if (packet == null) {
         throw new IllegalArgumentException(nullPacketMessage(nullPacketIndex, nullPacketKey ^ nullPacketKeyMask));
      } else if (connectionField == null) {
         throw new IllegalArgumentException(missingConnectionFieldMessage(missingConnectionFieldIndex, missingConnectionFieldKey));
      } else if (networkManagerField == null) {
         throw new IllegalArgumentException(missingNetworkManagerFieldMessage(missingNetworkManagerFieldIndex, missingNetworkManagerFieldKey ^ missingNetworkManagerFieldKeyMask));
      } else {
         Object playerHandle = getPlayerHandle(player);
         // A player whose handle cannot be obtained gets no packet, and the method returns
         // silently rather than throwing.
         if (playerHandle == null) {
            return;
         }

         Object connection = connectionField.get(playerHandle);
         // This repeats the version test the static block used to choose the send target.
         // sendPacketMethod was found on the network-manager type above the gate and on the
         // connection type below it, so the receiver here must follow the same branch.
         if (PluginState.create().isAtLeast(PluginState.knownVersionGolf)) {
            Object networkManager = networkManagerField.get(connection);
            Method sendMethod = sendPacketMethod;
            // The argument array is sized by modernSendArgumentCount, and the packet goes in
            // modernSendPacketSlot. Any other slots stay null.
            Object[] arguments = new Object[modernSendArgumentCount];
            arguments[modernSendPacketSlot] = packet;
            ReflectionHelper.invokeQuietlyOn(sendMethod, networkManager, arguments);
         } else {
            Method sendMethod = sendPacketMethod;
            // Below the gate the send method is invoked directly on the connection object. The
            // argument array is laid out by legacySendArgumentCount and legacySendPacketSlot.
            Object[] arguments = new Object[legacySendArgumentCount];
            arguments[legacySendPacketSlot] = packet;
            ReflectionHelper.invokeQuietlyOn(sendMethod, connection, arguments);
         }
      }
   }

   /**
    * Tries the candidate names first, then the provider. A provider that returns null makes this
    * method return null. Only a provider that throws produces a RuntimeException, which wraps the
    * provider's exception as its cause.
    */
   public static Class<?> resolveClassWithFallback(Callable<Class<?>> fallbackProvider, String... classNames) {
      Class<?> clazz = resolveFirstClass(classNames);
      if (clazz != null) {
         return clazz;
      } else {
         Class<?> fallback;
         try {
            fallback = fallbackProvider.call();
         } catch (Exception e) {
            // The message joins a decrypted prefix, then either a decrypted label with the first
            // candidate name (already placeholder-replaced) or, for an empty name array, the
            // integer noNamesValue, and finally a decrypted suffix.
            throw new RuntimeException(missingClassPrefix(missingClassPrefixIndex, missingClassPrefixKey ^ missingClassPrefixKeyMask) + (classNames.length > 0 ? missingClassLabel(missingClassLabelIndex, missingClassLabelKey) + classNames[firstNameSlot] : Integer.valueOf(noNamesValue)) + missingClassSuffix(missingClassSuffixIndex & missingClassSuffixIndexMask, missingClassSuffixKey), e);
         }

         return fallback;
      }
   }

   // Target of the string call sites; bootstrapStatic looks it up by the name "a".
   private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      // Mixes the caller's key with two constants into the 64-bit value that becomes the DES key
      // for this entry.
      long keyBits = key ^ 0x7aL ^ 0x8685429c78822497L;
      // Decrypts each index at most once per cache fill, and later calls return the cached String.
      // The cache is not locked, so two threads can both decrypt the same index and store equal
      // text.
      if (decryptedStrings[index] == null) {
         Cipher cipher;
         SecretKeyFactory keyFactory;
         try {
            cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         } catch (Exception e) {
            // A failure to obtain the cipher or key factory is replaced by a RuntimeException
            // whose message is decoded elsewhere. The original exception is not attached as the
            // cause.
            throw new RuntimeException(StringDecryptor4.F("", (byte) 72, 70));
         }

         byte[] keyBytes = new byte[8];
         // Splits keyBits into eight bytes, most significant first. For keyBits
         // 0x1122334455667788, byte 0 is 0x11 from the shift by 56, and byte 1 is 0x22 because
         // shifting left 8 and then right 56 isolates the next byte.
         keyBytes[0] = (byte)(int)(keyBits >>> 56);

         for(int i = 1; i < 8; ++i) {
            keyBytes[i] = (byte)(int)(keyBits << i * 8 >>> 56);
         }

         DESKeySpec keySpec = new DESKeySpec(keyBytes);
         // Mode 2 is Cipher.DECRYPT_MODE. The IV is a fresh eight-byte array.
         cipher.init(2, keyFactory.generateSecret(keySpec), new IvParameterSpec(new byte[8]));
         // The table entry is Base64-decoded, decrypted with the derived key and read as UTF-8
         // before being cached.
         decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
      }

      return decryptedStrings[index];
   }

   /**
    * Unchecked generic cast that lets any Throwable, checked or not, leave a method that does not
    * declare it. The RuntimeException return type lets callers write throw rethrow(x) so the
    * compiler treats the path as ending.
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   // Each of the following resolves one encrypted string through a lazily linked call site.
   private static String lookupPrimaryName(int index, long key) {
      CallSiteCache linked = CallSiteCache.cells.get(0);
      if (linked == null) {
         try {
            linked = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(0, null, error);
         }
      }
      try {
         // invokeExact needs the call-site type to match exactly. The int and long arguments and
         // the String cast must stay as they are, or the call throws WrongMethodTypeException.
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         // Rethrows whatever the target threw, checked or not, without wrapping it.
         throw CallSiteCache.pass(thrown);
      }
   }

   /**
    * Cell 1 holds the bootstrap method handle shared by every string helper. A reflective failure
    * is converted into the matching LinkageError before it is cached, so later calls throw that
    * same error.
    */
   private static MethodHandle bootstrapHandle() {
      CallSiteCache linked = CallSiteCache.cells.get(1);
      if (linked == null) {
         try {
            linked = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(PacketSender2.class, "", bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            linked = CallSiteCache.keep(1, null, CallSiteCache.failure(error));
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(1, null, error);
         }
      }
      return (MethodHandle) linked.get();
   }

   /**
    * Type (Lookup, String, MethodType)Object, the shape of a bootstrap method. The static lookup
    * in bootstrapHandle needs this exact type.
    */
   private static MethodType bootstrapType() {
      Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(Object.class, parameters);
   }

   /**
    * Type (int,long)String. It is both the requested type of each string call site and the type
    * site() checks against the linked target.
    */
   private static MethodType stringSiteType() {
      Class<?>[] parameters = {int.class, long.class};
      return MethodType.methodType(String.class, parameters);
   }

   /**
    * Builds a MutableCallSite whose target is the static decryptor adapted to the requested type
    * with asType. Any lookup failure is wrapped in a RuntimeException naming the requested name
    * and type.
    */
   private static Object bootstrapStatic(MethodHandles.Lookup source, String declaredName, MethodType descriptor) {
      try {
         return new MutableCallSite(source.findStatic(PacketSender2.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecryptor4.D("", (byte)23, 68), PacketSender2.class.getClassLoader())).asType(descriptor));
      } catch (Exception e) {
         throw new RuntimeException(StringDecoder12.E("", (byte)23, 69) + declaredName + MessageDecoder.D("", (byte)23, 68) + descriptor.toString(), e);
      }
   }

   /**
    * Same linking pattern as lookupPrimaryName, but in cell 2. Every helper below follows this
    * pattern with its own cell index, 3 through 20.
    */
   private static String lookupSecondaryName(int index, long key) {
      CallSiteCache linked = CallSiteCache.cells.get(2);
      if (linked == null) {
         try {
            linked = CallSiteCache.keep(2, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(2, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   /**
    * Cell 3. It supplies the single candidate name for handleClass.
    */
   private static String handleClassName(int index, long key) {
      CallSiteCache linked = CallSiteCache.cells.get(3);
      if (linked == null) {
         try {
            linked = CallSiteCache.keep(3, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(3, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   /**
    * Cell 4. It supplies the candidate name for craftPlayerClass.
    */
   private static String craftPlayerClassName(int index, long key) {
      CallSiteCache linked = CallSiteCache.cells.get(4);
      if (linked == null) {
         try {
            linked = CallSiteCache.keep(4, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(4, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   /**
    * Cell 5. It supplies the name of the method looked up on craftPlayerClass.
    */
   private static String playerHandleMethodName(int index, long key) {
      CallSiteCache linked = CallSiteCache.cells.get(5);
      if (linked == null) {
         try {
            linked = CallSiteCache.keep(5, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(5, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   /**
    * Cell 6. It supplies the first of three candidate names for playerHandleClass.
    */
   private static String playerHandlePrimaryName(int index, long key) {
      CallSiteCache linked = CallSiteCache.cells.get(6);
      if (linked == null) {
         try {
            linked = CallSiteCache.keep(6, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(6, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   /**
    * Cell 7. It supplies the second candidate name for playerHandleClass.
    */
   private static String playerHandleSecondaryName(int index, long key) {
      CallSiteCache linked = CallSiteCache.cells.get(7);
      if (linked == null) {
         try {
            linked = CallSiteCache.keep(7, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(7, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   /**
    * Cell 8. It supplies the third candidate name for playerHandleClass.
    */
   private static String playerHandleTertiaryName(int index, long key) {
      CallSiteCache linked = CallSiteCache.cells.get(8);
      if (linked == null) {
         try {
            linked = CallSiteCache.keep(8, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(8, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   /**
    * Cell 9. It supplies the fragment matched against field type simple names when no connection
    * class name resolves. It is called once for each field type the filter examines, but after
    * linking the text comes from the decryption cache.
    */
   private static String connectionTypeFragment(int index, long key) {
      CallSiteCache linked = CallSiteCache.cells.get(9);
      if (linked == null) {
         try {
            linked = CallSiteCache.keep(9, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(9, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   /**
    * Cell 10. It supplies the first candidate name for connectionClass.
    */
   private static String connectionPrimaryName(int index, long key) {
      CallSiteCache linked = CallSiteCache.cells.get(10);
      if (linked == null) {
         try {
            linked = CallSiteCache.keep(10, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(10, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   /**
    * Cell 11. It supplies the second candidate name for connectionClass.
    */
   private static String connectionSecondaryName(int index, long key) {
      CallSiteCache linked = CallSiteCache.cells.get(11);
      if (linked == null) {
         try {
            linked = CallSiteCache.keep(11, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(11, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   /**
    * Cell 12. It supplies the network-manager class name, used only above the version gate.
    */
   private static String networkManagerClassName(int index, long key) {
      CallSiteCache linked = CallSiteCache.cells.get(12);
      if (linked == null) {
         try {
            linked = CallSiteCache.keep(12, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(12, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   /**
    * Cell 13. It supplies the first candidate name for the packet class.
    */
   private static String packetPrimaryName(int index, long key) {
      CallSiteCache linked = CallSiteCache.cells.get(13);
      if (linked == null) {
         try {
            linked = CallSiteCache.keep(13, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(13, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   /**
    * Cell 14. It supplies the second candidate name for the packet class.
    */
   private static String packetSecondaryName(int index, long key) {
      CallSiteCache linked = CallSiteCache.cells.get(14);
      if (linked == null) {
         try {
            linked = CallSiteCache.keep(14, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(14, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   /**
    * Cell 15. It supplies the prefix of the resolveClassWithFallback error message.
    */
   private static String missingClassPrefix(int index, long key) {
      CallSiteCache linked = CallSiteCache.cells.get(15);
      if (linked == null) {
         try {
            linked = CallSiteCache.keep(15, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(15, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   /**
    * Cell 16. It supplies the label placed before the first candidate name in that message.
    */
   private static String missingClassLabel(int index, long key) {
      CallSiteCache linked = CallSiteCache.cells.get(16);
      if (linked == null) {
         try {
            linked = CallSiteCache.keep(16, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(16, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   /**
    * Cell 17. It supplies the suffix of that message.
    */
   private static String missingClassSuffix(int index, long key) {
      CallSiteCache linked = CallSiteCache.cells.get(17);
      if (linked == null) {
         try {
            linked = CallSiteCache.keep(17, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(17, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   /**
    * Cell 18. It supplies the message for a null packet in sendPacket.
    */
   private static String nullPacketMessage(int index, long key) {
      CallSiteCache linked = CallSiteCache.cells.get(18);
      if (linked == null) {
         try {
            linked = CallSiteCache.keep(18, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(18, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   /**
    * Cell 19. It supplies the message thrown when connectionField is null.
    */
   private static String missingConnectionFieldMessage(int index, long key) {
      CallSiteCache linked = CallSiteCache.cells.get(19);
      if (linked == null) {
         try {
            linked = CallSiteCache.keep(19, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(19, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   /**
    * Cell 20, the last slot in the 21-cell array. It supplies the message thrown when
    * networkManagerField is null.
    */
   private static String missingNetworkManagerFieldMessage(int index, long key) {
      CallSiteCache linked = CallSiteCache.cells.get(20);
      if (linked == null) {
         try {
            linked = CallSiteCache.keep(20, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(20, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   /**
    * Once-only result holder for each helper: a linked value or the LinkageError raised while
    * linking. Cells are indexed 0 to 20, one per helper, so adding a helper means growing the
    * array.
    */
   private static final class CallSiteCache {
      static final AtomicReferenceArray<CallSiteCache> cells;
      final Object value;
      final LinkageError error;

      static {
         // The size must cover every cell index used above. An index of 21 or more would throw
         // IndexOutOfBoundsException.
         cells = new AtomicReferenceArray<>(21);
      }

      CallSiteCache(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      /**
       * Only the first stored result for an index is kept, through compareAndSet from null. The
       * method returns whatever is now in the cell, so threads racing to link all get the same
       * site or the same error.
       */
      static CallSiteCache keep(int index, Object value, LinkageError error) {
         cells.compareAndSet(index, null, new CallSiteCache(value, error));
         return cells.get(index);
      }

      Object get() {
         // A cached linkage failure is thrown again on every access rather than retried.
         if (error != null) throw error;

         return value;
      }

      /**
       * Invokes the bootstrap with lookup, name and type, and accepts the result only if it is a
       * CallSite whose target type equals the requested type in args[2]. Errors pass through
       * unchanged, and other throwables become BootstrapMethodError.
       */
      static Object site(MethodHandle bootstrap, Object... args) {
         try {
            Object callSite = bootstrap.invokeWithArguments(args);
            if (!(callSite instanceof CallSite)) {
               throw new ClassCastException();
            }

            if (!((CallSite)callSite).getTarget().type().equals(args[2])) {
               throw new WrongMethodTypeException();
            }

            return callSite;
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * Calls a bootstrap whose first parameter is a Lookup and at least two parameters exist. The
       * result passes through an identity handle of the requested class in args[2], which casts it
       * to that type. Any other bootstrap shape gives BootstrapMethodError.
       */
      static Object constant(MethodHandle bootstrap, Object... args) {
         try {
            if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
               return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } else {
               throw new BootstrapMethodError();
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * Maps a reflective exception to the matching LinkageError: IllegalAccessError,
       * NoSuchMethodError or NoSuchFieldError, otherwise IncompatibleClassChangeError. An existing
       * LinkageError cause is returned as is.
       */
      static LinkageError failure(ReflectiveOperationException thrown) {
         if (thrown.getCause() instanceof LinkageError) {
            return (LinkageError)thrown.getCause();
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

         // The new error's cause is the original cause when there is one, and the exception itself
         // otherwise.
         error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
         return error;
      }

      /**
       * Same unchecked rethrow as rethrow, used so helper methods can pass on any Throwable from
       * invokeExact.
       */
      static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
         throw (T) throwable;
      }
   }

   static {
      // Every index, key, mask, slot and length is computed before anything else in this block.
      // The string helpers and array allocations below read these values.
      missingClassPrefixKey = Long.reverse(9164768934101463750L);
      missingClassPrefixKeyMask = Long.reverse(6773413839565225984L);
      missingClassLabelIndex = (16384 >>> 78 | 16384 << ~78 + 1) & ~0;
      missingClassLabelKey = Long.reverse(2391355094536237766L);
      firstNameSlot = Integer.reverse(0);
      noNamesValue = Integer.reverse(0);
      missingClassSuffixIndex = Integer.reverse(1073741824);
      missingClassSuffixIndexMask = -1 >>> 169 | -1 << ~169 + 1;
      missingClassSuffixKey = Long.reverse(2391355094536237766L);
      decodeLoopStart = (0 >>> 175 | 0 << ~175 + 1) & ~0;
      lookupLoopStart = Integer.reverse(0);
      findClassExtraCount = Integer.reverse(0);
      handleArgumentCount = Integer.reverse(0);
      nullPacketIndex = (786432 >>> 18 | 786432 << ~18 + 1) & ~0;
      nullPacketKey = Long.reverse(9164768934101463750L);
      nullPacketKeyMask = Long.reverse(6773413839565225984L);
      missingConnectionFieldIndex = (4194304 >>> 52 | 4194304 << -52) & ~0;
      missingConnectionFieldKey = Long.reverse(2391355094536237766L);
      missingNetworkManagerFieldIndex = Integer.reverse(-1610612736);
      missingNetworkManagerFieldKey = Long.reverse(9164768934101463750L);
      missingNetworkManagerFieldKeyMask = Long.reverse(6773413839565225984L);
      modernSendArgumentCount = 8388608 >>> 87 | 8388608 << ~87 + 1;
      modernSendPacketSlot = 0 >>> 100 | 0 << ~100 + 1;
      legacySendArgumentCount = Integer.reverse(Integer.MIN_VALUE);
      legacySendPacketSlot = (0 >>> 104 | 0 << -104) & ~0;
      connectionTypeFragmentIndex = Integer.reverse(1610612736);
      connectionTypeFragmentKey = Long.reverse(9164768934101463750L);
      connectionTypeFragmentKeyMask = Long.reverse(6773413839565225984L);
      decryptedStringCount = Integer.reverse(671088640);
      encryptedStringCount = 20 >>> 224 | 20 << ~224 + 1;
      lookupNamesLength = (8388608 >>> 246 | 8388608 << ~246 + 1) & ~0;
      lookupPrimarySlot = (0 >>> 88 | 0 << -88) & ~0;
      lookupPrimaryNameIndex = 458752 >>> 80 | 458752 << -80;
      lookupPrimaryNameIndexMask = -1 >>> 133 | -1 << -133;
      lookupPrimaryNameKey = Long.reverse(2391355094536237766L);
      lookupSecondarySlot = 536870912 >>> 157 | 536870912 << ~157 + 1;
      lookupSecondaryNameIndex = Integer.reverse(268435456);
      lookupSecondaryNameIndexMask = Integer.reverse(-1);
      lookupSecondaryNameKey = Long.reverse(2391355094536237766L);
      handleNamesLength = 1 >>> 224 | 1 << ~224 + 1;
      handleNameSlot = Integer.reverse(0);
      handleNameIndex = Integer.reverse(-1879048192);
      handleNameKey = Long.reverse(2391355094536237766L);
      craftPlayerNamesLength = 4194304 >>> 214 | 4194304 << -214;
      craftPlayerNameSlot = (0 >>> 65 | 0 << -65) & ~0;
      craftPlayerNameIndex = Integer.reverse(1342177280);
      craftPlayerNameKey = Long.reverse(9164768934101463750L);
      craftPlayerNameKeyMask = Long.reverse(6773413839565225984L);
      handleMethodNameIndex = Integer.reverse(-805306368);
      handleMethodNameKey = Long.reverse(9164768934101463750L);
      handleMethodNameKeyMask = Long.reverse(6773413839565225984L);
      handleMethodParameterCount = 0 >>> 182 | 0 << -182;
      playerHandleNamesLength = 48 >>> 196 | 48 << ~196 + 1;
      playerHandlePrimarySlot = Integer.reverse(0);
      playerHandlePrimaryNameIndex = (12288 >>> 10 | 12288 << ~10 + 1) & ~0;
      playerHandlePrimaryNameIndexMask = -1 >>> 95 | -1 << ~95 + 1;
      playerHandlePrimaryNameKey = Long.reverse(2391355094536237766L);
      playerHandleSecondarySlot = 16777216 >>> 248 | 16777216 << ~248 + 1;
      playerHandleSecondaryNameIndex = Integer.reverse(-1342177280);
      playerHandleSecondaryNameKey = Long.reverse(9164768934101463750L);
      playerHandleSecondaryNameKeyMask = Long.reverse(6773413839565225984L);
      playerHandleTertiarySlot = Integer.reverse(1073741824);
      playerHandleTertiaryNameIndex = Integer.reverse(1879048192);
      playerHandleTertiaryNameKey = Long.reverse(9164768934101463750L);
      playerHandleTertiaryNameKeyMask = Long.reverse(6773413839565225984L);
      connectionNamesLength = 2048 >>> 74 | 2048 << ~74 + 1;
      connectionPrimarySlot = (0 >>> 59 | 0 << -59) & ~0;
      connectionPrimaryNameIndex = (-2147483641 >>> 63 | -2147483641 << ~63 + 1) & ~0;
      connectionPrimaryNameKey = Long.reverse(2391355094536237766L);
      connectionSecondarySlot = 1073741824 >>> 222 | 1073741824 << ~222 + 1;
      connectionSecondaryNameIndex = (32 >>> 161 | 32 << -161) & ~0;
      connectionSecondaryNameKey = Long.reverse(9164768934101463750L);
      connectionSecondaryNameKeyMask = Long.reverse(6773413839565225984L);
      connectionFieldPosition = 0 >>> 71 | 0 << ~71 + 1;
      networkManagerNamesLength = (4194304 >>> 150 | 4194304 << ~150 + 1) & ~0;
      networkManagerNameSlot = (0 >>> 156 | 0 << -156) & ~0;
      networkManagerNameIndex = Integer.reverse(-2013265920);
      networkManagerNameKey = Long.reverse(2391355094536237766L);
      networkManagerFieldPosition = (0 >>> 207 | 0 << ~207 + 1) & ~0;
      packetNamesLength = (8192 >>> 76 | 8192 << -76) & ~0;
      packetPrimarySlot = 0 >>> 34 | 0 << ~34 + 1;
      packetPrimaryNameIndex = 536870913 >>> 252 | 536870913 << -252;
      packetPrimaryNameIndexMask = -1 >>> 244 | -1 << -244;
      packetPrimaryNameKey = Long.reverse(2391355094536237766L);
      packetSecondarySlot = 4096 >>> 12 | 4096 << ~12 + 1;
      packetSecondaryNameIndex = Integer.reverse(-939524096);
      packetSecondaryNameIndexMask = (-1 >>> 198 | -1 << ~198 + 1) & ~0;
      packetSecondaryNameKey = Long.reverse(2391355094536237766L);
      sendParameterCount = Integer.reverse(Integer.MIN_VALUE);
      sendParameterSlot = Integer.reverse(0);
      // Both tables must be allocated and filled before the first string helper call at the next
      // statement block. Otherwise a(index, key) reads a null array or null entries.
      decryptedStrings = new String[decryptedStringCount];
      encryptedStrings = new String[encryptedStringCount];
      initEncryptedStrings();

      String[] lookupNames = new String[lookupNamesLength];
      lookupNames[lookupPrimarySlot] = lookupPrimaryName(lookupPrimaryNameIndex & lookupPrimaryNameIndexMask, lookupPrimaryNameKey);
      lookupNames[lookupSecondarySlot] = lookupSecondaryName(lookupSecondaryNameIndex & lookupSecondaryNameIndexMask, lookupSecondaryNameKey);
      // Each candidate array is allocated at its length, filled at its slots by string helpers,
      // then resolved. Slots left unfilled stay null inside the array passed to resolveFirstClass.
      lookupClass = resolveFirstClass(lookupNames);
      String[] handleNames = new String[handleNamesLength];
      handleNames[handleNameSlot] = handleClassName(handleNameIndex, handleNameKey);
      handleClass = resolveFirstClass(handleNames);
      String[] craftPlayerNames = new String[craftPlayerNamesLength];
      craftPlayerNames[craftPlayerNameSlot] = craftPlayerClassName(craftPlayerNameIndex, craftPlayerNameKey ^ craftPlayerNameKeyMask);
      craftPlayerClass = resolveFirstClass(craftPlayerNames);
      // playerHandleMethod must be assigned before playerHandleClass is resolved, because the
      // fallback provider reads its return type.
      playerHandleMethod = craftPlayerClass != null ? ReflectionHelper.findMethodOrNull(craftPlayerClass, playerHandleMethodName(handleMethodNameIndex, handleMethodNameKey ^ handleMethodNameKeyMask), new Class[handleMethodParameterCount]) : null;

      // Used only if none of the three candidate names resolves. It gives null, and so a null
      // playerHandleClass, when the handle method was not found.
      Callable<Class<?>> handleTypeProvider = () -> playerHandleMethod != null ? playerHandleMethod.getReturnType() : null;
      String[] playerHandleNames = new String[playerHandleNamesLength];
      playerHandleNames[playerHandlePrimarySlot] = playerHandlePrimaryName(playerHandlePrimaryNameIndex & playerHandlePrimaryNameIndexMask, playerHandlePrimaryNameKey);
      playerHandleNames[playerHandleSecondarySlot] = playerHandleSecondaryName(playerHandleSecondaryNameIndex, playerHandleSecondaryNameKey ^ playerHandleSecondaryNameKeyMask);
      playerHandleNames[playerHandleTertiarySlot] = playerHandleTertiaryName(playerHandleTertiaryNameIndex, playerHandleTertiaryNameKey ^ playerHandleTertiaryNameKeyMask);
      playerHandleClass = resolveClassWithFallback(handleTypeProvider, playerHandleNames);

      // Falls back to the first declared field type whose simple name contains the expected fragment.
      Callable<Class<?>> connectionTypeProvider = () -> playerHandleClass != null
            ? (Class) Arrays.stream(playerHandleClass.getDeclaredFields()).map(Field::getType)
            .filter(type -> type.getSimpleName().contains(connectionTypeFragment(connectionTypeFragmentIndex, connectionTypeFragmentKey ^ connectionTypeFragmentKeyMask))).findFirst().orElse(null) : null;
      String[] connectionNames = new String[connectionNamesLength];
      connectionNames[connectionPrimarySlot] = connectionPrimaryName(connectionPrimaryNameIndex, connectionPrimaryNameKey);
      connectionNames[connectionSecondarySlot] = connectionSecondaryName(connectionSecondaryNameIndex, connectionSecondaryNameKey ^ connectionSecondaryNameKeyMask);
      connectionClass = resolveClassWithFallback(connectionTypeProvider, connectionNames);
      // The field is picked by position among fields of the connection type, using
      // connectionFieldPosition.
      connectionField = playerHandleClass != null && connectionClass != null ? ReflectionHelper.findFieldByIndexAndType(playerHandleClass, connectionClass, connectionFieldPosition) : null;

      Class sendTarget;
      // Above the version gate packets go through a network-manager object reached from the
      // connection, so its class and field are resolved here. Without a connectionClass this
      // branch is skipped.
      if (PluginState.create().isAtLeast(PluginState.knownVersionGolf) && connectionClass != null) {
         String[] networkManagerNames = new String[networkManagerNamesLength];
         networkManagerNames[networkManagerNameSlot] = networkManagerClassName(networkManagerNameIndex, networkManagerNameKey);
         Class networkManagerClass = resolveFirstClass(networkManagerNames);
         networkManagerField = ReflectionHelper.findFieldByIndexAndType(connectionClass, networkManagerClass, networkManagerFieldPosition);
         sendTarget = networkManagerClass;
      } else {
         networkManagerField = null;
         sendTarget = connectionClass;
      }

      String[] packetNames = new String[packetNamesLength];
      packetNames[packetPrimarySlot] = packetPrimaryName(packetPrimaryNameIndex & packetPrimaryNameIndexMask, packetPrimaryNameKey);
      packetNames[packetSecondarySlot] = packetSecondaryName(packetSecondaryNameIndex & packetSecondaryNameIndexMask, packetSecondaryNameKey);
      // The packet class is resolved from two candidate names. It becomes the parameter type that
      // the send method search matches.
      Class packetClass = resolveFirstClass(packetNames);
      Method sendMethod;
      if (packetClass != null && sendTarget != null) {
         Class returnType = void.class;
         // The send method is searched by void return type and a parameter array of length
         // sendParameterCount with the packet class at sendParameterSlot. The second argument to
         // findMethod is null.
         Class[] parameterTypes = new Class[sendParameterCount];
         parameterTypes[sendParameterSlot] = packetClass;
         sendMethod = ReflectionHelper.findMethod(sendTarget, null, returnType, parameterTypes);
      } else {
         sendMethod = null;
      }

      // Assigned exactly once. It stays null when either the packet class or the send target did
      // not resolve.
      sendPacketMethod = sendMethod;
   }

   /**
    * Fills encryptedStrings for a(index, key). Any Throwable is rethrown unchanged, so a failure
    * here aborts class initialization, and the JVM wraps non-Error exceptions in
    * ExceptionInInitializerError.
    */
   private static void initEncryptedStrings() {
      try {
         stringKeySeed = 7155346501776176382L;
         // Derived the same way a(index, key) derives its key, but from the fixed seed instead of
         // a caller-supplied key.
         long keyBits = stringKeySeed ^ 0x8685429c78822497L;
         Cipher cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));

         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)(int)(keyBits >>> 56);

         // Same most-significant-first byte split as in a(index, key).
         for(int i = 1; i < 8; ++i) {
            keyBytes[i] = (byte)(int)(keyBits << i * 8 >>> 56);
         }

         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         // The loop runs pass 0, which fills all twenty slots from 0 to 19.
         int passes = 1;

         for(int pass = 0; pass < passes; ++pass) {
            switch (pass) {
               case 0:
                  encryptedStrings[0] = StringDecoderA.D("", (byte)83, 68);
                  encryptedStrings[1] = StringDecoder15.D("", (byte)83, 68);
                  encryptedStrings[2] = StringDecoderC.D("", (byte)83, 68);
                  encryptedStrings[3] = StringDecryptor4.A("", (byte)83, 65);
                  encryptedStrings[4] = ErrorMessages.F("", (byte)83, 70);
                  encryptedStrings[5] = StringDecoderB.E("", (byte)83, 69);
                  encryptedStrings[6] = StringDecrypterC.F("", (byte)83, 70);
                  encryptedStrings[7] = StringDecoderC.B("", (byte)83, 66);
                  encryptedStrings[8] = StringDecoderEta.B("", (byte)83, 66);
                  encryptedStrings[9] = StringDecoder15.B("", (byte)83, 66);
                  encryptedStrings[10] = CipherStringsD.D("", (byte)83, 68);
                  encryptedStrings[11] = StringDecoderB.B("", (byte)83, 66);
                  encryptedStrings[12] = EncodedTextF.A("", (byte)83, 65);
                  encryptedStrings[13] = ButtonText.F("", (byte)83, 70);
                  encryptedStrings[14] = StringDecoderC2.E("", (byte)83, 69);
                  encryptedStrings[15] = StringDecoder01.A("", (byte)83, 65);
                  encryptedStrings[16] = BlockStringDecoder.A("", (byte)83, 65);
                  encryptedStrings[17] = StringDecoder12.E("", (byte)83, 69);
                  encryptedStrings[18] = MessageStrings.E("", (byte)83, 69);
                  encryptedStrings[19] = Base64Decoder.B("", (byte)83, 66);
                  break;
               case 1:
                  encryptedStrings[0] = ArrayTextDecoder.F("", (byte)83, 70);
                  encryptedStrings[1] = StringDecrypterC.A("", (byte)83, 65);
                  encryptedStrings[2] = ErrorMessageDecoder.B("", (byte)83, 66);
                  encryptedStrings[3] = StringDecoderA.F("", (byte)83, 70);
                  encryptedStrings[4] = LookupStrings.A("", (byte)83, 65);
                  encryptedStrings[5] = StringDecoder01.C("", (byte)83, 67);
                  encryptedStrings[6] = ArrayTextDecoder.C("", (byte)83, 67);
                  encryptedStrings[7] = ArrayTextDecoder.C("", (byte)83, 67);
                  encryptedStrings[8] = StringDecoder01.B("", (byte)83, 66);
                  encryptedStrings[9] = ErrorMessageDecoder.D("", (byte)83, 68);
                  encryptedStrings[10] = StringDecoderA.D("", (byte)83, 68);
                  encryptedStrings[11] = StringDecoderAlpha.E("", (byte)83, 69);
                  encryptedStrings[12] = StringDecoder12.C("", (byte)83, 67);
                  encryptedStrings[13] = ChunkStringDecoder.B("", (byte)83, 66);
                  encryptedStrings[14] = StringDecoderC.A("", (byte)83, 65);
                  encryptedStrings[15] = LookupStrings.C("", (byte)83, 67);
                  encryptedStrings[16] = StringDecoder01.B("", (byte)83, 66);
                  encryptedStrings[17] = Base64Decoder.C("", (byte)83, 67);
                  encryptedStrings[18] = LookupStrings.F("", (byte)83, 70);
                  encryptedStrings[19] = StringDecoder01.F("", (byte)83, 70);
                  break;
               case 2:
                  encryptedStrings[0] = Base64Decoder.D("", (byte)83, 68);
                  break;
               case 4:
                  encryptedStrings[0] = ErrorStrings.A("", (byte)83, 65);
                  break;
               default:
                  break;
            }
         }
      } catch (Throwable thrown) {
         // rethrow's return type allows the throw statement, and the original Throwable leaves
         // this method unwrapped.
         throw rethrow(thrown);
      }
   }
}
