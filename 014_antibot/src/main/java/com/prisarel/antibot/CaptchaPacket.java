/*
 * Builds the join-game packet and writes it to a Netty buffer, with a field layout that depends on
 * the protocol context passed to write. Each instance holds fixed field values plus one registry
 * codec tag per protocol range and two dimension tags; write picks which of these to emit for the
 * context. Three default strings are stored as Base64 ciphertext: the single default name, the
 * label, and a tag string passed to every PacketWriter.writeTag call. They are decrypted on demand
 * through method-handle call sites that route to the caching decryptor a. The static initializer
 * runs loadStrings to fill the ciphertext table before any decryption. Linkage keeps each linked
 * call site, or its linking error, in a shared cell so the first stored result is reused.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.captcha.nbt.ListTag2;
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
import java.util.Base64;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Instance fields are final and set only by the long constructor; static fields hold defaults, the
 * string tables and link state shared by every instance.
 */
public class CaptchaPacket implements Packet {
    private static int defaultSolved;
    /**
     * One registry codec tag per protocol range; for contexts from V1_16 up to before V1_20_2,
     * write emits exactly one of these.
     */
    private final ListTag2 codecV1_16_1;
    private final ListTag2 codecV1_19;
    private final long timestamp;
    private final ListTag2 codecV1_20;
    private static long nameKey;
    /**
     * Dimension tags are emitted only when the context is neither at most V1_16_1 nor at least
     * HAS_PAYLOAD; dimensionV1_18_2 is used only for exactly V1_18_2.
     */
    private final ListTag2 dimensionV1_18_2;
    private static int decryptedCount;
    private static long nameKeyMask;
    /**
     * Base64 ciphertexts filled by loadStrings; slot i pairs with slot i of decryptedStrings.
     */
    private static String[] encryptedStrings;
    private static int seaLevel;
    private final int limit;
    private final boolean strict;
    private final int protocolId;
    /**
     * Written as a VarInt count followed by each string, in the set's iteration order.
     */
    private final Set<String> names;
    private static int defaultExtra;
    /**
     * Written once or twice per packet depending on the context; see write.
     */
    private final String token;
    private final boolean solved;
    private static int nameIndex;
    private final boolean enabled;
    private final ListTag2 dimensionV1_16_2;
    private static long labelKeyMask;
    private final ListTag2 codecV1_18_2;
    private static long labelKey;
    private static int tagStringIndex;
    private final ListTag2 codecV1_16_2;
    private final String label;
    private final int type;
    private static int defaultType;
    private static int defaultEnabled = Integer.reverse(0);
    private static int hasDeathLocation;
    private final boolean retryEnabled;
    private final boolean debug;
    private static int encryptedCount;
    private final ListTag2 codecV1_19_1;
    private static long tagStringKey;
    /**
     * Plaintext cache filled lazily by a; a null slot means that index has not been decrypted yet.
     */
    private static String[] decryptedStrings;
    private static int defaultLevel;
    private static int nameCount;
    private final int level;
    private static long keySeed;
    private final ListTag2 codecV1_19_4;
    private static int defaultStrict;
    private static int defaultVerified;
    private static int labelStringIndex;
    private final boolean verified;
    private final int offset;
    private static int defaultDebug;
    private static int nameStringIndex;
    private static int defaultLimit;
    private final int code;
    private static int portalCooldown;
    private static int defaultRetryEnabled;
    /**
     * Zero shifted either way stays zero, so the default offset byte is 0.
     */
    private static int defaultOffset = 0 >>> 218 | 0 << ~218 + 1;
    private final int extra;
    private static int enforcesSecureChat;

    static {
        // Expressions of the form x >>> n | x << -n (or << ~n + 1, since ~n + 1 == -n) rotate x
        // right by n mod 32, and Integer.reverse mirrors the bit order; for example
        // Integer.reverse(0) is 0.
        defaultLevel = Integer.reverse(0);
        // Integer.reverse(Integer.MIN_VALUE) is 1, so defaultNames builds a one-element array;
        // nameIndex and nameStringIndex are both 0.
        nameCount = Integer.reverse(Integer.MIN_VALUE);
        nameIndex = Integer.reverse(0);
        nameStringIndex = 0 >>> 130 | 0 << -130;
        nameKey = Long.reverse(308825276503415530L);
        nameKeyMask = Long.reverse(-5044031582654955520L);
        defaultType = (0 >>> 138 | 0 << ~138 + 1) & ~0;
        defaultExtra = Integer.reverse(0);
        // labelStringIndex is 1, the second ciphertext slot.
        labelStringIndex = Integer.reverse(Integer.MIN_VALUE);
        labelKey = Long.reverse(308825276503415530L);
        labelKeyMask = Long.reverse(-5044031582654955520L);
        defaultLimit = Integer.reverse(0);
        // defaultVerified is 1, so the verified flag defaults to true.
        defaultVerified = Integer.reverse(Integer.MIN_VALUE);
        // 128 rotated right by 199 mod 32 = 7 gives 1, so the solved flag defaults to true.
        defaultSolved = 128 >>> 199 | 128 << -199;
        defaultRetryEnabled = (0 >>> 235 | 0 << -235) & ~0;
        defaultStrict = (0 >>> 57 | 0 << -57) & ~0;
        // 33554432 is 2^25; rotating it right by 25 gives 1, so debug defaults to true.
        defaultDebug = 33554432 >>> 25 | 33554432 << -25;
        // These four shared values all evaluate to 0, so write always emits false or 0 for them.
        hasDeathLocation = 0 >>> 127 | 0 << -127;
        portalCooldown = (0 >>> 48 | 0 << -48) & ~0;
        seaLevel = 0 >>> 227 | 0 << -227;
        enforcesSecureChat = 0 >>> 183 | 0 << -183;
        // 128 rotated right by 166 mod 32 = 6 gives 2, the third ciphertext slot, which is used
        // for every tag write.
        tagStringIndex = (128 >>> 166 | 128 << ~166 + 1) & ~0;
        tagStringKey = Long.reverse(-4735206306151539990L);
        // Integer.reverse of 0xC0000000 is 3, and 48 rotated right by 4 is also 3, so both string
        // tables have three slots, indices 0 to 2.
        decryptedCount = Integer.reverse(-1073741824);
        encryptedCount = 48 >>> 4 | 48 << ~4 + 1;
        decryptedStrings = new String[decryptedCount];
        encryptedStrings = new String[encryptedCount];
        // Must come after both arrays are allocated, since loadStrings stores into
        // encryptedStrings.
        loadStrings();
    }

    // Links call sites to the string decryption method "a"
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        // Returns a MutableCallSite whose target is a static method of this class, adapted with
        // asType to the requested type. Linkage.site later checks that this type equals siteType,
        // (int,long)String. Any failure is wrapped in a RuntimeException whose message includes
        // the requested name and type.
        try {
            return new MutableCallSite(lookup.findStatic(CaptchaPacket.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorDecoder.decode("",
                    (byte) 125, 68), CaptchaPacket.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(ErrorPrefixDecoder.decode("",
                    (byte) 125, 68) + name
                    + ErrorTextDecoder.decodeSeparator("", (byte) 125, 70)
                    + type.toString(), e);
        }
    }

    /**
     * Fills the ciphertext table. Every Throwable is rethrown unchanged through rethrow, so a
     * failure here makes class initialization fail.
     */
    private static void loadStrings() {
        try {
            keySeed = 6294807319214854688L;
            long key = keySeed ^ 0xc101457dba03cf7dL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            // Splits the 64-bit key into eight bytes, most significant first: byte i is (key <<
            // 8i) >>> 56, so 0x0102030405060708 yields 01, 02, up to 08.
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE, and the IV is eight zero bytes.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // count is 1, so only case 0 runs, filling slots 0, 1 and 2.
            int count = 1;
            for (int index = 0; index < count; index++) {
                switch (index) {
                    case 0:
                        encryptedStrings[0] = NameSource.decode("",
                                (byte) 4, 68);
                        encryptedStrings[1] = LabelSource.decode("",
                                (byte) 4, 69);
                        encryptedStrings[2] = TagSource.decode("",
                                (byte) 4, 66);
                        break;
                    case 1:
                        encryptedStrings[0] = BackupNameSource.decode("",
                                (byte) 4, 67);
                        encryptedStrings[1] = BackupLabelSource.decode("",
                                (byte) 4, 67);
                        encryptedStrings[2] = BackupTagSource.decode("",
                                (byte) 4, 70);
                        break;
                    case 2:
                        encryptedStrings[0] = SpareNameSource.decode("",
                                (byte) 4, 68);
                        break;
                    case 4:
                        encryptedStrings[0] = ReserveNameSource.decode("",
                                (byte) 4, 67);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Checked exceptions leave through here without being wrapped.
            throw rethrow(thrown);
        }
    }

    // Decrypts the string at the given index once and caches it
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Derives the key bits by XOR-ing the caller's key with two fixed constants; the
        // 0xc101457dba03cf7dL constant is also used in loadStrings.
        long keyBits = key ^ 0x5dL ^ 0xc101457dba03cf7dL;
        // Decrypts only on the first request for an index, and later calls return the cached
        // string whatever key is passed. An index outside 0 to 2 throws
        // ArrayIndexOutOfBoundsException here.
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Failure to obtain the cipher or key factory surfaces as a RuntimeException.
                throw new RuntimeException(ErrorTextDecoder.decodeCipherFailure("",
                        (byte) 77, 67));
            }
            // Same most-significant-first byte split as in loadStrings.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (keyBits >>> 56);
            for (int byteIndex = 1; byteIndex < 8; byteIndex++) {
                keyBytes[byteIndex] = (byte) (keyBits << byteIndex * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the slot, decrypts it and reads the plaintext as UTF-8.
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])),
                    StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    @Override
    public Kind getKind() {
        // Tags this packet as a join-game packet.
        return Kind.JOIN_GAME;
    }

    @Override
    public void write(ByteBuf buffer, PacketContext context) {
        // Fields are written in a fixed order, each only in the context ranges tested below, so
        // reordering any write changes the bytes produced for the versions it covers. protocolId
        // always comes first, as a 4-byte int.
        buffer.writeInt(this.protocolId);
        if (context.isAtLeast(PacketContext.V1_16_2)) {
            buffer.writeBoolean(this.enabled);
        }
        // Before V1_20_2 the offset byte goes here; from V1_20_2 it is written later, inside the
        // V1_20_2 block.
        if (context.isBefore(PacketContext.V1_20_2)) {
            buffer.writeByte(this.offset);
        }
        // From V1_16 on the packet carries the name list and tag data; older contexts write code
        // instead, as an int after V1_9 and as a single byte otherwise.
        if (context.isAtLeast(PacketContext.V1_16)) {
            if (context.isBefore(PacketContext.V1_20_2)) {
                buffer.writeByte(this.level);
            }
            PacketWriter.writeVarInt(buffer, this.names.size());
            for (String name : this.names) {
                PacketWriter.writeString(buffer, name);
            }
            if (context.isBefore(PacketContext.V1_20_2)) {
                // Checks the newest ranges first. HAS_PAYLOAD and V1_18_2 are matched by identity,
                // so those exact contexts get codecV1_19 and codecV1_18_2. For example, a V1_19_4
                // context fails the V1_20 test and writes codecV1_19_4.
                if (context.isAtLeast(PacketContext.V1_20)) {
                    this.writeTag(buffer, this.codecV1_20);
                } else if (context.isAtLeast(PacketContext.V1_19_4)) {
                    this.writeTag(buffer, this.codecV1_19_4);
                } else if (context.isAtLeast(PacketContext.V1_19_1)) {
                    this.writeTag(buffer, this.codecV1_19_1);
                } else if (context == PacketContext.HAS_PAYLOAD) {
                    this.writeTag(buffer, this.codecV1_19);
                } else if (context == PacketContext.V1_18_2) {
                    this.writeTag(buffer, this.codecV1_18_2);
                } else if (context.isAtLeast(PacketContext.V1_16_2)) {
                    this.writeTag(buffer, this.codecV1_16_2);
                } else {
                    this.writeTag(buffer, this.codecV1_16_1);
                }
            }
            if (context.isBefore(PacketContext.V1_20_2)) {
                // Contexts above V1_16_1 and below HAS_PAYLOAD get a dimension tag here; all
                // others get the token string in its place. In both cases the token string
                // follows.
                if (!context.isAtLeast(PacketContext.HAS_PAYLOAD) && !context.isAtMost(PacketContext.V1_16_1)) {
                    if (context == PacketContext.V1_18_2) {
                        this.writeTag(buffer, this.dimensionV1_18_2);
                    } else {
                        this.writeTag(buffer, this.dimensionV1_16_2);
                    }
                } else {
                    PacketWriter.writeString(buffer, this.token);
                }
                PacketWriter.writeString(buffer, this.token);
            }
        } else if (context.isAfter(PacketContext.V1_9)) {
            buffer.writeInt(this.code);
        } else {
            buffer.writeByte(this.code);
        }
        // Writes timestamp as an 8-byte long only from V1_15 up to before V1_20_2; later contexts
        // write it inside the V1_20_2 block.
        if (context.isAtLeast(PacketContext.V1_15) && context.isBefore(PacketContext.V1_20_2)) {
            buffer.writeLong(this.timestamp);
        }
        if (context.isBefore(PacketContext.V1_14)) {
            buffer.writeByte(this.type);
        }
        // extra is a single byte before V1_16_2 and a VarInt from then on.
        if (context.isAtLeast(PacketContext.V1_16_2)) {
            PacketWriter.writeVarInt(buffer, this.extra);
        } else {
            buffer.writeByte(this.extra);
        }
        if (context.isBefore(PacketContext.V1_16)) {
            PacketWriter.writeString(buffer, this.label);
        }
        // limit is written once from V1_14 and again from V1_18, so V1_18 and later contexts carry
        // it twice.
        if (context.isAtLeast(PacketContext.V1_14)) {
            PacketWriter.writeVarInt(buffer, this.limit);
        }
        if (context.isAtLeast(PacketContext.V1_18)) {
            PacketWriter.writeVarInt(buffer, this.limit);
        }
        if (context.isAtLeast(PacketContext.V1_8)) {
            buffer.writeBoolean(this.verified);
        }
        if (context.isAtLeast(PacketContext.V1_15)) {
            buffer.writeBoolean(this.solved);
        }
        // From V1_20_2, fields that older contexts wrote earlier are written here. First comes
        // code as a VarInt from COMPACT on, or the token before it. Then come the token,
        // timestamp, offset and level.
        if (context.isAtLeast(PacketContext.V1_20_2)) {
            buffer.writeBoolean(this.retryEnabled);
            if (context.isAtLeast(PacketContext.COMPACT)) {
                PacketWriter.writeVarInt(buffer, this.code);
            } else {
                PacketWriter.writeString(buffer, this.token);
            }
            PacketWriter.writeString(buffer, this.token);
            buffer.writeLong(this.timestamp);
            buffer.writeByte(this.offset);
            buffer.writeByte(this.level);
        }
        if (context.isAtLeast(PacketContext.V1_16)) {
            buffer.writeBoolean(this.strict);
            buffer.writeBoolean(this.debug);
        }
        // These trailing fields come from shared static values, all zero after the static
        // initializer, so they go out as false or 0.
        if (context.isAtLeast(PacketContext.HAS_PAYLOAD)) {
            buffer.writeBoolean(hasDeathLocation != 0);
        }
        if (context.isAtLeast(PacketContext.V1_20)) {
            PacketWriter.writeVarInt(buffer, portalCooldown);
        }
        if (context.isAtLeast(PacketContext.V1_21_2)) {
            PacketWriter.writeVarInt(buffer, seaLevel);
        }
        if (context.isAtLeast(PacketContext.COMPACT)) {
            buffer.writeBoolean(enforcesSecureChat != 0);
        }
    }

    private void writeTag(ByteBuf buffer, ListTag2 source) {
        // Every tag write passes the same decrypted string from slot tagStringIndex to
        // PacketWriter.writeTag; it is decrypted once and then served from the cache.
        PacketWriter.writeTag(buffer, source, decryptTagString(tagStringIndex, tagStringKey));
    }

    public CaptchaPacket(int protocolId, JoinResolution resolution) {
        // Takes the token, code, dimension tags and codec tags from the resolution and everything
        // else from static defaults; timestamp is fixed at 0. codecV1_19 receives the codec the
        // resolution returns for HAS_PAYLOAD.
        this(protocolId, defaultEnabled != 0, defaultOffset, defaultLevel, defaultNames(),
                resolution.getToken(),
                resolution.getCode(), 0L, defaultType,
                defaultExtra, decryptLabelString(labelStringIndex, labelKey ^ labelKeyMask), defaultLimit,
                defaultVerified != 0, defaultSolved != 0, defaultRetryEnabled != 0, defaultStrict != 0,
                defaultDebug != 0,
                resolution.getDimension(PacketContext.V1_16_2),
                resolution.getDimension(PacketContext.V1_18_2),
                resolution.getCodec(PacketContext.V1_16_1),
                resolution.getCodec(PacketContext.V1_16_2),
                resolution.getCodec(PacketContext.V1_18_2),
                resolution.getCodec(PacketContext.HAS_PAYLOAD),
                resolution.getCodec(PacketContext.V1_19_1),
                resolution.getCodec(PacketContext.V1_19_4),
                resolution.getCodec(PacketContext.V1_20));
    }

    private static Set<String> defaultNames() {
        // Builds an array of nameCount (1) slots and fills slot nameIndex (0) with the decrypted
        // name before turning it into a set.
        String[] defaults = new String[nameCount];
        defaults[nameIndex] = decryptNameString(nameStringIndex, nameKey ^ nameKeyMask);
        return CollectionUtil.setOf(defaults);
    }

    public CaptchaPacket(int protocolId,
                         boolean enabled,
                         int offset,
                         int level,
                         Set<String> names,
                         String token,
                         int code,
                         long timestamp,
                         int type,
                         int extra,
                         String label,
                         int limit,
                         boolean verified,
                         boolean solved,
                         boolean retryEnabled,
                         boolean strict,
                         boolean debug,
                         ListTag2 dimensionV1_16_2,
                         ListTag2 dimensionV1_18_2,
                         ListTag2 codecV1_16_1,
                         ListTag2 codecV1_16_2,
                         ListTag2 codecV1_18_2,
                         ListTag2 codecV1_19,
                         ListTag2 codecV1_19_1,
                         ListTag2 codecV1_19_4,
                         ListTag2 codecV1_20
    ) {
        // Stores the references as given; the names set and the tag objects are shared with the
        // caller.
        this.protocolId = protocolId;
        this.enabled = enabled;
        this.offset = offset;
        this.level = level;
        this.names = names;
        this.token = token;
        this.code = code;
        this.timestamp = timestamp;
        this.type = type;
        this.extra = extra;
        this.label = label;
        this.limit = limit;
        this.verified = verified;
        this.solved = solved;
        this.retryEnabled = retryEnabled;
        this.strict = strict;
        this.debug = debug;
        this.dimensionV1_16_2 = dimensionV1_16_2;
        this.dimensionV1_18_2 = dimensionV1_18_2;
        this.codecV1_16_1 = codecV1_16_1;
        this.codecV1_16_2 = codecV1_16_2;
        this.codecV1_18_2 = codecV1_18_2;
        this.codecV1_19 = codecV1_19;
        this.codecV1_19_1 = codecV1_19_1;
        this.codecV1_19_4 = codecV1_19_4;
        this.codecV1_20 = codecV1_20;
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The generic cast is erased, so any Throwable, checked or not, leaves unchanged. The
        // RuntimeException return type only lets callers write throw rethrow(x).
        throw (T) thrown;
    }

    private static String decryptTagString(int index, long key) {
        // Links cell 0 on first use, then invokes the call site's target with the exact type
        // (int,long)String. A linking error is kept in the cell and rethrown on every later call.
        // Exceptions thrown by the decryptor pass through unwrapped via Linkage.pass.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 holds a handle to a static method of this class with the bootstrap signature.
        // Reflective failures are turned into the matching LinkageError by Linkage.failure, and
        // the error is cached.
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(CaptchaPacket.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType siteType() {
        // Must match the call site's target type exactly, because invokeExact rejects any other
        // type.
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String decryptNameString(int index, long key) {
        // Same scheme as decryptTagString, using cell 2.
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decryptLabelString(int index, long key) {
        // Same scheme as decryptTagString, using cell 3.
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    // Lazily linked call sites and method handles, one cell each
    private static final class Linkage {
        /**
         * Cells 0, 2 and 3 hold call sites and cell 1 holds the bootstrap handle; null means not
         * yet linked.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(4);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet keeps only the first result stored in a cell, so threads that link at
            // the same time all get back that stored result.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A cached failure is rethrown as the same error object each time.
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            // Invokes the bootstrap with (lookup, name, type) and checks that it returned a
            // CallSite whose target type equals arguments[2]. Errors propagate as they are;
            // anything else is wrapped in BootstrapMethodError.
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // Requires a bootstrap whose first of at least two parameters is a Lookup. It
                // calls the bootstrap and passes the result through an identity handle for the
                // class in arguments[2], which casts the result to that class.
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A LinkageError already wrapped as the cause is returned directly. Otherwise the
            // default IncompatibleClassChangeError is replaced by the error matching the exception
            // type, so NoSuchMethodException becomes NoSuchMethodError.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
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
            // The new error's cause is the reflective exception's own cause if present, else the
            // exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // Same erased-cast throw as rethrow, so the original Throwable reaches the caller
            // unwrapped.
            throw (T) thrown;
        }
    }
}
