/*
 * ByteTag is a CaptchaCursor that holds one int, written to and read from a stream as a single
 * byte. Its value, equality, boolean and acceptance methods all depend only on that int and a few
 * static flags. Its text methods get strings through static link methods. Each link method lazily
 * builds a call site, caches it in a CallSiteLinkage slot, and invokes the target a(int, long).
 * That target decrypts a Base64 ciphertext from intSeedF into the emptyArrayLength cache. The
 * static block must set the indices, masks and both arrays, and fill intSeedF through initStrings,
 * before any text method runs.
 */
package com.prisarel.antibot.captcha.cipher;

import com.prisarel.antibot.DescriptorDecoder;
import com.prisarel.antibot.StringDecoderG;
import com.prisarel.antibot.ErrorMessageDecoder;
import com.prisarel.antibot.LiteralDecoderFive;
import com.prisarel.antibot.StringDecoderC;
import com.prisarel.antibot.ErrorMessages;
import com.prisarel.antibot.StringDecoderD;
import com.prisarel.antibot.StringDecoderA;
import com.prisarel.antibot.StringDecoderJ;
import com.prisarel.antibot.ErrorDecoder2;
import com.prisarel.antibot.MessageTextD;
import com.prisarel.antibot.LiteralDecoderNine;

import java.io.DataInputStream;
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
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class ByteTag extends CaptchaCursor {

    /**
     * Holds the tag value. read() fills it from a signed byte, so it is -128..127 there, but the
     * constructor accepts any int.
     */
    public final int seedW;

    public ByteTag(int seedW) {
        this.seedW = seedW;
    }

 		
	@Override 		
	public String describeHeader() { 		
	    // flagB computes to 3, so the header is cache slot 3, decrypted with the mask maskE ^
	    // maskC.
	    return linkDecrypt(flagB, maskE ^ maskC); 		
	} 		
 		
	@Override 		
	public String describeDetails() { 		
	    // numberA computes to 1, so this is slot 1 followed by the decimal text of the value.
	    return linkDescribe(numberA, hashSeedA) + getValue(); 		
	} 		
 		
	@Override 		
	public boolean asBoolean() { 		
	    // flagG is 1 and flagH is 0, so this is true exactly when the value is non-zero.
	    return getValue() != 0 ? (flagG & 1) != 0 : (flagH & 1) != 0; 		
	} 		 		

	public String getTagName() { 		
	    // indexA rotates 32768 right by 14 to give 2, so the tag name is cache slot 2.
	    return linkGetTag(indexA, maskA ^ maskD); 		
	} 		
 		
	@Override 		
	public int getValueOrDefault(int defaultInt) { 		
	    // The default is ignored and the stored value is returned in every case.
	    return getValue(); 		
	} 		
 		
	@Override 		
	public int getByteCount() { 		
	    return getValue(); 		
	} 		
 		
	@Override 		
	public boolean accepts(boolean header) { 		
	    // The header argument is ignored. flagC is 1 and flagD is 0, so only a non-zero value is
	    // accepted.
	    return getValue() != 0 ? (flagC & 1) != 0 : (flagD & 1) != 0; 		
	} 		


    @Override
    public void writeTo(DataOutputStream data) throws IOException {
        // writeByte keeps only the low 8 bits, so a value of 300 is written as 44.
        data.writeByte(getValue());
    }

    @Override
    public int getId() {
		// idValue is set to 1 in the static block and shared by every instance.
		return idValue;
    }

    public int getValue() {
        return seedW;
    }

    @Override
    public int hashCode() {
        // Hashing on the raw value matches equals, which compares only seedW.
        return seedW;
    }

    @Override
    public boolean equals(Object obj) {
        // flagE computes to 1 (2^29 rotated right by 29) and flagF to 0, so this is true for the
        // same instance or any ByteTag with an equal seedW.
        return (this == obj || ((obj instanceof ByteTag) && ((ByteTag) obj).seedW == seedW))
		? (flagE & 1) != 0 : (flagF & 1) != 0;
    }

    public static CaptchaCursor read(DataInputStream data) {
        try {
            // readByte sign-extends, so a stream byte 0xFF gives a value of -1.
            return new ByteTag(data.readByte());
        } catch (IOException e) {
	        // seedG (0) & sixthIndex (-1) is 0, so the error prefix is slot 0. A read failure
	        // comes back as an InvalidTag instead of an exception.
	        return new InvalidTag(linkErrorText(seedG & sixthIndex, active) + e.getMessage());
        }
    }

    private static int seedG = Integer.reverse(0);
    private static final MethodHandle bootstrapHandle() {
        // Slot 1 caches the bootstrap handle or its link failure, apart from slots 0, 2, 3 and 4,
        // which the link methods use.
        CallSiteLinkage existing = CallSiteLinkage.cells.get(1);
        if (existing != null) {
            return (MethodHandle) existing.get();
        }
        try {
            // keep returns whichever entry won the compareAndSet, so threads racing on the first
            // call end up sharing one handle.
            return (MethodHandle) CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(ByteTag.class, "", bootstrapType()), null).get();
        } catch (ReflectiveOperationException e) {
            // The reflective exception becomes a LinkageError, so get() throws the same error on
            // this and every later call.
            return (MethodHandle) CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(e)).get();
        } catch (LinkageError e) {
            return (MethodHandle) CallSiteLinkage.keep(1, null, e).get();
        }
    }

    private static final MethodType bootstrapType() {
        // Matches the bootstrap parameters (Lookup, String, MethodType) with an Object result.
        return MethodType.methodType(Object.class, new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class });
    }

    /**
     * Builds a call site bound to the string decryption method {@code a(int, long)}.
     *
     * @param lookup the lookup of the calling class
     * @param name the name of the call site
     * @param type the method type of the call site
     * @return a mutable call site targeting the decryption method
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            MethodHandle mh = lookup.findStatic(ByteTag.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(DescriptorDecoder.decrypt("", (byte) 93, 69), ByteTag.class.getClassLoader()));
            // asType adapts the found handle to the requested (int, long)String type, which
            // CallSiteLinkage.site then checks against the target.
            return new MutableCallSite(mh.asType(type));
        } catch (Exception e) {
			// Any lookup failure is wrapped together with the call site's name and type.
			throw new RuntimeException(ErrorMessageDecoder.decode("", (byte) 93, 67) + name + ErrorMessages.decrypt("", (byte) 93, 69) + type.toString(), e);
        }
    }

    private static final MethodType decryptType() {
        return MethodType.methodType(String.class, new Class<?>[] { int.class, long.class });
    }
    
	  
    // Each link method lazily bootstraps its own call site and invokes its target.
    private static String linkDecrypt(int index, long mask) { 		
        // Slot 0 keeps the first outcome, success or LinkageError, so later calls skip linking and
        // reuse or rethrow it.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError e) {
                linked = CallSiteLinkage.keep(0, null, e);
            }
        }
        try {
            // invokeExact needs the exact (int, long)String shape, so the int and long arguments
            // and the String cast must match decryptType.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, mask); 		
        } catch (Throwable throwable) {
            // pass rethrows the throwable unchanged, including checked exceptions declared by a().
            throw CallSiteLinkage.pass(throwable); 		
        } 		
    } 		
 		

    /**
     * The fields below are set once in the static block. The ints serve as cache indices or flags,
     * and the longs are masks passed as seeds to a().
     */
    private static long active;
    private static int sixthIndex;
    private static int numberA;
    private static long hashSeedA;
    private static int indexA;
    private static long maskA;
    private static long maskD;
    private static int flagB;
    private static long maskE;
    private static long maskC;
    private static int idValue;
    private static int flagG;
    private static int flagH;
    private static int flagC;
    private static int flagD;
    private static int flagE;
    private static int flagF;
    private static int sizeA;
    private static int sizeB;

    private static long intSeedI;

    // Decrypted strings, cached by index
    private static String[] emptyArrayLength;
    // Encrypted strings, Base64 encoded
    private static String[] intSeedF;


	// Decrypts and caches the string at the given index; looked up by its name "a" from bootstrap
	private static String a(int index , long seed ) 
	throws InvalidKeyException, BadPaddingException,InvalidAlgorithmParameterException,
	IllegalBlockSizeException,InvalidKeySpecException
	{
		
		byte[] byte_result;
		// The key is derived from the seed, but the cache is keyed by index only. A later call
		// with a different seed for the same index therefore still gets the string decrypted with
		// the first seed.
		final long maskedArg =  (seed ^ 0x56L ^ 0xef5662cd65314e19L);
		
		// A null entry means the string is not decrypted yet. There is no locking, so two threads
		// may both decrypt and store the same index.
		if(emptyArrayLength[index] == null ) { 

			Cipher desCipher;
			SecretKeyFactory keyFactory;

			byte[] desKeyData;
			DESKeySpec desKeySpec;
			SecretKey desKey;

			try {
				desCipher = Cipher.getInstance(
					new String(new byte[]{}, StandardCharsets.UTF_8)

				);

				keyFactory = SecretKeyFactory.getInstance(
					new String(new byte[]{}, StandardCharsets.UTF_8)
				);
			} catch (Exception e) {                    
			    // A failure to obtain either the cipher or the key factory surfaces as a
			    // RuntimeException.
			    throw new RuntimeException(ErrorDecoder2.decode("", (byte) 102, 67));
			}

			desKeyData = new byte[8];
			// The key bytes run most significant first.
			desKeyData[0] = (byte)(maskedArg >>> 56);


			for (int i = 1 ; i < 8 ; i++ ) {
				// For i = 1, shifting left by 8 drops the top byte and >>> 56 keeps the next one,
				// so byte i is the i-th byte from the top.
				desKeyData[i] = (byte)(maskedArg << i * 8 >>> 56);
			}

			desKeySpec = new DESKeySpec(desKeyData);

			desKey = keyFactory.generateSecret(desKeySpec);

			// An all-zero 8-byte IV is used.
			desCipher.init(Cipher.DECRYPT_MODE, desKey, new IvParameterSpec(new byte[8]));
		
			// A wrong seed or damaged ciphertext fails here with a declared exception such as
			// BadPaddingException.
			byte_result = desCipher.doFinal(Base64.getDecoder().decode(intSeedF[index]));
        	emptyArrayLength[index] = new String(byte_result,StandardCharsets.UTF_8);
		
		}

		return emptyArrayLength[index];

	}

	// Operand constants for the string lookups, computed through bit tricks
	static {

		sixthIndex = Integer.reverse(-1);
		active = Long.reverse(6456882206195308932L);

		numberA = Integer.reverse(Integer.MIN_VALUE);
		hashSeedA = Long.reverse(6456882206195308932L);


		indexA = 32768 >>> 14 | 32768 << -14;
		maskA = Long.reverse(3718693632754047364L);
		maskD = Long.reverse(7638104968020361216L);


		// x >>> n | x << -n rotates right by n. Int shifts use only the low 5 bits, so 103 acts as
		// 7 and -103 as 25, which turns 384 into 3.
		flagB = (384 >>> 103 | 384 << -103) & ~0;
		maskE = Long.reverse(3718693632754047364L);
		maskC = Long.reverse(7638104968020361216L);

		idValue = Integer.reverse(Integer.MIN_VALUE);

		flagG = Integer.reverse(Integer.MIN_VALUE);
		flagH = 0 >>> 146 | 0 << -146;
		
		flagC = Integer.reverse(Integer.MIN_VALUE);
		flagD = (0 >>> 119 | 0 << ~119 + 1) & ~0;

		flagE = 536870912 >>> 157 | 536870912 << -157;
		flagF = Integer.reverse(0);

		// Reversing bit 29 gives bit 2, so sizeA is 4. sizeB is 1024 rotated right by 8, which is
		// also 4.
		sizeA = Integer.reverse(536870912);		
		sizeB = 1024 >>> 72 | 1024 << -72;

		// Both arrays hold four entries, covering the indices 0 to 3 that the text methods use. A
		// larger index throws ArrayIndexOutOfBoundsException.
		emptyArrayLength = new String[sizeA]; 
		intSeedF = new String[sizeB]; 
        
		// Must run after both arrays exist, because it writes into intSeedF.
		initStrings();

	}

	private static void initStrings() {
		try{ 

		final byte[] key_bytes;

	    Cipher cipher;

	    SecretKeyFactory key_factory;
		DESKeySpec keySpec;

		SecretKey key;

		intSeedI = 2421796440665676236L ; 
        // The key is built here the same way as in a(), from the fixed seed intSeedI.
        final long key_param = intSeedI ^ 0xef5662cd65314e19L;

        cipher = Cipher.getInstance(
			new String(new byte[]{}, StandardCharsets.UTF_8)

		);

		key_factory = SecretKeyFactory.getInstance(
			new String(new byte[]{}, StandardCharsets.UTF_8)
		);

        key_bytes = new byte[8];
        key_bytes[0] = (byte)(key_param >>> 56);

        for (int i = 1 ; i < 8 ; i++ ) {
	            key_bytes[i] = (byte)(key_param << i * 8 >>> 56);
        }

        keySpec = new DESKeySpec(key_bytes);

        key = key_factory.generateSecret(keySpec);

        cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(new byte[8]));

			// With count at 1, the loop body runs only for i = 0, so case 0 fills intSeedF slots 0
			// to 3.
			int count = 1;
			for(int i = 0; i < count; i++) {


			
				switch(i)
				{

					 case 0: 
					{
	        
	        		intSeedF[0] = StringDecoderA.decode("", (byte) 111, 67);  
		    
						intSeedF[1] = LiteralDecoderFive.unmask("", (byte) 111, 70);  
		    
						intSeedF[2] = MessageTextD.decode("", (byte) 111, 67);  
		    
						intSeedF[3] = StringDecoderC.unscramble("", (byte) 111, 66);
		    
				        break;
				    }

				    case 1:  
					{
	        
	        	
						intSeedF[0] = StringDecoderG.unmask("", (byte) 111, 70);  
		    
						intSeedF[1] = StringDecoderD.decipher("", (byte) 111, 68);  
		    
						intSeedF[2] = StringDecoderC.unscramble("", (byte) 111, 66);  
		    
						intSeedF[3] = LiteralDecoderNine.decode("", (byte) 111, 67);
		    
				        break;
				    }
					 
					case 2:
					{
	        	
			    		intSeedF[0] = LiteralDecoderNine.unmask("", (byte) 111, 70);  
					 
	        			break;
					}

					case 4:
					{

	        		intSeedF[0] = StringDecoderJ.unmask("", (byte) 111, 70);
			   	 
	    		    break;
					}

					default:
						break;
			}

		}

		
		} catch (Throwable th) {
            // The throwable is rethrown as is. During static initialization this stops the class
            // from loading.
            throw rethrow(th);
		}

	}
    /**
     * The cast to T is erased, so a checked throwable escapes without being declared. The
     * RuntimeException return type lets callers write throw, though nothing is ever returned.
     */
    private static <T extends Throwable> RuntimeException rethrow(final Throwable x) throws T {
        throw (T)x;
    }

    private static final class CallSiteLinkage {
        /**
         * Five slots: 0, 2, 3 and 4 for the link methods, and 1 for the bootstrap handle.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>( 5);
        final Object value;
        final LinkageError error;
        CallSiteLinkage(final Object v, final LinkageError e) {value = v;error = e;}

        /**
         * Only a slot that is still null is set, so the first entry stored wins and every caller
         * gets that one.
         */
        static CallSiteLinkage keep(final int i, final Object v, final LinkageError e) {cells.compareAndSet(i, null, new CallSiteLinkage(v, e));return cells.get(i);}

        /**
         * A stored error is rethrown on every access, so a failed link never gets retried.
         */
        Object get() {if (error != null){ throw error; }return value;}

        /**
         * The arguments are (lookup, name, type), so a[2] is the requested MethodType that the
         * call site's target must equal. Errors pass through, and other throwables become
         * BootstrapMethodError.
         */
        static Object site(final MethodHandle b, final Object...a) {try {final Object s = b.invokeWithArguments(a);if (!(s instanceof CallSite)) {throw new ClassCastException();}if (!((CallSite) s).getTarget().type().equals(a[2])) {throw new WrongMethodTypeException();}return s;}catch(final Error e) {throw e;}catch(final Throwable x) {throw new BootstrapMethodError(x);}}

        @SuppressWarnings("unused")
        static Object constant(final MethodHandle b, final Object...a) {
            try {
                // Only a handle whose first parameter is a Lookup and which takes at least two
                // parameters is accepted. Its result is then passed through an identity handle of
                // the class in a[2].
                if (b.type().parameterCount() < 2 || b.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) a[2]).invoke(b.invokeWithArguments(a));
            }catch (Error e) { throw e; } catch(Throwable x) { throw new BootstrapMethodError(x); }
        }

        static LinkageError failure(ReflectiveOperationException e) {
           // An existing LinkageError cause is reused. Otherwise the exception maps to the
           // matching LinkageError subclass, with IncompatibleClassChangeError as the fallback.
           if (e.getCause() instanceof LinkageError) {
              return (LinkageError) e.getCause();
            }
           LinkageError x = new IncompatibleClassChangeError(e.getMessage());
           if (e instanceof IllegalAccessException) {x = new IllegalAccessError(e.getMessage());}
           if (e instanceof NoSuchMethodException) {x = new NoSuchMethodError(e.getMessage());}
           if (e instanceof NoSuchFieldException) {x = new NoSuchFieldError(e.getMessage());}
           x.initCause(e.getCause() == null ? e : e.getCause());
           return x;
        }

        static <T extends Throwable> RuntimeException pass(Throwable t) throws T { throw (T) t; }
    }

   private static String linkDescribe(int position, long seed) { 
       // Same lazy pattern as linkDecrypt, but cached in slot 2.
       CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
       if (linked == null) {
           try {
               linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
           } catch (LinkageError e) {
               linked = CallSiteLinkage.keep(2, null, e);
           }
       }
       try {
           return (String) ((CallSite) linked.get()).getTarget().invokeExact(position, seed); 
       } catch (Throwable throwable) {
           throw CallSiteLinkage.pass(throwable); 
       } 
   } 

   private static String linkGetTag(int position, long seed) { 
       // Same lazy pattern, cached in slot 3.
       CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
       if (linked == null) {
           try {
               linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
           } catch (LinkageError e) {
               linked = CallSiteLinkage.keep(3, null, e);
           }
       }
       try {
           return (String) ((CallSite) linked.get()).getTarget().invokeExact(position, seed); 
       } catch (Throwable throwable) {
           throw CallSiteLinkage.pass(throwable); 
       } 
   } 

   private static String linkErrorText(int position, long seed) { 
       // Same lazy pattern, cached in slot 4.
       CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
       if (linked == null) {
           try {
               linked = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
           } catch (LinkageError e) {
               linked = CallSiteLinkage.keep(4, null, e);
           }
       }
       try {
           return (String) ((CallSite) linked.get()).getTarget().invokeExact(position, seed); 
       } catch (Throwable throwable) {
           throw CallSiteLinkage.pass(throwable); 
       } 
   } 
}
