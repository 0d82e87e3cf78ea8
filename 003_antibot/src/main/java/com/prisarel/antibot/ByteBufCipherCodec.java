package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class ByteBufCipherCodec implements PacketCodec{
 // Bootstrap method: links a call site to the static string lookup a(int, long)
 private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
	try {
	return new MutableCallSite(lookup.findStatic(ByteBufCipherCodec.class,
			new String(new byte[] {97},StandardCharsets.UTF_8),
			MethodType.fromMethodDescriptorString(DescriptorDecoder.unmask("",(byte)82,69),
					ByteBufCipherCodec.class.getClassLoader()))
			.asType(type));
	} catch (Exception e) {
	throw new RuntimeException(MessageDecoder.reveal("",(byte)82,70) + name + TextDecoder.decipher("",(byte)82,67)
			+ type.toString(), e);
	}
}
 // Decrypts and caches the string at the given index; resolved by name from the bootstrap method
 private static String a(int index, long seed) throws 
InvalidAlgorithmParameterException, 
InvalidKeyException, 
InvalidKeySpecException, 
BadPaddingException, 
IllegalBlockSizeException {
                    long key = (seed ^ (long)0x64) ^ 0xdfa2da6c169d9c27L;
                    if (decryptedStrings[index] == null) {
                        Cipher cipher;
                        SecretKeyFactory secretKeyFactory;
                        try {
                            cipher = Cipher.getInstance(new String(new byte [] {},StandardCharsets.UTF_8));
                            secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[] {},StandardCharsets.UTF_8));
                        } catch (Exception e) {
                            throw new RuntimeException(StringDecoderA.reveal("",(byte)15,70));
                        }
                        byte [] keyData = new byte [8];
                        keyData[0] = (byte) (key >>> 56);
                        for (int i = 1; i < 8; i++) {
                            keyData[i] = (byte) ((key << (8 * i)) >>> 56);
                        }
                        SecretKey key2 = secretKeyFactory.generateSecret(new DESKeySpec(keyData));
                        cipher.init(Cipher.DECRYPT_MODE, key2, new IvParameterSpec(new byte[8]));
                        decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])),StandardCharsets.UTF_8);
                    }
                    return decryptedStrings[index];
                }
 private static String keyAlgorithmSite( int index, long seed ) {
                        LinkageCell cell = LinkageCell.cells.get(0);
                        if (cell == null) {
                            try {
                                Object site = LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeStringType());
                                cell = LinkageCell.keep(0,site,null);
                            } catch (LinkageError e) {
                                cell = LinkageCell.keep(0,null,e);
                            }
                        }
                        try {
                            return (String)((CallSite) cell.get()).getTarget().invokeExact(index,seed);
                        } catch (Throwable t) {
                            throw LinkageCell.pass(t);
                        }
                    }
 private static MethodHandle bootstrapHandle() {
                        LinkageCell cell = LinkageCell.cells.get(1);
                        if (cell == null) {
                            try {
                                cell = LinkageCell.keep(1,
                                                       MethodHandles.lookup().findStatic(ByteBufCipherCodec.class, "",
                                                                                        bootstrapType()),
                                                       null);
                            } catch (ReflectiveOperationException e) {
                                cell = LinkageCell.keep(1,null,LinkageCell.failure(e));
                            } catch (LinkageError e) {
                                cell = LinkageCell.keep(1,null,e);
                            }
                        }
                        return (MethodHandle) cell.get();
                    }
 private static MethodType bootstrapType() {
                        Class<?>[] pt = new Class<?>[]{ MethodHandles.Lookup.class, String.class, MethodType.class };
                        return MethodType.methodType(Object.class, pt);
                    }
 private static MethodType decodeStringType() {
                        Class<?>[] pt = new Class<?>[] { int.class, long.class };
                        return MethodType.methodType(String.class, pt);
                    }
 private static String transformSite( int index, long seed ) {
                        LinkageCell cell = LinkageCell.cells.get(2);
                        if (cell == null) {
                            try {
                                Object site = LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeStringType());
                                cell = LinkageCell.keep(2,site,null);
                            } catch (LinkageError e) {
                                cell = LinkageCell.keep(2,null,e);
                            }
                        }
                        try {
                            return (String)((CallSite) cell.get()).getTarget().invokeExact(index,seed);
                        } catch (Throwable t) {
                            throw LinkageCell.pass(t);
                        }
                    }
 private static int decryptMode = (int) ((524288 >>> 146) | (524288 << (-146))) & ~0;
 private static int encryptMode = (int) (Integer.reverse(Integer.MIN_VALUE));

 private static String[] decryptedStrings, encryptedStrings;

 private final Cipher cipher;

 private static long secretSeed;
 private static int keyOffset = (int) ((0 >>> 108) | (0 << (-108)));
 private static long keySeed = (long) Long.reverse(-2382037198471372804L);

 private static int transformIndex = (int) ((32768 >>> 111) | (32768 << (-111)));
 private static long transformSeed = (long) ((Long.reverse(-2382037198471372804L)));

 private static int decryptedCacheSize = (int) ((16384 >>> 205) | (16384 << (-205)));
 private static int encryptedCacheSize = (int) ((2048 >>> 74) | (2048 << (-74)));
 private static int encryptInputOffset = (int) ((Integer.reverse((int)
                 (0)))),
         decryptInputOffset = (int) ((0 >>> 117) | (0 << (-117))),
         decryptOutputOffset = (int) ((0 >>> 59) | (0 << (-59)));

static {
	decryptedStrings = new String[decryptedCacheSize];
	encryptedStrings = new String[encryptedCacheSize];
	initStrings();
}

 public ByteBufCipherCodec(boolean encrypt, byte[] key, byte[] iv)
throws InvalidAlgorithmParameterException, InvalidKeyException,NoSuchAlgorithmException, NoSuchPaddingException {
int opMode = encrypt ? encryptMode : decryptMode;
SecretKeySpec keySpec = new SecretKeySpec(key, keyAlgorithmSite(keyOffset, keySeed));
cipher = Cipher.getInstance(transformSite(transformIndex, transformSeed));
cipher.init(opMode,keySpec,new IvParameterSpec(iv));
 }

 @Override
 public ByteBuf encode(ByteBufAllocator allocator, ByteBuf buf) {
try {
	int bufLength = buf.readableBytes();
	byte[] bufData = BufferCodecWrapper.copyIntoThreadBuffer(buf);

	ByteBuf out = allocator.heapBuffer(cipher.getOutputSize(bufLength));
	int processed = cipher.doFinal(bufData,encryptInputOffset,bufLength,out.array(),out.arrayOffset());
	out.writerIndex(processed);
	return out;
	} catch (Throwable t) {
	throw rethrow(t);
	}
}

 @Override
 public void decode3(ByteBuf in, ByteBuf out) {
try {
	int bufLength = in.readableBytes();
	byte[] bufData = BufferCodecWrapper.copyIntoThreadBuffer(in);
	byte[] outData = (byte[]) BufferCodecWrapper.decodeBuffers.get();
	int outLength = cipher.getOutputSize(bufLength);
	if (outData.length < outLength) {
	outData = new byte[outLength];
	BufferCodecWrapper.decodeBuffers.set(outData);
	}
	int processed = cipher.doFinal(bufData,
								   decryptInputOffset,
								   bufLength,
								   outData);
	out.writeBytes(outData,decryptOutputOffset,processed);
	} catch (Throwable t) {
	throw rethrow(t);
	}
}

 private static void initStrings() {
 try {
	secretSeed = (long) (4610308311360900895L);
	long secretKeyLong = (secretSeed ^ (long)0xdfa2da6c169d9c27L);
	Cipher cipher = Cipher.getInstance(new String(new byte[] {},StandardCharsets.UTF_8));
	SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[] {},StandardCharsets.UTF_8));
	byte[] keyData = new byte[8];
	keyData[0] = (byte) (secretKeyLong >>> 56);
	for (int i = 1; i < 8; i++) {
	keyData[i] = (byte) ((secretKeyLong << (8 * i)) >>> 56);
	}
	SecretKey secretKey = secretKeyFactory.generateSecret(new DESKeySpec(keyData));
	cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(new byte[8]));
	int caseCount = 1;
	int l = 0;
	while (l < caseCount) {
	switch (l) {
	case 0: 
	encryptedStrings[0] = EncodedStringDecoderB.decode("",(byte)25,68);
	encryptedStrings[1] = EncodedStringDecoder7.unscramble("",(byte)25,66);
	break;
	case 1: 
	encryptedStrings[0] = EncodedStringDecoder5.decode("",(byte)25,68);
	encryptedStrings[1] = EncodedStringDecoderB.decipher("",(byte)25,67);
	break;
	case 2: 
	encryptedStrings[0] = CipherTextDecoder.decipher("",(byte)25,67);
	break;
	case 4: 
	encryptedStrings[0] = TextDecoder.reveal("",(byte)25,70);
	break;
	default:
	break;
	}
	l++;
	}
	} catch (Throwable t) {
	throw rethrow(t);
	}
}
 @SuppressWarnings("unchecked")
 private static <T extends Throwable> RuntimeException rethrow (Throwable t) throws T {
	throw (T) t;
	}

 private static final class LinkageCell {
 static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(3);
 final Object value;
 final LinkageError error;

 LinkageCell( final Object value, final LinkageError error ) {
	this.value = value;
	this.error = error;
}

 static LinkageCell keep( final int cell, final Object value, final LinkageError error ) {
	final LinkageCell fresh = new LinkageCell(value,error);
	cells.compareAndSet(cell,null,fresh);
	return cells.get(cell);
}

 Object get() {
	if (this.error != null) {
	throw this.error;
} else {
								 return this.value;
							 }
}

 static Object site( final MethodHandle boot, final Object... args ) {
	try {
	Object site = boot.invokeWithArguments(args);
	if (!(site instanceof CallSite)) {
	throw new ClassCastException( );
} else if (!((CallSite) site).getTarget()
					 .type( )
					 .equals(args[2])) {
						 throw new WrongMethodTypeException( );
					 }
	return site;
					 } catch (final Error e) {
						 throw e;
					 } catch (final Throwable t) {
						 throw new BootstrapMethodError( t );
					 }
}

 static Object constant( final MethodHandle boot, final Object... args ) {
	try {
	if (boot.type( )
		.parameterCount( ) < 2 || boot.type( )
							   .parameterType( 0 ) != MethodHandles.Lookup.class) {
								   throw new BootstrapMethodError( );
							   }
	return MethodHandles.identity( (Class<?>) args[2] )
					.invoke( boot.invokeWithArguments( args ) );
	} catch (final Error e) {
		throw e;
	} catch (final Throwable t) {
		throw new BootstrapMethodError( t );
	}
}

 static LinkageError failure( final ReflectiveOperationException error ) {
	if (error.getCause( ) instanceof LinkageError) {
	return (LinkageError) error.getCause( );
}
	LinkageError converted = new IncompatibleClassChangeError(error.getMessage( ));
	if (error instanceof IllegalAccessException) {
		converted = new IllegalAccessError( error.getMessage( ) );
	}
	if (error instanceof NoSuchMethodException) {
		converted = new NoSuchMethodError( error.getMessage( ) );
	}
	if (error instanceof NoSuchFieldException) {
		converted = new NoSuchFieldError( error.getMessage( ) );
	}
	converted.initCause( error.getCause( ) == null ? error : error.getCause( ) );
	return converted;
}

 static <T extends Throwable> RuntimeException pass( final Throwable t ) throws T {
	throw (T) t;
}

}

}
