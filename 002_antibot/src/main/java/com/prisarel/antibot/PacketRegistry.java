/*
 * Maps packet ids to suppliers that build new Packet2 objects, and maps each packet class back to
 * its id. A serverBound flag picks which of two texts toString returns. Callers fill both maps
 * through register, then create packets by id and look up ids by class; either lookup throws
 * BadPacketException for anything not registered. Exception and toString texts come from the
 * textSiteN methods, each of which links a call site once, caches it in CallSiteLinkage.cells and
 * calls its target. makeCallSite binds such sites to method a, which decrypts a Base64 entry of
 * encodedStrings with DES and caches the plain text in decodedStrings.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.cloud.exception.BadPacketException;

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
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.Supplier;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class PacketRegistry {
    /**
     * The static numbers declared from here on are the selector and key arguments passed to the
     * textSiteN calls, plus the two array sizes; the static block below sets each of them.
     */
    private static int zeroE;
    private static long maskF ;
    private static long seedG ;
    private static int seedH ;
    private static long sizeI ;
    private static int zeroJ ;
    private static int shiftK ;
    private static long maskL ;
    private static int seedM ;
    private static long sixValue ; 
    private static long seedO ; 
    private static int shiftP ; 
    private static long maskQ ; 
    private static long seedR; 
    private static int seedS; 
    private static long maxNameLength; 
    private static long noClassArgCount; 
    private static int maskV;
    private static int maskW; 
    private static long seedX; 
    private static int maskY;
    private static long zeroMask; 
    private static long seedAa;
    private static int emptyArgCount; 
    private static long shiftAc; 
    private static long seedAd; 
    private static int seedAe;
    private static int maskAf; 
    /**
     * Per-index cache of decrypted texts, sized by seedAe and filled lazily by a; a null slot
     * means that index has not been decrypted yet.
     */
    private static String decodedStrings[] ; 
    /**
     * Base64 cipher texts, indexed like decodedStrings, sized by maskAf and filled in initStrings;
     * a reads its slot only when the cache slot is empty.
     */
    private static String encodedStrings[] ; 
    private static long desKeySeed;
    private static int reverseZero = Integer.reverse(0);
    /**
     * createPacket passes idMaskA ^ idMaskB as its key, built from the same two reversed constants
     * that maskF and seedG hold.
     */
    private static long idMaskA = Long.reverse(9218373546419162979L);
    private static long idMaskB = Long.reverse(5188146770730811392L);

    static {
    	// x >>> n | x << -n rotates an int right by n mod 32, because Java uses only the low five
    	// bits of an int shift count; for example 1 rotated by 33 gives 0x80000000. The trailing &
    	// ~0 keeps every bit and changes nothing.
    	zeroE = (32768 >>> 207 | 32768 << -207) & ~0;
        maskF = Long.reverse(9218373546419162979L);
        seedG = Long.reverse(5188146770730811392L);
        seedH = Integer.reverse(1073741824);
        sizeI = Long.reverse(4030226775688351587L);
        zeroJ = 12 >>> 34 | 12 << -34;
        // ~n + 1 equals -n in two's complement, so this is the same rotation written another way;
        // rotating -1 by any amount still gives -1, since all its bits are set.
        shiftK = -1 >>> 54 | -1 << ~54 + 1;
        maskL = Long.reverse(4030226775688351587L);
        seedM = 1024 >>> 200 | 1024 << ~200 + 1;
        sixValue = Long.reverse(9218373546419162979L);
        seedO = Long.reverse(5188146770730811392L);
        shiftP = 167772160 >>> 121 | 167772160 << ~121 + 1;
        maskQ = Long.reverse(9218373546419162979L);
        seedR = Long.reverse(5188146770730811392L);
        seedS = Integer.reverse(1610612736);
        maxNameLength = Long.reverse(9218373546419162979L);
        noClassArgCount = Long.reverse(5188146770730811392L);
        maskV = (7340032 >>> 148 | 7340032 << ~148 + 1) & ~0;
        maskW = -1 >>> 71 | -1 << ~71 + 1;
        seedX = Long.reverse(4030226775688351587L);
        maskY = Integer.reverse(268435456);
        zeroMask = Long.reverse(9218373546419162979L);
        seedAa = Long.reverse(5188146770730811392L);
        emptyArgCount = Integer.reverse(-1879048192);
        shiftAc = Long.reverse(9218373546419162979L);
        seedAd = Long.reverse(5188146770730811392L);
        seedAe = (2560 >>> 200 | 2560 << -200) & ~0;
        maskAf = Integer.reverse(1342177280);
        // Both arrays must exist before initStrings runs, because it writes into encodedStrings at
        // once and a later reads both.
        decodedStrings = new String[seedAe];
        encodedStrings = new String[maskAf];

    	// Runs last in the static block; an exception here aborts class initialization, which the
    	// JVM reports as ExceptionInInitializerError, and later uses of the class fail with
    	// NoClassDefFoundError.
    	initStrings();
    }

	/**
	 * Prepares a DES cipher from the stored seed and fills encodedStrings with the texts that a
	 * later decrypts on demand.
	 */
	private static void initStrings() {
		try {
			desKeySeed = -4111728725098465282L;
			// The key is the seed XORed with a fixed mask; a derives its key the same way after
			// first XORing its seed with 0x12.
			long keyValue = desKeySeed ^ 0x1fbd937b5caa452aL;
			Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
			SecretKeyFactory kf = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
			// Splits the 64-bit key into eight bytes, most significant first: for
			// 0x0102030405060708 the result is 01 to 08, because shifting left by i*8 moves byte i
			// to the top and >>> 56 brings it back down.
			byte[] keyAsBytes = new byte[8];
			keyAsBytes[0] = (byte) (keyValue >>> 56);
			for (int i = 1; i < 8; i++) {
				keyAsBytes[i] = (byte) ((keyValue << i * 8) >>> 56);
			}
			// The eight-byte zero IV matches the DES block size, and DESKeySpec takes its key from
			// the first eight bytes of keyAsBytes.
			cipher.init(Cipher.DECRYPT_MODE, kf.generateSecret(new DESKeySpec(keyAsBytes)), new IvParameterSpec(new byte[8]));
			// len bounds how many switch cases run; at 1 only case 0 runs, which writes slots 0
			// through 9, so encodedStrings needs at least ten slots.
			int len = 1;
			for (int i = 0; i < len; i++) {
				switch (i) {
					case 0:
						encodedStrings[0] = KeyStringDecoder.reveal("", (byte) 18, 68);
						encodedStrings[1] = StringDecoderE2.reveal("", (byte) 18, 68);
						encodedStrings[2] = StringDecoderA2.unscramble("", (byte) 18, 67);
						encodedStrings[3] = StringDecoderK.decrypt("", (byte) 18, 65);
						encodedStrings[4] = StringDecoderH2.restore("", (byte) 18, 69);
						encodedStrings[5] = StringDecoder04.reveal("", (byte) 18, 68);
						encodedStrings[6] = StringDecoderC2.decode("", (byte) 18, 66);
						encodedStrings[7] = StringDecoder1.decode("", (byte) 18, 66);
						encodedStrings[8] = CipherStrings.decode("", (byte) 18, 66);
						encodedStrings[9] = CipherStrings.restore("", (byte) 18, 69);
						break;
					case 1:
						encodedStrings[0] = ConfigStrings.unscramble("", (byte) 18, 67);
						encodedStrings[1] = StringDecoderF.reveal("", (byte) 18, 68);
						encodedStrings[2] = StringDecoderG.decrypt("", (byte) 18, 65);
						encodedStrings[3] = AlgorithmStrings.unmask("", (byte) 18, 70);
						encodedStrings[4] = CommandTextDecoder.unmask("", (byte) 18, 70);
						encodedStrings[5] = StringDecoderH2.reveal("", (byte) 18, 68);
						encodedStrings[6] = MessageDecoder.decode("", (byte) 18, 66);
						encodedStrings[7] = StringDecoderE2.reveal("", (byte) 18, 68);
						encodedStrings[8] = StringDecoderB.restore("", (byte) 18, 69);
						encodedStrings[9] = BlockDecryptor.restore("", (byte) 18, 69);
						break;
					case 2:
						encodedStrings[0] = AlgorithmStrings.unscramble("", (byte) 18, 67);
						break;
					case 4:
						encodedStrings[0] = StringDecoderC2.unmask("", (byte) 18, 70);
						break;
					default:
						break;
				}
			}
		} catch (Throwable thrown) {
			// Any failure, checked or not, leaves unchanged through rethrow, so this method
			// declares no checked exceptions.
			throw rethrow(thrown);
		}
	}

    /**
     * Creates a MutableCallSite whose target is static method a of this class, found by a
     * descriptor text and adapted with asType to the requested type mt. A failed lookup or an
     * impossible adaptation is reported as a RuntimeException naming name and mt.
     */
    private static Object makeCallSite(MethodHandles.Lookup lookup, String name, MethodType mt) {
    	try {
    		// binds the static method named "a" of this class
    		return new MutableCallSite(
            		lookup.findStatic(PacketRegistry.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(CipherStrings.reveal("", (byte) 110, 68), PacketRegistry.class.getClassLoader())).asType(mt)
                    );
        } catch (Exception e) {
            throw new RuntimeException(StringDecoderF2.decrypt("", (byte) 110, 65) + name + StringDecoderF.decode("", (byte) 110, 66) + mt.toString(), e);
        }
    }


    /**
     * Returns the plain text for slot value, doing the DES work only while that slot of
     * decodedStrings is null. The key is seed XORed with 0x12 and then with the fixed mask, split
     * into bytes as in initStrings, and the cipher uses a zero IV. value must be a valid index
     * into both arrays, or an ArrayIndexOutOfBoundsException follows.
     */
    private static String a(int value, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // 0x12 & 255 is just 0x12, so only the low bits of seed are flipped before the mask is
        // applied.
        seed = seed ^ (0x12 & 255);
        long aSecretKey = seed ^ 0x1fbd937b5caa452aL;

        if (decodedStrings[value] == null) {

            Cipher cipher = null;
            SecretKeyFactory kf = null;

            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                kf = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // A failure to get either cipher object ends the call with a RuntimeException that
                // does not carry the original exception as its cause.
                throw new RuntimeException(StringDecoderF.decrypt("", (byte) 6, 65));
            }

            byte[] keyAsBytes = new byte[8];
            keyAsBytes[0] = (byte) (aSecretKey >>> 56);
            // fill the rest with the remaining bytes of the long, highest first
            for (int i = 1; i < 8; i++) {
                keyAsBytes[i] = (byte) ((aSecretKey << i * 8) >>> 56);
            }
            DESKeySpec keySpec = new DESKeySpec(keyAsBytes);
            SecretKey key = kf.generateSecret(keySpec);
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(new byte[8]));
            // Malformed Base64 throws IllegalArgumentException from the decoder; decryption
            // failures surface as the checked exceptions this method declares.
            byte[] result = cipher.doFinal(Base64.getDecoder().decode(encodedStrings[value]));
            // The cache is written only after a successful decrypt, so a failed call leaves the
            // slot null and the next call tries again.
            decodedStrings[value] = new String(result, StandardCharsets.UTF_8);
        }
        return decodedStrings[value];
    }

    /**
     * Two indexes kept in step by register: id to supplier for creation, and class to id for
     * lookup.
     */
    private final Map<Integer, Supplier<? extends Packet2>> suppliersById = new HashMap<>();
    private final Map<Class<?>, Integer> idsByClass = new HashMap<>();
    private final boolean serverBound;

    /**
     * Adds one packet type; each id and each class may appear only once. HashMap.put returns the
     * replaced value, so a non-null result means a duplicate. By the time the exception is thrown,
     * the new entry has already replaced the old one, and a duplicate id leaves idsByClass
     * unchanged.
     */
    final <T extends Packet2> void register(int id, Supplier<T> supplier, Class<T> clazz) {
        if (suppliersById.put(id, supplier) != null) {
            // The message is the id between two texts, each fetched through its own call site.
            throw new IllegalArgumentException(textSite0(seedM, sixValue ^ seedO) + id + textSite1(shiftP, maskQ ^ seedR));
        }
        if (idsByClass.put(clazz, id) != null) {
            throw new IllegalArgumentException(textSite2(seedS, maxNameLength ^ noClassArgCount) + clazz + textSite3(maskV & maskW, seedX));
        }
    }

    PacketRegistry(boolean serverBound) {
        this.serverBound = serverBound;
    }

    /**
     * Each successful call returns whatever the registered supplier's get yields, so whether
     * callers share an instance depends on the supplier. An unregistered id, negative ones
     * included, throws BadPacketException.
     */
    public Packet2 createPacket(int id) {
        Supplier<? extends Packet2> supplier = suppliersById.get(id);
        if (supplier == null) {
            throw new BadPacketException(textSite4(reverseZero, idMaskA ^ idMaskB) + id + textSite5(zeroE, maskF ^ seedG));
        }
        return supplier.get();
    }

    /**
     * The exact Class object is the key, so a subclass of a registered packet type is not found
     * and throws BadPacketException.
     */
    public int getPacketId(Class<? extends Packet2> clazz) {
        Integer id = idsByClass.get(clazz);
        if (id == null) {
            throw new BadPacketException(textSite6(seedH, sizeI) + clazz + textSite7(zeroJ & shiftK, maskL));
        }
        return id;
    }

    @Override
    public String toString() {
        // Cell 9 supplies the text for a serverbound registry and cell 10 the text for the other
        // direction.
        return serverBound ? textSite8(maskY, zeroMask ^ seedAa) : textSite9(emptyArgCount, shiftAc ^ seedAd);
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased at run time, so nothing is checked and the original throwable
        // leaves as is; the RuntimeException return type lets callers write throw rethrow(t) to
        // satisfy flow analysis.
        throw (T) thrown;
    }

	/**
	 * Links cell 0 on first use, then calls its target with selector and key. The other textSiteN
	 * methods repeat this for cells 2 to 10, while cell 1 holds the bootstrap handle. A
	 * LinkageError raised while linking is stored as well, so later calls rethrow it instead of
	 * retrying.
	 */
	private static String textSite0(int selector, long key) {
		CallSiteLinkage linkage = CallSiteLinkage.cells.get(0);
		if (linkage == null) {
			try {
				linkage = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(),
						MethodHandles.lookup(), "", textType()), null);
			} catch (LinkageError ex) {
				linkage = CallSiteLinkage.keep(0, null, ex);
			}
		}
		try {
			// invokeExact demands the exact type (int, long)String, hence the String cast and
			// unconverted arguments; site has already checked that the target's type equals
			// textType.
			return (String) ((CallSite) linkage.get()).getTarget().invokeExact(selector, key);
		} catch (Throwable t) {
			throw CallSiteLinkage.pass(t);
		}
	}
	/**
	 * Looks up, and caches in cell 1, a static method of this class typed (Lookup, String,
	 * MethodType)Object, the same shape as makeCallSite; every textSiteN links through this
	 * handle.
	 */
	private static MethodHandle bootstrapHandle() {
		CallSiteLinkage linkage = CallSiteLinkage.cells.get(1);
		if (linkage == null) {
			try {
				linkage = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(PacketRegistry.class,
						"", bootstrapType()), null);
			} catch (ReflectiveOperationException ex) {
				// Reflective lookup failures become the matching LinkageError so they can be
				// cached and rethrown like any other linkage failure.
				linkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(ex));
			} catch (LinkageError ex) {
				linkage = CallSiteLinkage.keep(1, null, ex);
			}
		}
		return (MethodHandle) linkage.get();
	}
	private static MethodType bootstrapType() {
		Class<?>[] bootstrapParameters = { MethodHandles.Lookup.class, String.class, MethodType.class };
		return MethodType.methodType(Object.class, bootstrapParameters);
	}
	/**
	 * The type every text site must have: an int selector and a long key in, a String out.
	 */
	private static MethodType textType() {
		Class<?>[] textParameters = { int.class, long.class };
		return MethodType.methodType(String.class, textParameters);
	}
	private static String textSite1(int selector, long key) {
		CallSiteLinkage linkage = CallSiteLinkage.cells.get(2);
		if (linkage == null) {
			try {
				linkage = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(),
						MethodHandles.lookup(), "", textType()), null);
			} catch (LinkageError ex) {
				linkage = CallSiteLinkage.keep(2, null, ex);
			}
		}
		try {
			return (String) ((CallSite) linkage.get()).getTarget().invokeExact(selector, key);
		} catch (Throwable t) {
			throw CallSiteLinkage.pass(t);
		}
	}
	private static String textSite2(int selector, long key) {
		CallSiteLinkage linkage = CallSiteLinkage.cells.get(3);
		if (linkage == null) {
			try {
				linkage = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(),
						MethodHandles.lookup(), "", textType()), null);
			} catch (LinkageError ex) {
				linkage = CallSiteLinkage.keep(3, null, ex);
			}
		}
		try {
			return (String) ((CallSite) linkage.get()).getTarget().invokeExact(selector, key);
		} catch (Throwable t) {
			throw CallSiteLinkage.pass(t);
		}
	}
	private static String textSite3(int selector, long key) {
		CallSiteLinkage linkage = CallSiteLinkage.cells.get(4);
		if (linkage == null) {
			try {
				linkage = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(),
						MethodHandles.lookup(), "", textType()), null);
			} catch (LinkageError ex) {
				linkage = CallSiteLinkage.keep(4, null, ex);
			}
		}
		try {
			return (String) ((CallSite) linkage.get()).getTarget().invokeExact(selector, key);
		} catch (Throwable t) {
			throw CallSiteLinkage.pass(t);
		}
	}
	/**
	 * Cells 5 and 6 provide the two texts around the id in createPacket's error.
	 */
	private static String textSite4(int selector, long key) {
		CallSiteLinkage linkage = CallSiteLinkage.cells.get(5);
		if (linkage == null) {
			try {
				linkage = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(),
						MethodHandles.lookup(), "", textType()), null);
			} catch (LinkageError ex) {
				linkage = CallSiteLinkage.keep(5, null, ex);
			}
		}
		try {
			return (String) ((CallSite) linkage.get()).getTarget().invokeExact(selector, key);
		} catch (Throwable t) {
			throw CallSiteLinkage.pass(t);
		}
	}
	private static String textSite5(int selector, long key) {
		CallSiteLinkage linkage = CallSiteLinkage.cells.get(6);
		if (linkage == null) {
			try {
				linkage = CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle(),
						MethodHandles.lookup(), "", textType()), null);
			} catch (LinkageError ex) {
				linkage = CallSiteLinkage.keep(6, null, ex);
			}
		}
		try {
			return (String) ((CallSite) linkage.get()).getTarget().invokeExact(selector, key);
		} catch (Throwable t) {
			throw CallSiteLinkage.pass(t);
		}
	}
	/**
	 * Cells 7 and 8 provide the two texts around the class in getPacketId's error.
	 */
	private static String textSite6(int selector, long key) {
		CallSiteLinkage linkage = CallSiteLinkage.cells.get(7);
		if (linkage == null) {
			try {
				linkage = CallSiteLinkage.keep(7, CallSiteLinkage.site(bootstrapHandle(),
						MethodHandles.lookup(), "", textType()), null);
			} catch (LinkageError ex) {
				linkage = CallSiteLinkage.keep(7, null, ex);
			}
		}
		try {
			return (String) ((CallSite) linkage.get()).getTarget().invokeExact(selector, key);
		} catch (Throwable t) {
			throw CallSiteLinkage.pass(t);
		}
	}
	private static String textSite7(int selector, long key) {
		CallSiteLinkage linkage = CallSiteLinkage.cells.get(8);
		if (linkage == null) {
			try {
				linkage = CallSiteLinkage.keep(8, CallSiteLinkage.site(bootstrapHandle(),
						MethodHandles.lookup(), "", textType()), null);
			} catch (LinkageError ex) {
				linkage = CallSiteLinkage.keep(8, null, ex);
			}
		}
		try {
			return (String) ((CallSite) linkage.get()).getTarget().invokeExact(selector, key);
		} catch (Throwable t) {
			throw CallSiteLinkage.pass(t);
		}
	}
	private static String textSite8(int selector, long key) {
		CallSiteLinkage linkage = CallSiteLinkage.cells.get(9);
		if (linkage == null) {
			try {
				linkage = CallSiteLinkage.keep(9, CallSiteLinkage.site(bootstrapHandle(),
						MethodHandles.lookup(), "", textType()), null);
			} catch (LinkageError ex) {
				linkage = CallSiteLinkage.keep(9, null, ex);
			}
		}
		try {
			return (String) ((CallSite) linkage.get()).getTarget().invokeExact(selector, key);
		} catch (Throwable t) {
			throw CallSiteLinkage.pass(t);
		}
	}
	private static String textSite9(int selector, long key) {
		CallSiteLinkage linkage = CallSiteLinkage.cells.get(10);
		if (linkage == null) {
			try {
				linkage = CallSiteLinkage.keep(10, CallSiteLinkage.site(bootstrapHandle(),
						MethodHandles.lookup(), "", textType()), null);
			} catch (LinkageError ex) {
				linkage = CallSiteLinkage.keep(10, null, ex);
			}
		}
		try {
			return (String) ((CallSite) linkage.get()).getTarget().invokeExact(selector, key);
		} catch (Throwable t) {
			throw CallSiteLinkage.pass(t);
		}
	}

	/**
	 * Holds either a linked value or the LinkageError that stopped linking; each cell of cells is
	 * set at most once.
	 */
	private static final class CallSiteLinkage {
		/**
		 * Eleven cells: 0 and 2 to 10 for the ten text sites, 1 for the bootstrap handle.
		 */
		static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(11);

		final Object value;
		final LinkageError error;

		CallSiteLinkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
			// compareAndSet stores only into an empty cell, so if two threads link the same cell
			// at once the first store wins and both return that stored object.
			cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
			return cells.get(cell);
		}

		Object get() {
			if (error != null) {
				// A cached failure is rethrown on every call, so one failed link keeps that site
				// failing for the life of the class.
				throw error;
			}
			return value;
		}

		/**
		 * Calls the bootstrap with lookup, name and type, and accepts only a CallSite whose target
		 * type equals arguments[2]. Errors pass through untouched; any other throwable is wrapped
		 * in BootstrapMethodError.
		 */
		static Object site(MethodHandle bootstrap, Object... arguments) {
			try {
				Object made = bootstrap.invokeWithArguments(arguments);
				if (!(made instanceof CallSite)) {
					throw new ClassCastException();
				}
				if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
					throw new WrongMethodTypeException();
				}
				return made;
			} catch (Error e) {
				throw e;
			} catch (Throwable exc) {
				throw new BootstrapMethodError(exc);
			}
		}

		/**
		 * Requires a bootstrap with at least two parameters and Lookup first, calls it, and passes
		 * the result through an identity handle for the Class in arguments[2], which casts or
		 * unboxes the value to that type.
		 */
		static Object constant(MethodHandle bootstrap, Object... arguments) {
			try {
				if (bootstrap.type().parameterCount() < 2
						|| bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
			} catch (Error e) {
				throw e;
			} catch (Throwable exc) {
				throw new BootstrapMethodError(exc);
			}
		}

		/**
		 * Maps a reflective failure to the LinkageError of the same kind: IllegalAccessError,
		 * NoSuchMethodError or NoSuchFieldError, and IncompatibleClassChangeError for any other
		 * kind, unless its cause already is a LinkageError.
		 */
		static LinkageError failure(ReflectiveOperationException thrown) {
			if (thrown.getCause() instanceof LinkageError) {
				return (LinkageError) thrown.getCause();
			}
			LinkageError ex = new IncompatibleClassChangeError(thrown.getMessage());
			if (thrown instanceof IllegalAccessException) {
				ex = new IllegalAccessError(thrown.getMessage());
			}
			if (thrown instanceof NoSuchMethodException) {
				ex = new NoSuchMethodError(thrown.getMessage());
			}
			if (thrown instanceof NoSuchFieldException) {
				ex = new NoSuchFieldError(thrown.getMessage());
			}
			// The new error's cause is the original's cause when there is one, otherwise the
			// original exception itself.
			ex.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
			return ex;
		}

		@SuppressWarnings("unchecked")
		static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
			// The same unchecked rethrow as rethrow, kept inside this class so textSiteN can pass
			// on whatever the target threw, checked exceptions from a included.
			throw (T) thrown;
		}
	}

}
