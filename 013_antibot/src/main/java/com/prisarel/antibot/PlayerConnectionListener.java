/*
 * Reacts to player connections. On entry it creates a SessionGuard linked to the player's login
 * session and may send a request through the task's packet handler. Players holding a permission
 * also get delayed status or report messages. Input from players whose guard is not yet verified
 * goes to that guard. On exit the guard's counters are sent back as one table row when its request
 * was accepted. Message texts come from a 23-slot table that the static initializer fills and
 * method a decodes on first use; each site$N helper reaches a through its own lazily linked call
 * site kept in Linkage$.cells.
 */
package com.prisarel.antibot;

import io.netty.channel.Channel;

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
import java.util.NoSuchElementException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Instance state is only the plugin reference. Every other field is static and set once in the
 * static initializer, so all listener instances share the same constants and string caches.
 */
public class PlayerConnectionListener implements ConnectionListener2 {
    /**
     * Plain-text cache for the string table, filled slot by slot by a; a null slot means that slot
     * has not been decoded yet.
     */
    private static String[] decryptedStrings;
    private static long site4Key;
    private static long site21Key;
    private static int site19Index;
    private static int site2Index;
    private static int site20IndexMask;
    private static int thirdSlot;
    private static int site22Index;
    private static int site4Index;
    private static int fifthSlot;
    /**
     * Set in the initializer to 2, the reverse of a value with only bit 30 set; onEnter accepts it
     * as the second check mode.
     */
    private static int secondaryMode;
    private static long site12Key;
    /**
     * Reversing 0x90000000 (bits 31 and 28) sets bits 0 and 3, giving 9. When the config mode
     * equals it, the report task sends no locale lines.
     */
    private static int disabledMode;
    /**
     * Every siteNIndex evaluates to N; for example the reverse of 0xC0000000 is 3. Where a
     * siteNIndexMask applies it is -1, so the AND leaves the index unchanged.
     */
    private static int site3Index;
    private static int site5Index;
    private static long site18Key;
    /**
     * Evaluates to 1, so the permission text checked in onEnter comes from table slot 1.
     */
    private static int permissionIndex;
    private static long site17Key;
    private static long site9Mask;
    private static int site16IndexMask;
    private static int site9Index;
    /**
     * Encoded string table, written by encrypt during class initialization and read by a. It must
     * hold at least 23 slots, because encrypt writes indexes 0 through 22.
     */
    private static String[] encryptedStrings;
    /**
     * Delay in seconds before the report task runs. Long.reverse of a value with only bits 63 and
     * 61 set gives bits 0 and 2, which is 5.
     */
    private static long reportDelay;
    /**
     * Reversing 0xE8000000 (bits 31, 30, 29 and 27) sets bits 0, 1, 2 and 4, giving 23, the size
     * of both string arrays.
     */
    private static int decryptedCount;
    private static int site21IndexMask;
    /**
     * Argument handed to StringDecryptor5.nextId each time onEnter builds a request id.
     */
    private static int requestIdSeed;
    /**
     * XORed with kickMask in onEnter to form the key for slot kickIndex (0), whose text is the
     * disconnect message.
     */
    private static long kickKey;
    private static int site17Index;
    private static int reportAsync;
    private static long site13Mask;
    /**
     * Longest input resolveAction hands to the guard. Rotating 2^25 right by 17 (49 mod 32) leaves
     * 2^8, so the limit is 256 characters and anything longer is dropped.
     */
    private static int maxInputLength;
    /**
     * Reversing the sign bit gives 1, so the report task marks the live sample active.
     */
    private static int reportedFlag;
    /**
     * Rotating 4096 (2^12) right by 12 (140 mod 32) gives 1; onEnter compares Settings.CHECK_MODE
     * against this value and secondaryMode.
     */
    private static int primaryMode = 4096 >>> 140 | 4096 << ~140 + 1;
    private static int encryptedCount;
    private static int site7Index;
    private static long site22Key;
    private static long site5Key;
    private static long site8Key;
    private static long site4Mask;
    private static long site19Key;
    private static int site20Index;
    private static long site7Key;
    private static int site14Index;
    /**
     * Assigned inside encrypt, then XORed with the same constant that a mixes into every per-slot
     * key.
     */
    private static long keySeed;
    private static long site9Key;
    private static long site13Key;
    private static int site6Index;
    private static int statusTimeSlot;
    private static long site6Mask;
    private static long permissionKey;
    private static long site10Key;
    private static int site7IndexMask;
    /**
     * Delay in seconds for the status task; it holds the same value as reportDelay, 5.
     */
    private static long statusDelay;
    private static long site18Mask;
    private static int site15Index;
    /**
     * Source of every collaborator the callbacks use: cache, session data, channel port, task
     * handler, scheduler, settings and config.
     */
    private final AntiBotPlugin plugin;
    private static int site12Index;
    private static int site8Index;
    private static long kickMask;
    private static int site21Index;
    private static int fourthSlot;
    private static int sessionFlag;
    private static long site10Mask;
    private static long site16Key;
    private static long site14Key;
    private static int firstSlot;
    private static long site6Key;
    private static long site22Mask;
    /**
     * Length of the report argument array: 1280 rotated right by 8 gives 5. firstSlot through
     * fifthSlot evaluate to 0, 1, 2, 3 and 4.
     */
    private static int reportArgCount;
    private static int site18Index;
    private static long site2Mask;
    private static int site10Index;
    private static long site15Key;
    private static int statusNameSlot;
    private static int site11Index;
    private static long site11Mask;
    private static int site15IndexMask;
    private static long site3Key;
    private static long site11Key;
    private static long site12Mask;
    /**
     * Rotating 2^28 right by 28 (92 mod 32) gives 1, so onExit passes true in every TableRow it
     * builds.
     */
    private static int exitFlag;
    private static int site19IndexMask;
    private static long site2Key;
    private static long site20Key;
    private static int kickIndex;
    private static int site16Index;
    /**
     * 16 rotated right by 4 (100 mod 32) is 1, so the status task is scheduled with true as its
     * first argument; reportAsync also evaluates to 1.
     */
    private static int statusAsync;
    private static int secondSlot;
    private static long site8Mask;
    private static int site13Index;
    private static int site5IndexMask;
    /**
     * Rotating 1 right by 31 (223 mod 32) moves the bit to position 1, giving 2 slots:
     * statusNameSlot is 0 and statusTimeSlot is 1.
     */
    private static int statusArgCount;

    static {
        // Order matters: counts and indexes are set before the arrays are sized, and both arrays
        // exist before encrypt writes into them. Most values use Integer.reverse or the
        // rotate-right form x >>> n | x << -n. Java uses only the low five bits of an int shift
        // count, so 140 acts as 12.
        secondaryMode = Integer.reverse(1073741824);
        requestIdSeed = (-4081 >>> 236 | -4081 << ~236 + 1) & ~0;
        kickIndex = (0 >>> 137 | 0 << ~137 + 1) & ~0;
        // Key and mask pairs are XORed at the call in onEnter; slots listed without a mask pass
        // their key directly.
        kickKey = Long.reverse(5990774373509094159L);
        kickMask = Long.reverse(-5044031582654955520L);
        sessionFlag = Integer.reverse(Integer.MIN_VALUE);
        permissionIndex = Integer.reverse(Integer.MIN_VALUE);
        permissionKey = Long.reverse(-1647330594511267057L);
        statusAsync = 16 >>> 100 | 16 << ~100 + 1;
        statusDelay = Long.reverse(-6917529027641081856L);
        reportAsync = Integer.reverse(Integer.MIN_VALUE);
        reportDelay = Long.reverse(-6917529027641081856L);
        exitFlag = (268435456 >>> 92 | 268435456 << ~92 + 1) & ~0;
        maxInputLength = (33554432 >>> 49 | 33554432 << -49) & ~0;
        reportedFlag = Integer.reverse(Integer.MIN_VALUE);
        reportArgCount = (1280 >>> 40 | 1280 << ~40 + 1) & ~0;
        firstSlot = Integer.reverse(0);
        // secondSlot: 4096 rotated right by 12 is 1, and the left-shifted half overflows to 0.
        secondSlot = 4096 >>> 12 | 4096 << ~12 + 1;
        // thirdSlot: the sign bit rotated right by 30 (190 mod 32) lands on bit 1, giving 2.
        thirdSlot = (Integer.MIN_VALUE >>> 190 | Integer.MIN_VALUE << -190) & ~0;
        // fourthSlot: 1536 rotated right by 9 (233 mod 32) is 3; the bits shifted left by 23 fall
        // off the top.
        fourthSlot = (1536 >>> 233 | 1536 << ~233 + 1) & ~0;
        fifthSlot = Integer.reverse(536870912);
        disabledMode = Integer.reverse(-1879048192);
        site2Index = (4096 >>> 43 | 4096 << -43) & ~0;
        site2Key = Long.reverse(5990774373509094159L);
        site2Mask = Long.reverse(-5044031582654955520L);
        site3Index = Integer.reverse(-1073741824);
        site3Key = Long.reverse(-1647330594511267057L);
        site4Index = Integer.reverse(536870912);
        site4Key = Long.reverse(5990774373509094159L);
        site4Mask = Long.reverse(-5044031582654955520L);
        site5Index = Integer.reverse(-1610612736);
        // All ones rotated by any amount stays -1, so this mask keeps every bit of site5Index.
        site5IndexMask = -1 >>> 246 | -1 << ~246 + 1;
        site5Key = Long.reverse(-1647330594511267057L);
        site6Index = Integer.reverse(1610612736);
        site6Key = Long.reverse(5990774373509094159L);
        site6Mask = Long.reverse(-5044031582654955520L);
        site7Index = Integer.reverse(-536870912);
        site7IndexMask = (-1 >>> 153 | -1 << ~153 + 1) & ~0;
        site7Key = Long.reverse(-1647330594511267057L);
        site8Index = (1024 >>> 103 | 1024 << ~103 + 1) & ~0;
        site8Key = Long.reverse(5990774373509094159L);
        site8Mask = Long.reverse(-5044031582654955520L);
        site9Index = (294912 >>> 15 | 294912 << ~15 + 1) & ~0;
        site9Key = Long.reverse(5990774373509094159L);
        site9Mask = Long.reverse(-5044031582654955520L);
        site10Index = (80 >>> 3 | 80 << ~3 + 1) & ~0;
        site10Key = Long.reverse(5990774373509094159L);
        site10Mask = Long.reverse(-5044031582654955520L);
        site11Index = (46137344 >>> 118 | 46137344 << ~118 + 1) & ~0;
        site11Key = Long.reverse(5990774373509094159L);
        site11Mask = Long.reverse(-5044031582654955520L);
        site12Index = Integer.reverse(805306368);
        site12Key = Long.reverse(5990774373509094159L);
        site12Mask = Long.reverse(-5044031582654955520L);
        site13Index = Integer.reverse(-1342177280);
        site13Key = Long.reverse(5990774373509094159L);
        site13Mask = Long.reverse(-5044031582654955520L);
        site14Index = 1879048192 >>> 59 | 1879048192 << -59;
        site14Key = Long.reverse(-1647330594511267057L);
        site15Index = (15360 >>> 42 | 15360 << -42) & ~0;
        site15IndexMask = -1 >>> 190 | -1 << -190;
        site15Key = Long.reverse(-1647330594511267057L);
        site16Index = 536870912 >>> 185 | 536870912 << ~185 + 1;
        site16IndexMask = Integer.reverse(-1);
        site16Key = Long.reverse(-1647330594511267057L);
        site17Index = Integer.reverse(-2013265920);
        site17Key = Long.reverse(-1647330594511267057L);
        site18Index = (144 >>> 195 | 144 << -195) & ~0;
        site18Key = Long.reverse(5990774373509094159L);
        site18Mask = Long.reverse(-5044031582654955520L);
        site19Index = Integer.reverse(-939524096);
        site19IndexMask = Integer.reverse(-1);
        site19Key = Long.reverse(-1647330594511267057L);
        site20Index = Integer.reverse(671088640);
        site20IndexMask = Integer.reverse(-1);
        site20Key = Long.reverse(-1647330594511267057L);
        site21Index = Integer.reverse(-1476395008);
        site21IndexMask = Integer.reverse(-1);
        site21Key = Long.reverse(-1647330594511267057L);
        site22Index = Integer.reverse(1744830464);
        site22Key = Long.reverse(5990774373509094159L);
        site22Mask = Long.reverse(-5044031582654955520L);
        statusArgCount = (1 >>> 223 | 1 << ~223 + 1) & ~0;
        statusNameSlot = 0 >>> 250 | 0 << ~250 + 1;
        statusTimeSlot = Integer.reverse(Integer.MIN_VALUE);
        decryptedCount = Integer.reverse(-402653184);
        encryptedCount = Integer.reverse(-402653184);
        // Both arrays are 23 long. decryptedStrings starts with all nulls, which a reads as not
        // yet decoded.
        decryptedStrings = new String[decryptedCount];
        encryptedStrings = new String[encryptedCount];
        // Must run last, because it writes into encryptedStrings created just above. Any failure
        // inside it propagates out of class initialization.
        encrypt();
    }

    // Looked up by name from the bootstrap; decrypts and caches the string at the given index.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The per-slot key is the caller's long XORed with 0x5d and with the same constant encrypt
        // mixes into keySeed. The 8 bytes of this value become the DES key.
        long mixedKey = key ^ 0x5dL ^ 0x23d3d8196a187464L;
        // Each slot is decoded only once; later calls skip straight to returning the cached text.
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                // If either engine cannot be obtained, the failure becomes an unchecked exception
                // whose message comes from StringTableAlpha.
                throw new RuntimeException(StringTableAlpha.firstPart("",
                        (byte) 49, 65));
            }
            // Splits mixedKey big-endian. Byte 0 is bits 63..56; for position 1, shifting left by
            // 8 then right by 56 yields bits 55..48, and so on down to position 7, the lowest
            // byte.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (mixedKey >>> 56);
            for (int position = 1; position < 8; position++) {
                keyBytes[position] = (byte) (int) (mixedKey << position * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE. The secret comes from a DESKeySpec over the 8 key
            // bytes, and the IV is a fresh 8-byte array.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The stored slot text is Base64, decoded to bytes before decryption, and the
            // plaintext is read as UTF-8. Padding or block-size errors propagate as the declared
            // checked exceptions.
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])),
                    StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    /**
     * Only stores the plugin; the static tables are already prepared by class initialization
     * before any instance exists.
     */
    public PlayerConnectionListener(AntiBotPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Bootstrap for the string call sites. It finds a static method of this class by name, with a
     * descriptor text from StringTableBeta resolved through this class's loader. It adapts that
     * method to the requested type with asType and wraps it in a MutableCallSite. handle$0 locates
     * this method, and Linkage$.site invokes it with a lookup, a name and type$1.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(PlayerConnectionListener.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringTableBeta.fifthPart("",
                    (byte) 52, 69), PlayerConnectionListener.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // Any lookup or type failure becomes a RuntimeException that keeps the original cause
            // and puts the requested name and type in its message.
            throw new RuntimeException(StringTableGamma.thirdPart("",
                    (byte) 52, 67) + name + StringTableDelta.sixthPart("", (byte) 52, 70)
                    + type.toString(), e);
        }
    }

    /**
     * Sets keySeed, derives an 8-byte DES key from it the same way a does, and prepares a cipher
     * in decrypt mode. It then fills encryptedStrings from the string table classes. Its only
     * caller is the static initializer.
     */
    private static void encrypt() {
        try {
            keySeed = -1091100936371059510L;
            long key = keySeed ^ 0x23d3d8196a187464L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                    StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int position = 1; position < 8; position++) {
                keyBytes[position] = (byte) (int) (key << position * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // With rounds at 1, the loop body runs only for round 0.
            int rounds = 1;
            for (int round = 0; round < rounds; round++) {
                switch (round) {
                    case 0:
                        // Each slot receives the text returned by a StringTable class method. Slot
                        // N is the one read later through site$N and its matching index field:
                        // slot 0 is the disconnect message and slot 1 the permission.
                        encryptedStrings[0] = StringTableAlpha.thirdPart("",
                                (byte) 39, 67);
                        encryptedStrings[1] = StringTableEpsilon.fifthPart("",
                                (byte) 39, 69);
                        encryptedStrings[2] = StringTableZeta.fourthPart("",
                                (byte) 39, 68);
                        encryptedStrings[3] = StringTableEta.secondPart("",
                                (byte) 39, 66);
                        encryptedStrings[4] = StringTableTheta.fifthPart("",
                                (byte) 39, 69);
                        encryptedStrings[5] = StringTableIota.fifthPart("",
                                (byte) 39, 69);
                        encryptedStrings[6] = StringTableEpsilon.sixthPart("",
                                (byte) 39, 70);
                        encryptedStrings[7] = StringTableIota.thirdPart("",
                                (byte) 39, 67);
                        encryptedStrings[8] = StringTableDelta.thirdPart("",
                                (byte) 39, 67);
                        encryptedStrings[9] = StringTableKappa.thirdPart("",
                                (byte) 39, 67);
                        encryptedStrings[10] = StringTableLambda.fifthPart("",
                                (byte) 39, 69);
                        encryptedStrings[11] = StringTableDelta.secondPart("",
                                (byte) 39, 66);
                        encryptedStrings[12] = StringTableIota.thirdPart("",
                                (byte) 39, 67);
                        encryptedStrings[13] = StringTableMu.fifthPart("",
                                (byte) 39, 69);
                        encryptedStrings[14] = StringTableKappa.fourthPart("",
                                (byte) 39, 68);
                        encryptedStrings[15] = StringTableNu.sixthPart("",
                                (byte) 39, 70);
                        encryptedStrings[16] = StringTableMu.secondPart("",
                                (byte) 39, 66);
                        encryptedStrings[17] = StringTableXi.fourthPart("",
                                (byte) 39, 68);
                        encryptedStrings[18] = StringTableBeta.firstPart("",
                                (byte) 39, 65);
                        encryptedStrings[19] = StringTableBeta.sixthPart("",
                                (byte) 39, 70);
                        encryptedStrings[20] = StringTableOmicron.thirdPart("",
                                (byte) 39, 67);
                        encryptedStrings[21] = StringTableEta.thirdPart("",
                                (byte) 39, 67);
                        encryptedStrings[22] = StringTableBeta.sixthPart("",
                                (byte) 39, 70);
                        break;
                    case 1:
                        encryptedStrings[0] = StringTableGamma.sixthPart("",
                                (byte) 39, 70);
                        encryptedStrings[1] = StringTablePi.sixthPart("",
                                (byte) 39, 70);
                        encryptedStrings[2] = StringTablePi.firstPart("",
                                (byte) 39, 65);
                        encryptedStrings[3] = StringTableBeta.sixthPart("",
                                (byte) 39, 70);
                        encryptedStrings[4] = StringTableEta.firstPart("",
                                (byte) 39, 65);
                        encryptedStrings[5] = StringTableTheta.sixthPart("",
                                (byte) 39, 70);
                        encryptedStrings[6] = StringTableRho.fifthPart("",
                                (byte) 39, 69);
                        encryptedStrings[7] = StringTableOmicron.sixthPart("",
                                (byte) 39, 70);
                        encryptedStrings[8] = StringTableKappa.fifthPart("",
                                (byte) 39, 69);
                        encryptedStrings[9] = StringTableDelta.thirdPart("",
                                (byte) 39, 67);
                        encryptedStrings[10] = StringTableSigma.sixthPart("",
                                (byte) 39, 70);
                        encryptedStrings[11] = StringTableXi.firstPart("",
                                (byte) 39, 65);
                        encryptedStrings[12] = StringTableGamma.sixthPart("",
                                (byte) 39, 70);
                        encryptedStrings[13] = StringTableKappa.firstPart("",
                                (byte) 39, 65);
                        encryptedStrings[14] = StringTableTau.thirdPart("",
                                (byte) 39, 67);
                        encryptedStrings[15] = StringTableLambda.sixthPart("",
                                (byte) 39, 70);
                        encryptedStrings[16] = StringTableLambda.fifthPart("",
                                (byte) 39, 69);
                        encryptedStrings[17] = StringTableUpsilon.thirdPart("",
                                (byte) 39, 67);
                        encryptedStrings[18] = StringTableOmicron.fourthPart("",
                                (byte) 39, 68);
                        encryptedStrings[19] = StringTablePhi.thirdPart("",
                                (byte) 39, 67);
                        encryptedStrings[20] = StringTableChi.thirdPart("",
                                (byte) 39, 67);
                        encryptedStrings[21] = StringTableTau.thirdPart("",
                                (byte) 39, 67);
                        encryptedStrings[22] = StringTablePsi.sixthPart("",
                                (byte) 39, 70);
                        break;
                    case 2:
                        encryptedStrings[0] = StringTableXi.firstPart("",
                                (byte) 39, 65);
                        break;
                    case 4:
                        encryptedStrings[0] = StringTableChi.secondPart("",
                                (byte) 39, 66);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // rethrow$ throws the original throwable unchanged, checked or not, so class
            // initialization fails with the real cause.
            throw rethrow$(thrown);
        }
    }

    /**
     * Runs when a player connects. The guard is created before the proxy check, so flagged
     * connections still have one. The session refresh and the permission messages only happen for
     * connections that pass the check.
     */
    @Override
    public void onEnter(PlayerConnection connection) {
        // Cache registration depends on newHandlerArray, while onExit unregisters every
        // connection.
        if (plugin.newHandlerArray()) {
            plugin.getCache().register(connection);
        }
        // The login session is looked up by host address, so connections from the same address
        // share one session.
        String address = connection.getHostAddress2();
        LoginSession session = plugin.getSessionData()
                .getLoginSession(address);
        SessionGuard guard = plugin.getSessionData()
                .createGuard(connection, session);
        Channel channel = plugin.getPort2().getChannel(connection);
        // A channel without the ProxyProtocolHandler attribute is flagged and the method returns
        // early, skipping the request, the session refresh and all messages.
        if (channel.attr(ProxyProtocolHandler.proxyAttributeKey).get() == null) {
            guard.updateFlagged();
            return;
        }
        int mode = Settings.CHECK_MODE.intValue();
        // primaryMode is 1 and secondaryMode is 2; any other check mode skips the remote request.
        if (mode == primaryMode || mode == secondaryMode) {
            PacketHandler handler = plugin.getTask()
                    .getHandler();
            // With no handler the request is skipped and the guard keeps a null status code, so
            // onExit later sends nothing for this player.
            if (handler != null) {
                // The id is captured by the callback below and later becomes the key of the exit
                // row.
                int requestId = StringDecryptor5.nextId(requestIdSeed);
                NamedSequenceEntry request = new NamedSequenceEntry(requestId,
                        guard.getSuffix(),
                        guard.getPlayerName());
                // Attaching must succeed before the request is sent. If the config handler throws
                // NoSuchElementException, the player is disconnected with the slot 0 text and
                // nothing is sent.
                try {
                    plugin.getConfigHandlerImpl().attach(channel, guard);
                } catch (NoSuchElementException e) {
                    connection.disconnect(site$0(kickIndex, kickKey ^ kickMask));
                    return;
                }
                // The callback stores the request id as the guard's status code only when the
                // remote side accepts. onExit relies on that code being non-null.
                handler.getConnection()
                        .sendRequest(request, accepted -> {
                    if (accepted) {
                        guard.setStatusCode(requestId);
                    }
                });
            }
        }
        // sessionFlag is 1 (the reverse of the sign bit), so the session is marked active after
        // the refresh.
        session.refresh();
        session.setActive(sessionFlag != 0);
        ConnectionMonitor monitor = plugin.getSettings();
        // The permission text comes from slot 1; only players holding it receive the delayed
        // messages below.
        if (connection.hasPermission(site$1(permissionIndex, permissionKey))) {
            // While the monitor state is running, a status message is scheduled statusDelay (5)
            // seconds later; otherwise a one-off report may be scheduled instead.
            if (monitor.getState().isRunning()) {
                plugin.getScheduler().schedule(statusAsync != 0, () -> {
                    // Both conditions are checked again when the task fires, because the player
                    // may have left or the state may have stopped during the delay.
                    if (!connection.isOnline()) {
                        return;
                    }
                    ConnectionHandler state = monitor.getState();
                    if (!state.isRunning()) {
                        return;
                    }
                    String name = state.getName();
                    String startTime = NumberUnits.formatDuration(monitor.getStartTime(),
                            EmptyArrays.getTimeUnits());
                    EmptyArrays statusMessage = EmptyArrays.STATUS;
                    // Two-slot argument array holding the name at 0 and the formatted start time
                    // at 1; every line the format produces is sent to the player.
                    Object[] args = new Object[statusArgCount];
                    args[statusNameSlot] = name;
                    args[statusTimeSlot] = startTime;
                    statusMessage.format(args).forEach(connection::send2);
                }, statusDelay, TimeUnit.SECONDS);
            } else {
                ConnectionInfo sample = plugin.getSettings().getCurrentSample();
                // Only a present sample that is not yet active leads to a report; a null sample
                // skips it entirely.
                if (sample != null && !sample.isActive()) {
                    // The report reads the copy, and the copy's state is checked again before
                    // scheduling. The live sample is only marked active when the task fires.
                    ConnectionInfo snapshot = sample.copy();
                    if (!snapshot.isActive()) {
                        plugin.getScheduler().schedule(reportAsync != 0, () -> {
                            if (!connection.isOnline()) {
                                return;
                            }
                            // Marks the live sample, not the copy, as active (reportedFlag is 1),
                            // so later joins see it as already reported.
                            sample.setActive(reportedFlag != 0);
                            String name = snapshot.getHandler().getName();
                            String sessionTime = NumberUnits.formatDuration(snapshot.getSessionId(),
                                    EmptyArrays.getTimeUnits());
                            String startTime = NumberUnits.formatDuration(snapshot.getStartTime(),
                                    EmptyArrays.getTimeUnits());
                            String expiry = TextFormatter.format(snapshot.getExpiry());
                            String version = StringDecryptor2.format(snapshot.getVersion());
                            EmptyArrays reportMessage = EmptyArrays.REPORT;
                            // Five arguments in slots 0 to 4: handler name, session time, start
                            // time, expiry and version.
                            Object[] args = new Object[reportArgCount];
                            args[firstSlot] = name;
                            args[secondSlot] = sessionTime;
                            args[thirdSlot] = startTime;
                            args[fourthSlot] = expiry;
                            args[fifthSlot] = version;
                            reportMessage.format(args).forEach(connection::send2);
                            // Locale lines are sent unless the config mode equals disabledMode
                            // (9).
                            if (plugin.getConfig().getMode() != disabledMode) {
                                // Each locale sends five consecutive table slots: FIRST uses 2 to
                                // 6, SECOND 7 to 11, THIRD 12 to 16 and any other locale 17 to 21.
                                // The index masks are -1 and change nothing.
                                switch (EmptyArrays.getLocale()) {
                                    case FIRST:
                                        connection.send2(site$2(site2Index, site2Key ^ site2Mask));
                                        connection.send2(site$3(site3Index, site3Key));
                                        connection.send2(site$4(site4Index, site4Key ^ site4Mask));
                                        connection.send2(site$5(site5Index & site5IndexMask, site5Key));
                                        connection.send2(site$6(site6Index, site6Key ^ site6Mask));
                                        break;
                                    case SECOND:
                                        connection.send2(site$7(site7Index & site7IndexMask, site7Key));
                                        connection.send2(site$8(site8Index, site8Key ^ site8Mask));
                                        connection.send2(site$9(site9Index, site9Key ^ site9Mask));
                                        connection.send2(site$10(site10Index, site10Key ^ site10Mask));
                                        connection.send2(site$11(site11Index, site11Key ^ site11Mask));
                                        break;
                                    case THIRD:
                                        connection.send2(site$12(site12Index, site12Key ^ site12Mask));
                                        connection.send2(site$13(site13Index, site13Key ^ site13Mask));
                                        connection.send2(site$14(site14Index, site14Key));
                                        connection.send2(site$15(site15Index & site15IndexMask, site15Key));
                                        connection.send2(site$16(site16Index & site16IndexMask, site16Key));
                                        break;
                                    default:
                                        connection.send2(site$17(site17Index, site17Key));
                                        connection.send2(site$18(site18Index, site18Key ^ site18Mask));
                                        connection.send2(site$19(site19Index & site19IndexMask, site19Key));
                                        connection.send2(site$20(site20Index & site20IndexMask, site20Key));
                                        connection.send2(site$21(site21Index & site21IndexMask, site21Key));
                                        break;
                                }
                                // Slot 22 is sent after whichever locale's lines were chosen.
                                connection.send2(site$22(site22Index, site22Key ^ site22Mask));
                            }
                        }, reportDelay, TimeUnit.SECONDS);
                    }
                }
            }
        }
    }

    /**
     * If the player's guard exists and is not yet verified, any action calls updateVerified on it;
     * the action text and value are not read.
     */
    @Override
    public void onAction(PlayerConnection connection, String action, int value) {
        SessionGuard guard = plugin.getSessionData()
                .getGuard(connection);
        if (guard != null
                && !guard.isVerified()) {
            guard.updateVerified();
        }
    }

    /**
     * Passes input from unverified players to their guard and returns null on every path, so it
     * never supplies replacement text.
     */
    @Override
    @Nullable
    public NullableText resolveAction(PlayerConnection connection,
            String input, boolean flag) {
        SessionGuard guard = plugin.getSessionData()
                .getGuard(connection);
        if (guard != null
                && !guard.isVerified()) {
            // Null or empty input is ignored, and input longer than maxInputLength (256) is
            // dropped before it reaches the guard.
            if (input != null && !input.isEmpty()) {
                if (input.length() > maxInputLength) {
                    return null;
                }
                // The boolean argument is passed through unchanged to handleInput.
                guard.handleInput(input, flag);
                return null;
            }
            return null;
        }
        return null;
    }

    /**
     * Runs when a player leaves. It unregisters the connection from the cache and removes its
     * guard. One row of that guard's counters is sent only when the guard has a status code from
     * an accepted request and a handler is available.
     */
    @Override
    public void onExit(PlayerConnection connection) {
        // Unregistering happens on every exit, including connections that onEnter did not
        // register.
        plugin.getCache().unregister(connection);
        SessionGuard guard = plugin.getSessionData()
                .removeGuard(connection);
        if (guard != null) {
            Integer statusCode = guard.getStatusCode();
            // A null code means the request in onEnter was never sent or never accepted, so
            // nothing is reported.
            if (statusCode == null) {
                return;
            }
            PacketHandler handler = plugin.getTask()
                    .getHandler();
            if (handler != null) {
                // exitFlag is 1, so the row's boolean is true. The counter values are read now,
                // after the guard has been removed from session data.
                TableRow row = new TableRow(statusCode,
                        guard.getSuffix(),
                        guard.getPlayerName(), exitFlag != 0,
                        guard.getScore(),
                        guard.getWarnings(),
                        guard.getPrimaryCounter().getValue(),
                        guard.getPrimaryFilter().getValue(),
                        guard.getSecondaryCounter().getValue(),
                        guard.getSecondaryFilter().getValue(),
                        guard.getRequestCount().get(),
                        guard.getFailureCount().get());
                handler.getConnection()
                        .send(new EntryListCodec(row));
            }
        }
    }

    /**
     * Throws the argument unchanged, checked or not: the cast to T is erased, so no throws clause
     * is needed. The RuntimeException return type lets callers write throw rethrow$(x) so the
     * compiler sees control flow end there.
     */
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Returns the disconnect text for the given slot and key by calling a through call-site cell
     * 0. First use builds the site and stores it; if linking fails, the LinkageError is stored
     * instead, so every later call rethrows the same failure.
     */
    private static String site$0(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(0);
        // Racing threads may each build a site. keep stores only the first and returns whichever
        // is stored, so all callers share one site.
        if (linked == null) {
            try {
                linked = Linkage$.keep(0, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the target type to be exactly (int, long) to String, which
            // Linkage$.site has already checked against type$1. Exceptions from a, including
            // checked crypto ones, are rethrown unchanged by pass.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Finds the static bootstrap method with the type$0 signature and caches its handle in cell 1.
     * Reflective failures are turned into the matching LinkageError by failure and cached like any
     * other link error.
     */
    private static MethodHandle handle$0() {
        Linkage$ linked = Linkage$.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage$.keep(1,
                        MethodHandles.lookup().findStatic(PlayerConnectionListener.class, "", type$0()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(1, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(1, null, error);
            }
        }
        // get rethrows a cached error, so a failed lookup makes every site that needs the
        // bootstrap fail the same way.
        return (MethodHandle) linked.get();
    }

    /**
     * The standard bootstrap signature: lookup, name and requested type in, call site out as
     * Object.
     */
    private static MethodType type$0() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Type of every string site, with slot index and key in and text out; it must match the
     * bootstrap's adapted target exactly.
     */
    private static MethodType type$1() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same linking pattern through cell 2; onEnter uses it for the permission text in slot 1.
     */
    private static String site$1(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage$.keep(2, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Cell 3. For every site from 1 to 22 the cell is one more than the site number, because cell
     * 1 holds the bootstrap handle.
     */
    private static String site$2(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage$.keep(3, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Cell 4, reached from the FIRST locale branch with key site3Key passed directly, without a
     * mask.
     */
    private static String site$3(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage$.keep(4, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Cell 5; the FIRST branch passes site4Key XORed with site4Mask.
     */
    private static String site$4(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage$.keep(5, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Cell 6; its index argument is site5Index ANDed with a mask that evaluates to -1.
     */
    private static String site$5(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage$.keep(6, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Cell 7, the last of the FIRST branch's five lines.
     */
    private static String site$6(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage$.keep(7, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Cell 8, the first line of the SECOND locale branch.
     */
    private static String site$7(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage$.keep(8, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Cell 9, used only in the SECOND branch.
     */
    private static String site$8(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage$.keep(9, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Cell 10; the SECOND branch passes site9Key XORed with site9Mask.
     */
    private static String site$9(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage$.keep(10, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Cell 11, still within the SECOND branch.
     */
    private static String site$10(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(11);
        if (linked == null) {
            try {
                linked = Linkage$.keep(11, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(11, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Cell 12, the last of the SECOND branch's lines.
     */
    private static String site$11(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(12);
        if (linked == null) {
            try {
                linked = Linkage$.keep(12, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(12, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Cell 13, the first line of the THIRD locale branch.
     */
    private static String site$12(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(13);
        if (linked == null) {
            try {
                linked = Linkage$.keep(13, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(13, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Cell 14, used only in the THIRD branch.
     */
    private static String site$13(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(14);
        if (linked == null) {
            try {
                linked = Linkage$.keep(14, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(14, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Cell 15; its key is site14Key passed without a mask.
     */
    private static String site$14(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(15);
        if (linked == null) {
            try {
                linked = Linkage$.keep(15, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(15, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Cell 16; its index is site15Index ANDed with -1.
     */
    private static String site$15(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(16);
        if (linked == null) {
            try {
                linked = Linkage$.keep(16, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(16, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Cell 17, the last line of the THIRD branch.
     */
    private static String site$16(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(17);
        if (linked == null) {
            try {
                linked = Linkage$.keep(17, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(17, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Cell 18, the first line sent for any locale other than FIRST, SECOND or THIRD.
     */
    private static String site$17(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(18);
        if (linked == null) {
            try {
                linked = Linkage$.keep(18, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(18, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Cell 19, used by the default locale branch.
     */
    private static String site$18(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(19);
        if (linked == null) {
            try {
                linked = Linkage$.keep(19, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(19, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Cell 20; its index is site19Index ANDed with a mask of -1.
     */
    private static String site$19(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(20);
        if (linked == null) {
            try {
                linked = Linkage$.keep(20, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(20, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Cell 21, still within the default branch.
     */
    private static String site$20(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(21);
        if (linked == null) {
            try {
                linked = Linkage$.keep(21, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(21, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Cell 22, the default branch's last line.
     */
    private static String site$21(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(22);
        if (linked == null) {
            try {
                linked = Linkage$.keep(22, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(22, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Cell 23, the last cell; slot 22's text is sent after every locale's lines.
     */
    private static String site$22(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(23);
        if (linked == null) {
            try {
                linked = Linkage$.keep(23, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(23, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    // Lazily linked call sites, one cell per site.
    private static final class Linkage$ {
        /**
         * 24 cells: 0 for site$0, 1 for the bootstrap handle, and 2 to 23 for site$1 to site$22.
         * Each cell is written at most once through compareAndSet.
         */
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(24);
        /**
         * Holds the linked call site or handle, or null when error is set.
         */
        final Object value;
        final LinkageError error;

        Linkage$(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * First writer wins: compareAndSet only succeeds on an empty cell, and the re-read returns
         * the stored entry even when this call lost the race.
         */
        static Linkage$ keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage$(value, error));
            return cells.get(cell);
        }

        /**
         * Rethrows the stored error on each call, so a site that failed to link fails the same way
         * every time instead of retrying.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Invokes the bootstrap handle with the given arguments (lookup, name, type). The result
         * is accepted only if it is a CallSite whose target type equals the third argument. Errors
         * pass through; anything else becomes a BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // This equality check is what lets the site$ methods call invokeExact without a
                // type mismatch.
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

        /**
         * Requires a bootstrap with at least two parameters, the first being Lookup, and invokes
         * it. The result then passes through an identity handle for the class in the third
         * argument, so invoke casts or converts it to that type.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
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

        /**
         * Maps a reflective exception to the LinkageError a JVM link would raise. A LinkageError
         * cause is returned as is. Otherwise IllegalAccessException gives IllegalAccessError,
         * NoSuchMethodException gives NoSuchMethodError, NoSuchFieldException gives
         * NoSuchFieldError, and anything else gives IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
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
            // The new error's cause is the original exception's cause when it has one, otherwise
            // the exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Same unchecked rethrow as rethrow$; the site methods use it to pass exceptions from the
         * invoked target through unchanged.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
