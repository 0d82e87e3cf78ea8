/*
 * A named-tag compound in memory: an ordered list of NamedTag entries that can be written as a
 * stream of entries closed by an end byte, read back, printed with indentation, looked up by name
 * and compared without regard to order. Every piece of fixed text it prints or builds (type name,
 * tag name, line format, indent step, name separator, fallback prefix and suffix) is fetched at
 * run time. Each fetch passes an index and a key to a lazily linked call site held in a Linkage
 * cell. The class initializer must fill the encoded-string table before any of those fetches.
 */
package com.prisarel.antibot.captcha.nbt;

import com.prisarel.antibot.StringDecoder7;
import com.prisarel.antibot.CipherMessages;
import com.prisarel.antibot.StringDecoder12;
import com.prisarel.antibot.StringDecoder09;
import com.prisarel.antibot.StringDecoder10;
import com.prisarel.antibot.StringDecoder103;
import com.prisarel.antibot.ErrorMessages;
import com.prisarel.antibot.StringDecoder01;
import com.prisarel.antibot.StringDecoder8;
import com.prisarel.antibot.StringDecoder15;
import com.prisarel.antibot.ByteStringTool;
import com.prisarel.antibot.StringDecoder03;
import com.prisarel.antibot.StringDecoderJ;
import com.prisarel.antibot.StringDecoder21;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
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
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class ChannelBinder extends NbtTag implements Iterable<NamedTag> {

	/**
	 * Each text has an index field and two key fields; callers pass the index and keyA ^ keyB, and
	 * the call site turns them into the string.
	 */
	private static int nameSepIndex;
	private static long nameSepKeyA;
	private static long nameSepKeyB;
	private static int fmtIndex;
	private static long fmtKeyA;
	private static long fmtKeyB;
	private static int argCount;
	private static int argIndex0;
	private static int argIndex1;
	private static int sepIndex;
	private static int sepMask;
	private static long sepKey;
	private static int typeNameIndex;
	private static long typeNameKeyA;
	private static long typeNameKeyB;
	private static int tagNameIndex;
	private static long tagNameKeyA;
	private static long tagNameKeyB;
	private static int typeId;
	private static int presentFlag;
	private static int prefixIndex;
	private static long prefixKeyA;
	private static long prefixKeyB;
	private static int suffixIndex;
	private static long suffixKeyA;
	private static long suffixKeyB;
	/**
	 * The equals method returns each of these flags as flag != 0, so its outcome for each case is
	 * set here rather than written as a literal.
	 */
	private static int equalsSelfResult;
	private static int equalsNonListResult;
	private static int equalsFirstPassResult;
	private static int equalsSecondPassResult;
	private static int equalsFallbackResult;
	/**
	 * Starting value for the XOR in hashCode; an empty compound hashes to exactly this value.
	 */
	private static int hashSeed;
	private static int decodedCount;
	private static int encodedCount;
	/**
	 * decodedStrings caches the result for each slot of encodedStrings; a null slot means it has
	 * not been decoded yet.
	 */
	private static String[] decodedStrings;
	private static String[] encodedStrings;
	private static long stringKeySeed;
	/**
	 * Rotating zero by any amount leaves zero, so the byte that closes a compound is 0, the same
	 * value readEntries and readTagsInto stop on.
	 */
	private static int terminator = (0 >>> 243 | 0 << -243) & ~0;

    /**
     * Entries in insertion order; duplicate names are allowed, and fromString returns the first
     * match.
     */
    final List<NamedTag> tags;

	static {
		// Expressions of the form x >>> n | x << -n rotate x right by n mod 32; each field gets a
		// value computed from its constant.
		nameSepIndex = Integer.reverse(0);
		nameSepKeyA = Long.reverse(7683541650146405071L);
		nameSepKeyB = Long.reverse(7638104968020361216L);
		fmtIndex = (268435456 >>> 156 | 268435456 << ~156 + 1) & ~0;
		fmtKeyA = Long.reverse(7683541650146405071L);
		fmtKeyB = Long.reverse(7638104968020361216L);
		argCount = Integer.reverse(1073741824);
		argIndex0 = 0 >>> 187 | 0 << -187;
		argIndex1 = Integer.reverse(Integer.MIN_VALUE);
		sepIndex = 4 >>> 193 | 4 << ~193 + 1;
		// Reversing the bits of -1 gives -1 again, so the mask used in appendWith leaves sepIndex
		// unchanged.
		sepMask = Integer.reverse(-1);
		sepKey = Long.reverse(45436682126043855L);
		typeNameIndex = (25165824 >>> 23 | 25165824 << ~23 + 1) & ~0;
		typeNameKeyA = Long.reverse(7683541650146405071L);
		typeNameKeyB = Long.reverse(7638104968020361216L);
		tagNameIndex = (Integer.MIN_VALUE >>> 61 | Integer.MIN_VALUE << -61) & ~0;
		tagNameKeyA = Long.reverse(7683541650146405071L);
		tagNameKeyB = Long.reverse(7638104968020361216L);
		typeId = 10485760 >>> 116 | 10485760 << ~116 + 1;
		presentFlag = Integer.reverse(Integer.MIN_VALUE);
		prefixIndex = Integer.reverse(-1610612736);
		prefixKeyA = Long.reverse(7683541650146405071L);
		prefixKeyB = Long.reverse(7638104968020361216L);
		suffixIndex = 393216 >>> 112 | 393216 << -112;
		suffixKeyA = Long.reverse(7683541650146405071L);
		suffixKeyB = Long.reverse(7638104968020361216L);
		equalsSelfResult = (64 >>> 198 | 64 << ~198 + 1) & ~0;
		equalsNonListResult = (0 >>> 86 | 0 << -86) & ~0;
		equalsFirstPassResult = Integer.reverse(0);
		equalsSecondPassResult = Integer.reverse(0);
		equalsFallbackResult = Integer.reverse(Integer.MIN_VALUE);
		hashSeed = (0 >>> 228 | 0 << ~228 + 1) & ~0;
		// Integer.reverse(-536870912) is 7, which gives room for slots 0 through 6, the slots
		// initStrings writes.
		decodedCount = Integer.reverse(-536870912);
		encodedCount = Integer.reverse(-536870912);
		// The arrays must exist before initStrings runs, because it writes into encodedStrings
		// directly.
		decodedStrings = new String[decodedCount];
		encodedStrings = new String[encodedCount];
		initStrings();
	}

    public ChannelBinder() {
        this.tags = new ArrayList<>();
    }

    public ChannelBinder(List<? extends NamedTag> tags) {
        // The list is copied into a new ArrayList, so later changes to the caller's list do not
        // reach this compound; a null list makes the constructor throw.
        this.tags = new ArrayList<>(tags);
    }

    /**
     * The name is not checked against existing entries, so calling this twice with one name stores
     * two entries.
     */
    public void putTag(String name, NbtTag tag) {
        add(new NamedTag(name, tag));
    }

    public void add(NamedTag tag) {
        tags.add(tag);
    }

    public int size() {
        return tags.size();
    }
    public boolean isEmpty() {
        return tags.isEmpty();
    }

    @Override
    public ChannelBinder getEmptyTag() {
        // Returns this same instance, not a new empty compound, so changes made through the result
        // affect this object.
        return this;
    }

    @Override
    public int getTypeId() {
		return typeId;
    }

    public String getTypeName() {
		// Fetched on every call through call-site cell 3; nothing is stored on the instance.
		return typeNameText(typeNameIndex, typeNameKeyA ^ typeNameKeyB);
    }

    @Override
    public void writeValue(DataOutputStream dos) throws IOException {
        // Each entry writes itself in list order, and the closing zero byte follows; an empty
        // compound writes only that byte.
        for (TagLike tag : tags) {
            tag.write(dos);
        }
        dos.writeByte(terminator);
    }

	@Override
	public String toString() {
        return toPrettyString();
    }

	@Override
	public boolean equals(Object o) {
		// The identity and type checks come first, so the entry comparison runs only against
		// another ChannelBinder.
		if (o == this) {
			return equalsSelfResult != 0;
		}
		if (!(o instanceof ChannelBinder)) {
			return equalsNonListResult != 0;
		}
		ChannelBinder listTag = (ChannelBinder) o;
		// First pass: each entry here must be found by name in the other compound with an equal
		// payload; on a miss, fromString yields a generated CaptchaMessage that is compared
		// instead.
		for (NamedTag tag : tags) {
			if (!listTag.fromString(tag.getName()).equals(tag.payload)) {
				return equalsFirstPassResult != 0;
			}
		}
		// Second pass is the mirror check, so entries present only in the other compound are
		// caught too.
		for (NamedTag tag : listTag.tags) {
			if (!fromString(tag.getName()).equals(tag.payload)) {
				return equalsSecondPassResult != 0;
			}
		}
		return equalsFallbackResult != 0;
	}

	@Override
	public int hashCode() {
		// XOR does not depend on order, which matches equals ignoring order. Two entries with
		// equal hashes cancel: hashes 5 and 5 give seed ^ 5 ^ 5, which is the seed.
		int hash = hashSeed;
		for (NamedTag tag : tags) {
			hash ^= tag.hashCode();
		}
		return hash;
    }

    @Override
    public void appendWith(StringBuilder sb, String indent) {
		// Writes the indent and header, then for each entry one formatted line built from the
		// indent and the entry name, then the payload one indent step deeper.
		sb.append(indent);
        appendHeader(sb);
		for (NamedTag tag : tags) {
			String format = formatText(fmtIndex, fmtKeyA ^ fmtKeyB);
			// The array size from argCount must cover both argIndex0 and argIndex1, or the stores
			// below throw ArrayIndexOutOfBoundsException.
			Object[] args = new Object[argCount];
			args[argIndex0] = indent;
			args[argIndex1] = tag.getName();
			sb.append(String.format(format, args));
			// The deeper indent is the current indent plus the step text, so nesting depth adds
			// one step per level.
			tag.payload.appendWith(sb, indent + separatorText(sepIndex & sepMask, sepKey));
		}
    }

	@Override
	public TagLike fromString(String string) {
		// Linear scan in insertion order; with duplicate names the earliest matching entry wins.
		for (TagLike tag : tags) {
			if (tag.hasStringValue(string)) {
				return tag.asTag();
			}
		}
		// On a miss, nothing is thrown; a new CaptchaMessage is returned, made of the prefix text,
		// the requested string and the suffix text.
		return new CaptchaMessage(prefixText(prefixIndex, prefixKeyA ^ prefixKeyB) + string + suffixText(suffixIndex, suffixKeyA ^ suffixKeyB));
	}

	@Override
	public void fail(String string, TagLike defaultValue) {
		// Always throws a plain Error, whatever the arguments.
		throw new Error();
	}

    @Override
    public Iterator<NamedTag> iterator() {
        return tags.iterator();
    }

    @Override
    public boolean isPresent() {
		return presentFlag != 0;
    }

    // Skips the entries of a compound until the end marker.
    static void readEntries(DataInputStream dataInputStream) {
        while (true) {
            try {
                // A type byte of 0 is the end marker. Any other byte is followed by a name, which
                // skipPayload consumes, and then a payload that readPayload reads and discards.
                byte typeId = dataInputStream.readByte();
                if (typeId != 0) {
                    StringTag.skipPayload(dataInputStream);
                    NbtTag.readPayload(typeId, dataInputStream);
                } else {
                    break;
                }
            } catch (IOException e) {
                break;
            }
        }
    }

    static Map<String, TagLike> readTagsInto(DataInputStream dataInputStream, String tagName, Map<String, TagLike> parsedTags, Set<String> waitingTags, Set<String> awaitingTags) {
        while (true) {
            try {
                // Each entry is a type byte, then a name read by StringTag.read, then the payload.
                byte typeId = dataInputStream.readByte();
                if (typeId != 0) {
                    NbtTag tag = StringTag.read(dataInputStream);
                    // The entry's path is the parent tagName, the separator text and the entry
                    // name, so nested names build dotted-style paths from the root.
                    if (!NamedTag.readTagInto(dataInputStream, parsedTags, waitingTags, awaitingTags, typeId, tagName + nameSeparatorText(nameSepIndex, nameSepKeyA ^ nameSepKeyB) + tag.asString())) {
                        // When readTagInto does not take the entry, its payload is read here and
                        // discarded so the stream stays aligned on the next entry.
                        NbtTag.readPayload(typeId, dataInputStream);
                    } else if (waitingTags.isEmpty()) {
                        break;
                    }
                } else {
                    break;
                }
            } catch (IOException e) {
                break;
            }
        }

        return parsedTags;
    }

    public static NbtTag readList(DataInputStream dataInputStream) {
        // Reads named tags until readTag returns the end tag; each other result is cast to
        // NamedTag, so readTag must return one for every non-end entry.
        ChannelBinder listTag = new ChannelBinder();
        while (true) {
            TagLike tag = NamedTag.readTag(dataInputStream);
            if (!tag.isEnd()) {
                listTag.add((NamedTag) tag);
            } else {
                break;
            }
        }
        return listTag;
    }

	@Override
	public String getTagName() {
		return tagNameText(tagNameIndex, tagNameKeyA ^ tagNameKeyB);
    }

	// Decrypts and caches the string at the given index; looked up by name from the call site bootstrap.
	private static String a(int i, long j) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
		// The key is the argument mixed with two constants; its eight bytes, taken from the top
		// byte down, form the cipher key.
		long j2 = j ^ 0x56L ^ 0x33d4f18d1844c5bbL;
		// The slot is decoded only once; later calls with the same index return the cached string
		// without touching the cipher.
		if (decodedStrings[i] == null) {
			Cipher cipher1;
			SecretKeyFactory keyFactory1;
			try {
				cipher1 = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
				keyFactory1 = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
			} catch (Exception e2) {
				throw new RuntimeException(StringDecoder12.unpack("", (byte) 0, 68));
			}
			byte[] bArray = new byte[8];
			bArray[0] = (byte) (j2 >>> 56);
			for (int i2 = 1; i2 < 8; i2++) {
				// Shifting left by 8*i and then right by 56 keeps byte i counted from the most
				// significant end, so bArray holds j2 in big-endian order.
				bArray[i2] = (byte) ((j2 << (i2 * 8)) >>> 56);
			}
			// Mode 2 is Cipher.DECRYPT_MODE; the Base64 text in encodedStrings[i] is decoded,
			// decrypted and read as UTF-8.
			cipher1.init(2, keyFactory1.generateSecret(new DESKeySpec(bArray)), new IvParameterSpec(new byte[8]));
			decodedStrings[i] = new String(cipher1.doFinal(Base64.getDecoder().decode(encodedStrings[i])), StandardCharsets.UTF_8);
		}
		return decodedStrings[i];
    }

	// Bootstrap for the string call sites; binds them to the decrypt method.
	private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
		try {
			// The found method handle is adapted with asType to the type the call site asks for,
			// and the handle is wrapped in a MutableCallSite.
			return new MutableCallSite(lookup.findStatic(ChannelBinder.class,
					new String(new byte[]{97}, StandardCharsets.UTF_8),
					MethodType.fromMethodDescriptorString(StringDecoder8.unpack("", (byte) 83, 68),
					ChannelBinder.class.getClassLoader()))
					.asType(type));
		} catch (Exception e) {
			// Any lookup or adaptation failure becomes a RuntimeException whose message includes
			// the requested name and type.
			throw new RuntimeException(StringDecoder03.decode("", (byte) 83, 65) + name
					+ StringDecoder10.decrypt("", (byte) 83, 67) + type.toString(), e);
		}
	}

	private static String formatText(int index, long keyBits) {
		// Cell 0 caches either the linked call site or the LinkageError raised while linking, so a
		// failed link fails the same way on every later call.
		Linkage linked = Linkage.cells.get(0);
		if (linked == null) {
			try {
				linked = Linkage.keep(0, Linkage.site(secondaryMethodHandle(), MethodHandles.lookup(), "", siteType()), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(0, null, error);
			}
		}
		try {
			// invokeExact needs the exact (int, long) String type; Linkage.site has already
			// checked that the target's type equals siteType.
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, keyBits);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static MethodHandle secondaryMethodHandle() {
		// Cell 1 holds the bootstrap method handle shared by all seven text methods, so the lookup
		// happens once.
		Linkage cached = Linkage.cells.get(1);
		if (cached == null) {
			try {
				MethodType methodType = secondaryMethodType();
				Class<?> cls = ChannelBinder.class;
				MethodHandle raw = MethodHandles.lookup().findStatic(cls, "", methodType);
				cached = Linkage.keep(1, raw, null);
			} catch (ReflectiveOperationException e2) {
				// Reflective failures are turned into the matching LinkageError so they can be
				// cached and rethrown like link errors.
				cached = Linkage.keep(1, null, Linkage.failure(e2));
			} catch (LinkageError failure) {
				cached = Linkage.keep(1, null, failure);
			}
		}
		return (MethodHandle) cached.get();
	}

	private static MethodType secondaryMethodType() {
		Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
		return MethodType.methodType(Object.class, parameters);
	}

	private static MethodType siteType() {
		// The shape every text call site must have: an int index and a long key in, a String out.
		Class<?>[] parameters = {int.class, long.class};
		return MethodType.methodType(String.class, parameters);
	}

	private static void initStrings() {
		try {
			stringKeySeed = -912920588233308842L;
			// The seed is stored in a static field before use; the key bytes are then built the
			// same big-endian way as in a.
			long key = stringKeySeed ^ 0x33d4f18d1844c5bbL;
			Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
			byte[] keyArray = new byte[8];
			keyArray[0] = (byte) (key >>> 56);
			for (int i = 1; i < 8; i++) {
				keyArray[i] = (byte) ((key << (i * 8)) >>> 56);
			}
			cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyArray)), new IvParameterSpec(new byte[8]));
			// count is 1, so the loop runs once and only case 0 assigns slots, filling 0 through
			// 6.
			int count = 1;
			for (int i = 0; i < count; i++) {
				switch (i) {
					case 0:
						encodedStrings[0] = StringDecoder09.unscramble("", (byte) 64, 70);
						encodedStrings[1] = StringDecoder7.decrypt("", (byte) 64, 67);
						encodedStrings[2] = StringDecoder8.decrypt("", (byte) 64, 67);
						encodedStrings[3] = ByteStringTool.unmask("", (byte) 64, 69);
						encodedStrings[4] = StringDecoder12.unmask("", (byte) 64, 69);
						encodedStrings[5] = ByteStringTool.unmask("", (byte) 64, 69);
						encodedStrings[6] = CipherMessages.unmask("", (byte) 64, 69);
						break;
					case 1:
						encodedStrings[0] = StringDecoder12.decrypt("", (byte) 64, 67);
						encodedStrings[1] = StringDecoder103.unpack("", (byte) 64, 68);
						encodedStrings[2] = StringDecoderJ.decode("", (byte) 64, 65);
						encodedStrings[3] = StringDecoder09.unmask("", (byte) 64, 69);
						encodedStrings[4] = StringDecoder21.decrypt("", (byte) 64, 67);
						encodedStrings[5] = StringDecoder01.decode("", (byte) 64, 65);
						encodedStrings[6] = ErrorMessages.decode("", (byte) 64, 65);
						break;
					case 2:
						encodedStrings[0] = ErrorMessages.decrypt("", (byte) 64, 67);
						break;
					case 4:
						encodedStrings[0] = StringDecoder15.unmask("", (byte) 64, 69);
						break;
					default:
						break;
				}
			}
		} catch (Throwable th) {
			// Any failure during class setup is rethrown unchanged, so a checked crypto exception
			// escapes the static initializer as is.
			throw rethrowUnchecked(th);
		}
	}

	/**
	 * The unchecked cast lets a checked Throwable be thrown without declaring it; it never
	 * returns, and the RuntimeException return type only lets callers write throw.
	 */
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
		throw (T) thrown;
	}

	private static String separatorText(int index, long keyBits) {
		Linkage linked = Linkage.cells.get(2);
		// Same linking pattern as formatText, using cell 2; the other text methods below use cells
		// 3 to 7.
		if (linked == null) {
			try {
				linked = Linkage.keep(2, Linkage.site(secondaryMethodHandle(), MethodHandles.lookup(), "", siteType()), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(2, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, keyBits);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static String typeNameText(int index, long keyBits) {
		Linkage linked = Linkage.cells.get(3);
		if (linked == null) {
			try {
				linked = Linkage.keep(3, Linkage.site(secondaryMethodHandle(), MethodHandles.lookup(), "", siteType()), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(3, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, keyBits);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static String prefixText(int index, long keyBits) {
		Linkage linked = Linkage.cells.get(4);
		if (linked == null) {
			try {
				linked = Linkage.keep(4, Linkage.site(secondaryMethodHandle(), MethodHandles.lookup(), "", siteType()), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(4, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, keyBits);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static String suffixText(int index, long keyBits) {
		Linkage linked = Linkage.cells.get(5);
		if (linked == null) {
			try {
				linked = Linkage.keep(5, Linkage.site(secondaryMethodHandle(), MethodHandles.lookup(), "", siteType()), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(5, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, keyBits);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static String tagNameText(int index, long keyBits) {
		Linkage linked = Linkage.cells.get(6);
		if (linked == null) {
			try {
				linked = Linkage.keep(6, Linkage.site(secondaryMethodHandle(), MethodHandles.lookup(), "", siteType()), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(6, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, keyBits);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static String nameSeparatorText(int index, long keyBits) {
		Linkage linked = Linkage.cells.get(7);
		if (linked == null) {
			try {
				linked = Linkage.keep(7, Linkage.site(secondaryMethodHandle(), MethodHandles.lookup(), "", siteType()), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(7, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, keyBits);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static final class Linkage {
		/**
		 * Eight cells: 0 and 2 to 7 hold one call site per text method, and 1 holds the shared
		 * bootstrap handle.
		 */
		static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(8);
		static Linkage keep(int cell, Object oja, LinkageError linkageError) {
			// compareAndSet keeps only the first value stored; a thread that loses the race gets
			// the winner's value from the get that follows.
			cells.compareAndSet(cell, null, new Linkage(oja, linkageError));
			return cells.get(cell);
		}

		final Object value;
		final LinkageError error;

		Linkage(Object oja, LinkageError linkageError) {
			this.value = oja;
			this.error = linkageError;
		}

		Object get() {
			// A cached link failure is rethrown on every access rather than retried.
			if (this.error != null) {
				throw this.error;
			}
			return this.value;
		}

		static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
			// If the cause is already a LinkageError, it is returned directly. Otherwise the later
			// instanceof checks override the earlier ones, with IncompatibleClassChangeError as
			// the fallback.
			if (reflectiveOperationException.getCause() instanceof LinkageError) {
				return (LinkageError) reflectiveOperationException.getCause();
			}
			LinkageError newError = new IncompatibleClassChangeError(reflectiveOperationException.getMessage());
			if (reflectiveOperationException instanceof IllegalAccessException) {
				newError = new IllegalAccessError(reflectiveOperationException.getMessage());
			}
			if (reflectiveOperationException instanceof NoSuchMethodException) {
				newError = new NoSuchMethodError(reflectiveOperationException.getMessage());
			}
			if (reflectiveOperationException instanceof NoSuchFieldException) {
				newError = new NoSuchFieldError(reflectiveOperationException.getMessage());
			}
			// The cause of the new error is the original exception's cause when present, otherwise
			// the exception itself.
			newError.initCause(reflectiveOperationException.getCause() == null ? reflectiveOperationException : reflectiveOperationException.getCause());
			return newError;
		}

		static Object constant(MethodHandle methodHandle, Object... objArray) {
			try {
				// The handle must take at least two parameters and a Lookup first, the usual
				// bootstrap shape, or a BootstrapMethodError is thrown.
				if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				// The third argument is the expected Class, and the result is passed through
				// identity of that class before being returned.
				return MethodHandles.identity((Class<?>) objArray[2]).invoke(methodHandle.invokeWithArguments(objArray));
			} catch (Error e2) {
				throw e2;
			} catch (Throwable th) {
				throw new BootstrapMethodError(th);
			}
		}

		static Object site(MethodHandle methodHandle, Object... objArray) {
			try {
				Object objInvokeWithArguments = methodHandle.invokeWithArguments(objArray);
				// The bootstrap result must be a CallSite whose target type equals the requested
				// MethodType, the third argument; otherwise the call fails here instead of at
				// invokeExact.
				if (!(objInvokeWithArguments instanceof CallSite)) {
					throw new ClassCastException();
				}
				if (!((CallSite) objInvokeWithArguments).getTarget().type().equals(objArray[2])) {
					throw new WrongMethodTypeException();
				}
				return objInvokeWithArguments;
			} catch (Error e2) {
				throw e2;
			} catch (Throwable th) {
				throw new BootstrapMethodError(th);
			}
		}

		/**
		 * Same unchecked rethrow as rethrowUnchecked, used by the text methods to pass on whatever
		 * the call site target throws.
		 */
		static <T extends Throwable> RuntimeException pass(Throwable th) throws T {
			throw (T) th;
		}
	}
}
