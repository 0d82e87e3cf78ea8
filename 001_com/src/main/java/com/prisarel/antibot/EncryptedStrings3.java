/*
 * Holds three encrypted messages and produces random integers and random strings. The static
 * initializer sizes the arrays, fills the encrypted slots through initStrings and then creates
 * both random sources. Each error message in randomInRange comes from a call site that is linked
 * lazily. The call site is bound through the bootstrap method c to method a, which decrypts one
 * slot with a key derived from its long argument and caches the plain text by slot id.
 * CallSiteCache stores each linked call site, or the linkage error it produced, so every later
 * call reuses the first outcome.
 */
package com.prisarel.antibot;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class EncryptedStrings3 {

    private static final Random random;

    private static final SecureRandom secureRandom;

    private static String[] decryptedCache;

    private static String[] encryptedStrings;

    private static int zero = 0;

    private static long cipherSeed;

    private static int equalBoundsId;
    private static long equalBoundsKey;
    private static int negativeMinId;
    private static long negativeMinKey;
    private static long negativeMinKeyMask;
    private static int nonPositiveMaxId;
    private static long nonPositiveMaxKey;
    private static long nonPositiveMaxKeyMask;
    private static int cacheSize;
    private static int encryptedCount;

    /**
     * Returns a string of i characters picked at random from the table's encryptedStrings text,
     * because randomStringFrom treats its second argument as a length and not as a slot id.
     */
    public static String decryptIndexed(StringTable2 stringTable, int i) {
        return randomStringFrom(stringTable.encryptedStrings, i);
    }

    private static void initStrings() {
        cipherSeed = 8890904998727498716L;
        byte keyBytes = 8;
        byte[] algBytes = new byte[] { (byte) 68, (byte) 69, (byte) 83 };
        byte[] metBytes = new byte[] { (byte) 68, (byte) 69, (byte) 83, (byte) 47, (byte) 67, (byte) 66, (byte) 67, (byte) 47, (byte) 80, (byte) 75, (byte) 67, (byte) 83, (byte) 53, (byte) 80, (byte) 97, (byte) 100, (byte) 100, (byte) 105, (byte) 110, (byte) 103 };
        byte[] ivBytes = new byte[] { (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0 };
        // Derives the 64-bit key by XOR of the seed with the same constant that method a uses.
        long key = cipherSeed ^ 0x1dde4f76c8278231L;
        try {
            Cipher cipher = Cipher.getInstance(new String(metBytes, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(algBytes, StandardCharsets.UTF_8));
            byte[] decodedKey = new byte[keyBytes];
            decodedKey[0] = (byte) (key >>> 56);
            for (int i=1; i < keyBytes; i++) {
                decodedKey[i] = (byte) (key << i * 8 >>> 56);
            }
            IvParameterSpec iv = new javax.crypto.spec.IvParameterSpec(ivBytes);
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(decodedKey)), iv);
            // Only the first branch is ever taken
            int index = 0;
            switch (index) {
                case 1:
                    String[] encryptedStrings = EncryptedStrings3.encryptedStrings;
                    int index2;
                    index2 = 0;
                    encryptedStrings[index2] = ErrorText.decode("\u0111\u0117\u0109\u00d5\u00ce\u0115\u00f0\u0109\u00f4\u010c\u00fc\u00eb\u00f8\u0112\u0113\u0124\u00f8\u00e0\u00f9\u00fa\u00f6\u0119\u00ed\u0127\u012c\u0132\u011b\u00ec\u0126\u012e\u0133\u00f4\u012d\u0117\u010d\u00fb\u010f\u010c\u011b\u0129\u012f\u00fe\u0118\u0131\u00fb\u012e\u011e\u0126\u0120\u0117\u010a\u0133\u0149\u013b\u0112\u0113", (byte) 16, 66);
                    String[] encryptedStrings2 = EncryptedStrings3.encryptedStrings;
                    int index3;
                    index3 = 1;
                    encryptedStrings2[index3] = ErrorText.unmask("\u00ec\u0106\u00f5\u0118\u010f\u00db\u0111\u0108\u00eb\u00ed\u00d4\u00f7\u011d\u0101\u011f\u0119\u011f\u00f3\u00e7\u012b\u00e7\u011b\u0102\u0110\u010c\u012f\u010b\u012a\u0103\u0116\u00f5\u00ee\u012e\u0105\u0135\u0135\u010c\u0119\u0114\u012b\u013c\u011f\u0138\u0110\u0131\u0122\u0143\u0142\u0105\u0133\u013f\u014c\u012b\u013b\u0112\u0113", (byte) 16, 65);
                    String[] encryptedStrings3 = EncryptedStrings3.encryptedStrings;
                    int index4;
                    index4 = 2;
                    encryptedStrings3[index4] = MessageBundleEight.decode("\u0542\u0544\u0523\u0507\u0547\u0501\u0503\u0522\u054b\u0537\u0505\u052e\u0521\u053d\u054e\u0520\u0521\u054f\u0517\u0542\u052b\u0530\u0545\u0559\u054a\u055a\u0534\u052e\u051d\u054e\u055b\u0556\u0520\u0556\u0524\u053e\u0549\u055a\u055c\u0559\u054a\u0547\u0537\u0534", (byte) 16, 70);
                    break;

                case 2:
                    String[] encryptedStrings4 = EncryptedStrings3.encryptedStrings;
                    int index5;
                    index5 = 0;
                    encryptedStrings4[index5] = MessageBundleFour.decode("\u0453\u042c\u042d\u041b\u043e\u0434\u0459\u045f\u0463\u0455\u0449\u0446\u045e\u0456\u0458\u045e\u0424\u0438\u046e\u0459\u0465\u044b\u0438\u0439", (byte) 16, 67);
                    break;

                // Fills slots 0, 1 and 2, which matches encryptedCount of 3; a branch that filled
                // fewer slots would leave a null for Base64 decoding in a.
                case 0:
                    String[] encryptedStrings5 = EncryptedStrings3.encryptedStrings;
                    int index6;
                    index6 = 0;
                    encryptedStrings5[index6] = CaptionText.decode("\u053e\u0544\u0536\u0502\u04fb\u0542\u051d\u0536\u0521\u0539\u0529\u0518\u0525\u053f\u0540\u0551\u0525\u050d\u0526\u0527\u0523\u0546\u051a\u0554\u0559\u055f\u0548\u0519\u0553\u055b\u0560\u0521\u0545\u0562\u0522\u0552\u054a\u053f\u0561\u056a\u052a\u055f\u055d\u0534", (byte) 16, 69);
                    String[] encryptedStrings6 = EncryptedStrings3.encryptedStrings;
                    int index7;
                    index7 = 1;
                    encryptedStrings6[index7] = DescriptorStrings.decode("\u00ec\u0106\u00f5\u0118\u010f\u00db\u0111\u0108\u00eb\u00ed\u00d4\u00f7\u011d\u0101\u011f\u0119\u011f\u00f3\u00e7\u012b\u00e7\u011b\u0102\u0110\u010c\u012f\u010b\u012a\u0103\u0116\u00f5\u00ee\u010a\u00f6\u00f1\u0114\u010e\u00f9\u010f\u012f\u0139\u0130\u00fd\u0107", (byte) 16, 66);
                    String[] encryptedStrings7 = EncryptedStrings3.encryptedStrings;
                    int index8;
                    index8 = 2;
                    encryptedStrings7[index8] = CaptionText.decode("\u0542\u0544\u0523\u0507\u0547\u0501\u0503\u0522\u054b\u0537\u0505\u052e\u0521\u053d\u054e\u0520\u0521\u054f\u0517\u0542\u052b\u0530\u0545\u0559\u054a\u055a\u0534\u052e\u051d\u054e\u055b\u0556\u0536\u052f\u053e\u0565\u0560\u053e\u0525\u0555\u055e\u052a\u0565\u0534", (byte) 16, 69);
                    break;

                case 4:
                    String[] encryptedStrings8 = EncryptedStrings3.encryptedStrings;
                    int index9;
                    index9 = 0;
                    encryptedStrings8[index9] = EncodedTextJ.decode("\u00d8\u00cb\u00fa\u0108\u00d6\u00dc\u00dc\u00e9\u00ff\u0102\u00fb\u0113\u00e4\u00fa\u00f1\u00dd\u0101\u00f7\u011f\u0123\u0105\u011b\u00f2\u00f3", (byte) 16, 65);
                    break;

                default:
                    break;
            }
        } catch (Throwable t) {
            // Throws the original throwable unchanged, checked or not, instead of wrapping it; the
            // JVM then reports the failure as an initialization error of this class.
            throw rethrow(t);
        }
    }

    static {
        // The ids are slot indexes into both arrays and must stay below cacheSize and
        // encryptedCount. The keys are built with Long.reverse, and the masks are XORed in by
        // randomInRange.
        equalBoundsId = 0;
        equalBoundsKey = Long.reverse(8925473799905429214L);
        negativeMinId = 1;
        negativeMinKey = Long.reverse(4313787781478041310L);
        negativeMinKeyMask = 2L;
        nonPositiveMaxId = 2;
        nonPositiveMaxKey = Long.reverse(4313787781478041310L);
        nonPositiveMaxKeyMask = 2L;
        cacheSize = 3;
        encryptedCount = 3;
        // The arrays must exist before initStrings runs, because it writes into encryptedStrings.
        decryptedCache = new String[cacheSize];
        encryptedStrings = new String[encryptedCount];
        initStrings();
        random = new Random();
        secureRandom = new SecureRandom();
    }

    /**
     * keyId is used as the output length, not as a slot id. For example, ("ab", 3) may give "bab".
     */
    public static String randomStringFrom(String input, int keyId) {
        return randomString(input.toCharArray(), keyId);
    }

    // Bootstrap method: binds a call site to the static method named "a" of this class
    private static Object c(MethodHandles.Lookup caller, String name, MethodType type) {
        try {
            MethodHandle target = caller.findStatic(EncryptedStrings3.class, new String(new byte[] { (byte) 97 }, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(CaptionText.decodeDescriptor("\u0129\u014b\u014d\u012d\u0151\u0170\u0168\u017e\u016a\u0139\u0177\u016d\u017b\u0175\u013e\u0163\u0185\u0184\u017c\u0182\u017c\u0151", (byte) 65, 65), EncryptedStrings3.class.getClassLoader())).asType(type);
            return new MutableCallSite(target);
        } catch (Exception e) {
            throw new RuntimeException(CipherMessages.decode("\u04db\u04e8\u04e7\u04aa\u04ea\u04e6\u04e1\u04ea\u04f5\u04e4\u04b1\u04e4\u04f2\u04f9\u04ef\u04e9\u04f7\u04fd\u04b9\u084b\u0841\u0848\u084e\u0855\u0842\u0856\u085a\u0848\u0857\u0846\u085f\u0856\u083e\u04d3", (byte) 65, 68) + name + EncodedTextP.decode("\u013b", (byte) 65, 65) + type.toString(), e);
        }
    }

    /**
     * The checks run in order, and the first match wins. (0,0) fails the equality check, (-1,5)
     * the negative check, and (3,0) the non-positive max check. After the swap, (5,2) becomes min
     * 2 and max 5 and returns 2 + nextBounded(3), a value from 2 to 4 with the upper bound
     * excluded. Because both bounds are then non-negative, max - min cannot overflow.
     */
    public static int randomInRange(int min, int max) {
        if (min == max) {
            throw new IllegalArgumentException(callSite0(equalBoundsId, equalBoundsKey));
        } else if (min < 0) {
            // XORing with the mask 2 cancels the XOR with 2 inside a, so a derives its key from
            // negativeMinKey itself. For equalBoundsKey, a applies that XOR only once.
            throw new IllegalArgumentException(callSite1(negativeMinId, negativeMinKey ^ negativeMinKeyMask));
        } else if (max <= 0) {
            throw new IllegalArgumentException(callSite2(nonPositiveMaxId, nonPositiveMaxKey ^ nonPositiveMaxKeyMask));
        } else {
            if (min > max) {
                int temp = max;
                max = min;
                min = temp;
            }
            return min + nextBounded(max - min);
        }
    }

    public static Random getRandom() {
        return random;
    }

    /**
     * A bound of 0 returns the zero field instead of calling Random.nextInt, which would throw. A
     * negative bound still throws IllegalArgumentException from nextInt. randomInRange only passes
     * positive bounds.
     */
    public static int nextBounded(int bound) {
        if (bound == 0) {
            return zero;
        }
        return random.nextInt(bound);
    }

    /**
     * Draws each character on its own from secureRandom, so characters can repeat. A length of
     * zero or less gives an empty string. An empty input with a positive length makes nextInt(0)
     * throw IllegalArgumentException.
     */
    public static String randomString(char[] input, int length) {
        StringBuilder sb = new StringBuilder();
        for (int i=0; i < length; i++) {
            sb.append(input[secureRandom.nextInt(input.length)]);
        }
        return sb.toString();
    }

    // Keeps its short name: the bootstrap method c resolves it by name
    private static String a(int keyId, long longIndex) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        byte keyBytes = 8;
        byte[] algBytes = new byte[] { (byte) 68, (byte) 69, (byte) 83 };
        byte[] cipInstanceBytes = new byte[] { (byte) 68, (byte) 69, (byte) 83, (byte) 47, (byte) 67, (byte) 66, (byte) 67, (byte) 47, (byte) 80, (byte) 75, (byte) 67, (byte) 83, (byte) 53, (byte) 80, (byte) 97, (byte) 100, (byte) 100, (byte) 105, (byte) 110, (byte) 103 };
        byte[] ivBytes = new byte[] { (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0 };
        long key = (longIndex ^ 2) ^ 0x1dde4f76c8278231L;
        if (decryptedCache[keyId] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(cipInstanceBytes, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(algBytes, StandardCharsets.UTF_8));
            } catch (Exception ex) {
                throw new RuntimeException(FooterText.decode("\u0120\u012d\u012c\u00ef\u012f\u012b\u0126\u012f\u013a\u0129\u00f6\u0129\u0137\u013e\u0134\u012e\u013c\u0142\u00fe\u0490\u0486\u048d\u0493\u049a\u0487\u049b\u049f\u048d\u049c\u048b\u04a4\u049b\u0483", (byte) 31, 66));
            }
            byte[] decodedKey = new byte[keyBytes];
            // Splits the key into bytes from most significant to least significant. For example,
            // 0x0102030405060708 gives {1,2,3,4,5,6,7,8}, which is the 8-byte form DESKeySpec
            // needs.
            decodedKey[0] = (byte) (key >>> 56);
            for (int i=1; i < keyBytes; i++) {
                decodedKey[i] = (byte) (key << i * 8 >>> 56);
            }
            IvParameterSpec iv = new javax.crypto.spec.IvParameterSpec(ivBytes);
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(decodedKey)), iv);
            // If the Base64 text is malformed, Base64 decoding throws IllegalArgumentException. If
            // the key is wrong, doFinal throws BadPaddingException and nothing is cached.
            decryptedCache[keyId] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[keyId])), StandardCharsets.UTF_8);
        }
        return decryptedCache[keyId];
    }

    /**
     * Type erasure turns the cast into a no-op, so t is thrown as it is without a throws clause.
     * The RuntimeException return type lets callers write throw rethrow(t) to end a branch.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    /**
     * Links cell 0 on the first call and then reuses it. A LinkageError is stored, so every later
     * call throws that same error instead of retrying. invokeExact needs exactly (int,long)String,
     * which is why the result is cast to String and the arguments keep their declared types.
     */
    private static String callSite0(int id, long key) {
	CallSiteCache linked = CallSiteCache.cells.get(0);
	if (linked == null) {
		try {
			linked = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", callSiteType()), null);
		} catch (LinkageError error) {
			linked = CallSiteCache.keep(0, null, error);
		}
	}

	try {
		return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
	} catch (Throwable thrown) {
		throw CallSiteCache.pass(thrown);
	}
}

/**
 * Cell 1 holds the handle to c, which all three call-site methods share. A failed lookup is stored
 * as a LinkageError and rethrown by get on each call.
 */
private static MethodHandle bootstrapHandle() {
	CallSiteCache linked = CallSiteCache.cells.get(1);
	if (linked == null) {
		try {
			linked = CallSiteCache.keep(
				1, MethodHandles.lookup().findStatic(EncryptedStrings3.class, "c", bootstrapType()), null
			);
		} catch (ReflectiveOperationException error) {
			linked = CallSiteCache.keep(1, null, CallSiteCache.failure(error));
		} catch (LinkageError error) {
			linked = CallSiteCache.keep(1, null, error);
		}
	}

	return (MethodHandle)linked.get();
}

/**
 * Matches the parameters of c (Lookup, String, MethodType) with an Object return. findStatic would
 * fail with a different return type.
 */
private static MethodType bootstrapType() {
	Class<?> lookupClass = MethodHandles.Lookup.class;
	Class<?> nameClass = String.class;
	Class<?> typeClass = MethodType.class;
	Class<?>[] parameters = new Class<?>[]{lookupClass, nameClass, typeClass};
	return MethodType.methodType(Object.class, parameters);
}

/**
 * This type goes to the bootstrap and must also match the invokeExact calls in callSite0,
 * callSite1 and callSite2.
 */
private static MethodType callSiteType() {
	Class<?> idClass = Integer.TYPE;
	Class<?> keyClass = Long.TYPE;
	Class<?>[] parameters = new Class<?>[]{idClass, keyClass};
	return MethodType.methodType(String.class, parameters);
}

/**
 * Same scheme as callSite0, using cell 2 and its own name string.
 */
private static String callSite1(int id, long key) {
	CallSiteCache linked = CallSiteCache.cells.get(2);
	if (linked == null) {
		try {
			linked = CallSiteCache.keep(2, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", callSiteType()), null);
		} catch (LinkageError error) {
			linked = CallSiteCache.keep(2, null, error);
		}
	}

	try {
		return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
	} catch (Throwable thrown) {
		throw CallSiteCache.pass(thrown);
	}
}

/**
 * Same scheme as callSite0, using cell 3.
 */
private static String callSite2(int id, long key) {
	CallSiteCache linked = CallSiteCache.cells.get(3);
	if (linked == null) {
		try {
			linked = CallSiteCache.keep(3, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", callSiteType()), null);
		} catch (LinkageError error) {
			linked = CallSiteCache.keep(3, null, error);
		}
	}

	try {
		return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
	} catch (Throwable thrown) {
		throw CallSiteCache.pass(thrown);
	}
}

/**
 * Cells 0, 2 and 3 hold call sites and cell 1 holds the bootstrap handle. Each cell is written
 * once and keeps either a value or an error.
 */
private static final class CallSiteCache {
	static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(4);
	final Object value;
	final LinkageError error;

	CallSiteCache(Object value, LinkageError error) {
		this.value = value;
		this.error = error;
	}

	/**
	 * compareAndSet keeps the first entry stored. A thread that loses the race gets the winner's
	 * entry, so all threads see the same call site or the same error.
	 */
	static CallSiteCache keep(int cell, Object value, LinkageError error) {
		cells.compareAndSet(cell, null, new CallSiteCache(value, error));
		return cells.get(cell);
	}

	/**
	 * The error, when present, takes precedence and is thrown on every call.
	 */
	Object get() {
		if (this.error != null) {
			throw this.error;
		} else {
			return this.value;
		}
	}

	/**
	 * arguments are (lookup, name, type), so arguments[2] is the requested type. The result must
	 * be a CallSite whose target has exactly that type. Errors pass through unchanged, and any
	 * other throwable becomes a BootstrapMethodError.
	 */
	static Object site(MethodHandle bootstrap, Object... arguments) {
		try {
			Object made = bootstrap.invokeWithArguments(arguments);
			if (!(made instanceof CallSite)) {
				throw new ClassCastException();
			} else if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
				throw new WrongMethodTypeException();
			} else {
				return made;
			}
		} catch (Error error) {
			throw error;
		} catch (Throwable thrown) {
			throw new BootstrapMethodError(thrown);
		}
	}

	/**
	 * Accepts only a bootstrap with at least two parameters whose first is Lookup. The bootstrap
	 * result goes through an identity handle of the class in arguments[2], which checks it against
	 * that class.
	 */
	static Object constant(MethodHandle bootstrap, Object... arguments) {
		try {
			if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
				return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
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
	 * A LinkageError cause is returned as it is. Otherwise the error type depends on the
	 * exception: IllegalAccessError, NoSuchMethodError or NoSuchFieldError, with
	 * IncompatibleClassChangeError as the fallback. The cause is the exception's own cause, or the
	 * exception itself when it has none.
	 */
	static LinkageError failure(ReflectiveOperationException thrown) {
		if (thrown.getCause() instanceof LinkageError) {
			return (LinkageError)thrown.getCause();
		} else {
			LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
			if (thrown instanceof IllegalAccessException) {
				error = new IllegalAccessError(thrown.getMessage());
			}

			if (thrown instanceof NoSuchMethodException) {
				error = new NoSuchMethodError(thrown.getMessage());
			}

			if (thrown instanceof NoSuchFieldException) {
				error = new NoSuchFieldError(thrown.getMessage());
			}

			error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
			return error;
		}
	}

	/**
	 * Works like rethrow: it throws the throwable unchanged so checked exceptions from invokeExact
	 * leave without wrapping.
	 */
	static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
}
