package com.prisarel.antibot;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.regex.Pattern;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class TextDecoder {

	private static int zeroAq;
	private static int indexAk;
	private static int startAs;
	private static int startBb;
	public static char separatorChar;

	public static String applyPrefixRule(String text) {
		char sep = (char) Sanitizer.dotSeparator;
		char newSep = (char) Sanitizer.dotReplacement;
		boolean upper = Sanitizer.dotUpperFlag != 0;
		boolean lower = Sanitizer.dotLowerFlag != 0;
		return Sanitizer.replaceCharCase(text, sep, newSep, upper, lower);
	}

	public static String replaceAllMatches(String text) {
		return text == null || text.isEmpty() ? text : Sanitizer.stripPattern.matcher(text).replaceAll(linkedDecrypt0(Sanitizer.replacementSeed, Sanitizer.xorKeyPart19 ^ Sanitizer.xorKeyPart14));
	}

	public static String applySuffixRule(String text) {
		char sep = (char) Sanitizer.pipeSeparator;
		char newSep = (char) Sanitizer.pipeReplacement;
		boolean upper = Sanitizer.pipeUpperFlag != 0;
		boolean lower = Sanitizer.pipeLowerFlag != 0;
		return Sanitizer.replaceCharCase(text, sep, newSep, upper, lower);
	}

	private static String decryptEntry(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
		seed = (seed ^ 0xb608fecfd0f9d942L) ^ 0x13L;
		if (Sanitizer.decodedCache[index] == null) {
			Cipher cipher;
			SecretKeyFactory keyFactory;
			try {
				cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
				keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
			} catch (Exception e) {
				throw new RuntimeException(StringDecoder10.decode("", (byte) 84, 70));
			}
			byte[] keyBytes = new byte[8];
			keyBytes[0] = (byte) (seed >>> 56);
			for (int i = 1; i < 8; i++) {
				keyBytes[i] = (byte) (seed << (i * 8) >>> 56);
			}
			cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
			Sanitizer.decodedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(Sanitizer.encodedTexts[index])), StandardCharsets.UTF_8);
		}
		return Sanitizer.decodedCache[index];
	}

	public static String capitalizeFirstWord(String text) {
		if (text == null || text.isEmpty()) {
			return text;
		}
		char[] chars = text.toCharArray();
		for (int i = Sanitizer.loopStartIndex; i < chars.length; ++i) {
			switch (chars[i]) {
				case ' ': {
					continue;
				}
				case '#': {
					if (chars.length < i + Sanitizer.hashStartOffset + Sanitizer.hashLengthMargin) break;
					for (int j = i + Sanitizer.hashScanOffset; j < i + Sanitizer.hashStartOffset; ++j) {
						if (linkedDecrypt1(Sanitizer.configInt1, Sanitizer.xorKeyPart7 ^ Sanitizer.xorKeyPart11).indexOf(chars[j]) != Sanitizer.configInt4) continue;
						chars[j] = Character.toUpperCase(chars[j]);
						return new String(chars);
					}
					i += 6;
					break;
				}
				case '&': 
				case '\u00a7': {
					if (chars.length < i + Sanitizer.ampersandMinLength) break;
					char next = chars[i + Sanitizer.ampersandOffset];
					if (next == Sanitizer.ampersandSkipChar) break;
					if (linkedDecrypt2(Sanitizer.configInt3 & Sanitizer.configInt2, Sanitizer.xorKeyPart5).indexOf(next) > Sanitizer.configInt7) {
						++i;
						break;
					}
					chars[i + Sanitizer.ampersandTargetOffset] = Character.toUpperCase(next);
					return new String(chars);
				}
				default: {
					chars[i] = Character.toUpperCase(chars[i]);
					return new String(chars);
				}
			}
		}
		return new String(chars);
	}

	private static String replaceSequence(String text, char from, char to, boolean checkNext, boolean checkQuoted) {
		if (text == null || text.isEmpty()) {
			return text;
		}
		char[] chars = text.toCharArray();
		block0: for (int i = Sanitizer.loopStartIndexAlt; i < chars.length - Sanitizer.trailingSkip; ++i) {
			if (chars[i] != from) continue;
			char next = chars[i + Sanitizer.quoteOffset];
			if (checkQuoted && next == Sanitizer.quoteChar && chars.length > i + Sanitizer.configInt34) {
				for (int j = i + Sanitizer.configInt19; j <= i + Sanitizer.quoteScanEnd; ++j) {
					if (linkedDecrypt3(Sanitizer.maskAu & Sanitizer.configInt10, Sanitizer.xorKeyPart13).indexOf(chars[j]) != Sanitizer.configInt15) continue;
					continue block0;
				}
				chars[i] = to;
				i += 7;
				continue;
			}
			if (!checkNext || linkedDecrypt4(Sanitizer.configInt23, Sanitizer.xorKeyPart15).indexOf(next) <= Sanitizer.configInt26) continue;
			chars[i] = to;
			++i;
			chars[i] = Character.toLowerCase(chars[i]);
		}
		return new String(chars);
	}

	public static String applyInfixRule(String text) {
		char sep = (char) Sanitizer.spaceSeparator;
		char newSep = (char) Sanitizer.spaceReplacement;
		boolean upper = Sanitizer.spaceUpperFlag != 0;
		boolean lower = Sanitizer.spaceLowerFlag != 0;
		return Sanitizer.replaceCharCase(text, sep, newSep, upper, lower);
	}

	public static String replaceAllMatchesAlt(String text) {
		return text == null || text.isEmpty() ? text : Sanitizer.secondaryPattern.matcher(text).replaceAll(linkedDecrypt5(Sanitizer.configInt12, Sanitizer.xorKeyPart1 ^ Sanitizer.xorKeyPart12));
	}

	/*
	 * Links this call site through the bootstrap handle on first use and caches
	 * the call site, or the linkage error, in its slot; each call then invokes
	 * the call site's target.
	 */
	private static String linkedDecrypt0(int slot, long seed) {
		int site = 0;
		LinkageCell target = LinkageCell.cache.get(site);
		if (target == null) {
			try {
			MethodHandle bootstrap = resolveDecryptHandle();
			target = LinkageCell.store(site, LinkageCell.createCallSite(bootstrap, MethodHandles.lookup(), "", decryptType()), null);
			} catch (LinkageError failure) {
				target = LinkageCell.store(site, null, failure);
			}

		}
		try {
			return (String) ((CallSite) target.get()).getTarget().invokeExact(slot, seed);
		} catch (Throwable failure) {
			throw LinkageCell.rethrow(failure);
		}
	}

	private static MethodHandle resolveDecryptHandle() {
		int site = 1;
		LinkageCell target = LinkageCell.cache.get(site);
		if (target == null) {
			try {
				MethodHandle handle = MethodHandles.lookup().findStatic(TextDecoder.class, "", bootstrapType());
				target = LinkageCell.store(site, handle, null);
			} catch (ReflectiveOperationException error) {
				target = LinkageCell.store(site, null, LinkageCell.toLinkageError(error));
			} catch (LinkageError error) {
				target = LinkageCell.store(site, null, error);
			}
		}
		return (MethodHandle) target.get();
	}

	/*
	 * Bootstrap descriptor shared by every call site.
	 */
	private static MethodType bootstrapType() {
		return MethodType.methodType(Object.class, new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class});
	}

	// Type of the linked call sites: (int, long) -> String.
	private static MethodType decryptType() {
		return MethodType.methodType(String.class, new Class<?>[]{int.class, long.class});
	}

	/*
	 * Links this call site through the bootstrap handle on first use and caches
	 * the call site, or the linkage error, in its slot; each call then invokes
	 * the call site's target.
	 */
	private static String linkedDecrypt1(int slot, long seed) {
		int site = 2;
		LinkageCell target = LinkageCell.cache.get(site);
		if (target == null) {
			try {
			MethodHandle bootstrap = resolveDecryptHandle();
			target = LinkageCell.store(site, LinkageCell.createCallSite(bootstrap, MethodHandles.lookup(), "", decryptType()), null);
			} catch (LinkageError failure) {
				target = LinkageCell.store(site, null, failure);
			}

		}
		try {
			return (String) ((CallSite) target.get()).getTarget().invokeExact(slot, seed);
		} catch (Throwable failure) {
			throw LinkageCell.rethrow(failure);
		}
	}

	/*
	 * Links this call site through the bootstrap handle on first use and caches
	 * the call site, or the linkage error, in its slot; each call then invokes
	 * the call site's target.
	 */
	private static String linkedDecrypt2(int slot, long seed) {
		int site = 3;
		LinkageCell target = LinkageCell.cache.get(site);
		if (target == null) {
			try {
			MethodHandle bootstrap = resolveDecryptHandle();
			target = LinkageCell.store(site, LinkageCell.createCallSite(bootstrap, MethodHandles.lookup(), "", decryptType()), null);
			} catch (LinkageError failure) {
				target = LinkageCell.store(site, null, failure);
			}

		}
		try {
			return (String) ((CallSite) target.get()).getTarget().invokeExact(slot, seed);
		} catch (Throwable failure) {
			throw LinkageCell.rethrow(failure);
		}
	}

	/*
	 * Links this call site through the bootstrap handle on first use and caches
	 * the call site, or the linkage error, in its slot; each call then invokes
	 * the call site's target.
	 */
	private static String linkedDecrypt3(int slot, long seed) {
		int site = 4;
		LinkageCell target = LinkageCell.cache.get(site);
		if (target == null) {
			try {
			MethodHandle bootstrap = resolveDecryptHandle();
			target = LinkageCell.store(site, LinkageCell.createCallSite(bootstrap, MethodHandles.lookup(), "", decryptType()), null);
			} catch (LinkageError failure) {
				target = LinkageCell.store(site, null, failure);
			}

		}
		try {
			return (String) ((CallSite) target.get()).getTarget().invokeExact(slot, seed);
		} catch (Throwable failure) {
			throw LinkageCell.rethrow(failure);
		}
	}

	/*
	 * Links this call site through the bootstrap handle on first use and caches
	 * the call site, or the linkage error, in its slot; each call then invokes
	 * the call site's target.
	 */
	private static String linkedDecrypt4(int slot, long seed) {
		int site = 5;
		LinkageCell target = LinkageCell.cache.get(site);
		if (target == null) {
			try {
			MethodHandle bootstrap = resolveDecryptHandle();
			target = LinkageCell.store(site, LinkageCell.createCallSite(bootstrap, MethodHandles.lookup(), "", decryptType()), null);
			} catch (LinkageError failure) {
				target = LinkageCell.store(site, null, failure);
			}

		}
		try {
			return (String) ((CallSite) target.get()).getTarget().invokeExact(slot, seed);
		} catch (Throwable failure) {
			throw LinkageCell.rethrow(failure);
		}
	}

	/*
	 * Links this call site through the bootstrap handle on first use and caches
	 * the call site, or the linkage error, in its slot; each call then invokes
	 * the call site's target.
	 */
	private static String linkedDecrypt5(int slot, long seed) {
		int site = 6;
		LinkageCell target = LinkageCell.cache.get(site);
		if (target == null) {
			try {
			MethodHandle bootstrap = resolveDecryptHandle();
			target = LinkageCell.store(site, LinkageCell.createCallSite(bootstrap, MethodHandles.lookup(), "", decryptType()), null);
			} catch (LinkageError failure) {
				target = LinkageCell.store(site, null, failure);
			}

		}
		try {
			return (String) ((CallSite) target.get()).getTarget().invokeExact(slot, seed);
		} catch (Throwable failure) {
			throw LinkageCell.rethrow(failure);
		}
	}

	/*
	 * Caches bootstrap-linked call sites and handles per slot, or the linkage
	 * errors raised while linking them.
	 */
	private static final class LinkageCell {
		static final AtomicReferenceArray<LinkageCell> cache = new AtomicReferenceArray<>(7);

		final Object value;
		final LinkageError error;

		LinkageCell(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static LinkageCell store(int site, Object value, LinkageError error) {
			LinkageCell target = new LinkageCell(value, error);
			cache.compareAndSet(site, null, target);
			return cache.get(site);
		}

		Object get() {
			if (error != null) {
				throw error;
			}
			return value;
		}

		/*
		 * Invokes the bootstrap method and checks that it returned a call site
		 * whose target has the requested type.
		 */
		static Object createCallSite(MethodHandle bootstrap, Object... args) {
			try {
				Object target = bootstrap.invokeWithArguments(args);
				if (!(target instanceof CallSite)) {
					throw new ClassCastException();
				}
				if (!((CallSite) target).getTarget().type().equals(args[2])) {
					throw new WrongMethodTypeException();
				}
				return target;
			} catch (Error error) {
				throw error;
			} catch (Throwable error) {
				throw new BootstrapMethodError(error);
			}
		}

		/*
		 * Accepts bootstrap methods taking a MethodHandles.Lookup first and at least
		 * two parameters, and converts their result to the requested class.
		 */
		static Object createConstant(MethodHandle bootstrap, Object... args) {
			try {
				if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
			} catch (Error error) {
				throw error;
			} catch (Throwable error) {
				throw new BootstrapMethodError(error);
			}
		}

		static LinkageError toLinkageError(ReflectiveOperationException error) {
			if (error.getCause() instanceof LinkageError) {
				return (LinkageError) error.getCause();
			}
			LinkageError result = new IncompatibleClassChangeError(error.getMessage());
			if (error instanceof IllegalAccessException) {
				result = new IllegalAccessError(error.getMessage());
			}
			if (error instanceof NoSuchMethodException) {
				result = new NoSuchMethodError(error.getMessage());
			}
			if (error instanceof NoSuchFieldException) {
				result = new NoSuchFieldError(error.getMessage());
			}
			result.initCause(error.getCause() == null ? error : error.getCause());
			return result;
		}

		@SuppressWarnings("unchecked")
		static <T extends Throwable> RuntimeException rethrow(Throwable error) throws T {
			throw (T) error;
		}
	}

	public static String prefixText;
	private static int zeroBi;
	private static int indexAj;
	private static int loopStartIndex;
	public static char secondSeparator;
	private static String[] cachedEntries;
	private static long seedAb;
	private static int indexAi;
	private static int zeroV;
	private static int indexAm;
	private static int seedL;
	private static int indexM;
	private static int patternA;
	private static long seedBh;
	private static Pattern patternC;
	private static long seedC;
	private static int zeroAx;
	private static int mask;
	private static int indexZ;
	private static int countBy;
	private static int indexBs;
	private static long seedAw;
	private static int endAt;
	private static int indexN;
	private static int trimEnd;
	private static int indexBt;
	private static int indexAr;
	private static long seedAz;
	private static int indexAh;
	private static long keyBp;
	private static long seedCb;
	private static long seedBw;
	private static long seedCd;
	private static int indexAl;
	private static int indexAf;
	private static int indexY;
	private static int flagAn;
	private static long seedBx;
	private static int indexBa;
	private static int flagR;
	private static int indexAc;
	private static int indexAd;
	private static int charT;
	private static int indexAu;
	private static int indexBm;
	private static String[] cachedEntriesB;
	private static long seedBo;
	private static int maskBv;
	private static int maskBg;
	private static long seedAa;
	private static long seedCg;
	private static int countCf;
	private static int maskAv;
	private static Pattern encryptedEntries;
	private static int indexO;
	private static int flagS;
	private static int countCa;
	private static long seedCj;
	private static long seedF;
	private static int minTailLength;
	private static int maskBj;
	private static int flagK;
	private static int countCc;
	private static int indexI;
	private static int skipBe;
	private static int maskBk;
	private static int minLengthBc;
	private static int modeQ;
	private static int indexBz;
	private static int searchChar;
	private static int paddingCharU;
	private static int indexBu;
	private static int flagW;
	private static int countCi;
	private static int matchIndex;
	private static int reservedIndex;
	private static int lookupSlot;
	private static long extraSeed;
	private static long baseSeed;

    /** A string-decoder method whose body is missing from the first commit: hands the text back unchanged. */
    public static String A(String text, int key, int mode) {
        return text;
    }

    /** A string-decoder method whose body is missing from the first commit: hands the text back unchanged. */
    public static String C(String text, int key, int mode) {
        return text;
    }

    /** A string-decoder method whose body is missing from the first commit: hands the text back unchanged. */
    public static String D(String text, int key, int mode) {
        return text;
    }

    /** A string-decoder method whose body is missing from the first commit: hands the text back unchanged. */
    public static String E(String text, int key, int mode) {
        return text;
    }

    /** A string-decoder method whose body is missing from the first commit: hands the text back unchanged. */
    public static String decode(String text, int key, int mode) {
        return text;
    }

    /** A string-decoder method whose body is missing from the first commit: hands the text back unchanged. */
    public static String decodeAlpha(String text, int key, int mode) {
        return text;
    }

    /** A string-decoder method whose body is missing from the first commit: hands the text back unchanged. */
    public static String decodeAlt(String text, int key, int mode) {
        return text;
    }

    /** A string-decoder method whose body is missing from the first commit: hands the text back unchanged. */
    public static String decodeB(String text, int key, int mode) {
        return text;
    }

    /** A string-decoder method whose body is missing from the first commit: hands the text back unchanged. */
    public static String decodeD(String text, int key, int mode) {
        return text;
    }

    /** A string-decoder method whose body is missing from the first commit: hands the text back unchanged. */
    public static String decodeDelta(String text, int key, int mode) {
        return text;
    }

    /** A string-decoder method whose body is missing from the first commit: hands the text back unchanged. */
    public static String decodeLiteral(String text, int key, int mode) {
        return text;
    }

    /** A string-decoder method whose body is missing from the first commit: hands the text back unchanged. */
    public static String decodeMessage(String text, int key, int mode) {
        return text;
    }

    /** A string-decoder method whose body is missing from the first commit: hands the text back unchanged. */
    public static String decodeString(String text, int key, int mode) {
        return text;
    }

    /** A string-decoder method whose body is missing from the first commit: hands the text back unchanged. */
    public static String decodeZeta(String text, int key, int mode) {
        return text;
    }

    /** A string-decoder method whose body is missing from the first commit: hands the text back unchanged. */
    public static String decrypt(String text, int key, int mode) {
        return text;
    }

    /** A string-decoder method whose body is missing from the first commit: hands the text back unchanged. */
    public static String resolve(String text, int key, int mode) {
        return text;
    }

    /** A string-decoder method whose body is missing from the first commit: hands the text back unchanged. */
    public static String restore(String text, int key, int mode) {
        return text;
    }

    /** A string-decoder method whose body is missing from the first commit: hands the text back unchanged. */
    public static String reveal(String text, int key, int mode) {
        return text;
    }

    /** A string-decoder method whose body is missing from the first commit: hands the text back unchanged. */
    public static String unmask(String text, int key, int mode) {
        return text;
    }

    /** A string-decoder method whose body is missing from the first commit: hands the text back unchanged. */
    public static String unscramble(String text, int key, int mode) {
        return text;
    }

    /** A string-decoder method whose body is missing from the first commit: hands the text back unchanged. */
    public static String unwrap(String text, int key, int mode) {
        return text;
    }
}
