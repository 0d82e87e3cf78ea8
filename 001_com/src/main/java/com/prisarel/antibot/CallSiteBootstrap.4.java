package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import javax.annotation.CheckReturnValue;
import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Maps packet classes to wire ids and ids to writer factories, separately for each direction and
 * each protocol version, so one class can carry a different id in different versions.
 */
public class CallSiteBootstrap {

	/**
	 * Each entry is indexed by ProtocolVersion ordinal, one map per version.
	 */
	private final Map<Integer, Supplier<? extends PacketWriter>>[] factoryTableB;
	private static int registerTypeIndexB;
	private static int factoryLastOffset;
	private static int unregisteredClassIndex;
	private static long createMissingMapSuffixKeyB;
	private static int unregisteredClassSuffixIndexA;
	private final Map<Integer, Supplier<? extends PacketWriter>>[] factoryTableA;
	private static int duplicateFactoryVersionIndexB;
	private static long createNullVersionKey;
	private static long seed;
	private static int createTypeIndex;
	private static long duplicateIdClassKeyA;
	private static int duplicateIdIndexA;
	private static long registerEmptyKeyA;
	private static int a = (64 >>> 38 | 64 << -38) & ~0;
	private static int unregisteredClassSuffixIndexB;
	private final Map<Class<? extends Packet>, Integer>[] classCountTableC;
	private static long duplicateIdKey;
	private static long encodeTypeKeyB;
	private static int duplicateIdClassIndex;
	private static long duplicateFactoryIdKeyB;
	private static long registerEmptyKeyB;
	private static long createTypeKeyA;
	private static int tableStart;
	private static int factoryVersionStart;
	private static int factoryEmptyIndex;
	private static long unregisteredClassVersionKeyB;
	private static int encodeMissingMapIndex;
	private static int registerVersionStart;
	private final Map<Class<? extends Packet>, Integer>[] classCountTableA = createTables(HashMap::new);
	private static long duplicateIdVersionKey;
	private static long encodeNullVersionKeyA;
	private static int encodeTypeIndex;
	private static int factoryMappingStart;
	private static int offset;
	private static int unregisteredClassVersionIndex;
	private static long unregisteredClassKeyA;
	private static int duplicateIdVersionIndex;
	private static long duplicateFactoryIdKeyA;
	private static int createMissingMapIndexA;
	private static int createMissingMapIndexB;
	private static long registerTypeKey;
	private static long encodeMissingMapSuffixKey;
	private final Map<Class<? extends Packet>, Integer>[] classCountTableB = createTables(HashMap::new);
	private static int registerEmptyIndex;
	private static long duplicateIdClassKeyB;
	private static int duplicateIdIndexB;
	private static long createTypeKeyB;
	private static int duplicateFactoryIdIndex;
	private static long encodeTypeKeyA;
	private static String[] decryptedCache;
	private static int encodeNullVersionIndex;
	private static long factoryEmptyKey;
	private static long unregisteredClassKeyB;
	private static long factoryTypeKey;
	private static int createNullVersionIndex;
	private static int factoryTypeIndex;
	private static int registerMappingStart;
	private static long encodeMissingMapKey;
	private static String[] decodedStrings;
	private static int encodeMissingMapSuffixIndex;
	private static int registerLastOffset;
	private static long encodeNullVersionKeyB;
	private static long unregisteredClassVersionKeyA;
	private static long duplicateFactoryVersionKey;
	private static int factoryNextOffset;
	private static int state;
	private static int registerNextOffset;
	private static long unregisteredClassSuffixKey;
	private static int duplicateFactoryVersionIndexA;
	private static int registerTypeIndexA;
	private static long createMissingMapKey;
	private static int createMissingMapSuffixIndex;
	private static long createMissingMapSuffixKeyA;
	private final Map<Integer, Supplier<? extends PacketWriter>>[] factoryTableC;

	/**
	 * Mappings must be given in ascending version order, because each one covers its own version
	 * up to the next mapping's version. With mappings at V1 and V3, versions V1 and V2 get the
	 * first id, and V3 onward gets the second.
	 */
	public void register(Class<? extends Packet> clazz, PacketType packetType, IndexedValue... indexedValues) {
		if (indexedValues.length == 0) {
			// At least one mapping is required, since no version could otherwise be covered.
			throw new IllegalArgumentException(registerEmptyMessage(registerEmptyIndex, registerEmptyKeyA ^ registerEmptyKeyB));
		}

		for (int i = registerMappingStart; i < indexedValues.length; i++) {

			IndexedValue indexedValue = indexedValues[i];

			ProtocolVersion[] protocolVersions = ProtocolVersion.values();
			int length = protocolVersions.length;

			for (int j = registerVersionStart; j < length; j++) {
				ProtocolVersion protocolVersion = protocolVersions[j];

				// a mapping covers the versions from its own version up to the next mapping's version
				if (protocolVersion.isBefore(indexedValue.source) || (i < indexedValues.length - registerLastOffset && protocolVersion.isAtLeast(indexedValues[i + registerNextOffset].source))) {
					continue;
				}

				Map<Class<? extends Packet>, Integer>[] classCountTable;

				switch (packetType) {
					case CLIENT_BOUND:
						classCountTable = classCountTableA;
						break;
					case SERVER_BOUND:
						classCountTable = classCountTableB;
						break;
					case HANDSHAKE:
						classCountTable = classCountTableC;
						break;
					default:
						throw new IllegalArgumentException(registerTypeMessage(registerTypeIndexA & registerTypeIndexB, registerTypeKey) + packetType);
				}

				// A non-null result means this class already had an id for this version and
				// direction. The put has already replaced that id when this throws, and versions
				// stored by earlier iterations stay registered.
				if (classCountTable[protocolVersion.ordinal()].put(clazz, indexedValue.index) != null) {
					throw new IllegalArgumentException(duplicateIdMessage(duplicateIdIndexA & duplicateIdIndexB, duplicateIdKey) + indexedValue.index + duplicateIdVersionMessage(duplicateIdVersionIndex, duplicateIdVersionKey) + protocolVersion + duplicateIdClassMessage(duplicateIdClassIndex, duplicateIdClassKeyA ^ duplicateIdClassKeyB) + clazz.getCanonicalName());
				}

			}

		}
	}

	private static IndexedValue indexedValue(ProtocolVersion version, int packetId) {
		return new IndexedValue(version, packetId);
	}

	@CheckReturnValue
	@Nullable
	public PacketWriter createPacket(PacketType packetType, ProtocolVersion protocolVersion, int i) {

		if (protocolVersion == null) {
			// A null version fails here with a described error rather than as a
			// NullPointerException at ordinal().
			throw new IllegalArgumentException(createNullVersionMessage(createNullVersionIndex, createNullVersionKey));
		}

		Map<Integer, Supplier<? extends PacketWriter>>[] factoryTable;

		switch (packetType) {
			case CLIENT_BOUND:
				factoryTable = factoryTableA;
				break;
			case SERVER_BOUND:
				factoryTable = factoryTableB;
				break;
			case HANDSHAKE:
				factoryTable = factoryTableC;
				break;
			default:
				throw new IllegalArgumentException(createTypeMessage(createTypeIndex, createTypeKeyA ^ createTypeKeyB) + packetType);
		}

		Map<Integer, Supplier<? extends PacketWriter>> map = factoryTable[protocolVersion.ordinal()];

		// Table slots that createTables left unfilled stay null and are reported here.
		if (map == null) {
			throw new IllegalArgumentException(createMissingMapMessage(createMissingMapIndexA & createMissingMapIndexB, createMissingMapKey) + protocolVersion + createMissingMapSuffix(createMissingMapSuffixIndex, createMissingMapSuffixKeyA ^ createMissingMapSuffixKeyB));
		}

		Supplier<? extends PacketWriter> supplier = map.get(i);
		if (supplier == null) {
			return null;
		} else {
			return supplier.get();
		}
	}

	@CheckReturnValue
	public ByteBuf encodePacket(ByteBufAllocator byteBufAllocator, ProtocolVersion protocolVersion, Packet packet) {

		if (protocolVersion == null) {
			throw new IllegalArgumentException(encodeNullVersionMessage(encodeNullVersionIndex, encodeNullVersionKeyA ^ encodeNullVersionKeyB));
		}

		// The direction comes from the packet itself, so a packet registered only under another
		// direction is not found.
		PacketType packetType = packet.getType();

		Map<Class<? extends Packet>, Integer>[] classCountTable;

		switch (packetType) {
			case CLIENT_BOUND:
				classCountTable = classCountTableA;
				break;
			case SERVER_BOUND:
				classCountTable = classCountTableB;
				break;
			case HANDSHAKE:
				classCountTable = classCountTableC;
				break;
			default:
				throw new IllegalArgumentException(encodeTypeMessage(encodeTypeIndex, encodeTypeKeyA ^ encodeTypeKeyB) + packetType);
		}

		ByteBuf byteBuf = byteBufAllocator.ioBuffer();
		Map<Class<? extends Packet>, Integer> map = classCountTable[protocolVersion.ordinal()];

		if (map == null) {
			throw new IllegalArgumentException(encodeMissingMapMessage(encodeMissingMapIndex, encodeMissingMapKey) + protocolVersion + encodeMissingMapSuffix(encodeMissingMapSuffixIndex, encodeMissingMapSuffixKey));
		}

		// The lookup uses the exact runtime class, so a subclass needs its own registration.
		Integer integer = map.get(packet.getClass());
		if (integer == null) {
			throw new IllegalArgumentException(unregisteredClassMessage(unregisteredClassIndex, unregisteredClassKeyA ^ unregisteredClassKeyB) + packet.getClass().getCanonicalName() + unregisteredClassVersionMessage(unregisteredClassVersionIndex, unregisteredClassVersionKeyA ^ unregisteredClassVersionKeyB) + protocolVersion + unregisteredClassSuffix(unregisteredClassSuffixIndexA & unregisteredClassSuffixIndexB, unregisteredClassSuffixKey));
		}

		// The id must precede the body because the reading side takes the id first to choose how
		// to parse the rest.
		IntCodec.writeVarInt(byteBuf, integer);
		packet.encode(byteBuf, protocolVersion);
		return byteBuf;
	}

	/**
	 * Builds one map per ProtocolVersion, indexed by ordinal. Slots below tableStart are left
	 * null. The generic array is created raw, so its element type is unchecked.
	 */
	private <T, V> Map<T, V>[] createTables(Supplier<? extends Map<T, V>> constructor) {
		int length = ProtocolVersion.values().length;
		Map<T, V>[] tables = new Map[length];

		for (int i = tableStart; i < length; i++) {
			tables[i] = constructor.get();
		}

		return tables;
	}

	/**
	 * The same range rule as register applies, but here versions form the outer loop, and each
	 * covered version maps the id to this factory.
	 */
	public void registerFactory(Supplier<? extends PacketWriter> factory, PacketType packetType, IndexedValue... indexedValues) {

		if (indexedValues.length == 0) {
			throw new IllegalArgumentException(factoryEmptyMessage(factoryEmptyIndex, factoryEmptyKey));
		}

		Map<Integer, Supplier<? extends PacketWriter>>[] factoryTable;

		switch (packetType) {
			case CLIENT_BOUND:
				factoryTable = factoryTableA;
				break;
			case SERVER_BOUND:
				factoryTable = factoryTableB;
				break;
			case HANDSHAKE:
				factoryTable = factoryTableC;
				break;
			default:
				throw new IllegalArgumentException(factoryTypeMessage(factoryTypeIndex, factoryTypeKey) + packetType);
		}

		ProtocolVersion[] protocolVersions = ProtocolVersion.values();

		int length = protocolVersions.length;
		for (int i = factoryVersionStart; i < length; i++) {
			ProtocolVersion protocolVersion = protocolVersions[i];
			Map<Integer, Supplier<? extends PacketWriter>> factories = factoryTable[protocolVersion.ordinal()];

			for (int j = factoryMappingStart; j < indexedValues.length; j++) {
				IndexedValue indexedValue = indexedValues[j];

				// a mapping covers the versions from its own version up to the next mapping's version
				if (protocolVersion.isBefore(indexedValue.source) || (j < indexedValues.length - factoryLastOffset && protocolVersion.isAtLeast(indexedValues[j + factoryNextOffset].source))) {
					continue;
				}

				// Registering a second factory for the same id, version and direction throws. The
				// put has already replaced the earlier factory at that point.
				if (factories.put(indexedValue.index, factory) != null) {
					throw new IllegalArgumentException(duplicateFactoryIdMessage(duplicateFactoryIdIndex, duplicateFactoryIdKeyA ^ duplicateFactoryIdKeyB) + indexedValue.index + duplicateFactoryVersionMessage(duplicateFactoryVersionIndexA & duplicateFactoryVersionIndexB, duplicateFactoryVersionKey) + protocolVersion);
				}

			}
		}
	}

	// decrypts the stored string at the given index once and caches the result
	private static String a(int i, long j) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
		// The key depends on both the argument j and fixed constants, so each call site's j must
		// pair with its index i.
		long keySeed = j ^ 0x40L ^ 0xa57c63778a64647eL;
		if (decryptedCache[i] == null) {
			Cipher cipher;
			SecretKeyFactory keyFactory;
			try {
				cipher = Cipher.getInstance(new String(new byte[]{(byte) (24 + 44), (byte) (16 + 53), (byte) (38 + 45), (byte) (28 + 19), (byte) (66 + 1), (byte) (12 + 54), (byte) (11 + 56), (byte) (2 + 45), (byte) (71 + 9), (byte) (32 + 43), (byte) (35 + 32), (byte) (47 + 36), (byte) (12 + 41), (byte) (55 + 25), (byte) (66 + 31), 100, (byte) (20 + 80), (byte) (46 + 59), (byte) (79 + 31), (byte) (19 + 84)}, StandardCharsets.UTF_8));
				keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (2 + 66), (byte) (62 + 7), 83}, StandardCharsets.UTF_8));
			} catch (Exception e) {
				// A missing cipher or key factory cannot be recovered from, so it becomes an
				// unchecked exception.
				throw new RuntimeException(EncodedTextL.decode("\u056a\u0577\u0576\u0539\u0579\u0575\u0570\u0579\u0584\u0573\u0540\u0573\u0581\u0588\u057e\u0578\u0586\u058c\u0548\u08e1\u08be\u08e1\u08e0\u08e4\u08da\u08d5\u08dc\u08c5\u08df\u08d9\u08ed\u08e4", (byte) 75, 69));
			}
			// The key bytes are big-endian, most significant byte first. For example, keySeed
			// 0x0102030405060708 gives bytes 01 through 08, which is the 8-byte length DESKeySpec
			// requires.
			byte[] keyBytes = new byte[8];
			keyBytes[0] = (byte) (keySeed >>> 56);
			for (int index = 1; index < 8; index++) {
				keyBytes[index] = (byte) (keySeed << index * 8 >>> 56);
			}
			// The IV is all zeros, so each index always decrypts to the same text.
			cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
			// The stored entry is Base64 text. It is decoded to bytes, decrypted, and then read as
			// UTF-8.
			decryptedCache[i] = new String(cipher.doFinal(Base64.getDecoder().decode(decodedStrings[i])), StandardCharsets.UTF_8);
		}
		return decryptedCache[i];
	}
}
