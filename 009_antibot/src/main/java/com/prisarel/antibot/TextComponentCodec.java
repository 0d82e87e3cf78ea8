/*
 * Turns legacy section-sign formatted strings into chat components and writes them to a Netty
 * buffer, either as a JSON string or, on protocol versions that take NBT components, as an NBT tag
 * built from the component's Gson tree. toBinaryTag and toJson convert recursively between Gson
 * trees and Adventure NBT tags. Exception text and some compound keys come from a lazily filled
 * cache of decrypted strings that the stringSite helpers reach through a call site linked once per
 * cell and kept in CallLinkage. The static block has to fill encryptedStrings before any of those
 * lookups run.
 */
package com.prisarel.antibot;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.internal.LazilyParsedNumber;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufOutputStream;

import java.io.IOException;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import net.kyori.adventure.nbt.BinaryTag;
import net.kyori.adventure.nbt.BinaryTagType;
import net.kyori.adventure.nbt.BinaryTagTypes;
import net.kyori.adventure.nbt.ByteArrayBinaryTag;
import net.kyori.adventure.nbt.ByteBinaryTag;
import net.kyori.adventure.nbt.CompoundBinaryTag;
import net.kyori.adventure.nbt.DoubleBinaryTag;
import net.kyori.adventure.nbt.EndBinaryTag;
import net.kyori.adventure.nbt.FloatBinaryTag;
import net.kyori.adventure.nbt.IntArrayBinaryTag;
import net.kyori.adventure.nbt.IntBinaryTag;
import net.kyori.adventure.nbt.ListBinaryTag;
import net.kyori.adventure.nbt.LongArrayBinaryTag;
import net.kyori.adventure.nbt.LongBinaryTag;
import net.kyori.adventure.nbt.ShortBinaryTag;
import net.kyori.adventure.nbt.StringBinaryTag;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.serializer.gson.GsonComponentSerializer;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

/**
 * The two write methods implement StringCodec2, and the static conversion methods need no
 * instance.
 */
public class TextComponentCodec implements StringCodec2 {
    /**
     * Built in the static block only after the string tables exist; it reads section-sign codes,
     * including hex colours.
     */
    private static final LegacyComponentSerializer legacySerializer;
    /**
     * Set in initEncryptedStrings and XORed with a constant to produce the key bytes.
     */
    private static long desKeySeed;
    /**
     * Lazy cache filled by a(), where a null slot means that index has not been decrypted yet.
     */
    private static String[] decryptedStrings;
    /**
     * Base64 ciphertexts written by initEncryptedStrings and decoded by a() one index at a time.
     */
    private static String[] encryptedStrings;
    private static int decryptedStringCount;
    private static int encryptedStringCount;

            /**
             * These ints and longs are the index and key arguments for the stringSite helpers, and
             * the long pairs are XORed together at each call site.
             */
            private static int fieldCountOffset;
            /**
             * Evaluates to 0 and is written as the two-byte root-name length in writeComponent.
             */
            private static int zeroShort = (0 >>> 163 | 0 << -163) & ~0;
            private static long desKeyHigh;
            private static long errorKeyHigh;
            /**
             * Integer.reverse moves the sign bit of MIN_VALUE to bit 0, so trueValue is 1 and
             * falseValue is 0, and JSON true and false become bytes 1 and 0.
             */
            private static int trueValue;
            private static int falseValue;
            private static int listTypeIndex;
            private static long typeKeySeed;
            private static long typeKeyHigh;
            /**
             * byteArrayStart, intArrayIndex and longArrayStart all evaluate to 0, so the array
             * copy loops in toBinaryTag start at the first element.
             */
            private static int byteArrayStart;
            private static int intArrayIndex;
            private static int longArrayStart;
            private static int errorKeyIndex;
            private static long errorKeyMask;
            private static long errorKeySeed;
            private static int listKeyIndex;
            private static int nullKeyMask;
            private static long nullKeySeed;
            private static int nullKeyIndex;
            private static int nullKeyShift;
            private static long jsonKeyHigh;

static {
        // Each x >>> n | x << -n form rotates x right by n mod 32, and on 0 it gives 0. For
        // example listTypeIndex is 2^20 rotated right by 20, which is 1.
        fieldCountOffset = (0 >>> 100 | 0 << ~100 + 1) & ~0;
        errorKeyHigh = Long.reverse(990996842768787360L);
        desKeyHigh = Long.reverse(2017612633061982208L);
        trueValue = Integer.reverse(Integer.MIN_VALUE);
        falseValue = 0 >>> 182 | 0 << -182;
        listTypeIndex = 1048576 >>> 20 | 1048576 << -20;
        typeKeySeed = Long.reverse(990996842768787360L);
        typeKeyHigh = Long.reverse(2017612633061982208L);
        byteArrayStart = (0 >>> 141 | 0 << -141) & ~0;
        intArrayIndex = Integer.reverse(0);
        longArrayStart = 0 >>> 201 | 0 << -201;
        errorKeyIndex = Integer.reverse(1073741824);
        errorKeyMask = Long.reverse(990996842768787360L);
        errorKeySeed = Long.reverse(2017612633061982208L);
        listKeyIndex = 96 >>> 133 | 96 << -133;
        nullKeyMask = Integer.reverse(-1);
        nullKeySeed = Long.reverse(1279227218920499104L);
        nullKeyIndex = 2048 >>> 41 | 2048 << -41;
        nullKeyShift = Integer.reverse(-1);
        jsonKeyHigh = Long.reverse(1279227218920499104L);
        // 163840 is 5·2^15, so rotating right by 15 gives 5. Reversing -1610612736 (bits 31 and
        // 29) sets bits 0 and 2, which is also 5, so both arrays hold slots 0 to 4.
        decryptedStringCount = 163840 >>> 15 | 163840 << -15;
        encryptedStringCount = Integer.reverse(-1610612736);
        decryptedStrings = new String[decryptedStringCount];
        encryptedStrings = new String[encryptedStringCount];
        // Runs after the arrays are allocated because it writes into encryptedStrings.
        initEncryptedStrings();
        legacySerializer = LegacyComponentSerializer.legacySection().toBuilder().hexColors().build();
        }

    /**
     * Prepares a cipher in decrypt mode from the seeded key and then stores the five ciphertexts
     * that a() decrypts on demand.
     */
    private static void initEncryptedStrings()
    {
        try
        {
                desKeySeed = 425065985609630640L;
                long key = desKeySeed ^ 0xc03db8bb89adf4aeL;
                Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                byte[] keyBytes = new byte[8];
                keyBytes[0] = (byte) (key >>> 56);
                // Splits the 64-bit key big-endian into eight bytes: shifting left by 8i and then
                // unsigned right by 56 isolates byte i, so 0x0102030405060708 gives
                // {1,2,3,4,5,6,7,8}.
                for (int i = 1; i < 8; i++) {
                    keyBytes[i] = (byte) ((key << (i * 8)) >>> 56);
                }
                cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)),
                        new IvParameterSpec(new byte[8]));
            // With a bound of 1 only i = 0 is visited, so case 0 fills every slot.
            for (int i = 0; i < 1; ++i)
            {
                switch ((int)(i))
                {
                    case 0:
                        encryptedStrings[0] = ErrorMessageDecoder.decodeString(new String(new byte[0], StandardCharsets.UTF_8), (byte) 39, 70);
                        encryptedStrings[1] = StringDecoderB4.decodeString(new String(new byte[0], StandardCharsets.UTF_8), (byte) 39, 69);
                        encryptedStrings[2] = StringDecoderE2.decodeString(new String(new byte[0], StandardCharsets.UTF_8), (byte) 39, 65);
                        encryptedStrings[3] = StringDecoderB2.decodeString(new String(new byte[0], StandardCharsets.UTF_8), (byte) 39, 69);
                        encryptedStrings[4] = StringDecoderC4.decodeString(new String(new byte[0], StandardCharsets.UTF_8), (byte) 39, 67);
                        break;
                    case 1:
                        encryptedStrings[0] = StringDecoderG.decodeString(new String(new byte[0], StandardCharsets.UTF_8), (byte) 39, 66);
                        encryptedStrings[1] = ErrorMessageDecoder.decodeStringC(new String(new byte[0], StandardCharsets.UTF_8), (byte) 39, 67);
                        encryptedStrings[2] = StringDecoderA4.decodeString(new String(new byte[0], StandardCharsets.UTF_8), (byte) 39, 65);
                        encryptedStrings[3] = StringDecoderA5.decodeStringB(new String(new byte[0], StandardCharsets.UTF_8), (byte) 39, 70);
                        encryptedStrings[4] = StringDecoderD3.decodeString(new String(new byte[0], StandardCharsets.UTF_8), (byte) 39, 65);
                        break;
                    case 2:
                        encryptedStrings[0] = StringDecoderC2.decodeString(new String(new byte[0], StandardCharsets.UTF_8), (byte) 39, 67);
                        break;
                    case 4:
                        encryptedStrings[0] = StringDecoderC4.decodeString(new String(new byte[0], StandardCharsets.UTF_8), (byte) 39, 67);
                        break;
                }
            }
        }
        catch (Throwable t) {
            // Passes the original throwable out unchanged, checked or not; thrown here during
            // static initialisation, it makes class initialisation fail.
            throw rethrow(t);
        }
    }

	/**
	 * Resolves the static method a through a descriptor from StringDecoderC3, adapts it to the
	 * requested call type and wraps it in a MutableCallSite. Any lookup failure becomes a
	 * RuntimeException that names methodName and methodType.
	 */
	private static Object bootstrapMethod(MethodHandles.Lookup lookup, String methodName, MethodType methodType) {
        try {
            return new MutableCallSite(lookup.findStatic(TextComponentCodec.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderC3.decodeString(new String(new byte[0], StandardCharsets.UTF_8), (byte) 57, 70), TextComponentCodec.class.getClassLoader())).asType(methodType));
        } catch (Exception e) {
            throw new RuntimeException(DescriptorDecoder2.decodeString(new String(new byte[0], StandardCharsets.UTF_8), (byte) 57, 66) + methodName + StringDecoderC2.decodeStringE(new String(new byte[0], StandardCharsets.UTF_8), (byte) 57, 69) + methodType.toString(), e);
        }
    }

	@SuppressWarnings({"DuplicatedCode", "ConstantConditions"})
	public static JsonElement toJson(BinaryTag tag) {
		switch (tag.type().id()) {
		case 1: {
			return new JsonPrimitive(((ByteBinaryTag) tag).value());
		}
		case 2: {
			return new JsonPrimitive(((ShortBinaryTag) tag).value());
		}
		case 3: {
			return new JsonPrimitive(((IntBinaryTag) tag).value());
		}
		case 4: {
			return new JsonPrimitive(((LongBinaryTag) tag).value());
		}
		case 5: {
			return new JsonPrimitive(((FloatBinaryTag) tag).value());
		}
		case 6: {
			return new JsonPrimitive(((DoubleBinaryTag) tag).value());
		}
		case 7: {
			byte[] value = ((ByteArrayBinaryTag) tag).value();
			JsonArray array = new JsonArray(value.length);
			for (byte b : value) {
				array.add(new JsonPrimitive(b));
			}
			return array;
		}
		case 8: {
			return new JsonPrimitive(((StringBinaryTag) tag).value());
		}
		case 9: {
			ListBinaryTag listBinaryTag = (ListBinaryTag) tag;
			JsonArray array = new JsonArray(listBinaryTag.size());
			for (BinaryTag binaryTag : listBinaryTag) {
				array.add(toJson(binaryTag));
			}
			return array;
		}
		case 10: {
			CompoundBinaryTag compoundBinaryTag = (CompoundBinaryTag) tag;
			JsonObject object = new JsonObject();
			// An empty key is swapped for the text that stringSite0 returns before it is added,
			// and each value is converted recursively.
			compoundBinaryTag.keySet().forEach(key -> object.add(key.isEmpty() ? stringSite0(listKeyIndex & nullKeyMask, nullKeySeed) : key, toJson(compoundBinaryTag.get(key))));
			return object;
		}
		case 11: {
			int[] value = ((IntArrayBinaryTag) tag).value();
			JsonArray array = new JsonArray(value.length);
			for (int i : value) {
				array.add(new JsonPrimitive(i));
			}
			return array;
		}
		case 12: {
			long[] value = ((LongArrayBinaryTag) tag).value();
			JsonArray array = new JsonArray(value.length);
			for (long l : value) {
				array.add(new JsonPrimitive(l));
			}
			return array;
		}
		default: {
			// The tag's own string form is appended to a message prefix that comes from the cache.
			throw new IllegalArgumentException(stringSite1(errorKeyIndex, errorKeyMask ^ errorKeySeed) + tag);
		}
		}
	}

	// Resolved by name from bootstrapMethod, so the name must stay "a".
	private static String a(int index, long key) throws InvalidAlgorithmParameterException,
			InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
		// Mixes the call-site key with two constants before the bytes are derived. The derivation
		// matches initEncryptedStrings, so both sides produce the same key from the same inputs.
		key = key ^ 0x38L ^ 0xc03db8bb89adf4aeL;
		// Only the first request for an index builds a cipher; later calls return the cached text
		// directly.
		if (decryptedStrings[index] == null) {
			Cipher cipher;
			SecretKeyFactory keyFactory;
			try {
				cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
				keyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
			} catch (Exception e) {
				// A failure to obtain the cipher or key factory is replaced by a RuntimeException
				// with a fixed message and no cause.
				throw new RuntimeException(StringDecoderA3.decodeString(new String(new byte[0], StandardCharsets.UTF_8), (byte) 109, 65));
			}
			byte[] keyBytes = new byte[8];
			keyBytes[0] = (byte) (key >>> 56);
			for (int i = 1; i < 8; i++) {
				keyBytes[i] = (byte) ((key << (i * 8)) >>> 56);
			}
			cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)),
					new IvParameterSpec(new byte[8]));
			// Base64-decodes the stored ciphertext, decrypts it and reads the plaintext as UTF-8
			// before caching it in the same index.
			decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])),
					StandardCharsets.UTF_8);
		}
		return decryptedStrings[index];
	}


    @SuppressWarnings("RedundantCast")
    public static BinaryTag toBinaryTag(JsonElement jsonElement) {
        if (jsonElement instanceof JsonPrimitive) {
			JsonPrimitive primitive = (JsonPrimitive) jsonElement;
			if (primitive.isNumber()) {
				Number number = jsonElement.getAsNumber();
				if (number instanceof Byte) {
					return ByteBinaryTag.byteBinaryTag((byte) number);
				} else if (number instanceof Short) {
					return ShortBinaryTag.shortBinaryTag((short) number);
				} else if (number instanceof Integer) {
					return IntBinaryTag.intBinaryTag((int) number);
				} else if (number instanceof Long) {
					return LongBinaryTag.longBinaryTag((long) number);
				} else if (number instanceof Float) {
					return FloatBinaryTag.floatBinaryTag((float) number);
				} else if (number instanceof Double) {
					return DoubleBinaryTag.doubleBinaryTag((double) number);
				} else if ((Object) number instanceof LazilyParsedNumber) {
					return IntBinaryTag.intBinaryTag(number.intValue());
				}
			} else if (primitive.isString()) {
				return StringBinaryTag.stringBinaryTag(primitive.getAsString());
			} else if (primitive.isBoolean()) {
				int value = primitive.getAsBoolean() ? trueValue : falseValue;
				return ByteBinaryTag.byteBinaryTag((byte) value);
			} else {
				// The message prefix comes from the cache, and the primitive is appended to it.
				throw new IllegalArgumentException(stringSite2(listTypeIndex, typeKeySeed ^ typeKeyHigh) + primitive);
			}
		} else if (jsonElement instanceof JsonObject) {
			CompoundBinaryTag.Builder builder = CompoundBinaryTag.builder();
			for (Map.Entry<String, JsonElement> entry : ((JsonObject) jsonElement).entrySet()) {
				// Keys are copied as they are, and each value is converted recursively, so nested
				// objects become nested compounds.
				builder.put(entry.getKey(), toBinaryTag(entry.getValue()));
			}
			return builder.build();
		} else if (jsonElement instanceof JsonArray) {
			JsonArray jsonArray = (JsonArray) jsonElement;
			// Copying into a List allows index access for the primitive array cases below.
			List<JsonElement> elements = new ArrayList<>();
			for (JsonElement el : jsonArray) {
				elements.add(el);
			}
			if (elements.isEmpty()) {
				// No element exists to take a type from, so the library's empty list is returned.
				return ListBinaryTag.empty();
			} else {
				List<BinaryTag> binaryTags = new ArrayList<>(elements.size());
				BinaryTagType type = null;
				for (JsonElement element : elements) {
					BinaryTag binaryTag = toBinaryTag(element);
					binaryTags.add(binaryTag);
					// The first element's type is kept, and any later mismatch switches the list
					// to COMPOUND. For example, [1,"a"] gives INT and then STRING, which results
					// in COMPOUND.
					if (type == null) {
						type = binaryTag.type();
					} else if (type != binaryTag.type()) {
                        type = BinaryTagTypes.COMPOUND;
                    }
				}
				// Uniform byte, int or long lists become packed array tags, so [1,2,3] parsed as
				// ints becomes an IntArray rather than a list. Other uniform types keep their type
				// and reach the list tag at the end.
				switch (type.id()) {
				case 1: {
					byte[] bytes = new byte[elements.size()];
					for (int i = byteArrayStart; i < bytes.length; i++) {
						bytes[i] = (byte) elements.get(i).getAsNumber();
					}
					return ByteArrayBinaryTag.byteArrayBinaryTag(bytes);
				}
				case 3: {
					int[] ints = new int[elements.size()];
					for (int i = intArrayIndex; i < ints.length; i++) {
						ints[i] = (int) elements.get(i).getAsNumber();
					}
					return IntArrayBinaryTag.intArrayBinaryTag(ints);
				}
				case 4: {
					long[] longs = new long[elements.size()];
					for (int i = longArrayStart; i < longs.length; i++) {
						longs[i] = (long) elements.get(i).getAsNumber();
					}
					return LongArrayBinaryTag.longArrayBinaryTag(longs);
				}
				// Reached both by mixed lists and by lists made only of compounds; in the second
				// case every element is returned unchanged.
				case 10: {
					// Mixed element types: wrap every non-compound element in a compound
					binaryTags.replaceAll(tag -> {
						if (tag.type() == BinaryTagTypes.COMPOUND) {
							return tag;
						}
						// Each non-compound element is stored under a key from the cache. For
						// example, in [{"text":"a"},"b"] the string "b" becomes a one-entry
						// compound.
						return CompoundBinaryTag.builder().put(stringSite3(nullKeyIndex & nullKeyShift, jsonKeyHigh), tag).build();
					});
				}
                }
                // The element type was decided in the loop above; COMPOUND means every element is
                // now a compound.
                return ListBinaryTag.listBinaryTag(type, binaryTags);
            }
        }
        // Also reached by a number whose class matched none of the branches above.
        return EndBinaryTag.endBinaryTag();
    }

	@Override
	public void writeJson(ByteBuf byteBuf, ProtocolVersion protocolVersion, String s) {
		TextComponent component = legacySerializer.deserialize(s);
        String json;
        if (protocolVersion.supports(ProtocolVersion.HEX_COLORS)) {
			json = GsonComponentSerializer.gson().serialize(component);
		} else {
			json = GsonComponentSerializer.colorDownsamplingGson().serialize(component);
		}
        PacketBufferCodec.writeString(byteBuf, json);
	}

	@Override
	public void writeComponent(ByteBuf byteBuf, ProtocolVersion protocolVersion, String s) {
		TextComponent component = legacySerializer.deserialize(s);
        if (protocolVersion.supports(ProtocolVersion.NBT_COMPONENTS)) {
			// NBT is built from the same JSON tree the gson serializer would write, through
			// toBinaryTag.
			JsonElement jsonElement = GsonComponentSerializer.gson().serializeToTree(component);
			BinaryTag nbt = toBinaryTag(jsonElement);
			BinaryTagType type = nbt.type();
			// The type id byte goes first because type.write writes only the payload.
			byteBuf.writeByte(type.id());
			if (protocolVersion.requiresPadding(ProtocolVersion.NAMELESS_ROOT_TAG)) {
                // In the NBT format these two bytes are the length of an empty root name; versions
                // that this check selects expect them.
                byteBuf.writeShort(zeroShort);
            }
			try {
				// ByteBufOutputStream appends at the buffer's current writer index, directly after
				// the header bytes.
				type.write(nbt, new ByteBufOutputStream(byteBuf));
			} catch (IOException e) {
				throw new RuntimeException(stringSite4(fieldCountOffset, errorKeyHigh ^ desKeyHigh), e);
			}
		} else if (protocolVersion.supports(ProtocolVersion.HEX_COLORS)) {
			String json = GsonComponentSerializer.gson().serialize(component);
			PacketBufferCodec.writeString(byteBuf, json);
		} else {
			String json = GsonComponentSerializer.colorDownsamplingGson().serialize(component);
			PacketBufferCodec.writeString(byteBuf, json);
		}
	}

	/**
	 * T is inferred as an unchecked type at the call site, so checked exceptions escape without
	 * being declared; the return type lets callers write throw rethrow(t).
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

	/**
	 * Links cell 0 on first use and caches either the call site or the LinkageError, so later
	 * calls reuse the site or rethrow the same error. invokeExact requires exactly (int,
	 * long)String, and site() checks that type.
	 */
	private static String stringSite0(int index, long key) {
		CallLinkage link = CallLinkage.cells.get(0);
		if (link == null) {
			try {
				link = CallLinkage.keep(0, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
			} catch (LinkageError error) {
				link = CallLinkage.keep(0, null, error);
			}
		}
		try {
			return (String) ((CallSite) link.get()).getTarget().invokeExact(index, key);
		} catch (Throwable thrown) {
			throw CallLinkage.pass(thrown);
		}
	}

	/**
	 * Same pattern as stringSite0 on cell 2; it supplies toJson's error prefix.
	 */
	private static String stringSite1(int index, long key) {
		CallLinkage link = CallLinkage.cells.get(2);
		if (link == null) {
			try {
				link = CallLinkage.keep(2, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
			} catch (LinkageError error) {
				link = CallLinkage.keep(2, null, error);
			}
		}
		try {
			return (String) ((CallSite) link.get()).getTarget().invokeExact(index, key);
		} catch (Throwable thrown) {
			throw CallLinkage.pass(thrown);
		}
	}

	/**
	 * Same pattern on cell 3; it supplies the prefix for an unsupported primitive in toBinaryTag.
	 */
	private static String stringSite2(int index, long key) {
		CallLinkage link = CallLinkage.cells.get(3);
		if (link == null) {
			try {
				link = CallLinkage.keep(3, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
			} catch (LinkageError error) {
				link = CallLinkage.keep(3, null, error);
			}
		}
		try {
			return (String) ((CallSite) link.get()).getTarget().invokeExact(index, key);
		} catch (Throwable thrown) {
			throw CallLinkage.pass(thrown);
		}
	}

	/**
	 * Same pattern on cell 4; it supplies the key used to wrap non-compound list elements.
	 */
	private static String stringSite3(int index, long key) {
		CallLinkage link = CallLinkage.cells.get(4);
		if (link == null) {
			try {
				link = CallLinkage.keep(4, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
			} catch (LinkageError error) {
				link = CallLinkage.keep(4, null, error);
			}
		}
		try {
			return (String) ((CallSite) link.get()).getTarget().invokeExact(index, key);
		} catch (Throwable thrown) {
			throw CallLinkage.pass(thrown);
		}
	}

	/**
	 * Same pattern on cell 5; it supplies the message for a failed NBT write.
	 */
	private static String stringSite4(int index, long key) {
		CallLinkage link = CallLinkage.cells.get(5);
		if (link == null) {
			try {
				link = CallLinkage.keep(5, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
			} catch (LinkageError error) {
				link = CallLinkage.keep(5, null, error);
			}
		}
		try {
			return (String) ((CallSite) link.get()).getTarget().invokeExact(index, key);
		} catch (Throwable thrown) {
			throw CallLinkage.pass(thrown);
		}
	}

	/**
	 * Cell 1 holds the bootstrap handle, which every stringSite call shares. Reflective failures
	 * are turned into LinkageErrors by failure() so that they can be cached like the others.
	 */
	private static MethodHandle bootstrapHandle() {
		CallLinkage link = CallLinkage.cells.get(1);
		if (link == null) {
			try {
				link = CallLinkage.keep(1, java.lang.invoke.MethodHandles.lookup().findStatic(TextComponentCodec.class, "", bootstrapType()), null);
			} catch (java.lang.ReflectiveOperationException thrown) {
				link = CallLinkage.keep(1, null, CallLinkage.failure(thrown));
			} catch (java.lang.LinkageError thrown) {
				link = CallLinkage.keep(1, null, thrown);
			}
		}
		return (MethodHandle) link.get();
	}

	private static MethodType bootstrapType() {
		// Matches bootstrapMethod's (Lookup, String, MethodType) parameters and its Object return
		// type.
		Class<?>[] shape = {java.lang.invoke.MethodHandles.Lookup.class, String.class, java.lang.invoke.MethodType.class};
		return java.lang.invoke.MethodType.methodType(Object.class, shape);
	}

	private static MethodType stringSiteType() {
		// Matches the (int, long) parameters and String result of a().
		Class<?>[] shape = {Integer.TYPE, Long.TYPE};
		return java.lang.invoke.MethodType.methodType(String.class, shape);
	}

	/**
	 * Holds, for one cell, either a linked value or the LinkageError raised while linking it.
	 */
	private static final class CallLinkage {

		/**
		 * Six cells: 1 is the bootstrap handle, and 0 and 2 to 5 are the string call sites.
		 */
		private static final java.util.concurrent.atomic.AtomicReferenceArray<CallLinkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(6);

		private final Object value;

		private final java.lang.LinkageError error;

		CallLinkage(final Object value, final java.lang.LinkageError error) {
			this.value = value;
			this.error = error;
		}

		private static CallLinkage keep(final int cell, final Object value, final java.lang.LinkageError error) {
			// compareAndSet lets the first writer win; a racing thread then returns the stored
			// linkage even if its own was discarded.
			cells.compareAndSet(cell, null, new CallLinkage(value, error));
			return cells.get(cell);
		}

		/**
		 * Each call rethrows the stored error, so a cell that failed once keeps failing the same
		 * way.
		 */
		private Object get() {
			if (error != null) {
				throw error;
			}
			return value;
		}

		/**
		 * Calls the bootstrap with (lookup, name, type) and accepts only a CallSite whose target
		 * type equals parameters[2]. Errors pass through, and other throwables are wrapped in
		 * BootstrapMethodError.
		 */
		private static Object site(final MethodHandle bootstrap, final Object... parameters) {
			try {
				final Object action = bootstrap.invokeWithArguments(parameters);
				if (!(action instanceof java.lang.invoke.CallSite)) {
					throw new ClassCastException();
				}
				if (!((java.lang.invoke.CallSite) action).getTarget().type().equals(parameters[2])) {
					throw new java.lang.invoke.WrongMethodTypeException();
				}
				return action;
			} catch (java.lang.Error thrown) {
				throw thrown;
			} catch (final Throwable thrown) {
				throw new java.lang.BootstrapMethodError(thrown);
			}
		}

		private static Object constant(final MethodHandle bootstrap, final Object... parameters) {
			try {
				// Requires at least two parameters with Lookup first; the identity handle on
				// parameters[2] then casts the bootstrap result to that class.
				if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
					throw new java.lang.BootstrapMethodError();
				}
				return java.lang.invoke.MethodHandles.identity((Class<?>) parameters[2]).invoke(bootstrap.invokeWithArguments(parameters));
			} catch (java.lang.Error thrown) {
				throw thrown;
			} catch (final Throwable thrown) {
				throw new java.lang.BootstrapMethodError(thrown);
			}
		}

		/**
		 * Maps reflective exceptions to the matching LinkageError, for example
		 * NoSuchMethodException to NoSuchMethodError with the same message. A cause that is
		 * already a LinkageError is returned directly, and otherwise the inner cause is attached
		 * when present.
		 */
		private static java.lang.LinkageError failure(final java.lang.ReflectiveOperationException thrown) {
			if (thrown.getCause() instanceof java.lang.LinkageError) {
				return (java.lang.LinkageError) thrown.getCause();
			}
			java.lang.LinkageError action = new java.lang.IncompatibleClassChangeError(thrown.getMessage());
			if (thrown instanceof java.lang.IllegalAccessException) {
				action = new java.lang.IllegalAccessError(thrown.getMessage());
			}
			if (thrown instanceof java.lang.NoSuchMethodException) {
				action = new java.lang.NoSuchMethodError(thrown.getMessage());
			}
			if (thrown instanceof java.lang.NoSuchFieldException) {
				action = new java.lang.NoSuchFieldError(thrown.getMessage());
			}
			action.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
			return action;
		}

		/**
		 * Works like rethrow: the throwable leaves unchanged, and the return type lets callers
		 * write throw pass(t).
		 */
		private static <T extends java.lang.Throwable> RuntimeException pass(final java.lang.Throwable thrown) throws T {
			throw (T) thrown;
		}

	}

}
