/*
 * Holds a table of seven Base64 strings, decrypts each one on first use with a DES key built from
 * a 64-bit value, and hands them out through lazily linked call sites. Static initialisation sizes
 * both arrays, fills the encrypted table through initStrings and then resolves cachedLabel through
 * callSite0, so the arrays must exist before either step runs. formatDuration picks one stored
 * string by comparing seconds against a ladder of thresholds and appends the number. Each
 * callSiteN links once through the bootstrap method c and keeps the site, or the linking error, in
 * a CallSiteCell slot shared across threads.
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
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicIntegerArray;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class EncryptedStrings3 {
	private static long keyBits;
	/**
	 * Resolved at the end of class initialisation from string index 6, with the key keyPartA ^
	 * keyPartB.
	 */
	private static final String cachedLabel;
	/**
	 * Per-index cache of decrypted texts filled by a; a null slot means that index has not been
	 * decrypted yet.
	 */
	private static String[] decryptedStrings;
	private static long unitBits;
	private static long minSecondsUnit;
	private static long hourUnit;
	private static long dayUnit;
	private static long monthUnit;
	private static long yearUnit;
	private static long yearBits;
	private static long keyPartA;
	private static long keyPartB;
	private static long dayBits;
	private static int stringCount;
	private static int dayMask;
	private static int monthMask;
	private static int monthBits;
	private static long yearOffset;
	private static int yearMask;
	private static int hourMask;
	private static long hourBits;
	private static int reverseZero = Integer.reverse(0);
	private static long reversedMask = Long.reverse(9087834963480646205L);
	private static int startIndex;
	private static int minuteMask;
	private static int labelCount;
	/**
	 * Base64 ciphertexts, one per index, written by initStrings and read by a only on a cache
	 * miss.
	 */
	private static String[] encryptedStrings;
	private static int labelMask;
	private static int allOnesMask;


	public static long sumValues(AtomicIntegerArray array) {
		long total = 0L;

		// startIndex is 0, so every element is summed; for example [2, 3, 4] gives 9, and adding
		// into a long keeps the total correct past Integer.MAX_VALUE.
		for(int i = startIndex; i < array.length(); ++i) {
			total += array.get(i);
		}

		return total;
	}

	// Decrypts the string at the given index once and caches it.
	private static String a(int index, long seedSalt) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
		// The DES key bytes come from the argument after an XOR with two fixed constants, not from
		// the argument directly.
		seedSalt = seedSalt ^ 0x28L ^ 0xb7b10a0356bd9eb9L;
		// Decryption runs only on a cache miss, and later calls return the cached text whatever
		// seedSalt they pass, so the first caller's key decides the stored value.
		if (decryptedStrings[index] == null) {
			Cipher cipher;
			SecretKeyFactory keyFactory;
			try {
				cipher = Cipher.getInstance(new String(new byte[]{(byte)(44 + 24), (byte)(25 + 44), (byte)(23 + 60), (byte)(31 + 16), 67, (byte)(29 + 37), (byte)(64 + 3), (byte)(18 + 29), (byte)(40 + 40), (byte)(56 + 19), (byte)(19 + 48), (byte)(75 + 8), (byte)(39 + 14), (byte)(42 + 38), (byte)(88 + 9), (byte)(54 + 46), (byte)(48 + 52), (byte)(45 + 60), (byte)(63 + 47), 103}, StandardCharsets.UTF_8));
				keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, (byte)(65 + 4), 83}, StandardCharsets.UTF_8));
			} catch (Exception e) {
				throw new RuntimeException(DescriptorDecoder2.reveal("\u0563\u0570\u056f\u0532\u0572\u056e\u0569\u0572\u057d\u056c\u0539\u056c\u057a\u0581\u0577\u0571\u057f\u0585\u0541\u08cf\u08dc\u08c9\u08db\u08d7\u08d2\u08da\u08db\u08ae\u08d6\u08d7\u08b1\u08b2\u08c8", (byte) 68, 70));
			}

			// The eight key bytes are the 64-bit value in big-endian order: 0x0102030405060708
			// gives {1, 2, 3, 4, 5, 6, 7, 8}.
			byte[] keys = new byte[8];
			keys[0] = (byte)((int)(seedSalt >>> 56));

			for(int i = 1; i < 8; ++i) {
				// Shifting left by i bytes and then unsigned right by 56 isolates byte i, counted
				// from the most significant end.
				keys[i] = (byte)((int)(seedSalt << i * 8 >>> 56));
			}

			DESKeySpec desKeySpec = new DESKeySpec(keys);
			SecretKey key = keyFactory.generateSecret(desKeySpec);
			IvParameterSpec iv = new IvParameterSpec(new byte[8]);
			// Mode 2 is Cipher.DECRYPT_MODE, and the IV is a freshly allocated eight-byte array.
			cipher.init(2, key, iv);
			// The entry is Base64-decoded, decrypted and read as UTF-8; a wrong key or a corrupt
			// entry surfaces from doFinal as BadPaddingException or IllegalBlockSizeException.
			decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
		}

		return decryptedStrings[index];
	}

	/**
	 * Called once from the static initialiser to fill encryptedStrings by passing encoded literals
	 * through helper decoders; any failure escapes unchanged through rethrow and aborts class
	 * initialisation.
	 */
	private static void initStrings() {
		try {
			keyBits = -4879151086736345002L;
			long seedSalt = keyBits ^ 0xb7b10a0356bd9eb9L;
			Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte)(66 + 2), (byte)(23 + 46), (byte)(69 + 14), (byte)(32 + 15), (byte)(12 + 55), (byte)(34 + 32), (byte)(27 + 40), (byte)(33 + 14), (byte)(55 + 25), (byte)(54 + 21), (byte)(21 + 46), (byte)(32 + 51), (byte)(23 + 30), (byte)(14 + 66), (byte)(60 + 37), (byte)(52 + 48), 100, (byte)(72 + 33), (byte)(10 + 100), (byte)(101 + 2)}, StandardCharsets.UTF_8));
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, (byte)(47 + 36)}, StandardCharsets.UTF_8));
			byte[] keys = new byte[8];
			keys[0] = (byte)((int)(seedSalt >>> 56));

			for(int j = 1; j < 8; ++j) {
				keys[j] = (byte)((int)(seedSalt << j * 8 >>> 56));
			}

			DESKeySpec desKeySpec = new DESKeySpec(keys);
			SecretKey key = keyFactory.generateSecret(desKeySpec);
			IvParameterSpec iv = new IvParameterSpec(new byte[8]);
			cipher.init(2, key, iv);

			int rounds = 1;
			// With rounds at 1 the loop body runs only for i = 0, which fills slots 0 to 6, the
			// seven slots that labelCount allocates.
			for(int i = 0; i < rounds; ++i) {
				switch(i) {
				case 0:
					encryptedStrings[0] = StringDecoderB.reveal("\u0554\u057c\u0570\u0551\u0583\u0544\u0579\u0538\u0575\u0554\u0540\u054e", (byte) 74, 70);
					encryptedStrings[1] = StringDecoderD.unmask("\u018d\u016d\u0181\u016e\u0162\u0192\u0164\u0186\u018f\u0165\u0194\u015b", (byte) 74, 65);
					encryptedStrings[2] = StringDecoderF2.decipher("\u0503\u04f9\u050d\u04dc\u04e3\u0508\u04e3\u0509\u04d2\u04eb\u0504\u04db", (byte) 74, 68);
					encryptedStrings[3] = ArrayDecoder.unmask("\u0184\u0184\u017c\u0162\u0181\u014e\u015c\u0185\u0186\u0192\u0172\u015b", (byte) 74, 65);
					encryptedStrings[4] = MethodDescriptorDecoder.restore("\u054e\u0576\u0580\u056d\u055d\u0582\u0561\u0538\u0540\u0562\u055d\u054e", (byte) 74, 69);
					encryptedStrings[5] = MethodDescriptorDecoder.reveal("\u055d\u055d\u0560\u0541\u0575\u0565\u0565\u055f\u0551\u0579\u057f\u054e", (byte) 74, 70);
					encryptedStrings[6] = DescriptorStrings.decode("\u04e1\u0509\u04fd\u04de\u0510\u04d1\u0506\u04c5\u0502\u04e1\u04cd\u04db", (byte) 74, 67);
					break;
				case 1:
					encryptedStrings[0] = StringDecoderA.decipher("\u04fe\u04c3\u04e0\u0503\u04c8\u04cd\u050e\u04d2\u050c\u04fd\u04df\u0514\u04e8\u04d6\u04e5\u04e9\u0519\u04f4\u04f4\u051d\u04d9\u050f\u04e6\u04e7", (byte) 74, 68);
					encryptedStrings[1] = StringDecoderA.restore("\u055e\u057c\u056b\u0576\u0541\u057b\u0579\u0581\u053e\u0559\u0573\u054e", (byte) 74, 69);
					encryptedStrings[2] = StringDecoder10.unscramble("\u015c\u0182\u0146\u014b\u0163\u018e\u0166\u0185\u014d\u0167\u016a\u015b", (byte) 74, 66);
					encryptedStrings[3] = StringDecoder112.decode("\u04cb\u04cb\u04e1\u04e4\u04df\u04f9\u04c9\u04cd\u04f4\u04e2\u04ee\u04db", (byte) 74, 67);
					encryptedStrings[4] = StringDecoderF.decode("\u04d9\u0506\u0502\u04da\u04cf\u04cd\u04f2\u04ce\u04f1\u04d3\u0514\u04db", (byte) 74, 67);
					encryptedStrings[5] = StringDecoder08.decipher("\u04ec\u050a\u04ce\u0504\u04e0\u04ed\u0500\u0502\u050a\u04dd\u04f6\u04db", (byte) 74, 68);
					encryptedStrings[6] = StringDecoderTwo.reveal("\u0557\u0540\u0556\u055c\u0573\u0562\u0553\u055c\u053f\u0540\u0569\u054e", (byte) 74, 70);
					break;
				case 2:
					encryptedStrings[0] = StringDecoder17.decode("\u04e6\u04e8\u04f7\u04e0\u04e2\u04e7\u04f2\u0509\u04e0\u04ce\u04ed\u0512\u04eb\u050d\u04ee\u04f7\u04ef\u051e\u050a\u0515\u04ea\u051f\u04e6\u04e7", (byte) 74, 67);
					break;
				case 4:
					encryptedStrings[0] = StringDecoder06.decode("\u04fb\u050b\u04e4\u0510\u04f1\u04f2\u04dd\u04df\u04e1\u04e0\u0508\u04db", (byte) 74, 67);
				}
			}

		} catch (Throwable thrown) {
			// rethrow never returns; the throw keyword only tells the compiler that this path
			// ends.
			throw rethrow(thrown);
		}
	}

	/**
	 * Selects string index 0 for zero or negative input, 1 followed by the raw number below
	 * minSecondsUnit, and then 2, 3, 4 or 5 for each higher threshold, each followed by the text
	 * TextFormatter.formatLong returns; for example -5 returns the index-0 string alone.
	 */
	public static String formatDuration(long seconds) {
		if (seconds <= 0L) {
			// reversedMask, unitBits, hourBits, dayBits and yearUnit are all built from the same
			// literal, so indices 0 to 4 are decrypted with one shared key.
			return callSite1(reverseZero, reversedMask);
		} else if (seconds < minSecondsUnit) {
			// minuteMask & allOnesMask is 1 & -1 = 1; below this threshold the seconds are
			// appended without formatting.
			return callSite2(minuteMask & allOnesMask, unitBits) + seconds;
		} else {
			String strValue = TextFormatter.formatLong(seconds);
			if (seconds < hourUnit) {
				// hourMask is the reverse of 1 << 30, which is 2.
				return callSite3(hourMask, hourBits) + strValue;
			} else if (seconds < dayUnit) {
				// dayMask is the reverse of 0xC0000000, which is 3.
				return callSite4(dayMask, dayBits) + strValue;
			} else if (seconds < monthUnit) {
				// monthMask & monthBits is 4 & -1 = 4.
				return callSite5(monthMask & monthBits, yearUnit) + strValue;
			} else {
				// yearMask is 5; yearBits ^ yearOffset equals keyPartA ^ keyPartB because both
				// pairs come from the same literals, so index 5 uses the same key as cachedLabel.
				return callSite6(yearMask, yearBits ^ yearOffset) + strValue;
			}
		}
	}

	// Bootstrap method for the call sites below.
	private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
		try {
			// Looks up a static method of this class by a one-byte name and a decoded descriptor,
			// adapts it to the requested type with asType and wraps it in a MutableCallSite; name
			// is used only in the failure message.
			return new MutableCallSite(
                    lookup.findStatic(
                            EncryptedStrings3.class,
                            new String(
                                    new byte[]{97},
                                    StandardCharsets.UTF_8
                            ),
                            MethodType.fromMethodDescriptorString(
                                    StringDecoder06.decode("\u052d\u054f\u0551\u0531\u0555\u0574\u056c\u0582\u056e\u053d\u057b\u0571\u057f\u0579\u0542\u0567\u0589\u0588\u0580\u0586\u0580\u0555",(byte) 112, 67 ),
                                    EncryptedStrings3.class
                                            .getClassLoader()
                            )
                    )
            .asType(type ));
		} catch (Exception e) {
			// Lookup or conversion failures become a RuntimeException naming the requested site
			// and type, with the original exception as cause; CallSiteCell.site then wraps it in
			// BootstrapMethodError.
			throw (new RuntimeException(
                    StringDecoder10.decode("\u0568\u0575\u0574\u0537\u0577\u0573\u056e\u0577\u0582\u0571\u053e\u0571\u057f\u0586\u057c\u0576\u0584\u058a\u0546\u08d4\u08e1\u08ce\u08e0\u08dc\u08d7\u08df\u08e0\u08b3\u08db\u08dc\u08b6\u08b7\u08cd\u0560", (byte) 112, 67) +
					name + StringDecoderTwo.reveal("\u0566", (byte) 112, 70) + type.toString(),
                    e
                    )
            );
		}
	}

	/**
	 * The unchecked generic cast lets a checked Throwable pass without a throws clause, and the
	 * RuntimeException return type lets callers write throw rethrow(x).
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

	/**
	 * Links slot 0 on first use and reuses it afterwards; callSite1 to callSite6 repeat this
	 * pattern with slots 2 to 7, because slot 1 holds the bootstrap handle.
	 */
	private static String callSite0(int index, long key) {
		CallSiteCell cell = CallSiteCell.cells.get(0);

		if (cell == null) {
			try {
				cell = CallSiteCell.keep(0, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", callSiteType()), null);
			} catch (LinkageError error) {
				// Linking errors, including BootstrapMethodError from site and any error cached by
				// bootstrapHandle, are stored in the slot, so every later call throws the same
				// error instead of retrying.
				cell = CallSiteCell.keep(0, null, error);
			}
		}

		CallSite site = (CallSite)cell.get();

		try {
			// invokeExact needs the exact (int, long) to String shape from callSiteType; changing
			// the argument types or the String cast raises WrongMethodTypeException.
			return (String)site.getTarget().invokeExact(index, key);
		} catch (Throwable thrown) {
			// Throws whatever the target threw, checked or not, without wrapping it.
			throw CallSiteCell.pass(thrown);
		}
	}

	/**
	 * Caches the handle to c in slot 1 so that all seven call sites share one lookup; reflective
	 * failures are turned into a LinkageError and cached like linking errors.
	 */
	private static MethodHandle bootstrapHandle() {
		CallSiteCell cell = CallSiteCell.cells.get(1);

		if (cell == null) {
			try {
				cell = CallSiteCell.keep(1, MethodHandles.lookup().findStatic(EncryptedStrings3.class, "c", bootstrapType()), null);
			} catch (ReflectiveOperationException error) {
				cell = CallSiteCell.keep(1, null, CallSiteCell.failure(error));
			} catch (LinkageError error) {
				cell = CallSiteCell.keep(1, null, error);
			}
		}

		return (MethodHandle)cell.get();
	}

	private static MethodType bootstrapType() {
		// Matches c's parameter list exactly, as findStatic requires.
		Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
		return MethodType.methodType(Object.class, parameters);
	}

	private static MethodType callSiteType() {
		// Every site target is adapted to this type, and CallSiteCell.site checks the linked site
		// against it.
		Class[] parameters = new Class[]{Integer.TYPE, Long.TYPE};
		return MethodType.methodType(String.class, parameters);
	}

	private static String callSite1(int index, long key) {
		CallSiteCell cell = CallSiteCell.cells.get(2);

		if (cell == null) {
			try {
				cell = CallSiteCell.keep(2, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", callSiteType()), null);
			} catch (LinkageError error) {
				cell = CallSiteCell.keep(2, null, error);
			}
		}

		CallSite site = (CallSite)cell.get();

		try {
			return (String)site.getTarget().invokeExact(index, key);
		} catch (Throwable thrown) {
			throw CallSiteCell.pass(thrown);
		}
	}

	private static String callSite2(int index, long key) {
		CallSiteCell cell = CallSiteCell.cells.get(3);

		if (cell == null) {
			try {
				// The name argument differs from site to site, but c uses it only in its error
				// text, so every site links to the same target method.
				cell = CallSiteCell.keep(3, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", callSiteType()), null);
			} catch (LinkageError error) {
				cell = CallSiteCell.keep(3, null, error);
			}
		}

		CallSite site = (CallSite)cell.get();

		try {
			return (String)site.getTarget().invokeExact(index, key);
		} catch (Throwable thrown) {
			throw CallSiteCell.pass(thrown);
		}
	}

	private static String callSite3(int index, long key) {
		CallSiteCell cell = CallSiteCell.cells.get(4);

		if (cell == null) {
			try {
				cell = CallSiteCell.keep(4, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", callSiteType()), null);
			} catch (LinkageError error) {
				cell = CallSiteCell.keep(4, null, error);
			}
		}

		CallSite site = (CallSite)cell.get();

		try {
			return (String)site.getTarget().invokeExact(index, key);
		} catch (Throwable thrown) {
			throw CallSiteCell.pass(thrown);
		}
	}

	private static String callSite4(int index, long key) {
		CallSiteCell cell = CallSiteCell.cells.get(5);

		if (cell == null) {
			try {
				cell = CallSiteCell.keep(5, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e89", callSiteType()), null);
			} catch (LinkageError error) {
				cell = CallSiteCell.keep(5, null, error);
			}
		}

		CallSite site = (CallSite)cell.get();

		try {
			return (String)site.getTarget().invokeExact(index, key);
		} catch (Throwable thrown) {
			throw CallSiteCell.pass(thrown);
		}
	}

	private static String callSite5(int index, long key) {
		CallSiteCell cell = CallSiteCell.cells.get(6);

		if (cell == null) {
			try {
				cell = CallSiteCell.keep(6, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8c", callSiteType()), null);
			} catch (LinkageError error) {
				cell = CallSiteCell.keep(6, null, error);
			}
		}

		CallSite site = (CallSite)cell.get();

		try {
			return (String)site.getTarget().invokeExact(index, key);
		} catch (Throwable thrown) {
			throw CallSiteCell.pass(thrown);
		}
	}

	private static String callSite6(int index, long key) {
		CallSiteCell cell = CallSiteCell.cells.get(7);

		if (cell == null) {
			try {
				cell = CallSiteCell.keep(7, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8f", callSiteType()), null);
			} catch (LinkageError error) {
				cell = CallSiteCell.keep(7, null, error);
			}
		}

		CallSite site = (CallSite)cell.get();

		try {
			return (String)site.getTarget().invokeExact(index, key);
		} catch (Throwable thrown) {
			throw CallSiteCell.pass(thrown);
		}
	}

	static {
		// Shift distances are taken mod 32, so this rotates 7168 (7 << 10) right by 10 and gives 7
		// slots for encryptedStrings.
		labelCount = 7168 >>> 74 | 7168 << -74;
		// Rotates 3 << 26 right by 25 (89 mod 32), which gives 6, the index used for cachedLabel.
		labelMask = 201326592 >>> 89 | 201326592 << ~89 + 1;
		minSecondsUnit = Long.reverse(3422735716801576960L);
		// Rotates 32 right by 5 (229 mod 32) to 1; & ~0 leaves the value unchanged.
		minuteMask = (32 >>> 229 | 32 << ~229 + 1) & ~0;
		hourUnit = Long.reverse(4296434044511453184L);
		// Reversing -1 gives -1, so any mask ANDed with it stays the same.
		allOnesMask = Integer.reverse(-1);
		unitBits = Long.reverse(9087834963480646205L);
		dayUnit = Long.reverse(7309342195222315008L);
		hourMask = Integer.reverse(1073741824);
		hourBits = Long.reverse(9087834963480646205L);
		monthUnit = Long.reverse(3654671097611157504L);
		dayMask = Integer.reverse(-1073741824);
		dayBits = Long.reverse(9087834963480646205L);
		yearUnit = Long.reverse(9087834963480646205L);
		monthMask = Integer.reverse(536870912);
		// Rotating -1 by any distance leaves -1.
		monthBits = -1 >>> 153 | -1 << ~153 + 1;
		yearBits = Long.reverse(7646683082722087485L);
		// Rotates 5 << 21 right by 21 (213 mod 32), which gives 5.
		yearMask = 10485760 >>> 213 | 10485760 << -213;
		keyPartA = Long.reverse(7646683082722087485L);
		yearOffset = Long.reverse(1441151880758558720L);
		// Evaluates to 0, so sumValues starts at the first element.
		startIndex = (0 >>> 44 | 0 << ~44 + 1) & ~0;
		keyPartB = Long.reverse(1441151880758558720L);
		// Reversing 0xE0000000 gives 7, so the decryption cache has the same size as
		// encryptedStrings.
		stringCount = Integer.reverse(-536870912);
		// Both arrays must exist before initStrings and callSite0 run below, because those steps
		// write into them.
		decryptedStrings = new String[stringCount];
		encryptedStrings = new String[labelCount];
		initStrings();
		// Links the first call site and decrypts index 6 while the class is initialising, so a key
		// or linking failure here stops the class from loading.
		cachedLabel = callSite0(labelMask, keyPartA ^ keyPartB);
	}


	private static final class CallSiteCell {
		/**
		 * Slot 1 holds the bootstrap handle; slots 0 and 2 to 7 hold the sites of callSite0 to
		 * callSite6.
		 */
		static final AtomicReferenceArray<CallSiteCell> cells = new AtomicReferenceArray<>(8);
		final Object value;
		final LinkageError error;

		CallSiteCell(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static CallSiteCell keep(int cell, Object value, LinkageError error) {
			// compareAndSet keeps the first cell stored, so a racing thread's cell is discarded
			// and both callers get back the stored one.
			cells.compareAndSet(cell, null, new CallSiteCell(value, error));
			return cells.get(cell);
		}

		Object get() {
			// A cell holds either a value or an error, and a cached error is thrown again on every
			// access.
			if(this.error != null) {
				throw this.error;
			} else {
				return this.value;
			}
		}

		static Object site(MethodHandle bootstrap, Object... arguments) {
			try {
				Object made = bootstrap.invokeWithArguments(arguments);
				// The bootstrap result must be a CallSite whose target type equals arguments[2],
				// the requested MethodType; otherwise linking fails.
				if(!(made instanceof CallSite)) {
					throw new ClassCastException();
				} else if(!((CallSite)made).getTarget().type().equals(arguments[2])) {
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

		static Object constant(MethodHandle bootstrap, Object... arguments) {
			try {
				if(bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				} else {
					return  MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
				}
			} catch (Error error) {
				throw error;
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		static LinkageError failure(ReflectiveOperationException thrown) {
			// A LinkageError cause is returned as it is; otherwise the exception kind picks the
			// matching error subclass.
			if (thrown.getCause() instanceof LinkageError) {
				return (LinkageError)thrown.getCause();
			}
			LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
			// Later checks override earlier ones, so an exception of none of the three kinds keeps
			// IncompatibleClassChangeError.
			error = thrown instanceof IllegalAccessException?new IllegalAccessError(thrown.getMessage()):error;
			error = thrown instanceof NoSuchMethodException?new NoSuchMethodError(thrown.getMessage()):error;
			error = thrown instanceof NoSuchFieldException?new NoSuchFieldError(thrown.getMessage()):error;
			// The cause is the original's own cause when there is one, and otherwise the
			// reflective exception itself.
			error.initCause(thrown.getCause() == null?thrown:thrown.getCause());
			return error;
		}

		/**
		 * Same unchecked throw as rethrow; the return type only lets callers write throw pass(x).
		 */
		static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
			throw (T) thrown;
		}
	}
}
