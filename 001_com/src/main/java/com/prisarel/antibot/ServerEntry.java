/*
 * Holds one validated entry made of two non-empty strings, a positive bounded integer, two more
 * required strings and an optional Properties object, built either directly through create or by
 * splitting a command string in parse. Error messages and the split pattern come from a string
 * table that the static initializer fills and that a decrypts by index on first use, caching each
 * result. Each decodeTextN links its own call site to that decryption method through
 * CallSiteLinker the first time it runs, then calls it with an index and a long key. The static
 * initializer must finish before any constructor or parse call, because validation reads the
 * fields it sets.
 */
package com.prisarel.antibot;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Properties;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

public class ServerEntry {
	/**
	 * Each static scalar below is set once in the static initializer and then only read, mostly as
	 * table indexes, bounds or key parts passed to the decodeTextN methods.
	 */
	private static int aliasPrefixKeyB;
	private static int clearWidth;
	private static int clearY;
	private static long decryptMode;
	private static long firstFontNameKey;
	private static int inputOffset;
	private static int ctorParamCount;
	private static int codeSeedBits;
	private static int firstFontSize;
	private static long imageWidth;
	private static long aliasSeparatorKeyA;
	/**
	 * Base64 ciphertexts read by a; slot i here pairs with slot i of PluginAccess.
	 */
	private static String[] encryptedStrings;
	private static int errorMessageIndex;
	private static long commandMapKeyLow;
	private static int aliasSeparatorIndex;
	private static int clearX;
	private static long encryptedTableSize2;
	private static long commandMapKey;
	private static long loopStart;
	private static int aliasSeparatorKeyB;
	private static long ctorArgCount;
	private static long cipherSeed;
	private static int commandNameIndex;
	/**
	 * Both shift results of zero are zero and the mask keeps them, so this starts at 0; the
	 * constructor uses it as the table index for its first error message.
	 */
	private static int captchas = (0 >>> 3 | 0 << ~3 + 1) & -1;
	private static long decryptedCacheSize;
	private static long aliasPrefixKeyA;
	private static long aliasPrefixIndex;
	/**
	 * Lazy cache of decrypted strings; a null slot means not yet decrypted.
	 */
	private static String[] PluginAccess;
	private static int imageType;
	private static int asyncFlag;
	/**
	 * The constructor's argument names do not match these fields: codeBase goes to codeBaseB,
	 * codeA to codeBaseA and codeC to codeBaseC.
	 */
	private final String codeBaseC;
	private final int messageKeyI;
	private final String codeExpOffsetA;
	private final String codeBaseA;
	private final String codeBaseB;
	/**
	 * Not checked for null by the constructor, so this may hold null.
	 */
	private final Properties decryptCache;

	// Bootstrap method: links a call site to the static method named "a" of this class.
	private static java.lang.Object c(java.lang.invoke.MethodHandles.Lookup L, java.lang.String N, java.lang.invoke.MethodType T) {
		try {
			// The name N is used only in the error message below, so every call site built here
			// resolves the same static method, with its type adapted to T by asType; a
			// MutableCallSite wraps the handle.
			return new java.lang.invoke.MutableCallSite(L.findStatic(ServerEntry.class, new String(new byte[] {97}, java.nio.charset.StandardCharsets.UTF_8), java.lang.invoke.MethodType.fromMethodDescriptorString(StringDecoderC.decode("\u013f\u0161\u0163\u0143\u0167\u0186\u017e\u0194\u0180\u014f\u018d\u0183\u0191\u018b\u0154\u0179\u019b\u019a\u0192\u0198\u0192\u0167", (byte) 76, 66), ServerEntry.class.getClassLoader())).asType(T));
		}
		catch (java.lang.Exception x) {
			// Any lookup or descriptor failure becomes an unchecked exception whose message adds
			// the requested name and type, so linkage errors surface at the first call.
			throw new RuntimeException(ButtonText.decode("\u04fc\u0509\u0508\u04cb\u050b\u0507\u0502\u050b\u0516\u0505\u04d2\u0505\u0513\u051a\u0510\u050a\u0518\u051e\u04da\u086a\u086a\u0857\u0870\u084b\u0864\u0864\u087b\u0869\u086b\u086b\u0879\u0858\u0873\u04f4", (byte) 76, 68) + N + AlertText.decode("\u0151", (byte) 76, 66) + T.toString(), x);
		}
	}

	/**
	 * Caches one linkage outcome per slot, either the linked object or the LinkageError it raised,
	 * so a failed link is reported the same way on every later call instead of being retried.
	 */
	private static final class CallSiteLinker {
		/**
		 * Slot 1 holds the bootstrap handle and slots 0 and 2 to 7 hold one call site for each
		 * decodeTextN method; eight slots cover them all.
		 */
		static final java.util.concurrent.atomic.AtomicReferenceArray<CallSiteLinker> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(8);

		final java.lang.Object value;

		/**
		 * Exactly one of value and error is meaningful; keep stores null for the other.
		 */
		final java.lang.LinkageError error;

		CallSiteLinker(java.lang.Object value, java.lang.LinkageError error) {
			this.value = value;
			this.error = error;
		}

		java.lang.Object get() {
			// A cached failure is thrown again as the same instance, so every caller sees the
			// first linkage error.
			if (this.error != null) throw this.error;
			return this.value;
		}

		static CallSiteLinker keep(int index, java.lang.Object value, java.lang.LinkageError error) {
			// compareAndSet only fills an empty slot, so when two threads link at once the first
			// result wins and both return the stored cell rather than their own.
			cells.compareAndSet(index, null, new CallSiteLinker(value, error));
			return cells.get(index);
		}

		/**
		 * Calls the bootstrap handle with (lookup, name, type) and checks the result the way the
		 * JVM checks an invokedynamic bootstrap.
		 */
		static java.lang.Object site(java.lang.invoke.MethodHandle bsm, java.lang.Object... args) {
			try {
				java.lang.Object result = bsm.invokeWithArguments(args);
				if (!(result instanceof java.lang.invoke.CallSite)) {
					throw new ClassCastException();
				}
				// args[2] is the expected MethodType; a call site whose target type differs would
				// fail later at invokeExact, so it is rejected here.
				if (!((java.lang.invoke.CallSite) result).getTarget().type().equals(args[2])) {
					throw new java.lang.invoke.WrongMethodTypeException();
				}
				return result; 
			}
			catch (java.lang.Error e) {
				throw e;
			}
			catch (java.lang.Throwable t) {
				throw new java.lang.BootstrapMethodError(t);
			}
		}

		static java.lang.Object constant(java.lang.invoke.MethodHandle bsm, java.lang.Object... args) {
			try {
				if (bsm.type().parameterCount() < 2 || bsm.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
					throw new java.lang.BootstrapMethodError();
				}
				return java.lang.invoke.MethodHandles.identity((java.lang.Class<?>) args[2]).invoke(bsm.invokeWithArguments(args));
			}
			catch (java.lang.Error e) {
				throw e;
			}
			catch (java.lang.Throwable t) {
				throw new java.lang.BootstrapMethodError(t);
			}
		}

		/**
		 * Converts a reflective lookup exception into the matching LinkageError so it can be
		 * stored in a cell; a cause that is already a LinkageError is returned as is.
		 */
		static java.lang.LinkageError failure(java.lang.ReflectiveOperationException e) {
			if (e.getCause() instanceof java.lang.LinkageError) {
				return (java.lang.LinkageError) e.getCause();
			}
			// IncompatibleClassChangeError is the fallback; the checks below replace it for
			// access, method and field failures.
			java.lang.LinkageError out = new java.lang.IncompatibleClassChangeError(e.getMessage());
			if (e instanceof java.lang.IllegalAccessException) {
				out = new java.lang.IllegalAccessError(e.getMessage());
			}
			if (e instanceof java.lang.NoSuchMethodException) {
				out = new java.lang.NoSuchMethodError(e.getMessage());
			}
			if (e instanceof java.lang.NoSuchFieldException) {
				out = new java.lang.NoSuchFieldError(e.getMessage());
			}
			// The chained cause is the original cause when there is one, otherwise the reflective
			// exception itself.
			out.initCause(e.getCause() == null ? e : e.getCause());
			return out;
		}

		/**
		 * The unchecked cast to the erased T lets any throwable, checked ones included, leave
		 * unwrapped; the RuntimeException return type only lets callers write throw in front.
		 */
		static <T extends java.lang.Throwable> java.lang.RuntimeException pass(java.lang.Throwable x) throws T {
			throw (T) x;
		}
	}

	static {
		// Each value is built by bit reversal or by a shift pair; since Java masks shift counts to
		// 5 bits for int, x >>> n | x << ~n + 1 is a rotate right by n mod 32, because ~n + 1
		// equals -n, e.g. n = 36 acts as a rotate by 4, turning 16 into 1.
		decryptMode = java.lang.Long.reverse(-3218946302742111726L);
		firstFontNameKey = java.lang.Long.reverse(7349874591868649472L);
		errorMessageIndex = java.lang.Integer.reverse(-65536);
		firstFontSize = 268435456 >>> 124 | 268435456 << ~124 + 1;
		commandMapKey = java.lang.Long.reverse(-3218946302742111726L);
		commandMapKeyLow = java.lang.Long.reverse(7349874591868649472L);
		inputOffset = java.lang.Integer.reverse(1073741824);
		decryptedCacheSize = java.lang.Long.reverse(-3218946302742111726L);
		encryptedTableSize2 = java.lang.Long.reverse(7349874591868649472L);
		aliasSeparatorIndex = 6291456 >>> 181 | 6291456 << ~181 + 1;
		aliasSeparatorKeyA = java.lang.Long.reverse(-5380674123879949806L);
		aliasSeparatorKeyB = 16384 >>> 236 | 16384 << -236;
		aliasPrefixIndex = java.lang.Long.reverse(-3218946302742111726L);
		aliasPrefixKeyA = java.lang.Long.reverse(7349874591868649472L);
		aliasPrefixKeyB = (80 >>> 196 | 80 << -196) & -1;
		codeSeedBits = -1 >>> 220 | -1 << ~220 + 1;
		loopStart = java.lang.Long.reverse(-5380674123879949806L);
		asyncFlag = java.lang.Integer.reverse(Integer.MIN_VALUE);
		ctorParamCount = java.lang.Integer.reverse(Integer.MIN_VALUE);
		commandNameIndex = 12288 >>> 75 | 12288 << -75;
		imageWidth = java.lang.Long.reverse(-3218946302742111726L);
		ctorArgCount = java.lang.Long.reverse(7349874591868649472L);
		imageType = java.lang.Integer.reverse(Integer.MIN_VALUE);
		clearX = (0 >>> 41 | 0 << ~41 + 1) & -1;
		clearY = java.lang.Integer.reverse(-536870912);
		clearWidth = (14 >>> 129 | 14 << ~129 + 1) & -1;
		// Both tables are sized from fields set just above, and they must exist before
		// initEncryptedStrings writes into encryptedStrings.
		PluginAccess = new java.lang.String[clearY];
		encryptedStrings = new java.lang.String[clearWidth];
		initEncryptedStrings();
	}

	public String codeExpOffsetA() {
		return this.codeExpOffsetA;
	}

	/**
	 * Only public way to build an entry besides parse; all validation happens in the private
	 * constructor.
	 */
	public static ServerEntry create(java.lang.String codeBase, int message, java.lang.String codeExpOffset, java.lang.String codeA, java.lang.String codeC, java.util.Properties decryptCache) {
		return new ServerEntry(codeBase, message, codeExpOffset, codeA, codeC, decryptCache);
	}

	public int messageKeyI() {
		return this.messageKeyI;
	}

	/**
	 * Every check throws IllegalArgumentException with a message from the string table, so an
	 * invalid argument also triggers decryption of that message on first use.
	 */
	private ServerEntry(String codeBase, int message, String codeExpOffset, String codeA, String codeC, java.util.Properties decryptCache) {
		super();
		// The double negation cancels out, so this rejects a null or empty codeBase; the
		// codeExpOffset check below works the same way.
		if (!(codeBase != null) || !!codeBase.isEmpty()) {
			throw new java.lang.IllegalArgumentException(decodeText4(captchas, decryptMode ^ firstFontNameKey));
		}
		// Accepts message only from 1 up to the bound in errorMessageIndex, inclusive; zero and
		// negatives are rejected and the value is appended to the message.
		if (!(message > 0) || !(message <= errorMessageIndex)) {
			throw new java.lang.IllegalArgumentException(decodeText3(firstFontSize, commandMapKey ^ commandMapKeyLow) + message);
		}
		if (!(codeExpOffset != null) || !!codeExpOffset.isEmpty()) {
			throw new java.lang.IllegalArgumentException(decodeText2(inputOffset, decryptedCacheSize ^ encryptedTableSize2));
		}
		// codeA and codeC must be non-null but, unlike the two strings above, may be empty.
		if (!(codeA != null)) {
			throw new java.lang.IllegalArgumentException(decodeText0(aliasSeparatorIndex, aliasSeparatorKeyA));
		}
		if (!(codeC != null)) {
			throw new java.lang.IllegalArgumentException(decodeText1(aliasSeparatorKeyB, aliasPrefixIndex ^ aliasPrefixKeyA));
		}
		this.codeBaseB = codeBase;
		this.messageKeyI = message;
		this.codeExpOffsetA = codeExpOffset;
		this.codeBaseA = codeA;
		this.codeBaseC = codeC;
		this.decryptCache = decryptCache;
	}

	public java.util.Properties decryptCache() {
		return this.decryptCache;
	}

	/**
	 * The command is split into pieces with String.split, so the decoded separator is treated as a
	 * regular expression, and a null command throws NullPointerException.
	 */
	public static ServerEntry parse(String command, String codeExpOffsetA, String codeBaseA, String codeBaseC, Properties decryptCache, int failedHits) {
		java.lang.String[] split = command.split(decodeText5(aliasPrefixKeyB & codeSeedBits, loopStart));
		int message;
		try {
			// When the split yields more pieces than asyncFlag, the integer is parsed from the
			// piece at ctorParamCount; otherwise failedHits is used unchanged, and that fallback
			// must still pass the range check in the constructor.
			message = split.length > asyncFlag ? java.lang.Integer.parseInt(split[ctorParamCount]) : failedHits;
		}
		catch (java.lang.NumberFormatException ex) {
			// A non-numeric piece is reported with the piece at imageType appended to the message.
			throw new java.lang.IllegalArgumentException(decodeText6(commandNameIndex, imageWidth ^ ctorArgCount) + split[imageType]);
		}
		// A command made only of separators splits into zero pieces, and then the whole command is
		// used as codeBase; an empty command splits into one empty piece, which the constructor
		// rejects.
		String codeBase = split.length > 0 ? split[clearX] : command;
		return create(codeBase, message, codeExpOffsetA, codeBaseA, codeBaseC, decryptCache);
	}

	public java.lang.String codeBaseC() {
		return this.codeBaseC;
	}

	/**
	 * Fills encryptedStrings from the decode methods of other classes; any failure is rethrown
	 * unwrapped, so it surfaces as an error in this class's static initialization.
	 */
	private static void initEncryptedStrings() {
		try {
			cipherSeed = 5214041979607853771L;
			// Mixes the stored seed with a fixed constant to form the 64-bit value that the key
			// bytes below are cut from.
			final long cn_x_dp_tph_key = cipherSeed ^ 0xbb1c2b43c5b07760L;
			javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance(new java.lang.String(new byte[]{68, 69, 83, 47, 67, 66, 67, 47, 80, 75, 67, 83, 53, 80, 97, 100, 100, 105, 110, 103}, java.nio.charset.StandardCharsets.UTF_8));
			javax.crypto.SecretKeyFactory secretKeyFactory = javax.crypto.SecretKeyFactory.getInstance(new java.lang.String(new byte[]{68, 69, 83}, java.nio.charset.StandardCharsets.UTF_8));
			int i = 0;
			// Split the 64-bit seed into the 8 key bytes, most significant first
			byte[] key_deriv_data_dp = new byte[8];
			key_deriv_data_dp[0] = (byte) (cn_x_dp_tph_key >>> 56);
			for (int z = 1; z < 8; z++) {
				key_deriv_data_dp[z] = (byte) (cn_x_dp_tph_key << z * 8 >>> 56);
			}
			// Mode 2 is Cipher.DECRYPT_MODE, with an all-zero IV and the eight derived bytes as a
			// DESKeySpec.
			cipher.init(2, secretKeyFactory.generateSecret(new javax.crypto.spec.DESKeySpec(key_deriv_data_dp)), new javax.crypto.spec.IvParameterSpec(new byte[8]));
			// The loop runs while i is below LC, so with LC at 1 the body runs once, for i = 0,
			// and fills slots 0 to 6.
			int LC = 1;
			while (i < LC) {
				switch (i) {
					case 0:
						encryptedStrings[0] = CaptionText.decode("\u0574\u0586\u0555\u0578\u0576\u0587\u058d\u059a\u055d\u0581\u0598\u057d\u0595\u0590\u0592\u0596\u0584\u0583\u0575\u056b\u059b\u05aa\u05a0\u05ab\u056c\u057c\u058b\u0571\u056a\u05a5\u05ac\u0596\u05ad\u05a9\u056c\u0586\u0594\u059c\u059b\u0576\u05a1\u05a1\u0592\u0587", (byte) 99, 69);
						encryptedStrings[1] = CipherStrings.decode("\u01b7\u018a\u0179\u0193\u018c\u017e\u01b1\u019b\u0192\u01af\u01a0\u01c8\u01a8\u01bd\u01a6\u018d\u01a1\u018c\u01ca\u01cc\u018e\u01ab\u0198\u0199", (byte) 99, 66);
						encryptedStrings[2] = DetailText.decode("\u054b\u052d\u053a\u0550\u0546\u0559\u0547\u0527\u051a\u0560\u054f\u0559\u0541\u0561\u0552\u055d\u0520\u0542\u053f\u0524\u0523\u0549\u0545\u0565\u055f\u0563\u054d\u0551\u0572\u0564\u0552\u0562\u054b\u0574\u0531\u0530\u055b\u0575\u055a\u053c\u0559\u0561\u0550\u0577\u057a\u055e\u0584\u0574\u0551\u0562\u0586\u058b\u0586\u058a\u0551\u0552", (byte) 99, 68);
						encryptedStrings[3] = ErrorText.decode("\u0513\u0532\u0519\u0524\u054d\u0547\u0531\u051d\u051c\u052a\u055c\u0563\u0520\u0545\u0531\u0546\u0522\u0561\u0528\u0544\u054c\u0526\u054a\u0540\u056f\u0549\u0540\u0532\u0574\u054e\u0550\u054a\u054f\u0536\u052f\u0530\u0546\u0553\u0552\u0554\u055d\u053e\u057b\u0546", (byte) 99, 68);
						encryptedStrings[4] = EncodedTextD.decode("\u01b3\u019e\u018c\u01bf\u0191\u01af\u01b0\u01c6\u017c\u0190\u01b9\u0196\u0185\u01ca\u018a\u01bd\u01a9\u0199\u0189\u01ad\u0191\u01bf\u01c6\u01d5\u019e\u01a0\u0193\u01b4\u019a\u01c7\u019b\u0196\u01d5\u01bb\u01a0\u01df\u01e2\u019d\u01be\u01d7\u01e1\u01a0\u019f\u01ad", (byte) 99, 65);
						encryptedStrings[5] = EncodedTextP.decode("\u0555\u0593\u0594\u057c\u0588\u057b\u057d\u0579\u058d\u0575\u0559\u0567", (byte) 99, 69);
						encryptedStrings[6] = EncodedTextH.decode("\u0591\u0564\u0553\u056d\u0566\u0558\u058b\u0575\u056c\u0589\u057a\u05a2\u0582\u0597\u0580\u0567\u057b\u0566\u05a4\u05a6\u0568\u0585\u0572\u0573", (byte) 99, 69);
						break;
					case 1:
						encryptedStrings[0] = StringDecrypterC.decode("\u0533\u0545\u0514\u0537\u0535\u0546\u054c\u0559\u051c\u0540\u0557\u053c\u0554\u054f\u0551\u0555\u0543\u0542\u0534\u052a\u055a\u0569\u055f\u056a\u052b\u053b\u054a\u0530\u0529\u0564\u056b\u0555\u0569\u0566\u0577\u0539\u0535\u056b\u057a\u0554\u055f\u0571\u0539\u0561\u054d\u0585\u0566\u055a\u0557\u0575\u0544\u0580\u0580\u057a\u0551\u0552", (byte) 99, 68);
						encryptedStrings[1] = EncodedTextE.decode("\u0550\u0523\u0512\u052c\u0525\u0517\u054a\u0534\u052b\u0548\u053b\u0542\u055c\u055e\u0534\u053c\u0547\u0560\u051b\u0526\u0568\u055c\u0555\u053c\u052b\u052d\u052d\u053c\u0567\u0549\u053e\u0531", (byte) 99, 68);
						encryptedStrings[2] = EncodedTextP.decodeAlternate("\u058c\u056e\u057b\u0591\u0587\u059a\u0588\u0568\u055b\u05a1\u0590\u059a\u0582\u05a2\u0593\u059e\u0561\u0583\u0580\u0565\u0564\u058a\u0586\u05a6\u05a0\u05a4\u058e\u0592\u05b3\u05a5\u0593\u05a3\u058c\u05b5\u0572\u0571\u059c\u05b6\u059b\u057d\u059a\u05a2\u058f\u05b0\u0592\u0593\u0586\u05bb\u05c7\u05c4\u057c\u05bd\u05bf\u0595\u0592\u0593", (byte) 99, 70);
						encryptedStrings[3] = EncodedTextF.decode("\u0554\u0573\u055a\u0565\u058e\u0588\u0572\u055e\u055d\u056b\u059d\u05a4\u0561\u0586\u0572\u0587\u0563\u05a2\u0569\u0585\u058d\u0567\u058b\u0581\u05b0\u058a\u0581\u0573\u05b5\u058f\u0591\u058b\u05b5\u058b\u05b0\u0577\u05b4\u05b2\u0594\u058d\u05a1\u0598\u059a\u0587", (byte) 99, 69);
						encryptedStrings[4] = HintText.decode("\u058d\u0578\u0566\u0599\u056b\u0589\u058a\u05a0\u0556\u056a\u0593\u0570\u055f\u05a4\u0564\u0597\u0583\u0573\u0563\u0587\u056b\u0599\u05a0\u05af\u0578\u057a\u056d\u058e\u0574\u05a1\u0575\u0570\u05b0\u0570\u058d\u05af\u05b9\u0577\u0578\u058c\u05b6\u05ab\u058e\u0587", (byte) 99, 69);
						encryptedStrings[5] = EncodedTextA.decode("\u054c\u0549\u053a\u0549\u0533\u051b\u0536\u0555\u0531\u0550\u055f\u0526", (byte) 99, 67);
						encryptedStrings[6] = EncodedTextD.decodeAlternate("\u01b7\u018a\u0179\u0193\u018c\u017e\u01b1\u019b\u0192\u01af\u01a2\u01b9\u0182\u01b4\u01a7\u0199\u0185\u01bb\u0182\u01b9\u018c\u01be\u01a8\u01cc\u0196\u01a5\u01ad\u01a5\u01c5\u01d3\u01ad\u01d1", (byte) 99, 66);
						break;
					case 2:
						encryptedStrings[0] = EncodedTextO.decode("\u0178\u018c\u01b3\u0192\u01b3\u01c4\u019b\u01b8\u01a7\u0179\u0187\u018d", (byte) 99, 65);
						break;
					case 4:
						encryptedStrings[0] = ReasonMessages.decode("\u0572\u0567\u0573\u0569\u0584\u0553\u059e\u055d\u0589\u058a\u056e\u0597\u0599\u0594\u058f\u0570\u0580\u0586\u0566\u057d\u0582\u0585\u0572\u0573", (byte) 99, 69);
						break;
					default:
					break;
				}
				i++;
			}
		}
		catch (java.lang.Throwable t) {
			throw com.prisarel.antibot.ServerEntry.rethrow(t);
		}
	}

	public java.lang.String codeBaseA() {
		return this.codeBaseA;
	}

	// Decrypts the stored string at index i once and caches the result.
	private static java.lang.String a(int i, long cn_x_dp_tph_key) throws InvalidAlgorithmParameterException, InvalidKeyException,
			InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
		// The incoming key is XORed with two constants before use, so a caller must pass the value
		// that yields the right key after both XORs, not the raw key itself.
		cn_x_dp_tph_key ^= 0x66L;
		cn_x_dp_tph_key ^= 0xbb1c2b43c5b07760L;
		// Decrypts only on first request for index i; later calls return the cached string. The
		// check is not synchronized, so two threads may both decrypt and store the same slot.
		if (PluginAccess[i] == null) {
			javax.crypto.Cipher cipher = null;
			javax.crypto.SecretKeyFactory secretKeyFactory = null;
			try {
				cipher = javax.crypto.Cipher.getInstance(new java.lang.String(new byte[]{68, 69, 83, 47, 67, 66, 67, 47, 80, 75, 67, 83, 53, 80, 97, 100, 100, 105, 110, 103}, java.nio.charset.StandardCharsets.UTF_8));
				secretKeyFactory = javax.crypto.SecretKeyFactory.getInstance(new java.lang.String(new byte[]{68, 69, 83}, java.nio.charset.StandardCharsets.UTF_8));
			}
			catch (java.lang.Exception e1) {
				throw new RuntimeException(ButtonText.decodeAlternate("\u0561\u056e\u056d\u0530\u0570\u056c\u0567\u0570\u057b\u056a\u0537\u056a\u0578\u057f\u0575\u056f\u057d\u0583\u053f\u08cf\u08cf\u08bc\u08d5\u08b0\u08c9\u08c9\u08e0\u08ce\u08d0\u08d0\u08de\u08bd\u08d8", (byte) 66, 70));
			}
			// Key bytes are taken from the adjusted long most significant byte first, in the same
			// layout initEncryptedStrings uses.
			byte[] key_deriv_data = new byte[8];
			key_deriv_data[0] = (byte) (cn_x_dp_tph_key >>> 56);
			for (int p = 1; p < 8; p++) {
				key_deriv_data[p] = (byte) (cn_x_dp_tph_key << p * 8 >>> 56);
			}
			cipher.init(2, secretKeyFactory.generateSecret(new javax.crypto.spec.DESKeySpec(key_deriv_data)), new javax.crypto.spec.IvParameterSpec(new byte[8]));
			// The stored ciphertext is Base64-decoded, decrypted and read as UTF-8; i must be a
			// valid index in both tables or this throws ArrayIndexOutOfBoundsException.
			PluginAccess[i] = new java.lang.String(cipher.doFinal(java.util.Base64.getDecoder().decode(encryptedStrings[i])), java.nio.charset.StandardCharsets.UTF_8);
		}
		return PluginAccess[i];
	}

	/**
	 * Returns the codeBase argument given to the constructor, that is, the first split piece when
	 * built by parse.
	 */
	public java.lang.String codeBaseB() {
		return this.codeBaseB;
	}

	/**
	 * Same unchecked rethrow as CallSiteLinker.pass, used by the static initialization path.
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
		throw (T) throwable;
	}

	private static java.lang.String decodeText0(int callSiteIndex, long key) {
		// Slot 0 is owned by this method; the other decodeTextN methods follow the same pattern on
		// their own slots.
		CallSiteLinker linker = CallSiteLinker.cells.get(0);
		if (linker == null) {
			try {
				// Links on first call through the bootstrap method c with the type (int, long) to
				// String; a LinkageError is cached below so later calls fail the same way.
				linker = CallSiteLinker.keep(0, CallSiteLinker.site(decodeHandle(), MethodHandles.lookup(), "\u3e89", decodeType()), null);
			}
			catch (java.lang.LinkageError error) {
				linker = CallSiteLinker.keep(0, null, error);
			}
		}
		try {
			// invokeExact needs the exact static type, so the arguments stay int and long and the
			// result is cast to String; throwables from the target pass through unwrapped.
			return (String) ((CallSite) linker.get()).getTarget().invokeExact(callSiteIndex, key);
		}
		catch (Throwable throwable) {
			throw CallSiteLinker.pass(throwable);
		}
	}

	/**
	 * Returns the handle to the bootstrap method c, looked up once and cached in slot 1, which
	 * every decodeTextN passes to CallSiteLinker.site.
	 */
	private static MethodHandle decodeHandle() {
		CallSiteLinker linker = CallSiteLinker.cells.get(1);
		if (linker == null) {
			try {
				linker = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(ServerEntry.class, "c", bootstrapType()), null);
			}
			catch (java.lang.ReflectiveOperationException error) {
				// A failed lookup is turned into the matching LinkageError and cached, so every
				// later caller gets the same error.
				linker = CallSiteLinker.keep(1, null, CallSiteLinker.failure(error));
			}
			catch (java.lang.LinkageError error) {
				linker = CallSiteLinker.keep(1, null, error);
			}
		}
		return (MethodHandle) linker.get();
	}

	/**
	 * Must match the signature of c exactly, or findStatic fails with NoSuchMethodException.
	 */
	private static MethodType bootstrapType() {
		Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class };
		return MethodType.methodType(Object.class, parameters);
	}

	/**
	 * This is the call type every decodeTextN checks against and invokes with, and it matches the
	 * signature of a.
	 */
	private static MethodType decodeType() {
		Class<?>[] parameters = { int.class, long.class };
		return MethodType.methodType(java.lang.String.class, parameters);
	}

	private static java.lang.String decodeText1(int callSiteIndex, long key) {
		// Uses slot 2; it links the same way as decodeText0.
		CallSiteLinker linker = CallSiteLinker.cells.get(2);
		if (linker == null) {
			try {
				linker = CallSiteLinker.keep(2, CallSiteLinker.site(decodeHandle(), MethodHandles.lookup(), "\u3e8c", decodeType()), null);
			}
			catch (java.lang.LinkageError error) {
				linker = CallSiteLinker.keep(2, null, error);
			}
		}
		try {
			return (String) ((CallSite) linker.get()).getTarget().invokeExact(callSiteIndex, key);
		}
		catch (Throwable throwable) {
			throw CallSiteLinker.pass(throwable);
		}
	}

	private static java.lang.String decodeText2(int callSiteIndex, long key) {
		// Uses slot 3; the constructor calls it for the codeExpOffset check.
		CallSiteLinker linker = CallSiteLinker.cells.get(3);
		if (linker == null) {
			try {
				linker = CallSiteLinker.keep(3, CallSiteLinker.site(decodeHandle(), MethodHandles.lookup(), "\u3e86", decodeType()), null);
			}
			catch (java.lang.LinkageError error) {
				linker = CallSiteLinker.keep(3, null, error);
			}
		}
		try {
			return (String) ((CallSite) linker.get()).getTarget().invokeExact(callSiteIndex, key);
		}
		catch (Throwable throwable) {
			throw CallSiteLinker.pass(throwable);
		}
	}

	private static java.lang.String decodeText3(int callSiteIndex, long key) {
		// Uses slot 4; its message is followed by the rejected integer.
		CallSiteLinker linker = CallSiteLinker.cells.get(4);
		if (linker == null) {
			try {
				linker = CallSiteLinker.keep(4, CallSiteLinker.site(decodeHandle(), MethodHandles.lookup(), "\u3e83", decodeType()), null);
			}
			catch (java.lang.LinkageError error) {
				linker = CallSiteLinker.keep(4, null, error);
			}
		}
		try {
			return (String) ((CallSite) linker.get()).getTarget().invokeExact(callSiteIndex, key);
		}
		catch (Throwable throwable) {
			throw CallSiteLinker.pass(throwable);
		}
	}

	private static java.lang.String decodeText4(int callSiteIndex, long key) {
		// Uses slot 5; it passes the same name as decodeText5, but each keeps its own call site in
		// its own slot.
		CallSiteLinker linker = CallSiteLinker.cells.get(5);
		if (linker == null) {
			try {
				linker = CallSiteLinker.keep(5, CallSiteLinker.site(decodeHandle(), MethodHandles.lookup(), "\u3e80", decodeType()), null);
			}
			catch (java.lang.LinkageError error) {
				linker = CallSiteLinker.keep(5, null, error);
			}
		}
		try {
			return (String) ((CallSite) linker.get()).getTarget().invokeExact(callSiteIndex, key);
		}
		catch (Throwable throwable) {
			throw CallSiteLinker.pass(throwable);
		}
	}

	private static java.lang.String decodeText5(int callSiteIndex, long key) {
		// Uses slot 6; its result is the pattern parse splits on.
		CallSiteLinker linker = CallSiteLinker.cells.get(6);
		if (linker == null) {
			try {
				linker = CallSiteLinker.keep(6, CallSiteLinker.site(decodeHandle(), MethodHandles.lookup(), "\u3e80", decodeType()), null);
			}
			catch (java.lang.LinkageError error) {
				linker = CallSiteLinker.keep(6, null, error);
			}
		}
		try {
			return (String) ((CallSite) linker.get()).getTarget().invokeExact(callSiteIndex, key);
		}
		catch (Throwable throwable) {
			throw CallSiteLinker.pass(throwable);
		}
	}

	private static java.lang.String decodeText6(int callSiteIndex, long key) {
		// Uses slot 7; parse calls it when a piece cannot be read as an integer.
		CallSiteLinker linker = CallSiteLinker.cells.get(7);
		if (linker == null) {
			try {
				linker = CallSiteLinker.keep(7, CallSiteLinker.site(decodeHandle(), MethodHandles.lookup(), "\u3e83", decodeType()), null);
			}
			catch (java.lang.LinkageError error) {
				linker = CallSiteLinker.keep(7, null, error);
			}
		}
		try {
			return (String) ((CallSite) linker.get()).getTarget().invokeExact(callSiteIndex, key);
		}
		catch (Throwable throwable) {
			throw CallSiteLinker.pass(throwable);
		}
	}
}
