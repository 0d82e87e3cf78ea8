/*
 * Handles the join, chat, finish and quit events of a bot check, keeping one BotSession per player
 * in the plugin's session store. onJoin creates the session and rejects it when the Netty channel
 * lacks the verified attribute. Otherwise it may attach pipelines and send a DataPacket2, then
 * schedules delayed log lines for players who hold a permission. verify records chat attempts,
 * onFinish closes a session once, and onQuit writes a SessionRecord. Message and permission texts
 * come from the decryptSite methods, which link call sites through CallSiteCache and return
 * strings that a decrypts and caches, all built on fields the static initializer sets.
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

public class BotCheckHandler implements AuthEventListener {
    /**
     * Longest chat message verify will record. The static block sets it to 256, because both
     * shifts are by zero.
     */
    private static int maxMessageLength;
    private static long authSeedA;
    private static int authSeedB;
    private static int asyncFlagK;
    private static long seedBe;
    private static int flagBr;
    private static long seedBd;
    private static long seedBh;
    private static int flagCa;
    private static long seedAt;
    /**
     * Plaintext cache filled lazily by a, indexed like encryptedStrings. It is allocated with
     * arraySizeCh slots, which works out to 23.
     */
    private static String[] decryptedStrings;
    private static long seedBp;
    private static int flagBm;
    private static int constantC;
    private static int indexT;
    private static long seedBs;
    private static int constantBt;
    private static long seedCd;
    private static int constantV;
    /**
     * Core status that the delayed snapshot task compares against. Any other status adds the
     * category-specific lines.
     */
    private static int expectedState;
    private static int forceRefreshFlag;
    /**
     * Seconds before the snapshot task runs. It gets the same value as primaryDelay.
     */
    private static long secondaryDelay;
    private static int constantBq;
    private static long seedAf;
    private static int indexCf;
    private static int constantAu;
    private static int constantBz;
    private static int constantI;
    private static int constantAx;
    private static int constantBi;
    private static long seedBg;
    private static long seedAz;
    private static int indexS;
    private static long seedBn;
    private static int indexE;
    private static long seedAp;
    private static long seedAs;
    /**
     * Size of encryptedStrings. It is 23, matching the entries 0 through 22 that initStrings
     * writes.
     */
    private static int stringCount;
    private static int indexD;
    /**
     * Seconds passed to the scheduler for the tracker-state message. Long.reverse moves bits 63
     * and 61 to bits 0 and 2, so the delay is 5.
     */
    private static long primaryDelay;
    private static int constantBa;
    private static long seedCb;
    private static long seedBk;
    private static int constantBf;
    private static long seedBu;
    private static int indexU;
    private static long seedAc;
    private static long seedAy;
    private static int constantY;
    private static long seedZ;
    private static long seedF;
    private static int constantBw;
    private static long seedBj;
    /**
     * Assigned inside initStrings just before the key is derived from it.
     */
    private static long cipherSeed;
    private static long seedAh;
    private static int constantAg;
    private static int constantCc;
    private static long seedAe;
    private static long seedAq;
    private static int constantBl;
    private static int constantH;
    /**
     * Base64 ciphertexts that a decodes. Only initStrings fills them, so a depends on it having
     * run.
     */
    private static String[] encryptedStrings;
    private static int arraySizeR;
    /**
     * Becomes 1 in the static block, so onJoin passes true to setVerified.
     */
    private static int flagG;
    /**
     * Second CheckState code, 2. Together with minIntMarker (1), it triggers the packet exchange
     * in onJoin.
     */
    private static int codeB2;
    private static long seedJ;
    private static long seedBv;
    private static long seedBy;
    private static int constantAr;
    private static int flagM;
    private static int arraySizeCh;
    private static int arraySizeCe;
    private static long seedAw;
    private static long seedBb;
    private static long seedAa;
    private static long seedAi;
    private static long seedBx;
    private static int indexCg;
    private static int constantAj;
    private static int constantAm;
    private static int constantAb;
    private static int constantBo;
    private static long seedAk;
    /**
     * Becomes 1, so onQuit always passes true as the SessionRecord's fourth argument.
     */
    private static int flagO;
    private static long seedAn;
    private static int constantAv;
    private static int constantBc;
    /**
     * Reversing only the sign bit moves it to bit 0, giving 1. onJoin treats state code 1 as one
     * of its two packet-triggering codes.
     */
    private static int minIntMarker = Integer.reverse(Integer.MIN_VALUE);
    private static int constantAo;
    private static int constantW;
    /**
     * Plugin that supplies every store, tracker, scheduler and handler the event methods use.
     */
    private final AntiBotPlugin context;

    // Binds each call site to the static method named "a" of this class.
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        // The target's descriptor is loaded with this class's loader, and asType adapts the found
        // handle to the type requested for the call site. Wrapping it in a MutableCallSite allows
        // its target to be reset later.
        try {
            return new MutableCallSite(lookup.findStatic(BotCheckHandler.class, new String(new byte[]{(byte) 97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(DescriptorDecoder2.resolve("", (byte) 87, 69), BotCheckHandler.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // Any lookup or descriptor failure becomes an unchecked exception whose message
            // carries the requested name and type, so the failing site can be identified.
            throw new RuntimeException(StringDecoderI2.decrypt("", (byte) 87, 66) + name + DescriptorDecoder2.decrypt("", (byte) 87, 66) + type.toString(), e);
        }
    }

    /**
     * Called when a player leaves. It drops tracking and reports the session state over the
     * protocol handler when one is available.
     */
    @Override
    public void onQuit(PlayerConnection player) {
        // Tracker removal comes first, so it happens even when the early returns below skip the
        // record.
        this.context.getTracker().remove(player);
        BotSession session = this.context.getSessionStore().findSession(player);
        // A missing session, id or protocol handler leaves nothing to report, so the method simply
        // returns.
        if (session == null) {
            return;
        }
        Integer id = session.getId();
        if (id == null) {
            return;
        }
        ProtocolHandler handler = this.context.getListener().getHandler();
        if (handler == null) {
            return;
        }
        // Snapshots the session into a record. The fourth argument is flagO != 0, which is true
        // because flagO is 1. The primary and secondary values are read with get() at this moment.
        SessionRecord sessionRecord = new SessionRecord(id, session.getName(), session.getValue(), BotCheckHandler.flagO != 0, session.getOrder(), session.getLevel(), session.getRanges().getValue(), session.getFallbacks().getValue(), session.getPatterns().getValue(), session.getRangeMap().getValue(), session.getPrimaryValue().get(), session.getSecondaryValue().get());
        // The record is wrapped in EntryCodec and written on the handler's session.
        handler.getSession().write(new EntryCodec(sessionRecord));
    }

    /**
     * Runs once, from the end of the static initializer, after encryptedStrings has been
     * allocated. It derives an eight-byte key, initializes a cipher in decrypt mode and stores the
     * 23 ciphertexts that a decrypts later.
     */
    private static void initStrings() {
        try {
            BotCheckHandler.cipherSeed = 5096706212906945456L;
            // The stored seed is XORed with a fixed mask. a applies the same mask to its own seed,
            // so both derive keys the same way.
            long key = BotCheckHandler.cipherSeed ^ 0xf443d1a1b8179581L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            // Key bytes are taken big-endian. Byte 0 is the top eight bits of key. For pos = 1,
            // shifting left by 8 drops the top byte so that >>> 56 yields the next one, down to
            // the lowest byte at pos = 7.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int pos = 1; pos < 8; pos++) {
                keyBytes[pos] = (byte) (key << (pos * 8) >>> 56);
            }
            // The secret comes from a DESKeySpec over the eight key bytes, with an eight-byte IV.
            // a repeats this same setup per entry.
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int count = 1;
            for (int i = 0; i < count; i++) {
                switch (i) {
                    // Fills every slot from 0 to 22 with one ciphertext from a decoder call, so
                    // each index a may receive has data.
                    case 0: {
                        BotCheckHandler.encryptedStrings[0] = StringDecoderA.decode("", (byte) 75, 65);
                        BotCheckHandler.encryptedStrings[1] = StringDecoderE.decode("", (byte) 75, 65);
                        BotCheckHandler.encryptedStrings[2] = ErrorMessages.unpack("", (byte) 75, 67);
                        BotCheckHandler.encryptedStrings[3] = StringDecoderB.decode("", (byte) 75, 65);
                        BotCheckHandler.encryptedStrings[4] = ErrorMessageDecoder.decode("", (byte) 75, 65);
                        BotCheckHandler.encryptedStrings[5] = StringDecryptorB.reveal("", (byte) 75, 68);
                        BotCheckHandler.encryptedStrings[6] = DescriptorDecoder.decode("", (byte) 75, 65);
                        BotCheckHandler.encryptedStrings[7] = ErrorMessages.unpack("", (byte) 75, 67);
                        BotCheckHandler.encryptedStrings[8] = StringDecoderC2.decode("", (byte) 75, 65);
                        BotCheckHandler.encryptedStrings[9] = StringDecryptorB.decode("", (byte) 75, 65);
                        BotCheckHandler.encryptedStrings[10] = StringDecoderF.restore("", (byte) 75, 70);
                        BotCheckHandler.encryptedStrings[11] = StringDecoder9.decrypt("", (byte) 75, 66);
                        BotCheckHandler.encryptedStrings[12] = StringDecoderD.unpack("", (byte) 75, 67);
                        BotCheckHandler.encryptedStrings[13] = ErrorMessageDecoder.resolve("", (byte) 75, 69);
                        BotCheckHandler.encryptedStrings[14] = DescriptorDecoder.resolve("", (byte) 75, 69);
                        BotCheckHandler.encryptedStrings[15] = StringDecoderB.unpack("", (byte) 75, 67);
                        BotCheckHandler.encryptedStrings[16] = StringDecryptorB.unpack("", (byte) 75, 67);
                        BotCheckHandler.encryptedStrings[17] = StringDecoderC.resolve("", (byte) 75, 69);
                        BotCheckHandler.encryptedStrings[18] = DescriptorDecryptor.unpack("", (byte) 75, 67);
                        BotCheckHandler.encryptedStrings[19] = StringDecoderE.reveal("", (byte) 75, 68);
                        BotCheckHandler.encryptedStrings[20] = DescriptorDecoder2.decode("", (byte) 75, 65);
                        BotCheckHandler.encryptedStrings[21] = StringDecoderE.unpack("", (byte) 75, 67);
                        BotCheckHandler.encryptedStrings[22] = StringDecryptorB.resolve("", (byte) 75, 69);
                        break;
                    }
                    case 1: {
                        BotCheckHandler.encryptedStrings[0] = StringDecoderC3.restore("", (byte) 75, 70);
                        BotCheckHandler.encryptedStrings[1] = StringDecoderD.restore("", (byte) 75, 70);
                        BotCheckHandler.encryptedStrings[2] = ErrorMessageDecoder.decode("", (byte) 75, 65);
                        BotCheckHandler.encryptedStrings[3] = StringDecoderK.unpack("", (byte) 75, 67);
                        BotCheckHandler.encryptedStrings[4] = CipherStringDecoderE.reveal("", (byte) 75, 68);
                        BotCheckHandler.encryptedStrings[5] = StringDecoderG.unpack("", (byte) 75, 67);
                        BotCheckHandler.encryptedStrings[6] = DescriptorDecoder.decrypt("", (byte) 75, 66);
                        BotCheckHandler.encryptedStrings[7] = StringDecoderG.restore("", (byte) 75, 70);
                        BotCheckHandler.encryptedStrings[8] = StringDecoderG.reveal("", (byte) 75, 68);
                        BotCheckHandler.encryptedStrings[9] = StringDecoderG.resolve("", (byte) 75, 69);
                        BotCheckHandler.encryptedStrings[10] = StringDecoderG.reveal("", (byte) 75, 68);
                        BotCheckHandler.encryptedStrings[11] = StringDecoderC.reveal("", (byte) 75, 68);
                        BotCheckHandler.encryptedStrings[12] = StringDecoderF.resolve("", (byte) 75, 69);
                        BotCheckHandler.encryptedStrings[13] = StringDecoderE.reveal("", (byte) 75, 68);
                        BotCheckHandler.encryptedStrings[14] = StringDecoderA.decode("", (byte) 75, 65);
                        BotCheckHandler.encryptedStrings[15] = CipherStringDecoderE.decode("", (byte) 75, 65);
                        BotCheckHandler.encryptedStrings[16] = ErrorMessages.unpack("", (byte) 75, 67);
                        BotCheckHandler.encryptedStrings[17] = DescriptorDecoder.restore("", (byte) 75, 70);
                        BotCheckHandler.encryptedStrings[18] = CipherStringDecoderE.reveal("", (byte) 75, 68);
                        BotCheckHandler.encryptedStrings[19] = EncodedStrings01.unpack("", (byte) 75, 67);
                        BotCheckHandler.encryptedStrings[20] = StringDecoderA.reveal("", (byte) 75, 68);
                        BotCheckHandler.encryptedStrings[21] = StringDecoder10.reveal("", (byte) 75, 68);
                        BotCheckHandler.encryptedStrings[22] = ErrorMessageDecoder.decode("", (byte) 75, 65);
                        break;
                    }
                    case 2: {
                        BotCheckHandler.encryptedStrings[0] = ErrorMessages.decrypt("", (byte) 75, 66);
                        break;
                    }
                    case 4: {
                        BotCheckHandler.encryptedStrings[0] = StringDecoderB.decode("", (byte) 75, 65);
                        break;
                    }
                }
            }
        } catch (Throwable th) {
            // Any failure, checked or not, leaves through rethrow. Because this runs during class
            // initialization, the class then fails to initialize.
            throw rethrow(th);
        }
    }

    /**
     * Marks a player's session finished at most once. A missing or already finished session is
     * left alone.
     */
    @Override
    public void onFinish(PlayerConnection player, String s, int i) {
        BotSession session = this.context.getSessionStore().getSession(player);
        if (session == null || session.isFinished()) {
            return;
        }
        session.finish();
    }

    /**
     * Keeps the plugin context that every event method reads its stores and services from.
     */
    public BotCheckHandler(AntiBotPlugin context) {
        this.context = context;
    }

    /**
     * Sets up the bot check for a joining player. The order is: tracker, session, verified-channel
     * gate, optional packet exchange, join-session update, then permission-gated delayed messages.
     */
    @Override
    public void onJoin(PlayerConnection player) {
        // Players are added to the tracker only while a data file exists. onQuit removes players
        // regardless.
        if (this.context.hasDataFile()) {
            this.context.getTracker().add(player);
        }
        String hostAddress = player.getHostAddress2();
        JoinSession joinSession = this.context.getSessionStore().getJoinSession(hostAddress);
        // The session is created before the verified check, so even a rejected player has one. It
        // is linked to the join session for the player's host address.
        BotSession session = this.context.getSessionStore().createSession(player, joinSession);
        Channel channel = this.context.getBootstrap().channelOf(player);
        // A channel without the verified attribute gets its session rejected. The method then
        // returns, skipping everything below, including the join-session reset.
        if (channel.attr(ProxyAwareHandler.VERIFIED_ATTRIBUTE).get() == null) {
            session.reject();
            return;
        }
        // Only state codes 1 (minIntMarker) and 2 (codeB2) start the packet exchange. Other states
        // go straight to the join-session update.
        int stateCode = CheckState.current.getCode();
        if (stateCode == BotCheckHandler.minIntMarker || stateCode == BotCheckHandler.codeB2) {
            ProtocolHandler handler = this.context.getListener().getHandler();
            if (handler != null) {
                // The random id's bound is constantC, which works out to 16777215. The same id is
                // stored as the session token if the send succeeds.
                int randomId = SecureStrings.randomBelow(BotCheckHandler.constantC);
                DataPacket2 dataPacket2 = new DataPacket2(randomId, session.getName(), session.getValue());
                try {
                    // Pipelines are attached before the packet is sent. If attach throws
                    // NoSuchElementException, the player gets a decrypted message through
                    // fetchInfo, and onJoin returns without sending or updating the join session.
                    this.context.getPipelines().attach(channel, session);
                } catch (NoSuchElementException e) {
                    player.fetchInfo(decryptSite0(BotCheckHandler.indexD & BotCheckHandler.indexE, BotCheckHandler.seedF));
                    return;
                }
                // The token is set only when the send callback reports success, so a failed send
                // leaves the session without it.
                handler.getSession().send(dataPacket2, res -> {
                    if (res) {
                        session.setToken(randomId);
                    }
                });
            }
        }
        // Every player that passed the verified check and did not hit the attach failure gets
        // here, whatever the state code. It resets the join session's stamp and passes true (flagG
        // is 1) to setVerified.
        joinSession.resetStamp();
        joinSession.setVerified(BotCheckHandler.flagG != 0);
        BotCheckTracker tracker = this.context.getCheckTracker();
        // The rest applies only to players holding the permission whose name comes from
        // decryptSite1.
        if (player.hasPermission(decryptSite1(BotCheckHandler.constantH & BotCheckHandler.constantI, BotCheckHandler.seedJ))) {
            // When the tracker state is valid, a message about the current check is logged after
            // primaryDelay (5) seconds. The first schedule argument, asyncFlagK != 0, is true.
            if (tracker.getState().isValid()) {
                this.context.getScheduler().schedule(BotCheckHandler.asyncFlagK != 0, () -> {
                    // Both checks are repeated inside the task because the player may leave, or
                    // the state may become invalid, during the delay.
                    if (!player.isOnline()) {
                        return;
                    }
                    ConnectionState3 state3 = tracker.getState();
                    if (!state3.isValid()) {
                        return;
                    }
                    String text = state3.getText();
                    String formatDecrypted = ByteSizeFormatter.formatDecrypted(tracker.getStartTime(), CheckType.isDetailed());
                    CheckType checkType = CheckType.primaryTemplate;
                    // arraySizeCe is 2, and indexCf and indexCg are 0 and 1. So the state text and
                    // the formatted start time fill the two template slots in that order.
                    Object[] objArr = new Object[BotCheckHandler.arraySizeCe];
                    objArr[BotCheckHandler.indexCf] = text;
                    objArr[BotCheckHandler.indexCg] = formatDecrypted;
                    // Each line the template produces is logged to the player.
                    checkType.format(objArr).forEach(player::log);
                }, BotCheckHandler.primaryDelay, TimeUnit.SECONDS);
            } else {
                // Without a valid state, the last snapshot is reported instead, but only if it is
                // not flagged yet.
                SecureToken info = this.context.getCheckTracker().getLastSnapshot();
                if (info != null && !info.isFlag()) {
                    // The task reads every value from the object copy() returns. That object's
                    // flag is checked as well before scheduling.
                    SecureToken copy = info.copy();
                    if (!copy.isFlag()) {
                        this.context.getScheduler().schedule(BotCheckHandler.flagM != 0, () -> {
                            if (!player.isOnline()) {
                                return;
                            }
                            // Sets the original snapshot's flag to true (forceRefreshFlag is 1)
                            // when the task runs, so joins after that see isFlag() and skip
                            // scheduling.
                            info.setFlag(BotCheckHandler.forceRefreshFlag != 0);
                            String text = copy.getOwner().getText();
                            String formatDecrypted = ByteSizeFormatter.formatDecrypted(copy.getPrimaryId(), CheckType.isDetailed());
                            String formatDecrypted2 = ByteSizeFormatter.formatDecrypted(copy.getSecondaryId(), CheckType.isDetailed());
                            String formatDescription = TextFormatter.formatCount(copy.getIssuedAt());
                            String formatCount = StringCrypt.formatCount(copy.getRank());
                            CheckType checkType = CheckType.secondaryTemplate;
                            // arraySizeR works out to 5. The indices indexS, indexT, indexU,
                            // constantV and constantW work out to 0, 1, 2, 3 and 4, so the five
                            // formatted values fill the slots in that order.
                            Object[] objArr = new Object[BotCheckHandler.arraySizeR];
                            objArr[BotCheckHandler.indexS] = text;
                            objArr[BotCheckHandler.indexT] = formatDecrypted;
                            objArr[BotCheckHandler.indexU] = formatDecrypted2;
                            objArr[BotCheckHandler.constantV] = formatDescription;
                            objArr[BotCheckHandler.constantW] = formatCount;
                            checkType.format(objArr).forEach(player::log);
                            // Extra lines are logged only when the core status differs from
                            // expectedState, which the static block sets to 9.
                            if (((BotPlugin) this.context).getCore().getStatus() != BotCheckHandler.expectedState) {
                                // The category ordinal picks one group of five decrypted lines.
                                // Ordinal 0 and any ordinal above 3 fall to the default group.
                                switch (CheckType.getCategory().ordinal()) {
                                    case 1: {
                                        player.log(decryptSite2(BotCheckHandler.constantY, BotCheckHandler.seedZ ^ BotCheckHandler.seedAa));
                                        player.log(decryptSite3(BotCheckHandler.constantAb, BotCheckHandler.seedAc));
                                        player.log(decryptSite4(BotCheckHandler.authSeedB, BotCheckHandler.seedAe ^ BotCheckHandler.seedAf));
                                        player.log(decryptSite5(BotCheckHandler.constantAg, BotCheckHandler.seedAh ^ BotCheckHandler.seedAi));
                                        player.log(decryptSite6(BotCheckHandler.constantAj, BotCheckHandler.seedAk ^ BotCheckHandler.authSeedA));
                                        break;
                                    }
                                    case 2: {
                                        player.log(decryptSite7(BotCheckHandler.constantAm, BotCheckHandler.seedAn));
                                        player.log(decryptSite8(BotCheckHandler.constantAo, BotCheckHandler.seedAp ^ BotCheckHandler.seedAq));
                                        player.log(decryptSite9(BotCheckHandler.constantAr, BotCheckHandler.seedAs ^ BotCheckHandler.seedAt));
                                        player.log(decryptSite10(BotCheckHandler.constantAu & BotCheckHandler.constantAv, BotCheckHandler.seedAw));
                                        player.log(decryptSite11(BotCheckHandler.constantAx, BotCheckHandler.seedAy ^ BotCheckHandler.seedAz));
                                        break;
                                    }
                                    case 3: {
                                        player.log(decryptSite12(BotCheckHandler.constantBa, BotCheckHandler.seedBb));
                                        player.log(decryptSite13(BotCheckHandler.constantBc, BotCheckHandler.seedBd ^ BotCheckHandler.seedBe));
                                        player.log(decryptSite14(BotCheckHandler.constantBf, BotCheckHandler.seedBg ^ BotCheckHandler.seedBh));
                                        player.log(decryptSite15(BotCheckHandler.constantBi, BotCheckHandler.seedBj ^ BotCheckHandler.seedBk));
                                        player.log(decryptSite16(BotCheckHandler.constantBl & BotCheckHandler.flagBm, BotCheckHandler.seedBn));
                                        break;
                                    }
                                    default: {
                                        player.log(decryptSite17(BotCheckHandler.constantBo, BotCheckHandler.seedBp));
                                        player.log(decryptSite18(BotCheckHandler.constantBq & BotCheckHandler.flagBr, BotCheckHandler.seedBs));
                                        player.log(decryptSite19(BotCheckHandler.constantBt, BotCheckHandler.seedBu ^ BotCheckHandler.seedBv));
                                        player.log(decryptSite20(BotCheckHandler.constantBw, BotCheckHandler.seedBx ^ BotCheckHandler.seedBy));
                                        player.log(decryptSite21(BotCheckHandler.constantBz & BotCheckHandler.flagCa, BotCheckHandler.seedCb));
                                        break;
                                    }
                                }
                                // This closing line is logged after whichever group ran.
                                player.log(decryptSite22(BotCheckHandler.constantCc, BotCheckHandler.seedCd));
                            }
                        }, BotCheckHandler.secondaryDelay, TimeUnit.SECONDS);
                    }
                }
            }
        }
    }

    // Decrypts and caches the string at the given index.
    private static String a(int i, long j) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key is j XORed with 29 and then with the same mask initStrings uses. Callers pass
        // the table index in i and a seed in j.
        long j2 = (j ^ 29) ^ 0xf443d1a1b8179581L;
        // Decryption runs only on the first request for an index. Later calls return the cached
        // plaintext without touching the cipher.
        if (BotCheckHandler.decryptedStrings[i] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Failure to obtain the cipher or key factory surfaces as an unchecked exception
                // with a decoded message.
                throw new RuntimeException(EncodedStrings01.unpack("", (byte) 120, 67));
            }
            byte[] keyBytes = new byte[8];
            // Same big-endian extraction as initStrings, eight bytes from the top of j2 down.
            keyBytes[0] = (byte) (j2 >>> 56);
            for (int pos = 1; pos < 8; pos++) {
                keyBytes[pos] = (byte) (j2 << (pos * 8) >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The stored entry is Base64-decoded, decrypted and read as UTF-8. This needs
            // initStrings to have stored entry i.
            BotCheckHandler.decryptedStrings[i] = new String(cipher.doFinal(Base64.getDecoder().decode(BotCheckHandler.encryptedStrings[i])), StandardCharsets.UTF_8);
        }
        return BotCheckHandler.decryptedStrings[i];
    }

    /**
     * Every path returns null, so this listener never supplies a verdict; it only records
     * acceptable input.
     */
    @Override
    @Nullable
    public ChatVerdict verify(PlayerConnection player, String s, boolean z) {
        BotSession session = this.context.getSessionStore().getSession(player);
        if (session == null || session.isFinished()) {
            return null;
        }
        // Null or empty messages are ignored before any length check.
        if (s == null || s.isEmpty()) {
            return null;
        }
        // Messages longer than maxMessageLength (256) characters are dropped without being
        // recorded.
        if (s.length() > BotCheckHandler.maxMessageLength) {
            return null;
        }
        // The message and the flag z go into the session's attempt record only after all three
        // guards pass.
        session.recordAttempt(s, z);
        return null;
    }

    /**
     * The unchecked cast to T lets a checked Throwable be thrown from a method that declares none.
     * The RuntimeException return type only lets callers write throw rethrow(th); nothing is ever
     * returned.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable th) throws T {
        throw (T) th;
    }

    /**
     * Links cell 0 on first use. It calls the bootstrapHandle handle with this class's lookup, an
     * empty name and decryptType, then caches the resulting call site, or the LinkageError raised
     * while linking. onJoin uses this site for the pipeline-failure message.
     */
    private static String decryptSite0(int i, long j) {
        CallSiteCache cacheCell = CallSiteCache.cells.get(0);
        if (cacheCell == null) {
            try {
                cacheCell = CallSiteCache.keep(0, CallSiteCache.site(BotCheckHandler.bootstrapHandle(), MethodHandles.lookup(), "", BotCheckHandler.decryptType()), null);
            } catch (LinkageError e) {
                cacheCell = CallSiteCache.keep(0, null, e);
            }
        }
        try {
            // invokeExact needs the target to be exactly (int, long) -> String. CallSiteCache.site
            // has already compared it with decryptType. If linking failed, get() rethrows the
            // cached error here instead.
            return (String) ((CallSite) cacheCell.get()).getTarget().invokeExact(i, j);
        } catch (Throwable thrown) {
            // Anything the target throws, checked exceptions included, propagates unchanged
            // through pass.
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Finds a static method of this class matching bootstrapType and caches it in cell 1, which
     * every decryptSite method shares. Reflective failures are converted to the matching
     * LinkageError, so the cell only ever stores that error type.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteCache cacheCell = CallSiteCache.cells.get(1);
        if (cacheCell == null) {
            try {
                cacheCell = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(BotCheckHandler.class, "", BotCheckHandler.bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                cacheCell = CallSiteCache.keep(1, null, CallSiteCache.failure(e));
            } catch (LinkageError e) {
                cacheCell = CallSiteCache.keep(1, null, e);
            }
        }
        // If the lookup failed, get() rethrows the stored error on each call.
        return (MethodHandle) cacheCell.get();
    }

    /**
     * Shape (Lookup, String, MethodType) -> Object, which matches the three arguments
     * CallSiteCache.site passes when calling the handle.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * (int, long) -> String: the type each decryptSite method invokes exactly, and the type site
     * checks linked targets against.
     */
    private static MethodType decryptType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same link-then-invoke scheme as decryptSite0, on cell 2. onJoin calls it for the permission
     * name it checks.
     */
    private static String decryptSite1(int i, long j) {
        CallSiteCache cacheCell = CallSiteCache.cells.get(2);
        if (cacheCell == null) {
            try {
                cacheCell = CallSiteCache.keep(2, CallSiteCache.site(BotCheckHandler.bootstrapHandle(), MethodHandles.lookup(), "", BotCheckHandler.decryptType()), null);
            } catch (LinkageError e) {
                cacheCell = CallSiteCache.keep(2, null, e);
            }
        }
        try {
            return (String) ((CallSite) cacheCell.get()).getTarget().invokeExact(i, j);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Cell 3. It gives the first line of the category-1 group in the snapshot task.
     */
    private static String decryptSite2(int i, long j) {
        CallSiteCache cacheCell = CallSiteCache.cells.get(3);
        if (cacheCell == null) {
            try {
                cacheCell = CallSiteCache.keep(3, CallSiteCache.site(BotCheckHandler.bootstrapHandle(), MethodHandles.lookup(), "", BotCheckHandler.decryptType()), null);
            } catch (LinkageError e) {
                cacheCell = CallSiteCache.keep(3, null, e);
            }
        }
        try {
            return (String) ((CallSite) cacheCell.get()).getTarget().invokeExact(i, j);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Cell 4. It gives the second category-1 line, called with a single seed rather than an XOR of
     * two.
     */
    private static String decryptSite3(int i, long j) {
        CallSiteCache cacheCell = CallSiteCache.cells.get(4);
        if (cacheCell == null) {
            try {
                cacheCell = CallSiteCache.keep(4, CallSiteCache.site(BotCheckHandler.bootstrapHandle(), MethodHandles.lookup(), "", BotCheckHandler.decryptType()), null);
            } catch (LinkageError e) {
                cacheCell = CallSiteCache.keep(4, null, e);
            }
        }
        try {
            return (String) ((CallSite) cacheCell.get()).getTarget().invokeExact(i, j);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Cell 5. It gives the third category-1 line, called with the XOR of seedAe and seedAf.
     */
    private static String decryptSite4(int i, long j) {
        CallSiteCache cacheCell = CallSiteCache.cells.get(5);
        if (cacheCell == null) {
            try {
                cacheCell = CallSiteCache.keep(5, CallSiteCache.site(BotCheckHandler.bootstrapHandle(), MethodHandles.lookup(), "", BotCheckHandler.decryptType()), null);
            } catch (LinkageError e) {
                cacheCell = CallSiteCache.keep(5, null, e);
            }
        }
        try {
            return (String) ((CallSite) cacheCell.get()).getTarget().invokeExact(i, j);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Cell 6. It gives the fourth category-1 line.
     */
    private static String decryptSite5(int i, long j) {
        CallSiteCache cacheCell = CallSiteCache.cells.get(6);
        if (cacheCell == null) {
            try {
                cacheCell = CallSiteCache.keep(6, CallSiteCache.site(BotCheckHandler.bootstrapHandle(), MethodHandles.lookup(), "", BotCheckHandler.decryptType()), null);
            } catch (LinkageError e) {
                cacheCell = CallSiteCache.keep(6, null, e);
            }
        }
        try {
            return (String) ((CallSite) cacheCell.get()).getTarget().invokeExact(i, j);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Cell 7. It gives the last category-1 line, called with the XOR of seedAk and authSeedA.
     */
    private static String decryptSite6(int i, long j) {
        CallSiteCache cacheCell = CallSiteCache.cells.get(7);
        if (cacheCell == null) {
            try {
                cacheCell = CallSiteCache.keep(7, CallSiteCache.site(BotCheckHandler.bootstrapHandle(), MethodHandles.lookup(), "", BotCheckHandler.decryptType()), null);
            } catch (LinkageError e) {
                cacheCell = CallSiteCache.keep(7, null, e);
            }
        }
        try {
            return (String) ((CallSite) cacheCell.get()).getTarget().invokeExact(i, j);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Cell 8. It gives the first line of the category-2 group.
     */
    private static String decryptSite7(int i, long j) {
        CallSiteCache cacheCell = CallSiteCache.cells.get(8);
        if (cacheCell == null) {
            try {
                cacheCell = CallSiteCache.keep(8, CallSiteCache.site(BotCheckHandler.bootstrapHandle(), MethodHandles.lookup(), "", BotCheckHandler.decryptType()), null);
            } catch (LinkageError e) {
                cacheCell = CallSiteCache.keep(8, null, e);
            }
        }
        try {
            return (String) ((CallSite) cacheCell.get()).getTarget().invokeExact(i, j);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Cell 9. It gives the second category-2 line.
     */
    private static String decryptSite8(int i, long j) {
        CallSiteCache cacheCell = CallSiteCache.cells.get(9);
        if (cacheCell == null) {
            try {
                cacheCell = CallSiteCache.keep(9, CallSiteCache.site(BotCheckHandler.bootstrapHandle(), MethodHandles.lookup(), "", BotCheckHandler.decryptType()), null);
            } catch (LinkageError e) {
                cacheCell = CallSiteCache.keep(9, null, e);
            }
        }
        try {
            return (String) ((CallSite) cacheCell.get()).getTarget().invokeExact(i, j);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Cell 10. It gives the third category-2 line.
     */
    private static String decryptSite9(int i, long j) {
        CallSiteCache cacheCell = CallSiteCache.cells.get(10);
        if (cacheCell == null) {
            try {
                cacheCell = CallSiteCache.keep(10, CallSiteCache.site(BotCheckHandler.bootstrapHandle(), MethodHandles.lookup(), "", BotCheckHandler.decryptType()), null);
            } catch (LinkageError e) {
                cacheCell = CallSiteCache.keep(10, null, e);
            }
        }
        try {
            return (String) ((CallSite) cacheCell.get()).getTarget().invokeExact(i, j);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Cell 11. It gives the fourth category-2 line, with an index formed by ANDing constantAu and
     * constantAv.
     */
    private static String decryptSite10(int i, long j) {
        CallSiteCache cacheCell = CallSiteCache.cells.get(11);
        if (cacheCell == null) {
            try {
                cacheCell = CallSiteCache.keep(11, CallSiteCache.site(BotCheckHandler.bootstrapHandle(), MethodHandles.lookup(), "", BotCheckHandler.decryptType()), null);
            } catch (LinkageError e) {
                cacheCell = CallSiteCache.keep(11, null, e);
            }
        }
        try {
            return (String) ((CallSite) cacheCell.get()).getTarget().invokeExact(i, j);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Cell 12. It gives the last category-2 line.
     */
    private static String decryptSite11(int i, long j) {
        CallSiteCache cacheCell = CallSiteCache.cells.get(12);
        if (cacheCell == null) {
            try {
                cacheCell = CallSiteCache.keep(12, CallSiteCache.site(BotCheckHandler.bootstrapHandle(), MethodHandles.lookup(), "", BotCheckHandler.decryptType()), null);
            } catch (LinkageError e) {
                cacheCell = CallSiteCache.keep(12, null, e);
            }
        }
        try {
            return (String) ((CallSite) cacheCell.get()).getTarget().invokeExact(i, j);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Cell 13. It gives the first line of the category-3 group.
     */
    private static String decryptSite12(int i, long j) {
        CallSiteCache cacheCell = CallSiteCache.cells.get(13);
        if (cacheCell == null) {
            try {
                cacheCell = CallSiteCache.keep(13, CallSiteCache.site(BotCheckHandler.bootstrapHandle(), MethodHandles.lookup(), "", BotCheckHandler.decryptType()), null);
            } catch (LinkageError e) {
                cacheCell = CallSiteCache.keep(13, null, e);
            }
        }
        try {
            return (String) ((CallSite) cacheCell.get()).getTarget().invokeExact(i, j);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Cell 14. It gives the second category-3 line.
     */
    private static String decryptSite13(int i, long j) {
        CallSiteCache cacheCell = CallSiteCache.cells.get(14);
        if (cacheCell == null) {
            try {
                cacheCell = CallSiteCache.keep(14, CallSiteCache.site(BotCheckHandler.bootstrapHandle(), MethodHandles.lookup(), "", BotCheckHandler.decryptType()), null);
            } catch (LinkageError e) {
                cacheCell = CallSiteCache.keep(14, null, e);
            }
        }
        try {
            return (String) ((CallSite) cacheCell.get()).getTarget().invokeExact(i, j);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Cell 15. It gives the third category-3 line.
     */
    private static String decryptSite14(int i, long j) {
        CallSiteCache cacheCell = CallSiteCache.cells.get(15);
        if (cacheCell == null) {
            try {
                cacheCell = CallSiteCache.keep(15, CallSiteCache.site(BotCheckHandler.bootstrapHandle(), MethodHandles.lookup(), "", BotCheckHandler.decryptType()), null);
            } catch (LinkageError e) {
                cacheCell = CallSiteCache.keep(15, null, e);
            }
        }
        try {
            return (String) ((CallSite) cacheCell.get()).getTarget().invokeExact(i, j);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Cell 16. It gives the fourth category-3 line.
     */
    private static String decryptSite15(int i, long j) {
        CallSiteCache cacheCell = CallSiteCache.cells.get(16);
        if (cacheCell == null) {
            try {
                cacheCell = CallSiteCache.keep(16, CallSiteCache.site(BotCheckHandler.bootstrapHandle(), MethodHandles.lookup(), "", BotCheckHandler.decryptType()), null);
            } catch (LinkageError e) {
                cacheCell = CallSiteCache.keep(16, null, e);
            }
        }
        try {
            return (String) ((CallSite) cacheCell.get()).getTarget().invokeExact(i, j);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Cell 17. It gives the last category-3 line, with an index formed by ANDing constantBl and
     * flagBm.
     */
    private static String decryptSite16(int i, long j) {
        CallSiteCache cacheCell = CallSiteCache.cells.get(17);
        if (cacheCell == null) {
            try {
                cacheCell = CallSiteCache.keep(17, CallSiteCache.site(BotCheckHandler.bootstrapHandle(), MethodHandles.lookup(), "", BotCheckHandler.decryptType()), null);
            } catch (LinkageError e) {
                cacheCell = CallSiteCache.keep(17, null, e);
            }
        }
        try {
            return (String) ((CallSite) cacheCell.get()).getTarget().invokeExact(i, j);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Cell 18. It gives the first line of the default group, used for any category ordinal other
     * than 1 to 3.
     */
    private static String decryptSite17(int i, long j) {
        CallSiteCache cacheCell = CallSiteCache.cells.get(18);
        if (cacheCell == null) {
            try {
                cacheCell = CallSiteCache.keep(18, CallSiteCache.site(BotCheckHandler.bootstrapHandle(), MethodHandles.lookup(), "", BotCheckHandler.decryptType()), null);
            } catch (LinkageError e) {
                cacheCell = CallSiteCache.keep(18, null, e);
            }
        }
        try {
            return (String) ((CallSite) cacheCell.get()).getTarget().invokeExact(i, j);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Cell 19. It gives the second default-group line.
     */
    private static String decryptSite18(int i, long j) {
        CallSiteCache cacheCell = CallSiteCache.cells.get(19);
        if (cacheCell == null) {
            try {
                cacheCell = CallSiteCache.keep(19, CallSiteCache.site(BotCheckHandler.bootstrapHandle(), MethodHandles.lookup(), "", BotCheckHandler.decryptType()), null);
            } catch (LinkageError e) {
                cacheCell = CallSiteCache.keep(19, null, e);
            }
        }
        try {
            return (String) ((CallSite) cacheCell.get()).getTarget().invokeExact(i, j);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Cell 20. It gives the third default-group line.
     */
    private static String decryptSite19(int i, long j) {
        CallSiteCache cacheCell = CallSiteCache.cells.get(20);
        if (cacheCell == null) {
            try {
                cacheCell = CallSiteCache.keep(20, CallSiteCache.site(BotCheckHandler.bootstrapHandle(), MethodHandles.lookup(), "", BotCheckHandler.decryptType()), null);
            } catch (LinkageError e) {
                cacheCell = CallSiteCache.keep(20, null, e);
            }
        }
        try {
            return (String) ((CallSite) cacheCell.get()).getTarget().invokeExact(i, j);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Cell 21. It gives the fourth default-group line.
     */
    private static String decryptSite20(int i, long j) {
        CallSiteCache cacheCell = CallSiteCache.cells.get(21);
        if (cacheCell == null) {
            try {
                cacheCell = CallSiteCache.keep(21, CallSiteCache.site(BotCheckHandler.bootstrapHandle(), MethodHandles.lookup(), "", BotCheckHandler.decryptType()), null);
            } catch (LinkageError e) {
                cacheCell = CallSiteCache.keep(21, null, e);
            }
        }
        try {
            return (String) ((CallSite) cacheCell.get()).getTarget().invokeExact(i, j);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Cell 22. It gives the last default-group line.
     */
    private static String decryptSite21(int i, long j) {
        CallSiteCache cacheCell = CallSiteCache.cells.get(22);
        if (cacheCell == null) {
            try {
                cacheCell = CallSiteCache.keep(22, CallSiteCache.site(BotCheckHandler.bootstrapHandle(), MethodHandles.lookup(), "", BotCheckHandler.decryptType()), null);
            } catch (LinkageError e) {
                cacheCell = CallSiteCache.keep(22, null, e);
            }
        }
        try {
            return (String) ((CallSite) cacheCell.get()).getTarget().invokeExact(i, j);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Cell 23, the last slot of the 24-entry array. It gives the closing line logged after every
     * group.
     */
    private static String decryptSite22(int i, long j) {
        CallSiteCache cacheCell = CallSiteCache.cells.get(23);
        if (cacheCell == null) {
            try {
                cacheCell = CallSiteCache.keep(23, CallSiteCache.site(BotCheckHandler.bootstrapHandle(), MethodHandles.lookup(), "", BotCheckHandler.decryptType()), null);
            } catch (LinkageError e) {
                cacheCell = CallSiteCache.keep(23, null, e);
            }
        }
        try {
            return (String) ((CallSite) cacheCell.get()).getTarget().invokeExact(i, j);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Holds one linked value or one LinkageError per slot, shared by every call-site method. The
     * 24 slots are cell 1 for the bootstrap handle plus cells 0 and 2 to 23 for the 23 decryptSite
     * methods.
     */
    private static final class CallSiteCache {
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(24);
        final Object value;
        final LinkageError error;

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet installs a cell only while the slot is empty, and the slot is then read
         * back. Threads racing to link the same index therefore all continue with the first cell
         * stored, even if their own result differed.
         */
        static CallSiteCache keep(int i, Object obj, LinkageError linkageError) {
            cells.compareAndSet(i, null, new CallSiteCache(obj, linkageError));
            return cells.get(i);
        }

        /**
         * Converts a reflective exception to a LinkageError. A LinkageError cause is reused as is.
         * Otherwise the later checks overwrite the IncompatibleClassChangeError default, so an
         * IllegalAccessException becomes IllegalAccessError, and so on.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                error = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(e.getMessage());
            }
            // The new error's cause is the original cause when there is one, else the reflective
            // exception itself.
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }

        /**
         * A stored error is thrown on every read, so a failed link stays failed and is not
         * retried.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Calls the bootstrap handle with (lookup, name, type) and accepts only a CallSite whose
         * target type equals objArr[2]. For the decryptSite methods that argument is
         * decryptType(), so any other target type is refused.
         */
        static Object site(MethodHandle mth, Object... objArr) {
            try {
                Object invokeWithArguments = mth.invokeWithArguments(objArr);
                if (invokeWithArguments instanceof CallSite) {
                    CallSite callSite = (CallSite) invokeWithArguments;
                    if (callSite.getTarget().type().equals(objArr[2])) {
                        return invokeWithArguments;
                    }
                    throw new WrongMethodTypeException();
                }
                throw new ClassCastException();
            } catch (Error e) {
                throw e;
            } catch (Throwable th) {
                throw new BootstrapMethodError(th);
            }
        }

        /**
         * Requires a handle with at least two parameters and Lookup first, calls it with the
         * arguments, then passes the result through an identity handle for the class in objArr[2].
         * That converts the result to that class or fails with BootstrapMethodError.
         */
        static Object constant(MethodHandle mth, Object... objArr) {
            try {
                if (mth.type().parameterCount() < 2 || mth.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) objArr[2]).invoke(mth.invokeWithArguments(objArr));
            } catch (Error e) {
                throw e;
            } catch (Throwable th) {
                throw new BootstrapMethodError(th);
            }
        }

        /**
         * Same unchecked rethrow as the outer rethrow, so link errors and target exceptions reach
         * decryptSite callers unwrapped.
         */
        static <T extends Throwable> RuntimeException pass(Throwable th) throws T {
            throw (T) th;
        }
    }

    static {
        // Each shift pair is a rotation, because ~n + 1 equals -n and Java uses only the low five
        // bits of an int shift count. Here 174 leaves 14, so 32768 (bit 15) rotates right to 2.
        BotCheckHandler.codeB2 = 32768 >>> 174 | 32768 << ~174 + 1;
        // Rotating 0x1FFFFFE0 right by 5 (197 & 31) gives 0x00FFFFFF, which is 16777215. The left
        // shift by 27 moves every set bit out.
        BotCheckHandler.constantC = 536870880 >>> 197 | 536870880 << -197;
        // Reversing 0 or -1 leaves the value unchanged, so the index onJoin passes, indexD &
        // indexE, is 0.
        BotCheckHandler.indexD = Integer.reverse(0);
        BotCheckHandler.indexE = Integer.reverse(-1);
        // The long seeds go with an index into the decryptSite methods. onJoin XORs several of
        // them in pairs before the call.
        BotCheckHandler.seedF = Long.reverse(-5345180085709906590L);
        BotCheckHandler.flagG = (536870912 >>> 125 | 536870912 << -125) & ~0;
        BotCheckHandler.constantH = Integer.reverse(Integer.MIN_VALUE);
        BotCheckHandler.constantI = (-1 >>> 164 | -1 << ~164 + 1) & ~0;
        BotCheckHandler.seedJ = Long.reverse(-5345180085709906590L);
        // Reversal moves the sign bit to bit 0, so asyncFlagK, flagM and forceRefreshFlag are all
        // 1 and read as true.
        BotCheckHandler.asyncFlagK = Integer.reverse(Integer.MIN_VALUE);
        // primaryDelay and secondaryDelay come from the same constant, so both tasks wait the same
        // number of seconds.
        BotCheckHandler.primaryDelay = Long.reverse(-6917529027641081856L);
        BotCheckHandler.flagM = Integer.reverse(Integer.MIN_VALUE);
        BotCheckHandler.secondaryDelay = Long.reverse(-6917529027641081856L);
        BotCheckHandler.flagO = (4096 >>> 44 | 4096 << ~44 + 1) & ~0;
        BotCheckHandler.maxMessageLength = (256 >>> 0 | 256 << -0) & ~0;
        BotCheckHandler.forceRefreshFlag = Integer.reverse(Integer.MIN_VALUE);
        // 0x80000002 rotated right by 31 (63 & 31), which is a left rotation by one, gives 5, the
        // size of the snapshot argument array.
        BotCheckHandler.arraySizeR = -2147483646 >>> 63 | -2147483646 << -63;
        BotCheckHandler.indexS = Integer.reverse(0);
        // A shift count of 64 reduces to 0, so indexT stays 1. Reversing bit 30 gives indexU 2,
        // and reversing bits 31 and 30 gives constantV 3.
        BotCheckHandler.indexT = 1 >>> 64 | 1 << ~64 + 1;
        BotCheckHandler.indexU = Integer.reverse(1073741824);
        BotCheckHandler.constantV = Integer.reverse(-1073741824);
        // 16384 rotated right by 12 (172 & 31) gives 4, the last snapshot slot.
        BotCheckHandler.constantW = (16384 >>> 172 | 16384 << ~172 + 1) & ~0;
        // Bits 31 and 28 reverse to bits 0 and 3, so expectedState is 9.
        BotCheckHandler.expectedState = Integer.reverse(-1879048192);
        BotCheckHandler.constantY = Integer.reverse(1073741824);
        BotCheckHandler.seedZ = Long.reverse(995888189627751778L);
        BotCheckHandler.seedAa = Long.reverse(-5188146770730811392L);
        BotCheckHandler.constantAb = (-2147483647 >>> 159 | -2147483647 << -159) & ~0;
        BotCheckHandler.seedAc = Long.reverse(-5345180085709906590L);
        BotCheckHandler.authSeedB = Integer.reverse(536870912);
        BotCheckHandler.seedAe = Long.reverse(995888189627751778L);
        BotCheckHandler.seedAf = Long.reverse(-5188146770730811392L);
        BotCheckHandler.constantAg = Integer.reverse(-1610612736);
        BotCheckHandler.seedAh = Long.reverse(995888189627751778L);
        BotCheckHandler.seedAi = Long.reverse(-5188146770730811392L);
        BotCheckHandler.constantAj = Integer.reverse(1610612736);
        BotCheckHandler.seedAk = Long.reverse(995888189627751778L);
        BotCheckHandler.authSeedA = Long.reverse(-5188146770730811392L);
        BotCheckHandler.constantAm = Integer.reverse(-536870912);
        BotCheckHandler.seedAn = Long.reverse(-5345180085709906590L);
        BotCheckHandler.constantAo = Integer.reverse(268435456);
        BotCheckHandler.seedAp = Long.reverse(995888189627751778L);
        BotCheckHandler.seedAq = Long.reverse(-5188146770730811392L);
        BotCheckHandler.constantAr = (288 >>> 229 | 288 << ~229 + 1) & ~0;
        BotCheckHandler.seedAs = Long.reverse(995888189627751778L);
        BotCheckHandler.seedAt = Long.reverse(-5188146770730811392L);
        BotCheckHandler.constantAu = 41943040 >>> 150 | 41943040 << ~150 + 1;
        BotCheckHandler.constantAv = Integer.reverse(-1);
        BotCheckHandler.seedAw = Long.reverse(-5345180085709906590L);
        BotCheckHandler.constantAx = 5767168 >>> 243 | 5767168 << -243;
        BotCheckHandler.seedAy = Long.reverse(995888189627751778L);
        BotCheckHandler.seedAz = Long.reverse(-5188146770730811392L);
        BotCheckHandler.constantBa = (-2147483647 >>> 221 | -2147483647 << ~221 + 1) & ~0;
        BotCheckHandler.seedBb = Long.reverse(-5345180085709906590L);
        BotCheckHandler.constantBc = Integer.reverse(-1342177280);
        BotCheckHandler.seedBd = Long.reverse(995888189627751778L);
        BotCheckHandler.seedBe = Long.reverse(-5188146770730811392L);
        BotCheckHandler.constantBf = 14680064 >>> 116 | 14680064 << -116;
        BotCheckHandler.seedBg = Long.reverse(995888189627751778L);
        BotCheckHandler.seedBh = Long.reverse(-5188146770730811392L);
        BotCheckHandler.constantBi = Integer.reverse(-268435456);
        BotCheckHandler.seedBj = Long.reverse(995888189627751778L);
        BotCheckHandler.seedBk = Long.reverse(-5188146770730811392L);
        BotCheckHandler.constantBl = Integer.reverse(134217728);
        BotCheckHandler.flagBm = (-1 >>> 54 | -1 << -54) & ~0;
        BotCheckHandler.seedBn = Long.reverse(-5345180085709906590L);
        BotCheckHandler.constantBo = Integer.reverse(-2013265920);
        BotCheckHandler.seedBp = Long.reverse(-5345180085709906590L);
        BotCheckHandler.constantBq = Integer.reverse(1207959552);
        BotCheckHandler.flagBr = (-1 >>> 166 | -1 << -166) & ~0;
        BotCheckHandler.seedBs = Long.reverse(-5345180085709906590L);
        BotCheckHandler.constantBt = Integer.reverse(-939524096);
        BotCheckHandler.seedBu = Long.reverse(995888189627751778L);
        BotCheckHandler.seedBv = Long.reverse(-5188146770730811392L);
        BotCheckHandler.constantBw = Integer.reverse(671088640);
        BotCheckHandler.seedBx = Long.reverse(995888189627751778L);
        BotCheckHandler.seedBy = Long.reverse(-5188146770730811392L);
        BotCheckHandler.constantBz = 21504 >>> 42 | 21504 << -42;
        BotCheckHandler.flagCa = Integer.reverse(-1);
        BotCheckHandler.seedCb = Long.reverse(-5345180085709906590L);
        BotCheckHandler.constantCc = Integer.reverse(1744830464);
        BotCheckHandler.seedCd = Long.reverse(-5345180085709906590L);
        // Reversing bit 30 gives 2 slots for the state message. indexCg rotates 512 right by 9 to
        // get 1.
        BotCheckHandler.arraySizeCe = Integer.reverse(1073741824);
        BotCheckHandler.indexCf = Integer.reverse(0);
        BotCheckHandler.indexCg = 512 >>> 233 | 512 << ~233 + 1;
        BotCheckHandler.arraySizeCh = Integer.reverse(-402653184);
        // 188416 is 23 × 8192, so rotating right by 13 (173 & 31) gives 23. arraySizeCh reverses
        // bits 31, 30, 29 and 27 into bits 0, 1, 2 and 4, which is also 23.
        BotCheckHandler.stringCount = 188416 >>> 173 | 188416 << ~173 + 1;
        // Both arrays are allocated before initStrings, which writes into encryptedStrings. The
        // cache gets the same 23 slots, so every index a receives has a cache slot.
        BotCheckHandler.decryptedStrings = new String[BotCheckHandler.arraySizeCh];
        BotCheckHandler.encryptedStrings = new String[BotCheckHandler.stringCount];
        // Runs last, after every numeric field above has been set.
        initStrings();
    }
}
