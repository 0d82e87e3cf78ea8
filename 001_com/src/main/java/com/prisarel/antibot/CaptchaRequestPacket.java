/*
 * Encodes a packet whose fields, order and field widths depend on the ProtocolVersion given to
 * encode. An instance is built either with every value passed in or from a CallSiteStrings, which
 * supplies a name, an index and one NBT slot per version range, with the other values taken from
 * static defaults. Three of those defaults are strings kept as Base64 ciphertext in a static
 * table. entryString, nameString and slotTagString each link once, through a lazily created call
 * site, to the decrypting method a. That method caches each plaintext, and Linkage stores each
 * linked result or linking error so that later calls reuse it.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import com.prisarel.antibot.captcha.nbt.CaptchaSlot;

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
 * Only getSettings and encode are overridden from PacketInterceptor, and no instance state changes
 * after construction.
 */
public class CaptchaRequestPacket implements PacketInterceptor {

    /**
     * Plaintext cache indexed like encryptedStrings; a null slot means a() has not decrypted that
     * index yet.
     */
    private static String[] decryptedStrings;
    /**
     * Base64 ciphertext per index, written by loadEncryptedStrings during class initialization and
     * read by a(); both arrays have 3 slots, so valid indices are 0 to 2.
     */
    private static String[] encryptedStrings;
    private static int decryptedCacheSize;
    private static int encryptedCacheSize;
    /**
     * Assigned in loadEncryptedStrings and XORed there with the same constant that a() folds into
     * its key.
     */
    private static long initKey;
    private final boolean flagM;
    private final int secondaryByte;
    private final int secondaryId;
    /**
     * Written as a four-byte int for versions after 1.9 and below 1.16, as one byte for 1.9 and
     * earlier, and as a varint from 1.20.5; it is not written for 1.16 to 1.20.4.
     */
    private final int sessionId;
    private final int countQ;
    private final int rangeValue;
    /**
     * Written as a varint from 1.14 and written a second time from 1.18, so newer versions carry
     * it twice.
     */
    private final int maxValue;
    private final boolean flagN;
    private final boolean flagO;
    private final boolean flagP;
    private final boolean flagQ;
    private final boolean flagR;
    /**
     * Each slot is written as NBT for exactly one version range in encode; the constructor from
     * CallSiteStrings fetches each one for the lowest version of its range.
     */
    private final CaptchaSlot mainSlot;
    private final CaptchaSlot keySlot;
    private final CaptchaSlot fallbackSlot;
    private final CaptchaSlot videoSlot;
    private final CaptchaSlot soundSlot;
    private final CaptchaSlot colorSlot;
    private final CaptchaSlot imageSlot;
    private final CaptchaSlot textSlot;
    private final CaptchaSlot defaultSlot;

    private static int initialBits;
    private static int defaultCount;
    private static int arraySize;
    private static int firstIndex;
    /**
     * Java keeps only the low five bits of an int shift distance, so this is 0 >>> 4 | 0 << 28,
     * which is 0; flagM therefore defaults to false.
     */
    private static int initFlag = 0 >>> 164 | 0 << -164;
    private static int initialIndex2;
    private static long keyG;
    private static long keyH;
    private static int initialIndex3;
    private static long keyM;
    private static long keyL;
    private static int zeroN;
    private static int flagO3;
    private static int flagP3;
    private static int featureQ;
    private static int flagR2;
    private static int flagS;
    /**
     * These three statics stay 0, so encode always writes false, varint 0 and false for them.
     */
    private static int deathLocationFlag;
    private static int counterU;
    private static int hasExtraFlag;
    private static int featureId;
    private static long xorKeyHigh;
    private static long keyX;
    private static int defaultInt;
    private static int maskK;
    /**
     * Must be non-null, since encode calls size() on it for every version from 1.16; strings go
     * out in the set's iteration order.
     */
    private final Set<String> entries;
    private final String name;
    private final String hostName;
    /**
     * Written as a long once for every version from 1.15, before 1.20.2 in the early block and
     * from 1.20.2 in the late block.
     */
    private final long timestamp;
    private final int packetId;

    static {
        // Each value below is a rotate written as two shifts or a bit reversal:
        // Integer.reverse(Integer.MIN_VALUE) moves the top bit to bit 0, giving 1, and reversing 0
        // gives 0.
        initialBits = Integer.reverse(0);
        defaultCount = (0 >>> 115 | 0 << -115) & ~0;
        arraySize = Integer.reverse(Integer.MIN_VALUE);
        firstIndex = (0 >>> 207 | 0 << ~207 + 1) & ~0;
        initialIndex2 = 0 >>> 227 | 0 << -227;
        // The pairs keyG/keyH, keyL/keyM and keyX/xorKeyHigh hold the same two values, so every
        // seed passed as X ^ Y below is identical.
        keyG = Long.reverse(6546473288490977756L);
        keyH = Long.reverse(-3314649325744685056L);
        initialIndex3 = Integer.reverse(0);
        defaultInt = 0 >>> 194 | 0 << -194;
        // 524288 is 2^19, and 83 mod 32 is 19, so 2^19 >>> 19 = 1 while 2^19 << 13 overflows to 0;
        // nameString therefore reads index 1.
        maskK = (524288 >>> 83 | 524288 << -83) & ~0;
        keyL = Long.reverse(6546473288490977756L);
        keyM = Long.reverse(-3314649325744685056L);
        zeroN = Integer.reverse(0);
        // flagO3, flagP3 and flagS each evaluate to 1, so the defaults for flagN, flagO and flagR
        // are true; featureQ and flagR2 are 0.
        flagO3 = Integer.reverse(Integer.MIN_VALUE);
        flagP3 = (8192 >>> 45 | 8192 << ~45 + 1) & ~0;
        featureQ = Integer.reverse(0);
        flagR2 = Integer.reverse(0);
        flagS = (134217728 >>> 27 | 134217728 << ~27 + 1) & ~0;
        deathLocationFlag = Integer.reverse(0);
        counterU = (0 >>> 130 | 0 << -130) & ~0;
        hasExtraFlag = Integer.reverse(0);
        // 4194304 is 2^22 and 85 mod 32 is 21, so this gives 2^22 >>> 21 = 2; slotTagString reads
        // index 2, completing indices 0, 1 and 2.
        featureId = 4194304 >>> 85 | 4194304 << ~85 + 1;
        keyX = Long.reverse(6546473288490977756L);
        xorKeyHigh = Long.reverse(-3314649325744685056L);
        // 48 >>> 4 = 3 and 48 << 28 overflows to 0, so this is 3; reversing 0xC0000000 also gives
        // 3.
        decryptedCacheSize = 48 >>> 164 | 48 << -164;
        encryptedCacheSize = Integer.reverse(-1073741824);
        // Both sizes must be set before allocation, and the arrays must exist before
        // loadEncryptedStrings writes into them.
        decryptedStrings = new String[decryptedCacheSize];
        encryptedStrings = new String[encryptedCacheSize];
        loadEncryptedStrings();
    }

    /**
     * Stores the arguments as given, with no copies and no checks; encode reads them directly each
     * time it runs.
     */
    public CaptchaRequestPacket(int packetId, boolean flagM, int secondaryByte, int secondaryId, Set<String> entries, String hostName, int sessionId, long timestamp, int countQ, int rangeValue, String name, int maxValue, boolean flagN, boolean flagO, boolean flagP, boolean flagQ, boolean flagR, CaptchaSlot mainSlot, CaptchaSlot keySlot, CaptchaSlot fallbackSlot, CaptchaSlot videoSlot, CaptchaSlot soundSlot, CaptchaSlot colorSlot, CaptchaSlot imageSlot, CaptchaSlot textSlot, CaptchaSlot defaultSlot) {
        this.packetId = packetId;
        this.flagM = flagM;
        this.secondaryByte = secondaryByte;
        this.secondaryId = secondaryId;
        this.entries = entries;
        this.hostName = hostName;
        this.sessionId = sessionId;
        this.timestamp = timestamp;
        this.countQ = countQ;
        this.rangeValue = rangeValue;
        this.name = name;
        this.maxValue = maxValue;
        this.flagN = flagN;
        this.flagO = flagO;
        this.flagP = flagP;
        this.flagQ = flagQ;
        this.flagR = flagR;
        this.mainSlot = mainSlot;
        this.keySlot = keySlot;
        this.fallbackSlot = fallbackSlot;
        this.videoSlot = videoSlot;
        this.soundSlot = soundSlot;
        this.colorSlot = colorSlot;
        this.imageSlot = imageSlot;
        this.textSlot = textSlot;
        this.defaultSlot = defaultSlot;
    }

    /**
     * With the statics above, this passes flagM false, bytes 0 and 0, a one-string set, name and
     * index from info, timestamp 0, counts 0, decrypted string 1, and flags true, true, false,
     * false, true.
     */
    public CaptchaRequestPacket(int packetId, CallSiteStrings info) {
        this(packetId, initFlag != 0, initialBits, defaultCount, ReadOnlySet.of(defaultEntries()), info.getName(), info.getIndex(), 0L, initialIndex3, defaultInt, nameString(maskK, keyL ^ keyM), zeroN, flagO3 != 0, flagP3 != 0, featureQ != 0, flagR2 != 0, flagS != 0, info.getMainSlot(ProtocolVersion.MINECRAFT_1_16_2), info.getMainSlot(ProtocolVersion.MINECRAFT_1_18_2), info.getSlot(ProtocolVersion.MINECRAFT_1_16_1), info.getSlot(ProtocolVersion.MINECRAFT_1_16_2), info.getSlot(ProtocolVersion.MINECRAFT_1_18_2), info.getSlot(ProtocolVersion.MINECRAFT_1_19), info.getSlot(ProtocolVersion.MINECRAFT_1_19_1), info.getSlot(ProtocolVersion.MINECRAFT_1_19_4), info.getSlot(ProtocolVersion.MINECRAFT_1_20));
    }

    /**
     * arraySize is 1 and firstIndex is 0, so the result is a one-element array holding decrypted
     * string 0.
     */
    private static String[] defaultEntries() {
        String[] defaults = new String[arraySize];
        defaults[firstIndex] = entryString(initialIndex2, keyG ^ keyH);
        return defaults;
    }

    // Decrypts the string at the given index once and caches it; looked up by name from the bootstrap
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key folds the seed with two constants, so a call with a different seed decrypts with
        // a different key.
        long key = seed ^ 0x4bL ^ 0x6807bc97865bb3e0L;
        // The null check makes decryption run only until a slot is filled; later calls return the
        // cached string.
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // A failure to create the cipher or key factory becomes an unchecked exception;
                // key and padding errors stay the declared checked exceptions.
                throw new RuntimeException(CipherErrorText.decrypt("", (byte) 28, 69));
            }
            // Byte i is key << 8i >>> 56, which is big-endian order; for example key
            // 0x0102030405060708 gives bytes 01 to 08.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE, and the IV is eight zero bytes.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    /**
     * Every instance reports the same shared default settings.
     */
    @Override
    public PacketSettings getSettings() {
        return PacketSettings.DEFAULT;
    }

    // Fills the encrypted string table that a(int, long) decrypts on demand
    private static void loadEncryptedStrings() {
        // Any failure here is rethrown unchanged; during static initialization a checked exception
        // then surfaces as ExceptionInInitializerError.
        try {
            initKey = 4292326503741234010L;
            // The key bytes are built the same way as in a(), most significant byte first.
            long key = initKey ^ 0x6807bc97865bb3e0L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // With count 1 the loop runs only for index 0, which fills slots 0 to 2 of the
            // three-slot table.
            int count = 1;
            for (int index = 0; index < count; index++) {
                switch (index) {
                    case 0:
                        encryptedStrings[0] = TextCodec.decrypt("", (byte) 22, 69);
                        encryptedStrings[1] = TextMask.unmask("", (byte) 22, 65);
                        encryptedStrings[2] = TextShift.decode("", (byte) 22, 68);
                        break;
                    case 1:
                        encryptedStrings[0] = TextBlock.unpack("", (byte) 22, 66);
                        encryptedStrings[1] = TextKey.decode("", (byte) 22, 68);
                        encryptedStrings[2] = TextCodec.decode("", (byte) 22, 68);
                        break;
                    case 2:
                        encryptedStrings[0] = TextRotor.decrypt("", (byte) 22, 69);
                        break;
                    case 4:
                        encryptedStrings[0] = TextPad.unscramble("", (byte) 22, 67);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // rethrow lets a checked Throwable leave this method without being wrapped or
            // declared.
            throw rethrow(thrown);
        }
    }

    /**
     * For 1.19 the output is packetId, flagM, secondaryByte, secondaryId, the entries, colorSlot,
     * hostName twice, timestamp, rangeValue, maxValue twice, flagN, flagO, flagQ, flagR and false;
     * fields must stay in this order.
     */
    @Override
    public void encode(ByteBuf buffer, ProtocolVersion protocolVersion) {
        buffer.writeInt(this.packetId);
        // flagM is written only from 1.16.2.
        if (protocolVersion.isAtLeast(ProtocolVersion.MINECRAFT_1_16_2)) {
            buffer.writeBoolean(this.flagM);
        }

        // From 1.20.2 this byte moves into the late block after the timestamp.
        if (protocolVersion.isBefore(ProtocolVersion.MINECRAFT_1_20_2)) {
            buffer.writeByte(this.secondaryByte);
        }

        if (protocolVersion.isAtLeast(ProtocolVersion.MINECRAFT_1_16)) {
            if (protocolVersion.isBefore(ProtocolVersion.MINECRAFT_1_20_2)) {
                buffer.writeByte(this.secondaryId);
            }

            // The count is written as a varint before the strings, so an empty set writes only 0.
            PacketBufferCodec.writeVarInt(buffer, this.entries.size());
            for (String entry : this.entries) {
                PacketBufferCodec.writeString(buffer, entry);
            }

            // The checks run newest first and the first match wins; for example 1.19.2 fails the
            // 1.20 and 1.19.4 tests and matches 1.19.1, so imageSlot is written.
            if (protocolVersion.isBefore(ProtocolVersion.MINECRAFT_1_20_2)) {
                if (protocolVersion.isAtLeast(ProtocolVersion.MINECRAFT_1_20)) {
                    this.writeSlot(buffer, this.defaultSlot);
                } else if (protocolVersion.isAtLeast(ProtocolVersion.MINECRAFT_1_19_4)) {
                    this.writeSlot(buffer, this.textSlot);
                } else if (protocolVersion.isAtLeast(ProtocolVersion.MINECRAFT_1_19_1)) {
                    this.writeSlot(buffer, this.imageSlot);
                } else if (protocolVersion == ProtocolVersion.MINECRAFT_1_19) {
                    this.writeSlot(buffer, this.colorSlot);
                } else if (protocolVersion == ProtocolVersion.MINECRAFT_1_18_2) {
                    this.writeSlot(buffer, this.soundSlot);
                } else if (protocolVersion.isAtLeast(ProtocolVersion.MINECRAFT_1_16_2)) {
                    this.writeSlot(buffer, this.videoSlot);
                } else {
                    this.writeSlot(buffer, this.fallbackSlot);
                }
            }

            if (protocolVersion.isBefore(ProtocolVersion.MINECRAFT_1_20_2)) {
                // A second slot goes out only for versions from 1.16.2 to below 1.19, with keySlot
                // for 1.18.2 and mainSlot for the rest; 1.16, 1.16.1 and 1.19 and later write
                // hostName here instead.
                if (!protocolVersion.isAtLeast(ProtocolVersion.MINECRAFT_1_19) && !protocolVersion.isAtMost(ProtocolVersion.MINECRAFT_1_16_1)) {
                    if (protocolVersion == ProtocolVersion.MINECRAFT_1_18_2) {
                        this.writeSlot(buffer, this.keySlot);
                    } else {
                        this.writeSlot(buffer, this.mainSlot);
                    }
                } else {
                    PacketBufferCodec.writeString(buffer, this.hostName);
                }

                // hostName is always written here as well, so those other versions carry it twice
                // in a row.
                PacketBufferCodec.writeString(buffer, this.hostName);
            }
        } else if (protocolVersion.isNewerThan(ProtocolVersion.MINECRAFT_1_9)) {
            buffer.writeInt(this.sessionId);
        } else {
            buffer.writeByte(this.sessionId);
        }

        if (protocolVersion.isAtLeast(ProtocolVersion.MINECRAFT_1_15) && protocolVersion.isBefore(ProtocolVersion.MINECRAFT_1_20_2)) {
            buffer.writeLong(this.timestamp);
        }

        // countQ exists only below 1.14, the range where maxValue is not written.
        if (protocolVersion.isBefore(ProtocolVersion.MINECRAFT_1_14)) {
            buffer.writeByte(this.countQ);
        }

        // rangeValue widens from a single byte to a varint at 1.16.2.
        if (protocolVersion.isAtLeast(ProtocolVersion.MINECRAFT_1_16_2)) {
            PacketBufferCodec.writeVarInt(buffer, this.rangeValue);
        } else {
            buffer.writeByte(this.rangeValue);
        }

        // name is written only below 1.16 and is never written in newer versions.
        if (protocolVersion.isBefore(ProtocolVersion.MINECRAFT_1_16)) {
            PacketBufferCodec.writeString(buffer, this.name);
        }

        if (protocolVersion.isAtLeast(ProtocolVersion.MINECRAFT_1_14)) {
            PacketBufferCodec.writeVarInt(buffer, this.maxValue);
        }

        if (protocolVersion.isAtLeast(ProtocolVersion.MINECRAFT_1_18)) {
            PacketBufferCodec.writeVarInt(buffer, this.maxValue);
        }

        if (protocolVersion.isAtLeast(ProtocolVersion.MINECRAFT_1_8)) {
            buffer.writeBoolean(this.flagN);
        }

        if (protocolVersion.isAtLeast(ProtocolVersion.MINECRAFT_1_15)) {
            buffer.writeBoolean(this.flagO);
        }

        // From 1.20.2 the values that earlier versions wrote near the start are written here
        // instead, after flagP and a sessionId varint (1.20.5+) or hostName.
        if (protocolVersion.isAtLeast(ProtocolVersion.MINECRAFT_1_20_2)) {
            buffer.writeBoolean(this.flagP);
            if (protocolVersion.isAtLeast(ProtocolVersion.MINECRAFT_1_20_5)) {
                PacketBufferCodec.writeVarInt(buffer, this.sessionId);
            } else {
                PacketBufferCodec.writeString(buffer, this.hostName);
            }

            PacketBufferCodec.writeString(buffer, this.hostName);
            buffer.writeLong(this.timestamp);
            buffer.writeByte(this.secondaryByte);
            buffer.writeByte(this.secondaryId);
        }

        // flagQ and flagR go out only from 1.16, after any 1.20.2 block.
        if (protocolVersion.isAtLeast(ProtocolVersion.MINECRAFT_1_16)) {
            buffer.writeBoolean(this.flagQ);
            buffer.writeBoolean(this.flagR);
        }

        if (protocolVersion.isAtLeast(ProtocolVersion.MINECRAFT_1_19)) {
            buffer.writeBoolean(deathLocationFlag != 0);
        }

        if (protocolVersion.isAtLeast(ProtocolVersion.MINECRAFT_1_20)) {
            PacketBufferCodec.writeVarInt(buffer, counterU);
        }

        if (protocolVersion.isAtLeast(ProtocolVersion.MINECRAFT_1_20_5)) {
            buffer.writeBoolean(hasExtraFlag != 0);
        }

    }

    /**
     * The tag name is slotTagString(2, seed), which is looked up on every call but decrypted only
     * the first time.
     */
    private void writeSlot(ByteBuf buffer, CaptchaSlot slot) {
        PacketBufferCodec.writeNbtTag(buffer, slot, slotTagString(featureId, keyX ^ xorKeyHigh));
    }

    // Links the string call sites to the static method named "a"
    private static Object bootstrap(MethodHandles.Lookup lookup, String methodName, MethodType methodType) {
        // The target is found by name and descriptor, then adapted with asType so the site's type
        // equals methodType, which Linkage.site checks; any failure is wrapped together with the
        // method name and type.
        try {
            return new MutableCallSite(lookup.findStatic(CaptchaRequestPacket.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorText.unpack("", (byte) 106, 66),
                            CaptchaRequestPacket.class.getClassLoader())).asType(methodType));
        } catch (Exception ex) {
            throw new RuntimeException(BootstrapErrorText.decode("", (byte) 106, 68) + methodName
                    + SeparatorText.decrypt("", (byte) 106, 69) + methodType.toString(), ex);
        }
    }

    /**
     * The generic cast is erased, so any Throwable, checked or not, propagates unchanged; the
     * return type lets callers write throw rethrow(...).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String entryString(int index, long seed) {
        // Cell 0 holds this method's call site, built on the first call and reused after that.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                // A linking error is stored too, so every later call rethrows the same error
                // instead of trying to link again.
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact (int, long)String shape; the String cast and the
            // primitive arguments match stringSiteType.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 caches the bootstrap handle that the three string methods share.
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(CaptchaRequestPacket.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                // Reflective lookup failures are converted by failure into the matching
                // LinkageError before being stored.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * This is the (Lookup, String, MethodType)Object shape that bootstrap declares.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * This is the (int, long)String shape of a(), of each string call site, and of the invokeExact
     * calls.
     */
    private static MethodType stringSiteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String nameString(int index, long seed) {
        // Works like entryString but uses cell 2; its only caller passes index 1.
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String slotTagString(int index, long seed) {
        // Works like entryString but uses cell 3; writeSlot passes index 2.
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    // Caches each linked call site or the error raised while linking it
    private static final class Linkage {
        /**
         * Cells: 0 entryString, 1 bootstrap handle, 2 nameString, 3 slotTagString.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(4);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet lets only the first store win; reading the cell back gives racing
            // threads that one shared result.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A stored error is rethrown on every get, so a failed link never retries.
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // arguments[2] is the requested MethodType; a call site whose target has another
                // type is rejected.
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
                // The bootstrap must take at least two parameters and start with Lookup, or it is
                // rejected at once.
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // The result goes through identity for the class in arguments[2], so a value of
                // another type fails the cast.
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A LinkageError already present as the cause is returned as it is, without wrapping.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            // The default is IncompatibleClassChangeError; the checks after it replace it for
            // access, method and field failures.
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
            // The cause is the exception's own cause when it has one, and otherwise the exception
            // itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Like rethrow, this throws its argument unchanged; callers write throw pass(...) so the
         * compiler sees the block end.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

}
