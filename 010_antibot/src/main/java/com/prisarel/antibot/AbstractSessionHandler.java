/*
 * Forwards each inbound Packet2 from a Netty channel to the current PacketListener, starts and
 * stops listeners as they are set or cleared, and closes the channel when an exception reaches the
 * handler. The static members exist to build the text of the error raised for any other message
 * type. The static initializer fills encodedStrings before any method can run. resolveFirstString
 * and resolveSecondString each link a MutableCallSite once through bootstrap; its target decrypts
 * one Base64 entry and caches the result in decodedStrings. CallSiteLinkage stores each linkage
 * outcome, whether a value or an error, in one of three atomic cells.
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

import lombok.Getter;

/**
 * At class level Lombok generates getters for the non-static fields only, so config and session
 * get getters and the static tables do not.
 */
@Getter
public abstract class AbstractSessionHandler extends ChannelInboundHandlerAdapter {

   protected ChannelWrapper2 config;

   /**
    * While this is null, channelRead does nothing with incoming messages.
    */
   protected PacketListener session;

   /**
    * A non-null argument replaces the field and starts the new listener without calling onStop on
    * any listener already set, so a caller that needs the old one stopped passes null first.
    */
   public void setSession(@Nullable PacketListener session) {
      if (session != null) {
         this.session = session;
         session.onStart();
      } else {
         // onStop runs before the field is cleared, so the listener is still current while it
         // stops.
         this.session.onStop();
         this.session = null;
      }
   }

   public abstract void channelActive(@Nonnull ChannelHandlerContext ctx);

   /**
    * Called only from exceptionCaught, and only while the channel is active and a session is set.
    */
   public abstract void handleError(ChannelHandlerContext ctx, Throwable error);

   @Override
   public void channelRead(@Nonnull ChannelHandlerContext ctx, @Nonnull Object message) {
      // Because the inherited forwarding is overridden and ctx.fireChannelRead is never called, no
      // message goes further down the pipeline, whether or not a session is set.
      if (this.session != null) {
         if (message instanceof Packet2) {
            Packet2 packet = (Packet2) message;
            session.handlePacket(packet);
         } else {
            // The message text joins two resolved strings with the class and value of the
            // unexpected object; Netty passes an exception thrown from channelRead on to
            // exceptionCaught.
            throw new QuietException(resolveFirstString(initialSeed, keyPartC) + message.getClass() + resolveSecondString(siteIndex, keyPartA ^ keyPartB) + message);
         }
      }
   }

   public abstract void channelInactive(@Nonnull ChannelHandlerContext ctx);

   @Override
   public void exceptionCaught(ChannelHandlerContext ctx, Throwable error) {
      // Errors on a channel that is already inactive are ignored. handleError runs before close,
      // so the subclass still sees an open channel.
      if (ctx.channel().isActive()) {
         if (this.session != null) {
            handleError(ctx, error);
         }
         ctx.close();
      }
   }

   private static int initialSeed = (0 >>> 60 | 0 << -60) & ~0;
   private static long keyPartA = Long.reverse(6385480184609870633L);
   private static long keyPartB = Long.reverse(-1585267068834414592L);
   private static long keyPartC = Long.reverse(-5576080425686166743L);
   private static int siteIndex = (16384 >>> 238 | 16384 << ~238 + 1) & ~0;
   private static String[] decodedStrings;
   private static String[] encodedStrings;

   private static long cipherKey;
   static {
      decodedStrings = new String[(65536 >>> 111 | 65536 << -111) & ~0];
      encodedStrings = new String[(524288 >>> 210 | 524288 << -210) & ~0];
      // The static initializer runs before any static method of the class, so the tables are
      // filled before either resolve method can decrypt.
      initStringTables();
   }

   
   /**
    * Uses cell 0. On first use it calls bootstrap through resolveHandle and caches the resulting
    * CallSite. A LinkageError is cached too, so every later call rethrows that same error instead
    * of linking again.
    */
   private static String resolveFirstString(int index, long cipherKey) {
   	CallSiteLinkage linkage = CallSiteLinkage.cells.get(0);
   	if (linkage == null) {
   		try {
   			linkage = CallSiteLinkage.keep(0, CallSiteLinkage.site(resolveHandle(), MethodHandles.lookup(), "", stringMethodType()), null);
   		} catch (LinkageError error) {
   			linkage = CallSiteLinkage.keep(0, null, error);
   		}
   	}
   	try {
   		// invokeExact needs the call's static type to match (int, long) returning String exactly,
   		// which the int and long arguments and the String cast supply.
   		return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, cipherKey);
   	} catch (Throwable throwable) {
   		// Throwables from the target, checked ones included, are rethrown unchanged without being
   		// declared.
   		throw CallSiteLinkage.pass(throwable);
   	}
   }

   /**
    * Cell 1 caches the handle to the static bootstrap method. A ReflectiveOperationException is
    * turned into a LinkageError by failure so that it fits in the cache.
    */
   private static MethodHandle resolveHandle() {
   	CallSiteLinkage linkage = CallSiteLinkage.cells.get(1);
   	if (linkage == null) {
   		try {
   			linkage = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(AbstractSessionHandler.class, "", bootstrapMethodType()), null);
   		} catch (ReflectiveOperationException e) {
   			linkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(e));
   		} catch (LinkageError error) {
   			linkage = CallSiteLinkage.keep(1, null, error);
   		}
   	}
   	return (MethodHandle) linkage.get();
   }
   

   
   /**
    * Finds a static method of this class, adapts it to the requested type and wraps it in a
    * MutableCallSite. Any failure becomes a RuntimeException whose text includes the requested
    * name and type.
    */
   private static Object bootstrap(MethodHandles.Lookup lookup, String methodName, MethodType methodType) {
      try {
         final MethodHandle handle = lookup.findStatic(AbstractSessionHandler.class, new String(new byte[] { 97 }, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(
               ByteStringDecoder.decode("", (byte) 31, 66)
               , AbstractSessionHandler.class.getClassLoader()));
         // asType makes the site's target type equal the requested type, which is the check that
         // CallSiteLinkage.site performs.
         return new MutableCallSite(handle.asType(methodType));
      } catch (Exception e) {
         throw new RuntimeException(
               ExceptionMessages.decode("", (byte) 31, 65)
               + methodName +
               ReflectionNames.decode("", (byte) 31, 67)
               + methodType.toString(),
               e);
      }
   }

   // Looked up by name from the bootstrap method
   private static String a(int idx, long cipherKey)
         throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException,
         BadPaddingException, IllegalBlockSizeException {
         // The decryption key is derived from the caller's long. Later calls with the same idx
         // return the cached string without building a cipher.
         long key = cipherKey ^ 0x57L ^ 0x9226762732925269L;
         //Decode if necessary
         if (decodedStrings[idx] == null) {
            //Get cipher
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
               cipher = Cipher.getInstance(new String(new byte[]{ }, StandardCharsets.UTF_8));
               keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{ }, StandardCharsets.UTF_8));
            } catch (Exception e) {throw new RuntimeException(
            CipherErrorStrings.decode("", (byte) 7, 69));}
         // The key goes into the array most significant byte first. Byte i is taken by shifting
         // left by 8*i and then unsigned right by 56: for i=1 the top byte is dropped, leaving the
         // second, and for i=7 the lowest byte is left.
         byte[] keyBytes = new byte[8];
         //Get key
         keyBytes[0] = (byte) (key >>> (7 * 8));
         for (int i = 1; i < 8; i++) {
             keyBytes[i] = (byte) (key << (i * 8) >>> (7 * 8));
         }
         cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         // The entry is Base64-decoded, decrypted, read as UTF-8 and cached at the same index.
         decodedStrings[idx] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[idx])), StandardCharsets.UTF_8);
      }
      return decodedStrings[idx];
   }

   /**
    * Sets cipherKey and fills encodedStrings. Any failure here aborts class initialization.
    */
   private static void initStringTables() {
      try {
         cipherKey = -7725379980589024998L;
         long key = cipherKey ^ 0x9226762732925269L;
         Cipher cipher = Cipher.getInstance(new String(new byte[]{ }, StandardCharsets.UTF_8));
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{ }, StandardCharsets.UTF_8));
         byte[] keyBytes = new byte[8];
         //Set decryption key
         keyBytes[0] = (byte) (key >>> (7 * 8));
         for (int i = 1; i < 8; i++) {
             keyBytes[i] = (byte) (key << (i * 8) >>> (7 * 8));
         }
         cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         //Initialize encoded strings
         int count = 1;
         // With count set to 1 the loop runs once and takes case 0, which fills entries 0 and 1.
         for (int j = 0; j < count; j++) {
            switch (j) {
               case 0:
                  encodedStrings[0] = DescriptorDecoder.decode("", (byte) 108, 70);
                  encodedStrings[1] = StringTable.decode("", (byte) 108, 67);
                  break;
               case 1:
                  encodedStrings[0] = SecondaryStringTable.decode("", (byte) 108, 70);
                  encodedStrings[1] = StringPool.decode("", (byte) 108, 66);
                  break;
               case 2:
                  encodedStrings[0] = DescriptorDecoder.decodeAlternate("", (byte) 108, 65);
                  break;
               case 4:
                  encodedStrings[0] = StringPool.decode("", (byte) 108, 66);
                  break;
               default:
                  break;
            }
         }
      } catch (Throwable e2) {
         // The JVM wraps any non-Error thrown from a static initializer in
         // ExceptionInInitializerError, so the class becomes unusable.
         throw rethrowUnchecked(e2);
      }
   }

   /**
    * After erasure the cast to T is unchecked, so a checked throwable leaves without a throws
    * clause. The RuntimeException return type lets callers write throw in front of the call.
    */
   private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable throwable) throws T {
   	throw (T) throwable;
   }
   
   
   /**
    * Holds either a linked value or the error from linking. Cell 0 is the first string site, cell
    * 1 the bootstrap handle and cell 2 the second string site.
    */
   private static final class CallSiteLinkage {
   	static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(3);
   	final Object value;
   	final LinkageError error;

   	CallSiteLinkage(Object value, LinkageError error) {
   		this.value = value;
   		this.error = error;
   	}

   	static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
   		// compareAndSet keeps only the first stored result, and reading the cell back gives every
   		// racing thread that same winner.
   		cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
   		return cells.get(cell);
   	}

   	Object get() {
   		if (error != null)
   			throw error;
   		return value;
   	}

   	/**
   	 * Calls the bootstrap with lookup, name and type, requires a CallSite whose target type equals
   	 * the requested type in arguments[2], and wraps any non-Error failure in BootstrapMethodError.
   	 */
   	static Object site(MethodHandle bootstrap, Object... arguments) {
   		try {
   			Object result = bootstrap.invokeWithArguments(arguments);
   			if (!(result instanceof CallSite))
   				throw new ClassCastException();
   			if (!((CallSite) result).getTarget().type().equals(arguments[2]))
   				throw new WrongMethodTypeException();
   			return result;
   		} catch (Error e) {
   			throw e;
   		} catch (Throwable e) {
   			throw new BootstrapMethodError(e);
   		}
   	}

   	/**
   	 * Requires a bootstrap whose first parameter is a Lookup, taking at least two parameters, then
   	 * passes its result through an identity handle of the class in arguments[2] so the value is
   	 * converted to that type.
   	 */
   	static Object constant(MethodHandle bootstrap, Object... arguments) {
   		try {
   			if (bootstrap.type().parameterCount() < 2 || bootstrap.type()
   					.parameterType(0) != MethodHandles.Lookup.class)
   				throw new BootstrapMethodError();
   			return MethodHandles.identity((Class<?>) arguments[2])
   					.invoke(bootstrap.invokeWithArguments(arguments));
   		} catch (Error e) {
   			throw e;
   		} catch (Throwable e) {
   			throw new BootstrapMethodError(e);
   		}
   	}

   	/**
   	 * Passes on a LinkageError cause unchanged. Otherwise it picks the linkage error that matches
   	 * the reflective exception and keeps the original cause.
   	 */
   	static LinkageError failure(ReflectiveOperationException error) {
   		if (error.getCause() instanceof LinkageError)
   			return (LinkageError) error.getCause();
   		LinkageError replacement = new IncompatibleClassChangeError(error.getMessage());
   		if (error instanceof IllegalAccessException)
   			replacement = new IllegalAccessError(error.getMessage());
   		if (error instanceof NoSuchMethodException)
   			replacement = new NoSuchMethodError(error.getMessage());
   		if (error instanceof NoSuchFieldException)
   			replacement = new NoSuchFieldError(error.getMessage());
   		replacement.initCause(error.getCause() == null ? error : error.getCause());
   		return replacement;
   	}

   	static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
   		throw (T) error;
   	}
   }
   
   private static MethodType bootstrapMethodType() {
   	Class<?>[] parameterTypes = { MethodHandles.Lookup.class, String.class, MethodType.class };
   	return MethodType.methodType(Object.class, parameterTypes);
   }
   
   /**
    * This type must match the invokeExact calls in both resolve methods.
    */
   private static MethodType stringMethodType() {
   	Class<?>[] parameterTypes = { int.class, long.class };
   	return MethodType.methodType(String.class, parameterTypes);
   }
   
   /**
    * Same as resolveFirstString but links a separate call site in cell 2.
    */
   private static String resolveSecondString(int index, long cipherKey) {
   	CallSiteLinkage linkage = CallSiteLinkage.cells.get(2);
   	if (linkage == null) {
   		try {
   			linkage = CallSiteLinkage.keep(2, CallSiteLinkage.site(resolveHandle(), MethodHandles.lookup(), "", stringMethodType()), null);
   		} catch (LinkageError error) {
   			linkage = CallSiteLinkage.keep(2, null, error);
   		}
   	}
   	try {
   		return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, cipherKey);
   	} catch (Throwable throwable) {
   		throw CallSiteLinkage.pass(throwable);
   	}
   }

}
