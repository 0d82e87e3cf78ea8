/*
 * Sends a title and subtitle to a player by building a packet object through a reflectively found
 * five-argument constructor and handing it to a method on Player found by name; an empty title and
 * subtitle together reset the title instead. The class name, method name, default texts and error
 * message parts come from a string table that is decrypted with DES on first use and cached. Each
 * such string is fetched through its own call site in CallSiteLinkage, linked once by
 * bootstrapCallSite onto the decrypting method a. The static initializer must fill the encrypted
 * table before any of these lookups run.
 */
package com.prisarel.antibot;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.bukkit.entity.Player;

public class ReflectiveTitleSender implements BotActionHandler {

	/**
	 * Resolved once in the constructor and reused for every title; takes title, subtitle and the
	 * three timing ints in that order.
	 */
	private final Constructor<?> packetConstructor;
	private final Method sendMethod;

	@Override
	public void processPlayer(Player player) {
		// Used both directly and as the fallback when processPlayerDetails gets two empty strings.
		player.resetTitle();
	}

	/**
	 * Throws NoSuchMethodException when the packet class lacks a (String, String, int, int, int)
	 * constructor or Player lacks the one-argument send method, so a failed lookup stops
	 * construction.
	 */
	public ReflectiveTitleSender() throws NoSuchMethodException {
		Class<?> packetPlayOutTitle = ClassFinder.findClass(decodeClassName(rawIndex, cipherKeyHigh ^ cipherKeyLow), new String[lookupPathCount]);
		packetConstructor = packetPlayOutTitle.getConstructor(String.class, String.class, int.class, int.class, int.class);
		Class<?> playerClass = Player.class;
		// The send method is looked up on the Player interface with the packet class as its only
		// parameter, so it must accept exactly that type.
		Method sendPacketMethod = playerClass.getMethod(decodeMethodName(sendNameIndex & sendNameMask, sendNameKey), packetPlayOutTitle);
		sendMethod = sendPacketMethod;
	}

	@Override
	public void processPlayerDetails(Player player, String title, String subtitle, int fadeIn, int stay, int fadeOut) {
		// A null title or subtitle fails here with a NullPointerException; only two empty strings
		// lead to a reset.
		if (title.isEmpty() && subtitle.isEmpty()) {
			processPlayer(player);
			return;
		}

		// When just one text is empty it is replaced by a stored default, so the packet always
		// carries two non-empty strings.
		if (title.isEmpty()) title = decodeDefaultTitle(defaultTitleIndex, defaultTitleKeyHigh ^ defaultTitleKeyLow);
		if (subtitle.isEmpty()) subtitle = decodeDefaultSubtitle(defaultSubtitleIndex, defaultSubtitleKey);

		try {
			Constructor<?> paramConstruct = packetConstructor;
			Object packet = paramConstruct.newInstance(title, subtitle, fadeIn, stay, fadeOut);
			Method sendPacketMethod = sendMethod;
			sendPacketMethod.invoke(player, packet);
		} catch (ReflectiveOperationException e) {
			// Reflective failures are wrapped unchecked, with the player's name placed between the
			// decoded prefix and suffix.
			throw new RuntimeException(decodeErrorPrefix(errorPrefixIndex, errorPrefixKeyHigh ^ errorPrefixKeyLow) + player.getName() + decodeErrorSuffix(errorSuffixIndex, errorSuffixKeyHigh ^ errorSuffixKeyLow), e);
		}
	}
	
	/**
	 * Holds Base64 ciphertext filled by initEncodedStrings; decodedStrings caches the plaintext at
	 * the same index, with null meaning not decoded yet.
	 */
	private static String[] encodedStrings;
	private static String[] decodedStrings;
	private static long cipherKey;
	/**
	 * Each use site XORs the High and Low pair, so the effective key is their XOR rather than
	 * either value; the same split appears for the title, error prefix and error suffix keys.
	 */
	private static long cipherKeyHigh = Long.reverse(-9101889904023911992L); private static long cipherKeyLow = Long.reverse(-8502796096475496448L);
	/**
	 * Integer.reverse(0) is 0, so the array handed to findClass is empty.
	 */
	private static int lookupPathCount = Integer.reverse(0);
	/**
	 * Int shifts use only the low five bits of the distance, so >>>177 acts as >>>17 and the left
	 * shift by -177 acts as <<15; together they rotate right by 17, taking 131072 (bit 17) to 1.
	 */
	private static int sendNameIndex = 131072 >>> 177 | 131072 << ~177 + 1;
	/**
	 * Integer.reverse(-1) is -1, so the AND with this mask leaves sendNameIndex unchanged.
	 */
	private static int sendNameMask = Integer.reverse(-1);
	private static long sendNameKey = Long.reverse(842058073210143176L);
	private static int defaultTitleIndex = 16384 >>> 205 | 16384 << -205;
	private static long defaultTitleKeyHigh = Long.reverse(-9101889904023911992L); private static long defaultTitleKeyLow = Long.reverse(-8502796096475496448L);
	private static int defaultSubtitleIndex = Integer.reverse(-1073741824);
	private static long defaultSubtitleKey = Long.reverse(842058073210143176L);
	private static int errorPrefixIndex = (65536 >>> 14 | 65536 << ~14 + 1) & ~0;
	private static long errorPrefixKeyHigh = Long.reverse(-9101889904023911992L); private static long errorPrefixKeyLow = Long.reverse(-8502796096475496448L);
	private static int errorSuffixIndex = (671088640 >>> 27 | 671088640 << -27) & ~0;
	private static long errorSuffixKeyHigh = Long.reverse(-9101889904023911992L); private static long errorSuffixKeyLow = Long.reverse(-8502796096475496448L);
	/**
	 * Integer.reverse moves bits 29 and 30 of 1610612736 to bits 2 and 1, giving 6, so both tables
	 * hold slots 0 to 5.
	 */
	private static int decodedStringCount = Integer.reverse(1610612736), encodedStringCount = Integer.reverse(1610612736);
	private static int rawIndex = Integer.reverse(0); 
	static {
		// This block follows the field initializers in the source, so the counts are already set
		// when the arrays are sized.
		decodedStrings = new String[decodedStringCount];
		encodedStrings = new String[encodedStringCount];
		initEncodedStrings(); 
	}
	
	private static void initEncodedStrings() {
		long keyValue;
		try {
			cipherKey = 1405984778111022465L;
			keyValue = cipherKey ^ 0x4DB31C9F63C8BE89L;
			Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
			SecretKeyFactory secKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
			byte[] keyBytes = new byte[8];
			// The key is split big-endian: byte i is taken by shifting left 8*i bits and then
			// unsigned right 56, so for i = 1 it holds bits 55 down to 48.
			keyBytes[0] = (byte) (keyValue >>> 56);
			for (int i = 1; i < 8; ++i) {
				keyBytes[i] = (byte) (keyValue << i * 8 >>> 56);
			}
			DESKeySpec desKeySpec = new DESKeySpec(keyBytes);
			// Mode 2 is Cipher.DECRYPT_MODE, with an eight-byte IV as DES in a chained mode needs.
			cipher.init(2, secKeyFactory.generateSecret(desKeySpec),  new IvParameterSpec(new byte[8]));
			// The loop runs only with caseIndex 0, which fills slots 0 to 5 to match the six-slot
			// arrays.
			for (int caseIndex = 0; caseIndex < 1; ++caseIndex) {
				switch (caseIndex) { case 0: {encodedStrings[0] = StringDecoderC.E("", (byte) 0b101101, 69); encodedStrings[1] = StringDecoderA2.C("", (byte) 0x2d, 67); encodedStrings[2] = HostTextDecoder.F("", (byte) 45, 70); encodedStrings[3] = StringDecoderG.F("", (byte) 45, 70); encodedStrings[4] = StringDecoderF.F("", (byte) 45, 70); encodedStrings[5] = HexStringDecoder.A("", (byte) 45, 65); break;} case 1: {encodedStrings[0] = StringDecoderA3.C("", (byte) 45, 67); encodedStrings[1] = Base64StringDecoder.C("", (byte) 45, 67); encodedStrings[2] = StringDecoderH.E("", (byte) 45, 69); encodedStrings[3] = StringDecoderA3.C("", (byte) 45, 67); encodedStrings[4] = StringDecoderA.A("", (byte) 45, 65); encodedStrings[5] = ByteStringDecoder.E("", (byte) 45, 69); break;} case 2: {encodedStrings[0] = Base64StringDecoder.A("", (byte) 45, 65); break;} case 4: {encodedStrings[0] = MessageTextDecoder.A("", (byte) 45, 65); break;} default: {}}
			}
		}
		catch (Throwable thrown) {
			// Rethrows any failure, checked ones included, so a bad table stops class
			// initialization.
			throw sneakyThrow(thrown);
		}
	}
	
	// Decrypts the string at the given index once and caches it; looked up by name from bootstrapCallSite.
	private static String a(int stringIndex, long keyvar) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
		// The caller's key is XORed with 0x51 and then with the same constant used in
		// initEncodedStrings to derive the DES key.
		long dk = (keyvar ^ 0x51) ^ 0x4DB31C9F63C8BE89L;
		Cipher cipher;
		SecretKeyFactory secKeyFactory;
		if (decodedStrings[stringIndex] == null) {
			try {
				cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
				secKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
			} catch (Exception e) { throw new RuntimeException(KeyStringDecoder.E("", (byte) 47, 69)); }
			byte[] keyBytes = new byte[8];
			keyBytes[0] = (byte) (dk >>> 56);
			for (int i = 1; i < 8; ++i) {
				keyBytes[i] = (byte) (dk << i * 8 >>> 56);
			}
			DESKeySpec desKeySpec = new DESKeySpec(keyBytes);
			cipher.init(2, secKeyFactory.generateSecret(desKeySpec), new IvParameterSpec(new byte[8]));
			// The stored text is Base64-decoded, decrypted and read as UTF-8, and the result stays
			// cached so later calls with that index skip the cipher.
			decodedStrings[stringIndex] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[stringIndex])), StandardCharsets.UTF_8);
		}
		return decodedStrings[stringIndex];
	}
	
	/**
	 * The unchecked cast is erased, so the original throwable escapes undeclared; returning
	 * RuntimeException lets callers write throw sneakyThrow(...).
	 */
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
	
	private static Object bootstrapCallSite(MethodHandles.Lookup callerClass, String memberName, MethodType methodType) {
		try {
				MethodHandles.Lookup caller = callerClass;
				Class<?> type = ReflectiveTitleSender.class; String methodName = new String(new byte[]{97}, StandardCharsets.UTF_8); MethodType mt = MethodType.fromMethodDescriptorString(ArrayStringDecoder.C("", (byte) 42, 67), ReflectiveTitleSender.class.getClassLoader());
				MethodHandle target = caller.findStatic(type, methodName, mt);
				// asType adapts the found handle to the type the caller asked for, which
				// createCallSite then checks against the requested type.
				target = target.asType(methodType);
				return new MutableCallSite(target);
				
		} catch (Exception ex) {
			// The message names the requested member and type, so a failed link shows which call
			// site it came from.
			throw new RuntimeException(LogTextDecoder.B("", (byte) 42, 66) + memberName + ErrorStringDecoder.C("", (byte) 42, 67) + methodType.toString(), ex);
		}
	}

	private static MethodHandle bootstrapHandle() {
		// Slot 1 caches the bootstrap handle; compareAndSet keeps the first stored result if
		// several threads race here.
		if (CallSiteLinkage.cells.get(1) == null)
			try {
				CallSiteLinkage.cells.compareAndSet(1, null, new CallSiteLinkage(MethodHandles.lookup().findStatic(ReflectiveTitleSender.class, "", bootstrapType()), null));
			} catch (ReflectiveOperationException error) {
				// A reflective failure is stored as a LinkageError, so every later call rethrows
				// the same error instead of retrying.
				CallSiteLinkage.cells.compareAndSet(1, null, new CallSiteLinkage(null, CallSiteLinkage.failure(error)));
			} catch (LinkageError error) {
				CallSiteLinkage.cells.compareAndSet(1, null, new CallSiteLinkage(null, error));
			}
		return (MethodHandle) CallSiteLinkage.cells.get(1).get();
	}

	private static MethodType bootstrapType() {
		// Matches bootstrapCallSite's parameters: lookup, member name and requested type,
		// returning Object.
		return MethodType.methodType(Object.class, new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class });
	}

	private static MethodType decodeType() {
		// Matches a(int, long) returning String; invokeExact in the decode methods needs exactly
		// this shape.
		return MethodType.methodType(String.class, new Class<?>[] { int.class, long.class });
	}

	// Lazily linked call sites, each slot holding either its linked value or the linkage error.
	private static final class CallSiteLinkage {
		static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(7);
		final Object value; final LinkageError error;

		CallSiteLinkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		Object get() {
			if (error != null) throw error;
			return value;
		}

		/**
		 * Keeps a LinkageError cause as it is; otherwise picks the error matching the exception,
		 * e.g. a NoSuchMethodException without a cause becomes a NoSuchMethodError whose cause is
		 * that exception.
		 */
		static LinkageError failure(ReflectiveOperationException e) {
			Throwable cause = e.getCause();
			if (cause instanceof LinkageError) return (LinkageError) cause;
			LinkageError error = new IncompatibleClassChangeError(e.getMessage());
			if (e instanceof IllegalAccessException) error = new IllegalAccessError(e.getMessage());
			if (e instanceof NoSuchMethodException) error = new NoSuchMethodError(e.getMessage());
			if (e instanceof NoSuchFieldException) error = new NoSuchFieldError(e.getMessage());
			error.initCause(e.getCause() != null ? e.getCause() : e);
			return error;
		}

		static Object createCallSite(MethodHandle bootstrap, Object... arguments) {
			try {
				Object made = bootstrap.invokeWithArguments(arguments);
				if (!(made instanceof CallSite)) throw new ClassCastException();
				// arguments[2] is the requested MethodType, so a call site whose target has a
				// different shape is rejected.
				if (!((CallSite) made).getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();
				return made;
			} catch (Error error) { throw error; } catch (Throwable thrown) { throw new BootstrapMethodError(thrown); }
		}

		static Object createConstant(MethodHandle bootstrap, Object... arguments) {
			try {
				// Requires at least two parameters with a Lookup first; arguments[2] is then
				// treated as the Class the result is checked against through identity.
				if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
				Class<?> type = (Class<?>) arguments[2];
				return MethodHandles.identity(type).invoke(bootstrap.invokeWithArguments(arguments));
			} catch (Error error) { throw error; } catch (Throwable thrown) { throw new BootstrapMethodError(thrown); }
		}

		/**
		 * Lets a Throwable from invokeExact escape unchanged without being declared.
		 */
		static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
			throw (T) thrown;
		}
	}

	private static String decodeClassName(int stringIndex, long keyvar) {
		Object callSite;
		// Slot 0 is linked on the first call; later calls reuse the stored call site or rethrow
		// its stored linkage error.
		if (CallSiteLinkage.cells.get(0) == null)
			try {
				CallSiteLinkage.cells.compareAndSet(0, null, new CallSiteLinkage(CallSiteLinkage.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null));
			} catch (LinkageError error) {
				CallSiteLinkage.cells.compareAndSet(0, null, new CallSiteLinkage(null, error));
			}
		callSite = CallSiteLinkage.cells.get(0).get();
		try {
			// The int and long arguments and the String cast give invokeExact exactly the (int,
			// long) String type the target was adapted to.
			return (String) ((CallSite) callSite).getTarget().invokeExact(stringIndex, keyvar);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.pass(thrown);
		}
	}

	private static String decodeMethodName(int stringIndex, long keyvar) {
		Object callSite;
		// Slot 2 serves the method name; the pattern is the same as decodeClassName, with its own
		// slot so each site links separately.
		if (CallSiteLinkage.cells.get(2) == null)
			try {
				CallSiteLinkage.cells.compareAndSet(2, null, new CallSiteLinkage(CallSiteLinkage.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null));
			} catch (LinkageError error) {
				CallSiteLinkage.cells.compareAndSet(2, null, new CallSiteLinkage(null, error));
			}
		callSite = CallSiteLinkage.cells.get(2).get();
		try {
			return (String) ((CallSite) callSite).getTarget().invokeExact(stringIndex, keyvar);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.pass(thrown);
		}
	}

	private static String decodeDefaultTitle(int stringIndex, long keyvar) {
		Object callSite;
		// Slot 3 serves the default title.
		if (CallSiteLinkage.cells.get(3) == null)
			try {
				CallSiteLinkage.cells.compareAndSet(3, null, new CallSiteLinkage(CallSiteLinkage.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null));
			} catch (LinkageError error) {
				CallSiteLinkage.cells.compareAndSet(3, null, new CallSiteLinkage(null, error));
			}
		callSite = CallSiteLinkage.cells.get(3).get();
		try {
			return (String) ((CallSite) callSite).getTarget().invokeExact(stringIndex, keyvar);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.pass(thrown);
		}
	}

	private static String decodeDefaultSubtitle(int stringIndex, long keyvar) {
		Object callSite;
		// Slot 4 serves the default subtitle.
		if (CallSiteLinkage.cells.get(4) == null)
			try {
				CallSiteLinkage.cells.compareAndSet(4, null, new CallSiteLinkage(CallSiteLinkage.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null));
			} catch (LinkageError error) {
				CallSiteLinkage.cells.compareAndSet(4, null, new CallSiteLinkage(null, error));
			}
		callSite = CallSiteLinkage.cells.get(4).get();
		try {
			return (String) ((CallSite) callSite).getTarget().invokeExact(stringIndex, keyvar);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.pass(thrown);
		}
	}

	private static String decodeErrorPrefix(int stringIndex, long keyvar) {
		Object callSite;
		// Slot 5 serves the error message prefix.
		if (CallSiteLinkage.cells.get(5) == null)
			try {
				CallSiteLinkage.cells.compareAndSet(5, null, new CallSiteLinkage(CallSiteLinkage.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null));
			} catch (LinkageError error) {
				CallSiteLinkage.cells.compareAndSet(5, null, new CallSiteLinkage(null, error));
			}
		callSite = CallSiteLinkage.cells.get(5).get();
		try {
			return (String) ((CallSite) callSite).getTarget().invokeExact(stringIndex, keyvar);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.pass(thrown);
		}
	}

	private static String decodeErrorSuffix(int stringIndex, long keyvar) {
		Object callSite;
		// Slot 6 serves the error message suffix and is the last of the seven slots.
		if (CallSiteLinkage.cells.get(6) == null)
			try {
				CallSiteLinkage.cells.compareAndSet(6, null, new CallSiteLinkage(CallSiteLinkage.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null));
			} catch (LinkageError error) {
				CallSiteLinkage.cells.compareAndSet(6, null, new CallSiteLinkage(null, error));
			}
		callSite = CallSiteLinkage.cells.get(6).get();
		try {
			return (String) ((CallSite) callSite).getTarget().invokeExact(stringIndex, keyvar);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.pass(thrown);
		}
	}
}
