/*
 * Filters the first frame of a new Netty connection by its leading byte. A frame starting with 2
 * or 254 is checked against the ConnectionChecker for the ProxyAwareHandler. A refused frame is
 * drained and the channel closed, and an allowed one is forwarded whole as a retained duplicate,
 * wrapped in ReferenceCountedByteBuf when configured. Any other leading byte rewinds the buffer
 * and removes this decoder, plus an optional named handler, so later handlers see the frame
 * untouched. Text used by the checks and the error log comes from an encrypted table, decrypted
 * lazily through call sites linked by bootstrapCallSite and cached in CallSiteCache and
 * decryptedCache.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;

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
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class HandshakeDecoder extends ByteToMessageDecoder {
   /**
    * Consulted once per legacy frame with the stored connection; its answer alone decides between
    * forwarding and closing.
    */
   private final ConnectionChecker validator;
   private final ProxyAwareHandler connection;
   /**
    * When true, each forwarded buffer is wrapped in ReferenceCountedByteBuf before being added to
    * the output list.
    */
   private final boolean wrapMessages;
   /**
    * Name of a second pipeline handler to remove together with this decoder when a non-legacy
    * frame arrives; null skips that step.
    */
   @Nullable
   private final String handlerName;
   /**
    * The static values below are set once in the static initializer. Several serve as result flags
    * that checkHandshake tests with != 0 or by their low bit instead of returning booleans
    * directly.
    */
   private static long channelKey;
   private static int minPrefixBytes;
   private static int skipAfterHeader;
   private static long keyBits;
   private static long secondaryKey;
   private static int trailingFlagMask;
   private static int emptyResult;
   private static int errorCode;
   private static int cacheSize;
   private static int channelMismatchResult;
   private static long tableKeyB;
   private static int lengthScale;
   private static int pingHeaderSkip;
   private static int noMarkerResult;
   private static long messageKey;
   /**
    * Per-index cache of decrypted text filled by a; an entry stays null until its first lookup.
    */
   private static String[] decryptedCache;
   public static final String headerToken;
   private static int nonFinalFlag;
   private static int maxStringBytes;
   private static int tokenSeed;
   private static int maxChannelBytes;
   private static int minBodyBytes;
   private static int trailerSkip;
   private static int missingTrailerResult;
   private static int minTrailerBytes;
   private static final String footerToken;
   private static long errorKey;
   private static int channelIndex;
   private static int shortBodyResult;
   private static int tableSize;
   private static long tableKeyC;
   private static int seedC;
   /**
    * Base64 ciphertext filled by initEncryptedStrings and decrypted on demand by a.
    */
   private static String[] encryptedStrings;
   /**
    * Compared with the second byte of a 254 frame; a frame of exactly that one extra byte is
    * forwarded without further checks.
    */
   private static int expectedByte = (1024 >>> 42 | 1024 << -42) & ~0;

   static {
      // The order in this block matters: both arrays must exist before initEncryptedStrings fills
      // one of them, and the table must be filled before headerToken and footerToken are decrypted
      // through the call sites.
      errorCode = 0 >>> 125 | 0 << -125;
      messageKey = Long.reverse(7674464617239916101L);
      errorKey = Long.reverse(-4179340454199820288L);
      emptyResult = Integer.reverse(0);
      pingHeaderSkip = Integer.reverse(Integer.MIN_VALUE);
      maxChannelBytes = Integer.reverse(1744830464);
      channelIndex = (64 >>> 230 | 64 << ~230 + 1) & ~0;
      channelKey = Long.reverse(-6016478249966391739L);
      channelMismatchResult = 0 >>> 236 | 0 << -236;
      minBodyBytes = (1572864 >>> 19 | 1572864 << ~19 + 1) & ~0;
      shortBodyResult = Integer.reverse(0);
      skipAfterHeader = Integer.reverse(-1073741824);
      maxStringBytes = Integer.reverse(4194304);
      noMarkerResult = Integer.reverse(0);
      minTrailerBytes = Integer.reverse(536870912);
      missingTrailerResult = Integer.reverse(0);
      trailerSkip = Integer.reverse(536870912);
      trailingFlagMask = (65536 >>> 208 | 65536 << -208) & ~0;
      nonFinalFlag = 0 >>> 16 | 0 << ~16 + 1;
      minPrefixBytes = 262144 >>> 49 | 262144 << ~49 + 1;
      lengthScale = Integer.reverse(1073741824);
      cacheSize = Integer.reverse(536870912);
      tableSize = 1024 >>> 232 | 1024 << ~232 + 1;
      tokenSeed = 268435456 >>> 91 | 268435456 << -91;
      secondaryKey = Long.reverse(-6016478249966391739L);
      seedC = (6144 >>> 75 | 6144 << ~75 + 1) & ~0;
      tableKeyB = Long.reverse(7674464617239916101L);
      tableKeyC = Long.reverse(-4179340454199820288L);
      // Indices passed to a and to the call-site helpers must stay below these two sizes.
      decryptedCache = new String[cacheSize];
      encryptedStrings = new String[tableSize];
      initEncryptedStrings();
      // Both tokens are decrypted eagerly, so any linkage or cipher failure here fails
      // initialization of the whole class.
      headerToken = callStringA(tokenSeed, secondaryKey);
      footerToken = callStringB(seedC, tableKeyB ^ tableKeyC);
   }

   /**
    * ByteToMessageDecoder keeps per-channel state and is not sharable, so each channel needs its
    * own instance.
    */
   public HandshakeDecoder(ProxyAwareHandler connection, ConnectionChecker validator, boolean wrapMessages, @Nullable String handlerName) {
      this.connection = connection;
      this.validator = validator;
      this.wrapMessages = wrapMessages;
      this.handlerName = handlerName;
   }

   // Bootstrap for the string call sites: links them to the decrypting method "a".
   private static Object bootstrapCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
      try {
         // The target name and descriptor are built at run time. asType adapts the handle to the
         // call site's type so the exact invocation in the helpers matches.
         MethodHandle target = lookup.findStatic(
            HandshakeDecoder.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(DescriptorSource.descriptor("", (byte)90, 65), HandshakeDecoder.class.getClassLoader())
         );
         return new MutableCallSite(target.asType(type));
      } catch (Exception e) {
         // Any lookup failure is rethrown unchecked, with the requested name and type added to the
         // message.
         throw new RuntimeException(MessageSource.bootstrapFailure("", (byte)90, 68) + name + SeparatorSource.separator("", (byte)90, 66) + type.toString(), e);
      }
   }

   /**
    * Every Throwable from processing is logged, with the message text itself taken from call site
    * C, instead of propagating through the pipeline.
    */
   protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) {
      try {
         this.processFrame(ctx, in, out);
      } catch (Throwable thrown) {
         ConsoleLogger.error(callStringC(errorCode, messageKey ^ errorKey), thrown);
      }
   }

   private void processFrame(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) {
      // On an inactive channel the bytes are discarded so nothing keeps accumulating.
      if (!ctx.channel().isActive()) {
         in.skipBytes(in.readableBytes());
      } else if (in.isReadable()) {
         // The mark lets the packet-id byte be un-read, both before forwarding and before handing
         // the frame to later handlers.
         in.markReaderIndex();
         int packetId = in.readUnsignedByte();
         switch (packetId) {
            case 2:
               // A lone 2 byte with nothing after it breaks out of the switch and is handled like
               // a non-legacy frame.
               if (in.isReadable()) {
                  if (!this.validator.allowsLegacyHandshake(this.connection)) {
                     in.skipBytes(in.readableBytes());
                     ctx.close();
                  } else {
                     // The reset makes the forwarded frame include the packet id. retain() is
                     // needed because the duplicate shares memory with the cumulation buffer that
                     // ByteToMessageDecoder later releases, and the retained reference then
                     // belongs to downstream handlers.
                     in.resetReaderIndex();
                     ByteBuf message = in.retain().duplicate();
                     out.add(this.wrapMessages ? new ReferenceCountedByteBuf(message) : message);
                     // Marking all input as read stops ByteToMessageDecoder from calling decode
                     // again with the same bytes.
                     in.skipBytes(in.readableBytes());
                  }
                  return;
               }
               break;
            case 254:
               if (!this.validator.allowsLegacyPing(this.connection)) {
                  in.skipBytes(in.readableBytes());
                  ctx.close();
               } else {
                  // Traces: [254] is forwarded at once. [254, expectedByte] reads that byte, finds
                  // nothing left and is forwarded. In every other case checkHandshake must accept
                  // the bytes after the second one, or the channel is closed.
                  if (in.isReadable() && (in.readUnsignedByte() != expectedByte || in.isReadable()) && !checkHandshake(in)) {
                     in.skipBytes(in.readableBytes());
                     ctx.close();
                     return;
                  }
                  in.resetReaderIndex();
                  ByteBuf message = in.retain().duplicate();
                  out.add(this.wrapMessages ? new ReferenceCountedByteBuf(message) : message);
                  in.skipBytes(in.readableBytes());
               }
               return;
            default:
               break;
         }

         // Not a legacy packet: restore the frame and take this decoder out of the pipeline.
         in.resetReaderIndex();
         // Once removed, ByteToMessageDecoder passes its remaining cumulated bytes, which now
         // start again at the packet id, on to the next handler.
         ctx.pipeline().remove(this);
         if (this.handlerName != null) {
            // get returns null when no handler has that name, so the extra removal is skipped.
            ChannelHandler handler = ctx.pipeline().get(this.handlerName);
            if (handler != null) {
               ctx.pipeline().remove(handler);
            }
         }
      }
   }

   /**
    * The unchecked cast is erased, so the original throwable, checked or not, is thrown unchanged
    * without a throws clause. The return type lets callers write throw rethrow(t).
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   /**
    * Walks the bytes left after the second byte of a 254 frame in a fixed order: skip a header,
    * read a length-prefixed string and compare it with the channel string from call site 4,
    * require a minimum body, skip, read a second string, require a trailer, skip it, then decide
    * by whether bytes remain. Each early exit returns its own configured flag.
    */
   private static boolean checkHandshake(ByteBuf in) {
      if (!in.isReadable()) {
         return emptyResult != 0;
      } else {
         // skipBytes throws when too few bytes remain; that exception ends the check and is logged
         // by decode.
         in.skipBytes(pingHeaderSkip);
         String token = readPrefixedString(in, maxChannelBytes);
         // A null token from a failed read never equals the expected string, so it takes the
         // mismatch path.
         if (!callChannelString(channelIndex, channelKey).equals(token)) {
            return channelMismatchResult != 0;
         } else if (!in.isReadable(minBodyBytes)) {
            return shortBodyResult != 0;
         } else {
            in.skipBytes(skipAfterHeader);
            if (readPrefixedString(in, maxStringBytes) == null) {
               return noMarkerResult != 0;
            } else if (!in.isReadable(minTrailerBytes)) {
               return missingTrailerResult != 0;
            } else {
               in.skipBytes(trailerSkip);
               // A fully consumed buffer answers with the low bit of trailingFlagMask; leftover
               // bytes answer with the low bit of nonFinalFlag.
               return !in.isReadable() ? (trailingFlagMask & 1) != 0 : (nonFinalFlag & 1) != 0;
            }
         }
      }
   }

   /**
    * Returns null, rather than throwing, when the prefix is missing or the length is out of range.
    */
   @Nullable
   private static String readPrefixedString(ByteBuf in, int maxBytes) {
      if (!in.isReadable(minPrefixBytes)) {
         return null;
      } else {
         // The signed short is multiplied by lengthScale to give a byte count. For a positive
         // scale, a short with its high bit set yields a negative product and fails the > 0 test.
         // On rejection the prefix has already been consumed.
         int scaledLength = in.readShort() * lengthScale;
         if (scaledLength > 0 && scaledLength <= maxBytes && in.isReadable(scaledLength)) {
            // toString with an explicit index does not move the reader index, hence the skip that
            // follows.
            String value = in.toString(in.readerIndex(), scaledLength, StandardCharsets.UTF_16BE);
            in.skipBytes(scaledLength);
            return value;
         } else {
            return null;
         }
      }
   }

   // Looked up by name from the bootstrap; decrypts and caches one string of the table.
   private static String a(int index, long patchedKey) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      // The DES key material is the caller's key XORed with two fixed constants, so each call site
      // supplies its own pre-mixed key.
      long effectiveKey = patchedKey ^ 0x63L ^ 0x55c9d57b7b686adL;
      // Decryption runs only on the first request for an index; later calls return the cached
      // string.
      if (decryptedCache[index] == null) {
         Cipher cipher;
         SecretKeyFactory factory;
         try {
            cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         } catch (Exception e) {
            throw new RuntimeException(CipherMessageSource.cipherFailure("", (byte)50, 67));
         }

         // Unpacks the long big-endian: byte i takes bits 63-8i down to 56-8i. For example
         // 0x0102030405060708 yields {1,2,3,4,5,6,7,8}.
         byte[] rawKey = new byte[8];
         rawKey[0] = (byte)((int)(effectiveKey >>> 56));

         for (int i = 1; i < 8; i++) {
            rawKey[i] = (byte)((int)(effectiveKey << i * 8 >>> 56));
         }

         DESKeySpec keySpec = new DESKeySpec(rawKey);
         SecretKey key = factory.generateSecret(keySpec);
         // Mode 2 is Cipher.DECRYPT_MODE, used with a fixed eight-byte IV.
         cipher.init(2, key, new IvParameterSpec(new byte[8]));
         // Base64 text is decoded, decrypted, then read back as UTF-8.
         decryptedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
      }

      return decryptedCache[index];
   }

   /**
    * Fills encryptedStrings with Base64 payloads from the payload-source helpers. Any failure is
    * rethrown unchanged, and because this runs during static initialization it surfaces as
    * ExceptionInInitializerError.
    */
   private static void initEncryptedStrings() {
      try {
         keyBits = -6740261497719193258L;
         long effectiveKey = keyBits ^ 0x55c9d57b7b686adL;
         Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));

         byte[] rawKey = new byte[8];
         rawKey[0] = (byte)((int)(effectiveKey >>> 56));

         for (int ix = 1; ix < 8; ix++) {
            rawKey[ix] = (byte)((int)(effectiveKey << ix * 8 >>> 56));
         }

         DESKeySpec keySpec = new DESKeySpec(rawKey);
         SecretKey secretKey = factory.generateSecret(keySpec);
         cipher.init(2, secretKey, new IvParameterSpec(new byte[8]));
         int count = 1;
         int idx = 0;

         while (idx < count) {
            switch (idx) {
               case 0:
                  encryptedStrings[0] = FirstPayloadSource.payload("", (byte)112, 65);
                  encryptedStrings[1] = SecondPayloadSource.payload("", (byte)112, 69);
                  encryptedStrings[2] = ThirdPayloadSource.payload("", (byte)112, 70);
                  encryptedStrings[3] = FourthPayloadSource.payload("", (byte)112, 70);
                  break;
               case 1:
                  encryptedStrings[0] = MessageSource.encodedPayload("", (byte)112, 69);
                  encryptedStrings[1] = AlternateSecondPayloadSource.payload("", (byte)112, 69);
                  encryptedStrings[2] = AlternateTailPayloadSource.payload("", (byte)112, 66);
                  encryptedStrings[3] = AlternateTailPayloadSource.payload("", (byte)112, 66);
                  break;
               case 2:
                  encryptedStrings[0] = SpareFirstPayloadSource.payload("", (byte)112, 67);
                  break;
               case 4:
                  encryptedStrings[0] = FallbackFirstPayloadSource.payload("", (byte)112, 67);
                  break;
               default:
                  break;
            }

            idx++;
         }
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   /**
    * Links the call site in cell 0 on first use and caches either the site or the LinkageError, so
    * later calls rethrow the same error. invokeExact needs the (int, long) arguments and the
    * String cast to match stringSiteType exactly.
    */
   private static String callStringA(int index, long key) {
      CallSiteCache linked = CallSiteCache.cells.get(0);
      if (linked == null) {
         try {
            linked = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(0, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   /**
    * Cell 1 holds the bootstrap handle shared by all four call sites. Reflective failures become
    * the matching LinkageError through failure.
    */
   private static MethodHandle bootstrapHandle() {
      CallSiteCache linked = CallSiteCache.cells.get(1);
      if (linked == null) {
         try {
            linked = CallSiteCache.keep(1,
               MethodHandles.lookup().findStatic(HandshakeDecoder.class, "", bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            linked = CallSiteCache.keep(1, null, CallSiteCache.failure(error));
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(1, null, error);
         }
      }
      return (MethodHandle) linked.get();
   }

   private static MethodType bootstrapType() {
      Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(Object.class, parameters);
   }

   /**
    * The type every string call site exposes: (int index, long key) returning String.
    */
   private static MethodType stringSiteType() {
      Class<?>[] parameters = {int.class, long.class};
      return MethodType.methodType(String.class, parameters);
   }

   /**
    * Same scheme as callStringA but in cell 2; it supplies footerToken.
    */
   private static String callStringB(int index, long key) {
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
    * Same scheme in cell 3; it supplies the error message logged by decode.
    */
   private static String callStringC(int index, long key) {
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
    * Same scheme in cell 4; it supplies the string checkHandshake compares against the first
    * prefixed string.
    */
   private static String callChannelString(int index, long key) {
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
    * Each cell holds either a linked value or the error from linking. The five slots map to call
    * site A, the bootstrap handle, B, C and the channel site.
    */
   private static final class CallSiteCache {
      static final AtomicReferenceArray<HandshakeDecoder.CallSiteCache> cells = new AtomicReferenceArray<>(5);
      final Object value;
      final LinkageError error;

      CallSiteCache(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static HandshakeDecoder.CallSiteCache keep(int index, Object value, LinkageError error) {
         // compareAndSet keeps the first stored entry when threads race, and returning the stored
         // cell makes every caller use that same entry.
         cells.compareAndSet(index, null, new HandshakeDecoder.CallSiteCache(value, error));
         return cells.get(index);
      }

      Object get() {
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * Calls the bootstrap with (lookup, name, type) and accepts only a CallSite whose target
       * type equals the requested type in args[2]. Errors pass through, and other throwables are
       * wrapped in BootstrapMethodError.
       */
      static Object site(MethodHandle bootstrap, Object... args) {
         try {
            Object value = bootstrap.invokeWithArguments(args);
            if (!(value instanceof CallSite)) {
               throw new ClassCastException();
            } else if (!((CallSite)value).getTarget().type().equals(args[2])) {
               throw new WrongMethodTypeException();
            } else {
               return value;
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * Accepts only a bootstrap with at least two parameters and a Lookup first. The result is
       * passed through identity for the class in args[2], which casts it to that type.
       */
      static Object constant(MethodHandle bootstrap, Object... args) {
         try {
            if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
               Object made = bootstrap.invokeWithArguments(args);
               return MethodHandles.identity((Class<?>)args[2]).invoke(made);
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
       * Maps a reflective exception to the LinkageError subtype of the same kind; a LinkageError
       * cause is returned directly. The cause is the underlying cause when there is one, otherwise
       * the exception itself.
       */
      static LinkageError failure(ReflectiveOperationException exception) {
         if (exception.getCause() instanceof LinkageError) {
            return (LinkageError)exception.getCause();
         } else {
            LinkageError result = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException) {
               result = new IllegalAccessError(exception.getMessage());
            }

            if (exception instanceof NoSuchMethodException) {
               result = new NoSuchMethodError(exception.getMessage());
            }

            if (exception instanceof NoSuchFieldException) {
               result = new NoSuchFieldError(exception.getMessage());
            }

            result.initCause(exception.getCause() == null ? exception : exception.getCause());
            return result;
         }
      }

      /**
       * Same erased-cast throw as rethrow, letting call-site failures escape unchanged.
       */
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T)thrown;
      }
   }
}
