/*
 * Writes a legacy-formatted string into a Netty buffer as a chat component, and the encoding
 * depends on the client protocol version. Newer versions get binary NBT, and older ones get a JSON
 * string with full or downsampled colour. The NBT path reaches a serializer factory, a JSON-to-tag
 * converter and the tag type's id and write methods through reflection. Each class name, method
 * name and error message comes from an eight-slot table of Base64 ciphertexts, which a decrypts
 * and caches. Name accessors call through MutableCallSites built by bootstrap and cached in
 * LinkageCell slots. The static block must set every index, key and count before any accessor
 * runs, because the reflective calls take their table slots and array sizes from those fields.
 */
package com.prisarel.antibot;

import com.google.gson.JsonElement;
import com.velocitypowered.api.network.ProtocolVersion;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufOutputStream;

import java.io.DataOutput;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.InvocationTargetException;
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
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import net.kyori.adventure.nbt.BinaryTag;
import net.kyori.adventure.nbt.BinaryTagType;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.serializer.gson.GsonComponentSerializer;

public class TextComponentEncoder implements PacketWriter {

   /**
    * The fields from here to stringSeed are set in the static block, except serializeErrorIndex,
    * which has its own initializer. The ints are string-table slots or sizes and positions for
    * reflective parameter and argument arrays. Each long key is XORed with its mask before use,
    * except the serializer and converter method keys, which are passed unmasked.
    */
   private static int serializerParamIndex;
   private static int converterMethodIndexMask;
   private static long serializerMethodKey;
   private static long writeErrorKey;
   private static int converterClassIndex;
   private static int tagParamIndex;
   /**
    * Holds one Base64 ciphertext per string slot, filled by initStrings, and a reads the entry at
    * the same index it caches in decryptedStrings.
    */
   private static String[] encryptedStrings;
   private static int tagIdArgCount;
   private static int serializerClassIndex;
   private static int converterParamCount;
   private static long converterClassKey;
   private static long serializerClassKey;
   private static int tagArgIndex;
   private static int writeErrorIndex;
   private static int converterMethodIndex;
   private static int converterArgIndex;
   private static long serializeErrorMask;
   private static long converterMethodKey;
   private static long serializeErrorKey;
   private static int converterArgCount;
   /**
    * Rotating zero by any distance leaves zero, so this is slot 0, the first table entry.
    */
   private static int serializeErrorIndex = (0 >>> 124 | 0 << -124) & ~0;
   private static int converterParamIndex;
   private static int emptyNameLength;
   private static int tagIdMethodIndex;
   private static int serializerArgIndex;
   private static int outputArgIndex;
   private static long writeMethodMask;
   private static int outputParamIndex;
   private static long writeMethodKey;
   private static int writeParamCount;
   private static int decryptedCount;
   private static int writeArgCount;
   /**
    * Plaintext cache parallel to encryptedStrings; a null entry means that slot has not been
    * decrypted yet.
    */
   private static String[] decryptedStrings;
   private static long writeErrorMask;
   private static long tagIdMethodKey;
   private static int serializerArgCount;
   private static int encryptedCount;
   private static long serializerClassMask;
   private static int writeMethodIndex;
   private static int serializerParamCount;
   private static int tagIdParamCount;
   private static int serializerMethodIndex;
   private static long converterClassMask;
   private static long tagIdMethodMask;
   /**
    * Assigned inside initStrings and XORed there with the same constant that a applies when
    * building its key bytes.
    */
   private static long stringSeed;


   /**
    * The wire form depends on protocol. From NBT_TEXT on it is binary NBT. Below that it is a JSON
    * string, with colours kept from FULL_COLOR on and reduced by the down-sampling serializer
    * below it.
    */
   @Override
   public void writeTo(ByteBuf buf, ProtocolVersion2 version, String s) {
      TextComponent component = LegacyTextUtils.parseLegacy(s);
      if(version.isAtLeast(ProtocolVersion2.NBT_TEXT)) {
         BinaryTag tag;
         try {
            // The Velocity ProtocolVersion is looked up from the raw protocol number, because the
            // reflective serializer factory takes that type and not ProtocolVersion2.
            GsonComponentSerializer serializer = getSerializer(ProtocolVersion.getProtocolVersion(version.getProtocol()));
            tag = toBinaryTag(serializer.serializeToTree(component));
         } catch (ReflectiveOperationException e) {
            // Every checked exception that getSerializer and toBinaryTag declare is a
            // ReflectiveOperationException, so this one catch covers both steps; the message text
            // comes from string slot 0.
            throw new RuntimeException(serializeErrorMessage(serializeErrorIndex, serializeErrorKey ^ serializeErrorMask), e);
         }

         BinaryTagType type = tag.type();
         // The runtime class of the tag type is passed to ReflectionUtils, so both methods below
         // are resolved on that concrete class, not on the BinaryTagType interface.
         Class typeClass = type.getClass();

         try {
            // The type id byte comes first. tagIdParamCount and tagIdArgCount are both 0, so the
            // method named by slot 1 is found with no parameters and called with none. Its Byte
            // result is unboxed into one buffer byte.
            buf.writeByte(((Byte)ReflectionUtils.getDeclaredMethodAccessible(typeClass, tagIdMethodName(tagIdMethodIndex, tagIdMethodKey ^ tagIdMethodMask), new Class[tagIdParamCount]).invoke(type, new Object[tagIdArgCount])).byteValue());
            // Below NAMELESS_NBT a root name follows the id; emptyNameLength is 0, so the short
            // written gives that name zero length.
            if(version.isBefore(ProtocolVersion2.NAMELESS_NBT)) {
               buf.writeShort(emptyNameLength);
            }

            // The payload writer is named by slot 2 and takes two parameters. writeParamCount
            // rotates 64 right by 5 to get 2. The BinaryTag sits at index 0, and DataOutput at
            // index 1, since Integer.reverse of MIN_VALUE is 1.
            String writeName = writeMethodName(writeMethodIndex, writeMethodKey ^ writeMethodMask);
            Class[] parameterTypes = new Class[writeParamCount];
            parameterTypes[tagParamIndex] = BinaryTag.class;
            parameterTypes[outputParamIndex] = DataOutput.class;
            Method writeTagToOut = ReflectionUtils.getDeclaredMethodAccessible(typeClass, writeName, parameterTypes);
            Object[] arguments = new Object[writeArgCount];
            arguments[tagArgIndex] = tag;
            // ByteBufOutputStream implements DataOutput and appends to buf, so the payload follows
            // the id and optional name directly.
            arguments[outputArgIndex] = new ByteBufOutputStream(buf);
            writeTagToOut.invoke(type, arguments);
         } catch (Exception e) {
            // Broad catch: any failure in lookup, invocation or the Byte cast is wrapped with the
            // message from string slot 3.
            throw new RuntimeException(writeErrorMessage(writeErrorIndex, writeErrorKey ^ writeErrorMask), e);
         }
      } else if(version.isAtLeast(ProtocolVersion2.FULL_COLOR)) {
         PacketBufferUtil.writeString(buf, (String)GsonComponentSerializer.gson().serialize(component));
      } else {
         PacketBufferUtil.writeString(buf, (String)GsonComponentSerializer.colorDownsamplingGson().serialize(component));
      }

   }

   /**
    * Reflectively finds a public static factory: the class named by slot 4 and its method named by
    * slot 5. serializerParamCount is 1, so the single ProtocolVersion parameter and argument sit
    * at index 0.
    */
   public static GsonComponentSerializer getSerializer(ProtocolVersion version) throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
      Class serializerClass = Class.forName(serializerClassName(serializerClassIndex, serializerClassKey ^ serializerClassMask));
      String methodName = serializerMethodName(serializerMethodIndex, serializerMethodKey);
      Class[] parameterTypes = new Class[serializerParamCount];
      parameterTypes[serializerParamIndex] = ProtocolVersion.class;
      Method getMethod = serializerClass.getMethod(methodName, parameterTypes);
      Object[] arguments = new Object[serializerArgCount];
      arguments[serializerArgIndex] = version;
      // The null receiver works only for a static target; an instance method would make invoke
      // throw NullPointerException.
      return (GsonComponentSerializer)getMethod.invoke((Object)null, arguments);
   }

   // Decrypts the string at the given index once and caches it; found by name from bootstrap
   private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      // The caller's key is XORed with two constants to give the 64 key bits; the larger constant
      // is the one initStrings also uses.
      long keyBits = key ^ 0x25L ^ 0xdfc967f359f3b1c7L;
      // Decryption happens only on the first request for a slot; later calls return the cached
      // plaintext.
      if(decryptedStrings[index] == null) {
         Cipher cipher;
         SecretKeyFactory keyFactory;
         try {
            cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         } catch (Exception e) {
            // Failure to obtain the cipher or key factory is reported as a RuntimeException whose
            // message comes from DescriptorStrings.
            throw new RuntimeException(DescriptorStrings.decrypt("", (byte)35, 67));
         }

         // Key bytes are the 64 bits in big-endian order. Byte 0 is bits 63 to 56. For i equal to
         // 1, shifting left by 8 drops the top byte, and the unsigned shift right by 56 then keeps
         // bits 55 to 48.
         byte[] data = new byte[8];
         data[0] = (byte)((int)(keyBits >>> 56));

         for(int i = 1; i < 8; ++i) {
            data[i] = (byte)((int)(keyBits << i * 8 >>> 56));
         }

         SecretKey keySpec = keyFactory.generateSecret(new DESKeySpec(data));
         IvParameterSpec ivParam = new IvParameterSpec(new byte[8]);
         // Mode 2 is Cipher.DECRYPT_MODE, and the IV is eight zero bytes for every slot.
         cipher.init(2, keySpec, ivParam);
         // The ciphertext is Base64-decoded, decrypted and read as UTF-8; padding or block-size
         // failures leave as the checked exceptions this method declares.
         decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
      }

      return decryptedStrings[index];
   }

   /**
    * Runs once from the static block, after both string arrays exist, and fills encryptedStrings
    * from helper decoder calls.
    */
   private static void initStrings() {
      try {
         stringSeed = -8346344918218007115L;
         // Builds a DES key from stringSeed with the same constant, byte packing, IV and mode that
         // a uses.
         long code = stringSeed ^ 0xdfc967f359f3b1c7L;

         Cipher cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));

         byte[] data = new byte[8];
         data[0] = (byte)((int)(code >>> 56));

         for(int i = 1; i < 8; ++i) {
            data[i] = (byte)((int)(code << i * 8 >>> 56));
         }

         SecretKey keySpec = keyFactory.generateSecret(new DESKeySpec(data));
         IvParameterSpec ivParam = new IvParameterSpec(new byte[8]);
         cipher.init(2, keySpec, ivParam);

         // The loop makes exactly one pass, with round 0, so the case 0 assignments fill slots 0
         // to 7, one for each string index the accessors use.
         for(int round = 0; round < 1; ++round) {
            switch(round) {
            case 0:
               encryptedStrings[0] = ArrayDecoder.reveal("", (byte)30, 69);
               encryptedStrings[1] = ConstantDecoder.decode("", (byte)30, 66);
               encryptedStrings[2] = StringTable.reveal("", (byte)30, 69);
               encryptedStrings[3] = MessageDecoder.reveal("", (byte)30, 69);
               encryptedStrings[4] = TokenDecoder.reveal("", (byte)30, 69);
               encryptedStrings[5] = StringTable.unmask("", (byte)30, 70);
               encryptedStrings[6] = MethodDescriptorDecoder.unscramble("", (byte)30, 65);
               encryptedStrings[7] = MessageDecoder.decrypt("", (byte)30, 67);
               break;
            case 1:
               encryptedStrings[0] = NameDecoder.decode("", (byte)30, 66);
               encryptedStrings[1] = TokenDecoder.decode("", (byte)30, 66);
               encryptedStrings[2] = ArrayDecoder.unmask("", (byte)30, 70);
               encryptedStrings[3] = StringTable.unscramble("", (byte)30, 65);
               encryptedStrings[4] = LabelDecoder.deobfuscate("", (byte)30, 68);
               encryptedStrings[5] = CipherErrorMessages.deobfuscate("", (byte)30, 68);
               encryptedStrings[6] = ExceptionMessages.deobfuscate("", (byte)30, 68);
               encryptedStrings[7] = ByteStringDecoder.reveal("", (byte)30, 69);
               break;
            case 2:
               encryptedStrings[0] = MethodDescriptorDecoder.unmask("", (byte)30, 70);
               break;
            case 4:
               encryptedStrings[0] = NameDecoder.unscramble("", (byte)30, 65);
               break;
            default:
               break;
            }
         }
      } catch (Throwable undeclared) {
         // Any throwable, checked cipher exceptions included, is rethrown unchanged, so a failure
         // here surfaces as a failure of this class's static initialization.
         throw rethrow(undeclared);
      }

   }

   /**
    * Follows the same reflective pattern as getSerializer, using class slot 6 and method slot 7.
    * converterMethodIndex is Integer.reverse of 0xE0000000, which is 7. Masking with
    * converterMethodIndexMask, a rotation of -1 that stays -1, leaves it at 7. One JsonElement
    * parameter sits at index 0.
    */
   public static BinaryTag toBinaryTag(JsonElement element) throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
      Class converterClass = Class.forName(converterClassName(converterClassIndex, converterClassKey ^ converterClassMask));
      String methodName = converterMethodName(converterMethodIndex & converterMethodIndexMask, converterMethodKey);
      Class[] parameterTypes = new Class[converterParamCount];
      parameterTypes[converterParamIndex] = JsonElement.class;
      Method getMethod = converterClass.getMethod(methodName, parameterTypes);
      Object[] arguments = new Object[converterArgCount];
      arguments[converterArgIndex] = element;
      return (BinaryTag)getMethod.invoke((Object)null, arguments);
   }

   // Links an encrypted string lookup to the decryption method
   private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
      try {
         // The static target must match the decoded descriptor. asType then adapts it to the
         // caller's requested type, and an impossible adaptation throws WrongMethodTypeException
         // into the catch below.
         MethodHandle target = lookup.findStatic(TextComponentEncoder.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(NameDecoder.decode("", (byte)53, 66), TextComponentEncoder.class.getClassLoader()));
         return new MutableCallSite(target.asType(type));
      } catch (Exception e) {
         // The message joins two decoded fragments with the requested name and type, and the
         // original exception is kept as cause.
         throw new RuntimeException(CipherErrorMessages.decode("", (byte)53, 66) + name + LabelDecoder.decrypt("", (byte)53, 67) + type.toString(), e);
      }
   }
   
   // Lazily resolved call sites and handles, one slot each
   @SuppressWarnings({ "rawtypes" , "unchecked" })
   private static final class LinkageCell {

      // Nine slots. Slot 1 holds the bootstrap handle, and slots 0 and 2 to 8 each hold the call
      // site of one string accessor.
      static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray(9);
      final Object value;
      // A failed link is cached here as the error, so every later call rethrows that same
      // LinkageError and nothing retries.
      final LinkageError error;

      LinkageCell(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      // compareAndSet keeps only the first cell stored for a slot, and reading the slot back gives
      // every racing thread that same cell, whether or not its own store won.
      static LinkageCell store(int slot, Object value, LinkageError error) {
         cells.compareAndSet(slot, null, new LinkageCell(value, error));
         return cells.get(slot);
      }

      Object get() {
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      // Invokes the bootstrap with lookup, name and type, and accepts only a CallSite whose target
      // type equals args[2]. Errors pass through and other throwables become BootstrapMethodError,
      // as the JVM treats invokedynamic bootstrap results.
      static Object link(MethodHandle bootstrap, Object ... args) {
         try {
            Object site = bootstrap.invokeWithArguments(args);
            if (!(site instanceof CallSite)) {
               throw new ClassCastException();
            } else if (((CallSite)site).getTarget().type().equals(args[2])) {
               return site;
            } else {
               throw new WrongMethodTypeException();
            }
         } catch (Error e) {
            throw e;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      // Requires a bootstrap with at least two parameters, the first a Lookup. Its result then
      // passes through an identity handle on the class in args[2]. A value not of that class fails
      // the cast and is reported as BootstrapMethodError.
      static Object constant(MethodHandle bootstrap, Object ... args) {
         try {
            if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            }

            return MethodHandles.identity((Class)args[2]).invoke(bootstrap.invokeWithArguments(args));
         } catch (Error e) {
            throw e;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      // Turns a reflective lookup failure into a LinkageError. A LinkageError cause is returned as
      // is. Otherwise IllegalAccessException, NoSuchMethodException and NoSuchFieldException map
      // to their Error counterparts, and anything else maps to IncompatibleClassChangeError.
      static LinkageError failure(ReflectiveOperationException error) {
         if (error.getCause() instanceof LinkageError) {
            return (LinkageError)error.getCause();
         } else {
            LinkageError mapped = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) {
               mapped = new IllegalAccessError(error.getMessage());
            }
            if (error instanceof NoSuchMethodException) {
               mapped = new NoSuchMethodError(error.getMessage());
            }
            if (error instanceof NoSuchFieldException) {
               mapped = new NoSuchFieldError(error.getMessage());
            }
            // The cause is the original cause when one exists, else the exception itself, so the
            // stack trace still leads to the reflective failure.
            mapped.initCause(error.getCause() == null ? error : error.getCause());
            return mapped;
         }
      }

      // Erasure makes the cast unchecked, so any Throwable leaves unchanged without being
      // declared; the RuntimeException return type only lets callers write throw, since the method
      // never returns.
      static <T extends Throwable> RuntimeException propagate(Throwable error) throws T {
         throw (T)error;
      }
   }

   @Override
   public void write(ByteBuf buf, ProtocolVersion2 version, String s) {
      TextComponent component = LegacyTextUtils.parseLegacy(s);
      PacketBufferUtil.writeString(buf, version.isAtLeast(ProtocolVersion2.FULL_COLOR) ? (String)GsonComponentSerializer.gson().serialize(component) : (String)GsonComponentSerializer.colorDownsamplingGson().serialize(component));
   }

   static {
      // Bit reversals and rotations compute the values; (x >>> n | x << -n) rotates right by n
      // modulo 32. For example, 0xA0000000 rotated right by 125, which is 29 modulo 32, gives
      // serializerMethodIndex 5.
      serializeErrorKey = Long.reverse(-5928605106293713871L);
      serializeErrorMask = Long.reverse(-6629298651489370112L);
      // Rotating 4 right by 2 gives 1, the tag id method's string slot, because the left-shift
      // half moves the bit out of the int and adds 0.
      tagIdMethodIndex = (4 >>> 2 | 4 << -2) & ~0;
      tagIdMethodKey = Long.reverse(-5928605106293713871L);
      tagIdMethodMask = Long.reverse(-6629298651489370112L);
      tagIdParamCount = Integer.reverse(0);
      tagIdArgCount = (0 >>> 230 | 0 << -230) & ~0;
      emptyNameLength = Integer.reverse(0);
      // Reversing bit 30 lands on bit 1, giving slot 2; writeErrorIndex below reverses bits 31 and
      // 30 into bits 0 and 1, giving 3.
      writeMethodIndex = Integer.reverse(1073741824);
      writeMethodKey = Long.reverse(-5928605106293713871L);
      writeMethodMask = Long.reverse(-6629298651489370112L);
      writeParamCount = (64 >>> 5 | 64 << -5) & ~0;
      tagParamIndex = Integer.reverse(0);
      outputParamIndex = Integer.reverse(Integer.MIN_VALUE);
      // ~25 + 1 is -25, so this rotates 2^26 right by 25, giving 2 arguments.
      writeArgCount = 67108864 >>> 25 | 67108864 << ~25 + 1;
      tagArgIndex = Integer.reverse(0);
      outputArgIndex = (512 >>> 73 | 512 << -73) & ~0;
      writeErrorIndex = Integer.reverse(-1073741824);
      writeErrorKey = Long.reverse(-5928605106293713871L);
      writeErrorMask = Long.reverse(-6629298651489370112L);
      // Reversing 2^29 gives 4, the serializer class slot; converterClassIndex below reverses
      // 0x60000000 to 6.
      serializerClassIndex = Integer.reverse(536870912);
      serializerClassKey = Long.reverse(-5928605106293713871L);
      serializerClassMask = Long.reverse(-6629298651489370112L);
      serializerMethodIndex = (-1610612736 >>> 125 | -1610612736 << -125) & ~0;
      serializerMethodKey = Long.reverse(700693545195656241L);
      serializerParamCount = 2097152 >>> 85 | 2097152 << ~85 + 1;
      serializerParamIndex = 0 >>> 12 | 0 << -12;
      serializerArgCount = 268435456 >>> 156 | 268435456 << -156;
      serializerArgIndex = 0 >>> 66 | 0 << ~66 + 1;
      converterClassIndex = Integer.reverse(1610612736);
      converterClassKey = Long.reverse(-5928605106293713871L);
      converterClassMask = Long.reverse(-6629298651489370112L);
      converterMethodIndex = Integer.reverse(-536870912);
      converterMethodIndexMask = -1 >>> 38 | -1 << -38;
      converterMethodKey = Long.reverse(700693545195656241L);
      converterParamCount = (536870912 >>> 221 | 536870912 << ~221 + 1) & ~0;
      converterParamIndex = Integer.reverse(0);
      converterArgCount = 2048 >>> 43 | 2048 << ~43 + 1;
      converterArgIndex = (0 >>> 214 | 0 << -214) & ~0;
      // Reversing 2^28 gives 8, so both string arrays have eight slots, matching indices 0 to 7.
      decryptedCount = Integer.reverse(268435456);
      encryptedCount = Integer.reverse(268435456);
      decryptedStrings = new String[decryptedCount];
      encryptedStrings = new String[encryptedCount];
      // Must run last: initStrings writes into encryptedStrings, which is allocated only on the
      // line above.
      initStrings();
   }

   /**
    * Uses the same unchecked cast as LinkageCell.propagate; initStrings relies on it to pass
    * checked cipher exceptions out of the static block.
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T)thrown;
   }

   /**
    * Resolves linkage slot 0 on first use by linking the bootstrap handle with the (int, long) to
    * String type, then calls the site's target. The accessors below repeat these steps with their
    * own slots.
    */
   private static String serializeErrorMessage(int index, long key) {
      LinkageCell cell = (LinkageCell)LinkageCell.cells.get(0);
      if(cell == null) {
         try {
            cell = LinkageCell.store(0, LinkageCell.link(bootstrapHandle(), new Object[]{MethodHandles.lookup(), "", stringDecryptType()}), (LinkageError)null);
         } catch (LinkageError e) {
            cell = LinkageCell.store(0, (MethodHandle)null, e);
         }
      }

      try {
         // invokeExact needs the call's symbolic type to be exactly (int, long)String. The String
         // cast and the primitive arguments give that type, and link has already checked the
         // target against it.
         return (String)((CallSite)cell.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         // Any throwable from the target, checked decryption exceptions included, propagates
         // unchanged.
         throw LinkageCell.propagate(thrown);
      }
   }

   /**
    * Caches in slot 1 a static method of this class with the bootstrapType signature. A reflective
    * failure is converted by failure and cached, so every later accessor link sees that same
    * error.
    */
   private static MethodHandle bootstrapHandle() {
      LinkageCell cell = (LinkageCell)LinkageCell.cells.get(1);
      if(cell == null) {
         try {
            cell = LinkageCell.store(1, (MethodHandle)MethodHandles.lookup().findStatic(TextComponentEncoder.class, "", bootstrapType()), (LinkageError)null);
         } catch (ReflectiveOperationException e) {
            cell = LinkageCell.store(1, (MethodHandle)null, LinkageCell.failure(e));
         } catch (LinkageError e) {
            cell = LinkageCell.store(1, (MethodHandle)null, e);
         }
      }

      return (MethodHandle)cell.get();
   }

   private static MethodType bootstrapType() {
      Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(Object.class, parameters);
   }

   /**
    * Describes (int, long) returning String, the shape of a and the type link demands of every
    * string call site.
    */
   private static MethodType stringDecryptType() {
      Class[] parameters = new Class[]{Integer.TYPE, Long.TYPE};
      return MethodType.methodType(String.class, parameters);
   }

   /**
    * Uses linkage slot 2; that number is unrelated to string index 1, which writeTo passes for the
    * tag id method.
    */
   private static String tagIdMethodName(int index, long key) {
      LinkageCell cell = (LinkageCell)LinkageCell.cells.get(2);
      if(cell == null) {
         try {
            cell = LinkageCell.store(2, LinkageCell.link(bootstrapHandle(), new Object[]{MethodHandles.lookup(), "", stringDecryptType()}), (LinkageError)null);
         } catch (LinkageError e) {
            cell = LinkageCell.store(2, (MethodHandle)null, e);
         }
      }

      try {
         return (String)((CallSite)cell.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw LinkageCell.propagate(thrown);
      }
   }

   /**
    * Uses linkage slot 3, and writeTo passes string index 2 for the payload write method.
    */
   private static String writeMethodName(int index, long key) {
      LinkageCell cell = (LinkageCell)LinkageCell.cells.get(3);
      if(cell == null) {
         try {
            cell = LinkageCell.store(3, LinkageCell.link(bootstrapHandle(), new Object[]{MethodHandles.lookup(), "", stringDecryptType()}), (LinkageError)null);
         } catch (LinkageError e) {
            cell = LinkageCell.store(3, (MethodHandle)null, e);
         }
      }

      try {
         return (String)((CallSite)cell.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw LinkageCell.propagate(thrown);
      }
   }

   /**
    * Uses linkage slot 4, and writeTo passes string index 3 for the write failure message.
    */
   private static String writeErrorMessage(int index, long key) {
      LinkageCell cell = (LinkageCell)LinkageCell.cells.get(4);
      if(cell == null) {
         try {
            cell = LinkageCell.store(4, LinkageCell.link(bootstrapHandle(), new Object[]{MethodHandles.lookup(), "", stringDecryptType()}), (LinkageError)null);
         } catch (LinkageError e) {
            cell = LinkageCell.store(4, (MethodHandle)null, e);
         }
      }

      try {
         return (String)((CallSite)cell.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw LinkageCell.propagate(thrown);
      }
   }

   /**
    * Uses linkage slot 5; getSerializer passes string index 4 with a masked key.
    */
   private static String serializerClassName(int index, long key) {
      LinkageCell cell = (LinkageCell)LinkageCell.cells.get(5);
      if(cell == null) {
         try {
            cell = LinkageCell.store(5, LinkageCell.link(bootstrapHandle(), new Object[]{MethodHandles.lookup(), "", stringDecryptType()}), (LinkageError)null);
         } catch (LinkageError e) {
            cell = LinkageCell.store(5, (MethodHandle)null, e);
         }
      }

      try {
         return (String)((CallSite)cell.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw LinkageCell.propagate(thrown);
      }
   }

   /**
    * Uses linkage slot 6; getSerializer passes string index 5 with its key unmasked.
    */
   private static String serializerMethodName(int index, long key) {
      LinkageCell cell = (LinkageCell)LinkageCell.cells.get(6);
      if(cell == null) {
         try {
            cell = LinkageCell.store(6, LinkageCell.link(bootstrapHandle(), new Object[]{MethodHandles.lookup(), "", stringDecryptType()}), (LinkageError)null);
         } catch (LinkageError e) {
            cell = LinkageCell.store(6, (MethodHandle)null, e);
         }
      }

      try {
         return (String)((CallSite)cell.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw LinkageCell.propagate(thrown);
      }
   }

   /**
    * Uses linkage slot 7; toBinaryTag passes string index 6 with a masked key.
    */
   private static String converterClassName(int index, long key) {
      LinkageCell cell = (LinkageCell)LinkageCell.cells.get(7);
      if(cell == null) {
         try {
            cell = LinkageCell.store(7, LinkageCell.link(bootstrapHandle(), new Object[]{MethodHandles.lookup(), "", stringDecryptType()}), (LinkageError)null);
         } catch (LinkageError e) {
            cell = LinkageCell.store(7, (MethodHandle)null, e);
         }
      }

      try {
         return (String)((CallSite)cell.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw LinkageCell.propagate(thrown);
      }
   }

   /**
    * Uses linkage slot 8, the last of the nine; toBinaryTag passes index 7 with its key unmasked.
    */
   private static String converterMethodName(int index, long key) {
      LinkageCell cell = (LinkageCell)LinkageCell.cells.get(8);
      if(cell == null) {
         try {
            cell = LinkageCell.store(8, LinkageCell.link(bootstrapHandle(), new Object[]{MethodHandles.lookup(), "", stringDecryptType()}), (LinkageError)null);
         } catch (LinkageError e) {
            cell = LinkageCell.store(8, (MethodHandle)null, e);
         }
      }

      try {
         return (String)((CallSite)cell.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw LinkageCell.propagate(thrown);
      }
   }
}
