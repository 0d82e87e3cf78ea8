/*
 * Tracks each AntiBotSession from connect to disconnect through a ConnectionSession kept in the
 * store returned by plugin.getDataFolder5(), which is the state the handler methods share.
 * onConnect creates that state, may send a challenge packet carrying a random code, and for
 * sessions holding a permission schedules a delayed notice; onLogin and authenticate update the
 * same state, and onDisconnect removes it and reports its counters when a code was confirmed.
 * Notice text and the permission name come from the callSite helpers, each of which lazily links a
 * MutableCallSite through bootstrap and caches it in CallSiteLinkage. The linked target is the
 * static method a, which decrypts Base64 ciphertext that a static initializer loads into
 * encryptedStrings and caches the plaintext per slot.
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

import lombok.AllArgsConstructor;

/**
 * Lombok generates a constructor taking only plugin, because it is the only instance field; the
 * static fields are not constructor parameters.
 */
@AllArgsConstructor
public class AntiBotChannelHandler implements ConnectionHandler {

    /**
     * Source of every collaborator used below: task bridge, the ConnectionSession store from
     * getDataFolder5, challenge manager, bootstrap, session store, cache, schedulers and server
     * info.
     */
    private final AntiBotPlugin plugin;

    /**
     * Undoes what onConnect set up and, for connections whose challenge code was confirmed, sends
     * one record of their counters.
     */
    @Override
    public void onDisconnect(AntiBotSession session) {
        // Unregistration runs even when no ConnectionSession exists, whereas onConnect registers
        // only when the data file is present.
        plugin.getTaskBridge().unregister(session);

        // remove both fetches and discards the state, so a second disconnect for the same session
        // finds null and does nothing more.
        ConnectionSession connection = plugin.getDataFolder5().remove(session);
        if (connection != null) {
            Integer code = connection.getCode();
            // code is set only by the reply callback in onConnect when the reply was true;
            // sessions never challenged, or whose reply was false or has not arrived, stop here
            // without a record.
            if (code == null) {
                return;
            }

            // With no message handler, the removed state is dropped without a report.
            BotMessageHandler messageHandler = plugin.getChallengeManager().getHandler();

            if (messageHandler != null) {
                // Arguments follow constructor order: code, host, name, a flag that is true
                // because specialChannel is 1, pass and failure counts, four LoginAttempt arrays,
                // then the current attempt and reject counter values. All four array sizes are 0,
                // so each array is empty.
                ChunkData record = new ChunkData(
                        code,
                        connection.getHost(),
                        connection.getName(),
                        specialChannel != 0,
                        connection.getPassCount(),
                        connection.getFailureCount(),
                        new LoginAttempt[firstAttemptsSize],
                        new LoginAttempt[secondAttemptsSize],
                        new LoginAttempt[thirdAttemptsSize],
                        new LoginAttempt[fourthAttemptsSize],
                        connection.getAttemptCounter().get(),
                        connection.getRejectCounter().get());

                // Sent one-way, unlike the challenge packet in onConnect, which waits for a reply.
                messageHandler.getDataStore().send(new ChunkPacket(record));
            }
        }
    }

    /**
     * Marks the session verified on login only while its connection is not yet connected; sessions
     * without a ConnectionSession are ignored.
     */
    @Override
    public void onLogin(AntiBotSession session, String name, int protocol) {
        ConnectionSession connection = plugin.getDataFolder5().get(session);
        if (connection != null && !connection.isConnected()) {
            connection.refreshVerified();
        }
    }

    /**
     * Creates per-session state, may start a code challenge, and for sessions holding a permission
     * schedules a delayed notice. The ConnectionSession must be created here before onLogin,
     * authenticate and onDisconnect can find it.
     */
    @Override
    public void onConnect(AntiBotSession session) {
        // Task bridge registration depends only on the data file being present.
        if (plugin.isDataFilePresent()) {
            plugin.getTaskBridge().register(session);
        }

        String hostAddress = session.getHostAddress2();

        // The cache entry for the host is fetched before create so the new ConnectionSession can
        // be built with it; the same entry is reset near the end of this method.
        CacheEntry cacheEntry = plugin.getDataFolder5().getEntry(hostAddress);

        ConnectionSession connection = plugin.getDataFolder5().create(session, cacheEntry);

        Channel channel = plugin.getBootstrap().getChannel(session);
        // Without the guard attribute on the Netty channel, the connection is marked connected and
        // the method returns before the challenge, the cache entry update and the notices.
        if (channel.attr(ChannelGuardBase.ATTRIBUTE_KEY).get() == null) {
            connection.refreshConnected();
            return;
        }

        int verificationMethod = BotConfig.VERIFICATION_METHOD.getInt();
        // Only verification methods 1 and 2 send a challenge; any other value goes straight to the
        // cache entry update.
        if (verificationMethod == altChannelType
                || verificationMethod == secondaryChannelType) {
            BotMessageHandler messageHandler = plugin.getChallengeManager().getHandler();
            if (messageHandler != null) {
                // A new code is drawn per connection with codeBound as the bound; the lambda below
                // captures it, and it reaches the ConnectionSession only when the reply confirms
                // it.
                int code = RandomUtils.nextInt(codeBound);
                MediumStringPacket packet = new MediumStringPacket(
                        code,
                        connection.getHost(),
                        connection.getName());

                // Binding happens before the packet is sent, so a bind failure sends no challenge.
                // On NoSuchElementException the session gets text slot 0 and the method returns,
                // skipping the cache entry update and the notices.
                try {
                    plugin.getSessionStore().bind(channel, connection);
                } catch (NoSuchElementException e) {
                    // bindFailureKey is passed as it stands, unlike most other slots whose key is
                    // built by XOR; it equals the value those XORs produce.
                    session.sendPacketAsync(callSite0(bindFailureIndex, bindFailureKey));
                    return;
                }

                // The callback may run after this method has returned; a false reply leaves code
                // null, so onDisconnect later sends no record.
                messageHandler.getDataStore().sendWithReply(packet, b -> {
                    if (b) {
                        connection.setCode(code);
                    }
                });
            }
        }

        // Reached by every guarded connection that did not fail to bind, whether or not a
        // challenge was sent.
        cacheEntry.resetDeadline();
        // onlineFlag is 1, so this passes true.
        cacheEntry.setOnline(onlineFlag != 0);

        JoinTracker cache = plugin.getCache();
        // The permission name is text slot 1. permissionKey ^ permissionKeyMask is
        // 0xD569C47D7B7C28F1 ^ 0x15 = 0xD569C47D7B7C28E4, the same key the other slots pass.
        if (session.hasPermission(callSite1(permissionIndex, permissionKey ^ permissionKeyMask))) {
            // An active state leads to the first notice; otherwise a disabled snapshot may lead to
            // the summary. Only one of the two branches runs for one connection.
            if (cache.getState().isActive()) {
                // firstTaskAsync is 1, so true is passed; the task runs after firstDelaySeconds, 5
                // seconds.
                plugin.getScheduler(firstTaskAsync != 0).schedule(() -> {
                    // The player may leave during the 5-second delay; then nothing is sent.
                    if (!session.isOnline()) {
                        return;
                    }

                    // The state is read again because it can stop being active during the delay;
                    // the name shown is the one current when the task runs.
                    CheckPhase previous = cache.getState();
                    if (!previous.isActive()) {
                        return;
                    }

                    String name = previous.getName();
                    String date = ByteSizeFormatter2.formatMillis(cache.getTimestamp(), MessageTemplates.getDateFormat());
                    MessageTemplates notice = MessageTemplates.ACTIVE_NOTICE;
                    // argCount is 2: index 0 holds the name and index 1 the formatted date.
                    Object[] args = new Object[argCount];
                    args[argIndex0] = name;
                    args[argIndex1] = date;
                    // Each line produced by the template is sent separately.
                    notice.format(args).forEach(session::send2);
                }, firstDelaySeconds, TimeUnit.SECONDS);
            } else {
                // Only a snapshot that exists and is not enabled leads to the summary; null or
                // enabled sends nothing.
                Snapshot snapshot = plugin.getCache().getSnapshot();
                if (snapshot != null && !snapshot.isEnabled()) {
                    // The copy, not the original, supplies every value the summary shows; if the
                    // copy reports enabled the method returns without scheduling.
                    Snapshot copy = snapshot.copy();
                    if (copy.isEnabled()) {
                        return;
                    }

                    // secondTaskAsync is 1, so true is passed; the delay is secondDelaySeconds, 5
                    // seconds.
                    plugin.getScheduler(secondTaskAsync != 0).schedule(() -> {
                        if (!session.isOnline()) {
                            return;
                        }

                        // enabledFlag is 1, so the original snapshot, not the copy, is set
                        // enabled; the check at the start of this branch tests the original's
                        // isEnabled. This only happens if the session is still online after the
                        // delay.
                        snapshot.setEnabled(enabledFlag != 0);

                        String name = copy.getParent().getName();
                        String createdAt = ByteSizeFormatter2.formatMillis(copy.getCreatedAt(), MessageTemplates.getDateFormat());
                        String expiresAt = ByteSizeFormatter2.formatMillis(copy.getExpiresAt(), MessageTemplates.getDateFormat());
                        String maxWps = MessageFormatter.formatLong(copy.getLastSeen());
                        String flags = ByteSizeFormatter.formatBytes(copy.getFlags());
                        MessageTemplates summary = MessageTemplates.SUMMARY_NOTICE;
                        // summaryArgCount is 5, and the index fields 0 to 4 place name,
                        // created-at, expires-at, maxWps and flags in that order.
                        Object[] args = new Object[summaryArgCount];
                        args[summaryArgName] = name;
                        args[summaryArgCreatedAt] = createdAt;
                        args[summaryArgExpiresAt] = expiresAt;
                        args[summaryArgMaxWps] = maxWps;
                        args[summaryArgFlags] = flags;
                        summary.format(args).forEach(session::send2);

                        // The extra lines are skipped when the server's version id equals
                        // noticeDisabledValue, 9.
                        if (plugin.getServerInfo().getVersionId() != noticeDisabledValue) {
                            // Each variant sends five slots in order: PRIMARY 2 to 6, SECONDARY 7
                            // to 11, TERTIARY 12 to 16, default 17 to 21. Each argument pair
                            // reduces to slot n and key 0xD569C47D7B7C28E4; for example id3a &
                            // id3b is 3 & 0xFFFFFFFF = 3, and key2a ^ key2b is 0xD569C47D7B7C28F1
                            // ^ 0x15 = 0xD569C47D7B7C28E4.
                            switch (MessageTemplates.getVariant()) {
                                case PRIMARY -> {
                                    session.send2(callSite2(id2, key2a ^ key2b));
                                    session.send2(callSite3(id3a & id3b, key3));
                                    session.send2(callSite4(id4, key4a ^ key4b));
                                    session.send2(callSite5(id5a & id5b, key5));
                                    session.send2(callSite6(id6a & id6b, key6));
                                }
                                case SECONDARY -> {
                                    session.send2(callSite7(id7a & id7b, key7));
                                    session.send2(callSite8(id8a & id8b, key8));
                                    session.send2(callSite9(id9, key9a ^ key9b));
                                    session.send2(callSite10(id10, key10a ^ key10b));
                                    session.send2(callSite11(id11, key11));
                                }
                                case TERTIARY -> {
                                    session.send2(callSite12(id12, key12a ^ key12b));
                                    session.send2(callSite13(id13, key13));
                                    session.send2(callSite14(id14a & id14b, key14));
                                    session.send2(callSite15(id15, key15a ^ key15b));
                                    session.send2(callSite16(id16, key16a ^ key16b));
                                }
                                default -> {
                                    session.send2(callSite17(id17, key17));
                                    session.send2(callSite18(id18, key18));
                                    session.send2(callSite19(id19, key19a ^ key19b));
                                    session.send2(callSite20(id20, key20));
                                    session.send2(callSite21(id21, key21a ^ key21b));
                                }
                            }

                            // Slot 22 is sent after whichever variant ran.
                            session.send2(callSite22(id22, key22));
                        }
                    }, secondDelaySeconds, TimeUnit.SECONDS);
                }
            }
        }
    }

    /**
     * Links a call site for the callSite helpers: finds a static method of this class by name with
     * a descriptor decoded at run time, adapts it with asType to the requested type, and wraps it
     * in a MutableCallSite. Any failure becomes a RuntimeException whose message includes the
     * requested name and type, with the original exception as cause.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(AntiBotChannelHandler.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringDecoderC2.decode("", (byte) 35, 65),
                            AntiBotChannelHandler.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            throw new RuntimeException(StringDecoder15.decipher("", (byte) 35, 66) + name
                    + StringDecoderD.unscramble("", (byte) 35, 67) + type.toString(), e);
        }
    }

    /**
     * Records a name offered during authentication; every path returns null, so it never supplies
     * a NullableText.
     */
    @Override
    @Nullable
    public NullableText authenticate(AntiBotSession session, String name, boolean confirmation) {
        ConnectionSession session2 = this.plugin.getDataFolder5().get(session);
        if (session2 != null) {
            // Names are recorded only before the connection is marked connected; later calls are
            // ignored.
            if (!session2.isConnected()) {
                if (name != null && !name.isEmpty()) {
                    // A name longer than maxNameLength is dropped: 256 characters are recorded,
                    // 257 are not. Null or empty names skip recording.
                    if (name.length() > maxNameLength) {
                        return null;
                    }
                    session2.recordName(name, confirmation);
                }
            }
        }
        return null;
    }

    // Resolved by name from the call site bootstrap method.
    private static String a(int index, long keySeed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Every caller passes keySeed 0xD569C47D7B7C28E4, and that ^ 0x15 gives
        // 0xD569C47D7B7C28F1, so key equals decryptOp in decryptStrings and both derive the same
        // key bytes.
        long key = (keySeed ^ 0x15L ^ 0xcc59fa12cc2728bcL);
        // Each slot is decrypted once and cached; later calls return the cached String. index must
        // be 0 to 22, the length of both arrays, or the array access throws.
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            // A lookup failure is replaced by a RuntimeException that does not keep the original
            // as cause.
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringDecoderTwo.unscramble("", (byte) 79, 67));
            }

            // The 64-bit key is split big-endian into eight bytes: byte 0 is bits 63..56; for i =
            // 1, shifting left 8 then right 56 yields bits 55..48, and so on down to bits 7..0 at
            // i = 7.
            byte[] keyArray = new byte[8];
            keyArray[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyArray[i] = (byte) (key << i * 8 >>> 56);
            }

            // DESKeySpec reads the first eight bytes of keyArray; the IV has eight bytes, the DES
            // block size.
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyArray)), new IvParameterSpec(new byte[8]));
            // The slot's Base64 text is decoded to bytes, decrypted and read as UTF-8; padding or
            // block-size errors leave as the declared checked exceptions.
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    /**
     * Base64 ciphertext per text slot, filled by decryptStrings during class initialization.
     */
    private static String[] encryptedStrings;
    /**
     * Plaintext cache per slot; a slot stays null until a first decrypts it.
     */
    private static String[] decryptedStrings;
    /**
     * Delay before the active-state notice task; set to 5 in the static block, as is
     * secondDelaySeconds.
     */
    private static long firstDelaySeconds;
    private static long secondDelaySeconds;
    /**
     * This and the other int flags here are read as booleans through != 0; each is set to 1.
     */
    private static int onlineFlag;
    private static int firstTaskAsync;
    private static int secondTaskAsync;
    /**
     * The two verification method values that trigger the challenge in onConnect, 1 and 2.
     */
    private static int altChannelType;
    private static int secondaryChannelType;
    /**
     * Longest name authenticate records, 256; longer names are dropped.
     */
    private static int maxNameLength;
    private static int specialChannel;
    /**
     * Lengths of the four LoginAttempt arrays in the disconnect record; all 0.
     */
    private static int firstAttemptsSize;
    private static int secondAttemptsSize;
    private static int thirdAttemptsSize;
    private static int fourthAttemptsSize;
    /**
     * Lengths of the two string arrays; both 0x17 = 23.
     */
    private static int decryptedCount;
    private static int encryptedCount;
    private static int bindFailureIndex;
    /**
     * Bound passed to RandomUtils.nextInt for the challenge code, 0xFFFFFF.
     */
    private static int codeBound;
    /**
     * Key passed with slot 0 when binding fails, used without any XOR.
     */
    private static long bindFailureKey;
    private static int permissionIndex;
    /**
     * permissionKey ^ permissionKeyMask forms the key passed with slot 1.
     */
    private static long permissionKey;
    private static long permissionKeyMask;
    /**
     * Server version id that suppresses the extra summary lines, 9.
     */
    private static int noticeDisabledValue;
    private static int enabledFlag;
    /**
     * Length and positions of the five-element summary argument array.
     */
    private static int summaryArgCount;
    private static int summaryArgName;
    private static int summaryArgCreatedAt;
    private static int summaryArgExpiresAt;
    private static int summaryArgMaxWps;
    private static int summaryArgFlags;

    static {
        // Static initializers run in textual order, so these values are set before the field
        // initializers below and before the second static block fills encryptedStrings.
        altChannelType = 1;
        secondaryChannelType = 2;
        codeBound = 0xFFFFFF;
        bindFailureIndex = 0;
        bindFailureKey = 0xD569C47D7B7C28E4L;
        onlineFlag = 1;
        permissionIndex = 1;
        permissionKey = 0xD569C47D7B7C28F1L;
        permissionKeyMask = 0x15L;
        firstTaskAsync = 1;
        firstDelaySeconds = 5L;
        secondTaskAsync = 1;
        secondDelaySeconds = 5L;
        specialChannel = 1;
        firstAttemptsSize = 0;
        secondAttemptsSize = 0;
        thirdAttemptsSize = 0;
        fourthAttemptsSize = 0;
        maxNameLength = 256;
        enabledFlag = 1;
        summaryArgCount = 5;
        summaryArgName = 0;
        summaryArgCreatedAt = 1;
        summaryArgExpiresAt = 2;
        summaryArgMaxWps = 3;
        summaryArgFlags = 4;
        noticeDisabledValue = 9;
    }

    /**
     * Each group feeds one callSite call in onConnect: the int part, as is or ANDed with
     * 0xFFFFFFFF, is the slot index, and the long part, as is or XORed with 0x15, is
     * 0xD569C47D7B7C28E4.
     */
    private static int id2 = 0x2;
    private static long key2a = 0xD569C47D7B7C28F1L;
    private static long key2b = 0x15L;

    /**
     * id3a & id3b = 3 & 0xFFFFFFFF = 3, the slot passed to callSite3; the other AND pairs work the
     * same way.
     */
    private static int id3a = 0x3;
    private static int id3b = 0xFFFFFFFF;
    private static long key3 = 0xD569C47D7B7C28E4L;

    private static int id4 = 0x4;
    private static long key4a = 0xD569C47D7B7C28F1L;
    private static long key4b = 0x15L;

    private static int id5a = 0x5;
    private static int id5b = 0xFFFFFFFF;
    private static long key5 = 0xD569C47D7B7C28E4L;

    private static int id6a = 0x6;
    private static int id6b = 0xFFFFFFFF;
    private static long key6 = 0xD569C47D7B7C28E4L;

    private static int id7a = 0x7;
    private static int id7b = 0xFFFFFFFF;
    private static long key7 = 0xD569C47D7B7C28E4L;

    private static int id8a = 0x8;
    private static int id8b = 0xFFFFFFFF;
    private static long key8 = 0xD569C47D7B7C28E4L;

    private static int id9 = 0x9;
    private static long key9a = 0xD569C47D7B7C28F1L;
    private static long key9b = 0x15L;

    private static int id10 = 0xA;
    private static long key10a = 0xD569C47D7B7C28F1L;
    private static long key10b = 0x15L;

    private static int id11 = 0xB;
    private static long key11 = 0xD569C47D7B7C28E4L;

    private static int id12 = 0xC;
    private static long key12a = 0xD569C47D7B7C28F1L;
    private static long key12b = 0x15L;

    private static int id13 = 0xD;
    private static long key13 = 0xD569C47D7B7C28E4L;

    private static int id14a = 0xE;
    private static int id14b = 0xFFFFFFFF;
    private static long key14 = 0xD569C47D7B7C28E4L;

    private static int id15 = 0xF;
    private static long key15a = 0xD569C47D7B7C28F1L;
    private static long key15b = 0x15L;

    private static int id16 = 0x10;
    private static long key16a = 0xD569C47D7B7C28F1L;
    private static long key16b = 0x15L;

    private static int id17 = 0x11;
    private static long key17 = 0xD569C47D7B7C28E4L;

    private static int id18 = 0x12;
    private static long key18 = 0xD569C47D7B7C28E4L;

    private static int id19 = 0x13;
    private static long key19a = 0xD569C47D7B7C28F1L;
    private static long key19b = 0x15L;

    private static int id20 = 0x14;
    private static long key20 = 0xD569C47D7B7C28E4L;

    private static int id21 = 0x15;
    private static long key21a = 0xD569C47D7B7C28F1L;
    private static long key21b = 0x15L;

    private static int id22 = 0x16;
    private static long key22 = 0xD569C47D7B7C28E4L;

    /**
     * Length and positions of the two-element active-notice argument array.
     */
    private static int argCount = 0x2;
    private static int argIndex0 = 0x0;
    private static int argIndex1 = 0x1;

    static {
        // 23 slots cover the indices 0 to 22 passed by callSite0 through callSite22.
        decryptedCount = 0x17;
        encryptedCount = 0x17;

        decryptedStrings = new String[decryptedCount];
        encryptedStrings = new String[encryptedCount];

        // Must follow the array allocation, since decryptStrings writes into encryptedStrings.
        decryptStrings();
    }

    /**
     * Fills encryptedStrings with ciphertext from helper methods, each called with an empty
     * string, byte 61 and an int. The cipher built here uses the same key as a; the strings
     * themselves are decrypted later in a, which builds its own cipher.
     */
    private static void decryptStrings() {
        long decryptKey = 0xD569C47D7B7C28F1L;
        // Same value a computes from its callers' key seed, so both paths produce identical key
        // bytes.
        long decryptOp = (decryptKey ^ 0xcc59fa12cc2728bcL);
        try {
            javax.crypto.Cipher cipher;
            javax.crypto.SecretKeyFactory keyFactory;
            cipher = javax.crypto.Cipher.getInstance(new String(new byte[]{},
                    java.nio.charset.StandardCharsets.UTF_8));
            keyFactory = javax.crypto.SecretKeyFactory.getInstance(new String(new byte[]{},
                    java.nio.charset.StandardCharsets.UTF_8));

            byte[] arr = new byte[8];

            // Same big-endian split of the 64-bit value into eight key bytes as in a.
            arr[0] = (byte) (decryptOp >>> 56);
            for (int i = 1; i < 8; i++) {
                arr[i] = (byte) (decryptOp << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(arr)), new IvParameterSpec(new byte[8]));

            // With status 1 the loop body runs once, for i = 0, so case 0 supplies the ciphertext
            // for all 23 slots.
            int status = 1;
            for (int i = 0; i < status; i++) {
                switch (i) {
                    case 0: {
                        encryptedStrings[0] = StringDecoder26.restore("", (byte) 61, 70);
                        encryptedStrings[1] = StringDecoderA2.unscramble("", (byte) 61, 67);
                        encryptedStrings[2] = StringDecoder04.unmask("", (byte) 61, 68);
                        encryptedStrings[3] = StringDecoder03.decipher("", (byte) 61, 66);
                        encryptedStrings[4] = CipherMessages.unscramble("", (byte) 61, 67);
                        encryptedStrings[5] = StringDecoder03.decryptA("", (byte) 61, 65);
                        encryptedStrings[6] = StringDecoderG.unscramble("", (byte) 61, 67);
                        encryptedStrings[7] = StringDecoder11.unscramble("", (byte) 61, 67);
                        encryptedStrings[8] = StringDecoder4.reveal("", (byte) 61, 69);
                        encryptedStrings[9] = StringDecoderD.decode("", (byte) 61, 65);
                        encryptedStrings[10] = StringDecoderA2.decipher("", (byte) 61, 66);
                        encryptedStrings[11] = CipherMessages.unmask("", (byte) 61, 68);
                        encryptedStrings[12] = StringDecoder1.unscramble("", (byte) 61, 67);
                        encryptedStrings[13] = StringDecoder06.unmask("", (byte) 61, 68);
                        encryptedStrings[14] = StringDecoder1.restore("", (byte) 61, 70);
                        encryptedStrings[15] = StringDecoder4.restore("", (byte) 61, 70);
                        encryptedStrings[16] = CipherMessages.restore("", (byte) 61, 70);
                        encryptedStrings[17] = StringDecoderC.decode("", (byte) 61, 65);
                        encryptedStrings[18] = StringDecoderC3.unmask("", (byte) 61, 68);
                        encryptedStrings[19] = ErrorMessageDecoder.unscramble("", (byte) 61, 67);
                        encryptedStrings[20] = StringDecoder15.unscramble("", (byte) 61, 67);
                        encryptedStrings[21] = StringDecoderC2.unmask("", (byte) 61, 68);
                        encryptedStrings[22] = StringDecoder1.restore("", (byte) 61, 70);
                        break;
                    }
                    case 1: {
                        encryptedStrings[0] = StringDecoderE.restore("", (byte) 61, 70);
                        encryptedStrings[1] = CipherErrorMessages.decode("", (byte) 61, 65);
                        encryptedStrings[2] = StringDecoder04.unmask("", (byte) 61, 68);
                        encryptedStrings[3] = ErrorMessages.unscramble("", (byte) 61, 67);
                        encryptedStrings[4] = StringDecoderA2.unmask("", (byte) 61, 68);
                        encryptedStrings[5] = ScrambledText.decipher("", (byte) 61, 66);
                        encryptedStrings[6] = StringDecoderE.decode("", (byte) 61, 65);
                        encryptedStrings[7] = StringDecoder4.restore("", (byte) 61, 70);
                        encryptedStrings[8] = StringDecoderH.unmask("", (byte) 61, 68);
                        encryptedStrings[9] = StringDecoder15.unmask("", (byte) 61, 68);
                        encryptedStrings[10] = StringDecoderA2.reveal("", (byte) 61, 69);
                        encryptedStrings[11] = StringDecoder15.unmask("", (byte) 61, 68);
                        encryptedStrings[12] = StringDecoderC4.decode("", (byte) 61, 65);
                        encryptedStrings[13] = ObscuredText.unmask("", (byte) 61, 68);
                        encryptedStrings[14] = StringDecoder152.restore("", (byte) 61, 70);
                        encryptedStrings[15] = StringDecoderA2.unmask("", (byte) 61, 68);
                        encryptedStrings[16] = StringDecoderC.unscramble("", (byte) 61, 67);
                        encryptedStrings[17] = CipherErrorMessages.decipher("", (byte) 61, 66);
                        encryptedStrings[18] = StringDecoder04.decode("", (byte) 61, 65);
                        encryptedStrings[19] = StringDecoder26.reveal("", (byte) 61, 69);
                        encryptedStrings[20] = StringDecoderG.unmask("", (byte) 61, 68);
                        encryptedStrings[21] = ErrorMessageDecoder.restore("", (byte) 61, 70);
                        encryptedStrings[22] = Base64Decoder.unscramble("", (byte) 61, 67);
                        break;
                    }
                    case 2: {
                        encryptedStrings[0] = StringDecoder152.unmask("", (byte) 61, 68);
                        break;
                    }
                    case 4: {
                        encryptedStrings[0] = StringDecoder4.decode("", (byte) 61, 65);
                        break;
                    }
                }
            }

        } catch (Throwable t) {
            // A non-Error throwable escaping the static initializer is wrapped by the JVM in
            // ExceptionInInitializerError, and an Error passes unchanged; either way the class
            // fails to initialize.
            throw rethrow(t);
        }
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site, so the compiler accepts a checked
        // throwable; the cast is erased and the original object is thrown. The RuntimeException
        // return type only lets callers write throw rethrow(t); it never returns.
        throw (T) thrown;
    }

    /**
     * Returns text for slot arg0 by invoking a call site cached in cell 0, linking it on first use
     * through bootstrapHandle and CallSiteLinkage.site with this class's lookup and the (int,
     * long) String type.
     */
    private static String callSite0(int arg0, long arg1) {
        AntiBotChannelHandler.CallSiteLinkage link = AntiBotChannelHandler.CallSiteLinkage.cells.get(0);
        // An empty cell means not yet linked; several threads may link at once, but keep stores
        // only the first result and hands it to all of them.
        if (link == null) {
            try {
                link = AntiBotChannelHandler.CallSiteLinkage.keep(0, AntiBotChannelHandler.CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType()), null);
            } catch (LinkageError err) {
                // A linkage failure is cached too, so every later call rethrows the same error
                // from link.get() without retrying.
                link = AntiBotChannelHandler.CallSiteLinkage.keep(0, null, err);
            }
        }

        try {
            // invokeExact needs exactly (int, long) returning String, so the cast and argument
            // types must stay in step with callSiteType.
            return (String)((CallSite)link.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable err) {
            // pass rethrows the throwable unchanged, checked or not.
            throw AntiBotChannelHandler.CallSiteLinkage.pass(err);
        }
    }

    /**
     * Resolves once, and caches in cell 1, a handle to a static method of this class with the
     * bootstrap type; every callSite helper shares it.
     */
    private static MethodHandle bootstrapHandle() {
        AntiBotChannelHandler.CallSiteLinkage link = AntiBotChannelHandler.CallSiteLinkage.cells.get(1);
        if (link == null) {
            try {
                link = AntiBotChannelHandler.CallSiteLinkage.keep(1,
                        MethodHandles.lookup().findStatic(AntiBotChannelHandler.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException err) {
                // Reflective failures are mapped by failure to matching LinkageErrors so the cell
                // can hold them.
                link = AntiBotChannelHandler.CallSiteLinkage.keep(1, null, AntiBotChannelHandler.CallSiteLinkage.failure(err));
            } catch (LinkageError err) {
                link = AntiBotChannelHandler.CallSiteLinkage.keep(1, null, err);
            }
        }

        // Throws the cached LinkageError when resolution failed.
        return (MethodHandle)link.get();
    }

    /**
     * (Lookup, String, MethodType) returning Object, the parameter and return types of bootstrap.
     */
    private static MethodType bootstrapType() {
        Class<?>[] argv = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, argv);
    }

    /**
     * (int, long) returning String; site checks the linked target against exactly this type.
     */
    private static MethodType callSiteType() {
        Class<?>[] argv = new Class<?>[]{int.class, long.class};
        return MethodType.methodType(String.class, argv);
    }

    /**
     * Same linking as callSite0 but cached in cell 2; onConnect calls it with slot 1 for the
     * permission check.
     */
    private static String callSite1(int arg0, long arg1) {
        AntiBotChannelHandler.CallSiteLinkage link = AntiBotChannelHandler.CallSiteLinkage.cells.get(2);
        if (link == null) {
            try {
                link = AntiBotChannelHandler.CallSiteLinkage.keep(2, AntiBotChannelHandler.CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType()), null);
            } catch (LinkageError err) {
                link = AntiBotChannelHandler.CallSiteLinkage.keep(2, null, err);
            }
        }

        try {
            return (String)((CallSite)link.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable err) {
            throw AntiBotChannelHandler.CallSiteLinkage.pass(err);
        }
    }

    /**
     * Cell 3; called with slot 2, the first PRIMARY line.
     */
    private static String callSite2(int arg0, long arg1) {
        AntiBotChannelHandler.CallSiteLinkage link = AntiBotChannelHandler.CallSiteLinkage.cells.get(3);
        if (link == null) {
            try {
                link = AntiBotChannelHandler.CallSiteLinkage.keep(3, AntiBotChannelHandler.CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType()), null);
            } catch (LinkageError err) {
                link = AntiBotChannelHandler.CallSiteLinkage.keep(3, null, err);
            }
        }

        try {
            return (String)((CallSite)link.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable err) {
            throw AntiBotChannelHandler.CallSiteLinkage.pass(err);
        }
    }

    /**
     * Cell 4; slot 3, second PRIMARY line.
     */
    private static String callSite3(int arg0, long arg1) {
        AntiBotChannelHandler.CallSiteLinkage link = AntiBotChannelHandler.CallSiteLinkage.cells.get(4);
        if (link == null) {
            try {
                link = AntiBotChannelHandler.CallSiteLinkage.keep(4, AntiBotChannelHandler.CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType()), null);
            } catch (LinkageError err) {
                link = AntiBotChannelHandler.CallSiteLinkage.keep(4, null, err);
            }
        }

        try {
            return (String)((CallSite)link.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable err) {
            throw AntiBotChannelHandler.CallSiteLinkage.pass(err);
        }
    }

    /**
     * Cell 5; slot 4, third PRIMARY line.
     */
    private static String callSite4(int arg0, long arg1) {
        AntiBotChannelHandler.CallSiteLinkage link = AntiBotChannelHandler.CallSiteLinkage.cells.get(5);
        if (link == null) {
            try {
                link = AntiBotChannelHandler.CallSiteLinkage.keep(5, AntiBotChannelHandler.CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType()), null);
            } catch (LinkageError err) {
                link = AntiBotChannelHandler.CallSiteLinkage.keep(5, null, err);
            }
        }

        try {
            return (String)((CallSite)link.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable err) {
            throw AntiBotChannelHandler.CallSiteLinkage.pass(err);
        }
    }

    /**
     * Cell 6; slot 5, fourth PRIMARY line.
     */
    private static String callSite5(int arg0, long arg1) {
        AntiBotChannelHandler.CallSiteLinkage link = AntiBotChannelHandler.CallSiteLinkage.cells.get(6);
        if (link == null) {
            try {
                link = AntiBotChannelHandler.CallSiteLinkage.keep(6, AntiBotChannelHandler.CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType()), null);
            } catch (LinkageError err) {
                link = AntiBotChannelHandler.CallSiteLinkage.keep(6, null, err);
            }
        }

        try {
            return (String)((CallSite)link.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable err) {
            throw AntiBotChannelHandler.CallSiteLinkage.pass(err);
        }
    }

    /**
     * Cell 7; slot 6, last PRIMARY line.
     */
    private static String callSite6(int arg0, long arg1) {
        AntiBotChannelHandler.CallSiteLinkage link = AntiBotChannelHandler.CallSiteLinkage.cells.get(7);
        if (link == null) {
            try {
                link = AntiBotChannelHandler.CallSiteLinkage.keep(7, AntiBotChannelHandler.CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType()), null);
            } catch (LinkageError err) {
                link = AntiBotChannelHandler.CallSiteLinkage.keep(7, null, err);
            }
        }

        try {
            return (String)((CallSite)link.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable err) {
            throw AntiBotChannelHandler.CallSiteLinkage.pass(err);
        }
    }

    /**
     * Cell 8; slot 7, first SECONDARY line.
     */
    private static String callSite7(int arg0, long arg1) {
        AntiBotChannelHandler.CallSiteLinkage link = AntiBotChannelHandler.CallSiteLinkage.cells.get(8);
        if (link == null) {
            try {
                link = AntiBotChannelHandler.CallSiteLinkage.keep(8, AntiBotChannelHandler.CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType()), null);
            } catch (LinkageError err) {
                link = AntiBotChannelHandler.CallSiteLinkage.keep(8, null, err);
            }
        }

        try {
            return (String)((CallSite)link.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable err) {
            throw AntiBotChannelHandler.CallSiteLinkage.pass(err);
        }
    }

    /**
     * Cell 9; slot 8, second SECONDARY line.
     */
    private static String callSite8(int arg0, long arg1) {
        AntiBotChannelHandler.CallSiteLinkage link = AntiBotChannelHandler.CallSiteLinkage.cells.get(9);
        if (link == null) {
            try {
                link = AntiBotChannelHandler.CallSiteLinkage.keep(9, AntiBotChannelHandler.CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType()), null);
            } catch (LinkageError err) {
                link = AntiBotChannelHandler.CallSiteLinkage.keep(9, null, err);
            }
        }

        try {
            return (String)((CallSite)link.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable err) {
            throw AntiBotChannelHandler.CallSiteLinkage.pass(err);
        }
    }

    /**
     * Cell 10; slot 9, third SECONDARY line.
     */
    private static String callSite9(int arg0, long arg1) {
        AntiBotChannelHandler.CallSiteLinkage link = AntiBotChannelHandler.CallSiteLinkage.cells.get(10);
        if (link == null) {
            try {
                link = AntiBotChannelHandler.CallSiteLinkage.keep(10, AntiBotChannelHandler.CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType()), null);
            } catch (LinkageError err) {
                link = AntiBotChannelHandler.CallSiteLinkage.keep(10, null, err);
            }
        }

        try {
            return (String)((CallSite)link.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable err) {
            throw AntiBotChannelHandler.CallSiteLinkage.pass(err);
        }
    }

    /**
     * Cell 11; slot 10, fourth SECONDARY line.
     */
    private static String callSite10(int arg0, long arg1) {
        AntiBotChannelHandler.CallSiteLinkage link = AntiBotChannelHandler.CallSiteLinkage.cells.get(11);
        if (link == null) {
            try {
                link = AntiBotChannelHandler.CallSiteLinkage.keep(11, AntiBotChannelHandler.CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType()), null);
            } catch (LinkageError err) {
                link = AntiBotChannelHandler.CallSiteLinkage.keep(11, null, err);
            }
        }

        try {
            return (String)((CallSite)link.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable err) {
            throw AntiBotChannelHandler.CallSiteLinkage.pass(err);
        }
    }

    /**
     * Cell 12; slot 11, last SECONDARY line.
     */
    private static String callSite11(int arg0, long arg1) {
        AntiBotChannelHandler.CallSiteLinkage link = AntiBotChannelHandler.CallSiteLinkage.cells.get(12);
        if (link == null) {
            try {
                link = AntiBotChannelHandler.CallSiteLinkage.keep(12, AntiBotChannelHandler.CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType()), null);
            } catch (LinkageError err) {
                link = AntiBotChannelHandler.CallSiteLinkage.keep(12, null, err);
            }
        }

        try {
            return (String)((CallSite)link.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable err) {
            throw AntiBotChannelHandler.CallSiteLinkage.pass(err);
        }
    }

    /**
     * Cell 13; slot 12, first TERTIARY line.
     */
    private static String callSite12(int arg0, long arg1) {
        AntiBotChannelHandler.CallSiteLinkage link = AntiBotChannelHandler.CallSiteLinkage.cells.get(13);
        if (link == null) {
            try {
                link = AntiBotChannelHandler.CallSiteLinkage.keep(13, AntiBotChannelHandler.CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType()), null);
            } catch (LinkageError err) {
                link = AntiBotChannelHandler.CallSiteLinkage.keep(13, null, err);
            }
        }

        try {
            return (String)((CallSite)link.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable err) {
            throw AntiBotChannelHandler.CallSiteLinkage.pass(err);
        }
    }

    /**
     * Cell 14; slot 13, second TERTIARY line.
     */
    private static String callSite13(int arg0, long arg1) {
        AntiBotChannelHandler.CallSiteLinkage link = AntiBotChannelHandler.CallSiteLinkage.cells.get(14);
        if (link == null) {
            try {
                link = AntiBotChannelHandler.CallSiteLinkage.keep(14, AntiBotChannelHandler.CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType()), null);
            } catch (LinkageError err) {
                link = AntiBotChannelHandler.CallSiteLinkage.keep(14, null, err);
            }
        }

        try {
            return (String)((CallSite)link.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable err) {
            throw AntiBotChannelHandler.CallSiteLinkage.pass(err);
        }
    }

    /**
     * Cell 15; slot 14, third TERTIARY line.
     */
    private static String callSite14(int arg0, long arg1) {
        AntiBotChannelHandler.CallSiteLinkage link = AntiBotChannelHandler.CallSiteLinkage.cells.get(15);
        if (link == null) {
            try {
                link = AntiBotChannelHandler.CallSiteLinkage.keep(15, AntiBotChannelHandler.CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType()), null);
            } catch (LinkageError err) {
                link = AntiBotChannelHandler.CallSiteLinkage.keep(15, null, err);
            }
        }

        try {
            return (String)((CallSite)link.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable err) {
            throw AntiBotChannelHandler.CallSiteLinkage.pass(err);
        }
    }

    /**
     * Cell 16; slot 15, fourth TERTIARY line.
     */
    private static String callSite15(int arg0, long arg1) {
        AntiBotChannelHandler.CallSiteLinkage link = AntiBotChannelHandler.CallSiteLinkage.cells.get(16);
        if (link == null) {
            try {
                link = AntiBotChannelHandler.CallSiteLinkage.keep(16, AntiBotChannelHandler.CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType()), null);
            } catch (LinkageError err) {
                link = AntiBotChannelHandler.CallSiteLinkage.keep(16, null, err);
            }
        }

        try {
            return (String)((CallSite)link.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable err) {
            throw AntiBotChannelHandler.CallSiteLinkage.pass(err);
        }
    }

    /**
     * Cell 17; slot 16, last TERTIARY line.
     */
    private static String callSite16(int arg0, long arg1) {
        AntiBotChannelHandler.CallSiteLinkage link = AntiBotChannelHandler.CallSiteLinkage.cells.get(17);
        if (link == null) {
            try {
                link = AntiBotChannelHandler.CallSiteLinkage.keep(17, AntiBotChannelHandler.CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType()), null);
            } catch (LinkageError err) {
                link = AntiBotChannelHandler.CallSiteLinkage.keep(17, null, err);
            }
        }

        try {
            return (String)((CallSite)link.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable err) {
            throw AntiBotChannelHandler.CallSiteLinkage.pass(err);
        }
    }

    /**
     * Cell 18; slot 17, first line of the default variant.
     */
    private static String callSite17(int arg0, long arg1) {
        AntiBotChannelHandler.CallSiteLinkage link = AntiBotChannelHandler.CallSiteLinkage.cells.get(18);
        if (link == null) {
            try {
                link = AntiBotChannelHandler.CallSiteLinkage.keep(18, AntiBotChannelHandler.CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType()), null);
            } catch (LinkageError err) {
                link = AntiBotChannelHandler.CallSiteLinkage.keep(18, null, err);
            }
        }

        try {
            return (String)((CallSite)link.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable err) {
            throw AntiBotChannelHandler.CallSiteLinkage.pass(err);
        }
    }

    /**
     * Cell 19; slot 18, second default line.
     */
    private static String callSite18(int arg0, long arg1) {
        AntiBotChannelHandler.CallSiteLinkage link = AntiBotChannelHandler.CallSiteLinkage.cells.get(19);
        if (link == null) {
            try {
                link = AntiBotChannelHandler.CallSiteLinkage.keep(19, AntiBotChannelHandler.CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType()), null);
            } catch (LinkageError err) {
                link = AntiBotChannelHandler.CallSiteLinkage.keep(19, null, err);
            }
        }

        try {
            return (String)((CallSite)link.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable err) {
            throw AntiBotChannelHandler.CallSiteLinkage.pass(err);
        }
    }

    /**
     * Cell 20; slot 19, third default line.
     */
    private static String callSite19(int arg0, long arg1) {
        AntiBotChannelHandler.CallSiteLinkage link = AntiBotChannelHandler.CallSiteLinkage.cells.get(20);
        if (link == null) {
            try {
                link = AntiBotChannelHandler.CallSiteLinkage.keep(20, AntiBotChannelHandler.CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType()), null);
            } catch (LinkageError err) {
                link = AntiBotChannelHandler.CallSiteLinkage.keep(20, null, err);
            }
        }

        try {
            return (String)((CallSite)link.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable err) {
            throw AntiBotChannelHandler.CallSiteLinkage.pass(err);
        }
    }

    /**
     * Cell 21; slot 20, fourth default line.
     */
    private static String callSite20(int arg0, long arg1) {
        AntiBotChannelHandler.CallSiteLinkage link = AntiBotChannelHandler.CallSiteLinkage.cells.get(21);
        if (link == null) {
            try {
                link = AntiBotChannelHandler.CallSiteLinkage.keep(21, AntiBotChannelHandler.CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType()), null);
            } catch (LinkageError err) {
                link = AntiBotChannelHandler.CallSiteLinkage.keep(21, null, err);
            }
        }

        try {
            return (String)((CallSite)link.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable err) {
            throw AntiBotChannelHandler.CallSiteLinkage.pass(err);
        }
    }

    /**
     * Cell 22; slot 21, last default line.
     */
    private static String callSite21(int arg0, long arg1) {
        AntiBotChannelHandler.CallSiteLinkage link = AntiBotChannelHandler.CallSiteLinkage.cells.get(22);
        if (link == null) {
            try {
                link = AntiBotChannelHandler.CallSiteLinkage.keep(22, AntiBotChannelHandler.CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType()), null);
            } catch (LinkageError err) {
                link = AntiBotChannelHandler.CallSiteLinkage.keep(22, null, err);
            }
        }

        try {
            return (String)((CallSite)link.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable err) {
            throw AntiBotChannelHandler.CallSiteLinkage.pass(err);
        }
    }

    /**
     * Cell 23, the last cell; slot 22, sent after every variant.
     */
    private static String callSite22(int arg0, long arg1) {
        AntiBotChannelHandler.CallSiteLinkage link = AntiBotChannelHandler.CallSiteLinkage.cells.get(23);
        if (link == null) {
            try {
                link = AntiBotChannelHandler.CallSiteLinkage.keep(23, AntiBotChannelHandler.CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType()), null);
            } catch (LinkageError err) {
                link = AntiBotChannelHandler.CallSiteLinkage.keep(23, null, err);
            }
        }

        try {
            return (String)((CallSite)link.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable err) {
            throw AntiBotChannelHandler.CallSiteLinkage.pass(err);
        }
    }

    // Caches linked call sites, or the linkage error, per slot.
    private static final class CallSiteLinkage {
        /**
         * 24 cells: 0 for callSite0, 1 for the bootstrap handle, and 2 to 23 for callSite1 to
         * callSite22, so callSite n uses cell n + 1 for n of 1 or more.
         */
        static final AtomicReferenceArray<AntiBotChannelHandler.CallSiteLinkage> cells = new AtomicReferenceArray<>(24);
        /**
         * The linked CallSite or MethodHandle; null when error is set.
         */
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet from null lets the first stored entry win; the result is read back from
         * the cell, so a caller that lost the race gets the winner's entry instead of its own.
         */
        static AntiBotChannelHandler.CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            AntiBotChannelHandler.CallSiteLinkage next = new AntiBotChannelHandler.CallSiteLinkage(value, error);
            cells.compareAndSet(cell, null, next);
            return cells.get(cell);
        }

        /**
         * Rethrows the cached error or returns the value; callers cast the value to the kind their
         * cell holds.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        /**
         * Runs the bootstrap handle with (lookup, name, type) and accepts only a CallSite whose
         * target type equals args[2], which for the callSite helpers is (int, long) returning
         * String.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object value = bootstrap.invokeWithArguments(args);
                if (!(value instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite)value).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return value;
                }
            } catch (Error err) {
                throw err;
            } catch (Throwable err) {
                // Errors pass unchanged; any other throwable, including the ClassCastException and
                // WrongMethodTypeException thrown above, becomes a BootstrapMethodError, a
                // LinkageError that the callSite helpers catch and cache.
                throw new BootstrapMethodError(err);
            }
        }

        /**
         * Runs a bootstrap handle that takes at least two parameters, the first a Lookup, and
         * passes its result through MethodHandles.identity for the Class in args[2], which casts
         * it to that type; any other handle gets BootstrapMethodError.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));
                } else {
                    throw new BootstrapMethodError();
                }
            } catch (Error err) {
                throw err;
            } catch (Throwable err) {
                throw new BootstrapMethodError(err);
            }
        }

        /**
         * Turns a reflective exception into a LinkageError: its cause when that already is one,
         * otherwise IllegalAccessError, NoSuchMethodError or NoSuchFieldError by type, or
         * IncompatibleClassChangeError for other kinds, keeping the message.
         */
        static LinkageError failure(ReflectiveOperationException err) {
            if (err.getCause() instanceof LinkageError) {
                return (LinkageError)err.getCause();
            } else {
                LinkageError next = new IncompatibleClassChangeError(err.getMessage());
                if (err instanceof IllegalAccessException) {
                    next = new IllegalAccessError(err.getMessage());
                }

                if (err instanceof NoSuchMethodException) {
                    next = new NoSuchMethodError(err.getMessage());
                }

                if (err instanceof NoSuchFieldException) {
                    next = new NoSuchFieldError(err.getMessage());
                }

                // The new error's cause is the original cause when present, else the exception
                // itself.
                next.initCause(err.getCause() == null ? err : err.getCause());
                return next;
            }
        }

        static <T extends Throwable> RuntimeException pass(Throwable err) throws T {
            // Same erased-cast rethrow as rethrow in the outer class: the throwable leaves
            // unchanged and the method never returns.
            throw (T) err;
        }
    }
}
