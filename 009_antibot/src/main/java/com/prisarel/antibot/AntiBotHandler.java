/*
 * Handles connection events for an anti-bot check. On connect it binds each session to a
 * TrafficStats object and marks channels without the proxy attribute as blocked. In two reporting
 * modes it also sends the network guard a random marker. Chat and status events then update those
 * stats, and on disconnect the stats become a SessionRecord, sent only if a marker was stored.
 * Sessions with a given permission get a status or report message scheduled some seconds later.
 * Texts sent to sessions come from a static table of Base64 ciphertexts, decrypted through lazily
 * linked call sites and cached.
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
 * Every callback reads its collaborators through the single launcher context held by the instance,
 * while all key, index and table state is static and shared by every instance of the class.
 */
public class AntiBotHandler implements VerificationListener {
    // Encoded constants; most of them are assigned in the static initializer below.
    private static long stringKeySeed;
    /**
     * A ConnectionState mode equal to this or to alternateReportingMode turns on the marker branch
     * in onConnect; these three fields get their values at declaration, before the static block
     * below runs.
     */
    private static int reportingMode = Integer.reverse(Integer.MIN_VALUE);
    private static int alternateReportingMode = Integer.reverse(1073741824);
    /**
     * Bound passed to RandomUtil.randomBelow when onConnect picks the marker that is sent to the
     * guard and later returned inside the SessionRecord.
     */
    private static int markerBound = Integer.reverse(-256);
    /**
     * Each index, optional mask and key group feeds exactly one decryptSite call; the int and long
     * pair reaches the linked call site target unchanged, after the caller applies the mask or
     * XORs the key with its KeyMask partner.
     */
    private static int string0Index;
    /**
     * All bits set, so string0Index & string0Mask is just the index; string4Mask and string15Mask
     * work the same way.
     */
    private static int string0Mask;
    private static long string0Key;
    /**
     * Turned into a boolean by comparing with zero just before holder.setActive, and the other
     * Flag fields are converted the same way at their use.
     */
    private static int holderActiveFlag;
    private static int string1Index;
    private static long string1Key;
    private static long string1KeyMask;
    private static int infoScheduleFlag;
    /**
     * Delay before the status message runs, read as a long and always paired with TimeUnit.SECONDS
     * when scheduled.
     */
    private static long infoDelay;
    private static int reportScheduleFlag;
    /**
     * Delay before the report message runs, also counted in seconds by the scheduling call.
     */
    private static long reportDelay;
    private static int recordFlag;
    /**
     * handleSession drops any chat message longer than this many characters without recording it.
     */
    private static int maxMessageLength;
    private static int snapshotUpdateFlag;
    /**
     * Length of the report argument array; the five slot fields below must each be smaller than it
     * or the array store throws ArrayIndexOutOfBoundsException inside the timer task.
     */
    private static int reportArgumentCount;
    private static int detailsSlot;
    private static int spawnTimeSlot;
    private static int deadlineSlot;
    private static int lastSeenSlot;
    private static int argCountSlot;
    /**
     * When the launcher's verify state value equals this, the localized follow-up lines and the
     * final trailing line of the report are not sent.
     */
    private static int skippedVerifyState;
    private static int string2Index;
    private static long string2Key;
    private static long string2KeyMask;
    private static int string3Index;
    private static long string3Key;
    private static int string4Index;
    private static int string4Mask;
    private static long string4Key;
    private static int string5Index;
    private static long string5Key;
    private static long string5KeyMask;
    private static int string6Index;
    private static long string6Key;
    private static int string7Index;
    private static long string7Key;
    private static int string8Index;
    private static long string8Key;
    private static long string8KeyMask;
    private static int string9Index;
    private static long string9Key;
    private static long string9KeyMask;
    private static int string10Index;
    private static long string10Key;
    private static long string10KeyMask;
    private static int string11Index;
    private static long string11Key;
    private static long string11KeyMask;
    private static int string12Index;
    private static long string12Key;
    private static long string12KeyMask;
    private static int string13Index;
    private static long string13Key;
    private static long string13KeyMask;
    private static int string14Index;
    private static long string14Key;
    private static int string15Index;
    private static int string15Mask;
    private static long string15Key;
    private static int string16Index;
    private static long string16Key;
    private static long string16KeyMask;
    private static int string17Index;
    private static long string17Key;
    private static long string17KeyMask;
    private static int string18Index;
    private static long string18Key;
    private static long string18KeyMask;
    private static int string19Index;
    private static long string19Key;
    private static long string19KeyMask;
    private static int string20Index;
    private static long string20Key;
    private static long string20KeyMask;
    private static int string21Index;
    private static long string21Key;
    private static long string21KeyMask;
    private static int string22Index;
    private static long string22Key;
    /**
     * Length of the status argument array; infoTextSlot and infoHostSlot must both be below it and
     * differ from each other.
     */
    private static int infoArgumentCount;
    private static int infoTextSlot;
    private static int infoHostSlot;
    /**
     * Sizes of the plaintext cache and the ciphertext table; both must be at least 23 because
     * initEncryptedStrings writes slots 0 through 22 and the sites read the same range.
     */
    private static int decryptedTableSize;
    private static int encryptedTableSize;
    /**
     * Plaintext cache indexed like encryptedStrings; a null slot means that entry has not been
     * decrypted yet, and a() fills it on the first request.
     */
    private static String[] decryptedStrings;
    /**
     * Base64 ciphertexts, filled once at class load and only read afterwards.
     */
    private static String[] encryptedStrings;
    /**
     * Launcher that supplies the stores, trackers, timer, bootstrap and network guard used by
     * every callback.
     */
    private final AntiBotLauncher context;

    static {
        // A form like (x >>> n | x << ~n + 1) rotates x right by n modulo 32, since ~n + 1 equals
        // -n and int shifts use only the low five bits of the distance; rotating 8 right by 3
        // gives 1 | 0 = 1, and & ~0 changes nothing.
        string0Index = (0 >>> 105 | 0 << ~105 + 1) & ~0;
        string0Mask = Integer.reverse(-1);
        // Integer.reverse and Long.reverse mirror the bit order, so each literal is stored as the
        // bit reversal of the value the field ends up holding.
        string0Key = Long.reverse(-6920199200911373959L);
        holderActiveFlag = Integer.reverse(Integer.MIN_VALUE);
        // Shifting by -231 is the same rotation as shifting by ~231 + 1, because both distances
        // are equal.
        string1Index = 128 >>> 231 | 128 << -231;
        string1Key = Long.reverse(4320785469005384057L);
        string1KeyMask = Long.reverse(-6629298651489370112L);
        infoScheduleFlag = Integer.reverse(Integer.MIN_VALUE);
        infoDelay = Long.reverse(-6917529027641081856L);
        reportScheduleFlag = Integer.reverse(Integer.MIN_VALUE);
        reportDelay = Long.reverse(-6917529027641081856L);
        recordFlag = Integer.reverse(Integer.MIN_VALUE);
        maxMessageLength = (16384 >>> 166 | 16384 << ~166 + 1) & ~0;
        snapshotUpdateFlag = Integer.reverse(Integer.MIN_VALUE);
        reportArgumentCount = Integer.reverse(-1610612736);
        // Slot indices for the report arguments; they must be distinct, or one assignment in the
        // timer task overwrites another and a template argument stays null.
        detailsSlot = (0 >>> 6 | 0 << -6) & ~0;
        spawnTimeSlot = Integer.reverse(Integer.MIN_VALUE);
        deadlineSlot = Integer.reverse(1073741824);
        lastSeenSlot = Integer.reverse(-1073741824);
        argCountSlot = Integer.reverse(536870912);
        skippedVerifyState = (9216 >>> 106 | 9216 << ~106 + 1) & ~0;
        string2Index = 64 >>> 5 | 64 << ~5 + 1;
        string2Key = Long.reverse(4320785469005384057L);
        string2KeyMask = Long.reverse(-6629298651489370112L);
        string3Index = Integer.reverse(-1073741824);
        string3Key = Long.reverse(-6920199200911373959L);
        string4Index = (32 >>> 163 | 32 << ~163 + 1) & ~0;
        string4Mask = Integer.reverse(-1);
        string4Key = Long.reverse(-6920199200911373959L);
        string5Index = Integer.reverse(-1610612736);
        string5Key = Long.reverse(4320785469005384057L);
        string5KeyMask = Long.reverse(-6629298651489370112L);
        string6Index = (805306368 >>> 187 | 805306368 << ~187 + 1) & ~0;
        string6Key = Long.reverse(-6920199200911373959L);
        string7Index = Integer.reverse(-536870912);
        string7Key = Long.reverse(-6920199200911373959L);
        string8Index = Integer.reverse(268435456);
        string8Key = Long.reverse(4320785469005384057L);
        string8KeyMask = Long.reverse(-6629298651489370112L);
        string9Index = (18874368 >>> 117 | 18874368 << ~117 + 1) & ~0;
        string9Key = Long.reverse(4320785469005384057L);
        string9KeyMask = Long.reverse(-6629298651489370112L);
        string10Index = (20480 >>> 107 | 20480 << -107) & ~0;
        string10Key = Long.reverse(4320785469005384057L);
        string10KeyMask = Long.reverse(-6629298651489370112L);
        string11Index = (44 >>> 194 | 44 << -194) & ~0;
        string11Key = Long.reverse(4320785469005384057L);
        string11KeyMask = Long.reverse(-6629298651489370112L);
        string12Index = Integer.reverse(805306368);
        string12Key = Long.reverse(4320785469005384057L);
        string12KeyMask = Long.reverse(-6629298651489370112L);
        string13Index = 3328 >>> 168 | 3328 << ~168 + 1;
        string13Key = Long.reverse(4320785469005384057L);
        string13KeyMask = Long.reverse(-6629298651489370112L);
        string14Index = Integer.reverse(1879048192);
        string14Key = Long.reverse(-6920199200911373959L);
        string15Index = (-268435456 >>> 156 | -268435456 << ~156 + 1) & ~0;
        string15Mask = Integer.reverse(-1);
        string15Key = Long.reverse(-6920199200911373959L);
        string16Index = (8 >>> 223 | 8 << -223) & ~0;
        string16Key = Long.reverse(4320785469005384057L);
        string16KeyMask = Long.reverse(-6629298651489370112L);
        string17Index = 1073741828 >>> 158 | 1073741828 << ~158 + 1;
        string17Key = Long.reverse(4320785469005384057L);
        string17KeyMask = Long.reverse(-6629298651489370112L);
        string18Index = (9216 >>> 105 | 9216 << ~105 + 1) & ~0;
        string18Key = Long.reverse(4320785469005384057L);
        string18KeyMask = Long.reverse(-6629298651489370112L);
        string19Index = (4980736 >>> 114 | 4980736 << ~114 + 1) & ~0;
        string19Key = Long.reverse(4320785469005384057L);
        string19KeyMask = Long.reverse(-6629298651489370112L);
        string20Index = (20480 >>> 202 | 20480 << ~202 + 1) & ~0;
        string20Key = Long.reverse(4320785469005384057L);
        string20KeyMask = Long.reverse(-6629298651489370112L);
        string21Index = Integer.reverse(-1476395008);
        string21Key = Long.reverse(4320785469005384057L);
        string21KeyMask = Long.reverse(-6629298651489370112L);
        string22Index = 88 >>> 34 | 88 << ~34 + 1;
        string22Key = Long.reverse(-6920199200911373959L);
        infoArgumentCount = Integer.reverse(1073741824);
        // Slot indices for the status arguments, placed by the status task into an array of
        // infoArgumentCount entries.
        infoTextSlot = Integer.reverse(0);
        infoHostSlot = (8388608 >>> 55 | 8388608 << ~55 + 1) & ~0;
        decryptedTableSize = 385875968 >>> 120 | 385875968 << ~120 + 1;
        encryptedTableSize = Integer.reverse(-402653184);
        // Both tables must exist before initEncryptedStrings runs, because it writes into
        // encryptedStrings and a() reads both arrays by index.
        decryptedStrings = new String[decryptedTableSize];
        encryptedStrings = new String[encryptedTableSize];
        // Runs last so every index and key field above is already set before any table entry can
        // be requested.
        initEncryptedStrings();
    }

    @Override
    public void onConnect(final BotSession session) {
        // Registration depends on the launcher being verified, while onDisconnect unregisters
        // unconditionally, so unregister may see sessions that were never registered.
        if (this.context.isVerified()) {
            this.context.getProfileStore().register(session);
        }
        // The holder is found by the session's host address before binding, and is cleared and set
        // active later only if the method gets that far.
        final String hostAddress = session.getHostAddress2();
        final ObfuscatedStringHolder holder = this.context.getListener2().findHolder(hostAddress);
        // The TrafficStats returned here is the object that handleSession and onStatus find again
        // through findSession and onDisconnect removes through removeSession.
        final TrafficStats trafficStats = this.context.getListener2().bind(session, holder);
        final Channel channel = this.context.getBootstrap().open(session);
        // A channel with no ProxyAwareHandler attribute is marked blocked and the method ends,
        // skipping the marker, the holder reset and any scheduled message; handleSession and
        // onStatus then ignore these stats.
        if (channel.attr(ProxyAwareHandler.ATTRIBUTE_KEY).get() == null) {
            trafficStats.updateBlocked();
            return;
        }
        // The marker branch runs only in the two reporting modes and only while the network guard
        // currently has a session; otherwise control goes straight to the holder reset.
        final int mode = ConnectionState.current.getMode();
        if (mode == reportingMode || mode == alternateReportingMode) {
            final AntiBotPacketHandler2 current = this.context.getNetworkGuard().getSession();
            if (current != null) {
                // Only the successful-send callback below stores the marker on the stats, so
                // onDisconnect builds a record only when delivery was confirmed.
                final int randomBelow = RandomUtil.randomBelow(markerBound);
                final StringPairPacket packet = new StringPairPacket(randomBelow, trafficStats.getLabel(), trafficStats.getName());
                try {
                    // If attaching the channel fails with NoSuchElementException, the session
                    // receives a command from decryptSite0 and onConnect returns before the packet
                    // is sent or the holder is reset.
                    this.context.getDataStore().attach(channel, trafficStats);
                } catch (NoSuchElementException ex) {
                    session.sendCommand(decryptSite0(string0Index & string0Mask, string0Key));
                    return;
                }
                // The callback can fire after onConnect has returned; if the send fails, this code
                // never sets the marker on the stats.
                current.getSession().send(packet, success -> {
                    if (success) {
                        trafficStats.setMarker(randomBelow);
                    }
                });
            }
        }
        // Reached on every path that passed the proxy check and the attach step, whether or not
        // the marker branch ran.
        holder.clear();
        holder.setActive(holderActiveFlag != 0);
        final ServerSession tracker = this.context.getPlayerTracker();
        // Only sessions holding the permission named by decryptSite1 get a scheduled message;
        // active player info selects the status message, otherwise the report path may run.
        if (session.hasPermission(decryptSite1(string1Index, string1Key ^ string1KeyMask))) {
            if (tracker.getPlayerInfo().isActive()) {
                final Timer timer = this.context.getTimer();
                final boolean flag = infoScheduleFlag != 0;
                // The task runs later on the timer, so it checks at run time that the session is
                // still connected and the player info is still active, and quietly does nothing
                // otherwise.
                final Runnable command = () -> {
                    if (!session.isConnected()) {
                        return;
                    }
                    else {
                        final ConnectionContext connection = tracker.getPlayerInfo();
                        if (!connection.isActive()) {
                            return;
                        }
                        else {
                            final String toText = connection.toText();
                            // The tracker's host name value passes through NumberFormatter with
                            // the default message style and fills the host slot, while the player
                            // info text fills the text slot.
                            final String format = NumberFormatter.format(tracker.getHostName(), MessageTemplates.defaultStyle());
                            final MessageTemplates template = MessageTemplates.STATUS_MESSAGE;
                            final Object[] arguments = new Object[infoArgumentCount];
                            arguments[infoTextSlot] = toText;
                            arguments[infoHostSlot] = format;
                            // The template can render several lines; each is sent raw to the
                            // session in the order the render call returns them.
                            template.render(arguments).forEach(session::sendRaw);
                        }
                    }
                };
                final long delay = infoDelay;
                final TimeUnit unit = TimeUnit.SECONDS;
                // The flag is handed to Timer.schedule unchanged; what it changes depends on
                // Timer, which this file leaves as is.
                timer.schedule(flag, command, delay, unit);
            } else {
                // Report path: a snapshot is required to exist and to be disabled, and a copy of
                // it must also be disabled before anything is scheduled.
                final SessionState snapshot = this.context.getPlayerTracker().getSnapshot();
                if (snapshot != null && !snapshot.isEnabled()) {
                    final SessionState copy = snapshot.copy();
                    if (!copy.isEnabled()) {
                        final Timer timer = this.context.getTimer();
                        final boolean flag = reportScheduleFlag != 0;
                        final Runnable command = () -> {
                            if (!session.isConnected()) {
                                return;
                            }
                            else {
                                // The original snapshot, not the copy, is updated with
                                // snapshotUpdateFlag as a boolean before the copy's values are
                                // formatted into the report.
                                snapshot.update(snapshotUpdateFlag != 0);
                                final String details = copy.getDetails().toText();
                                final String spawnTime = NumberFormatter.format(copy.getSpawnTime(), MessageTemplates.defaultStyle());
                                final String deadline = NumberFormatter.format(copy.getDeadline(), MessageTemplates.defaultStyle());
                                // Last seen and argument count use TextFormatter and StatsCodec,
                                // while spawn time and deadline go through NumberFormatter with
                                // the default style.
                                final String lastSeen = TextFormatter.formatLong(copy.getLastSeen());
                                final String argCount = StatsCodec.formatNumber(copy.getArgCount());
                                final MessageTemplates template = MessageTemplates.REPORT_MESSAGE;
                                // Five values fill the slots named by the slot fields, so any
                                // change to the report template must keep those indices and
                                // reportArgumentCount in step.
                                final Object[] arguments = new Object[reportArgumentCount];
                                arguments[detailsSlot] = details;
                                arguments[spawnTimeSlot] = spawnTime;
                                arguments[deadlineSlot] = deadline;
                                arguments[lastSeenSlot] = lastSeen;
                                arguments[argCountSlot] = argCount;
                                template.render(arguments).forEach(session::sendRaw);
                                // The localized follow-up lines are sent only while the verify
                                // state value differs from skippedVerifyState.
                                if (this.context.getVerifyState().value() != skippedVerifyState) {
                                    // Each listed language sends five lines from its own decrypt
                                    // sites; any language not listed, including one added later,
                                    // falls to the default group.
                                    switch (MessageTemplates.getLanguage()) {
                                        case ENGLISH:
                                            session.sendRaw(decryptSite2(string2Index, string2Key ^ string2KeyMask));
                                            session.sendRaw(decryptSite3(string3Index, string3Key));
                                            session.sendRaw(decryptSite4(string4Index & string4Mask, string4Key));
                                            session.sendRaw(decryptSite5(string5Index, string5Key ^ string5KeyMask));
                                            session.sendRaw(decryptSite6(string6Index, string6Key));
                                            break;
                                        case PORTUGUESE:
                                            session.sendRaw(decryptSite7(string7Index, string7Key));
                                            session.sendRaw(decryptSite8(string8Index, string8Key ^ string8KeyMask));
                                            session.sendRaw(decryptSite9(string9Index, string9Key ^ string9KeyMask));
                                            session.sendRaw(decryptSite10(string10Index, string10Key ^ string10KeyMask));
                                            session.sendRaw(decryptSite11(string11Index, string11Key ^ string11KeyMask));
                                            break;
                                        case SPANISH:
                                            session.sendRaw(decryptSite12(string12Index, string12Key ^ string12KeyMask));
                                            session.sendRaw(decryptSite13(string13Index, string13Key ^ string13KeyMask));
                                            session.sendRaw(decryptSite14(string14Index, string14Key));
                                            session.sendRaw(decryptSite15(string15Index & string15Mask, string15Key));
                                            session.sendRaw(decryptSite16(string16Index, string16Key ^ string16KeyMask));
                                            break;
                                        default:
                                            session.sendRaw(decryptSite17(string17Index, string17Key ^ string17KeyMask));
                                            session.sendRaw(decryptSite18(string18Index, string18Key ^ string18KeyMask));
                                            session.sendRaw(decryptSite19(string19Index, string19Key ^ string19KeyMask));
                                            session.sendRaw(decryptSite20(string20Index, string20Key ^ string20KeyMask));
                                            session.sendRaw(decryptSite21(string21Index, string21Key ^ string21KeyMask));
                                            break;
                                    }
                                    // This line follows whichever language group ran, so it is
                                    // sent once per report regardless of language.
                                    session.sendRaw(decryptSite22(string22Index, string22Key));
                                }
                            }
                        };
                        final long delay = reportDelay;
                        final TimeUnit unit = TimeUnit.SECONDS;
                        // Schedules the report task after reportDelay seconds, with the same
                        // Timer.schedule call shape as the status path.
                        timer.schedule(flag, command, delay, unit);
                    }
                }
            }
        }
    }

    @Nullable
    @Override
    public ChatCheckResult handleSession(final BotSession session, final String message, final boolean flag) {
        final TrafficStats trafficStats = this.context.getListener2().findSession(session);
        if (trafficStats != null && !trafficStats.isBlocked()) {
            if (message != null && !message.isEmpty()) {
                // An over-long message is dropped entirely rather than cut short, and nothing is
                // recorded for it.
                if (message.length() > maxMessageLength) {
                    return null;
                }
                trafficStats.record(message, flag);
                return null;
            }
            return null;
        }
        return null;
    }

    // Bootstrap method that links each call site to the string decryptor "a".
    private static Object bootstrap(final MethodHandles.Lookup lookup, final String s, final MethodType mt) {
        try {
            // Finds a static method of this class by name and descriptor, adapts it with asType to
            // the requested call site type mt, and wraps it in a MutableCallSite; CallLinkage.site
            // later checks that the target type equals mt.
            return new MutableCallSite(lookup.findStatic(AntiBotHandler.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderB4.decodeFifth("", (byte) 115, 69), AntiBotHandler.class.getClassLoader())).asType(mt));
        } catch (Exception e) {
            // Any lookup or adaptation failure becomes a RuntimeException whose message includes
            // the requested name and type, with the original exception kept as its cause.
            throw new RuntimeException(StringDecoderC4.decodeSecond("", (byte) 115, 66) + s + ErrorMessageDecoder.decodeFourth("", (byte) 115, 68) + mt.toString(), e);
        }
    }

    @Override
    public void onStatus(final BotSession session, final String s, final int n) {
        // Any status event for a tracked, unblocked session marks its stats flagged; the string
        // and int arguments are not used here.
        final TrafficStats trafficStats = this.context.getListener2().findSession(session);
        if (trafficStats != null && !trafficStats.isBlocked()) {
            trafficStats.updateFlagged();
        }
    }

    // Decrypts the string at the given table index once and caches the result.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's key is XORed with 0x25 and the shared 64-bit constant; initEncryptedStrings
        // derives its own key from stringKeySeed with the same constant but without 0x25.
        final long l = key ^ 0x25L ^ 0x16d5b9dafa6d682bL;
        // Decrypts each index once when calls do not overlap; there is no locking, so two threads
        // that miss at the same time may both decrypt and both write the slot.
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                // The cipher and key factory are created on each cache miss; a failure to create
                // them is rethrown as a RuntimeException with no cause attached.
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringDecoderI.decodeSecond("", (byte) 73, 66));
            }
            byte[] keyBytes = new byte[8];
            // Splits l into eight bytes, most significant first: shifting left by 8 * i and then
            // right by 56 isolates byte i, so l = 0x0102030405060708 yields 01, 02, up to 08.
            keyBytes[0] = (byte) (l >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (l << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE; the key comes from the eight key bytes through
            // DESKeySpec, and the IV is eight zero bytes.
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The ciphertext slot must already hold Base64 text; it is decoded, decrypted and read
            // as UTF-8, then cached so later calls for the same index skip the cipher entirely.
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    @Override
    public void onDisconnect(final BotSession session) {
        // Unregistering happens first and unconditionally, even when removeSession below finds no
        // stats for this session.
        this.context.getProfileStore().unregister(session);
        // removeSession detaches the stats, so any later lookup for this session finds nothing.
        final TrafficStats trafficStats = this.context.getListener2().removeSession(session);
        if (trafficStats != null) {
            final Integer marker = trafficStats.getMarker();
            // The marker is set by onConnect only after a successful send to the guard; without it
            // the session produces no record at all.
            if (marker == null) {
                return;
            }
            final AntiBotPacketHandler2 current = this.context.getNetworkGuard().getSession();
            if (current != null) {
                // The record takes the marker, label and name, a boolean from recordFlag, the
                // count and score, the sizes of four trackers, and the sent and received counters,
                // in the constructor's positional order.
                final SessionRecord record = new SessionRecord(marker, trafficStats.getLabel(), trafficStats.getName(), recordFlag != 0, trafficStats.getCount(), trafficStats.getScore(), trafficStats.getNameTracker().size(), trafficStats.getSeenHosts().size(), trafficStats.getAddressTracker().size(), trafficStats.getIgnoredHosts().size(), trafficStats.getSentCount().get(), trafficStats.getReceivedCount().get());
                // Dispatched only if the guard still has a session at disconnect time; otherwise
                // the record is silently dropped.
                current.getSession().dispatch(new EntryListCodec(record));
            }
        }
    }

    /**
     * Only stores the launcher; all table and key setup is static and was done when the class
     * loaded.
     */
    public AntiBotHandler(final AntiBotLauncher context) {
        this.context = context;
    }

    private static void initEncryptedStrings() {
        try {
            // The seed is written here, just before use, so it is set by the time the class
            // finishes loading.
            stringKeySeed = -7020481336146038820L;
            // Key bytes are derived from this value most significant first, exactly as a() does
            // for its own keys.
            final long l = stringKeySeed ^ 0x16d5b9dafa6d682bL;
            final Cipher instance = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            final SecretKeyFactory instance2 = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            final byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (l >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (l << i * 8 >>> 56);
            }
            instance.init(2, instance2.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            final int rounds = 1;
            for (int k = 0; k < rounds; ++k) {
                switch (k) {
                    case 0: {
                        // Each slot receives a Base64 string returned by a helper decoder class;
                        // slots 0 through 22 are filled, one for each decryptSite method.
                        encryptedStrings[0] = ProtocolTextDecoder.decodeSixth("", (byte) 13, 70);
                        encryptedStrings[1] = StringDecoderC.decodeSixth("", (byte) 13, 70);
                        encryptedStrings[2] = StringDecoderB.decodeSecond("", (byte) 13, 66);
                        encryptedStrings[3] = StringDecoderB4.decodeSixth("", (byte) 13, 70);
                        encryptedStrings[4] = StringDecoderA5.decodeThird("", (byte) 13, 67);
                        encryptedStrings[5] = StringDecoderD2.decodeFifth("", (byte) 13, 69);
                        encryptedStrings[6] = StringDecoderB2.decodeFifth("", (byte) 13, 69);
                        encryptedStrings[7] = StringDecoderA5.decodeSecond("", (byte) 13, 66);
                        encryptedStrings[8] = DebugMessages.decodeSecond("", (byte) 13, 66);
                        encryptedStrings[9] = StringDecoderE2.decodeFirst("", (byte) 13, 65);
                        encryptedStrings[10] = StringDecoderE.decodeThird("", (byte) 13, 67);
                        encryptedStrings[11] = StringDecoderB2.decodeThird("", (byte) 13, 67);
                        encryptedStrings[12] = StringDecoderA3.decodeFourth("", (byte) 13, 68);
                        encryptedStrings[13] = DescriptorDecoder2.decodeSixth("", (byte) 13, 70);
                        encryptedStrings[14] = StringDecoderC.decodeThird("", (byte) 13, 67);
                        encryptedStrings[15] = StringDecoderE.decodeFirst("", (byte) 13, 65);
                        encryptedStrings[16] = StringDecoderH2.decodeSecond("", (byte) 13, 66);
                        encryptedStrings[17] = StringDecoderD3.decodeFifth("", (byte) 13, 69);
                        encryptedStrings[18] = StringDecoderB5.decodeSecond("", (byte) 13, 66);
                        encryptedStrings[19] = Cipher17.decodeFirst("", (byte) 13, 65);
                        encryptedStrings[20] = ErrorMessageDecoder.decodeSecond("", (byte) 13, 66);
                        encryptedStrings[21] = StringDecoderC4.decodeFourth("", (byte) 13, 68);
                        encryptedStrings[22] = TextDecoder.decodeFourth("", (byte) 13, 68);
                        break;
                    }
                    case 1: {
                        encryptedStrings[0] = StringDecoderG.decodeFirst("", (byte) 13, 65);
                        encryptedStrings[1] = DebugMessages.decodeFourth("", (byte) 13, 68);
                        encryptedStrings[2] = StringDecoderC4.decodeThird("", (byte) 13, 67);
                        encryptedStrings[3] = StringDecoderB2.decodeFourth("", (byte) 13, 68);
                        encryptedStrings[4] = StringDecoderB3.decodeFifth("", (byte) 13, 69);
                        encryptedStrings[5] = ProtocolTextDecoder.decodeThird("", (byte) 13, 67);
                        encryptedStrings[6] = StringDecoderC2.decodeSecond("", (byte) 13, 66);
                        encryptedStrings[7] = StringDecoderE.decodeThird("", (byte) 13, 67);
                        encryptedStrings[8] = ProtocolTextDecoder.decodeFifth("", (byte) 13, 69);
                        encryptedStrings[9] = StringDecoderB2.decodeThird("", (byte) 13, 67);
                        encryptedStrings[10] = StringDecoderG.decodeSecond("", (byte) 13, 66);
                        encryptedStrings[11] = StringDecoderD2.decodeFirst("", (byte) 13, 65);
                        encryptedStrings[12] = StringDecoderC2.decodeSixth("", (byte) 13, 70);
                        encryptedStrings[13] = DebugMessages.decodeFourth("", (byte) 13, 68);
                        encryptedStrings[14] = StringDecoderG.decodeFourth("", (byte) 13, 68);
                        encryptedStrings[15] = StringDecoderA5.decodeFirst("", (byte) 13, 65);
                        encryptedStrings[16] = StringDecoderE.decodeThird("", (byte) 13, 67);
                        encryptedStrings[17] = StringDecoderB4.decodeFifth("", (byte) 13, 69);
                        encryptedStrings[18] = StringDecoderD3.decodeFirst("", (byte) 13, 65);
                        encryptedStrings[19] = StringDecoderN.decodeFifth("", (byte) 13, 69);
                        encryptedStrings[20] = StringDecoderC.decodeFirst("", (byte) 13, 65);
                        encryptedStrings[21] = ErrorMessageDecoder.decodeFourth("", (byte) 13, 68);
                        encryptedStrings[22] = StringDecoderA5.decodeSixth("", (byte) 13, 70);
                        break;
                    }
                    case 2: {
                        encryptedStrings[0] = StringDecoderG.decodeThird("", (byte) 13, 67);
                        break;
                    }
                    case 4: {
                        encryptedStrings[0] = StringDecoderD3.decodeThird("", (byte) 13, 67);
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        } catch (Throwable thrown) {
            // Any failure, checked or not, is rethrown as the original throwable through
            // sneakyThrow, since the static block cannot declare checked exceptions.
            throw sneakyThrow(thrown);
        }
    }

    // Each decryptSite method lazily links its own call site to the decryptor through the bootstrap method.
    private static String decryptSite0(final int n, final long n2) {
        // Cell 0 caches this site's link; bootstrapHandle uses cell 1, and decryptSite1 through
        // decryptSite22 use cells 2 through 23, so each cell index must stay unique to its method.
        CallLinkage callLinkage = CallLinkage.cells.get(0);
        if (callLinkage == null) {
            try {
                // Links by invoking the bootstrap handle with this class's lookup, an empty name
                // and the (int, long) to String type; a LinkageError is stored too, so every later
                // call rethrows that same error.
                callLinkage = CallLinkage.keep(0, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError linkageError) {
                callLinkage = CallLinkage.keep(0, null, linkageError);
            }
        }
        try {
            // invokeExact needs exactly the int and long argument types and the String cast
            // written here, or it throws WrongMethodTypeException.
            return (String) ((CallSite) callLinkage.get()).getTarget().invokeExact(n, n2);
        } catch (Throwable t) {
            // Checked exceptions thrown by the target, such as cipher failures, pass through
            // unchecked via CallLinkage.pass.
            throw CallLinkage.pass(t);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Resolves the bootstrap handle once and caches it in cell 1; reflective failures are
        // turned into a matching LinkageError by CallLinkage.failure and cached like any other
        // link failure.
        CallLinkage callLinkage = CallLinkage.cells.get(1);
        if (callLinkage == null) {
            try {
                // findStatic requires the exact (Lookup, String, MethodType) to Object signature
                // that bootstrapType builds.
                callLinkage = CallLinkage.keep(1, MethodHandles.lookup().findStatic(AntiBotHandler.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException ex) {
                callLinkage = CallLinkage.keep(1, null, CallLinkage.failure(ex));
            } catch (LinkageError linkageError) {
                callLinkage = CallLinkage.keep(1, null, linkageError);
            }
        }
        // get rethrows a cached LinkageError instead of returning, so a failed lookup fails every
        // string site that needs it.
        return (MethodHandle) callLinkage.get();
    }

    private static MethodType bootstrapType() {
        final Class<?>[] array = {MethodHandles.Lookup.class, String.class, MethodType.class};
        // Must stay identical to the parameter and return types of the bootstrap method above.
        return MethodType.methodType(Object.class, array);
    }

    private static MethodType siteType() {
        final Class<?>[] array = {int.class, long.class};
        // Every string site links with this type, and CallLinkage.site rejects a target whose type
        // differs from it.
        return MethodType.methodType(String.class, array);
    }

    private static String decryptSite1(final int n, final long n2) {
        // Same pattern as decryptSite0, using cell 2 for the permission name checked in onConnect.
        CallLinkage callLinkage = CallLinkage.cells.get(2);
        if (callLinkage == null) {
            try {
                callLinkage = CallLinkage.keep(2, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError linkageError) {
                callLinkage = CallLinkage.keep(2, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) callLinkage.get()).getTarget().invokeExact(n, n2);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    private static String decryptSite2(final int n, final long n2) {
        // Cells 3 to 7 belong to the English report lines, decryptSite2 through decryptSite6.
        CallLinkage callLinkage = CallLinkage.cells.get(3);
        if (callLinkage == null) {
            try {
                callLinkage = CallLinkage.keep(3, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError linkageError) {
                callLinkage = CallLinkage.keep(3, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) callLinkage.get()).getTarget().invokeExact(n, n2);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    private static String decryptSite3(final int n, final long n2) {
        CallLinkage callLinkage = CallLinkage.cells.get(4);
        if (callLinkage == null) {
            try {
                callLinkage = CallLinkage.keep(4, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError linkageError) {
                callLinkage = CallLinkage.keep(4, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) callLinkage.get()).getTarget().invokeExact(n, n2);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    private static String decryptSite4(final int n, final long n2) {
        CallLinkage callLinkage = CallLinkage.cells.get(5);
        if (callLinkage == null) {
            try {
                callLinkage = CallLinkage.keep(5, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError linkageError) {
                callLinkage = CallLinkage.keep(5, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) callLinkage.get()).getTarget().invokeExact(n, n2);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    private static String decryptSite5(final int n, final long n2) {
        CallLinkage callLinkage = CallLinkage.cells.get(6);
        if (callLinkage == null) {
            try {
                callLinkage = CallLinkage.keep(6, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError linkageError) {
                callLinkage = CallLinkage.keep(6, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) callLinkage.get()).getTarget().invokeExact(n, n2);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    private static String decryptSite6(final int n, final long n2) {
        CallLinkage callLinkage = CallLinkage.cells.get(7);
        if (callLinkage == null) {
            try {
                callLinkage = CallLinkage.keep(7, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError linkageError) {
                callLinkage = CallLinkage.keep(7, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) callLinkage.get()).getTarget().invokeExact(n, n2);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    private static String decryptSite7(final int n, final long n2) {
        // Cells 8 to 12 belong to the Portuguese report lines, decryptSite7 through decryptSite11.
        CallLinkage callLinkage = CallLinkage.cells.get(8);
        if (callLinkage == null) {
            try {
                callLinkage = CallLinkage.keep(8, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError linkageError) {
                callLinkage = CallLinkage.keep(8, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) callLinkage.get()).getTarget().invokeExact(n, n2);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    private static String decryptSite8(final int n, final long n2) {
        CallLinkage callLinkage = CallLinkage.cells.get(9);
        if (callLinkage == null) {
            try {
                callLinkage = CallLinkage.keep(9, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError linkageError) {
                callLinkage = CallLinkage.keep(9, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) callLinkage.get()).getTarget().invokeExact(n, n2);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    private static String decryptSite9(final int n, final long n2) {
        CallLinkage callLinkage = CallLinkage.cells.get(10);
        if (callLinkage == null) {
            try {
                callLinkage = CallLinkage.keep(10, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError linkageError) {
                callLinkage = CallLinkage.keep(10, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) callLinkage.get()).getTarget().invokeExact(n, n2);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    private static String decryptSite10(final int n, final long n2) {
        CallLinkage callLinkage = CallLinkage.cells.get(11);
        if (callLinkage == null) {
            try {
                callLinkage = CallLinkage.keep(11, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError linkageError) {
                callLinkage = CallLinkage.keep(11, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) callLinkage.get()).getTarget().invokeExact(n, n2);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    private static String decryptSite11(final int n, final long n2) {
        CallLinkage callLinkage = CallLinkage.cells.get(12);
        if (callLinkage == null) {
            try {
                callLinkage = CallLinkage.keep(12, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError linkageError) {
                callLinkage = CallLinkage.keep(12, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) callLinkage.get()).getTarget().invokeExact(n, n2);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    private static String decryptSite12(final int n, final long n2) {
        // Cells 13 to 17 belong to the Spanish report lines, decryptSite12 through decryptSite16.
        CallLinkage callLinkage = CallLinkage.cells.get(13);
        if (callLinkage == null) {
            try {
                callLinkage = CallLinkage.keep(13, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError linkageError) {
                callLinkage = CallLinkage.keep(13, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) callLinkage.get()).getTarget().invokeExact(n, n2);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    private static String decryptSite13(final int n, final long n2) {
        CallLinkage callLinkage = CallLinkage.cells.get(14);
        if (callLinkage == null) {
            try {
                callLinkage = CallLinkage.keep(14, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError linkageError) {
                callLinkage = CallLinkage.keep(14, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) callLinkage.get()).getTarget().invokeExact(n, n2);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    private static String decryptSite14(final int n, final long n2) {
        CallLinkage callLinkage = CallLinkage.cells.get(15);
        if (callLinkage == null) {
            try {
                callLinkage = CallLinkage.keep(15, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError linkageError) {
                callLinkage = CallLinkage.keep(15, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) callLinkage.get()).getTarget().invokeExact(n, n2);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    private static String decryptSite15(final int n, final long n2) {
        CallLinkage callLinkage = CallLinkage.cells.get(16);
        if (callLinkage == null) {
            try {
                callLinkage = CallLinkage.keep(16, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError linkageError) {
                callLinkage = CallLinkage.keep(16, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) callLinkage.get()).getTarget().invokeExact(n, n2);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    private static String decryptSite16(final int n, final long n2) {
        CallLinkage callLinkage = CallLinkage.cells.get(17);
        if (callLinkage == null) {
            try {
                callLinkage = CallLinkage.keep(17, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError linkageError) {
                callLinkage = CallLinkage.keep(17, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) callLinkage.get()).getTarget().invokeExact(n, n2);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    private static String decryptSite17(final int n, final long n2) {
        // Cells 18 to 22 belong to the default language lines, decryptSite17 through
        // decryptSite21.
        CallLinkage callLinkage = CallLinkage.cells.get(18);
        if (callLinkage == null) {
            try {
                callLinkage = CallLinkage.keep(18, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError linkageError) {
                callLinkage = CallLinkage.keep(18, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) callLinkage.get()).getTarget().invokeExact(n, n2);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    private static String decryptSite18(final int n, final long n2) {
        CallLinkage callLinkage = CallLinkage.cells.get(19);
        if (callLinkage == null) {
            try {
                callLinkage = CallLinkage.keep(19, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError linkageError) {
                callLinkage = CallLinkage.keep(19, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) callLinkage.get()).getTarget().invokeExact(n, n2);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    private static String decryptSite19(final int n, final long n2) {
        CallLinkage callLinkage = CallLinkage.cells.get(20);
        if (callLinkage == null) {
            try {
                callLinkage = CallLinkage.keep(20, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError linkageError) {
                callLinkage = CallLinkage.keep(20, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) callLinkage.get()).getTarget().invokeExact(n, n2);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    private static String decryptSite20(final int n, final long n2) {
        CallLinkage callLinkage = CallLinkage.cells.get(21);
        if (callLinkage == null) {
            try {
                callLinkage = CallLinkage.keep(21, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError linkageError) {
                callLinkage = CallLinkage.keep(21, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) callLinkage.get()).getTarget().invokeExact(n, n2);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    private static String decryptSite21(final int n, final long n2) {
        CallLinkage callLinkage = CallLinkage.cells.get(22);
        if (callLinkage == null) {
            try {
                callLinkage = CallLinkage.keep(22, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError linkageError) {
                callLinkage = CallLinkage.keep(22, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) callLinkage.get()).getTarget().invokeExact(n, n2);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    private static String decryptSite22(final int n, final long n2) {
        // Cell 23, the last of the 24 cells, holds the link for the trailing report line.
        CallLinkage callLinkage = CallLinkage.cells.get(23);
        if (callLinkage == null) {
            try {
                callLinkage = CallLinkage.keep(23, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError linkageError) {
                callLinkage = CallLinkage.keep(23, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) callLinkage.get()).getTarget().invokeExact(n, n2);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    /**
     * The cast to the type variable T is unchecked and erased, so a checked throwable leaves
     * without a throws clause; the RuntimeException return type lets callers write throw
     * sneakyThrow(t).
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable t) throws T {
        throw (T)t;
    }

    /**
     * Each cell holds either a linked value or the LinkageError that linking produced, in one
     * fixed array shared by all string sites and the bootstrap handle.
     */
    private static final class CallLinkage
    {
        /**
         * Twenty-four cells, one per string site plus one for the bootstrap handle, allocated in
         * the static block below.
         */
        static final AtomicReferenceArray<CallLinkage> cells;
        final Object value;
        final LinkageError error;
        
        CallLinkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }
        
        static CallLinkage keep(final int n, final Object o, final LinkageError linkageError) {
            // compareAndSet keeps whichever entry was stored first; a thread that loses the race
            // returns the winner's entry, so every caller sees one value per cell.
            CallLinkage.cells.compareAndSet(n, null, new CallLinkage(o, linkageError));
            return CallLinkage.cells.get(n);
        }
        
        /**
         * A stored error is rethrown on every read, so a failed link is never retried.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }
        
        /**
         * Invokes the bootstrap with lookup, name and type, then requires a CallSite result whose
         * target type equals the requested type in array[2].
         */
        static Object site(final MethodHandle methodHandle, final Object... array) {
            try {
                final Object invokeWithArguments = methodHandle.invokeWithArguments(array);
                if (!(invokeWithArguments instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)invokeWithArguments).getTarget().type().equals(array[2])) {
                    throw new WrongMethodTypeException();
                }
                return invokeWithArguments;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        
        /**
         * Requires a bootstrap with at least two parameters and a Lookup first, runs it, and casts
         * the result to the class in array[2] through an identity handle.
         */
        static Object constant(final MethodHandle methodHandle, final Object... array) {
            try {
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)array[2]).invoke(methodHandle.invokeWithArguments(array));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        
        static LinkageError failure(final ReflectiveOperationException ex) {
            // A LinkageError cause is returned as is; otherwise the error type follows the
            // reflective exception, defaulting to IncompatibleClassChangeError.
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError)ex.getCause();
            }
            LinkageError initCause = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
                initCause = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                initCause = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                initCause = new NoSuchFieldError(ex.getMessage());
            }
            // The new error's cause is the original exception's cause when there is one, else the
            // exception itself.
            return (LinkageError)initCause.initCause((ex.getCause() == null) ? ex : ex.getCause());
        }
        
        /**
         * Same unchecked rethrow as sneakyThrow, used by the site methods to pass on target
         * failures.
         */
        static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
            throw (T)t;
        }
        
        static {
            // The length must cover cells 0 through 23; adding a site means growing this array and
            // giving the new method an unused index.
            cells = new AtomicReferenceArray<CallLinkage>(24);
        }
    }
}
