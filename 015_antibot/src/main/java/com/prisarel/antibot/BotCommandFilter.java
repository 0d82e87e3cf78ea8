/*
 * Tests chat messages and tab-completion suggestions on a BungeeCord proxy against a set of
 * command names built from a lowercased prefix, and cancels the chat event or drops suggestions as
 * integer flag fields decide. Every character and flag is computed by bit operations in the static
 * initializer. Strings such as the split pattern are decrypted lazily through method-handle call
 * sites, and each resolved link is cached in a Linkage cell. The static initializer must run
 * first, because it sizes the string arrays that the decryption method reads. When accept is
 * called, it may also register a CommandFilter that shares the same prefix and command names.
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
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.stream.Collectors;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import net.md_5.bungee.api.event.ChatEvent;
import net.md_5.bungee.api.event.TabCompleteEvent;
import net.md_5.bungee.event.EventHandler;

public class BotCommandFilter implements ProxyListener {

	/**
	 * This initializer runs before the static block, in textual order. For ints, Java uses only
	 * the low 5 bits of a shift distance: 210 & 31 is 18 and ~210 + 1 is -210, whose low bits are
	 * 14, so the expression rotates the constant right by 18 bits.
	 */
	private static int commandSuffixChar = 25952256 >>> 210 | 25952256 << ~210 + 1;
	private static int namespaceStartChar;
	private static int namespaceSuffixChar;
	private static int kindSuffixChar;
	private static int kindNamespaceStartChar;
	private static int kindNamespaceSuffixChar;
	private static int leadingChar;

	private static int classNameIndex;
	private static int classNameIndexMask;
	private static long classNameKey;
	private static int classCheckArgCount;
	private static int listenerOptionCount;

	/**
	 * Flags in this group and the next are read as booleans by testing for nonzero or for bit 0,
	 * so their encoded values alone fix what the handlers do.
	 */
	private static int cancelFlag;
	private static int cursorIndex;
	private static int emptyChar;
	private static int suggestionStartChar;
	private static int suggestionSeparatorChar;
	private static int suggestFlagA;
	private static int suggestFlagB;

	private static int emptyAllowFlag;
	private static int commandCharIndex;
	private static int commandChar;
	private static int nonCommandFlag;
	private static int splitPatternIndex;
	private static long splitPatternKey;
	private static long splitPatternMask;
	private static int firstPartIndex;
	private static int blockedFlag;
	private static int allowedFlag;

	private static int decodedCount;
	private static int encodedCount;

	/**
	 * Holds the key seed used by initEncodedStrings; a() uses the key argument of each call
	 * instead.
	 */
	private static long cryptKeyLow;
	/**
	 * decodedStrings caches plaintext by index, and encodedStrings holds the Base64 ciphertext for
	 * the same index.
	 */
	private static String[] decodedStrings;
	private static String[] encodedStrings;
	
	/**
	 * The names the filter recognizes, built in the constructor and passed on to CommandFilter in
	 * accept.
	 */
	private final Set<String> commandNames;
	private final String commandPrefix;
	/**
	 * The same names with leadingChar in front, matched against the first word of a chat message
	 * or suggestion.
	 */
	private final Set<String> blockedNames;

	static {
		// The constants are kept in an encoded form and decoded when the class loads.
		namespaceStartChar = Integer.reverse(1543503872);
		// This is a rotation by 15 bits followed by an AND with all ones, which changes nothing;
		// several lines below repeat this pattern with other distances or use Integer.reverse
		// instead.
		namespaceSuffixChar = (3244032 >>> 15 | 3244032 << -15) & ~0;
		kindSuffixChar = (805306374 >>> 124 | 805306374 << ~124 + 1) & ~0;
		kindNamespaceStartChar = Integer.reverse(1543503872);
		kindNamespaceSuffixChar = 103809024 >>> 52 | 103809024 << -52;
		classNameIndex = Integer.reverse(0);
		classNameIndexMask = Integer.reverse(-1);
		classNameKey = Long.reverse(6349145580997905215L);
		classCheckArgCount = (0 >>> 43 | 0 << ~43 + 1) & ~0;
		listenerOptionCount = (0 >>> 227 | 0 << -227) & ~0;
		cancelFlag = Integer.reverse(0);
		cursorIndex = Integer.reverse(0);
		emptyChar = Integer.reverse(-201326592);
		emptyAllowFlag = Integer.reverse(0);
		commandCharIndex = (0 >>> 156 | 0 << ~156 + 1) & ~0;
		commandChar = (6016 >>> 39 | 6016 << -39) & ~0;
		nonCommandFlag = 0 >>> 108 | 0 << ~108 + 1;
		splitPatternIndex = (4096 >>> 76 | 4096 << ~76 + 1) & ~0;
		splitPatternKey = Long.reverse(-2297765703553447105L);
		splitPatternMask = Long.reverse(-5188146770730811392L);
		firstPartIndex = (0 >>> 254 | 0 << ~254 + 1) & ~0;
		blockedFlag = Integer.reverse(Integer.MIN_VALUE);
		allowedFlag = Integer.reverse(0);
		suggestionStartChar = (48128 >>> 42 | 48128 << ~42 + 1) & ~0;
		suggestionSeparatorChar = Integer.reverse(1543503872);
		suggestFlagB = (4194304 >>> 182 | 4194304 << -182) & ~0;
		suggestFlagA = Integer.reverse(0);
		leadingChar = 394264576 >>> 215 | 394264576 << ~215 + 1;
		decodedCount = Integer.reverse(1073741824);
		encodedCount = Integer.reverse(1073741824);
		// The arrays must exist before initEncodedStrings, which writes into encodedStrings; a()
		// later indexes both arrays by uniqueID.
		decodedStrings = new String[decodedCount];
		encodedStrings = new String[encodedCount];
		initEncodedStrings();
	}

	// Looked up by name from the call site bootstrap.
	private static String a(final int uniqueID, final long key)
			throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException,
			IllegalBlockSizeException {
		// The per-call key is folded with two fixed constants before it becomes the DES key, so
		// callers pass a pre-mixed value.
		long xorKey = key ^ 0x1DL ^ 0xAE3EFD51FD67F76DL;
		// The plaintext for an index is decrypted once; later calls return the cached string.
		if (decodedStrings[uniqueID] == null) {
			Cipher cipher;
			SecretKeyFactory skf;
			try {
				cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
				skf = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
			} catch (Exception e) {
				throw new RuntimeException(DecryptionErrors.decodeA("", (byte)50, 65));
			}
			final byte[] key8 = new byte[8];
			key8[0] = (byte) (xorKey >>> 56);
			for (int i = 1; i < 8; i++) {
				// Takes byte i of the key, most significant first; for i = 1, shifting left 8 and
				// then unsigned right 56 leaves bits 55 to 48 in the low byte.
				key8[i] = (byte) (xorKey << i * 8 >>> 56);
			}
			cipher.init(Cipher.DECRYPT_MODE, skf.generateSecret(new DESKeySpec(key8)),
					new IvParameterSpec(new byte[8]));
			// The slot is decoded from Base64, decrypted with the cipher set up above and read as
			// UTF-8; a wrong key makes doFinal throw BadPaddingException out of this method.
			decodedStrings[uniqueID] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[uniqueID])),
					StandardCharsets.UTF_8);
		}
		return decodedStrings[uniqueID];
	}

	private static void initEncodedStrings() {
		try {
			cryptKeyLow = -229409381118298105L;
			final long xorKey = cryptKeyLow ^ 0xAE3EFD51FD67F76DL;
			Cipher cipher = Cipher.getInstance(new String(new byte[] { }, StandardCharsets.UTF_8));
			SecretKeyFactory skf = SecretKeyFactory.getInstance(new String(new byte[] { }, StandardCharsets.UTF_8));
			byte[] key8 = new byte[8];
			key8[0] = (byte) (xorKey >>> 56);
			for (int i = 1; i < 8; i++) {
				key8[i] = (byte) (xorKey << i * 8 >>> 56);
			}
			cipher.init(Cipher.DECRYPT_MODE, skf.generateSecret(new DESKeySpec(key8)), new IvParameterSpec(new byte[8]));

			// With count set to 1, the loop runs only for z = 0, and case 0 fills slots 0 and 1.
			int count = 1;
			for (int z = 0; z < count; z++) {
				switch (z) {
					case 0:
						encodedStrings[0] = StringDecoder11.decodeA("", (byte)21, 65);
						encodedStrings[1] = StringDecoder4.decodeD("", (byte)21, 68);
						break;
					case 1:
						encodedStrings[0] = FallbackStringDecoder.decodeA("", (byte)21, 65);
						encodedStrings[1] = MethodDescriptorParser.decodeB("", (byte)21, 66);
						break;
					case 2:
						encodedStrings[0] = StringDecoderD.decodeE("", (byte)21, 69);
						break;
					case 4:
						encodedStrings[0] = StringDecoderF.decodeC("", (byte)21, 67);
						break;
					default:
						break;
				}
			}
		} catch (Throwable thrown) {
			// rethrow passes the Throwable on unwrapped, so a failure here surfaces as an error
			// during class initialization.
			throw rethrow(thrown);
		}
	}

	public BotCommandFilter(AntiBotPlugin antiBot) {
		// The prefix is the lowercased result of getVersion; every entry in both sets begins with
		// it.
		commandPrefix = antiBot.getVersion().toLowerCase(Locale.ENGLISH);

		Set<String> commands = new HashSet<>();
		commands.add(commandPrefix + (char) commandSuffixChar);
		// Each base form is added twice: once as prefix plus a suffix character, and once in a
		// namespace form where the prefix appears again after a separator character.
		commands.add(commandPrefix + (char) namespaceStartChar + commandPrefix + (char) namespaceSuffixChar);

		// Every CommandKind adds the same two forms, with its lowercased name placed after the
		// prefix.
		for (CommandKind commandKind : CommandKind.values()) {
			final String name = commandKind.getName().toLowerCase(Locale.ENGLISH);
			commands.add(commandPrefix + name + (char) kindSuffixChar);
			commands.add(commandPrefix + (char) kindNamespaceStartChar + commandPrefix + name + (char) kindNamespaceSuffixChar);
		}

		commandNames = WrappedSet.of(commands);
		// Each entry gets leadingChar in front, so a message's first word is compared with the
		// whole prefixed form.
		blockedNames = WrappedSet.of(commands.stream().map(command -> (char) leadingChar + command).collect(Collectors.toSet()));
	}

	/**
	 * BungeeCord calls handlers in ascending priority order, so this handler runs after those with
	 * lower values.
	 */
	@EventHandler(priority = 127)
	public void onChat(ChatEvent event) {
		if (isBlockedMessage(event.getMessage())) {
			// The event is only ever set to the value of cancelFlag and only when the message
			// matches; nothing is changed for other messages.
			event.setCancelled(cancelFlag != 0);
		}
	}

	/**
	 * This priority value runs the handler earlier than handlers at normal priority, and it
	 * returns at once for events that are already cancelled.
	 */
	@EventHandler(priority = -32)
	public void onTabComplete(TabCompleteEvent event) {
		if (event.isCancelled()) {
			return;
		}

		List<String> suggestions = event.getSuggestions();
		// Without suggestions there is nothing to filter, so the method stops here.
		if (suggestions.isEmpty()) {
			return;
		}

		// Trimming first means a cursor made only of whitespace counts as empty; the isEmpty test
		// short-circuits before charAt, so charAt is never called on an empty string.
		String cursor = event.getCursor().trim();
		if (cursor.isEmpty() || cursor.charAt(cursorIndex) == emptyChar) {
			// The ternary chooses between suggestFlagA and suggestFlagB: flag A applies to
			// suggestions that neither start with the prefixed form nor count as blocked, and flag
			// B applies to all others.
			suggestions.removeIf(suggestion -> !(suggestion.startsWith((char) suggestionStartChar + commandPrefix + (char) suggestionSeparatorChar) ||
					isBlockedMessage(suggestion)) ? (suggestFlagA & 1) != 0 : (suggestFlagB & 1) != 0);
		}
	}

	/**
	 * Serves both chat messages and single suggestions.
	 */
	private boolean isBlockedMessage(String message) {
		if (message.isEmpty()) {
			return emptyAllowFlag != 0;
		}

		// Only messages whose character at commandCharIndex equals commandChar go on to the name
		// check; for all other messages, nonCommandFlag decides the result.
		if (message.charAt(commandCharIndex) != commandChar) {
			return nonCommandFlag != 0;
		}

		// The split regex comes from decryptSiteA, which caches it after the first call, although
		// split itself still compiles the pattern on each call.
		String[] parts = message.split(decryptSiteA(splitPatternIndex, splitPatternKey ^ splitPatternMask));
		// && binds tighter than ?:, so blockedFlag applies only when split returned at least one
		// part and the lowercased first part is in blockedNames. The length test matters because
		// split returns an empty array when the whole message consists of separator matches.
		return parts.length > 0
				&& blockedNames.contains(parts[firstPartIndex].toLowerCase(Locale.ENGLISH))
						? (blockedFlag & 1) != 0 : (allowedFlag & 1) != 0;
	}

	/**
	 * This bootstrap finds a static method of this class with a decoded descriptor, adapts it to
	 * the requested type with asType and wraps it in a MutableCallSite.
	 */
	private static Object bootstrapCallSite(MethodHandles.Lookup lookup, String methodName, MethodType methodType) {
		try {
			return new MutableCallSite(lookup.findStatic(BotCommandFilter.class,
					new String(new byte[] {97}, StandardCharsets.UTF_8),
					MethodType.fromMethodDescriptorString(DescriptorDecoder.decodeA("", (byte)47, 65),
							BotCommandFilter.class.getClassLoader())).asType(methodType));
		} catch (Exception e) {
			// Any lookup or adaptation failure becomes a RuntimeException whose message names the
			// requested method and type, with the cause kept.
			throw new RuntimeException(
					CallSiteErrorDecoder.decodeE("", (byte)47, 69) + methodName
							+ CallSiteTypeDecoder.decodeE("", (byte)47, 69)
							+ methodType.toString(),
					e);
		}
	}

	@Override
	public void accept(Object plugin) {
		// The interface default runs first, and the registration below is added after it.
		ProxyListener.super.accept(plugin);

		// The CommandFilter is registered only when the availability check returns true for the
		// decrypted class name.
		if (ReflectionUtil.isClassAvailable(decryptSiteB(classNameIndex & classNameIndexMask, classNameKey),
				new String[classCheckArgCount])) {
			((AntiBotPlugin) plugin).registerListener(
					new CommandFilter(commandPrefix, commandNames),
					new ListenerOption[listenerOptionCount]);
		}
	}

	/**
	 * Because of erasure, the cast to T is unchecked, so the original Throwable is thrown
	 * unchanged while the compiler treats it as unchecked; the RuntimeException return type lets
	 * callers write throw rethrow(x).
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

	/**
	 * Holds either a resolved value or the LinkageError from resolving it, so a failed link fails
	 * the same way on every later call.
	 */
	private static final class Linkage {
    
	  final Object value;
    
	  final LinkageError error;
    
	  /**
	   * Cell 1 holds the bootstrap handle, and cells 0 and 2 hold the call sites of decryptSiteA
	   * and decryptSiteB.
	   */
	  final static AtomicReferenceArray<Linkage> linkCells = new AtomicReferenceArray<Linkage>(3);
    
	  Linkage(Object value, LinkageError error) {
      
	      this.value = value;
      
	      this.error = error;
    
	  } 
    
	  static Linkage keep(int linkIndex, Object value, LinkageError error) {
      
	      // compareAndSet lets only the first writer fill an empty cell; when two threads race,
	      // both read back and use the winner's Linkage.
	      linkCells.compareAndSet(linkIndex, null, new Linkage(value, error));
      
	      return linkCells.get(linkIndex);
    
	  } 
    
	  /**
	   * Throws the stored error if there is one; otherwise returns the value.
	   */
	  Object get() {
      
	      if (error != null)
        
	          throw error; 
      
	      return value;
    
	  } 
    
	  /**
	   * args[2] must be a Class, because identity on it casts the bootstrap's result to that type.
	   */
	  static Object constant(MethodHandle bootstrap, Object... args) {
		      
	      try {
        
	          // A bootstrap must take at least two parameters and take a Lookup first.
	          if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
          
	              throw new BootstrapMethodError(); 
        
	          // Errors from the bootstrap pass through unchanged, and any other Throwable is
	          // wrapped in BootstrapMethodError.
	          return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));
	      
	      } catch (Error e) {
        
	          throw e;
	      
	      } catch (Throwable e) {
        
	          throw new BootstrapMethodError(e);
        
	      }	      
    
	  }
    
	  static Object site(MethodHandle bootstrap, Object... args) {
	      
	      try {
        
	          final Object site = bootstrap.invokeWithArguments(args);
        
	          if (!(site instanceof CallSite))
          
	              throw new ClassCastException(); 
        
	          // args[2] is the expected MethodType; a call site whose target has a different type
	          // is rejected before it is cached.
	          if (!((CallSite)site).getTarget().type().equals(args[2]))
          
	              throw new WrongMethodTypeException(); 
        
	          return site;
	      } catch (Error e) {
        
	          throw e;
	      } catch (Throwable e) {
        
	          throw new BootstrapMethodError(e);
        
	      }	      
    
	  }
    
	  static LinkageError failure(ReflectiveOperationException error) {
      
	      // If the cause is already a LinkageError, it is returned unchanged.
	      if (error.getCause() instanceof LinkageError)
        
	          return (LinkageError)error.getCause(); 
    
		  // The general IncompatibleClassChangeError is replaced by the matching error for illegal
		  // access, a missing method or a missing field.
		  LinkageError failure = new IncompatibleClassChangeError(error.getMessage());
		  if (error instanceof IllegalAccessException)
		      failure = new IllegalAccessError(error.getMessage());
		  if (error instanceof NoSuchMethodException)
		      failure = new NoSuchMethodError(error.getMessage());
		  if (error instanceof NoSuchFieldException)
		      failure = new NoSuchFieldError(error.getMessage());
		  // The underlying cause is kept when there is one; otherwise the reflective exception
		  // itself becomes the cause.
		  failure.initCause((error.getCause() != null) ? error.getCause() : error);
		  return failure;
    
	  } 
    
	  /**
	   * This uses the same erased-cast technique as rethrow in the outer class.
	   */
	  static <T extends Throwable> RuntimeException pass(Throwable mustThrow) throws T {
		  
		  throw (T) mustThrow;
    
	  } 
	
	};

	/**
	 * Builds the (Lookup, String, MethodType) to Object type that bootstrapCallSite has.
	 */
	private static MethodType bootstrapType() {
		  Class<?>[] types = { 
				  MethodHandles.Lookup.class, 
				  String.class, 
				  MethodType.class };
		  return MethodType.methodType(Object.class, types);	
	}

	private static MethodHandle bootstrapHandle() {
		  Linkage link = (Linkage) Linkage.linkCells.get(1);
		  if (link == null) {
			    try {
			 	// A failed lookup is stored in cell 1 as a LinkageError, so every later call
			 	// rethrows it instead of retrying.
			 	link = (Linkage) Linkage.keep(1, MethodHandles.lookup().findStatic(BotCommandFilter.class, "", bootstrapType()), null);
			    } catch (ReflectiveOperationException wrapper) {
			      link = (Linkage) Linkage.keep(1, null, Linkage.failure(wrapper));
			    } catch (LinkageError wrapper) {
			      link = (Linkage) Linkage.keep(1, null, wrapper);
			    }
			  }
			  return (MethodHandle)link.get();
			}

	/**
	 * The (int, long) to String type of a(), which the call sites must match exactly.
	 */
	private static MethodType decryptType() {
		Class<?>[] types = { int.class, long.class };
		return MethodType.methodType(String.class, types);
	}

	private static String decryptSiteA(int uniqueID, long key) {
		      Linkage link = (Linkage) Linkage.linkCells.get(0);
		      if (link == null) {
		        try {
		          // The first call links cell 0 through the cached bootstrap; Linkage.site checks
		          // that the target type is (int, long) to String.
		          link = (Linkage) Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
		        } catch (LinkageError wrapper) {
		          link = (Linkage) Linkage.keep(0, null, wrapper);
		        } 
		      } 
		      try {
		        // invokeExact needs the call's static type to match the target exactly, which the
		        // int and long arguments and the String cast provide.
		        return (String)((CallSite)link.get()).getTarget().invokeExact(uniqueID, key);
		      } catch (Throwable thr) {
		        // Exceptions thrown by the target reach the caller unwrapped.
		        throw (RuntimeException)Linkage.pass(thr);
		      } 
		    }

	/**
	 * Works like decryptSiteA but keeps its call site in cell 2, so the two sites link and fail
	 * independently.
	 */
	private static String decryptSiteB(int uniqueID, long key) {
		      Linkage link = (Linkage) Linkage.linkCells.get(2);
		      if (link == null) {
		        try {
		          link = (Linkage) Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
		        } catch (LinkageError wrapper) {
		          link = (Linkage) Linkage.keep(2, null, wrapper);
		        } 
		      } 
		      try {
		        return (String)((CallSite)link.get()).getTarget().invokeExact(uniqueID, key);
		      } catch (Throwable thr) {
		        throw (RuntimeException)Linkage.pass(thr);
		      } 
		    }

}
