/*
 * Tracks each connecting player in an AntiBotSession and reports on that session over a
 * MessageDispatcher. On join, clearPlayer attaches the session. Proxied channels may be registered
 * with the captcha manager, send a StringPairPacket whose acknowledgement stores a code, and give
 * permitted players delayed status messages. While the session is not ready, chat and message
 * input is fed into it. On quit, a ConfigEntry built from the session's counters is queued as a
 * BotListPacket, but only if a code was stored. Every outgoing text comes from linkedStringN
 * methods, which reach the table decryptor through call sites cached in CallSiteCell.cells. The
 * static initializer must fill the key fields, size both string arrays and load the table before
 * any of this runs.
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
 * Apart from config, an instance holds no state; the string table, the key fields and the linked
 * call sites are static and shared by every instance.
 */
public class AntiBotHandler implements PlayerActionHandler {

    /**
     * Plaintext per table index, filled lazily by a. A null slot means the entry has not been
     * decrypted yet.
     */
    private static String[] decryptedCache;
    /**
     * Base64 ciphertext per table index, written by initStrings and read by a. Because a uses the
     * same index for this array and for decryptedCache, an index must be below both lengths.
     */
    private static String[] encodedStrings;
    /**
     * Assigned inside initStrings and XORed there with a fixed constant to form that method's DES
     * key.
     */
    private static long keySeed;
    /**
     * One of the two values compared with the LOGIN protocol id in clearPlayer; the packet and
     * captcha path runs only on a match.
     */
    private static int stageCode = Integer.reverse(Integer.MIN_VALUE);
    /**
     * The second value compared with the LOGIN protocol id in clearPlayer.
     */
    private static int hitResult;
    /**
     * Exclusive upper bound handed to StringCipherUtil.randomBelow for the id sent in the
     * StringPairPacket.
     */
    private static int randomBound;
    /**
     * ANDed with timeoutMask to give the table index for the message sent when trackSession throws
     * NoSuchElementException.
     */
    private static int timeoutTicks;
    private static int timeoutMask;
    /**
     * Key argument paired with the index above for linkedString0.
     */
    private static long keyLong0;
    /**
     * Any nonzero value makes clearPlayer call setBlocked(true) on the BotSession; zero passes
     * false.
     */
    private static int blockedFlag;
    /**
     * Index argument for linkedString1, whose result is the permission name checked in
     * clearPlayer.
     */
    private static int keyInt1;
    /**
     * Key argument for linkedString1, used as it stands despite its name.
     */
    private static long verifyTimeout;
    /**
     * Turned into the boolean first argument of the scheduler call for the filter-state message,
     * nonzero meaning true.
     */
    private static int asyncFlag;
    /**
     * Delay, in TimeUnit.SECONDS, before the filter-state message task runs.
     */
    private static long timeoutSeconds;
    /**
     * Boolean flag, nonzero meaning true, for the scheduler call in the cache-report branch.
     */
    private static int fallbackFlag;
    /**
     * Delay, in seconds, before the cache-report task runs.
     */
    private static long fallbackSeconds;
    /**
     * Becomes the boolean field of every ConfigEntry built in removePlayer.
     */
    private static int enabledFlag;
    /**
     * Longest message findEntry will record. A message of exactly this length is still accepted;
     * one character more is dropped.
     */
    private static int maxNameLength;
    /**
     * Converted to the boolean passed to setClosed on the shared cache when the report task runs.
     */
    private static int closeFlag;
    /**
     * The report task sends the stage-specific lines only when the executor count differs from
     * this value.
     */
    private static int baseCount;
    /**
     * From here through keyLong22, each group feeds one linkedStringN call. The int fields give
     * the table index, either alone or ANDed with their B partner. The long fields give the key,
     * either alone or XORed with their B partner.
     */
    private static int keyInt2;
    private static long keyLong2;
    private static long keyLong2B;
    private static int maskInt3;
    private static int maskInt3B;
    private static long keyLong3;
    private static int maskInt4;
    private static int maskInt4B;
    private static long keyLong4;
    private static int maskInt5;
    private static int maskInt5B;
    private static long keyLong5;
    private static int maskInt6;
    private static int maskInt6B;
    private static long keyLong6;
    /**
     * Fields 7 through 11 supply the five lines sent for the MEDIUM stage.
     */
    private static int keyInt7;
    private static long keyLong7;
    private static long keyLong7B;
    private static int keyInt8;
    private static long keyLong8;
    private static int maskInt9;
    private static int maskInt9B;
    private static long keyLong9;
    private static int maskInt10;
    private static int maskInt10B;
    private static long keyLong10;
    private static int keyInt11;
    private static long keyLong11;
    private static long keyLong11B;
    /**
     * Fields 12 through 16 supply the five lines sent for the HIGH stage.
     */
    private static int keyInt12;
    private static long keyLong12;
    private static long keyLong12B;
    private static int keyInt13;
    private static long keyLong13;
    private static long keyLong13B;
    private static int keyInt14;
    private static long keyLong14;
    private static int maskInt15;
    private static int maskInt15B;
    private static long keyLong15;
    private static int keyInt16;
    private static long keyLong16;
    private static long keyLong16B;
    /**
     * Fields 17 through 21 supply the five lines for the default stage case, and group 22 the
     * closing line sent after any stage group.
     */
    private static int keyInt17;
    private static long keyLong17;
    private static long keyLong17B;
    private static int maskInt18;
    private static int maskInt18B;
    private static long keyLong18;
    private static int keyInt19;
    private static long keyLong19;
    private static int keyInt20;
    private static long keyLong20;
    private static long keyLong20B;
    private static int keyInt21;
    private static long keyLong21;
    private static long keyLong21B;
    private static int maskInt22;
    private static int maskInt22B;
    private static long keyLong22;
    /**
     * Length of decryptedCache; it must be set before the array is allocated in the static block.
     */
    private static int decryptedSize;
    /**
     * Length of encodedStrings; initStrings writes slots up to 22, so it must be at least 23 for
     * that to succeed.
     */
    private static int encodedSize;

    /**
     * Source of every collaborator this handler uses: task manager, captcha config and manager,
     * event registry, bot detector, scheduler, player manager and executor.
     */
    private final AntiBotConfig config;

    static {
        // An expression (x >>> n | x << -n) rotates x right by n; Java masks int shift counts to
        // five bits, so only n mod 32 matters. ~n + 1 equals -n, so both spellings are the same
        // rotation, and & ~0 leaves the result unchanged.
        hitResult = (1048576 >>> 83 | 1048576 << -83) & ~0;
        randomBound = Integer.reverse(-256);
        timeoutTicks = (0 >>> 149 | 0 << ~149 + 1) & ~0;
        timeoutMask = -1 >>> 69 | -1 << ~69 + 1;
        // Long.reverse and Integer.reverse flip the bit order of their argument, so each field
        // gets its value at class initialization rather than from a literal.
        keyLong0 = Long.reverse(9193145618500270570L);
        blockedFlag = Integer.reverse(Integer.MIN_VALUE);
        keyInt1 = Integer.reverse(Integer.MIN_VALUE);
        verifyTimeout = Long.reverse(9193145618500270570L);
        asyncFlag = Integer.reverse(Integer.MIN_VALUE);
        timeoutSeconds = Long.reverse(-6917529027641081856L);
        fallbackFlag = (32768 >>> 175 | 32768 << -175) & ~0;
        fallbackSeconds = Long.reverse(-6917529027641081856L);
        enabledFlag = Integer.reverse(Integer.MIN_VALUE);
        maxNameLength = 8192 >>> 133 | 8192 << -133;
        closeFlag = (8 >>> 227 | 8 << ~227 + 1) & ~0;
        baseCount = Integer.reverse(-1879048192);
        keyInt2 = Integer.reverse(1073741824);
        keyLong2 = Long.reverse(-8533022514830001686L);
        keyLong2B = Long.reverse(-720575940379279360L);
        maskInt3 = Integer.reverse(-1073741824);
        maskInt3B = (-1 >>> 98 | -1 << -98) & ~0;
        keyLong3 = Long.reverse(9193145618500270570L);
        maskInt4 = (268435456 >>> 58 | 268435456 << -58) & ~0;
        maskInt4B = (-1 >>> 126 | -1 << -126) & ~0;
        keyLong4 = Long.reverse(9193145618500270570L);
        maskInt5 = 2621440 >>> 243 | 2621440 << ~243 + 1;
        maskInt5B = (-1 >>> 239 | -1 << ~239 + 1) & ~0;
        keyLong5 = Long.reverse(9193145618500270570L);
        maskInt6 = 3 >>> 63 | 3 << -63;
        maskInt6B = -1 >>> 121 | -1 << ~121 + 1;
        keyLong6 = Long.reverse(9193145618500270570L);
        keyInt7 = (14 >>> 193 | 14 << ~193 + 1) & ~0;
        keyLong7 = Long.reverse(-8533022514830001686L);
        keyLong7B = Long.reverse(-720575940379279360L);
        keyInt8 = (67108864 >>> 151 | 67108864 << -151) & ~0;
        keyLong8 = Long.reverse(9193145618500270570L);
        maskInt9 = Integer.reverse(-1879048192);
        maskInt9B = Integer.reverse(-1);
        keyLong9 = Long.reverse(9193145618500270570L);
        maskInt10 = Integer.reverse(1342177280);
        maskInt10B = (-1 >>> 183 | -1 << -183) & ~0;
        keyLong10 = Long.reverse(9193145618500270570L);
        keyInt11 = Integer.reverse(-805306368);
        keyLong11 = Long.reverse(-8533022514830001686L);
        keyLong11B = Long.reverse(-720575940379279360L);
        keyInt12 = 1572864 >>> 145 | 1572864 << -145;
        keyLong12 = Long.reverse(-8533022514830001686L);
        keyLong12B = Long.reverse(-720575940379279360L);
        keyInt13 = Integer.reverse(-1342177280);
        keyLong13 = Long.reverse(-8533022514830001686L);
        keyLong13B = Long.reverse(-720575940379279360L);
        keyInt14 = Integer.reverse(1879048192);
        keyLong14 = Long.reverse(9193145618500270570L);
        maskInt15 = (-268435456 >>> 28 | -268435456 << -28) & ~0;
        maskInt15B = (-1 >>> 51 | -1 << ~51 + 1) & ~0;
        keyLong15 = Long.reverse(9193145618500270570L);
        keyInt16 = Integer.reverse(134217728);
        keyLong16 = Long.reverse(-8533022514830001686L);
        keyLong16B = Long.reverse(-720575940379279360L);
        keyInt17 = (17408 >>> 138 | 17408 << -138) & ~0;
        keyLong17 = Long.reverse(-8533022514830001686L);
        keyLong17B = Long.reverse(-720575940379279360L);
        maskInt18 = (294912 >>> 206 | 294912 << -206) & ~0;
        maskInt18B = (-1 >>> 76 | -1 << -76) & ~0;
        keyLong18 = Long.reverse(9193145618500270570L);
        keyInt19 = (-1073741820 >>> 62 | -1073741820 << -62) & ~0;
        keyLong19 = Long.reverse(9193145618500270570L);
        keyInt20 = (1310720 >>> 112 | 1310720 << -112) & ~0;
        keyLong20 = Long.reverse(-8533022514830001686L);
        keyLong20B = Long.reverse(-720575940379279360L);
        keyInt21 = (43008 >>> 43 | 43008 << -43) & ~0;
        keyLong21 = Long.reverse(-8533022514830001686L);
        keyLong21B = Long.reverse(-720575940379279360L);
        maskInt22 = (22 >>> 160 | 22 << -160) & ~0;
        maskInt22B = Integer.reverse(-1);
        keyLong22 = Long.reverse(9193145618500270570L);
        // The two sizes must be assigned before the arrays below are created, since static fields
        // start at zero and a zero-length array would make every table access fail.
        decryptedSize = Integer.reverse(-402653184);
        encodedSize = 184 >>> 227 | 184 << -227;
        decryptedCache = new String[decryptedSize];
        encodedStrings = new String[encodedSize];
        // initStrings runs last because it writes into encodedStrings, which must already exist.
        initStrings();
    }

    @Override
    public void clearPlayer(ConnectedPlayer player) {
        // The task manager hears about the join only while the config reports it has started; the
        // session work below happens either way.
        if (this.config.isStarted()) {
            this.config.getTaskManager().onJoin(player);
        }
        // The session is looked up by the value of getHostAddress2, so players sharing that value
        // share one BotSession.
        String name = player.getHostAddress2();
        BotSession botSession = this.config.getCaptchaConfig().findSession(name);
        // attachSession binds a per-player AntiBotSession to the shared BotSession; sendMessage,
        // findEntry and removePlayer later find it again through the captcha config.
        AntiBotSession session = this.config.getCaptchaConfig().attachSession(player, botSession);
        Channel channel = this.config.getEventRegistry().channelOf(player);
        // A channel without the proxy attribute marks the session ready and returns at once. That
        // skips the packet, the last-seen and blocked updates and the permission messages, and
        // because the session is ready, sendMessage and findEntry ignore it afterwards.
        if (channel.attr(ProxyProtocolGuard.PROXY_ATTRIBUTE_KEY).get() == null) {
            session.updateReady();
            return;
        }

        // The stage is taken from the LOGIN constant, not from the channel, so whether this branch
        // runs depends only on the two static comparison values.
        int stage = ProtocolState.LOGIN.getId();
        if (stage == stageCode || stage == hitResult) {
            MessageDispatcher dispatcher = this.config.getBotDetector().getDispatcher();
            // With no dispatcher the packet step is skipped, no code is ever stored, and
            // removePlayer will later report nothing for this session.
            if (dispatcher != null) {
                // The id is drawn now but written to the session only after the remote side
                // acknowledges the packet.
                int id = StringCipherUtil.randomBelow(randomBound);
                StringPairPacket packet = new StringPairPacket(id, session.getName(), session.getAddress());

                try {
                    // The session is registered against the channel before the packet is sent.
                    // Only NoSuchElementException is caught here, and it sends the stored message
                    // to the player and abandons the rest of the join handling; any other
                    // exception propagates.
                    this.config.getCaptchaManager().trackSession(channel, session);
                } catch (NoSuchElementException ignored) {
                    player.sendMessageAsync(linkedString0(AntiBotHandler.timeoutTicks & AntiBotHandler.timeoutMask, AntiBotHandler.keyLong0));
                    return;
                }

                // The callback stores the id only when ack is true. A refused or never-delivered
                // acknowledgement leaves the code null, which makes removePlayer skip the
                // BotListPacket.
                dispatcher.getContext().sendWithCallback(packet, (ack) -> {
                    if (ack) {
                        session.setCode(id);
                    }
                });
            }
        }

        // Reached on every proxied join that did not return above, whether or not the packet was
        // sent.
        botSession.restoreLastSeen();
        botSession.setBlocked(AntiBotHandler.blockedFlag != 0b0);
        ConnectionMonitor2 playerManager = this.config.getPlayerManager();
        // Only players holding the permission named by linkedString1 receive any of the delayed
        // status output below.
        if (player.hasPermission(linkedString1(AntiBotHandler.keyInt1, AntiBotHandler.verifyTimeout))) {
            // When the player manager has a filter state, that state is reported; otherwise the
            // player manager's cache is reported.
            if (playerManager.getState().isPresent()) {
                this.config.getScheduler().schedule(AntiBotHandler.asyncFlag != 0b0, () -> {
                    // The task runs after a delay, so it checks again that the player is online
                    // and that the state is still present before sending anything.
                    if (!player.isOnline()) return;
                    FilterMode filterState = playerManager.getState();
                    if (!filterState.isPresent()) return;
                    String i = filterState.getValue();
                    // Formats the player manager's start time, passing the localization flag from
                    // MessageTemplates.
                    String i2 = NumberFormatter.formatValue(playerManager.getStartTime(), MessageTemplates.isLocalized());
                    // The plain template is filled with the state value and the formatted time,
                    // and each resulting line is sent to the player as raw text.
                    MessageTemplates.plain.format(new Object[]{i, i2}).forEach(player::sendRaw);
                }, timeoutSeconds, TimeUnit.SECONDS);
            } else {
                StringCipher currentCipher = this.config.getPlayerManager().getCache();
                // A missing or already closed cache produces no report.
                if (currentCipher != null && !currentCipher.isClosed()) {
                    // The copy taken now is what the task reports, so later changes to the live
                    // cache do not affect the values shown. A copy that is already closed ends the
                    // method.
                    StringCipher copy = currentCipher.copy();
                    if (copy.isClosed()) return;
                    this.config.getScheduler().schedule(AntiBotHandler.fallbackFlag != 0b0, () -> {
                        if (!player.isOnline()) return;
                        // The live cache, not the copy, is marked. Because the check above skips
                        // closed caches, a nonzero closeFlag stops later permitted joins from
                        // scheduling the same report again.
                        currentCipher.setClosed(AntiBotHandler.closeFlag != 0b0);
                        // The five values shown come from the copy: the owner's value, the owner
                        // id and the sequence formatted as numbers, the creation time through
                        // TextFormatter, and the size through EncodedStrings.formatSize.
                        String d2 = copy.getOwner().getValue();
                        String i = NumberFormatter.formatValue(copy.getOwnerId(), MessageTemplates.isLocalized());
                        String i2 = NumberFormatter.formatValue(copy.getSequence(), MessageTemplates.isLocalized());
                        String d3 = TextFormatter.formatLong(copy.getCreatedAt());
                        String s = EncodedStrings.formatSize(copy.getSize());
                        MessageTemplates.colored.format(new Object[]{d2, i, i2, d3, s}).forEach(player::sendRaw);

                        // The stage lines and the closing line are added only when the executor
                        // count differs from baseCount; otherwise the player gets just the
                        // template lines.
                        if (this.config.getExecutor().getCount() != AntiBotHandler.baseCount) {
                            // The current MessageTemplates stage picks exactly one group of five
                            // lines; any stage other than LOW, MEDIUM or HIGH falls to the default
                            // group.
                            switch (MessageTemplates.currentStage()) {
                                case LOW: {
                                    player.sendRaw(linkedString2(AntiBotHandler.keyInt2, AntiBotHandler.keyLong2 ^ AntiBotHandler.keyLong2B));
                                    player.sendRaw(linkedString3(AntiBotHandler.maskInt3 & AntiBotHandler.maskInt3B, AntiBotHandler.keyLong3));
                                    player.sendRaw(linkedString4(AntiBotHandler.maskInt4 & AntiBotHandler.maskInt4B, AntiBotHandler.keyLong4));
                                    player.sendRaw(linkedString5(AntiBotHandler.maskInt5 & AntiBotHandler.maskInt5B, AntiBotHandler.keyLong5));
                                    player.sendRaw(linkedString6(AntiBotHandler.maskInt6 & AntiBotHandler.maskInt6B, AntiBotHandler.keyLong6));
                                    break;
                                }
                                case MEDIUM: {
                                    player.sendRaw(linkedString7(AntiBotHandler.keyInt7, AntiBotHandler.keyLong7 ^ AntiBotHandler.keyLong7B));
                                    player.sendRaw(linkedString8(AntiBotHandler.keyInt8, AntiBotHandler.keyLong8));
                                    player.sendRaw(linkedString9(AntiBotHandler.maskInt9 & AntiBotHandler.maskInt9B, AntiBotHandler.keyLong9));
                                    player.sendRaw(linkedString10(AntiBotHandler.maskInt10 & AntiBotHandler.maskInt10B, AntiBotHandler.keyLong10));
                                    player.sendRaw(linkedString11(AntiBotHandler.keyInt11, AntiBotHandler.keyLong11 ^ AntiBotHandler.keyLong11B));
                                    break;
                                }
                                case HIGH: {
                                    player.sendRaw(linkedString12(AntiBotHandler.keyInt12, AntiBotHandler.keyLong12 ^ AntiBotHandler.keyLong12B));
                                    player.sendRaw(linkedString13(AntiBotHandler.keyInt13, AntiBotHandler.keyLong13 ^ AntiBotHandler.keyLong13B));
                                    player.sendRaw(linkedString14(AntiBotHandler.keyInt14, AntiBotHandler.keyLong14));
                                    player.sendRaw(linkedString15(AntiBotHandler.maskInt15 & AntiBotHandler.maskInt15B, AntiBotHandler.keyLong15));
                                    player.sendRaw(linkedString16(AntiBotHandler.keyInt16, AntiBotHandler.keyLong16 ^ AntiBotHandler.keyLong16B));
                                    break;
                                }
                                default: {
                                    player.sendRaw(linkedString17(AntiBotHandler.keyInt17, AntiBotHandler.keyLong17 ^ AntiBotHandler.keyLong17B));
                                    player.sendRaw(linkedString18(AntiBotHandler.maskInt18 & AntiBotHandler.maskInt18B, AntiBotHandler.keyLong18));
                                    player.sendRaw(linkedString19(AntiBotHandler.keyInt19, AntiBotHandler.keyLong19));
                                    player.sendRaw(linkedString20(AntiBotHandler.keyInt20, AntiBotHandler.keyLong20 ^ AntiBotHandler.keyLong20B));
                                    player.sendRaw(linkedString21(AntiBotHandler.keyInt21, AntiBotHandler.keyLong21 ^ AntiBotHandler.keyLong21B));
                                    break;
                                }
                            }
                            // Sent after whichever stage group ran, as the last line of the
                            // report.
                            player.sendRaw(linkedString22(AntiBotHandler.maskInt22 & AntiBotHandler.maskInt22B, AntiBotHandler.keyLong22));
                        }
                    }, fallbackSeconds, TimeUnit.SECONDS);
                }
            }
        }
    }

    @Override
    public void sendMessage(ConnectedPlayer player, String message, int size) {
        // Input counts only for a session that exists and is not yet ready; the size argument
        // plays no part in the check.
        AntiBotSession session = this.config.getCaptchaConfig().getPlayerSession(player);
        if (session == null || session.isReady()) {
            return;
        }

        // Marks the session verified. A session already made ready, for example on a join without
        // the proxy attribute, never reaches this.
        session.updateVerified();
    }

    @Override
    public void removePlayer(ConnectedPlayer player) {
        // The task manager hears about the quit first and unconditionally, even when no session
        // exists for the player.
        this.config.getTaskManager().onQuit(player);
        // removeSession detaches the session, so any later sendMessage or findEntry for this
        // player finds none and returns early.
        AntiBotSession session = this.config.getCaptchaConfig().removeSession(player);
        if (session != null) {
            Integer code = session.getCodeValue();
            // A null code means no acknowledged StringPairPacket stored one, so there is nothing
            // to report.
            if (code == null) {
                return;
            }

            MessageDispatcher dispatcher = this.config.getBotDetector().getDispatcher();
            if (dispatcher != null) {
                // The entry carries the stored code, the name and address, the static flag, and
                // the session's counts in this order: the two session counts, the four tracker
                // counts, then the current values of the general counter and the sent counter.
                ConfigEntry entry = new ConfigEntry(
                        code,
                        session.getName(),
                        session.getAddress(),
                        AntiBotHandler.enabledFlag != 0b0,
                        session.getCountA(),
                        session.getCountB(),
                        session.getAddressTrackerOf().getCount(),
                        session.getNameTracker().getCount(),
                        session.getAddressTracker().getCount(),
                        session.getIpNameTracker().getCount(),
                        session.getCounter().get(),
                        session.getSentCounter().get()
                );
                // enqueue takes no callback, unlike the join packet, so the report is not
                // confirmed here.
                dispatcher.getContext().enqueue(new BotListPacket(entry));
            }
        }
    }

    @Override
    @Nullable
    public ActionResult findEntry(ConnectedPlayer player, String message, boolean prefixed) {
        // The same guard as sendMessage applies: no session, or a ready session, means the message
        // is ignored.
        AntiBotSession session = this.config.getCaptchaConfig().getPlayerSession(player);
        if (session == null || session.isReady()) {
            return null;
        }
        // Null and empty messages are dropped before the length check, so recordAttempt never
        // receives them.
        if (message == null || message.isEmpty()) {
            return null;
        }
        // For example, with maxNameLength at 16, a 16-character message is recorded and a
        // 17-character one is not.
        if (message.length() > AntiBotHandler.maxNameLength) {
            return null;
        }
        // Every accepted message is recorded together with its prefixed flag. The method returns
        // null on every path, so it never supplies an ActionResult to its caller.
        session.recordAttempt(message, prefixed);
        return null;
    }

    // Links each string call site to the static decryptor a(int, long).
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        // Looks up a static method of this class whose name is built from a one-byte array and
        // whose descriptor comes from CipherTable.unmask. asType adapts it to the requested call
        // type, and the result is wrapped in a MutableCallSite that CallSiteCell.site then
        // validates.
        try {
            byte[] bytes = {97};
            return new MutableCallSite(lookup.findStatic(AntiBotHandler.class, new String(bytes, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(CipherTable.unmask("", (byte) 111, 67),
                            AntiBotHandler.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // Any lookup or adaptation failure becomes a RuntimeException whose message includes
            // the call-site name and type, with the original exception as its cause.
            throw new RuntimeException(CodeBook.unmask("", (byte) 111, 67) + name
                    + KeyRing.decode("", (byte) 111, 65) + type.toString(), e);
        }
    }

    // Fills the table of encrypted strings.
    private static void initStrings() {
        try {
            // The seed is written here rather than at its declaration, so it holds this value only
            // once this method has run.
            keySeed = 6313383611340499345L;
            long key = keySeed ^ 0xf420f908679bad91L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                    StandardCharsets.UTF_8));
            // The key is split into eight bytes, most significant first: byte i is (key << 8i) >>>
            // 56 cast to a byte. For a key of 0x0102030405060708 the bytes are 01 through 08 in
            // order.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            // DESKeySpec reads the first eight bytes as the key, and an all-zero IV of eight bytes
            // matches the DES block size. Both key derivations must keep this byte order and IV to
            // produce the same cipher.
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The loop runs once per chunk below chunkCount; at 1, only the chunk 0 case executes,
            // filling slots 0 through 22.
            int chunkCount = 1;
            for (int chunk = 0; chunk < chunkCount; chunk++) {
                switch (chunk) {
                    case 0:
                        // Each slot receives the string returned by a helper class called with the
                        // same byte and a per-call number; a later Base64-decodes and decrypts
                        // these values.
                        encodedStrings[0] = CipherTable.decode("", (byte) 85, 65);
                        encodedStrings[1] = TextVault.decode("", (byte) 85, 65);
                        encodedStrings[2] = SymbolTable.restore("", (byte) 85, 70);
                        encodedStrings[3] = WordList.decipher("", (byte) 85, 66);
                        encodedStrings[4] = PhraseBook.reveal("", (byte) 85, 69);
                        encodedStrings[5] = Lexicon.reveal("", (byte) 85, 69);
                        encodedStrings[6] = Glossary.unscramble("", (byte) 85, 68);
                        encodedStrings[7] = Thesaurus.decipher("", (byte) 85, 66);
                        encodedStrings[8] = CharMap.decipher("", (byte) 85, 66);
                        encodedStrings[9] = Catalog.decode("", (byte) 85, 65);
                        encodedStrings[10] = Concordance.reveal("", (byte) 85, 69);
                        encodedStrings[11] = Archive.restore("", (byte) 85, 70);
                        encodedStrings[12] = CharMap.restore("", (byte) 85, 70);
                        encodedStrings[13] = SymbolTable.unscramble("", (byte) 85, 68);
                        encodedStrings[14] = Ledger.decipher("", (byte) 85, 66);
                        encodedStrings[15] = Almanac.reveal("", (byte) 85, 69);
                        encodedStrings[16] = Manifest.unscramble("", (byte) 85, 68);
                        encodedStrings[17] = Lexicon.unmask("", (byte) 85, 67);
                        encodedStrings[18] = Directory.decipher("", (byte) 85, 66);
                        encodedStrings[19] = Thesaurus.restore("", (byte) 85, 70);
                        encodedStrings[20] = Inventory.reveal("", (byte) 85, 69);
                        encodedStrings[21] = Roster.unmask("", (byte) 85, 67);
                        encodedStrings[22] = Ledger.restore("", (byte) 85, 70);
                        break;
                    case 1:
                        encodedStrings[0] = Journal.restore("", (byte) 85, 70);
                        encodedStrings[1] = CodeBook.restore("", (byte) 85, 70);
                        encodedStrings[2] = PhraseBook.unmask("", (byte) 85, 67);
                        encodedStrings[3] = CipherTable.decode("", (byte) 85, 65);
                        encodedStrings[4] = WordList.decipher("", (byte) 85, 66);
                        encodedStrings[5] = Concordance.restore("", (byte) 85, 70);
                        encodedStrings[6] = Register.reveal("", (byte) 85, 69);
                        encodedStrings[7] = Roster.unscramble("", (byte) 85, 68);
                        encodedStrings[8] = Register.reveal("", (byte) 85, 69);
                        encodedStrings[9] = Codex.unmask("", (byte) 85, 67);
                        encodedStrings[10] = Digest.decipher("", (byte) 85, 66);
                        encodedStrings[11] = Almanac.reveal("", (byte) 85, 69);
                        encodedStrings[12] = Lexicon.unmask("", (byte) 85, 67);
                        encodedStrings[13] = Compendium.unscramble("", (byte) 85, 68);
                        encodedStrings[14] = Manifest.unmask("", (byte) 85, 67);
                        encodedStrings[15] = Concordance.decipher("", (byte) 85, 66);
                        encodedStrings[16] = Manifest.reveal("", (byte) 85, 69);
                        encodedStrings[17] = KeyRing.decode("", (byte) 85, 65);
                        encodedStrings[18] = Digest.restore("", (byte) 85, 70);
                        encodedStrings[19] = Compendium.unscramble("", (byte) 85, 68);
                        encodedStrings[20] = Register.reveal("", (byte) 85, 69);
                        encodedStrings[21] = Concordance.unscramble("", (byte) 85, 68);
                        encodedStrings[22] = Catalog.decipher("", (byte) 85, 66);
                        break;
                    case 2:
                        encodedStrings[0] = Journal.unmask("", (byte) 85, 67);
                        break;
                    case 4:
                        encodedStrings[0] = Anthology.unmask("", (byte) 85, 67);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Any failure, checked or not, is rethrown unchanged through sneakyThrow. Because this
            // runs from the static initializer, the JVM wraps a non-Error throwable in
            // ExceptionInInitializerError and the class fails to initialize.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * The handler keeps only this reference; everything it does per player goes through the
     * objects config returns.
     */
    public AntiBotHandler(AntiBotConfig config) {
        this.config = config;
    }

    // Decrypts and caches one entry of the string table; found by name from bootstrap.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key is the caller's key XORed with 0x6f and with the same constant initStrings uses,
        // so callers pass a key already transformed by their own field arithmetic.
        long derivedKey = key ^ 0x6fL ^ 0xf420f908679bad91L;
        // Only the first request for an index decrypts; later calls return the cached string. Two
        // threads requesting the same index at once may both decrypt, and since the inputs are the
        // same, both store equal strings.
        if (decryptedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Failure to obtain the cipher or key factory is reported as a RuntimeException
                // without the original cause attached.
                throw new RuntimeException(Directory.unmask("", (byte) 114, 67));
            }
            // Same most-significant-first byte split as initStrings, so the DES key layout matches
            // between the two.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (derivedKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (derivedKey << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The entry is Base64-decoded, decrypted with doFinal, and read as UTF-8. A null table
            // slot fails in the decoder, and a wrong key typically surfaces as
            // BadPaddingException, which is declared.
            decryptedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedCache[index];
    }

    /**
     * The unchecked cast to T is erased, so this throws the given throwable without the compiler
     * requiring a throws clause. Its RuntimeException return type lets callers write throw
     * sneakyThrow(x), although it never returns.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    // Each linkedStringN resolves its own call site once and then returns the decrypted string.
    private static String linkedString0(int index, long key) {
        // This method uses cell 0 and bootstrapHandle uses cell 1, so linkedString1 through
        // linkedString22 use cells 2 through 23, which fills all 24 slots.
        CallSiteCell linked = CallSiteCell.cells.get(0);
        if (linked == null) {
            try {
                // site invokes the bootstrap handle with this class's lookup, an empty name and
                // the (int, long) String call type, and accepts only a CallSite whose target has
                // exactly that type.
                linked = CallSiteCell.keep(0, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "",
                        stringCallType()), null);
            } catch (LinkageError error) {
                // A linking error is stored in the cell, so every later call rethrows the same
                // error instead of trying to link again.
                linked = CallSiteCell.keep(0, null, error);
            }
        }

        try {
            // invokeExact needs the exact (int, long) String signature, which site has already
            // checked; any throwable from the target is rethrown unchanged by pass.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Resolves the bootstrap handle once and shares it through cell 1 among all 23 string methods.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteCell linked = CallSiteCell.cells.get(1);
        if (linked == null) {
            try {
                // The static method is found by name with the signature from bootstrapType, which
                // matches bootstrap's parameter list.
                linked = CallSiteCell.keep(
                        1,
                        MethodHandles.lookup()
                                .findStatic(
                                        AntiBotHandler.class,
                                        "",
                                        bootstrapType()
                                ),
                        null
                );
            } catch (ReflectiveOperationException error) {
                // A reflective failure is translated into the matching LinkageError before it is
                // stored, so get rethrows an error rather than a checked exception.
                linked = CallSiteCell.keep(1, null, CallSiteCell.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(1, null, error);
            }
        }

        // Returns the stored handle, or rethrows the stored error on every call after a failed
        // lookup.
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // Lookup, String and MethodType returning Object: the shape bootstrap declares and site
        // passes arguments in.
        Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType stringCallType() {
        // int and long returning String: the shape of a and of every linkedStringN method, and the
        // type site requires of a linked target.
        Class<?>[] parameters = new Class<?>[]{int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String linkedString1(int index, long key) {
        // Same lazy link-and-invoke as linkedString0 through cell 2; its result is the permission
        // name clearPlayer checks.
        CallSiteCell linked = CallSiteCell.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(2, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "",
                        stringCallType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(2, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    private static String linkedString2(int index, long key) {
        // Cell 3; gives the first of the five lines sent for the LOW stage.
        CallSiteCell linked = CallSiteCell.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(3, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "",
                        stringCallType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(3, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    private static String linkedString3(int index, long key) {
        // Cell 4; second LOW-stage line.
        CallSiteCell linked = CallSiteCell.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(4, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "",
                        stringCallType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(4, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    private static String linkedString4(int index, long key) {
        // Cell 5; third LOW-stage line.
        CallSiteCell linked = CallSiteCell.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(5, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "",
                        stringCallType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(5, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    private static String linkedString5(int index, long key) {
        // Cell 6; fourth LOW-stage line.
        CallSiteCell linked = CallSiteCell.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(6, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "",
                        stringCallType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(6, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    private static String linkedString6(int index, long key) {
        // Cell 7; fifth and last LOW-stage line.
        CallSiteCell linked = CallSiteCell.cells.get(7);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(7, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "",
                        stringCallType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(7, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    private static String linkedString7(int index, long key) {
        // Cell 8; first line of the MEDIUM group.
        CallSiteCell linked = CallSiteCell.cells.get(8);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(8, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "",
                        stringCallType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(8, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    private static String linkedString8(int index, long key) {
        // Cell 9; second MEDIUM-stage line.
        CallSiteCell linked = CallSiteCell.cells.get(9);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(9, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "",
                        stringCallType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(9, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    private static String linkedString9(int index, long key) {
        // Cell 10; third MEDIUM-stage line.
        CallSiteCell linked = CallSiteCell.cells.get(10);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(10, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "",
                        stringCallType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(10, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    private static String linkedString10(int index, long key) {
        // Cell 11; fourth MEDIUM-stage line.
        CallSiteCell linked = CallSiteCell.cells.get(11);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(11, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "",
                        stringCallType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(11, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    private static String linkedString11(int index, long key) {
        // Cell 12; last MEDIUM-stage line.
        CallSiteCell linked = CallSiteCell.cells.get(12);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(12, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "",
                        stringCallType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(12, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    private static String linkedString12(int index, long key) {
        // Cell 13; first line of the HIGH group.
        CallSiteCell linked = CallSiteCell.cells.get(13);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(13, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "",
                        stringCallType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(13, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    private static String linkedString13(int index, long key) {
        // Cell 14; second HIGH-stage line.
        CallSiteCell linked = CallSiteCell.cells.get(14);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(14, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "",
                        stringCallType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(14, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    private static String linkedString14(int index, long key) {
        // Cell 15; third HIGH-stage line.
        CallSiteCell linked = CallSiteCell.cells.get(15);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(15, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "",
                        stringCallType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(15, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    private static String linkedString15(int index, long key) {
        // Cell 16; fourth HIGH-stage line.
        CallSiteCell linked = CallSiteCell.cells.get(16);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(16, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "",
                        stringCallType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(16, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    private static String linkedString16(int index, long key) {
        // Cell 17; last HIGH-stage line.
        CallSiteCell linked = CallSiteCell.cells.get(17);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(17, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "",
                        stringCallType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(17, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    private static String linkedString17(int index, long key) {
        // Cell 18; first line of the default stage group.
        CallSiteCell linked = CallSiteCell.cells.get(18);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(18, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "",
                        stringCallType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(18, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    private static String linkedString18(int index, long key) {
        // Cell 19; second default-stage line.
        CallSiteCell linked = CallSiteCell.cells.get(19);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(19, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "",
                        stringCallType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(19, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    private static String linkedString19(int index, long key) {
        // Cell 20; third default-stage line.
        CallSiteCell linked = CallSiteCell.cells.get(20);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(20, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "",
                        stringCallType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(20, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    private static String linkedString20(int index, long key) {
        // Cell 21; fourth default-stage line.
        CallSiteCell linked = CallSiteCell.cells.get(21);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(21, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "",
                        stringCallType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(21, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    private static String linkedString21(int index, long key) {
        // Cell 22; last default-stage line.
        CallSiteCell linked = CallSiteCell.cells.get(22);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(22, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "",
                        stringCallType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(22, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    private static String linkedString22(int index, long key) {
        // Cell 23, the highest slot; gives the closing line sent after whichever stage group ran.
        CallSiteCell linked = CallSiteCell.cells.get(23);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(23, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "",
                        stringCallType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(23, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    // Holds a linked call site, or the error raised while linking it.
    private static final class CallSiteCell {
        /**
         * One slot per linkedStringN method plus the bootstrap handle's; a null slot means that
         * entry has not been linked yet.
         */
        static final AtomicReferenceArray<CallSiteCell> cells = new AtomicReferenceArray<>(24);
        final Object value;
        final LinkageError error;

        /**
         * In every shown construction, exactly one of value and error is null: a successful link
         * stores a value, and a failed one stores an error.
         */
        CallSiteCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet installs a cell only into an empty slot. If another thread linked first,
         * its cell wins and is the one returned, so all callers share a single outcome per slot.
         */
        static CallSiteCell keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteCell(value, error));
            return cells.get(cell);
        }

        /**
         * A failed link is rethrown on every access, not just the first.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        /**
         * arguments[2] must be the expected call type. A non-CallSite result or a target of
         * another type raises an exception inside the try, so it arrives wrapped in
         * BootstrapMethodError; Errors from the bootstrap pass through unchanged.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            Object made;
            try {
                made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }

                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }

            return made;
        }

        /**
         * Accepts only a bootstrap whose first of at least two parameters is a Lookup, and treats
         * arguments[2] as the expected class. The result goes through an identity handle of that
         * class, so a value of the wrong type fails the conversion and is wrapped in
         * BootstrapMethodError.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
                } else {
                    throw new BootstrapMethodError();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A cause that is already a LinkageError is returned as is, with no new wrapper.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            } else {
                // Defaults to IncompatibleClassChangeError, then narrows it:
                // IllegalAccessException gives IllegalAccessError, NoSuchMethodException gives
                // NoSuchMethodError, and NoSuchFieldException gives NoSuchFieldError. These
                // exception types are unrelated, so at most one replacement applies.
                IncompatibleClassChangeError error = new IncompatibleClassChangeError(thrown.getMessage());
                if (thrown instanceof IllegalAccessException) {
                    error = new IllegalAccessError(thrown.getMessage());
                }

                if (thrown instanceof NoSuchMethodException) {
                    error = new NoSuchMethodError(thrown.getMessage());
                }

                if (thrown instanceof NoSuchFieldException) {
                    error = new NoSuchFieldError(thrown.getMessage());
                }

                // The new error's cause is the original's cause when there is one, otherwise the
                // reflective exception itself, so the underlying reason is kept.
                error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
                return error;
            }
        }

        /**
         * Same erased-cast rethrow as sneakyThrow, so the linkedString methods can rethrow any
         * Throwable from invokeExact without declaring it.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
