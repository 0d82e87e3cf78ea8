/*
 * Encrypts and decrypts byte arrays with a JCA Cipher and parses keys: encryptPadded puts random
 * bytes from CryptoUtils.random in front of the data before transform encrypts it, decryptPadded
 * runs decrypt and strips that prefix, and the Unchecked variants wrap GeneralSecurityException in
 * RuntimeException. Key loading reads a whole file and parses a PKCS#8 private key, or an X.509
 * public encoding from bytes. Algorithm names, transformations and error texts come from private
 * methods, each of which links a call site once through CallSiteLinkage, caches it in a shared
 * eight-cell array, and invokes it with an (index, seed) pair. The static initializer must run
 * first: it sizes both string tables and fills the encoded one, whose entries a decrypts on demand
 * and caches per index.
 */
package com.prisarel.antibot;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class CryptoHelper3 {
    static long encryptTransformIdB = Long.reverse(-7567489765349107438L);
    /**
     * Integer.reverse moves bits 31 and 30 of 0xC0000000 to bits 0 and 1, giving 3, the index
     * encryptTransform receives together with encryptTransformIdB.
     */
    static int encryptTransformIdA = Integer.reverse(-1073741824);
    /**
     * Shift distances are taken mod 32, so this is -1 >>> 13 | -1 << 19, all ones, which is -1,
     * the value InputStream.read returns at end of stream.
     */
    static int endOfStream = -1 >>> 237 | -1 << ~237 + 1;
    static long decryptErrorSeed = Long.reverse(-7567489765349107438L);
    /**
     * 64 >>> 5 is 2 and 64 << 27 overflows to 0, so this is index 2.
     */
    static int encryptErrorIndex = 64 >>> 69 | 64 << -69;
    static int writeOffset = 0 >>> 152 | 0 << -152;
    /**
     * 2^24 >>> 24 is 1 and 2^24 << 8 overflows to 0, so this is index 1; parsePrivateKey pairs it
     * with keyAlgorithmSeedA ^ keyAlgorithmSeedB.
     */
    static int keyAlgorithmIndex = 16777216 >>> 216 | 16777216 << -216;
    static long keyAlgorithmSeedA = Long.reverse(-6702798636893972206L);
    static long keyAlgorithmSeedB = Long.reverse(3746994889972252672L);
    /**
     * A per-index cache that a fills; a null slot means that index has not been decrypted yet.
     */
    static String[] decodedStrings;
    /**
     * 0x60000000 reversed moves bits 30 and 29 to bits 1 and 2, giving index 6.
     */
    static int decryptTransformIdA = Integer.reverse(1610612736);
    /**
     * 2^29 reversed is 2^2, index 4.
     */
    static int decryptErrorIndex = Integer.reverse(536870912);
    /**
     * 2^23 >>> 11 is 4096 and the left shift by 21 overflows to 0, so the file read buffer is 4096
     * bytes.
     */
    static int readBufferSize = (8388608 >>> 203 | 8388608 << -203) & ~0;
    /**
     * Zero; ANDed with allBitsMask it gives index 0 for publicKeyAlgorithm.
     */
    static int secureRandom = Integer.reverse(0);
    static long encryptErrorSeedA = Long.reverse(-6702798636893972206L);
    static int readOffset = Integer.reverse(0);
    /**
     * Reversing Integer.MIN_VALUE moves bit 31 to bit 0, giving 1, the value of
     * Cipher.ENCRYPT_MODE, which transform passes to init.
     */
    static int encryptMode = Integer.reverse(Integer.MIN_VALUE);
    /**
     * 0xA0000000 has bits 31 and 29 set, which reverse to bits 0 and 2, giving index 5.
     */
    static int lengthErrorIndex = Integer.reverse(-1610612736);
    static long encryptErrorSeedB = Long.reverse(3746994889972252672L);
    /**
     * Reverses to 4, the number of leading bytes decryptPadded drops after decrypting.
     */
    static int payloadOffset = Integer.reverse(536870912);
    static int dataSourceOffset = Integer.reverse(0);
    /**
     * 14 >>> 1 is 7 and 14 << 31 is 0 because bit 0 of 14 is clear, so the encoded table has 7
     * slots.
     */
    static int encodedStringCount = (14 >>> 193 | 14 << ~193 + 1) & ~0;
    static long desKeySeed;
    static String[] encodedStrings;
    static long lengthErrorSeed = Long.reverse(-7567489765349107438L);
    static long decryptTransformIdB = Long.reverse(-7567489765349107438L);
    /**
     * 65536 >>> 14 is 4 and the left shift by 18 overflows to 0, so decryptPadded rejects inputs
     * shorter than 4 bytes.
     */
    static int minCipherLength = 65536 >>> 110 | 65536 << ~110 + 1;
    static long publicKeyTransformSeed = Long.reverse(-7567489765349107438L);
    static int randomPadDestOffset = Integer.reverse(0);
    /**
     * 0xE0000000 reverses to 7, matching encodedStringCount so each encoded slot has a cache slot.
     */
    static int decodedStringCount = Integer.reverse(-536870912);
    /**
     * 8 >>> 1 is 4 and 8 << 31 is 0, so the data is copied in at offset 4, directly after the
     * random prefix.
     */
    static int dataDestOffset = (8 >>> 161 | 8 << -161) & ~0;
    /**
     * 32 >>> 4 is 2 and 32 << 28 overflows to 0, giving 2, the value of Cipher.DECRYPT_MODE, which
     * decrypt passes to init.
     */
    static int decryptMode = (32 >>> 36 | 32 << ~36 + 1) & ~0;
    /**
     * -1 >>> 18 | -1 << 14 is all ones, so masking decryptErrorIndex leaves it at 4.
     */
    static int decryptErrorMask = -1 >>> 18 | -1 << ~18 + 1;
    /**
     * 8192 >>> 11 is 4 and the left shift by 21 overflows to 0, so the padded buffer is 4 bytes
     * longer than the data.
     */
    static int paddingOverhead = 8192 >>> 139 | 8192 << ~139 + 1;
    static int randomPadSourceOffset = 0 >>> 149 | 0 << ~149 + 1;
    /**
     * 2^29 reversed is 4 random bytes, exactly filling the space paddingOverhead reserves.
     */
    static int randomPadLength = Integer.reverse(536870912);
    /**
     * -1 >>> 20 | -1 << 12 is all ones, so ANDing with it changes nothing.
     */
    static int allBitsMask = (-1 >>> 52 | -1 << -52) & ~0;

    static {
        // Both arrays must exist before initEncodedStrings stores into encodedStrings, otherwise
        // the initializer fails with a NullPointerException.
        decodedStrings = new String[decodedStringCount];
        encodedStrings = new String[encodedStringCount];
        initEncodedStrings();
    }

    public static byte[] encryptPadded(byte[] data, Key key) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // Example: 3 data bytes give a 7-byte buffer, bytes 0 to 3 random and 4 to 6 the data.
        byte[] padded = new byte[data.length + paddingOverhead];
        byte[] random = new byte[randomPadLength];

        // Fresh random bytes each call, so encrypting the same data twice feeds the cipher
        // different plaintext.
        CryptoUtils.random.nextBytes(random);
        System.arraycopy(random, randomPadSourceOffset, padded, randomPadDestOffset, (random.length));
        System.arraycopy(data, dataSourceOffset, padded, dataDestOffset, (data.length));

        return transform(padded, key);
    }

    // Resolved by name from bootstrap; decodes and caches the string with the given id.
    private static String a(int id, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
    	// The caller's seed is mixed with fixed constants before it becomes key material.
    	seed ^= 0x2cL ^ 0x63645e5ad1b7cb6eL;
        // Once a slot is filled, later calls return it without building a cipher.
        if (CryptoHelper3.decodedStrings[id] == null) {
    		Cipher cipher;
    		SecretKeyFactory fac;
    		try {
    			cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
    			fac = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
    		} catch (Exception e) {
    			throw new RuntimeException(StringDecoder1.decode("", (byte)109, 68));
    		}
    		// The eight key bytes are the mixed seed in big-endian order: shifting left by 8*i and
    		// then right by 56 isolates byte i, so a seed of 0x0102030405060708 yields the key
    		// {1,2,3,4,5,6,7,8}.
    		byte[] k = new byte[8];
    		k[0] = (byte)(seed >>> 56);
    		for(int i = 1; i < 8; ++i) {
    			k[i] = (byte)((seed << i*8) >>> 56);
    		}
    		// The IV is eight zero bytes, so decryption depends only on the key derived from the
    		// seed.
    		cipher.init(Cipher.DECRYPT_MODE, fac.generateSecret(new DESKeySpec(k)), new IvParameterSpec(new byte[8]));
    		// The stored entry is Base64-decoded, decrypted, and read as UTF-8; a malformed entry
    		// throws here and leaves the slot null.
    		CryptoHelper3.decodedStrings[id] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[id])),StandardCharsets.UTF_8);
    	}
    	return CryptoHelper3.decodedStrings[id];
    }

    public static PrivateKey parsePrivateKey(byte[] keyBytes) throws NoSuchAlgorithmException, InvalidKeySpecException {
        // An unknown algorithm name raises NoSuchAlgorithmException, and bytes that are not valid
        // PKCS#8 raise InvalidKeySpecException.
        return KeyFactory.getInstance(keyFactoryAlgorithm(keyAlgorithmIndex, keyAlgorithmSeedA ^ keyAlgorithmSeedB)).generatePrivate(new PKCS8EncodedKeySpec(keyBytes));
    }

    public static byte[] decryptPadded(byte[] data, Key key) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        if (data.length < minCipherLength) {
            // The message is the text from index 5 followed by the actual length, so a 2-byte
            // input reports 2.
            throw new IllegalArgumentException(lengthErrorMessage(lengthErrorIndex, lengthErrorSeed) + data.length);
        }
        byte[] raw = decrypt(data, key);
        // Drops the 4 random bytes that encryptPadded added; a decrypted result shorter than 4
        // bytes makes copyOfRange throw IllegalArgumentException.
        return Arrays.copyOfRange(raw, payloadOffset, raw.length);
    }

    static void initEncodedStrings() {
    	try {
    		// Sets the static field; the local copy below is mixed with the same constant a uses,
    		// then turned into a key the same way.
    		desKeySeed = 5231616413437222725L;
    		long desKeySeed2 = desKeySeed ^ 0x63645e5ad1b7cb6eL;
    		Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
    		SecretKeyFactory fac = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
    		byte[] k = new byte[8];
    		k[0] = (byte)(desKeySeed2 >>> 56);
    		for(int i = 1; i < 8; ++i) {
    			k[i] = (byte)((desKeySeed2 << i*8) >>> 56);
    		}
    		cipher.init(Cipher.DECRYPT_MODE, fac.generateSecret(new DESKeySpec(k)), new IvParameterSpec(new byte[8]));
    		// With j fixed at 1 the loop body runs once, for i equal to 0.
    		for(int i = 0, j = 1; i < j; i++) {
    			switch(i) {
    				case 0:

    					// Case 0 fills slots 0 to 6, one string each from helpers in other
    					// classes.
    					CryptoHelper3.encodedStrings[ 0 ] = StringDecoder1.restore("", (byte)104, 70);

    					CryptoHelper3.encodedStrings[ 1 ] = ChatStrings.restore("", (byte)104, 70);

    					CryptoHelper3.encodedStrings[ 2 ] = Decoder15.unpack("", (byte)104, 65);

    					CryptoHelper3.encodedStrings[ 3 ] = Decryptor.unmask("", (byte)104, 66);

    					CryptoHelper3.encodedStrings[ 4 ] = Decryptor.restore("", (byte)104, 70);

    					CryptoHelper3.encodedStrings[ 5 ] = DecryptorA.unscramble("", (byte)104, 67);

    					CryptoHelper3.encodedStrings[ 6 ] = MessageDecoderH.restore("", (byte)104, 70);

    				break;
    				case 1:

    					CryptoHelper3.encodedStrings[ 0 ] = Decoder8.decipher("", (byte)104, 69);

    					CryptoHelper3.encodedStrings[ 1 ] = DecryptorA.unpack("", (byte)104, 65);

    					CryptoHelper3.encodedStrings[ 2 ] = BitDecoder.decipher("", (byte)104, 69);

    					CryptoHelper3.encodedStrings[ 3 ] = ChatStrings.decode("", (byte)104, 68);

    					CryptoHelper3.encodedStrings[ 4 ] = Decoder14.unscramble("", (byte)104, 67);

    					CryptoHelper3.encodedStrings[ 5 ] = DescriptorDecoder.decode("", (byte)104, 68);

    					CryptoHelper3.encodedStrings[ 6 ] = Decoder2.unpack("", (byte)104, 65);

    				break;
    				case 2:

    					CryptoHelper3.encodedStrings[ 0 ] = DescriptorDecoder.restore("", (byte)104, 70);

    				break;
    				case 4:

    					CryptoHelper3.encodedStrings[ 0 ] = ChainDecoder.restore("", (byte)104, 70);

    				break;
    				default:
    				break;
    			}
    		}
    	} catch (Throwable e) {
    		// rethrow throws the original Throwable unchanged, so a failure here escapes the
    		// static initializer and leaves the class unusable.
    		throw rethrow(e);
    	}
    }

    public static byte[] transform(byte[] data, Key key) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // A new Cipher on each call, so no cipher state is shared between calls or threads.
        Cipher cipher = Cipher.getInstance(encryptTransform(encryptTransformIdA, encryptTransformIdB));
        cipher.init(encryptMode, key);
        // The whole buffer is processed in one doFinal, with no streaming.
        return cipher.doFinal(data);
    }

    /**
     * Its parameter list (Lookup, String, MethodType) matches bootstrapType.
     */
    static Object bootstrap(MethodHandles.Lookup lookup, String site, MethodType type) {
        try {
        	// The found method is adapted with asType to the type the caller requested, then
        	// wrapped in a MutableCallSite.
        	return new MutableCallSite(lookup.findStatic(CryptoHelper3.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(CipherFailureFactory.decipher("", (byte)21, 69), CryptoHelper3.class.getClassLoader())).asType(type));
        } catch (Exception exception) {
            // Lookup failures are rethrown with the site name and requested type in the message,
            // and the cause is kept.
            throw new RuntimeException(Decoder6.decipher("", (byte)21, 69) + site + StringDecoder7.unpack("", (byte)21, 65) + type.toString(), exception);
        }
    }

    public static byte[] decrypt(byte[] data, Key key) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        Cipher cipher = Cipher.getInstance(decryptTransform(decryptTransformIdA, decryptTransformIdB));
        cipher.init(decryptMode, key);
        return cipher.doFinal(data);
    }

    public static PrivateKey loadPrivateKey(File file) throws IOException, NoSuchAlgorithmException, InvalidKeySpecException {
        FileInputStream fis = new FileInputStream(file);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[readBufferSize];
        int read;
        // Each read asks for up to a full buffer from offset 0; only the count actually read is
        // written on, so short reads are handled.
        while ((read = fis.read(buf, readOffset, buf.length)) != endOfStream) {
            bos.write(buf, writeOffset, read);
        }
        // The whole file content, of any length, goes to parsePrivateKey in one piece.
        return parsePrivateKey(bos.toByteArray());
    }

    public static byte[] decryptUnchecked(byte[] data, Key key) {
        try {
            return decryptPadded(data, key);
        } catch (GeneralSecurityException e) {
            // Only GeneralSecurityException is wrapped; the IllegalArgumentException for short
            // input passes through unchanged, and the cause is kept.
            throw new RuntimeException(decryptErrorMessage(decryptErrorIndex & decryptErrorMask, decryptErrorSeed), e);
        }
    }

    public static PublicKey parsePublicKey(byte[] encoded) throws NoSuchAlgorithmException, InvalidKeySpecException {
        // The index is 0 & -1, so 0.
        return KeyFactory.getInstance(publicKeyAlgorithm(secureRandom & allBitsMask, publicKeyTransformSeed)).generatePublic(new X509EncodedKeySpec(encoded));
    }

    public static byte[] encryptUnchecked(byte[] data, Key key) {
        try {
            return encryptPadded(data, key);
        } catch (GeneralSecurityException e) {
            // The error text comes from index 2; the cause is kept.
            throw new RuntimeException(encryptErrorMessage(encryptErrorIndex, encryptErrorSeedA ^ encryptErrorSeedB), e);
        }
    }

    /**
     * The unchecked cast to T lets a checked exception be thrown without being declared; the
     * method never returns, and its return type only lets callers write throw rethrow(e).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    private static String keyFactoryAlgorithm(int n, long l) {
        // Cell 0 holds this method's call site, linked once and shared across threads.
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(0);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError linkageError) {
        		// A linking failure is cached too, so each later call rethrows the same
        		// LinkageError instead of retrying.
        		callSiteLinkage = CallSiteLinkage.keep(0, null, linkageError);
        	}
        }
        try {
            // invokeExact needs the call type to match exactly; the int and long parameters and
            // the String cast produce (int,long)String, which is what stringSiteType requests.
            return (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(n, l);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 holds a MethodHandle rather than a call site; each string method links through
        // this shared handle.
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(1);
        if (callSiteLinkage == null) {
        	try {
        		callSiteLinkage = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(CryptoHelper3.class, "", bootstrapType()), null );
            } catch (ReflectiveOperationException reflectiveOperationException) {
                // Reflective failures are turned into a LinkageError so that the cell only ever
                // stores that kind of error.
                callSiteLinkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(reflectiveOperationException));
            } catch (LinkageError linkageError) {
        		callSiteLinkage = CallSiteLinkage.keep(1, null, linkageError);
        	}
        }
        return (MethodHandle)callSiteLinkage.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    private static MethodType stringSiteType() {
        return MethodType.methodType(String.class, new Class<?>[]{int.class, long.class});
    }

    private static String lengthErrorMessage(int n, long l) {
        // Cell 2; same linking and caching as keyFactoryAlgorithm, used only for the short-input
        // message.
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(2);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError linkageError) {
        		callSiteLinkage = CallSiteLinkage.keep(2, null, linkageError);
        	}
        }
        try {
            return (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(n, l);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String encryptTransform(int n, long l) {
        // Cell 3, called from transform for each encryption.
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(3);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError linkageError) {
        		callSiteLinkage = CallSiteLinkage.keep(3, null, linkageError);
        	}
        }
        try {
            return (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(n, l);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String decryptTransform(int n, long l) {
        // Cell 4, called from decrypt for each decryption.
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(4);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError linkageError) {
        		callSiteLinkage = CallSiteLinkage.keep(4, null, linkageError);
        	}
        }
        try {
            return (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(n, l);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String decryptErrorMessage(int n, long l) {
        // Cell 5, used only when decryptUnchecked wraps a failure.
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(5);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError linkageError) {
        		callSiteLinkage = CallSiteLinkage.keep(5, null, linkageError);
        	}
        }
        try {
            return (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(n, l);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String publicKeyAlgorithm(int n, long l) {
        // Cell 6, used by parsePublicKey.
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(6);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError linkageError) {
        		callSiteLinkage = CallSiteLinkage.keep(6, null, linkageError);
        	}
        }
        try {
            return (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(n, l);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String encryptErrorMessage(int n, long l) {
        // Cell 7, used only when encryptUnchecked wraps a failure.
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(7);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(7, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError linkageError) {
        		callSiteLinkage = CallSiteLinkage.keep(7, null, linkageError);
        	}
        }
        try {
            return (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(n, l);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

	/**
	 * An immutable result holder that carries either a linked value or the LinkageError that
	 * prevented it.
	 */
	private static final class CallSiteLinkage {
    	/**
    	 * Eight cells: 1 for the bootstrap handle and 0 and 2 to 7 for the string call sites,
    	 * written at most once each.
    	 */
    	static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(8);

    	final Object value;
    	final LinkageError error;

    	CallSiteLinkage(Object value, LinkageError error) {
    		this.value = value;
    		this.error = error;
    	}

    	static CallSiteLinkage keep(int id, Object value, LinkageError error) {
    		// compareAndSet keeps the first value stored; a thread that loses the race drops its
    		// own object and gets the winner's, so every thread uses the same call site.
    		cells.compareAndSet(id, null, new CallSiteLinkage(value, error));
    		return cells.get(id);
    	}

    	Object get() {
    		if (error != null) {
    			throw error;
    		}
    		return value;
    	}

    	/**
    	 * args must be lookup, name and type in that order, because args[2] is compared with the
    	 * linked target's type.
    	 */
    	static Object site(MethodHandle bootstrap, Object... args) {
    		try {
    			Object result = bootstrap.invokeWithArguments(args);
    			if(!(result instanceof CallSite))
    				throw new ClassCastException();
    			// A target whose type differs from the requested one is rejected here, before
    			// invokeExact can fail on it later.
    			if(!(((CallSite)result).getTarget().type().equals(args[2])))
    				throw new WrongMethodTypeException();
    			return result;
    		} catch (Error error) {
    			throw error;
    		} catch (Throwable cause) {
    			throw new BootstrapMethodError(cause);
    		}
    	}

    	static Object constant(MethodHandle bootstrap, Object... args) {
    		try {
    			if(bootstrap.type().parameterCount() < 2
    					|| bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
    				throw new BootstrapMethodError();
    			// Passing the bootstrap result through identity for the class in args[2] casts it
    			// to that class, so a result of the wrong class throws.
    			return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));
    		} catch (Error error) {
    			throw error;
    		} catch (Throwable cause) {
    			throw new BootstrapMethodError(cause);
    		}
    	}

    	static LinkageError failure(ReflectiveOperationException cause) {
    		// A LinkageError cause is returned as it is; otherwise the exception type picks the
    		// error, with IncompatibleClassChangeError as the fallback.
    		if(cause.getCause() instanceof LinkageError)
    			return (LinkageError)cause.getCause();
    		LinkageError result = new IncompatibleClassChangeError(cause.getMessage());
    		if(cause instanceof IllegalAccessException)
    			result = new IllegalAccessError(cause.getMessage());
    		if(cause instanceof NoSuchMethodException)
    			result = new NoSuchMethodError(cause.getMessage());
    		if(cause instanceof NoSuchFieldException)
    			result = new NoSuchFieldError(cause.getMessage());
    		// The new error's cause is the original cause if there is one, otherwise the
    		// reflective exception itself.
    		result.initCause(cause.getCause() == null ? cause : cause.getCause());
    		return result;
    	}

    	/**
    	 * Works like rethrow: it throws the Throwable unchanged, and the return type exists only
    	 * so callers can write throw.
    	 */
    	static <T extends Throwable> RuntimeException pass(Throwable cause) throws T {
    		throw (T)cause;
    	}
    }
}
