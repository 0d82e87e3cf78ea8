/*
 * Builds captcha tree nodes from tag groups held in AntiBotState and writes each node to a Netty
 * ByteBuf in one of two forms, picked by the PacketContext version. A node carries either a whole
 * CaptchaNodeGroup, or a name plus CaptchaEntry children. The static initializer fills the string
 * tables first, then creates ROOT and five node lists. buildNodes reads child tags under keys that
 * come from the decoder method a. Each decodeX helper reaches a through its own MutableCallSite,
 * linked once and held in a CallSiteCache slot, so the string tables must be loaded before any
 * node is built.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.captcha.tag.CaptchaNodeGroup;
import com.prisarel.antibot.captcha.tag.NamedTag;
import com.prisarel.antibot.captcha.tag.Packet;

import io.netty.buffer.ByteBuf;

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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Nodes from buildNodes have a null captcha, and ROOT has a null name and null entries. write
 * reads only the fields that match the negotiated version.
 */
public class CaptchaNode implements NetworkField {
	private final String name;
	private final CaptchaNodeGroup captcha;
	private final CaptchaEntry[] entries;
	
	/**
	 * Each of the lists below is built once during class initialization and is never reassigned.
	 */
	public static final List<CaptchaNode> ROOTS;
	public static final CaptchaNode ROOT;
	public static final List<CaptchaNode> PRIMARY_NODES;
	public static final List<CaptchaNode> SECONDARY_NODES;
	public static final List<CaptchaNode> TERTIARY_NODES;
	public static final List<CaptchaNode> QUATERNARY_NODES;

	// Indices and keys passed to the string decoder
	private static long maskA;
	/**
	 * Field initializers and the static block run in source order, so maskB is set before the
	 * static block reads it.
	 */
	private static int maskB = (0 >>> 89 | 0 << ~89 + 1) & ~0;
	private static int maskC;
	private static long maskD;
	private static int maskE;
	private static long maskF;
	private static long maskG;
	private static int maskH;
	private static int maskI;
	private static long maskJ;
	private static int maskK;
	private static int maskL;
	private static long seedM;
	private static long maskN;
	private static int seedO;
	private static long shiftP;
	private static long maskQ;
	private static int seedR;
	private static int seedS;
	private static long maxNameLength;
	private static int noClassArgCount;
	private static long maskV;
	private static long maskW;
	private static int decodedCount;
	private static int encodedCount;
	private static String[] decodedStrings;
	private static String[] encodedStrings;
	
	static {
		// The decode calls use these values in pairs as (index, key). maskD, maskJ and
		// maxNameLength reverse the same literal, so they are equal. The four key XORs
		// (maskF^maskG, seedM^maskN, shiftP^maskQ, maskV^maskW) also yield one shared key value.
		maskC = (-1 >>> 232 | -1 << -232) & ~0;
		maskD = Long.reverse(-4968778548420282936L);
		maskE = Integer.reverse(Integer.MIN_VALUE);
		maskF = Long.reverse(-7274621557633976888L);
		maskG = Long.reverse(2305843009213693952L);
		maskH = Integer.reverse(1073741824);
		maskI = -1 >>> 192 | -1 << ~192 + 1;
		maskJ = Long.reverse(-4968778548420282936L);
		maskK = Integer.reverse(0);
		maskL = Integer.reverse(-1073741824);
		seedM = Long.reverse(-7274621557633976888L);
		maskN = Long.reverse(2305843009213693952L);
		seedO = Integer.reverse(536870912);
		shiftP = Long.reverse(-7274621557633976888L);
		maskQ = Long.reverse(2305843009213693952L);
		seedR = Integer.reverse(-1610612736);
		seedS = Integer.reverse(-1);
		maxNameLength = Long.reverse(-4968778548420282936L);
		noClassArgCount = Integer.reverse(1610612736);
		maskV = Long.reverse(-7274621557633976888L);
		maskW = Long.reverse(2305843009213693952L);
		decodedCount = -2147483645 >>> 95 | -2147483645 << ~95 + 1;
		encodedCount = Integer.reverse(-536870912);
		// decodedStrings caches plaintext and encodedStrings holds Base64 ciphertext. Every index
		// passed to a must be below both lengths.
		decodedStrings = new String[decodedCount];
		encodedStrings = new String[encodedCount];
		// This call must come before buildNodes below. Those calls decode lookup keys through a,
		// which reads encodedStrings.
		loadStrings();
		// ROOT keeps the resolved group whole for the legacy wire form. PRIMARY_NODES resolves
		// with the same argument and splits the group into named nodes.
		final CaptchaNodeGroup proxyServer = AntiBotState.proxyServer.resolve(PacketContext.maskL);
		ROOT = new CaptchaNode(proxyServer, null, null);
		PRIMARY_NODES = CaptchaNode.buildNodes(AntiBotState.proxyServer.resolve(PacketContext.maskL));
		SECONDARY_NODES = CaptchaNode.buildNodes(AntiBotState.secondaryGroup);
		ROOTS = CaptchaNode.buildNodes(AntiBotState.rootGroup);
		TERTIARY_NODES = CaptchaNode.buildNodes(AntiBotState.tertiaryGroup);
		QUATERNARY_NODES = CaptchaNode.buildNodes(AntiBotState.createChallenge);
	}

	/**
	 * For each named tag in root, the loop finds the child with that name, steps into its entries
	 * node under a decoded key, and walks the static end's children. An empty group gives an empty
	 * list.
	 */
	public static List<CaptchaNode> buildNodes(CaptchaNodeGroup root) {
		CaptchaNode rootNode;
		List<CaptchaNode> rootNodes = new ArrayList<>();
		for (NamedTag namedTag : root) {
			String rootName = namedTag.name;
			ArrayList<CaptchaEntry> captchaEntries = new ArrayList<>();
			for (Packet captchaEntryNode : root.findNode(rootName)
					.findNode(decodeEntriesKey(maskB & maskC, maskD)).getStaticEnd().children) {
				// Each child packet's static tag gives one entry: a type name from one decoded
				// key, and a nested tag from another.
				CaptchaNodeGroup node = captchaEntryNode.getStaticTag();
				captchaEntries.add(new CaptchaEntry(node.findNode(decodeEntryNameKey(maskE, maskF ^ maskG)).getTypeName(),
						node.findNode(decodeEntryTagKey(maskH & maskI, maskJ)).getStaticTag()));
			}
			// toArray allocates a new array of the right size when the passed length is smaller
			// than the list. Otherwise it fills the array it was given.
			rootNode = new CaptchaNode(null, rootName, captchaEntries.toArray(new CaptchaEntry[maskK]));
			rootNodes.add(rootNode);
		}
		return rootNodes;
	}

	@Override
	public PacketType getType() {
		// All instances report the same packet type, whatever form they hold.
		return PacketType.cipherKey;
	}

	// Links a call site to the string decoder method "a"
	private static Object bootstrap(MethodHandles.Lookup lookup, String siteName, MethodType type) {
		try {
			// The located handle is adapted with asType to the type the caller requests. A
			// MutableCallSite lets later code retarget the site without relinking.
			return new MutableCallSite(lookup.findStatic(CaptchaNode.class,
					new String(new byte[] {97}, StandardCharsets.UTF_8),
					MethodType.fromMethodDescriptorString(u3c1u3b3u3a0u3bcu3c3u3beu39bu3b8u39bu3c6u3b5u3a6.D("",
					(byte) 22, 68), CaptchaNode.class.getClassLoader())).asType(type));
		} catch (Exception e) {
			// Any lookup or adaptation failure becomes a RuntimeException. Its message joins
			// decoded text with the site name and the requested type.
			throw new RuntimeException(u3c6u3a8u3a3u3b7u3c9u3b6u3bau39b.C("",
					(byte) 22, 67) + siteName + u3b6u3b5u3b7u3bdu394u3bdu3b4u3c4u3a9.F("", (byte) 22, 70)
					+ type.toString(), e);
		}
	}

	/**
	 * Returns null for nodes built by buildNodes.
	 */
	public CaptchaNodeGroup getCaptcha() {
		return this.captcha;
	}

	/**
	 * The entries array is stored by reference, so getChildren hands back this same array.
	 */
	public CaptchaNode(CaptchaNodeGroup captcha, String name, CaptchaEntry[] entries) {
		this.captcha = captcha;
		this.name = name;
		this.entries = entries;
	}
	
	@Override
	public void write(ByteBuf byteBuf, PacketContext packetContext) {
		// Newer contexts get the name, a VarInt count and each entry in array order. Older ones
		// get the whole tag group as one compound.
		if (packetContext.isAtLeast(PacketContext.entryListVersion)) {
			ByteBufWriter.writeString(byteBuf, this.name);
			ByteBufWriter.writeVarInt(byteBuf, this.entries.length);
			for (CaptchaEntry entry : this.entries) {
				entry.write(byteBuf);
			}
		} else {
			ByteBufWriter.writeNbtCompound(byteBuf, this.captcha, null);
		}
	}
	
	/**
	 * Returns null for ROOT.
	 */
	public CaptchaEntry[] getChildren() {
		return this.entries;
	}
	
	public String getName() {
		return this.name;
	}
	
	// Decodes and caches the string at the given index; looked up by name from bootstrap
	private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
			InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
		// The key is mixed with the same constant that loadStrings uses, plus an extra XOR with
		// 0x4.
		long keyValue = key ^ 0x4L ^ 0xC55E18067FB1DED2L;
		// Decryption runs only on the first request for an index. Later calls return the cached
		// string.
		if (decodedStrings[index] == null) {
			Cipher cipher;
			SecretKeyFactory secretKeyFactory;
			try {
				cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
				secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
			} catch (Exception e) {
				throw new RuntimeException(com.prisarel.antibot.u3bdu3beu394u3a8u3b8u3b3u3b4u3a8u393u3b3.E("", (byte)27, 69));
			} 
			// The long is split big-endian into eight key bytes. For example, 0x0102030405060708
			// gives 01, 02 and so on up to 08: byte i takes bits left after shifting out the top
			// 8*i bits.
			byte[] keyBytes = new byte[8];
			keyBytes[0] = (byte)(int)(keyValue >>> 56L);
			for (int i = 1; i < 8; i++)
				keyBytes[i] = (byte)(int)(keyValue << 8 * i >>> 56L); 
			DESKeySpec desKeySpec = new DESKeySpec(keyBytes);
			SecretKey secretKey = secretKeyFactory.generateSecret(desKeySpec);
			// Mode 2 is Cipher.DECRYPT_MODE, and each call builds a fresh IvParameterSpec.
			cipher.init(2, secretKey, new IvParameterSpec(new byte[8]));
			// The ciphertext is Base64-decoded, then decrypted, then read as UTF-8.
			decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
		} 
		return decodedStrings[index];
	}
	
	@Override
	public String toString() {
		// Four decoded fragments surround the captcha, name and children. Arrays.deepToString
		// prints "null" for ROOT's null entries.
		return decodeToStringPrefix(maskL, seedM ^ maskN) + this.getCaptcha() + decodeNameLabel(seedO, shiftP ^ maskQ) + this.getName() + decodeEntriesLabel(seedR & seedS, maxNameLength) + Arrays.deepToString(this.getChildren()) + decodeToStringSuffix(noClassArgCount, maskV ^ maskW);
	}
	
	/**
	 * The cast to T is erased, so the original throwable propagates unchanged, checked or not. The
	 * return type lets callers write throw in front of the call.
	 */
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable exception) throws T {
		throw (T) exception;
	}
	
	// Fills the encoded string table; only the first case runs
	private static void loadStrings() {
		try {
			// maskA is assigned here, not at its declaration. The key uses only the shared
			// constant, without the 0x4 XOR applied in a.
			maskA = 1418576322482589913L;
			long keyValue = maskA ^ 0xC55E18067FB1DED2L;
			Cipher cipher = Cipher.getInstance(new String((new byte[0]), StandardCharsets.UTF_8));
			SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String((new byte[0]), StandardCharsets.UTF_8));
			byte[] keyBytes = new byte[8];
			keyBytes[0] = (byte)(int)(keyValue >>> 56L);
			for (int i = 1; i < 8; i++)
				keyBytes[i] = (byte)(int)(keyValue << 8 * i >>> 56L); 
			DESKeySpec desKeySpec = new DESKeySpec(keyBytes);
			SecretKey secretKey = secretKeyFactory.generateSecret(desKeySpec);
			IvParameterSpec ivSpec = new IvParameterSpec(new byte[8]);
			cipher.init(2, secretKey, ivSpec);
			int j = 1;
			for (int k = 0; k < j; k++) {
				switch (k) {
					case 0:
						// Case 0 writes slots 0 through 6, so encodedCount must be at least 7. A
						// shorter array throws an index error, which is rethrown below.
						encodedStrings[0] = com.prisarel.antibot.u3bdu3beu394u3a8u3b8u3b3u3b4u3a8u393u3b3.F("", (byte) 22, 70);
						encodedStrings[1] = com.prisarel.antibot.u3a6u3bfu3c9u3b6u3c9u3c6u3c0u3c9u3c8u394u3b2u3bd.C("", (byte) 22, 67);
						encodedStrings[2] = com.prisarel.antibot.u3c8u3c7u3c6u3c7u3c8u3a0u3b5u3a9u3c7u394u39bu3bf.E("", (byte) 22, 69);
						encodedStrings[3] = com.prisarel.antibot.u3a6u3bfu3c9u3b6u3c9u3c6u3c0u3c9u3c8u394u3b2u3bd.A("", (byte) 22, 65);
						encodedStrings[4] = com.prisarel.antibot.u393u3b8u3c6u3c1u3c5u3bdu3b9u3c8.A("", (byte) 22, 65);
						encodedStrings[5] = com.prisarel.antibot.u3a0u3a8u3bfu3a0u3c0u3b1u3a3u3b9.F("", (byte) 22, 70);
						encodedStrings[6] = com.prisarel.antibot.u393u3b8u3c6u3c1u3c5u3bdu3b9u3c8.E("", (byte) 22, 69);
						break;
					case 1:
						encodedStrings[0] = com.prisarel.antibot.u3a0u3a8u3bfu3a0u3c0u3b1u3a3u3b9.A("", (byte) 22, 65);
						encodedStrings[1] = com.prisarel.antibot.u394u3bdu3c7u3bdu3c1u3a9u393u3bau3bau3bbu3ba.D("", (byte) 22, 68);
						encodedStrings[2] = com.prisarel.antibot.u3bfu3b6u3b2u3b9u3bcu3c9u3c4u3b2.D("", (byte) 22, 68);
						encodedStrings[3] = com.prisarel.antibot.u3beu3b1u3bbu3c5u3b4u3bcu3c4u3c2u3b5u394u393u3bfu3b6u3bf.D("", (byte) 22, 68);
						encodedStrings[4] = com.prisarel.antibot.u3c6u3a8u3a3u3b7u3c9u3b6u3bau39b.C("", (byte) 22, 67);
						encodedStrings[5] = com.prisarel.antibot.u3bfu3b6u3b2u3b9u3bcu3c9u3c4u3b2.A("", (byte) 22, 65);
						encodedStrings[6] = com.prisarel.antibot.u3bdu3beu394u3a8u3b8u3b3u3b4u3a8u393u3b3.A("", (byte) 22, 65);
						break;
					case 2:
						encodedStrings[0] = com.prisarel.antibot.u3c6u3b1u39bu3b3u3a6u3c5u3c9u3c7u3b2u3b5u3a3.A("", (byte) 22, 65);
						break;
					case 4:
						encodedStrings[0] = com.prisarel.antibot.u3c6u3b1u39bu3b3u3a6u3c5u3c9u3c7u3b2u3b5u3a3.B("", (byte) 22, 66);
						break;
				} 
			} 
		} catch (Throwable throwable) {
			// An exception escaping the static initializer surfaces as ExceptionInInitializerError
			// for a non-Error throwable. After that, the class cannot be used.
			throw sneakyThrow(throwable);
		} 
	}

	// Each decode method links its own call site to the string decoder on first use
	private static String decodeEntriesKey(int index, long key) {
		// Slot 0 is linked on first call. A LinkageError is stored in the slot too, so later calls
		// rethrow the same error from get.
		CallSiteCache linked = CallSiteCache.cells.get(0);
		if (linked == null) {
			try {
				linked = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
			} catch (LinkageError error) {
				linked = CallSiteCache.keep(0, null, error);
			}
		}
		try {
			// invokeExact needs the exact (int, long) to String type. That matches decoderType,
			// which site checks against the target.
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
		} catch (Throwable thrown) {
			// Throwables from the decoder, checked ones included, propagate unchanged.
			throw CallSiteCache.pass(thrown);
		}
	}

	/**
	 * Slot 1 caches the handle to this class's static bootstrap method, found by bootstrapType.
	 * Every decode helper shares it.
	 */
	private static MethodHandle bootstrapHandle() {
		CallSiteCache linked = CallSiteCache.cells.get(1);
		if (linked == null) {
			try {
				linked = CallSiteCache.keep(1,
						MethodHandles.lookup()
						.findStatic(CaptchaNode.class, "", bootstrapType()), null);
			} catch (ReflectiveOperationException error) {
				// Reflective failures are turned into the matching LinkageError before caching.
				// This keeps CallSiteCache's error field typed.
				linked = CallSiteCache.keep(1, null, CallSiteCache.failure(error));
			} catch (LinkageError error) {
				linked = CallSiteCache.keep(1, null, error);
			}
		}
		return (MethodHandle) linked.get();
	}

	/**
	 * This is the (Lookup, String, MethodType) to Object shape that bootstrap declares.
	 */
	private static MethodType bootstrapType() {
		Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
		return MethodType.methodType(Object.class, parameters);
	}

	/**
	 * This is the (int, long) to String shape of a, which every decode helper invokes.
	 */
	private static MethodType decoderType() {
		Class<?>[] parameters = {int.class, long.class};
		return MethodType.methodType(String.class, parameters);
	}

	/**
	 * Same linking pattern as decodeEntriesKey, on slot 2. buildNodes uses it for the entry
	 * type-name key.
	 */
	private static String decodeEntryNameKey(int index, long key) {
		CallSiteCache linked = CallSiteCache.cells.get(2);
		if (linked == null) {
			try {
				linked = CallSiteCache.keep(2, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
			} catch (LinkageError error) {
				linked = CallSiteCache.keep(2, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
		} catch (Throwable thrown) {
			throw CallSiteCache.pass(thrown);
		}
	}

	/**
	 * Slot 3, used by buildNodes for the nested tag key.
	 */
	private static String decodeEntryTagKey(int index, long key) {
		CallSiteCache linked = CallSiteCache.cells.get(3);
		if (linked == null) {
			try {
				linked = CallSiteCache.keep(3, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
			} catch (LinkageError error) {
				linked = CallSiteCache.keep(3, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
		} catch (Throwable thrown) {
			throw CallSiteCache.pass(thrown);
		}
	}

	/**
	 * Slot 4, giving the first toString fragment.
	 */
	private static String decodeToStringPrefix(int index, long key) {
		CallSiteCache linked = CallSiteCache.cells.get(4);
		if (linked == null) {
			try {
				linked = CallSiteCache.keep(4, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
			} catch (LinkageError error) {
				linked = CallSiteCache.keep(4, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
		} catch (Throwable thrown) {
			throw CallSiteCache.pass(thrown);
		}
	}

	/**
	 * Slot 5, giving the fragment placed between the captcha and the name.
	 */
	private static String decodeNameLabel(int index, long key) {
		CallSiteCache linked = CallSiteCache.cells.get(5);
		if (linked == null) {
			try {
				linked = CallSiteCache.keep(5, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
			} catch (LinkageError error) {
				linked = CallSiteCache.keep(5, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
		} catch (Throwable thrown) {
			throw CallSiteCache.pass(thrown);
		}
	}

	/**
	 * Slot 6, giving the fragment placed before the children.
	 */
	private static String decodeEntriesLabel(int index, long key) {
		CallSiteCache linked = CallSiteCache.cells.get(6);
		if (linked == null) {
			try {
				linked = CallSiteCache.keep(6, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
			} catch (LinkageError error) {
				linked = CallSiteCache.keep(6, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
		} catch (Throwable thrown) {
			throw CallSiteCache.pass(thrown);
		}
	}

	/**
	 * Slot 7, giving the last toString fragment.
	 */
	private static String decodeToStringSuffix(int index, long key) {
		CallSiteCache linked = CallSiteCache.cells.get(7);
		if (linked == null) {
			try {
				linked = CallSiteCache.keep(7, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
			} catch (LinkageError error) {
				linked = CallSiteCache.keep(7, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
		} catch (Throwable thrown) {
			throw CallSiteCache.pass(thrown);
		}
	}
	
	/**
	 * Holds one write-once result per slot: a linked object or the LinkageError from linking.
	 * Eight slots cover the bootstrap handle plus seven decode sites.
	 */
	private static final class CallSiteCache {

	    static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(8);
	    final Object value;

	    final LinkageError error;

	    CallSiteCache(Object value, LinkageError error) {
	      this.value = value;
	      this.error = error;
	    }

	    static CallSiteCache keep(int id, Object value, LinkageError error) {
	      // compareAndSet stores only the first result. A thread that loses the race reads and
	      // returns the winner's cell, so all callers share one outcome.
	      cells.compareAndSet(id, null, new CallSiteCache(value, error));
	      return cells.get(id);
	    }

	    /**
	     * A stored error is thrown on every access instead of retrying the link.
	     */
	    Object get() {
	      if (error != null) {
	        throw error;
	      }
	      return value;
	    }

	    /**
	     * args[2] is the requested MethodType. The bootstrap result must be a CallSite whose
	     * target has exactly that type, or a WrongMethodTypeException follows.
	     */
	    static Object site(MethodHandle bootstrap, Object... args) {
	      try {
	        Object result = bootstrap.invokeWithArguments(args);
	        if (!(result instanceof CallSite)) {
	          throw new ClassCastException();
	        }
	        if (!((CallSite) result).getTarget().type().equals(args[2])) {
	          throw new WrongMethodTypeException();
	        }
	        return result;
	      } catch (Error error) {
	        throw error;
	      } catch (Throwable other) {
	        throw new java.lang.BootstrapMethodError(other);
	      }
	    }

	    /**
	     * Requires a bootstrap with at least two parameters and Lookup first. The result is passed
	     * through an identity handle for the class in args[2], so a mismatched result fails with
	     * ClassCastException, which is then wrapped.
	     */
	    static Object constant(MethodHandle bootstrap, Object... args) {
	      try {
	        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
	          throw new java.lang.BootstrapMethodError();
	        }
	        return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
	      } catch (Error error) {
	        throw error;
	      } catch (Throwable other) {
	        throw new java.lang.BootstrapMethodError(other);
	      }
	    }

	    static LinkageError failure(ReflectiveOperationException cause) {
	      // A LinkageError already present as the cause is reused directly.
	      if (cause.getCause() instanceof LinkageError) {
	        return (LinkageError) cause.getCause();
	      }
	      LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
	      // The checks run in order and the last match wins. For example, a NoSuchMethodException
	      // becomes NoSuchMethodError, and an unlisted type stays IncompatibleClassChangeError.
	      if (cause instanceof IllegalAccessException) {
	        error = new IllegalAccessError(cause.getMessage());
	      }
	      if (cause instanceof NoSuchMethodException) {
	        error = new NoSuchMethodError(cause.getMessage());
	      }
	      if (cause instanceof NoSuchFieldException) {
	        error = new NoSuchFieldError(cause.getMessage());
	      }
	      // The chained cause is the inner cause when one exists, otherwise the reflective
	      // exception itself.
	      error.initCause(cause.getCause() == null ? cause : cause.getCause());
	      return error;
	    }

	    /**
	     * Works like sneakyThrow: the erased cast rethrows cause unchanged.
	     */
	    static <T extends Throwable> RuntimeException pass(Throwable cause) throws T {

	      throw (T) cause;
	    }
	  }
}
