/*
 * Holds global toggles and two address blocklists that update reloads from CommandTable settings,
 * answers block checks against them, and throttles four numbered slots with per-slot counters and
 * a shared cooldown. The static initializer runs first: it fills the encoded string table that
 * update reads through lookupString for its warnings, then builds the counter, limit and timestamp
 * arrays. Block checks read whatever blocklists the latest update call left in place, so both
 * lists are null until update runs. All state is static and shared by every caller.
 */
package com.prisarel.antibot;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Getter;

public class ProtocolUtil {

    /**
     * Slot indices for allowRate; an index must stay within 0 to 3 because each per-slot array
     * holds four entries.
     */
    public static final byte firstSlot = 0;
    public static final byte secondSlot = 1;
    public static final byte maxNameLength = 2;
    public static final byte fourthSlot = 3;

    @Getter private static int settingValue;
    private static boolean inboundFlag;
    @Getter private static boolean secondaryEnabled, routeFlag, generalEnabled;

    /**
     * zeroValue backs the inbound check and blocklistB the secondary check; each is null whenever
     * its feature is off or its configured list is empty.
     */
    private static AddressBlocklist zeroValue, blocklistB;

    /**
     * Per-slot time of the last counter reset; it starts at 0, so the first call to each slot is
     * already past the cooldown.
     */
    private static final long[] lastCallTimes;
    private static final AtomicInteger[] proxyServer;

    private static long cooldownMillis = 400L;
    /**
     * Per-slot limits: slot 0 allows 4, slots 1 and 2 allow 2, and slot 3 allows 1 before a reset.
     */
    private static final int[] limits;

    /**
     * Filled lazily by decodeString, one entry per index, so each string is decrypted at most
     * once.
     */
    private static String[] decryptedCache = new String[6]; // Cache for decoded strings
    private static String[] encodedStrings = new String[6]; // Store encoded strings

    private static long cachedLong;

    static {
        // Runs before the arrays below are built, so the string table exists before update can
        // call lookupString.
        initStrings();

        proxyServer = new AtomicInteger[4];
        proxyServer[0] = new AtomicInteger();
        proxyServer[1] = new AtomicInteger();
        proxyServer[2] = new AtomicInteger();
        proxyServer[3] = new AtomicInteger();

        limits = new int[4];
        limits[0] = 4;
        limits[1] = 2;
        limits[2] = 2;
        limits[3] = 1;

        lastCallTimes = new long[4];
        lastCallTimes[0] = 0L;
        lastCallTimes[1] = 0L;
        lastCallTimes[2] = 0L;
        lastCallTimes[3] = 0L;
    }

    public static void update(AntiBotPlugin plugin, boolean report) {
        generalEnabled = CommandTable.GENERAL_ENABLED.getBoolean();
        settingValue = CommandTable.SETTING_VALUE.getInt();
        // Any negative configured value falls back to 2097152.
        if (settingValue < 0) {
            settingValue = 2097152;
        }

        String requiredClass = lookupString(0, Long.reverse(-4355321324145967314L));
        inboundFlag = CommandTable.INBOUND_ENABLED.getBoolean();
        routeFlag = CommandTable.ROUTE_ENABLED.getBoolean();
        // Inbound checking needs the class named by requiredClass; without it the flag is forced
        // off below, so no inbound list is loaded.
        if (inboundFlag && !ClassFinder.hasClass(requiredClass, new String[0])) {
            // The warning is suppressed only when severity is SILENT and report is true; every
            // other combination logs it.
            if (plugin.getServerInfo().getSeverity() != Severity.SILENT || !report) {
                Logger2.warn(lookupString(1, Long.reverse(-6805279521435517138L) ^ Long.reverse(7061644215716937728L)) +
                        requiredClass +
                        lookupString(2, Long.reverse(-4355321324145967314L)), new Object[0]
                );
            }
            inboundFlag = false;
        }

        if (inboundFlag) {
            // Null entries are dropped before the emptiness check, so a list holding only nulls
            // counts as empty.
            List<String> list = CommandTable.INBOUND_LIST.getList(new Object[0]).stream().filter(Objects::nonNull).collect(Collectors.toList());
            if (list.isEmpty()) {
                Logger2.warn(lookupString(3, Long.reverse(-4355321324145967314L)), new Object[0]);
                Logger2.warn(lookupString(4, Long.reverse(-4355321324145967314L)), new Object[0]);

                // An existing list has its updates cancelled before it is dropped, so the old
                // instance stops refreshing.
                if (zeroValue != null) {
                    zeroValue.cancelUpdates();
                }
                zeroValue = null;
            } else {
                // An existing instance is reused and reloaded rather than replaced.
                if (zeroValue == null) {
                    zeroValue = new AddressBlocklist(plugin);
                }

                zeroValue.loadEntries(list);
            }
        } else {
            if (zeroValue != null) {
                zeroValue.cancelUpdates();
            }
            zeroValue = null;
        }

        secondaryEnabled = CommandTable.SECONDARY_ENABLED.getBoolean();
        // Mirrors the inbound branch for the secondary list, but has no class requirement and logs
        // one warning on an empty list.
        if (secondaryEnabled) {
            List<String> list = CommandTable.SECONDARY_LIST.getList(new Object[0]).stream().filter(Objects::nonNull).collect(Collectors.toList());
            if (list.isEmpty()) {
                Logger2.warn(lookupString(5, Long.reverse(-6805279521435517138L) ^ Long.reverse(7061644215716937728L)), new Object[0]);
                if (blocklistB != null) {
                    blocklistB.cancelUpdates();
                }
                blocklistB = null;
            } else {
                if (blocklistB == null) {
                    blocklistB = new AddressBlocklist(plugin);
                }

                blocklistB.loadEntries(list);
            }
        } else {
            if (blocklistB != null) {
                blocklistB.cancelUpdates();
            }
            blocklistB = null;
        }
    }

    public static boolean isInboundFlag() {
        return inboundFlag;
    }

    public static boolean isBlocked(InetAddress address) {
        // Exempt addresses pass before any list is consulted.
        if (CommandTable.isExempt(address, address.getHostAddress())) {
            return false;
        }

        // When no inbound list is loaded, this returns true for every address that is not exempt.
        if (zeroValue == null || zeroValue.isBlocked(address)) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isBlockedSecondary(InetAddress address) {
        // A missing secondary list blocks nothing.
        if (blocklistB != null && blocklistB.isBlocked(address)) {
            return true;
        } else {
            return false;
        }
    }

    // Once the cooldown has passed, the slot's counter is reset after it reaches its limit
    public static boolean allowRate(byte index) {
        // While Logger2 is not active, every call is refused.
        if (Logger2.isActive()) {
            long now = System.currentTimeMillis();
            // Example for slot 0 with limit 4 and a 400 ms cooldown: the calls that see counts 0
            // to 3 pass; the fifth sees 4, records the time, zeroes the counter and also passes;
            // calls within the next 400 ms then return false.
            if (now - lastCallTimes[index] >= cooldownMillis) {
                if (proxyServer[index].getAndIncrement() >= limits[index]) {
                    lastCallTimes[index] = now;
                    proxyServer[index].set(0);
                }
                return true;
            }
        }
        return false;
    }

    private static void initStrings() {
        try {
            cachedLong = 8430204015942529413L;
            long key = cachedLong ^ 0xec30696f97c8f471L;
            Cipher desCipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            // Splits the long into eight bytes, most significant first: byte i comes from shifting
            // left by i*8 bits and keeping the top eight, so i = 1 yields the second-highest byte.
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            desCipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

            // Step 0 fills all six encoded entries that decodeString later reads by index.
            int count = 1;
            for (int step = 0; step < count; step++) {
                switch (step) {
                    case 0:
                        encodedStrings[0] = ExceptionMessageDecoder.decodeThird("", (byte) 84, 67);
                        encodedStrings[1] = MessageTextDecoder.decodeSecond("", (byte) 84, 66);
                        encodedStrings[2] = HostTextDecoder.decodeSixth("", (byte) 84, 70);
                        encodedStrings[3] = StringDecoder4.decodeSixth("", (byte) 84, 70);
                        encodedStrings[4] = StringDecoderTwo.decodeSecond("", (byte) 84, 66);
                        encodedStrings[5] = StringDecoder1.decodeSixth("", (byte) 84, 70);
                        break;
                    case 1:
                        encodedStrings[0] = StringDecoderE3.decodeFifth("", (byte) 84, 69);
                        encodedStrings[1] = BaseDecryptorC.decodeFifth("", (byte) 84, 69);
                        encodedStrings[2] = BlockDecoder.decodeSixth("", (byte) 84, 70);
                        encodedStrings[3] = StringDecoderD.decodeSecond("", (byte) 84, 66);
                        encodedStrings[4] = CipherStrings.decodeSixth("", (byte) 84, 70);
                        encodedStrings[5] = StringDecoderC2.decodeFirst("", (byte) 84, 65);
                        break;
                    case 2:
                        encodedStrings[0] = BaseDecryptorC.decodeFourth("", (byte) 84, 68);
                        break;
                    case 4:
                        encodedStrings[0] = StringDecoderE.decodeSecond("", (byte) 84, 66);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Any failure is rethrown unchanged, so loading the class fails.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Wraps decodeString so that its checked exceptions propagate unchecked through sneakyThrow.
     */
    private static String lookupString(int index, long seed) {
        try {
            return decodeString(index, seed);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    private static String decodeString(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key mixes the caller's seed with two fixed constants; once an index is cached, the
        // seed no longer affects the result.
        long key = seed ^ 0x46L ^ 0xec30696f97c8f471L;

        // Only the first call for an index decrypts; later calls return the cached text.
        if (decryptedCache[index] == null) {
            Cipher desCipher;
            SecretKeyFactory keyFactory;
            try {
                desCipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // A failed cipher or key-factory lookup becomes a RuntimeException carrying a
                // decoded message.
                throw new RuntimeException(DescriptorDecoder.decodeFifth("", (byte) 114, 69));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            // Decryption uses an all-zero initialization vector.
            desCipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The encoded entry is Base64 text, which is decoded to bytes, decrypted, and read as
            // UTF-8.
            decryptedCache[index] = new String(desCipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedCache[index];
    }

    /**
     * After erasure the cast to T is unchecked, so any Throwable, checked or not, is thrown
     * without being declared; the RuntimeException return type only lets callers write throw
     * sneakyThrow(...).
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
