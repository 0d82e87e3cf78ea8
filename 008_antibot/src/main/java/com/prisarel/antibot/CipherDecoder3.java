/*
 * Inflates compressed inbound Netty frames. Each frame starts with a bounded varint: zero means
 * the rest passes through untouched, and any other value must equal the inflated byte count. The
 * static initializer sets the numeric settings and fills a table of Base64 ciphertexts. Method a
 * decrypts entries from that table on demand and caches them. Log text is fetched through a call
 * site that is linked lazily and stored in CallSiteLinkage. The per-channel decompressor is set up
 * in handlerAdded and freed in handlerRemoved.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToMessageDecoder;

import java.io.IOException;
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
import java.util.zip.DataFormatException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class CipherDecoder3 extends MessageToMessageDecoder<ByteBuf>{
  static int encodedSize;
  static int decodedSize;
  /**
   * encoded holds Base64 ciphertext and decoded caches the plaintext at the same index, so both
   * arrays must stay index-aligned.
   */
  static String[] encoded;
  static String[] decoded;
  /**
   * Each decoder instance owns one decompressor, so a handler instance must not be shared between
   * pipelines.
   */
  final InvalidTag decompressor = new InvalidTag();
  static int flagA;
  static int flagB;
  static int sizeThreshold;
  static int siteIndex;
  static long keyMask;
  static long key;

  public void exceptionCaught(ChannelHandlerContext context, Throwable cause)
  {
    
      // IOExceptions are closed silently while anything else is logged first; the channel is
      // closed either way.
      if(!(cause instanceof IOException))
      {
          ConsoleLogger.logError(resolveSite(CipherDecoder3.siteIndex, keyMask), cause);
      }
      context.close();
  }

  static
  {
      // The shift pairs are rotations, because Java masks shift distances to five bits; nothing
      // here depends on the field declaration order.
      flagA = (0x00000000 >>> 37 | 0x00000000 << -37) & -1;
      flagB = Integer.reverse(0);
      sizeThreshold = Integer.reverse(-1610612736);
      siteIndex = Integer.reverse(0);
      keyMask = Long.reverse(2168745624910587510L);
      decodedSize = 0x00000080 >>> 167 | 0x00000080 << -167;
      encodedSize = Integer.reverse(-2147483648);
      // Both arrays are sized from fields assigned just above, so those assignments must run
      // before these allocations, and initStrings must run after them.
      decoded = new String[CipherDecoder3.decodedSize];
      encoded = new String[CipherDecoder3.encodedSize];
      
      initStrings();
      

  }

  static void initStrings()
  {
      try
      {
          // The same XOR constant appears in a, which ties this key setup to the per-string key
          // derivation.
          CipherDecoder3.key = 7955150399574841466L;
          long newKey = CipherDecoder3.key ^ 0x5f220c53db886affL;
          Cipher aes = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
          SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
          
          byte[] array = new byte[8];
          // The key is split into 8 bytes, most significant first: for i = 1, shifting left by 8
          // drops the top byte, and >>> 56 then keeps the next one.
          array[0] = (byte) (newKey >>> 56);
          for(int i = 1; i < 8; i++) {
              array[i] = (byte) ( newKey << i * 8 >>> 56 );
          }
          DESKeySpec spec = new DESKeySpec(array);
          SecretKey key = factory.generateSecret(spec);
          
          aes.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(new byte[8]));
          // The loop bound is 1, so only case 0 executes and fills encoded[0].
          for(int i = 0, length = 1; i < length; ++i){
              switch(i){
                  case 0: CipherDecoder3.encoded[0] = DecryptorA.decrypt("", (byte)120, 67);break;
                  case 1: CipherDecoder3.encoded[0] = ConfigStrings.decrypt("", (byte)120, 70);break;
                  case 2: CipherDecoder3.encoded[0] = Decoder8.decrypt("", (byte)120, 66);break;
                  case 4: CipherDecoder3.encoded[0] = ErrorStrings.decrypt("", (byte)120, 70);break;
                  default: break;
              }
          }
      }
      catch (Throwable th)
      {
          // Any failure, checked ones included, escapes the static initializer without being
          // wrapped.
          throw rethrowUnchecked(th);
      }
      
  }

  public void handlerRemoved(ChannelHandlerContext context) {
      decompressor.release();
  }

   // Decrypts the string at the given index once and caches it
   private static String a(int i, long wk) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The per-string key is the caller's value XORed with 2 and the shared constant, then
        // split into key bytes the same way as in initStrings.
        long k = wk ^ 2L ^ 0x5f220c53db886affL;
        // The work is done only while the slot is empty; afterwards the cached plaintext is
        // returned without touching the cipher.
        if(decoded[i] == null){
            Cipher aes;
            SecretKeyFactory factory;
            try{
                aes = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            }
            catch(Exception e){
                throw new RuntimeException(Decoder6.decrypt("", (byte)20, 69));
            }
        
                byte[] array = new byte[8];
                array[0] = (byte) (k >>> 56);
                for(int j = 1; j < 8; j++) {
                    array[j] = (byte) ( k << j * 8 >>> 56 );
                }
            DESKeySpec spec = new DESKeySpec(array);
            SecretKey key = factory.generateSecret(spec);

            aes.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(new byte[8]));
            
            // The entry is Base64-decoded, decrypted with a zero IV, and read as UTF-8 before it
            // is stored in the cache.
            decoded[i] = new String(aes.doFinal((Base64.getDecoder().decode(encoded[i]))), StandardCharsets.UTF_8);
        }
        return decoded[i];
   }

  @Override
  protected void decode(ChannelHandlerContext context, ByteBuf buf, List<Object> out)
  {
      // The value read is the expected inflated length, and it is checked against the real output
      // below.
      int size = ByteBufCodec.readVarIntBounded(buf, sizeThreshold);
      if (size == 0 ) {
          // MessageToMessageDecoder releases the input after decode returns, so retain keeps the
          // passthrough buffer alive for the next handler.
          out.add(buf.retain());
          return;
      }
      
      // A direct buffer is allocated for the output, and the finally block frees it on every path
      // that does not hand it on.
      ByteBuf target = context.alloc().directBuffer();

      try {
          decompressor.inflate(buf, target);
          // If the declared size does not match the bytes produced, the frame is rejected by
          // closing the connection.
          if(target.readableBytes() != size )
          {
              context.close();
              return;
          }

          out.add(target);
          // Ownership now belongs to the next handler, so clearing the reference stops the finally
          // block from releasing it.
          target = null;
          return;
      } catch (DataFormatException ex) {
          context.close();
          return;
      } finally {
          if (target != null) {
              target.release();
          }
      }
  }

  // Bootstrap that links call sites to the string decryption method
  static Object c(MethodHandles.Lookup caller, String invokedName, MethodType invokedType) {
    try {
    	// The found static method is wrapped in a MutableCallSite, and asType adapts it to the
    	// type the call site asked for.
    	return new MutableCallSite(caller.findStatic(CipherDecoder3.class, new String(new byte[]{(byte)97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(Decoder4.decrypt("", (byte)61, 67), CipherDecoder3.class.getClassLoader())).asType(invokedType));
  	}
  	catch(Exception e) {
  		// Lookup failures are rethrown with the invoked name and type added to the message.
  		throw new RuntimeException(Decoder10.decrypt("", (byte)61, 67) + invokedName + MessageDecoderE.decrypt("", (byte)61, 66) + invokedType.toString(), e);
  	}
  }

  public void handlerAdded(ChannelHandlerContext context) {
      decompressor.init(flagB != 0, flagA);
  }

  /**
   * Generic erasure lets a checked Throwable be thrown without declaring it; callers write throw
   * around it only to satisfy the compiler.
   */
  private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable throwable) throws T {
        throw (T) throwable;
  }

  /**
   * The call site is created on first use and kept in cell 0. A linkage failure is kept too, so
   * every later call rethrows the same error.
   */
  private static String resolveSite(final int mapIndex, final long testValue) {
        final CallSiteLinkage siteRef = CallSiteLinkage.cells.get(0);
        CallSiteLinkage ref = siteRef == null ? null : siteRef;
        if (ref == null) {
            try {
                // The bootstrap receives a lookup, a name and the (int, long) -> String type that
                // invokeExact below depends on.
                ref = CallSiteLinkage.keep(0, CallSiteLinkage.site(resolveHandle(), MethodHandles.lookup(), "", siteType()), null);
            }
            catch (LinkageError linkageError) {
                ref = CallSiteLinkage.keep(0, null, linkageError);
            }
        }
        try {
            // invokeExact needs the exact types: an int, a long and a String cast. Changing any of
            // them causes a WrongMethodTypeException.
            return (String)((CallSite)ref.get()).getTarget().invokeExact(mapIndex, testValue);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }
    
    /**
     * Finds the bootstrap method once and caches the handle, or the failure, in cell 1.
     */
    private static MethodHandle resolveHandle() {
        final CallSiteLinkage handleRef = CallSiteLinkage.cells.get(1);
        CallSiteLinkage ref = (handleRef == null) ? null : handleRef;
        if (ref == null) {
            try {
                ref = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(CipherDecoder3.class, "", bootstrapType()), null);
            }
            catch (ReflectiveOperationException ex) {
                // Reflective exceptions are turned into the matching LinkageError so that the
                // cached failure can be rethrown unchecked.
                ref = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(ex));
            }
            catch (LinkageError linkageError) {
                ref = CallSiteLinkage.keep(1, null, linkageError);
            }
        }
        return (MethodHandle)ref.get();
    }
    
    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class });
    }
    
    private static MethodType siteType() {
        return MethodType.methodType(String.class, new Class[] { Integer.TYPE, Long.TYPE });
    }
    
    private static final class CallSiteLinkage
    {
        /**
         * Cell 0 holds the linked call site and cell 1 holds the bootstrap handle.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells;
        final Object value;
        final LinkageError error;
        
        CallSiteLinkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }
        
        static CallSiteLinkage keep(final int index, final Object value, final LinkageError error) {
            // compareAndSet lets only the first writer fill a cell, and every racing caller then
            // returns that same stored entry.
            CallSiteLinkage.cells.compareAndSet(index, null, new CallSiteLinkage(value, error));
            return (CallSiteLinkage)CallSiteLinkage.cells.get(index);
        }
        
        Object get() {
            // A stored error is thrown on each access, so a failed link is never retried.
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }
        
        static Object site(final MethodHandle bootstrapHandle, final Object... args) {
            try {
                final Object candidate = bootstrapHandle.invokeWithArguments(args);
                if (!(candidate instanceof CallSite)) {
                    throw new ClassCastException();
                }
                final CallSite callSite = (CallSite)candidate;
                // args[2] is the requested MethodType, and the site's target must match it
                // exactly.
                if (!callSite.getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return candidate;
            }
            catch (Error error) {
                // Errors pass through unchanged, while any other throwable is wrapped in
                // BootstrapMethodError.
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }
        
        static Object constant(final MethodHandle bootstrapHandle, final Object... args) {
            try {
                // The bootstrap handle needs at least two parameters, and the first must be a
                // Lookup.
                if (bootstrapHandle.type().parameterCount() < 2 || bootstrapHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // The bootstrap result is passed through identity on args[2], so a value of the
                // wrong type fails here.
                return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrapHandle.invokeWithArguments(args));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }
        
        static LinkageError failure(final ReflectiveOperationException ex) {
            // A LinkageError cause is returned as is; otherwise the exception type selects the
            // matching Error, with IncompatibleClassChangeError as the default.
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError)ex.getCause();
            }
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
            // The chained cause is the original cause if there is one, and otherwise the
            // reflective exception itself.
            error.initCause((ex.getCause() == null) ? ex : ex.getCause());
            return error;
        }
        
        static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
            throw (T)t;
        }
        
        static {
            cells = new AtomicReferenceArray<CallSiteLinkage>(2);
        }
    }
}
