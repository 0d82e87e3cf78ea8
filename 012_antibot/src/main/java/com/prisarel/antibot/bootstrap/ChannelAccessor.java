/*
 * Gives the proxy's Netty Channel for a Velocity Player, using reflection handles resolved once
 * when the class loads. The static initializer fills the key fields and the string tables,
 * resolves a player class and a connection class by name, then finds a no-argument method on the
 * first and a Channel-typed field on the second. getChannel invokes that method on the player and
 * reads the field from the object it returns. Every name and message comes from a stringSite
 * method, which links a call site once, caches it in a Linkage cell and calls its target with an
 * index and a key. The target is a, which decrypts one table entry and caches it.
 */
package com.prisarel.antibot.bootstrap;

import com.prisarel.antibot.StringDecoder2;
import com.prisarel.antibot.StringDecoderA2;
import com.prisarel.antibot.StringDecoderA3;
import com.prisarel.antibot.StringDecoderC;
import com.prisarel.antibot.StringDecoderB;
import com.prisarel.antibot.DescriptorDecoder;
import com.prisarel.antibot.StringDecoderB2;
import com.prisarel.antibot.StringDecoderG;
import com.prisarel.antibot.StringDecryptorF;
import com.prisarel.antibot.ReflectionHelper;
import com.prisarel.antibot.ChatStringsB;
import com.prisarel.antibot.ByteStringDecoder;
import com.prisarel.antibot.StringDecoderJ;
import com.prisarel.antibot.StringDecoder06;
import com.prisarel.antibot.DescriptorDecoder2;
import com.prisarel.antibot.ErrorMessageDecoder;
import com.prisarel.antibot.StringDecoderE;
import com.prisarel.antibot.ReflectionUtil;
import com.prisarel.antibot.StringDecoder42;
import com.velocitypowered.api.proxy.Player;

import io.netty.channel.Channel;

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
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class ChannelAccessor {
   /**
    * Each int field below is derived at class load by Integer.reverse or a shift pair. Each long
    * field is derived by Long.reverse. Several are used only combined with another, for example
    * keyLongJ ^ keyLongN.
    */
   private static int zeroClassArrayLength;
   private static int zeroStringArrayLength;
   private static int seedIntA;
   /**
    * Resolved on playerClass with an empty parameter list, so getChannel invokes it with zero
    * arguments.
    */
   private static final Method getChannelMethod;
   private static int stringTableSize;
   private static long keyLongH;
   private static long keyLongG;
   private static int maskIntB;
   private static long keyLongE;
   private static int maskIntA;
   private static long seedLongA;
   private static long keyLongC;
   private static long keyLongB;
   private static long desKeySeed;
   private static int errorCodeInt;
   private static long keyLongF;
   private static int sizeIntB;
   private static int sizeIntC;
   private static int maskIntC;
   private static int sizeIntA;
   private static long keyLongD;
   private static int maskIntD;
   /**
    * Cache of plaintexts with the same indexes as encryptedStrings; a null slot means that index
    * has not been decrypted yet.
    */
   private static String[] decryptedStrings;
   private static long keyLongI;
   private static int zeroIntB;
   private static long keyLongJ;
   private static long keyLongK;
   private static long errorCodeLong;
   private static long keyLongL;
   private static int zeroIntC;
   private static int maskIntE;
   private static int maskIntF;
   private static long keyLongM;
   private static int maskIntG;
   /**
    * A field of connectionClass whose type is Netty's Channel; getChannel reads it from the object
    * returned by getChannelMethod.
    */
   private static final Field channelField;
   /**
    * Base64 ciphertext slots that a decodes; filled by initEncryptedStrings before any string site
    * runs.
    */
   private static String[] encryptedStrings;
   private static int tableSizeInt;
   /**
    * Integer.reverse(0) is 0, so this is the length of the empty argument array in getChannel.
    */
   private static int zeroIntD = Integer.reverse(0);
   private static long keyLongN;

   static {
      errorCodeInt = Integer.reverse(0);
      errorCodeLong = Long.reverse(8647115289227806488L);
      // Java shift counts on an int use only the low five bits, so x >>> n | x << -n is a right
      // rotation by n mod 32. Here 189 mod 32 is 29. Rotating 0 gives 0 and rotating -1 gives -1,
      // which fixes the zero and mask fields below.
      stringTableSize = 1073741825 >>> 189 | 1073741825 << ~189 + 1;
      tableSizeInt = Integer.reverse(1342177280);
      seedIntA = Integer.reverse(Integer.MIN_VALUE);
      seedLongA = Long.reverse(8647115289227806488L);
      sizeIntA = (2097152 >>> 148 | 2097152 << -148) & ~0;
      keyLongJ = Long.reverse(3891314082724562712L);
      keyLongN = Long.reverse(5620492334958379008L);
      zeroIntB = 0 >>> 168 | 0 << -168;
      sizeIntB = 402653184 >>> 155 | 402653184 << ~155 + 1;
      keyLongF = Long.reverse(3891314082724562712L);
      keyLongL = Long.reverse(5620492334958379008L);
      zeroStringArrayLength = (0 >>> 21 | 0 << -21) & ~0;
      maskIntB = Integer.reverse(536870912);
      maskIntC = -1 >>> 238 | -1 << -238;
      keyLongK = Long.reverse(8647115289227806488L);
      maskIntD = 1280 >>> 168 | 1280 << -168;
      maskIntE = -1 >>> 126 | -1 << -126;
      keyLongB = Long.reverse(8647115289227806488L);
      maskIntF = Integer.reverse(1610612736);
      keyLongC = Long.reverse(8647115289227806488L);
      maskIntA = Integer.reverse(-536870912);
      keyLongM = Long.reverse(3891314082724562712L);
      keyLongD = Long.reverse(5620492334958379008L);
      zeroClassArrayLength = Integer.reverse(0);
      maskIntG = Integer.reverse(268435456);
      keyLongE = Long.reverse(3891314082724562712L);
      keyLongI = Long.reverse(5620492334958379008L);
      zeroIntC = 0 >>> 251 | 0 << -251;
      sizeIntC = (75497472 >>> 119 | 75497472 << -119) & ~0;
      keyLongG = Long.reverse(3891314082724562712L);
      keyLongH = Long.reverse(5620492334958379008L);
      // Every index later passed to a must fit both arrays, because a reads encryptedStrings and
      // writes decryptedStrings at the same index.
      decryptedStrings = new String[stringTableSize];
      encryptedStrings = new String[tableSizeInt];
      // Must come before the first string site, because a decrypts from encryptedStrings and would
      // find empty slots otherwise.
      initEncryptedStrings();
      // The result is discarded. The call still links cell 0 and fills the decryption cache for
      // its index.
      stringSite0(seedIntA, seedLongA);
      // zeroIntB rotates 0 and so is 0, which makes the second argument an empty String array.
      Class playerClass = ReflectionUtil.findClass(stringSite1(sizeIntA, keyLongJ ^ keyLongN), new String[zeroIntB]);
      Class connectionClass = ReflectionUtil.findClass(stringSite2(sizeIntB, keyLongF ^ keyLongL), new String[zeroStringArrayLength]);
      // maskIntC is -1, so the AND leaves maskIntB unchanged. The returned string is discarded, as
      // with stringSite0.
      stringSite3(maskIntB & maskIntC, keyLongK);
      // Each lookup failure throws IllegalArgumentException with a decrypted message. The class
      // then fails to initialize, and later uses of it raise NoClassDefFoundError.
      if (playerClass == null) {
         throw new IllegalArgumentException(stringSite4(maskIntD & maskIntE, keyLongB));
      } else if (connectionClass == null) {
         throw new IllegalArgumentException(stringSite5(maskIntF, keyLongC));
      } else {
         // The parameter array has length zeroClassArrayLength, which is 0, so only a no-argument
         // method can match.
         getChannelMethod = ReflectionHelper.findMethod(playerClass, stringSite6(maskIntA, keyLongM ^ keyLongD), new Class[zeroClassArrayLength]);
         if (getChannelMethod == null) {
            throw new IllegalArgumentException(stringSite7(maskIntG, keyLongE ^ keyLongI));
         } else {
            // Searched only after the method is found, so a missing method is reported before a
            // missing field.
            channelField = ReflectionHelper.findFieldOfType(connectionClass, Channel.class, zeroIntC);
            if (channelField == null) {
               throw new IllegalArgumentException(stringSite8(sizeIntC, keyLongG ^ keyLongH));
            }
         }
      }
   }

   // Reached only through createCallSite, which looks this method up by the name "a".
   private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      // Unmixes the caller's key with fixed constants. initEncryptedStrings applies the same final
      // XOR to its seed, so both derive DES keys the same way.
      key = key ^ 0x72L ^ 0xa1cd81a2b9769bc6L;
      // Decrypts at most once per index while the slot stays filled; later calls return the cached
      // string.
      if (decryptedStrings[index] == null) {
         Cipher cipher;
         SecretKeyFactory keyFactory;
         try {
            cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         } catch (Exception e) {
            throw new RuntimeException(StringDecoder42.decodeString("", (byte)2, 69));
         }

         // Key bytes are the big-endian bytes of the derived long.
         byte[] keyBytes = new byte[8];
         // Big-endian split: for key 0x0102030405060708L, shifting left by i*8 and then right by
         // 56 gives byte i, so keyBytes becomes 01 02 03 04 05 06 07 08.
         keyBytes[0] = (byte)((int)(key >>> 56));

         for(int i = 1; i < 8; ++i) {
            keyBytes[i] = (byte)((int)(key << i * 8 >>> 56));
         }

         // Mode 2 is Cipher.DECRYPT_MODE; the IV is eight zero bytes, one DES block.
         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         // Base64-decodes the stored entry, decrypts it, and reads the plaintext as UTF-8 before
         // caching it.
         decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
      }

      return decryptedStrings[index];
   }

   /**
    * Its parameters are (Lookup, String, MethodType) and it returns Object, the shape that
    * bootstrapType describes. It finds the static method a and adapts it with asType to the
    * requested type. name is used only in the error message.
    */
   private static Object createCallSite(MethodHandles.Lookup caller, String name, MethodType type) {
      try {
         MethodHandle handle = caller.findStatic(ChannelAccessor.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderB2.decodeValue("", (byte)63, 66), ChannelAccessor.class.getClassLoader()));
         // A MutableCallSite wraps the adapted handle. Linkage.site then checks that its target
         // type equals the type requested.
         return new MutableCallSite(handle.asType(type));
      } catch (Exception e) {
         // Any lookup or adaptation failure becomes a RuntimeException carrying the name, the type
         // and the original cause.
         throw new RuntimeException(StringDecoderB2.decodeText("", (byte)63, 67) + name + ErrorMessageDecoder.decodePart("", (byte)63, 68) + type.toString(), e);
      }
   }

   /**
    * Two steps: call the resolved method on the player to get the connection object, then read its
    * Channel field.
    */
   public static Channel getChannel(Player player) {
      try {
         // Method.invoke also wraps an exception thrown by the target method in
         // InvocationTargetException, which the catch below handles too.
         Object minecraftConnection = getChannelMethod.invoke(player, new Object[zeroIntD]);
         return (Channel)channelField.get(minecraftConnection);
      } catch (ReflectiveOperationException e) {
         // Reflective failures are rethrown unchecked with a decrypted message, and the original
         // exception is kept as the cause.
         throw new RuntimeException(stringSite9(errorCodeInt, errorCodeLong), e);
      }
   }

   /**
    * Derives a DES key from a fixed seed in the same way as a and initializes a cipher, then fills
    * the ciphertext table.
    */
   private static void initEncryptedStrings() {
      Cipher cipher;
      SecretKeyFactory keyFactory;
      try {
         // The seed is also stored in desKeySeed.
         desKeySeed = 1793455546768883820L;
         long key = desKeySeed ^ 0XA1CD81A2B9769BC6L;
         cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)((int)(key >>> 56));

         for(int i = 1; i < 8; ++i) {
            keyBytes[i] = (byte)((int)(key << i * 8 >>> 56));
         }

         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
      } catch (Throwable e) {
         // rethrow passes checked crypto exceptions on unchanged without declaring them.
         throw rethrow(e);
      }

      // With loopCount at 1, only i = 0 runs, so case 0 fills slots 0 to 9.
      int loopCount = 1;

      for(int i = 0; i < loopCount; ++i) {
         switch (i) {
            case 0: {
               encryptedStrings[0] = StringDecoder42.decodeString("", (byte)82, 69);
               encryptedStrings[1] = StringDecoderB2.decodeEntry("", (byte)82, 65);
               encryptedStrings[2] = DescriptorDecoder2.decodePart("", (byte)82, 68);
               encryptedStrings[3] = StringDecoderA2.decodeSegment("", (byte)82, 70);
               encryptedStrings[4] = DescriptorDecoder.decodeText("", (byte)82, 67);
               encryptedStrings[5] = StringDecoderA3.decodeString("", (byte)82, 69);
               encryptedStrings[6] = StringDecoderC.decodeValue("", (byte)82, 66);
               encryptedStrings[7] = ChatStringsB.decodeSegment("", (byte)82, 70);
               encryptedStrings[8] = ByteStringDecoder.decodePart("", (byte)82, 68);
               encryptedStrings[9] = StringDecryptorF.decodeString("", (byte)82, 69);
               break;
            }
            case 1: {
               encryptedStrings[0] = StringDecoderG.decodeValue("", (byte)82, 66);
               encryptedStrings[1] = StringDecoderE.decodeText("", (byte)82, 67);
               encryptedStrings[2] = ErrorMessageDecoder.decodePart("", (byte)82, 68);
               encryptedStrings[3] = StringDecoder06.decodeEntry("", (byte)82, 65);
               encryptedStrings[4] = StringDecoderA3.decodeText("", (byte)82, 67);
               encryptedStrings[5] = DescriptorDecoder2.decodeEntry("", (byte)82, 65);
               encryptedStrings[6] = StringDecoderJ.decodeValue("", (byte)82, 66);
               encryptedStrings[7] = StringDecoder42.decodePart("", (byte)82, 68);
               encryptedStrings[8] = StringDecoderB.decodeEntry("", (byte)82, 65);
               encryptedStrings[9] = StringDecoder2.decodeValue("", (byte)82, 66);
               break;
            }
            case 2: {
               encryptedStrings[0] = DescriptorDecoder.decodeString("", (byte)82, 69);
               break;
            }
            case 4: {
               encryptedStrings[0] = StringDecoderC.decodeSegment("", (byte)82, 70);
               break;
            }
            default:
               break;
         }
      }

   }

   /**
    * A generic throw: T is inferred as RuntimeException at the call site, so a checked Throwable
    * can leave unwrapped. The return type lets callers write throw rethrow(e), although it never
    * returns normally.
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
      throw (T) t;
   }

   /**
    * Each stringSite method follows the same pattern. It reads its cell and links it on first use,
    * and a LinkageError is stored in the cell so every later call rethrows that same error.
    */
   private static String stringSite0(int i0, long l1) {
      Linkage c = (Linkage) Linkage.cells.get(0);
      if (c == null) {
         try {
            // keep uses compareAndSet, so if two threads link at once, both continue with
            // whichever Linkage was stored first.
            c = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError e) {
            c = Linkage.keep(0, null, e);
         }
      }

      try {
         // invokeExact needs the static type (int, long)String to match exactly. Linkage.site has
         // already checked that the target type equals stringSiteType.
         return (String)((CallSite)c.get()).getTarget().invokeExact(i0, l1);
      } catch (Throwable thr) {
         // Any Throwable from the target, including the checked crypto exceptions of a, is
         // rethrown unchanged.
         throw Linkage.pass(thr);
      }
   }

   /**
    * Cell 1 caches the bootstrap handle, which is looked up with the shape given by bootstrapType.
    * A ReflectiveOperationException is converted into a LinkageError by Linkage.failure before it
    * is cached.
    */
   private static MethodHandle bootstrapHandle() {
      Linkage c = (Linkage) Linkage.cells.get(1);
      if (c == null) {
         try {
            c = Linkage.keep(1, MethodHandles.lookup().findStatic(ChannelAccessor.class, "", bootstrapType()), (LinkageError)null);
         } catch (ReflectiveOperationException e) {
            c = Linkage.keep(1, null, Linkage.failure(e));
         } catch (LinkageError e) {
            c = Linkage.keep(1, null, e);
         }
      }

      // get throws the cached error on each call when the lookup failed.
      return (MethodHandle)c.get();
   }

   private static MethodType bootstrapType() {
      Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(Object.class, parameters);
   }

   /**
    * The type every string site requests and checks, taking an index and a key and returning a
    * String.
    */
   private static MethodType stringSiteType() {
      Class[] parameters = new Class[]{Integer.TYPE, Long.TYPE};
      return MethodType.methodType(String.class, parameters);
   }

   /**
    * Same as stringSite0 but with cell 2. Each stringSiteN for N from 1 to 9 uses cell N + 1,
    * because cell 1 belongs to bootstrapHandle.
    */
   private static String stringSite1(int i0, long l1) {
      Linkage c = (Linkage) Linkage.cells.get(2);
      if (c == null) {
         try {
            c = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError e) {
            c = Linkage.keep(2, null, e);
         }
      }

      try {
         return (String)((CallSite)c.get()).getTarget().invokeExact(i0, l1);
      } catch (Throwable thr) {
         throw Linkage.pass(thr);
      }
   }

   private static String stringSite2(int i0, long l1) {
      Linkage c = (Linkage) Linkage.cells.get(3);
      if (c == null) {
         try {
            c = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError e) {
            c = Linkage.keep(3, null, e);
         }
      }

      try {
         return (String)((CallSite)c.get()).getTarget().invokeExact(i0, l1);
      } catch (Throwable thr) {
         throw Linkage.pass(thr);
      }
   }

   private static String stringSite3(int i0, long l1) {
      Linkage c = (Linkage) Linkage.cells.get(4);
      if (c == null) {
         try {
            c = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError e) {
            c = Linkage.keep(4, null, e);
         }
      }

      try {
         return (String)((CallSite)c.get()).getTarget().invokeExact(i0, l1);
      } catch (Throwable thr) {
         throw Linkage.pass(thr);
      }
   }

   private static String stringSite4(int i0, long l1) {
      Linkage c = (Linkage) Linkage.cells.get(5);
      if (c == null) {
         try {
            c = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError e) {
            c = Linkage.keep(5, null, e);
         }
      }

      try {
         return (String)((CallSite)c.get()).getTarget().invokeExact(i0, l1);
      } catch (Throwable thr) {
         throw Linkage.pass(thr);
      }
   }

   private static String stringSite5(int i0, long l1) {
      Linkage c = (Linkage) Linkage.cells.get(6);
      if (c == null) {
         try {
            c = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError e) {
            c = Linkage.keep(6, null, e);
         }
      }

      try {
         return (String)((CallSite)c.get()).getTarget().invokeExact(i0, l1);
      } catch (Throwable thr) {
         throw Linkage.pass(thr);
      }
   }

   private static String stringSite6(int i0, long l1) {
      Linkage c = (Linkage) Linkage.cells.get(7);
      if (c == null) {
         try {
            c = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError e) {
            c = Linkage.keep(7, null, e);
         }
      }

      try {
         return (String)((CallSite)c.get()).getTarget().invokeExact(i0, l1);
      } catch (Throwable thr) {
         throw Linkage.pass(thr);
      }
   }

   private static String stringSite7(int i0, long l1) {
      Linkage c = (Linkage) Linkage.cells.get(8);
      if (c == null) {
         try {
            c = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError e) {
            c = Linkage.keep(8, null, e);
         }
      }

      try {
         return (String)((CallSite)c.get()).getTarget().invokeExact(i0, l1);
      } catch (Throwable thr) {
         throw Linkage.pass(thr);
      }
   }

   private static String stringSite8(int i0, long l1) {
      Linkage c = (Linkage) Linkage.cells.get(9);
      if (c == null) {
         try {
            c = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError e) {
            c = Linkage.keep(9, null, e);
         }
      }

      try {
         return (String)((CallSite)c.get()).getTarget().invokeExact(i0, l1);
      } catch (Throwable thr) {
         throw Linkage.pass(thr);
      }
   }

   /**
    * The last site, cell 10. getChannel uses it to get its error message only when reflection
    * fails.
    */
   private static String stringSite9(int i0, long l1) {
      Linkage c = (Linkage) Linkage.cells.get(10);
      if (c == null) {
         try {
            c = Linkage.keep(10, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError e) {
            c = Linkage.keep(10, null, e);
         }
      }

      try {
         return (String)((CallSite)c.get()).getTarget().invokeExact(i0, l1);
      } catch (Throwable thr) {
         throw Linkage.pass(thr);
      }
   }

   /**
    * A write-once cell holding either a linked value or the LinkageError from linking it.
    */
   private static final class Linkage {
      /**
       * 11 cells: cell 0 and cells 2 to 10 serve stringSite0 to stringSite9, and cell 1 serves
       * bootstrapHandle.
       */
      static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray(11);
      final Object value;
      final LinkageError error;

      Linkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      /**
       * Only the first store into an empty cell wins. Reading the cell back returns that stored
       * Linkage even when this call lost the race.
       */
      static Linkage keep(int i, Object value, LinkageError error) {
         cells.compareAndSet(i, null, new Linkage(value, error));
         return (Linkage)cells.get(i);
      }

      Object get() {
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * args are the lookup, the name and the requested MethodType, so args[2] is the type that
       * the call site's target must equal.
       */
      static Object site(MethodHandle bootstrap, Object... args) {
         try {
            Object site = bootstrap.invokeWithArguments(args);
            // A bootstrap result that is not a CallSite, or whose target type differs, is rejected
            // before it can be cached.
            if (!(site instanceof CallSite)) {
               throw new ClassCastException();
            } else if (!((CallSite)site).getTarget().type().equals(args[2])) {
               throw new WrongMethodTypeException();
            } else {
               return site;
            }
         } catch (Error error) {
            // Errors pass through unchanged; any other throwable is wrapped in
            // BootstrapMethodError, which is itself a LinkageError and so can be cached.
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static Object constant(MethodHandle bootstrap, Object... args) {
         try {
            if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
               return MethodHandles.identity((Class)args[2]).invoke(bootstrap.invokeWithArguments(args));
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
       * If the cause is already a LinkageError, it is returned as it is. Otherwise the exception
       * type picks the error class, with IncompatibleClassChangeError as the fallback. For
       * example, a NoSuchMethodException with no cause becomes a NoSuchMethodError with the same
       * message and that exception as its cause.
       */
      static LinkageError failure(ReflectiveOperationException e) {
         if (e.getCause() instanceof LinkageError) {
            return (LinkageError)e.getCause();
         } else {
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
               error = new IllegalAccessError(e.getMessage());
            }

            if (e instanceof NoSuchMethodException) {
               error = new NoSuchMethodError(e.getMessage());
            }

            if (e instanceof NoSuchFieldException) {
               error = new NoSuchFieldError(e.getMessage());
            }

            ((LinkageError)error).initCause(e.getCause() == null ? e : e.getCause());
            return (LinkageError)error;
         }
      }

      /**
       * Same generic throw as rethrow, letting the string sites pass any Throwable from
       * invokeExact on without declaring it.
       */
      static <T extends Throwable> RuntimeException pass(Throwable thr) throws T {
         throw (T) thr;
      }
   }
}
