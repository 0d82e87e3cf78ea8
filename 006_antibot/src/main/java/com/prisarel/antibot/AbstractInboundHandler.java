/*
 * Base Netty inbound handler that passes each incoming Packet2 to an attached PacketListener,
 * rejects any other message type with a QuietException, and closes an active channel when an
 * exception reaches it. Before closing, subclasses get a chance to react through handleException,
 * but only if a listener is attached. setHandler attaches and detaches the listener and fires
 * onConnect or onDisconnect. The rejection text comes from a static string table: the static
 * initializer fills encryptedStrings, and the two resolve methods link a MutableCallSite through
 * the bootstrap c to a(int, long), which decrypts an entry on first use and caches it.
 * CallSiteLinker keeps each linking result, handle or error, in one of three atomic slots so every
 * caller of a slot sees the first result stored.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.cloud.exception.QuietException;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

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

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public abstract class AbstractInboundHandler extends ChannelInboundHandlerAdapter {
   /**
    * Exposed through getTracker; this class never assigns it, so it stays null unless a subclass
    * sets it.
    */
   protected NettyConnection2 tracker;
   /**
    * Null means no listener is attached; channelRead and exceptionCaught both test this before
    * doing any work.
    */
   protected PacketListener handler;

   @Override
   public void channelRead(@Nonnull ChannelHandlerContext ctx, @Nonnull Object msg) {
      // Messages that arrive while no listener is attached are ignored without any check of their
      // type.
      if (handler != null) {
         if (!(msg instanceof Packet2)) {
            // The message is built from the two resolved table strings with the message's class
            // and its toString between and after them, so decryption happens only when a bad
            // message arrives.
            throw new QuietException(resolveFirstString(firstStringIndex, firstStringKey) + msg.getClass()
                  + resolveSecondString(secondStringIndex & indexMask, secondStringKey) + msg);
         }
         Packet2 response = (Packet2)msg;
         handler.handleEvent(response);
      }
   }

   @Override
   public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
      // Exceptions on a channel that is no longer active are dropped: handleException is not
      // called and no close is attempted.
      if (ctx.channel().isActive()) {
         if (handler != null) {
            handleException(ctx, cause);
         }
         // The close happens whether or not a listener was attached.
         ctx.close();
      }
   }

   public abstract void handleException(ChannelHandlerContext ctx, Throwable cause);

   public NettyConnection2 getTracker() {
      return tracker;
   }

   public PacketListener getHandler() {
      return handler;
   }

   /**
    * Replacing one listener with another calls onConnect on the new one only; the old one gets no
    * onDisconnect.
    */
   public void setHandler(@Nullable PacketListener handler) {
      if (handler != null) {
         this.handler = handler;
         handler.onConnect();
      } else {
         // Passing null relies on a listener being attached already, because onDisconnect is
         // called on the current one before it is cleared.
         this.handler.onDisconnect();
         this.handler = null;
      }
   }

   public abstract void channelActive(@Nonnull ChannelHandlerContext ctx);

   public abstract void channelInactive(@Nonnull ChannelHandlerContext ctx);

   /**
    * Per-index cache of plaintexts, parallel to encryptedStrings; a null entry means that index
    * has not been decrypted yet.
    */
   private static String[] decryptedStrings;
   /**
    * Each x >>> n | x << -n expression rotates x by n bits, because Java uses only the low five
    * bits of an int shift count.
    */
   private static int firstStringIndex = 0 >>> 148 | 0 << -148;
   private static long firstStringKey = Long.reverse(-7616025880844526383L);
   private static int secondStringIndex = 512 >>> 105 | 512 << ~105 + 1;
   private static int indexMask = -1 >>> 230 | -1 << -230;
   /**
    * Same expression as firstStringKey, so both string sites pass a(int, long) the same key.
    */
   private static long secondStringKey = Long.reverse(-7616025880844526383L);
   private static int cacheSize = 134217728 >>> 90 | 134217728 << -90;
   private static int tableSize = Integer.reverse(1073741824);
   /**
    * Base64 ciphertexts written by initDecryption; a(int, long) reads them by index.
    */
   private static String[] encryptedStrings;
   private static long keySeed = -8414650276315762138L;

   // Decrypts the string stored at the given index once and caches the result.
   private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
         InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      // The caller's key is mixed with two fixed constants, so the value passed in is never used
      // directly as the DES key.
      long mixedKey = key ^ 0x4fL ^ 0x6a612126d873d6e5L;
      // Decryption runs only on a cache miss; later calls for the same index return the cached
      // string.
      if (decryptedStrings[index] == null) {
         Cipher cipher;
         SecretKeyFactory keyFactory;
         try {
            cipher = Cipher.getInstance(new String(new byte[]{(byte) (54 + 14), (byte) (17 + 52), (byte) (81 + 2),
                  (byte) (6 + 41), (byte) (6 + 61), (byte) (47 + 19), (byte) (50 + 17), (byte) (43 + 4),
                  (byte) (46 + 34), (byte) (62 + 13), (byte) (6 + 61), (byte) (34 + 49), (byte) (5 + 48),
                  (byte) (26 + 54), 97, (byte) (14 + 86), (byte) (16 + 84), (byte) (75 + 30), 110,
                  (byte) (19 + 84)}, StandardCharsets.UTF_8));
            keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (41 + 27), 69, 83},
                  StandardCharsets.UTF_8));
         } catch (Exception ex) {
            throw new RuntimeException(CipherErrorStrings.decode("\u0190\u019d\u019c\u015f\u019f\u019b\u0196\u019f\u01aa\u0199\u0166\u0199\u01a7\u01ae\u01a4\u019e\u01ac\u01b2\u016e\u04f5\u04f4\u050b\u0503\u04ec\u0505\u04fb\u0506\u0506\u04e9\u050f",
                  (byte) 87, 65));
         }
         // Splits the 64-bit key into eight big-endian bytes: for example 0x0102030405060708 gives
         // bytes 01 through 08.
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)(int)(mixedKey >>> 56);
         int position = 1;

         while (position < 8) {
            // Shifting left by 8·position and then right by 56 keeps only byte number position,
            // counting from the most significant byte.
            keyBytes[position] = (byte)(int)(mixedKey << position * 8 >>> 56);
            position++;
         }

         cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         // Ciphertext is Base64-decoded, decrypted, and read as UTF-8 before being cached.
         decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
      }

      return decryptedStrings[index];
   }

   private static void initDecryption() {
      try {
         // Key derivation and byte splitting match a(int, long), but without the extra 0x4f mask.
         long key = keySeed ^ 0x6a612126d873d6e5L;
         Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte) (25 + 43), (byte) (28 + 41),
               (byte) (30 + 53), (byte) (43 + 4), (byte) (37 + 30), (byte) (25 + 41), (byte) (42 + 25), 47,
               (byte) (43 + 37), (byte) (57 + 18), 67, (byte) (4 + 79), (byte) (36 + 17), (byte) (62 + 18),
               (byte) (82 + 15), (byte) (97 + 3), (byte) (10 + 90), (byte) (50 + 55), (byte) (82 + 28),
               (byte) (25 + 78)}, StandardCharsets.UTF_8));
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, (byte) (38 + 45)},
               StandardCharsets.UTF_8));
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)(int)(key >>> 56);
         for (int position = 1; position < 8; position++) {
            keyBytes[position] = (byte)(int)(key << position * 8 >>> 56);
         }
         cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         // With count fixed at 1, only step 0 runs, so case 0 alone fills the table.
         int count = 1;
         for (int step = 0; step < count; step++) {
            switch (step) {
               case 0:
                  encryptedStrings[0] = PrimaryTableStrings.decode("\u014a\u0163\u015e\u016e\u0133\u0141\u015a\u0139\u0149\u0171\u015d\u0179\u0179\u015b\u016a\u0177\u0161\u0163\u017e\u0186\u0145\u017e\u0159\u0164\u0143\u018b\u018d\u017f\u0185\u014a\u0192\u015e\u0186\u015d\u016f\u0167\u0175\u0157\u0178\u0186\u0166\u0194\u0176\u0163",
                        (byte) 62, 66);
                  encryptedStrings[1] = SecondaryTableStrings.decode("\u04e2\u04de\u04d8\u04b9\u04e2\u04a9\u04eb\u04ed\u04d0\u04be\u04ca\u04b7",
                        (byte) 62, 67);
                  break;
               case 1:
                  encryptedStrings[0] = BootstrapErrorStrings.decodeEntry("\u014a\u0163\u015e\u016e\u0133\u0141\u015a\u0139\u0149\u0171\u015d\u0179\u0179\u015b\u016a\u0177\u0161\u0163\u017e\u0186\u0145\u017e\u0159\u0164\u0143\u018b\u018d\u017f\u0185\u014a\u0192\u015e\u014e\u0183\u0180\u0153\u0187\u0168\u0157\u015b\u0176\u0177\u0190\u0163",
                        (byte) 62, 65);
                  encryptedStrings[1] = DescriptorStrings.decodeEntry("\u0169\u013d\u012c\u0148\u0149\u0151\u0138\u0174\u015b\u013a\u0174\u0143",
                        (byte) 62, 65);
                  break;
               case 2:
                  encryptedStrings[0] = SpareTableStrings.decode("\u053e\u056d\u054e\u0554\u052e\u052f\u0552\u0562\u053b\u0533\u0577\u0542",
                        (byte) 62, 69);
                  break;
               case 4:
                  encryptedStrings[0] = ReserveTableStrings.decode("\u0568\u0534\u053e\u0545\u0553\u0551\u054f\u0542\u0556\u0574\u055d\u0571\u056f\u056c\u0557\u055a\u057c\u055c\u0580\u053c\u0586\u0550\u054d\u054e",
                        (byte) 62, 69);
                  break;
               default:
                  break;
            }
         }
      } catch (Throwable thrown) {
         // Any failure here surfaces from the static initializer, so the class fails to
         // initialize.
         throw rethrow(thrown);
      }
   }

   /**
    * Generic throw: T is inferred as RuntimeException at the call site, so checked exceptions pass
    * through without being declared. The return type lets callers write throw rethrow(x) so the
    * compiler sees the path end.
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   /**
    * Slot 1 caches a handle to c. A lookup failure is stored as a LinkageError, so later calls
    * rethrow that error instead of retrying.
    */
   private static MethodHandle bootstrapHandle() {
      CallSiteLinker linker = CallSiteLinker.cells.get(1);
      if (linker == null) {
         try {
            MethodHandle mh = MethodHandles.lookup()
               .findStatic(AbstractInboundHandler.class, "c", bootstrapType());
            linker = CallSiteLinker.keep(1, mh, null);
         } catch (ReflectiveOperationException ex) {
            linker = CallSiteLinker.keep(1, null, CallSiteLinker.failure(ex));
         } catch (LinkageError error) {
            linker = CallSiteLinker.keep(1, null, error);
         }
      }

      // get() throws the stored error if linking failed.
      return (MethodHandle)linker.get();
   }

   /**
    * Matches the signature of c: (Lookup, String, MethodType) returning Object.
    */
   private static MethodType bootstrapType() {
      Class<?>[] classes = new Class[3];
      classes[0] = MethodHandles.Lookup.class;
      classes[1] = String.class;
      classes[2] = MethodType.class;
      return MethodType.methodType(Object.class, classes);
   }

   /**
    * Matches the signature of a(int, long): (int, long) returning String. CallSiteLinker.site
    * checks each linked target against it.
    */
   private static MethodType decryptType() {
      Class<?>[] classes = new Class[2];
      classes[0] = int.class;
      classes[1] = long.class;
      return MethodType.methodType(String.class, classes);
   }

   /**
    * Slot 0 holds the linked call site for this caller. The name string reaches c only as text for
    * its error message.
    */
   private static String resolveFirstString(int i, long l) {
      CallSiteLinker linker = CallSiteLinker.cells.get(0);
      if (linker == null) {
         try {
            Object site = CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decryptType());
            linker = CallSiteLinker.keep(0, site, null);
         } catch (LinkageError error) {
            linker = CallSiteLinker.keep(0, null, error);
         }
      }

      try {
         Object site = linker.get();
         // invokeExact needs the exact (int, long) to String type; site already checked that the
         // target has decryptType, so the call matches.
         return (String)((CallSite)site).getTarget().invokeExact(i, l);
      } catch (Throwable thrown) {
         // Errors from linking or decryption propagate unchanged, including checked ones.
         throw CallSiteLinker.pass(thrown);
      }
   }

   /**
    * Same scheme as resolveFirstString, but with its own site in slot 2.
    */
   private static String resolveSecondString(int i, long l) {
      CallSiteLinker linker = CallSiteLinker.cells.get(2);
      if (linker == null) {
         try {
            Object site = CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", decryptType());
            linker = CallSiteLinker.keep(2, site, null);
         } catch (LinkageError error) {
            linker = CallSiteLinker.keep(2, null, error);
         }
      }

      try {
         Object site = linker.get();
         return (String)((CallSite)site).getTarget().invokeExact(i, l);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   // Bootstrap for the string call sites; links them to a(int, long).
   private static Object c(MethodHandles.Lookup caller, String name, MethodType type) {
      try {
         // The descriptor is decoded at link time, and asType adapts the found handle to the type
         // the caller requested.
         return new MutableCallSite(caller.findStatic(AbstractInboundHandler.class,
               new String(new byte[]{97}, StandardCharsets.UTF_8),
               MethodType.fromMethodDescriptorString(DescriptorStrings.decodeDescriptor("\u04fa\u051c\u051e\u04fe\u0522\u0541\u0539\u054f\u053b\u050a\u0548\u053e\u054c\u0546\u050f\u0534\u0556\u0555\u054d\u0553\u054d\u0522",
               (byte) 22, 69), AbstractInboundHandler.class.getClassLoader())).asType(type));
      } catch (Exception ex) {
         // Failures are wrapped with the requested name and type appended, keeping the original
         // exception as the cause.
         throw new RuntimeException(BootstrapErrorStrings.decodeMessage("\u045a\u0467\u0466\u0429\u0469\u0465\u0460\u0469\u0474\u0463\u0430\u0463\u0471\u0478\u046e\u0468\u0476\u047c\u0438\u07bf\u07be\u07d5\u07cd\u07b6\u07cf\u07c5\u07d0\u07d0\u07b3\u07d9\u044f",
               (byte) 22, 68) + name + SeparatorStrings.decode("\u050c", (byte) 22, 70) + type.toString(),
               ex);
      }
   }

   static {
      // The static block follows the field declarations, so cacheSize and tableSize are already
      // set when it runs. Moved above them, it would see zero for both.
      decryptedStrings = new String[cacheSize];
      encryptedStrings = new String[tableSize];
      // Must run after both arrays exist, because it writes into encryptedStrings.
      initDecryption();
   }

   /**
    * Holds either a linked value or the LinkageError from trying to link it; get() returns the
    * first or throws the second.
    */
   private static final class CallSiteLinker {
      /**
       * Three slots: 0 and 2 for the two string call sites, 1 for the bootstrap handle.
       */
      static final AtomicReferenceArray<AbstractInboundHandler.CallSiteLinker> cells = new AtomicReferenceArray<>(3);
      final Object value;
      final LinkageError error;

      CallSiteLinker(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static AbstractInboundHandler.CallSiteLinker keep(int slot, Object value, LinkageError error) {
         // compareAndSet from null means the first stored result wins. Reading the slot back gives
         // every racing thread that same object, even if its own value was discarded.
         cells.compareAndSet(slot, null, new AbstractInboundHandler.CallSiteLinker(value, error));
         return cells.get(slot);
      }

      Object get() {
         if (error != null) {
            throw error;
         } else {
            return value;
         }
      }

      /**
       * arguments are (lookup, name, type). The result must be a CallSite whose target has exactly
       * that type. Errors pass through as they are, and any other throwable is wrapped in
       * BootstrapMethodError.
       */
      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            Object site = bootstrap.invokeWithArguments(arguments);
            if (!(site instanceof CallSite)) {
               throw new ClassCastException();
            } else if (!((CallSite)site).getTarget().type().equals(arguments[2])) {
               throw new WrongMethodTypeException();
            } else {
               return site;
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            // Accepts only bootstraps with at least two parameters whose first is a Lookup; any
            // other shape fails with BootstrapMethodError.
            if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
               Object made = bootstrap.invokeWithArguments(arguments);
               // Passing the result through identity on arguments[2] casts it to the requested
               // class, or throws if it does not fit.
               return MethodHandles.identity((Class<?>)arguments[2]).invoke(made);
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
       * Maps a reflective failure to the matching LinkageError subtype, or reuses the cause if it
       * is already one. The three exception types are disjoint, so at most one branch replaces the
       * IncompatibleClassChangeError default.
       */
      static LinkageError failure(ReflectiveOperationException ex) {
         if (ex.getCause() instanceof LinkageError) {
            return (LinkageError)ex.getCause();
         } else {
            LinkageError error = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
               error = new IllegalAccessError(ex.getMessage());
            }

            if (ex instanceof NoSuchMethodException) {
               error = new NoSuchMethodError(ex.getMessage());
            }

            if (ex instanceof NoSuchFieldException) {
               error = new NoSuchFieldError(ex.getMessage());
            }

            // The cause is the reflective exception's own cause when it has one, otherwise the
            // exception itself.
            error.initCause(ex.getCause() == null ? ex : ex.getCause());
            return error;
         }
      }

      /**
       * Same generic throw as rethrow, used by the resolve methods so that Throwable from
       * invokeExact needs no declaration.
       */
      static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
         throw (T) error;
      }
   }
}
