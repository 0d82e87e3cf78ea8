/*
 * A Netty anti-bot handler that, on each check, finds the first pipeline handler whose class is
 * AntiBotPlugin2.handlerClass or a subtype, and writes the connecting InetSocketAddress into that
 * handler's SocketAddress field. It does the write through a setter MethodHandle that the static
 * block builds once. Its message texts are a six-entry table of Base64 ciphertexts that a()
 * decrypts lazily and caches, reached through decryptString or the bootstrap call site. The static
 * block must allocate both string arrays and fill the table before any decryptString call, because
 * its field lookup reports errors with decrypted text. If the setter cannot be built, shouldBlock
 * skips the write.
 */
package com.prisarel.antibot;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPipeline;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class AddressFilterHandler extends AntiBotHandler4 {
   /**
    * Setter for the located field, called with the handler and the address. It stays null when the
    * static block cannot find or unreflect the field, and shouldBlock then returns at once.
    */
   private static final MethodHandle connectHandle;
   private static final Class<?> handlerClass;
   /**
    * Holds the plaintext for each index, so each ciphertext is decrypted at most once. Its size,
    * cacheSize, is Integer.reverse of 0x60000000: bits 30 and 29 become bits 1 and 2, giving 6.
    */
   private static String[] decryptedCache;
   private static int keyMask2;
   private static int keyMask1;
   private static long keyLongA;
   /**
    * The Base64 ciphertexts, indexed the same way as decryptedCache. Its size, descriptorCount, is
    * 0xC000 rotated right by 141 mod 32 = 13, which gives 6.
    */
   private static String[] encryptedStrings;
   private static long keyLongB;
   /**
    * shouldBlock returns this on every normal path. It is 2 rotated right by 65, which Java's
    * five-bit shift masking turns into a rotation by 1 (2 >>> 1 = 1, 2 << 31 = 0), giving 1, so
    * shouldBlock answers true.
    */
   private static int returnFlag;
   private static int offsetAddress = 0;
   private static int descriptorCount;
   private static int fieldIndex;
   private static long keyLongC;
   private static long keyLongD;
   private static long keyLongE;
   private static int cacheSize;
   private static int mask3;
   private static int mask2;
   private static int mask1;
   private static int offsetField;
   private static int addressChain2;
   private static int countField;
   private static int counterBase;
   private static int mask4;
   private static int varargCount;
   private static int entryIndexPart;
   private static int logArgCount;
   private static long fieldMissingKey;
   private static long setterErrorKey;
   private static long initErrorKeyPart;
   private static long stringSeed;
   
   // Decrypts and caches the string at the given index; found by its name "a" from bootstrap.
   private static String a(final int index, final long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      // The key is derived on every call but used only on a cache miss.
      final long derivedKey = (key ^ 0x6FL) ^ 0xF8476DA62BBBDBECL;
      if (AddressFilterHandler.decryptedCache[index] == null) {
         final Cipher cipher;
         final SecretKeyFactory keyFactory;
         try {
            cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         }
         catch (final Exception ex) {
            throw new RuntimeException(TextCodec.decode("", (byte)13, 68));
         }
         // Byte i comes from shifting left 8*i bits and then right 56 bits, so keyBytes is
         // derivedKey in big-endian order; for example, 0x0102030405060708 gives 01 02 03 04 05 06
         // 07 08.
         final byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)(derivedKey >>> 56);
         for (int i = 1; i < 8; i++) {
            keyBytes[i] = (byte)(derivedKey << i * 8 >>> 56);
         }
         // Mode 2 is Cipher.DECRYPT_MODE. The stored text is Base64-decoded before doFinal, and
         // the plaintext is read as UTF-8.
         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         AddressFilterHandler.decryptedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(AddressFilterHandler.encryptedStrings[index])), StandardCharsets.UTF_8);
      }
      return AddressFilterHandler.decryptedCache[index];
   }
   
   // Decrypts a string, passing any checked failure through unchanged.
   private static String decryptString(final int index, final long key) {
      try {
         return a(index, key);
      }
      catch (final Throwable thrown) {
         // sneakyThrow rethrows the original throwable unwrapped, so callers see the cipher
         // exception itself rather than a RuntimeException wrapper.
         throw sneakyThrow(thrown);
      }
   }
   
   // Links a call site to the string decryptor.
   private static Object bootstrap(final MethodHandles.Lookup lookup, final String name, final MethodType methodType) {
      try {
         // asType adapts the found static method to the type the call site asks for, and the
         // MutableCallSite lets that target be relinked later.
         return new MutableCallSite(lookup.findStatic(AddressFilterHandler.class, new String(new byte[] { 97 }, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringCodec.decode("", (byte)117, 68), AddressFilterHandler.class.getClassLoader())).asType(methodType));
      }
      catch (final Exception ex) {
         // The message joins the requested name and type so the failed link can be identified.
         throw new RuntimeException(TextCipher.reveal("", (byte)117, 69) + name + TextCipher.restore("", (byte)117, 70) + methodType.toString(), ex);
      }
   }
   
   // Writes the remote address into the first matching handler, or logs the pipeline when none is found.
   @Override
   public boolean shouldBlock(final ChannelHandlerContext channelHandlerContext, final InetSocketAddress inetSocketAddress) {
      try {
         // A null handle means the static block logged an error, so no write is attempted.
         if (AddressFilterHandler.connectHandle == null) {
            return AddressFilterHandler.returnFlag != 0;
         }
         final ChannelPipeline pipeline = channelHandlerContext.pipeline();
         Object handler = null;
         // Entries come in pipeline order, so the first matching handler wins.
         for (final Map.Entry entry : pipeline) {
            if (AntiBotPlugin2.handlerClass.isAssignableFrom(((ChannelHandler)entry.getValue()).getClass())) {
               handler = entry.getValue();
               break;
            }
         }
         if (handler == null) {
            final StringBuilder sb = new StringBuilder();
            // The index is offsetAddress & mask1 = 0 & -1 = 0; that string is the format applied
            // to each entry's position.
            final String decryptString = decryptString(AddressFilterHandler.offsetAddress & AddressFilterHandler.mask1, AddressFilterHandler.keyLongD);
            // counterBase is 0, so positions are numbered 0, 1, 2 and so on in pipeline order.
            int counterBase = AddressFilterHandler.counterBase;
            for (final String s : pipeline.toMap().keySet()) {
               // The index is entryIndexPart & keyMask1. entryIndexPart is 2^24 rotated right by
               // 216 mod 32 = 24, which is 1, and keyMask1 is -1, so the index is 1. Each handler
               // name is built as this prefix, then the formatted position, then the name.
               sb.append(decryptString(AddressFilterHandler.entryIndexPart & AddressFilterHandler.keyMask1, AddressFilterHandler.keyLongC));
               // countField is 2^24 rotated right by 56 mod 32 = 24, giving 1, so this one-element
               // array carries the counter at addressChain2, which is 0.
               final Object[] args = new Object[AddressFilterHandler.countField];
               args[AddressFilterHandler.addressChain2] = counterBase++;
               sb.append(String.format(decryptString, args)).append(s);
            }
            // offsetField is 16 rotated right by 99 mod 32 = 3, giving index 2. The argument array
            // has logArgCount = 0 entries.
            Logger2.warn(decryptString(AddressFilterHandler.offsetField, AddressFilterHandler.keyLongA ^ AddressFilterHandler.keyLongB) + sb, new Object[AddressFilterHandler.logArgCount]);
            return AddressFilterHandler.returnFlag != 0;
         }
         try {
            // invokeExact needs the call type to be exactly (SocketAddress)void once bindTo has
            // supplied the handler, hence the cast and the discarded result.
            AddressFilterHandler.connectHandle.bindTo(handler).invokeExact((SocketAddress)inetSocketAddress);
         }
         catch (final Throwable t) {
            // Wrapping the Throwable in an Exception lets the outer catch pass it on through
            // sneakyThrow.
            throw new Exception(t);
         }
         return AddressFilterHandler.returnFlag != 0;
      }
      catch (final Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }
   
   public AddressFilterHandler(final Channel channel) {
      super(channel);
   }
   
   // Fills the table of encrypted strings.
   private static void initEncodedStrings() {
      try {
         AddressFilterHandler.stringSeed = 5071492417640159792L;
         final long derivedKey = AddressFilterHandler.stringSeed ^ 0xF8476DA62BBBDBECL;
         final Cipher cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         final SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         final byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)(derivedKey >>> 56);
         for (int i = 1; i < 8; i++) {
            keyBytes[i] = (byte)(derivedKey << i * 8 >>> 56);
         }
         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         final int count = 1;
         for (int step = 0; step < count; step++) {
            switch (step) {
               case 0: {
                  // These fill indexes 0 through 5. shouldBlock reads index 0 as the position
                  // format, 1 as the name prefix and 2 as the warning text; the static block reads
                  // 3, 4 and 5 as its three error texts.
                  AddressFilterHandler.encryptedStrings[0] = StringCipher.decipher("", (byte)34, 67);
                  AddressFilterHandler.encryptedStrings[1] = TextDecoder.unscramble("", (byte)34, 66);
                  AddressFilterHandler.encryptedStrings[2] = StringDecoder.restore("", (byte)34, 70);
                  AddressFilterHandler.encryptedStrings[3] = StringCipher.decipher("", (byte)34, 67);
                  AddressFilterHandler.encryptedStrings[4] = TextMask.decipher("", (byte)34, 67);
                  AddressFilterHandler.encryptedStrings[5] = StringMask.reveal("", (byte)34, 69);
                  break;
               }
               case 1: {
                  AddressFilterHandler.encryptedStrings[0] = TextScrambler.reveal("", (byte)34, 69);
                  AddressFilterHandler.encryptedStrings[1] = TextScrambler.unmask("", (byte)34, 65);
                  AddressFilterHandler.encryptedStrings[2] = StringScrambler.decipher("", (byte)34, 67);
                  AddressFilterHandler.encryptedStrings[3] = CharMixer.unscramble("", (byte)34, 66);
                  AddressFilterHandler.encryptedStrings[4] = TextObscurer.unmask("", (byte)34, 65);
                  AddressFilterHandler.encryptedStrings[5] = TextCipher.unmask("", (byte)34, 65);
                  break;
               }
               case 2: {
                  AddressFilterHandler.encryptedStrings[0] = StringVault.unmask("", (byte)34, 65);
                  break;
               }
               case 4: {
                  AddressFilterHandler.encryptedStrings[0] = TextObscurer.restore("", (byte)34, 70);
                  break;
               }
               default: {
                  break;
               }
            }
         }
      }
      catch (final Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }
   
   /**
    * The cast to T is unchecked and erased, so the throwable leaves unchanged without being
    * declared. The RuntimeException return type lets callers write throw sneakyThrow(...) so the
    * compiler sees that path end.
    */
   private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
      throw (T) thrown;
   }
   
   static {
      // Each rotation reduces its shift mod 32, and 0 stays 0 for any shift, so counterBase,
      // varargCount, fieldIndex and logArgCount are all 0.
      AddressFilterHandler.counterBase = 0 >>> 177 | 0 << -177;
      AddressFilterHandler.offsetField = 16 >>> 99 | 16 << -99;
      AddressFilterHandler.varargCount = 0 >>> 121 | 0 << -121;
      AddressFilterHandler.fieldIndex = (0 >>> 180 | 0 << -180) & ~0;
      AddressFilterHandler.descriptorCount = (49152 >>> 141 | 49152 << -141) & ~0;
      AddressFilterHandler.keyLongC = Long.reverse(-406765117524310430L);
      AddressFilterHandler.cacheSize = Integer.reverse(1610612736);
      AddressFilterHandler.keyLongB = Long.reverse(-720575940379279360L);
      // -1 rotated by any amount stays -1, so mask2, keyMask1 and mask1 leave an index unchanged
      // when ANDed with it.
      AddressFilterHandler.mask2 = -1 >>> 172 | -1 << -172;
      AddressFilterHandler.keyMask1 = (-1 >>> 84 | -1 << -84) & ~0;
      AddressFilterHandler.mask1 = -1 >>> 73 | -1 << -73;
      AddressFilterHandler.keyLongE = Long.reverse(-720575940379279360L);
      AddressFilterHandler.keyLongA = Long.reverse(890271575158392418L);
      // mask3 is 2^15 rotated right by 45 mod 32 = 13, giving 4 for the setter error. mask4 is
      // Integer.reverse(0xC0000000) = 3, ANDed with mask2 for the missing-field error. keyMask2,
      // the reverse of 0xA0000000, is 5 for the logged failure.
      AddressFilterHandler.mask3 = (32768 >>> 45 | 32768 << -45) & ~0;
      AddressFilterHandler.mask4 = Integer.reverse(-1073741824);
      AddressFilterHandler.countField = (16777216 >>> 56 | 16777216 << -56) & ~0;
      AddressFilterHandler.addressChain2 = Integer.reverse(0);
      AddressFilterHandler.keyLongD = Long.reverse(-406765117524310430L);
      AddressFilterHandler.keyMask2 = Integer.reverse(-1610612736);
      AddressFilterHandler.entryIndexPart = 16777216 >>> 216 | 16777216 << -216;
      AddressFilterHandler.logArgCount = 0 >>> 227 | 0 << -227;
      AddressFilterHandler.returnFlag = (2 >>> 65 | 2 << -65) & ~0;
      AddressFilterHandler.fieldMissingKey = Long.reverse(-406765117524310430L);
      AddressFilterHandler.setterErrorKey = Long.reverse(-406765117524310430L);
      AddressFilterHandler.initErrorKeyPart = Long.reverse(890271575158392418L);
      // Both arrays must exist before initEncodedStrings runs and before decryptString is called
      // below, or those calls would index a null array.
      AddressFilterHandler.decryptedCache = new String[AddressFilterHandler.cacheSize];
      AddressFilterHandler.encryptedStrings = new String[AddressFilterHandler.descriptorCount];
      initEncodedStrings();
      MethodHandle unreflectSetter = null;
      try {
         // The lookup is limited to fields of type SocketAddress, so the setter's value type
         // matches the cast used with invokeExact.
         final Field fieldAt = ReflectionUtils.findFieldAt(AntiBotPlugin2.handlerClass, SocketAddress.class, AddressFilterHandler.fieldIndex);
         if (fieldAt == null) {
            throw new RuntimeException(decryptString(AddressFilterHandler.mask4 & AddressFilterHandler.mask2, AddressFilterHandler.fieldMissingKey) + AntiBotPlugin2.handlerClass.getCanonicalName());
         }
         try {
            unreflectSetter = MethodHandles.lookup().unreflectSetter(fieldAt);
         }
         catch (final IllegalAccessException ex) {
            throw new RuntimeException(decryptString(AddressFilterHandler.mask3, AddressFilterHandler.setterErrorKey), ex);
         }
      }
      catch (final Exception ex2) {
         // Failures are logged rather than rethrown, so the class still loads while connectHandle
         // stays null.
         Logger2.error(decryptString(AddressFilterHandler.keyMask2, AddressFilterHandler.initErrorKeyPart ^ AddressFilterHandler.keyLongE), ex2, new Object[AddressFilterHandler.varargCount]);
      }
      // These are assigned after the try, so each final field gets exactly one value on every
      // path, null included.
      handlerClass = AntiBotPlugin2.handlerClass;
      connectHandle = unreflectSetter;
   }
}
