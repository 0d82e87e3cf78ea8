/*
 * Provides file-archive helpers (zip a file or folder, zip a list of files, extract an archive)
 * and in-memory deflate and inflate of byte arrays, each turning failures into unchecked
 * exceptions. Exception messages come from a small string table. Class initialization fills the
 * table with Base64 text, and resolve later decrypts one entry with DES under a key made from a
 * 64-bit number, caching the result per index. The bootstrap method can bind an invokedynamic call
 * site to a static method of this class.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.lib.zip4j.ZipFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.List;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterOutputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class ArchiveHelper {

	/**
	 * Base64 text per index, with the decrypted text cached at the same index in decodedStrings;
	 * both arrays have three slots, so valid indexes are 0 to 2.
	 */
	private static final String[] encodedStrings = new String[3];
	private static final String[] decodedStrings = new String[encodedStrings.length];
	
	/**
	 * Reversing the bits of zero gives 0, the first table entry.
	 */
	private static final int EMPTY_LIST_INDEX = Integer.reverse(0x0);

	static {
		// Runs during class initialization, so the table is filled before any public method can
		// reach resolve.
		loadStrings();
	}

	private static void loadStrings() {
		int i = 0;
		Cipher cipher = null;
		SecretKeyFactory factory = null;
		long seed = 7328900122313552175L ^ 0xF2DE836CAF0B28E3L;
		try {
			Cipher temp_cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
			cipher = temp_cipher;
			SecretKeyFactory temp_factory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
			factory = temp_factory;
			// The 64-bit seed is split into eight key bytes, most significant first: shifting left
			// by i*8 and then unsigned right by 56 leaves byte i alone in the low eight bits.
			byte[] K = new byte[8];
			K[0] = (byte) (seed >>> 56);
			for (int i2 = 1; i2 < 8; i2++) {
				K[i2] = (byte) (seed << i2*8 >>> 56);
			}
			byte[] iv = new byte[8];
			Key key = factory.generateSecret(new DESKeySpec(K));
			AlgorithmParameterSpec parameters = new IvParameterSpec(iv);
			// Mode 2 is Cipher.DECRYPT_MODE; the IV is eight zero bytes.
			cipher.init(2, key, parameters);
		}
		catch (Throwable chain) {
			// Any failure here propagates unchanged and aborts class initialization.
			throw rethrow(chain);
		}
		// Only index 0 is visited; the other cases are never reached.
		while (i < 1) {
			switch (i) {
			    case 0: {
					encodedStrings[0] = StringCodec.decode("", (byte) 0x1A, 69);
					encodedStrings[1] = TextCodec.decode("", (byte) 0x1A, 68);
					encodedStrings[2] = LiteralCodec.decode("", (byte) 0x1A, 65);
					break;
			    }
			    case 1: {
					encodedStrings[0] = ConstantCodec.decode("", (byte) 0x1A, 68);
					encodedStrings[1] = SymbolCodec.decode("", (byte) 0x1A, 68);
					encodedStrings[2] = TokenCodec.decode("", (byte) 0x1A, 70);
					break;
			    }
			    case 2: {
					encodedStrings[0] = LabelCodec.decode("", (byte) 0x1A, 67);
					break;
			    }
			    case 4: {
					encodedStrings[0] = CallSiteDecoder.decodeEntry("", (byte) 0x1A, 66);
					break;
			    }
			    default:
					break;
			}
			++i;
		}
	}

	/**
	 * Finds a static method of this class by a name built from bytes and a descriptor from
	 * CallSiteDecoder, then adapts it with asType to the call site's type; lookup failures become
	 * a RuntimeException naming the requested name and type.
	 */
	private static Object bootstrap(MethodHandles.Lookup caller, String name, MethodType type) {
		try {
			MethodHandles.Lookup lookup = caller;
			return new MutableCallSite(lookup.findStatic(ArchiveHelper.class, new String(new byte[] {97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(CallSiteDecoder.decodeDescriptor("", (byte) 0x0D, 67), ArchiveHelper.class.getClassLoader())).asType(type));
		}
		catch (Exception e) {
			throw new RuntimeException(MessageCodec.decode("", (byte) 0x0D, 70) + name + PhraseCodec.decode("", (byte) 0x0D, 65) + type.toString(), e);
		}
	}

	// Looked up by name from bootstrap.
	private static String a(int n, long l) throws InvalidAlgorithmParameterException, InvalidKeyException,
			InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
		// The cache is keyed only by n, so l shapes the key only on the first call for each index;
		// later calls return the cached text whatever l is.
		long seed = l ^ 0x72L ^ 0xF2DE836CAF0B28E3L;
		if (decodedStrings[n] == null) {
			Cipher cipher = null;
			SecretKeyFactory factory = null;
			try {
				Cipher temp_cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
				cipher = temp_cipher;
				SecretKeyFactory temp_factory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
				factory = temp_factory;
			}
			catch (Exception e) {
				throw new RuntimeException(CallSiteDecoder.decodeMessage("", (byte) 0x36, 65));
			}
			byte[] K = new byte[8];
			K[0] = (byte) (seed >>> 56);
			for (int i = 1; i < 8; i++) {
				K[i] = (byte) (seed << i*8 >>> 56);
			}
			byte[] iv = new byte[8];
			Key key = factory.generateSecret(new DESKeySpec(K));
			AlgorithmParameterSpec parameters = new IvParameterSpec(iv);
			cipher.init(2, key, parameters);
			// Base64-decodes the stored entry, decrypts it, and reads the plaintext as UTF-8.
			decodedStrings[n] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[n])), StandardCharsets.UTF_8);
		}
		return decodedStrings[n];
	}

	// Decodes a string table entry, passing checked failures through unchanged.
	private static String resolve(int index, long key) {
		try {
			return a(index, key);
		}
		catch (GeneralSecurityException e) {
			// GeneralSecurityException covers the checked exceptions a declares; rethrow passes it
			// on unchanged without a throws clause here.
			throw rethrow(e);
		}
	}

    /**
     * A directory is added with its contents through addFolder, anything else as a single file;
     * the archive is closed by try-with-resources.
     */
    public static void zipInto(File sourceFile, File zipFile) {
        try (ZipFile zip = new ZipFile(zipFile)) {
            if (sourceFile.isDirectory()) {
                zip.addFolder(sourceFile);
            } else {
                zip.addFile(sourceFile);
            }
        } catch (IOException e) {
            throw rethrow(e);
        }
    }
	/**
	 * Used only XORed together as the key for the empty-list message.
	 */
	private static final long EMPTY_LIST_KEY = Long.reverse(-824428098536690266L);
	private static final long EMPTY_LIST_MASK = Long.reverse(5620492334958379008L);

	/**
	 * Extracts every entry into targetDirectory, passed as a path string.
	 */
	public static void unzip(File zipFile, File targetDirectory) {
		try (ZipFile zip = new ZipFile(zipFile)) {
			zip.extractAll(targetDirectory.toString());
		} catch (IOException e) {
			throw rethrow(e);
		}
	}

	/**
	 * An empty list is rejected before the archive is opened, using table entry 0 as the message.
	 */
	public static void zipFiles(List<File> sourceFiles, File zipFile) {
		if (sourceFiles.isEmpty()) {
			throw new IllegalArgumentException(ArchiveHelper.resolve(EMPTY_LIST_INDEX, EMPTY_LIST_KEY^EMPTY_LIST_MASK));
		}
		try (ZipFile zip = new ZipFile(zipFile)) {
			zip.addFiles(sourceFiles);
		} catch (IOException e) {
			throw rethrow(e);
		}
	}

	/**
	 * Reversing the bits of 0x80000000 gives 1, the second table entry.
	 */
	private static final int DEFLATE_FAILURE_INDEX = Integer.reverse(-2147483648);
	private static final long DEFLATE_FAILURE_KEY = Long.reverse(-5003768552736510554L);

	public static byte[] deflate(byte[] data) {
		byte[] result;
		try {
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			// Closing the deflater stream before toByteArray writes the remaining compressed bytes
			// and the trailer; reading the buffer inside the block would give truncated output.
			try (DeflaterOutputStream dos = new DeflaterOutputStream(stream);){
				dos.write(data);
			}
			result = stream.toByteArray();
		}
		catch (IOException e) {
			throw new RuntimeException(ArchiveHelper.resolve(DEFLATE_FAILURE_INDEX, DEFLATE_FAILURE_KEY), e);
		}
		return result;
	}

	/**
	 * Index 2, the third table entry; its key has the same value as the deflate failure key.
	 */
	private static final int INFLATE_FAILURE_INDEX = 1<<1;
	private static final long INFLATE_FAILURE_KEY = Long.reverse(-5003768552736510554L);

	public static byte[] inflate(byte[] data) {
		byte[] result;
		try {
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			// Closing the inflater stream finishes decompression into the buffer before it is
			// copied out.
			try (InflaterOutputStream ios = new InflaterOutputStream(stream);){
				ios.write(data);
				ios.flush();
			}
			result = stream.toByteArray();
		}
		catch (IOException e) {
			throw new RuntimeException(ArchiveHelper.resolve(INFLATE_FAILURE_INDEX, INFLATE_FAILURE_KEY), e);
		}
		return result;
	}

	// Rethrows any throwable without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
