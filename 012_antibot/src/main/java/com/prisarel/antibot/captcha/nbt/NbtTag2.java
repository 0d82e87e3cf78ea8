/*
 * Base type for NBT tags. It sets the thirteen tag type ids, hands out one shared empty list and
 * one shared compound, and gives non-abstract accessors defaults such as zero for numbers, false
 * for flags and empty arrays. Text for suffixes, paths, messages and prefixes comes from
 * decodeSite0 to decodeSite7. Each of these links one call site through bootstrap on first use and
 * caches it, or its failure, in one slot of DynamicSupport.cells. The linked target turns an index
 * and a long key into a string by decrypting an entry of colorCodeB and caching the result in
 * decryptedStrings. The static initializer must size both arrays and run initStrings before any of
 * this happens.
 */
package com.prisarel.antibot.captcha.nbt;

import com.prisarel.antibot.ErrorTextDecoder;
import com.prisarel.antibot.StringCipherB;
import com.prisarel.antibot.StringCipherL;
import com.prisarel.antibot.ConstantDecoder;
import com.prisarel.antibot.DecryptErrorHelper;
import com.prisarel.antibot.StringCipherD;
import com.prisarel.antibot.StringDecryptorD;
import com.prisarel.antibot.StringCipherG;
import com.prisarel.antibot.ButtonTextDecoder;
import com.prisarel.antibot.MethodDescriptorDecoder;
import com.prisarel.antibot.StringCipherI;
import com.prisarel.antibot.StringCipherF;
import com.prisarel.antibot.StringCipherB3;
import com.prisarel.antibot.StringCipherC2;
import com.prisarel.antibot.MessageDecoder;

import java.io.DataOutputStream;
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
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Abstract so that only concrete tag kinds, which supply getName and write, can be created.
 */
public abstract class NbtTag2 {

   // Tag type ids
   public static final int TAG_END;
   /**
    * These finals have no initializers, so the static block must assign each exactly once. With
    * the field values below they come out as TAG_END 0, TAG_BYTE 1, TAG_SHORT 2, TAG_INT 3,
    * TAG_LONG 4, TAG_FLOAT 5, TAG_DOUBLE 6, TAG_BYTE_ARRAY 7, TAG_STRING 8, TAG_LIST 9,
    * TAG_COMPOUND 10, TAG_INT_ARRAY 11 and TAG_LONG_ARRAY 12.
    */
   public static final int TAG_BYTE;
   public static final int TAG_SHORT;
   public static final int TAG_INT;
   public static final int TAG_LONG;
   public static final int TAG_FLOAT;
   public static final int TAG_DOUBLE;
   public static final int TAG_BYTE_ARRAY;
   public static final int TAG_STRING;
   public static final int TAG_LIST;
   public static final int TAG_COMPOUND;
   public static final int TAG_INT_ARRAY;
   public static final int TAG_LONG_ARRAY;

   public static final NbtTag cipherDecoder;
   /**
    * Returned by getEmptyList; it is built with size initialSize, which is 0, and the list from
    * Collections.emptyList.
    */
   private static final ListTag emptyList;
   /**
    * The one instance that getCompoundTag returns on every call.
    */
   private static final CompoundTag compound;
   /**
    * Plaintext cache indexed like colorCodeB; a slot stays null until a() first decrypts it.
    */
   private static String[] decryptedStrings;
   /**
    * Base64 ciphertexts that initStrings fills; a() decodes and decrypts the entry at its index.
    */
   private static String[] colorCodeB;
   /**
    * Seed from which initStrings derives its key; the static block sets it before initStrings
    * reads it.
    */
   private static long bootstrap;
   /**
    * Starting capacity of the builder in describe.
    */
   private static int keyBaseA = 4096;
   private static int keyBaseD = 0;
   /**
    * No field from here on is reassigned in this class. Each int passed to a decodeSite method
    * picks one string slot, and the eight calls use slots 0 to 7 once each: flagE 0, indexI 1,
    * limitL 2, errorSaltB 3, limitF & seedAg 4, decodedCacheSize 5, bitAl 6, stringIndex 7.
    */
   private static int indexI = 1;
   private static int stringIndex = 7;
   private static int markerSeedC = 0;
   private static int maskB = 0;
   private static int codeX = 0;
   private static int errorSaltC = 0;
   private static int seedE = 0;
   private static int tableD = 0;
   private static int errorSaltB = 3;
   private static int maskAb = 0;
   /**
    * appendTo ends each entry with (char)sizeH, a line feed, because the value is 10.
    */
   private static int sizeH = 10;
   private static int bitBe = 8;
   private static int decodedCacheSize = 5;
   private static int bitAw = 5;
   /**
    * Long keys for the decodeSite calls; some calls first XOR two of them, for example errorMaskB
    * ^ maxStringLength, and pass the result on.
    */
   private static long flagMaskA = Long.reverse(-3904909732754113781L);
   private static long seedAh = Long.reverse(-9093056503484925173L);
   private static long seedLongG = 18L;
   private static long keyBaseC = Long.reverse(-9093056503484925173L);
   private static int cacheSize = 0;
   private static int flagE = 0;
   /**
    * Has all bits set, so limitF & seedAg in fromName is just limitF, which is 4.
    */
   private static int seedAg = -1;
   private static int cipherKeySeed = 0;
   private static int flagB3 = 0;
   private static long encryptedCount = 18L;
   private static long decryptedCount = Long.reverse(-3904909732754113781L);
   private static long maskAo = Long.reverse(-3904909732754113781L);
   private static long maskAp = 18L;
   /**
    * Size of decryptedStrings. Together with cipherTextCount this caps valid indices at 0 to 7; a
    * larger index throws ArrayIndexOutOfBoundsException in a().
    */
   private static int stringCount = 8;
   private static long markerB = Long.reverse(-3904909732754113781L);
   private static long errorCodeA = 18L;
   private static int bitAs = 11;
   private static int bitAz = 1;
   private static int bitAu = 6;
   private static int errorSaltA = 0;
   private static int bitAl = 6;
   private static int cipherTextCount = 8;
   private static int bitAy = 12;
   private static int codeV = 0;
   private static int seedAc = 0;
   private static int bitAt = 3;
   private static long maxStringLength = 18L;
   private static long errorKeyAm = Long.reverse(-9093056503484925173L);
   private static int limitL = 2;
   private static long errorMaskB = Long.reverse(-3904909732754113781L);
   private static int errorCodeB = 0;
   private static int limitF = 4;
   private static int bitAv = 2;
   private static int count = 4;
   private static int bitAx = 7;
   private static int bitBd = 9;
   private static int bitBb = 10;
   private static int bitBa = 0;
   private static int initialSize = 0;
   /**
    * Like the other zero flags above, this backs a default getter. Nothing reassigns it, so
    * getIntValue returns 0 and each flag test returns false.
    */
   private static int hmrMarkerFlag1 = 0;

   /**
    * Builds a MutableCallSite whose target is a static method of this class, found by a name and a
    * descriptor decoded at runtime. The target is adapted with asType to the requested (int, long)
    * to String shape. Any lookup failure becomes a RuntimeException whose message carries the site
    * name and type.
    */
   private static Object bootstrap(MethodHandles.Lookup caller, String name, MethodType type) {
      try {
         MutableCallSite callSite = new MutableCallSite(
            caller.findStatic(
               NbtTag2.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringCipherB3.unscramble("", (byte)95, 67), NbtTag2.class.getClassLoader())
            ).asType(type)
         );
         return callSite;
      } catch (Exception exception) {
         throw new RuntimeException(MessageDecoder.unscramble("", (byte)95, 67) + name + StringCipherD.decrypt("", (byte)95, 66) + type.toString(), exception);
      }
   }

   static {
      // Order matters here. bootstrap must hold its seed and both arrays must exist before
      // initStrings runs. The tag ids read field initializers that have already run, because those
      // initializers come before this block in the source.
      bootstrap = -3396386188764941421L;
      decryptedStrings = new String[stringCount];
      colorCodeB = new String[cipherTextCount];
      initStrings();
      TAG_INT_ARRAY = bitAs;
      TAG_INT = bitAt;
      TAG_DOUBLE = bitAu;
      TAG_SHORT = bitAv;
      TAG_FLOAT = bitAw;
      TAG_BYTE_ARRAY = bitAx;
      TAG_LONG_ARRAY = bitAy;
      TAG_BYTE = bitAz;
      TAG_END = bitBa;
      TAG_COMPOUND = bitBb;
      TAG_LONG = count;
      TAG_LIST = bitBd;
      TAG_STRING = bitBe;
      emptyList = new ListTag(initialSize, Collections.emptyList());
      compound = new CompoundTag();
      cipherDecoder = new CipherStringDecoder();
   }

   protected NbtTag2() {
   }

   /**
    * The name that toString and appendTo print first.
    */
   public abstract String getName();

   /**
    * Serialisation is left to each concrete tag.
    */
   public abstract void write(DataOutputStream arg0) throws IOException;

   /**
    * Decoded through slot 1 with key keyBaseC; toString and appendTo put it right after the name.
    */
   public String getSuffix() {
      return decodeSite3(indexI, keyBaseC);
   }

   /**
    * Decoded through slot 3, with the key formed as errorMaskB XOR maxStringLength.
    */
   public String getPath() {
      return decodeSite4(errorSaltB, errorMaskB ^ maxStringLength);
   }

   /**
    * Writes the prefix first, then calls the one-argument appendTo, which a subclass may override.
    */
   public void appendTo(StringBuilder builder, String suffix) {
      builder.append(suffix);
      this.appendTo(builder);
   }

   /**
    * Numeric defaults are zero for tags that hold no number.
    */
   public double getDoubleValue() {
      return 0.0;
   }

   public float getFloatValue() {
      return 0.0F;
   }

   public long getLongValue() {
      return 0L;
   }

   /**
    * Returns hmrMarkerFlag1, which stays 0.
    */
   public int getIntValue() {
      return hmrMarkerFlag1;
   }

   /**
    * Casts markerSeedC, which is also 0.
    */
   public short getShortValue() {
      return (short)markerSeedC;
   }

   /**
    * The default string comes from slot 2, with key markerB XOR errorCodeA.
    */
   public String getStringValue() {
      return decodeSite0(limitL, markerB ^ errorCodeA);
   }

   /**
    * Always throws an Error whose message is decoded from slot 5, so adding children needs a
    * subclass that overrides this method.
    */
   public void putTag(String key, NbtTag2 tag) {
      throw new Error(decodeSite7(decodedCacheSize, decryptedCount ^ encryptedCount));
   }

   /**
    * The flag-style defaults ignore their argument and read a zero field, so they return false.
    */
   public boolean hasKey(String key) {
      return flagB3 != 0;
   }

   public boolean hasName(String key) {
      return cipherKeySeed != 0;
   }

   /**
    * Returns the same shared instance on every call.
    */
   public CompoundTag getCompoundTag() {
      return compound;
   }

   public ListTag getEmptyList() {
      return emptyList;
   }

   /**
    * Ignores index and returns a new EncodedStrings built around the text of slot 7.
    */
   public NbtTag2 fromIndex(int index) {
      return new EncodedStrings(decodeSite1(stringIndex, maskAo ^ maskAp));
   }

   /**
    * The size default comes from errorCodeB, which is 0.
    */
   public int getSize() {
      return errorCodeB;
   }

   /**
    * Like putTag, this always throws; its message comes from slot 6 with key errorKeyAm.
    */
   public void putAt(int index, NbtTag tag) {
      throw new Error(decodeSite6(bitAl, errorKeyAm));
   }

   /**
    * Ignores key; the slot is limitF & seedAg, that is 4 & -1 = 4.
    */
   public NbtTag2 fromName(String key) {
      return new EncodedStrings(decodeSite2(limitF & seedAg, seedAh));
   }

   /**
    * Each call allocates a new array of length codeV, which is 0; the two methods below do the
    * same with their own zero fields.
    */
   public byte[] getByteArray() {
      return new byte[codeV];
   }

   public int[] getIntArray() {
      return new int[errorSaltC];
   }

   public long[] getLongArray() {
      return new long[codeX];
   }

   public boolean hasValue(int value) {
      return seedE != 0;
   }

   public boolean isCompressed() {
      return keyBaseD != 0;
   }

   public boolean hasFlag(int flags) {
      return tableD != 0;
   }

   /**
    * These identity helpers return their argument unchanged.
    */
   public NbtTag2 self() {
      return this;
   }

   public String identity(String value) {
      return value;
   }

   public boolean identityBoolean(boolean bool) {
      return bool;
   }

   public short identityShort(short s) {
      return s;
   }

   public int identityInt(int v) {
      return v;
   }

   public long identityLong(long v) {
      return v;
   }

   public float identityFloat(float v) {
      return v;
   }

   public double identityDouble(double v) {
      return v;
   }

   public byte[] identityByteArray(byte[] array) {
      return array;
   }

   public int[] identityIntArray(int[] array) {
      return array;
   }

   public long[] identityLongArray(long[] array) {
      return array;
   }

   public int identityIndex(int index) {
      return index;
   }

   /**
    * More flag defaults, each false as long as its zero field is left untouched.
    */
   public boolean isEnabled() {
      return cacheSize != 0;
   }

   public boolean isSet() {
      return errorSaltA != 0;
   }

   public boolean isLocked() {
      return maskB != 0;
   }

   public boolean isFlagged(int flags) {
      return seedAc != 0;
   }

   public boolean isHidden() {
      return maskAb != 0;
   }

   @Override
   public String toString() {
      // Name followed directly by suffix, with no trailing line feed, unlike appendTo.
      return this.getName() + this.getSuffix();
   }

   /**
    * Appends the name, the suffix, then (char)sizeH, which is a line feed.
    */
   public void appendTo(StringBuilder builder) {
      builder.append(this.getName()).append(this.getSuffix()).append((char)sizeH);
   }

   /**
    * Starts with 4096 chars of capacity, then appends the slot 0 prefix before this tag's own
    * line.
    */
   public String describe() {
      StringBuilder builder = new StringBuilder(keyBaseA);
      this.appendTo(builder, decodeSite5(flagE, flagMaskA ^ seedLongG));
      return builder.toString();
   }

   // Looked up by name from the bootstrap method; decrypts and caches the string at the given index.
   private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      long desKey = key ^ 0x12L ^ 0x4a402fc924c66b46L;
      if (decryptedStrings[index] == null) {
         Cipher cipher;
         SecretKeyFactory keyFactory;
         try {
            cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         } catch (Exception exception) {
            // If the cipher or key factory cannot be obtained, the failure is reported as a
            // RuntimeException with a decoded message.
            throw new RuntimeException(StringCipherC2.reveal("", (byte)33, 69));
         }

         byte[] keyBytes = new byte[8];
         // Key bytes are big-endian, so byte i holds bits 63-8i down to 56-8i. For example, desKey
         // 0x0102030405060708 gives bytes 01 through 08.
         keyBytes[0] = (byte)(int)(desKey >>> 56);
         int position = 1;

         while(position < 8) {
            keyBytes[position] = (byte)(int)(desKey << position * 8 >>> 56);
            ++position;
         }

         // Mode 2 is Cipher.DECRYPT_MODE. The IV is eight zero bytes, and the key passes through
         // DESKeySpec.
         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(colorCodeB[index])), StandardCharsets.UTF_8);
      }

      return decryptedStrings[index];
   }

   /**
    * Fills colorCodeB during class initialization, after setting up a cipher from a key derived
    * from bootstrap. Any failure, checked or not, goes out through rethrow and stops class
    * initialization.
    */
   private static void initStrings() {
      try {
         long desKey = bootstrap ^ 0x4a402fc924c66b46L;
         Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)(int)(desKey >>> 56);
         int position = 1;

         while(position < 8) {
            keyBytes[position] = (byte)(int)(desKey << position * 8 >>> 56);
            ++position;
         }

         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         // rounds is 1, so the loop runs only for position 0, and only the case 0 assignments take
         // effect.
         int rounds = 1;
         position = 0;

         while(position < rounds) {
            switch(position) {
               case 0:
                  colorCodeB[0] = StringCipherF.decode("", (byte)125, 65);
                  colorCodeB[1] = DecryptErrorHelper.decrypt("", (byte)125, 66);
                  colorCodeB[2] = StringDecryptorD.reveal("", (byte)125, 69);
                  colorCodeB[3] = StringCipherG.decode("", (byte)125, 65);
                  colorCodeB[4] = ErrorTextDecoder.unscramble("", (byte)125, 67);
                  colorCodeB[5] = StringCipherF.unmask("", (byte)125, 68);
                  colorCodeB[6] = StringCipherB3.restore("", (byte)125, 70);
                  colorCodeB[7] = ConstantDecoder.unscramble("", (byte)125, 67);
                  break;
               case 1:
                  colorCodeB[0] = ButtonTextDecoder.restore("", (byte)125, 70);
                  colorCodeB[1] = StringCipherL.unscramble("", (byte)125, 67);
                  colorCodeB[2] = StringCipherC2.reveal("", (byte)125, 69);
                  colorCodeB[3] = MethodDescriptorDecoder.decrypt("", (byte)125, 66);
                  colorCodeB[4] = StringDecryptorD.unscramble("", (byte)125, 67);
                  colorCodeB[5] = StringCipherB.reveal("", (byte)125, 69);
                  colorCodeB[6] = StringCipherL.restore("", (byte)125, 70);
                  colorCodeB[7] = StringCipherD.reveal("", (byte)125, 69);
                  break;
               case 2:
                  colorCodeB[0] = StringCipherI.decode("", (byte)125, 65);
                  break;
               case 4:
                  colorCodeB[0] = StringCipherF.unscramble("", (byte)125, 67);
                  break;
               default:
                  break;
            }

            ++position;
         }
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   /**
    * The generic cast is erased, so any Throwable, checked or not, leaves unchanged without a
    * throws clause. The RuntimeException return type lets callers write throw rethrow(...).
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   /**
    * Uses cell 0 and serves describe. Every decodeSite method links on first use, caches the
    * Linkage, then calls the target with invokeExact. A cached LinkageError is rethrown on each
    * later call instead of trying to link again.
    */
   private static String decodeSite0(int arg, long tok) {
	    Linkage site = Linkage.cells.get(0);
	    if (site == null) {
	      try {
	        site = DynamicSupport.keep(0, DynamicSupport.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
	      } catch (LinkageError cause) {
	        site = DynamicSupport.keep(0, null, cause);
	      }
	    }
	    try {
			// invokeExact needs the String cast and the int and long argument types to match
			// siteType exactly, or it throws WrongMethodTypeException.
			return (String) ((CallSite) site.get()).getTarget().invokeExact(arg, tok);
		} catch (Throwable t) {
	        // Throwables from the target pass through unwrapped via pass.
	        throw DynamicSupport.pass(t);
		}
	}
    
    /**
     * Finds the bootstrap method handle once and caches it in cell 1. Reflective failures are
     * turned into the matching LinkageError by failure, so they too are cached and rethrown.
     */
    private static MethodHandle bootstrapHandle() {
	    Linkage anchor = Linkage.cells.get(1);
	    if (anchor == null) {
	      try {
	        anchor = DynamicSupport.keep(1, MethodHandles.lookup().findStatic(NbtTag2.class, "", bootstrapType()), null);
	      } catch (ReflectiveOperationException problem) {
	        anchor = DynamicSupport.keep(1, null, DynamicSupport.failure(problem));
	      } catch (LinkageError cause) {
	        anchor = DynamicSupport.keep(1, null, cause);
	      }
	    }
	    return (MethodHandle) anchor.get();
	  }

	  /**
	   * (Lookup, String, MethodType) to Object, the shape that bootstrap has.
	   */
	  private static MethodType bootstrapType() {
	    Class<?>[] parameterTypes = { MethodHandles.Lookup.class, String.class, MethodType.class };
	    return MethodType.methodType(Object.class, parameterTypes);
	  }
	  
	  /**
	   * (int, long) to String, the shape that every decodeSite call uses.
	   */
	  private static MethodType siteType() {
		    Class<?>[] parameterTypes = { int.class, long.class  };
		    return MethodType.methodType(String.class, parameterTypes);
		  }
	  
	  /**
	   * Same pattern with cell 2; serves fromIndex.
	   */
	  private static String decodeSite1(int arg, long tok) {
		    Linkage site = Linkage.cells.get(2);
		    if (site == null) {
		      try {
		        site = DynamicSupport.keep(2, DynamicSupport.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
		      } catch (LinkageError cause) {
		        site = DynamicSupport.keep(2, null, cause);
		      }
		    }
		    try {
				return (String) ((CallSite) site.get()).getTarget().invokeExact(arg, tok);
			} catch (Throwable t) {
				throw DynamicSupport.pass(t);
			}
		}
	  
	  /**
	   * Same pattern with cell 3; serves fromName.
	   */
	  private static String decodeSite2(int arg, long tok) {
		    Linkage site = Linkage.cells.get(3);
		    if (site == null) {
		      try {
		        site = DynamicSupport.keep(3, DynamicSupport.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
		      } catch (LinkageError cause) {
		        site = DynamicSupport.keep(3, null, cause);
		      }
		    }
		    try {
				return (String) ((CallSite) site.get()).getTarget().invokeExact(arg, tok);
			} catch (Throwable t) {
				throw DynamicSupport.pass(t);
			}
		}
	  
	  /**
	   * Same pattern with cell 4; serves getSuffix.
	   */
	  private static String decodeSite3(int arg, long tok) {
		    Linkage site = Linkage.cells.get(4);
		    if (site == null) {
		      try {
		        site = DynamicSupport.keep(4, DynamicSupport.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
		      } catch (LinkageError cause) {
		        site = DynamicSupport.keep(4, null, cause);
		      }
		    }
		    try {
				return (String) ((CallSite) site.get()).getTarget().invokeExact(arg, tok);
			} catch (Throwable t) {
				throw DynamicSupport.pass(t);
			}
		}

	  /**
	   * Same pattern with cell 5; serves getPath.
	   */
	  private static String decodeSite4(int arg, long tok) {
		    Linkage site = Linkage.cells.get(5);
		    if (site == null) {
		      try {
		        site = DynamicSupport.keep(5, DynamicSupport.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
		      } catch (LinkageError cause) {
		        site = DynamicSupport.keep(5, null, cause);
		      }
		    }
		    try {
				return (String) ((CallSite) site.get()).getTarget().invokeExact(arg, tok);
			} catch (Throwable t) {
				throw DynamicSupport.pass(t);
			}
		}
	  
	  /**
	   * Same pattern with cell 6; serves getStringValue.
	   */
	  private static String decodeSite5(int arg, long tok) {
		    Linkage site = Linkage.cells.get(6);
		    if (site == null) {
		      try {
		        site = DynamicSupport.keep(6, DynamicSupport.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
		      } catch (LinkageError cause) {
		        site = DynamicSupport.keep(6, null, cause);
		      }
		    }
		    try {
				return (String) ((CallSite) site.get()).getTarget().invokeExact(arg, tok);
			} catch (Throwable t) {
				throw DynamicSupport.pass(t);
			}
		}
	  
	  /**
	   * Same pattern with cell 7; serves putAt.
	   */
	  private static String decodeSite6(int arg, long tok) {
		    Linkage site = Linkage.cells.get(7);
		    if (site == null) {
		      try {
		        site = DynamicSupport.keep(7, DynamicSupport.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
		      } catch (LinkageError cause) {
		        site = DynamicSupport.keep(7, null, cause);
		      }
		    }
		    try {
				return (String) ((CallSite) site.get()).getTarget().invokeExact(arg, tok);
			} catch (Throwable t) {
		        throw DynamicSupport.pass(t);
			}
		}

	  /**
	   * Same pattern with cell 8; serves putTag.
	   */
	  private static String decodeSite7(int arg, long tok) {
		    Linkage site = Linkage.cells.get(8);
		    if (site == null) {
		      try {
		        site = DynamicSupport.keep(8, DynamicSupport.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
		      } catch (LinkageError cause) {
		        site = DynamicSupport.keep(8, null, cause);
		      }
		    }
		    try {
				return (String) ((CallSite) site.get()).getTarget().invokeExact(arg, tok);
			} catch (Throwable t) {
		        throw DynamicSupport.pass(t);
			}
		}
	  
	  /**
	   * Holds the cache shared by all linking in this class, plus helpers that build call sites,
	   * record results and translate errors.
	   */
	  private static final class DynamicSupport {
		    /**
		     * Nine cells: cells 0 and 2 to 8 belong to the decodeSite methods, and cell 1 holds
		     * the bootstrap handle.
		     */
		    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);
		    
		    /**
		     * The first writer wins through compareAndSet. A thread that loses the race gets the
		     * winner's Linkage from the re-read, so every caller of one slot sees the same result.
		     */
		    static Linkage keep(int index, Object keepValue, LinkageError keepException) {
		      cells.compareAndSet(index, null, new Linkage(keepValue, keepException));
		      return cells.get(index);
		    }
		    
		    /**
		     * caller holds lookup, name and type, in that order. A result that is not a CallSite,
		     * or whose target type differs from caller[2], throws an exception that, like any
		     * other non-Error throwable, is wrapped in BootstrapMethodError; Errors pass through
		     * as they are.
		     */
		    static Object site(MethodHandle bootstrap, Object... caller) {
		      try {
		        Object made = bootstrap.invokeWithArguments(caller);
		        if (!(made instanceof CallSite)) {
		          throw new ClassCastException();
		        }
		        if (!((CallSite) made).getTarget().type().equals(caller[2])) {
		          throw new WrongMethodTypeException();
		        }
		        return made;

		      } catch (Error failure) {
		        throw failure;

		      } catch (Throwable cause) {
		        throw new BootstrapMethodError(cause);
		      }
		    }

		    static Object constant(MethodHandle bootstrap, Object... caller) {
		      try {
		        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
		          throw new BootstrapMethodError();
		        }
		        Class<?> kind = (Class<?>) caller[2];
		        Object produced = bootstrap.invokeWithArguments(caller);
		        return MethodHandles.identity(kind).invoke(produced);

		      } catch (Error failure) {
		        throw failure;

		      } catch (Throwable cause) {
		        throw new BootstrapMethodError(cause);
		      }
		    }

		    /**
		     * Returns a LinkageError that is already the cause if there is one. Otherwise it maps
		     * IllegalAccess, NoSuchMethod or NoSuchField to the matching error, falls back to
		     * IncompatibleClassChangeError, and sets the inner cause when one is present.
		     */
		    static LinkageError failure(ReflectiveOperationException cause) {
		      if (cause.getCause() instanceof LinkageError) {
		        return (LinkageError) cause.getCause();
		      }
		      LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
		      if (cause instanceof IllegalAccessException) {
		        error = new IllegalAccessError(cause.getMessage());
		      }
		      if (cause instanceof NoSuchMethodException) {
		        error = new NoSuchMethodError(cause.getMessage());
		      }
		      if (cause instanceof NoSuchFieldException) {
		        error = new NoSuchFieldError(cause.getMessage());
		      }
		      error.initCause(cause.getCause() == null ? cause : cause.getCause());
		      return error;
		    }
		    
		    /**
		     * The same erased-cast rethrow as rethrow in the outer class.
		     */
		    static <X extends Throwable> RuntimeException pass(Throwable t) throws X {
		      throw (X) t;
		    }
		  }

		  /**
		   * The result of one linking attempt: either a value or the LinkageError that stopped it.
		   */
		  private static final class Linkage {
		    
		    // Shares the cache written by DynamicSupport.keep
		    static final AtomicReferenceArray<Linkage> cells;
		    
		    final Object value;
		    final LinkageError error;
		    
		    Linkage(Object v, LinkageError e) {
		      this.value = v;
		      this.error = e;
		    }
		    
		    /**
		     * Rethrows the stored error every time, so a failed link fails the same way on each
		     * later call.
		     */
		    Object get() {
		      if (error != null) {
		        throw error;
		      }
		      return value;
		    }
		    
		    static {
		      // Reading DynamicSupport.cells here also makes sure that class is initialized first.
		      cells = DynamicSupport.cells;
		    }
		  }
}
