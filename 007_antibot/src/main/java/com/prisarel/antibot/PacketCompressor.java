/*
 * Compresses and decompresses packet bytes between Netty buffers using java.util.zip, holding
 * either a Deflater or an Inflater chosen by configure. deflate and inflate each copy all readable
 * input into an array, run the codec over it, drain the result through a per-instance scratch
 * buffer into the output, and then reset the codec. As a result, every call handles one complete
 * stream. When the needed codec is absent, the error message comes from a lazily linked call site
 * whose target decrypts and caches an entry of a static string table. The static initializer must
 * run before any of that, because it fills the table.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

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
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class PacketCompressor {

   private static long inflateMessageMask;
   private static int decryptedCount;
   private Deflater deflater;
   private static long inflateMessageKey;
   private static long stringKeySeed;
   private static long deflateMessageMask;
   /**
    * Shift distances are masked to five bits, so 203 becomes 11 and -203 becomes 21. Then 2^24 >>>
    * 11 is 8192, and 2^24 << 21 overflows to 0, which leaves a buffer size of 8192.
    */
   private static int bufferSize = 16777216 >>> 203 | 16777216 << -203;
   private static int encryptedCount;
   private static int deflateMessageIndex;
   /**
    * Scratch space shared by deflate and inflate. Each drain step writes at most 8192 bytes from
    * it.
    */
   private final byte[] buffer = new byte[bufferSize];
   private Inflater inflater;
   /**
    * Reversing 0 gives 0, so inflate asks for message index 0.
    */
   private static int inflateMessageIndex = Integer.reverse(0);
   private static String[] decryptedStrings;
   private static long deflateMessageKey;
   private static int inflateOffset;
   private static int deflateOffset;
   private static String[] encryptedStrings;


   public void deflate(ByteBuf input, ByteBuf output) {
      // Without a prior configure(true) there is no deflater, and the call fails before consuming
      // any input.
      if(this.deflater == null) {
         throw new IllegalStateException(deflateMessage(deflateMessageIndex, deflateMessageKey ^ deflateMessageMask));
      } else {
         byte[] data = new byte[input.readableBytes()];
         input.readBytes(data);
         this.deflater.setInput(data);
         // finish marks the whole array as one complete stream, so the loop below runs until all
         // compressed output has been produced.
         this.deflater.finish();

         while(!this.deflater.finished()) {
            int written = this.deflater.deflate(this.buffer);
            output.writeBytes(this.buffer, deflateOffset, written);
         }

         // reset discards the finished stream state so that the same Deflater can compress the
         // next packet independently.
         this.deflater.reset();
      }
   }

   public void configure(boolean compress, int level) {
      // Ends both existing codecs before creating the new one.
      this.release();
      if(compress) {
         // level follows Deflater's range (-1 to 9). Other values make the constructor throw
         // IllegalArgumentException.
         this.deflater = new Deflater(level);
      } else {
         this.inflater = new Inflater();
      }

   }

   public void release() {
      if(this.deflater != null) {
         this.deflater.end();
      }

      if(this.inflater != null) {
         this.inflater.end();
      }

   }

   static {
      // Inflate and deflate use the same key and mask, so only their index differs. The value
      // passed on is key ^ mask.
      inflateMessageKey = Long.reverse(-4445211265529129910L);
      inflateMessageMask = Long.reverse(8070450532247928832L);
      inflateOffset = Integer.reverse(0);
      // Reversing Integer.MIN_VALUE, whose only set bit is the top one, gives 1. So deflate asks
      // for message index 1.
      deflateMessageIndex = Integer.reverse(Integer.MIN_VALUE);
      deflateMessageKey = Long.reverse(-4445211265529129910L);
      deflateMessageMask = Long.reverse(8070450532247928832L);
      deflateOffset = Integer.reverse(0);
      // Reversing 2^30 gives 2, so both the encrypted and the decrypted tables hold two entries.
      decryptedCount = Integer.reverse(1073741824);
      encryptedCount = Integer.reverse(1073741824);
      decryptedStrings = new String[decryptedCount];
      encryptedStrings = new String[encryptedCount];
      // Must come after the arrays above are allocated, because it writes into encryptedStrings.
      initEncryptedStrings();
   }

   // Bootstrap for the message call sites; binds them to the static method "a".
   private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
      try {
         // asType adapts the (int,long)String target to the type the caller supplies. A mismatch
         // throws, and the catch below wraps it together with the requested name and type.
         return new MutableCallSite(lookup.findStatic(PacketCompressor.class, new String(new byte[]{(byte)97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(DescriptorStringDecoder.decode("\u040a\u042c\u042e\u040e\u0432\u0451\u0449\u045f\u044b\u041a\u0458\u044e\u045c\u0456\u041f\u0444\u0466\u0465\u045d\u0463\u045d\u0432", (byte)15, 68), PacketCompressor.class.getClassLoader())).asType(type));
      } catch (Exception e) {
         throw new RuntimeException(EncodedStringTable12.decode("\u0100\u010d\u010c\u00cf\u010f\u010b\u0106\u010f\u011a\u0109\u00d6\u0109\u0117\u011e\u0114\u010e\u011c\u0122\u00de\u0477\u0478\u046f\u0474\u047c\u0449\u0478\u044a\u045e\u047f\u0455\u044f\u00f6", (byte)15, 65) + name + HashStringDecoder.decode("\u041c", (byte)15, 68) + type.toString(), e);
      }
   }

   private static void initEncryptedStrings() {
		init:
		try {
			stringKeySeed = 5920625456653464131L;
			long key = stringKeySeed ^ 0x47afa2a7001c7db1L;
			Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte)(18 + 50), (byte)(34 + 35), (byte)(66 + 17), (byte)(8 + 39), (byte)67, (byte)66, (byte)(40 + 27), (byte)(46 + 1), (byte)(13 + 67), (byte)(29 + 46), (byte)(50 + 17), (byte)(41 + 42), (byte)(15 + 38), (byte)(68 + 12), (byte)(84 + 13), (byte)(59 + 41), (byte)(77 + 23), (byte)(20 + 85), (byte)(25 + 85), (byte)(53 + 50)}, StandardCharsets.UTF_8));
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{(byte)(67 + 1), (byte)69, (byte)83}, StandardCharsets.UTF_8));
			byte[] keyBytes = new byte[8];
			// The key is split into eight bytes with the most significant byte first. For example,
			// position 1 takes (key << 8) >>> 56, which is the second-highest byte.
			keyBytes[0] = (byte)((int)(key >>> 56));
			int position = 1;

			while(true) {
				if(position >= 8) {
					// Mode 2 is Cipher.DECRYPT_MODE.
					cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
					// count is 1, so only case 0 runs. It fills both table slots.
					int count = 1;
					int step = 0;

					while(true) {
						if(step >= count) {
							break init;
						}

						switch(step) {
						case 0:
							encryptedStrings[0] = StringDecoderD2.decode("\u04d3\u04cd\u04e3\u049e\u04d4\u04da\u04b4\u04e2\u04b5\u04e9\u04a2\u04a9\u04d9\u04af\u04eb\u04e4\u04e0\u04ef\u04cc\u04e6\u04d2\u04e2\u04b6\u04eb\u04ee\u04d8\u04c8\u04f0\u04d1\u04fc\u04cb\u04fe", (byte)60, 68);
							encryptedStrings[1] = EncodedStringTable1.decode("\u04d1\u04df\u04d5\u04a4\u04e5\u04b4\u04c8\u04e6\u04dd\u04d5\u04de\u04cb\u04bb\u04bc\u04c7\u04ec\u04c4\u04a5\u04ca\u04b0\u04c9\u04b2\u04c7\u04f2\u04ba\u04b7\u04f5\u04bd\u04d4\u04bf\u04df\u04d6", (byte)60, 67);
							break;
						case 1:
							encryptedStrings[0] = EncryptedStringDecoder.decode("\u0562\u055c\u0572\u052d\u0563\u0569\u0543\u0571\u0544\u0578\u0531\u0538\u0568\u053e\u057a\u0573\u056f\u057e\u055b\u0575\u0561\u0560\u055b\u0564\u058a\u0577\u055a\u0565\u056c\u057f\u056f\u0566", (byte)60, 69);
							encryptedStrings[1] = CipherStringsDelta.decode("\u04d1\u04df\u04d5\u04a4\u04e5\u04b4\u04c8\u04e6\u04dd\u04d5\u04de\u04cb\u04bb\u04bc\u04c7\u04ec\u04c4\u04a5\u04ca\u04b0\u04c9\u04f7\u04f4\u04d1\u04f8\u04b5\u04b4\u04ea\u04d7\u04bd\u04d8\u04f3", (byte)60, 68);
							break;
						case 2:
							encryptedStrings[0] = StringDecoderA3.decode("\u0572\u0571\u054f\u053c\u054b\u052c\u056a\u054c\u0577\u0543\u0555\u056a\u057e\u057e\u0575\u053f\u0539\u056b\u0570\u057a\u0552\u0573\u0560\u053a\u0563\u0584\u055a\u054a\u055c\u0589\u054b\u0558", (byte)60, 69);
							break;
						default:
							break;
						case 4:
							encryptedStrings[0] = AnnotationStringProcessor.decode("\u0142\u0145\u015b\u016e\u0147\u012c\u014d\u0176\u016a\u012f\u0148\u0176\u0166\u0173\u0148\u0131\u017a\u0159\u0161\u0154\u016f\u015d\u014a\u014b", (byte)60, 66);
						}

						++step;
					}
				}

				keyBytes[position] = (byte)((int)(key << position * 8 >>> 56));
				++position;
			}
		} catch (Throwable thrown) {
			// rethrow passes the original throwable through unchanged, including checked
			// exceptions.
			throw rethrow(thrown);
		}
   }

   // Looked up by name from c; decrypts and caches the string at the given index.
   private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
		// The incoming key is mixed with 14 and then with the same constant that
		// initEncryptedStrings uses, and the result becomes the eight key bytes below.
		long mixedKey = key ^ 14L;
		mixedKey = mixedKey ^ 0x47afa2a7001c7db1L;
		// Each index is decrypted only on its first request. Later calls return the cached string.
		if(decryptedStrings[index] == null) {
			Cipher cipher;
			SecretKeyFactory keyFactory;
			try {
				cipher = Cipher.getInstance(new String(new byte[]{(byte)(38 + 30), (byte)69, (byte)(75 + 8), (byte)(12 + 35), (byte)(30 + 37), (byte)(60 + 6), (byte)(16 + 51), (byte)(45 + 2), (byte)(33 + 47), (byte)(2 + 73), (byte)(18 + 49), (byte)(3 + 80), (byte)(24 + 29), (byte)(33 + 47), (byte)97, (byte)(93 + 7), (byte)(85 + 15), (byte)(24 + 81), (byte)(15 + 95), (byte)(83 + 20)}, StandardCharsets.UTF_8));
				keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{(byte)68, (byte)(19 + 50), (byte)(54 + 29)}, StandardCharsets.UTF_8));
			} catch (Exception e) {
				throw new RuntimeException(EncodedStringTable11.decode("\u044b\u0458\u0457\u041a\u045a\u0456\u0451\u045a\u0465\u0454\u0421\u0454\u0462\u0469\u045f\u0459\u0467\u046d\u0429\u07c2\u07c3\u07ba\u07bf\u07c7\u0794\u07c3\u0795\u07a9\u07ca\u07a0\u079a", (byte)17, 68));
			}

			byte[] keyBytes = new byte[8];
			keyBytes[0] = (byte)((int)(mixedKey >>> 56));
			int position = 1;

			while(true) {
				if(position >= 8) {
					cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
					// The table entry is Base64-decoded, decrypted, and read as UTF-8.
					decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
					break;
				}

				keyBytes[position] = (byte)((int)(mixedKey << position * 8 >>> 56));
				++position;
			}
		}

		return decryptedStrings[index];
   }

   /**
    * Caches the outcome of one linkage step, either a value or the LinkageError that step raised,
    * in one of three shared slots: 0 for the deflate message site, 1 for the bootstrap handle, and
    * 2 for the inflate message site.
    */
   private static final class CallLinkage {

      final Object value;
      static final AtomicReferenceArray<CallLinkage> cells;
      final LinkageError error;


      CallLinkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static CallLinkage keep(int cell, Object value, LinkageError error) {
         // compareAndSet keeps only the first outcome stored in a slot. A thread that loses the
         // race returns the winner's entry, so every caller sees the same result.
         cells.compareAndSet(cell, null, new CallLinkage(value, error));
         return (CallLinkage)cells.get(cell);
      }

      /**
       * A stored error is rethrown on every call, so a failed link fails the same way each time
       * instead of being retried.
       */
      Object get() {
         if(this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * The unchecked cast to T lets a checked throwable escape without being declared or wrapped.
       */
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T) thrown;
      }

      static {
         cells = new AtomicReferenceArray<>(3);
      }

      /**
       * Invokes the bootstrap with (lookup, name, type). The result must be a CallSite whose
       * target type equals arguments[2], or the call fails with a linkage-style error.
       */
      static Object site(MethodHandle bootstrap, Object... arguments) {
			try {
				Object result = bootstrap.invokeWithArguments(arguments);
				if(!(result instanceof CallSite)) {
					throw new ClassCastException();
				} else if(!((CallSite)result).getTarget().type().equals(arguments[2])) {
					throw new WrongMethodTypeException();
				} else {
					return result;
				}
			} catch (Error e) {
				throw e;
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
      }

      static Object constant(MethodHandle bootstrap, Object... arguments) {
	      try {
		      if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
		      return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
	      } catch (Error e) {
		      throw e;
	      } catch (Throwable t) {
		      throw new BootstrapMethodError(t);
	      }
		}

      /**
       * Converts a reflective failure into the matching LinkageError. A cause that is already a
       * LinkageError is returned as is.
       */
      static LinkageError failure(ReflectiveOperationException thrown) {
         if(thrown.getCause() instanceof LinkageError) {
            return (LinkageError)thrown.getCause();
         } else {
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            // The checks run in order and later matches overwrite earlier ones, with
            // IncompatibleClassChangeError as the fallback.
            if(thrown instanceof IllegalAccessException) {
               error = new IllegalAccessError(thrown.getMessage());
            }

            if(thrown instanceof NoSuchMethodException) {
               error = new NoSuchMethodError(thrown.getMessage());
            }

            if(thrown instanceof NoSuchFieldException) {
               error = new NoSuchFieldError(thrown.getMessage());
            }

            // The cause is kept so that the reflective failure stays visible in the stack trace.
            error.initCause((Throwable)(thrown.getCause() == null?thrown:thrown.getCause()));
            return error;
         }
      }
   }

	/**
	 * Same flow as deflate. The input must be a complete compressed stream, because the inflater
	 * is reset afterwards and no partial state carries into the next call.
	 */
	public void inflate(ByteBuf input, ByteBuf output) {
		body: {
			try {
				if (this.inflater == null) {
					throw new IllegalStateException(inflateMessage(inflateMessageIndex, inflateMessageKey ^ inflateMessageMask));
				}

				byte[] data = new byte[input.readableBytes()];
				input.readBytes(data);
				this.inflater.setInput(data);

				// Stops once the stream ends or once all input has been consumed. The second
				// condition ends the loop when a truncated stream would otherwise wait for more
				// input.
				while (!this.inflater.finished() && (long) this.inflater.getTotalIn() < (long) data.length) {
					int written = this.inflater.inflate(this.buffer);
					output.writeBytes(this.buffer, inflateOffset, written);
				}

				this.inflater.reset();
				break body;
			} catch (Throwable thrown) {
				throw rethrow(thrown);
			}
		}

	}

   /**
    * Generic sneaky throw used to rethrow any throwable without wrapping it.
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   /**
    * On first use, links slot 0 to a call site produced by bootstrapHandle, then invokes its
    * target with index and key to get the message text.
    */
   private static String deflateMessage(int index, long key) {
		CallLinkage linked = (CallLinkage)CallLinkage.cells.get(0);
		if(linked == null) {
			try {
				linked = CallLinkage.keep(0, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", messageType()), (LinkageError)null);
			} catch (LinkageError error) {
				linked = CallLinkage.keep(0, (Object)null, error);
			}
		}

		try {
			// invokeExact needs the exact (int,long)String signature, which is the one messageType
			// supplies.
			return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
		} catch (Throwable thrown) {
			throw CallLinkage.pass(thrown);
		}

   }

   /**
    * Resolves the static method c once and caches it in slot 1. A reflective failure is stored as
    * a LinkageError.
    */
   private static MethodHandle bootstrapHandle() {
		CallLinkage linked = (CallLinkage)CallLinkage.cells.get(1);
		if(linked == null) {
			try {
				linked = CallLinkage.keep(1, MethodHandles.lookup().findStatic(PacketCompressor.class, "c", bootstrapType()), (LinkageError)null);
			} catch (ReflectiveOperationException error) {
				linked = CallLinkage.keep(1, (Object)null, CallLinkage.failure(error));
			} catch (LinkageError error) {
				linked = CallLinkage.keep(1, (Object)null, error);
			}
		}

		return (MethodHandle)linked.get();
   }

   /**
    * Matches c's signature (Lookup, String, MethodType)Object, which findStatic requires.
    */
   private static MethodType bootstrapType() {
	   Class<?>[] types = {MethodHandles.Lookup.class, String.class, MethodType.class};
	   return MethodType.methodType(Object.class, types);
   }

   private static MethodType messageType() {
	   Class<?>[] types = {Integer.TYPE, long.class};
	   return MethodType.methodType(String.class, types);
   }

   /**
    * Same as deflateMessage, but the call site is cached in slot 2.
    */
   private static String inflateMessage(int index, long key) {
		CallLinkage linked = (CallLinkage)CallLinkage.cells.get(2);
		if(linked == null) {
			try {
				linked = CallLinkage.keep(2, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", messageType()), (LinkageError)null);
			} catch (LinkageError error) {
				linked = CallLinkage.keep(2, (Object)null, error);
			}
		}

		try {
			return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
		} catch (Throwable thrown) {
			throw CallLinkage.pass(thrown);
		}

   }
}
