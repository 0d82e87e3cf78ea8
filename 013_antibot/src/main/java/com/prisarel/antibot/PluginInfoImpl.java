/*
 * Adapts a generic channel handler to the Velocity proxy by registering and unregistering
 * plugin-message channels on the proxy's ChannelRegistrar. A channel can be given as a
 * ChannelIdentifier or as a string; a string that splits into exactly two parts becomes a
 * namespaced MinecraftChannelIdentifier, and any other string becomes a LegacyChannelIdentifier.
 * The split separator and the error-message texts come from private static accessors that invoke a
 * lazily linked call site with an (index, key) pair, and Linkage stores each site, or its linkage
 * error, in an atomic cell. Method a decrypts Base64 entries of a seven-slot table with DES and
 * caches the results. The static initialiser must allocate both tables before loadStrings fills
 * the encrypted one.
 */
package com.prisarel.antibot;

import com.velocitypowered.api.proxy.messages.ChannelIdentifier;
import com.velocitypowered.api.proxy.messages.ChannelRegistrar;
import com.velocitypowered.api.proxy.messages.LegacyChannelIdentifier;
import com.velocitypowered.api.proxy.messages.MinecraftChannelIdentifier;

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
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Takes ProxyContext as its target, which supplies the proxy server for channel calls and accepts
 * listener registrations.
 */
public class PluginInfoImpl extends BaseChannelHandler<ProxyContext> {
   private static long registerErrorInfixKey;
   private static int listenerEventCount;
   private static int unregisterArraySize;
   private static int encryptedSize;
   private static int unregisterErrorInfixIndex;
   private static int registerSlot;
   private static long unregisterSeparatorMask;
   private static int registerPartCount;
   /**
    * Integer.reverse(0) is 0, so the listener error text is table entry 0.
    */
   private static int listenerErrorIndex = Integer.reverse(0);
   private static long unregisterErrorInfixKey;
   private static long keySeed;
   private static int registerSeparatorIndex;
   private static int unregisterErrorPrefixIndex;
   private static int registerNameIndex;
   private static long unregisterErrorInfixMask;
   private static int registerErrorInfixIndex;
   private static int unregisterNamespaceIndex;
   private static long registerSeparatorMask;
   private static int unregisterPartCount;
   private static long registerErrorPrefixKey;
   private static int registerNamespaceIndex;
   /**
    * Cache of plaintexts indexed like encryptedStrings; a null slot means that entry has not been
    * decrypted yet.
    */
   private static String[] decryptedStrings;
   private static int registerArraySize;
   private static int unregisterErrorPrefixMask;
   private static long unregisterSeparatorKey;
   private static int decryptedSize;
   private static int unregisterSeparatorIndex;
   private static long unregisterErrorPrefixKey;
   private static long registerErrorInfixMask;
   private static int unregisterSlot;
   private static long registerSeparatorKey;
   private static int unregisterNameIndex;
   private static long registerErrorPrefixMask;
   /**
    * Base64 ciphertexts written by loadStrings and read by a, one per string index.
    */
   private static String[] encryptedStrings;
   private static int registerErrorPrefixIndex;
   private static long listenerErrorKey = Long.reverse(4702777540104580403L);

   static {
      // Integer.reverse moves bit 31 to bit 0, so reverse(MIN_VALUE) is 1: the register separator
      // is entry 1, and the same value later sizes the register array to one slot.
      registerSeparatorIndex = Integer.reverse(Integer.MIN_VALUE);
      registerSeparatorKey = Long.reverse(-8123474198646592205L);
      registerSeparatorMask = Long.reverse(-3602879701896396800L);
      // (x >>> n | x << -n) rotates x right by n mod 32, and & ~0 leaves it unchanged; 262144 is
      // 2^18, rotated right by 17 that gives 2, so a string channel must split into exactly two
      // parts.
      registerPartCount = (262144 >>> 17 | 262144 << ~17 + 1) & ~0;
      registerNamespaceIndex = (0 >>> 30 | 0 << ~30 + 1) & ~0;
      // A shift of 110 is taken mod 32 as 14, so 16384 (2^14) rotates to 1: the name is split part
      // 1, and the namespace, set just above, is part 0.
      registerNameIndex = 16384 >>> 110 | 16384 << ~110 + 1;
      // reverse(2^30) is 2 and, below, reverse(0xC0000000) is 3, so the register error prefix and
      // infix are entries 2 and 3.
      registerErrorPrefixIndex = Integer.reverse(1073741824);
      registerErrorPrefixKey = Long.reverse(-8123474198646592205L);
      registerErrorPrefixMask = Long.reverse(-3602879701896396800L);
      registerErrorInfixIndex = Integer.reverse(-1073741824);
      registerErrorInfixKey = Long.reverse(-8123474198646592205L);
      registerErrorInfixMask = Long.reverse(-3602879701896396800L);
      registerArraySize = Integer.reverse(Integer.MIN_VALUE);
      registerSlot = Integer.reverse(0);
      listenerEventCount = Integer.reverse(0);
      // reverse(2^29) is 4, so the unregister separator is entry 4.
      unregisterSeparatorIndex = Integer.reverse(536870912);
      unregisterSeparatorKey = Long.reverse(-8123474198646592205L);
      unregisterSeparatorMask = Long.reverse(-3602879701896396800L);
      // 2^28 rotated right by 155 mod 32 = 27 gives 2, matching the register part count; rotation
      // by 170 mod 32 = 10 on 1024 below gives name index 1.
      unregisterPartCount = (268435456 >>> 155 | 268435456 << ~155 + 1) & ~0;
      unregisterNamespaceIndex = (0 >>> 198 | 0 << ~198 + 1) & ~0;
      unregisterNameIndex = 1024 >>> 170 | 1024 << ~170 + 1;
      // 5120 is 5 * 2^10, and rotating it right by 42 mod 32 = 10 gives 5; the mask reverse(-1) is
      // -1, so the later & keeps index 5 as is.
      unregisterErrorPrefixIndex = 5120 >>> 42 | 5120 << ~42 + 1;
      unregisterErrorPrefixMask = Integer.reverse(-1);
      unregisterErrorPrefixKey = Long.reverse(4702777540104580403L);
      // reverse(0x60000000) sets bits 1 and 2, giving 6 for the unregister error infix.
      unregisterErrorInfixIndex = Integer.reverse(1610612736);
      unregisterErrorInfixKey = Long.reverse(-8123474198646592205L);
      unregisterErrorInfixMask = Long.reverse(-3602879701896396800L);
      // 4096 rotated right by 172 mod 32 = 12 gives 1, so unregister also sends a one-element
      // array.
      unregisterArraySize = 4096 >>> 172 | 4096 << ~172 + 1;
      unregisterSlot = (0 >>> 53 | 0 << ~53 + 1) & ~0;
      // reverse(0xE0000000) is 7, so each table has seven slots, 0 through 6, and every index
      // assigned above falls in that range.
      decryptedSize = Integer.reverse(-536870912);
      encryptedSize = Integer.reverse(-536870912);
      decryptedStrings = new String[decryptedSize];
      encryptedStrings = new String[encryptedSize];
      // Runs last because it writes into encryptedStrings, which must already exist.
      loadStrings();
   }

   /**
    * Unregisters one channel, normalising the argument the same way register does but with its own
    * separator and error strings.
    */
   @Override
   public void unregister(Object channel) {
      ChannelIdentifier id;
      if (channel instanceof String) {
         String sChannel = (String)channel;
         // String.split treats the separator as a regular expression and drops trailing empty
         // parts, so a trailing separator can reduce the part count and send the string to the
         // legacy branch.
         String[] split = sChannel.split(unregisterSeparator(unregisterSeparatorIndex, unregisterSeparatorKey ^ unregisterSeparatorMask));
         // With two parts, as in namespace and name, split[0] and split[1] form the identifier;
         // one part or three parts keep the whole original string as a legacy identifier.
         id = split.length == unregisterPartCount
            ? MinecraftChannelIdentifier.create(split[unregisterNamespaceIndex], split[unregisterNameIndex])
            : new LegacyChannelIdentifier(sChannel);
      } else {
         // A null channel fails both instanceof tests and reaches the message building, where
         // channel.getClass() throws NullPointerException instead of the IllegalArgumentException.
         if (!(channel instanceof ChannelIdentifier)) {
            throw new IllegalArgumentException(
                  unregisterErrorPrefix(unregisterErrorPrefixIndex & unregisterErrorPrefixMask, unregisterErrorPrefixKey) + channel
                        + unregisterErrorInfix(unregisterErrorInfixIndex, unregisterErrorInfixKey ^ unregisterErrorInfixMask)
                        + channel.getClass().getCanonicalName()
            );
         }

         id = (ChannelIdentifier)channel;
      }

      // The registrar is fetched from the target on every call rather than kept in a field.
      ChannelRegistrar channelRegistrar = this.target.getProxyServer().getChannelRegistrar();
      // The array length is 1 and the slot is 0, so exactly one identifier is passed.
      ChannelIdentifier[] identifiers = new ChannelIdentifier[unregisterArraySize];
      identifiers[unregisterSlot] = id;
      channelRegistrar.unregister(identifiers);
   }

   // Fills the encrypted string table; the cipher set up here is not used for it.
   private static void loadStrings() {
      try {
         // The key is derived from this seed folded with a fixed constant and is not tied to any
         // later call to a.
         keySeed = -3695632331659689231L;
         long prng = keySeed ^ 0xa06b301858419792L;
         Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         SecretKeyFactory desFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         byte[] key = new byte[8];
         // Takes the eight bytes of prng most significant first: key[0] is bits 63 to 56, and
         // key[i] is the byte left in the top position after shifting left by 8 * i.
         key[0] = (byte)((int)(prng >>> 56));

         for(int i = 1; i < 8; ++i) {
            key[i] = (byte)((int)(prng << i * 8 >>> 56));
         }

         // Mode 2 is Cipher.DECRYPT_MODE, and the IV is a fresh eight-byte array.
         cipher.init(2, desFactory.generateSecret(new DESKeySpec(key)), new IvParameterSpec(new byte[8]));
         int rounds = 1;

         // Each round chooses, through the switch, which group of calls writes the table slots.
         for(int round = 0; round < rounds; ++round) {
            switch(round) {
               case 0:
                  encryptedStrings[0] = StringPool.decode("", (byte)102, 65);
                  encryptedStrings[1] = TextTable.unmask("", (byte)102, 66);
                  encryptedStrings[2] = LiteralStore.reveal("", (byte)102, 69);
                  encryptedStrings[3] = ConstantPool.unscramble("", (byte)102, 67);
                  encryptedStrings[4] = StringPool.unmask("", (byte)102, 66);
                  encryptedStrings[5] = StringArchive.decode("", (byte)102, 65);
                  encryptedStrings[6] = TextStore.reveal("", (byte)102, 69);
                  break;
               case 1:
                  encryptedStrings[0] = StringBank.unmask("", (byte)102, 66);
                  encryptedStrings[1] = TextBank.unmask("", (byte)102, 66);
                  encryptedStrings[2] = LiteralTable.unmask("", (byte)102, 66);
                  encryptedStrings[3] = StringVault.unwrap("", (byte)102, 68);
                  encryptedStrings[4] = TextVault.unscramble("", (byte)102, 67);
                  encryptedStrings[5] = TextBank.restore("", (byte)102, 70);
                  encryptedStrings[6] = LiteralBank.restore("", (byte)102, 70);
                  break;
               case 2:
                  encryptedStrings[0] = LiteralArchive.reveal("", (byte)102, 69);
                  break;
               case 4:
                  encryptedStrings[0] = TextBank.decode("", (byte)102, 65);
                  break;
               default:
                  break;
            }
         }
      } catch (Throwable thrown) {
         // rethrow passes the original Throwable on unchanged, checked exceptions included, so a
         // failure here aborts class initialisation.
         throw rethrow(thrown);
      }
   }

   // Bootstrap that links each string call site to the decryptor method "a".
   private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
      // Looks up the static method a in this class, gives it the descriptor built from the given
      // string, and adapts it with asType to the type the call site requests.
      try {
         return new MutableCallSite(lookup.findStatic(PluginInfoImpl.class,
               new String(new byte[]{97}, StandardCharsets.UTF_8),
               MethodType.fromMethodDescriptorString(LiteralArchive.unwrap("", (byte)69, 68),
                     PluginInfoImpl.class.getClassLoader())).asType(type));
      } catch (Exception exception) {
         // Puts the call-site name and type in the message and keeps the lookup failure as the
         // cause.
         throw new RuntimeException(
            TextVault.restore("", (byte)69, 70) + name + TextArchive.unwrap("", (byte)69, 68) + type.toString(),
            exception
         );
      }
   }

   public PluginInfoImpl(ProxyContext target) {
      super(target);
   }

   /**
    * Registers one channel and, if a listener is given, hands it to the target after the channel
    * is registered.
    */
   @Override
   public void register(Object channel, Object eventName) {
      // Null means no listener; any other object must be a VelocityListener, and the error names
      // its class using entry 0.
      if (eventName != null && !(eventName instanceof VelocityListener)) {
         throw new IllegalArgumentException(listenerErrorPrefix(listenerErrorIndex, listenerErrorKey) + eventName.getClass().getCanonicalName());
      }

      ChannelIdentifier id;
      if (channel instanceof String) {
         String sChannel = (String)channel;
         // Parses exactly as unregister does, but the separator is entry 1 and the error texts are
         // entries 2 and 3.
         String[] split = sChannel.split(registerSeparator(registerSeparatorIndex, registerSeparatorKey ^ registerSeparatorMask));
         id = split.length == registerPartCount
            ? MinecraftChannelIdentifier.create(split[registerNamespaceIndex], split[registerNameIndex])
            : new LegacyChannelIdentifier(sChannel);
      } else {
         if (!(channel instanceof ChannelIdentifier)) {
            throw new IllegalArgumentException(registerErrorPrefix(registerErrorPrefixIndex, registerErrorPrefixKey ^ registerErrorPrefixMask) + channel
                  + registerErrorInfix(registerErrorInfixIndex, registerErrorInfixKey ^ registerErrorInfixMask) + channel.getClass().getCanonicalName());
         }

         id = (ChannelIdentifier)channel;
      }

      ChannelRegistrar channelRegistrar = this.target.getProxyServer().getChannelRegistrar();
      ChannelIdentifier[] identifiers = new ChannelIdentifier[registerArraySize];
      identifiers[registerSlot] = id;
      channelRegistrar.register(identifiers);
      if (eventName != null) {
         // The listener is cast to EventType and passed with a zero-length EventType array, since
         // listenerEventCount is 0.
         this.target.registerListener((EventType)eventName, new EventType[listenerEventCount]);
      }
   }

   // Decrypts the string at the given index once and caches it.
   private static String a(int current, long id) throws InvalidAlgorithmParameterException, InvalidKeyException,
         InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      // The key depends only on the long argument, folded with 0x73 and the same constant
      // loadStrings uses, so the same id always yields the same DES key.
      long prng = id ^ 0x73L ^ 0xa06b301858419792L;
      // The check is not synchronized, so concurrent first calls may each decrypt and store the
      // slot; later calls return the cached value.
      if (decryptedStrings[current] == null) {
         Cipher cipher;
         SecretKeyFactory desFactory;
         try {
            cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            desFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         } catch (Exception exception) {
            throw new RuntimeException(StringVault.reveal("", (byte)85, 69));
         }

         byte[] key = new byte[8];
         key[0] = (byte)((int)(prng >>> 56));

         for(int i = 1; i < 8; ++i) {
            key[i] = (byte)((int)(prng << i * 8 >>> 56));
         }

         cipher.init(2, desFactory.generateSecret(new DESKeySpec(key)), new IvParameterSpec(new byte[8]));
         // Base64 decoding happens before decryption, and the plaintext bytes are read as UTF-8.
         decryptedStrings[current] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[current])), StandardCharsets.UTF_8);
      }

      return decryptedStrings[current];
   }

   /**
    * Delegates with a null listener, so only the channel step runs.
    */
   @Override
   public void register(Object channel) {
      this.register(channel, null);
   }

   /**
    * The unchecked cast to T lets a checked Throwable leave without wrapping, and the
    * RuntimeException return type lets callers write throw rethrow(...) to satisfy flow analysis.
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T)thrown;
   }

   /**
    * Uses cell 0; the other accessors use cells 2 to 7 and bootstrapHandle uses cell 1, so no two
    * share a slot. A linkage failure is stored as well, so every later call rethrows that same
    * error.
    */
   private static String unregisterSeparator(int index, long key) {
      Linkage linked = Linkage.cells.get(0);
      if (linked == null) {
         try {
            linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptorType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(0, null, error);
         }
      }

      try {
         // invokeExact needs the target type to be exactly (int, long)String; site has already
         // checked this against decryptorType, and the String cast keeps the call's type the same.
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   /**
    * Caches the bootstrap handle in cell 1 and turns a reflective lookup failure into the matching
    * LinkageError through failure.
    */
   private static MethodHandle bootstrapHandle() {
      Linkage linked = Linkage.cells.get(1);
      if (linked == null) {
         try {
            linked = Linkage.keep(1,
                  MethodHandles.lookup().findStatic(PluginInfoImpl.class, "", bootstrapType()),
                  null);
         } catch (ReflectiveOperationException error) {
            linked = Linkage.keep(1, null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(1, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   /**
    * (Lookup, String, MethodType)Object is the same shape as the method c.
    */
   private static MethodType bootstrapType() {
      Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(Object.class, parameters);
   }

   /**
    * Matches the (int, long) parameters and String result of a.
    */
   private static MethodType decryptorType() {
      Class<?>[] parameters = {int.class, long.class};
      return MethodType.methodType(String.class, parameters);
   }

   private static String unregisterErrorPrefix(int index, long key) {
      Linkage linked = Linkage.cells.get(2);
      if (linked == null) {
         try {
            linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptorType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(2, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String unregisterErrorInfix(int index, long key) {
      Linkage linked = Linkage.cells.get(3);
      if (linked == null) {
         try {
            linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptorType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(3, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String listenerErrorPrefix(int index, long key) {
      Linkage linked = Linkage.cells.get(4);
      if (linked == null) {
         try {
            linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptorType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(4, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String registerSeparator(int index, long key) {
      Linkage linked = Linkage.cells.get(5);
      if (linked == null) {
         try {
            linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptorType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(5, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String registerErrorPrefix(int index, long key) {
      Linkage linked = Linkage.cells.get(6);
      if (linked == null) {
         try {
            linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptorType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(6, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String registerErrorInfix(int index, long key) {
      Linkage linked = Linkage.cells.get(7);
      if (linked == null) {
         try {
            linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptorType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(7, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   // Links call sites lazily and remembers either the result or the linkage error.
   private static final class Linkage {
      /**
       * One cell per linked item, eight in total; a null cell means not yet linked.
       */
      static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(8);
      final Object value;
      final LinkageError error;

      Linkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      /**
       * compareAndSet lets only the first Linkage stored in a cell win; reading the cell back
       * returns the winner, so threads racing on first use all end up with one shared result.
       */
      static Linkage keep(int cell, Object value, LinkageError error) {
         cells.compareAndSet(cell, null, new Linkage(value, error));
         return cells.get(cell);
      }

      /**
       * A stored error is thrown again on every call rather than retrying the link.
       */
      Object get() {
         if (error != null) {
            throw error;
         }
         return value;
      }

      /**
       * arguments[2] is the requested MethodType, so the bootstrap must return a CallSite whose
       * target has exactly that type; an Error passes through unchanged, and any other Throwable
       * is wrapped in BootstrapMethodError.
       */
      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            Object made = bootstrap.invokeWithArguments(arguments);
            if (!(made instanceof CallSite)) {
               throw new ClassCastException();
            }
            if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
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
       * Requires a bootstrap with at least two parameters whose first is Lookup, and runs its
       * result through an identity handle of the class in arguments[2], which forces it to that
       * type.
       */
      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            if (bootstrap.type().parameterCount() < 2
                  || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            }
            return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * Reuses a LinkageError cause if one exists; otherwise IncompatibleClassChangeError is the
       * default, and the later checks replace it with IllegalAccessError, NoSuchMethodError or
       * NoSuchFieldError as the exception type matches.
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
         // The new error has no cause yet, so initCause succeeds; it links the underlying cause if
         // present, otherwise the reflective exception itself.
         error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
         return error;
      }

      /**
       * Same unchecked rethrow as the outer rethrow, kept inside Linkage so its accessors can
       * throw a Throwable from invokeExact unchanged.
       */
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T)thrown;
      }
   }
}
