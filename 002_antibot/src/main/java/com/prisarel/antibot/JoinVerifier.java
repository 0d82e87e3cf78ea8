/*
 * Handles a player's join, input, action and quit events for the anti-bot checks, and keeps its
 * message texts encrypted until they are first needed. onJoin creates a ConnectionGuard for the
 * player. When the server platform code matches, it installs the guard's pipeline on the player's
 * Netty channel and sends a login packet through the scheduler. It then schedules delayed notices
 * for players holding a permission. onAction and onInput pass events to the guard only while it is
 * unverified, and onQuit drops the guard and, when it has an entity id, reports its counters in a
 * finalize packet. Static state, filled before any instance exists, supplies table slots, flags,
 * delays and key material to the decryptSite methods, which link a call site once each through
 * CallSiteLinkage.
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
 * Every field except plugin is static, so all instances share the string tables, flags and linked
 * call sites; plugin is the only per-instance state.
 */
public class JoinVerifier implements JoinVerificationListener {

    private static int maxInputLength;
    private static int hintIndex7;
    private static int fourthSessionCount;
    private static long hintMask9;
    private static int firstSessionCount;
    private static int thirdSessionCount;
    private static long stringKeySeed;
    private static int secondSessionCount;
    private static long kickMessageMask;
    private static long permissionKey;
    private static long hintKey8;
    private static long hintMask21;
    private static long hintKey18;
    private static long hintMask11;
    private static long hintMask10;
    private static int hintIndex14;
    private static int hintIndex6;
    private static int hintIndexMask13;
    private static long hintKey11;
    private static int hintIndex3;
    private static long hintKey3;
    private static long hintMask1;
    private static long hintKey2;
    private static int hintIndex5;
    private static int challengeTaskFlag;
    private static long hintKey1;
    private static int hintIndex2;
    private static int hintIndex19;
    private static long hintMask16;
    private static int announcedFlag;
    private static int hintIndex8;
    private static long authNoticeDelay;
    private static long hintMask8;
    private static long hintKey16;
    private static int hintIndex16;
    private static int hintIndex11;
    private static int kickMessageIndex;
    private static long hintMask14;
    private static int decodedCount;
    /**
     * Integer.reverse moves the lone sign bit of MIN_VALUE to bit 0, giving 1; onJoin compares the
     * platform code against this and secondaryState.
     */
    private static int primaryState = Integer.reverse(Integer.MIN_VALUE);
    private static long hintKey19;
    private static long hintKey14;
    private static long hintKey10;
    private static long hintMask7;
    private static long hintKey13;
    private static long hintKey5;
    /**
     * Plaintext cache indexed like encodedStrings; a null slot means that text has not been
     * decrypted yet.
     */
    private static String[] decodedStrings;
    /**
     * Source of the guard manager, tracker, scheduler bridge, injector and settings used by every
     * event handler.
     */
    private final AntiBotPlugin plugin;
    private static int hintIndexMask4;
    private static int encodedCount;
    private static int hintIndex4;
    private static long hintKey15;
    private static long permissionMask;
    private static int markedFlag;
    private static long hintKey21;
    private static long hintKey20;
    private static int hintIndex12;
    private static int hintIndex18;
    private static int hintIndex1;
    private static int permissionIndex;
    private static long hintKey9;
    private static long kickMessageKey;
    private static int disabledMode;
    /**
     * Base64 ciphertexts written by initStrings; a() reads a slot only when its plaintext is not
     * cached.
     */
    private static String[] encodedStrings;
    private static long hintMask20;
    private static long hintMask15;
    private static int hintIndex20;
    private static long hintKey17;
    private static long hintKey7;
    private static int hintIndex13;
    private static int hintIndex17;
    private static long hintKey6;
    private static int hintIndex9;
    private static long challengeNoticeDelay;
    private static int hintIndex10;
    private static long hintKey4;
    /**
     * x >>> n | x << -n rotates x right by n mod 32 bits; 202 mod 32 = 10, and 2048 rotated right
     * by 10 is 2.
     */
    private static int secondaryState = 2048 >>> 202 | 2048 << ~202 + 1;
    private static int entryFlag;
    private static int authTaskFlag;
    private static long hintMask6;
    private static int hintIndex21;
    /**
     * Rotates -1021 (0xFFFFFC03) right by 106 mod 32 = 10 bits: 0x003FFFFF from the right shift
     * ORed with 0x00C00000 from the wrapped low bits gives 0x00FFFFFF, 16777215; & ~0 keeps every
     * bit.
     */
    private static int loginIdBound = (-1021 >>> 106 | -1021 << -106) & ~0;
    private static long hintMask3;
    private static int hintIndex15;
    private static long hintKey12;

    static {
        // Zero stays zero under any rotation, so the kick text is slot 0 of the string table.
        kickMessageIndex = 0 >>> 212 | 0 << ~212 + 1;
        kickMessageKey = Long.reverse(-1512079635885400656L);
        kickMessageMask = Long.reverse(8502796096475496448L);
        // Reversing MIN_VALUE gives 1, so markedFlag, permissionIndex and challengeTaskFlag are 1;
        // the flags are read with != 0 and so count as true.
        markedFlag = Integer.reverse(Integer.MIN_VALUE);
        permissionIndex = Integer.reverse(Integer.MIN_VALUE);
        permissionKey = Long.reverse(-1512079635885400656L);
        permissionMask = Long.reverse(8502796096475496448L);
        challengeTaskFlag = Integer.reverse(Integer.MIN_VALUE);
        // The constant has only bits 63 and 61 set; reversing moves them to bits 0 and 2, so the
        // challenge notice delay is 5 seconds, and authNoticeDelay below gets the same 5.
        challengeNoticeDelay = Long.reverse(-6917529027641081856L);
        // 2^28 rotated right by 124 mod 32 = 28 bits is 1, and the left part 2^28 << 4 overflows
        // to 0, so the auth task flag reads true.
        authTaskFlag = 268435456 >>> 124 | 268435456 << -124;
        authNoticeDelay = Long.reverse(-6917529027641081856L);
        // 2048 rotated right by 235 mod 32 = 11 bits is 1; onQuit passes entryFlag != 0, so true,
        // into every FilterEntry.
        entryFlag = (2048 >>> 235 | 2048 << -235) & ~0;
        // All four session counts come out 0, so onQuit builds empty TimedSession arrays.
        firstSessionCount = Integer.reverse(0);
        secondSessionCount = 0 >>> 26 | 0 << ~26 + 1;
        thirdSessionCount = 0 >>> 158 | 0 << -158;
        fourthSessionCount = Integer.reverse(0);
        // 64 rotated right by 62 mod 32 = 30 bits equals 64 << 2 = 256; onInput drops text longer
        // than 256 characters.
        maxInputLength = 64 >>> 62 | 64 << -62;
        // 128 rotated right by 103 mod 32 = 7 bits is 1, so the delayed auth task calls
        // setAnnounced(true).
        announcedFlag = (128 >>> 103 | 128 << -103) & ~0;
        // 18874368 is 2^24 + 2^21; rotating right by 117 mod 32 = 21 bits gives 8 + 1 = 9, with
        // nothing wrapping because the low 21 bits are zero. onJoin skips the hint lines when the
        // settings mode is 9.
        disabledMode = (18874368 >>> 117 | 18874368 << -117) & ~0;
        // The hint indices run from 2 upward: 8192 rotated right by 12 bits is 2, 98304 >>> 15 is
        // 3, and reversing bit 29 of hintIndex3's constant gives bit 2, so 4. Continuing the same
        // way gives consecutive slots 2 through 22 for hintIndex1 to hintIndex21.
        hintIndex1 = (8192 >>> 108 | 8192 << ~108 + 1) & ~0;
        hintKey1 = Long.reverse(-1512079635885400656L);
        hintMask1 = Long.reverse(8502796096475496448L);
        hintIndex2 = 98304 >>> 15 | 98304 << ~15 + 1;
        hintKey2 = Long.reverse(-7132571970843779664L);
        hintIndex3 = Integer.reverse(536870912);
        hintKey3 = Long.reverse(-1512079635885400656L);
        hintMask3 = Long.reverse(8502796096475496448L);
        hintIndex4 = 1310720 >>> 242 | 1310720 << -242;
        // An all-ones value rotates to itself, so hintIndex4 & hintIndexMask4 in onJoin is just
        // hintIndex4 (5); hintIndexMask13 does the same for hintIndex13.
        hintIndexMask4 = (-1 >>> 34 | -1 << -34) & ~0;
        hintKey4 = Long.reverse(-7132571970843779664L);
        hintIndex5 = Integer.reverse(1610612736);
        hintKey5 = Long.reverse(-7132571970843779664L);
        hintIndex6 = Integer.reverse(-536870912);
        hintKey6 = Long.reverse(-1512079635885400656L);
        hintMask6 = Long.reverse(8502796096475496448L);
        hintIndex7 = 2 >>> 158 | 2 << ~158 + 1;
        hintKey7 = Long.reverse(-1512079635885400656L);
        hintMask7 = Long.reverse(8502796096475496448L);
        hintIndex8 = (301989888 >>> 249 | 301989888 << -249) & ~0;
        hintKey8 = Long.reverse(-1512079635885400656L);
        hintMask8 = Long.reverse(8502796096475496448L);
        hintIndex9 = 1073741825 >>> 253 | 1073741825 << ~253 + 1;
        hintKey9 = Long.reverse(-1512079635885400656L);
        hintMask9 = Long.reverse(8502796096475496448L);
        hintIndex10 = Integer.reverse(-805306368);
        hintKey10 = Long.reverse(-1512079635885400656L);
        hintMask10 = Long.reverse(8502796096475496448L);
        hintIndex11 = -2147483647 >>> 157 | -2147483647 << -157;
        hintKey11 = Long.reverse(-1512079635885400656L);
        hintMask11 = Long.reverse(8502796096475496448L);
        hintIndex12 = (-805306368 >>> 252 | -805306368 << -252) & ~0;
        hintKey12 = Long.reverse(-7132571970843779664L);
        hintIndex13 = Integer.reverse(1879048192);
        hintIndexMask13 = Integer.reverse(-1);
        hintKey13 = Long.reverse(-7132571970843779664L);
        hintIndex14 = Integer.reverse(-268435456);
        hintKey14 = Long.reverse(-1512079635885400656L);
        hintMask14 = Long.reverse(8502796096475496448L);
        hintIndex15 = Integer.reverse(134217728);
        hintKey15 = Long.reverse(-1512079635885400656L);
        hintMask15 = Long.reverse(8502796096475496448L);
        hintIndex16 = Integer.reverse(-2013265920);
        hintKey16 = Long.reverse(-1512079635885400656L);
        hintMask16 = Long.reverse(8502796096475496448L);
        hintIndex17 = Integer.reverse(1207959552);
        hintKey17 = Long.reverse(-7132571970843779664L);
        hintIndex18 = Integer.reverse(-939524096);
        hintKey18 = Long.reverse(-7132571970843779664L);
        hintIndex19 = -2147483646 >>> 157 | -2147483646 << ~157 + 1;
        hintKey19 = Long.reverse(-7132571970843779664L);
        hintIndex20 = (-1476395008 >>> 91 | -1476395008 << ~91 + 1) & ~0;
        hintKey20 = Long.reverse(-1512079635885400656L);
        hintMask20 = Long.reverse(8502796096475496448L);
        hintIndex21 = 90112 >>> 108 | 90112 << -108;
        hintKey21 = Long.reverse(-1512079635885400656L);
        hintMask21 = Long.reverse(8502796096475496448L);
        // Reversing 0xE8000000 (bits 31, 30, 29 and 27) gives bits 0, 1, 2 and 4, which is 23, so
        // both tables hold slots 0 through 22.
        decodedCount = Integer.reverse(-402653184);
        encodedCount = Integer.reverse(-402653184);
        // Both arrays must exist before initStrings runs, because it writes into encodedStrings;
        // calling it earlier would throw NullPointerException.
        decodedStrings = new String[decodedCount];
        encodedStrings = new String[encodedCount];
        // A failure here leaves the class uninitialized, so later uses of JoinVerifier fail as
        // well.
        initStrings();
    }

    public JoinVerifier(AntiBotPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public void onAction(BotPlayer player, String text, int value) {
        ConnectionGuard guard = plugin.getGuardManager().getGuard(player);
        if (guard == null) {
            return;
        }
        if (guard.isVerified()) {
            return;
        }
        guard.registerAction();
    }

    @Override
    public void onQuit(BotPlayer player) {
        // The tracker entry is removed before the guard check, so a player is untracked even when
        // no guard exists.
        plugin.getPlayerTracker().remove(player);
        ConnectionGuard guard = plugin.getGuardManager().removeGuard(player);
        if (guard != null) {
            // A guard without an entity id stops here, so no finalize packet is sent for it.
            Integer entityId = guard.getEntityId();
            if (entityId == null) {
                return;
            }
            // Without a scheduler the guard has already been removed, but nothing is reported.
            Scheduler scheduler = plugin.getBridge().getScheduler();
            if (scheduler != null) {
                // The sent and received counters are read once here, so the packet carries a
                // snapshot; the flag argument is true and the four session arrays are empty
                // because of the values set in the static block.
                FilterEntry entry = new FilterEntry(
                    entityId,
                    guard.getName(),
                    guard.getAddress(),
                    entryFlag != 0,
                    guard.getFirstSeen(),
                    guard.getLastSeen(),
                    new TimedSession[firstSessionCount],
                    new TimedSession[secondSessionCount],
                    new TimedSession[thirdSessionCount],
                    new TimedSession[fourthSessionCount],
                    guard.getSentCount().get(),
                    guard.getReceivedCount().get()
                );

                JoinFinalizePacket finalizePacket = new JoinFinalizePacket(entry);
                scheduler.getPacketSender().send(finalizePacket);
            }
        }
    }

    @Override
    public void onJoin(BotPlayer player) {
        // Tracking is optional, but the guard below is created for every joining player.
        if (plugin.isTrackingEnabled()) {
            plugin.getPlayerTracker().add(player);
        }
        String address = player.getAddress();
        // The registry is fetched by address first because createGuard takes it, and the same
        // object is reset and marked further down.
        ProviderRegistry registry = plugin.getGuardManager().getRegistry(address);
        ConnectionGuard guard = plugin.getGuardManager().createGuard(player, registry);
        Channel channel = plugin.getInjector().getChannel(player);
        // A channel without GUARD_KEY gets a guard that skips verification, and the method returns
        // before pipeline install, registry reset and notices.
        if (channel.attr(ConnectionGuardHandler.GUARD_KEY).get() == null) {
            guard.skipVerification();
            return;
        }
        // Only codes 1 (primaryState) and 2 (secondaryState) get the pipeline and login packet;
        // other codes go straight to the registry reset.
        int state = ServerPlatform.CURRENT.getCode();
        if (state == primaryState || state == secondaryState) {
            Scheduler scheduler = plugin.getBridge().getScheduler();
            if (scheduler != null) {
                // The id is drawn once so that the packet and, after a successful send, the guard
                // carry the same value.
                int loginId = ConnectionTracker.nextId(loginIdBound);
                LoginDataPacket loginPacket = new LoginDataPacket(loginId, guard.getName(), guard.getAddress());
                try {
                    // Install runs before the packet is sent, so a failed install never announces
                    // a login.
                    plugin.getPipelineInstaller().install(channel, guard);
                } catch (NoSuchElementException e) {
                    // Kicks with string slot 0; the return that follows skips the login packet,
                    // the registry reset and the notices.
                    player.kick(
                        decryptSite0(kickMessageIndex, kickMessageKey ^ kickMessageMask)
                    );
                    return;
                }
                // setLoginId runs only when the callback reports success, so a failed send leaves
                // the guard without a login id.
                scheduler.getPacketSender().sendWithCallback(loginPacket, success -> {
                    if (success) {
                        guard.setLoginId(loginId);
                    }
                });
            }
        }
        // Reached for every tagged channel, whether or not the platform matched or a scheduler
        // existed; markedFlag is 1, so the registry is marked true.
        registry.reset();
        registry.setMarked(markedFlag != 0);
        ServiceContext context = plugin.getServiceContext();
        // The permission name is string slot 1, since permissionIndex is 1.
        if (player.hasPermission(decryptSite1(permissionIndex, permissionKey ^ permissionMask))) {
            // An active challenge takes precedence: its notice is scheduled and the method returns
            // without announcing the auth challenge.
            if (context.getChallengeInfo().isActive()) {
                // challengeTaskFlag is 1, so getTaskRunner(true) is used and the task runs 5
                // seconds later.
                plugin.getTaskRunner(challengeTaskFlag != 0).runLater(() -> {
                    // The player may have left and the challenge may have ended during the delay,
                    // so both are checked again before sending.
                    if (!player.isOnline()) {
                        return;
                    }
                    ChallengeInfo info = context.getChallengeInfo();
                    if (!info.isActive()) {
                        return;
                    }
                    String name = info.getName();
                    String duration = DurationFormatter.format(context.getRemaining(), MessageTemplates.getLanguage());
                    MessageTemplates.CHALLENGE_ACTIVE
                            .format(name, duration)
                            .forEach(player::sendMessage);
                }, challengeNoticeDelay, TimeUnit.SECONDS);
                return;
            }
            // The challenger is read once and captured by the delayed task together with the
            // challenge returned by getNext.
            AuthChallenge challenger = plugin.getServiceContext().getAuthChallenge();
            // No challenger, or a finished one, means no auth notice at all.
            if (challenger == null || challenger.isFinished()) {
                return;
            }
            AuthChallenge challenge = challenger.getNext();
            if (challenge.isFinished()) {
                return;
            }
            // Runs 5 seconds later on getTaskRunner(true), authTaskFlag being 1.
            plugin.getTaskRunner(authTaskFlag != 0).runLater(() -> {
                if (!player.isOnline()) {
                    return;
                }
                // Runs before any message is sent, so the challenger is marked announced even when
                // the hint lines below are skipped.
                challenger.setAnnounced(announcedFlag != 0);
                String name = challenge.getInfo().getName();
                String startText = DurationFormatter.format(challenge.getStart(), MessageTemplates.getLanguage());
                String endText = DurationFormatter.format(challenge.getEnd(), MessageTemplates.getLanguage());
                String attemptsText = FormatUtils.formatNumber(challenge.getAttempts());
                String codeText = StringCrypt.encode(challenge.getCode());
                MessageTemplates.AUTH_PENDING
                        .format(name, startText, endText, attemptsText, codeText)
                        .forEach(player::sendMessage);
                // With the settings mode at 9 (disabledMode), only the AUTH_PENDING template lines
                // reach the player.
                if (plugin.getSettings().getMode() != disabledMode) {
                    // Each style sends five consecutive string slots: A uses 2 to 6, B 7 to 11, C
                    // 12 to 16, and any other style 17 to 21.
                    switch (MessageTemplates.getStyle()) {
                        case A:
                            player.sendMessage(decryptSite2(hintIndex1, hintKey1 ^ hintMask1));
                            player.sendMessage(decryptSite3(hintIndex2, hintKey2));
                            player.sendMessage(decryptSite4(hintIndex3, hintKey3 ^ hintMask3));
                            player.sendMessage(decryptSite5(hintIndex4 & hintIndexMask4, hintKey4));
                            player.sendMessage(decryptSite6(hintIndex5, hintKey5));
                            break;
                        case B:
                            player.sendMessage(decryptSite7(hintIndex6, hintKey6 ^ hintMask6));
                            player.sendMessage(decryptSite8(hintIndex7, hintKey7 ^ hintMask7));
                            player.sendMessage(decryptSite9(hintIndex8, hintKey8 ^ hintMask8));
                            player.sendMessage(decryptSite10(hintIndex9, hintKey9 ^ hintMask9));
                            player.sendMessage(decryptSite11(hintIndex10, hintKey10 ^ hintMask10));
                            break;
                        case C:
                            player.sendMessage(decryptSite12(hintIndex11, hintKey11 ^ hintMask11));
                            player.sendMessage(decryptSite13(hintIndex12, hintKey12));
                            player.sendMessage(decryptSite14(hintIndex13 & hintIndexMask13, hintKey13));
                            player.sendMessage(decryptSite15(hintIndex14, hintKey14 ^ hintMask14));
                            player.sendMessage(decryptSite16(hintIndex15, hintKey15 ^ hintMask15));
                            break;
                        default:
                            player.sendMessage(decryptSite17(hintIndex16, hintKey16 ^ hintMask16));
                            player.sendMessage(decryptSite18(hintIndex17, hintKey17));
                            player.sendMessage(decryptSite19(hintIndex18, hintKey18));
                            player.sendMessage(decryptSite20(hintIndex19, hintKey19));
                            player.sendMessage(decryptSite21(hintIndex20, hintKey20 ^ hintMask20));
                            break;
                    }
                    // Slot 22 follows whichever style ran, as the closing hint line.
                    player.sendMessage(decryptSite22(hintIndex21, hintKey21 ^ hintMask21));
                }
            }, authNoticeDelay, TimeUnit.SECONDS);
        }
    }

    @Override
    @Nullable
    public ExceptionMessageDecoder onInput(BotPlayer player, String text, boolean flag) {
        // Input is passed to the guard only when a guard exists, it is not yet verified, and the
        // text is non-empty and at most 256 characters.
        ConnectionGuard guard = plugin.getGuardManager().getGuard(player);
        if (guard == null) {
            return null;
        }
        if (guard.isVerified()) {
            return null;
        }
        if (text == null || text.isEmpty()) {
            return null;
        }
        if (text.length() > maxInputLength) {
            return null;
        }
        // Every path returns null, so callers never receive a decoder from this method.
        guard.handleInput(text, flag);
        return null;
    }

    // Links the string call sites to the static decryptor a(int, long).
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        // asType adapts the found handle to the type the call site asked for; a lookup or
        // conversion failure is rethrown as RuntimeException with the site's name and type in its
        // message.
        try {
            return new MutableCallSite(lookup.findStatic(JoinVerifier.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(MethodTypeDecoder.unfold("", (byte) 51, 70),
                            JoinVerifier.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(StringDecoderB2.unfold("", (byte) 51, 70) + name
                    + CommandTextDecoder.unshift("", (byte) 51, 67) + type.toString(), e);
        }
    }

    // Decrypts the string at the given index once and caches the result.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's key is mixed with two fixed constants before any byte of it is used.
        long mixedKey = key ^ 0x6eL ^ 0x970a98258b282968L;
        // Decryption happens only on the first request for a slot; later calls return the cached
        // text and ignore the key they were given.
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                // A failure to obtain the cipher or key factory becomes a RuntimeException that
                // carries no cause.
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringDecoder04.unpack("", (byte) 74, 68));
            }
            // Splits the 64-bit key big-endian: byte i holds bits 63-8i down to 56-8i, so
            // 0x0102030405060708 yields bytes 01 through 08.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (mixedKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (mixedKey << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE, and the IV is eight zero bytes; DESKeySpec reads the
            // first eight bytes of keyBytes.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the slot's ciphertext, decrypts it, and caches the UTF-8 text before
            // returning it.
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])),
                    StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }

    /**
     * The cast to T is erased, so any throwable, checked ones included, leaves unchanged and
     * undeclared; the RuntimeException return type lets callers write throw rethrow(x).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static void initStrings() {
        try {
            stringKeySeed = 989471922800566487L;
            long key = stringKeySeed ^ 0x970a98258b282968L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int passes = 1;
            for (int pass = 0; pass < passes; pass++) {
                switch (pass) {
                    case 0:
                        // Pass 0 fills slots 0 through 22, matching the 23 slots allocated in the
                        // static block.
                        encodedStrings[0] = StringDecoderK.unwrap("", (byte) 13, 69);
                        encodedStrings[1] = BaseDecryptorC.unscramble("", (byte) 13, 66);
                        encodedStrings[2] = StringDecoderH2.unscramble("", (byte) 13, 66);
                        encodedStrings[3] = BlockDecryptor.unwrap("", (byte) 13, 69);
                        encodedStrings[4] = StringDecoderA2.unfold("", (byte) 13, 70);
                        encodedStrings[5] = CipherStringDecoder.unscramble("", (byte) 13, 66);
                        encodedStrings[6] = PayloadStringDecoder.unwrap("", (byte) 13, 69);
                        encodedStrings[7] = StringDecoderD.unfold("", (byte) 13, 70);
                        encodedStrings[8] = BlockDecoder.unpack("", (byte) 13, 68);
                        encodedStrings[9] = CommandTextDecoder.unwrap("", (byte) 13, 69);
                        encodedStrings[10] = BaseDecryptorC.unscramble("", (byte) 13, 66);
                        encodedStrings[11] = BlockDecoder.unscramble("", (byte) 13, 66);
                        encodedStrings[12] = ArrayStringDecoder.unscramble("", (byte) 13, 66);
                        encodedStrings[13] = StringDecoderA3.unwrap("", (byte) 13, 69);
                        encodedStrings[14] = CommandTextDecoder.unfold("", (byte) 13, 70);
                        encodedStrings[15] = HexStringDecoder.unwrap("", (byte) 13, 69);
                        encodedStrings[16] = DescriptorDecoder.unpack("", (byte) 13, 68);
                        encodedStrings[17] = BaseDecryptorC.unfold("", (byte) 13, 70);
                        encodedStrings[18] = KeyStringDecoder.unpack("", (byte) 13, 68);
                        encodedStrings[19] = StringDecoderH2.unwrap("", (byte) 13, 69);
                        encodedStrings[20] = StringDecoderD3.unshift("", (byte) 13, 67);
                        encodedStrings[21] = StringDecoderK.unpack("", (byte) 13, 68);
                        encodedStrings[22] = StringDecoderD.unmask("", (byte) 13, 65);
                        break;
                    case 1:
                        encodedStrings[0] = StringDecoderA2.unwrap("", (byte) 13, 69);
                        encodedStrings[1] = DescriptorDecoder.unscramble("", (byte) 13, 66);
                        encodedStrings[2] = StringDecoder04.unscramble("", (byte) 13, 66);
                        encodedStrings[3] = StringDecoderB2.unmask("", (byte) 13, 65);
                        encodedStrings[4] = StringDecoderA2.unscramble("", (byte) 13, 66);
                        encodedStrings[5] = HostTextDecoder.unpack("", (byte) 13, 68);
                        encodedStrings[6] = StringDecoderF.unscramble("", (byte) 13, 66);
                        encodedStrings[7] = StringDecoderD.unshift("", (byte) 13, 67);
                        encodedStrings[8] = StringDecoderF.unpack("", (byte) 13, 68);
                        encodedStrings[9] = CipherStringDecoder.unwrap("", (byte) 13, 69);
                        encodedStrings[10] = TableStringDecoder.unshift("", (byte) 13, 67);
                        encodedStrings[11] = CipherStringDecoder.unshift("", (byte) 13, 67);
                        encodedStrings[12] = Base64TextDecoder.unpack("", (byte) 13, 68);
                        encodedStrings[13] = LogTextDecoder.unmask("", (byte) 13, 65);
                        encodedStrings[14] = StringDecoderH2.unpack("", (byte) 13, 68);
                        encodedStrings[15] = StringDecoderA2.unpack("", (byte) 13, 68);
                        encodedStrings[16] = StringDecoderK.unscramble("", (byte) 13, 66);
                        encodedStrings[17] = ArrayStringDecoder.unfold("", (byte) 13, 70);
                        encodedStrings[18] = StringDecoderB.unpack("", (byte) 13, 68);
                        encodedStrings[19] = StringDecoderK.unfold("", (byte) 13, 70);
                        encodedStrings[20] = Base64TextDecoder.unwrap("", (byte) 13, 69);
                        encodedStrings[21] = StringDecoder04.unfold("", (byte) 13, 70);
                        encodedStrings[22] = Base64TextDecoder.unshift("", (byte) 13, 67);
                        break;
                    case 2:
                        encodedStrings[0] = StringDecoderK.unfold("", (byte) 13, 70);
                        break;
                    case 4:
                        encodedStrings[0] = StringDecoderD3.unfold("", (byte) 13, 70);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Any failure leaves unwrapped through rethrow; since this runs from the static
            // initializer, the class then fails to initialize.
            throw rethrow(thrown);
        }
    }

    // Each decryptSite method stands for one lazily linked call site of the string decryptor.
    private static String decryptSite0(int index, long key) {
        // decryptSite0 owns cell 0 and the bootstrap handle owns cell 1, so decryptSite1 through
        // decryptSite22 use cells 2 through 23.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                // On first call the bootstrap handle is invoked with this class's lookup and
                // decryptType(); site() rejects anything that is not a CallSite of exactly that
                // type.
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                // A LinkageError is stored in the cell, so later calls rethrow that same error
                // instead of linking again.
                linked = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the target type to be exactly (int, long) to String, which site()
            // checked when linking; errors from the target leave unwrapped through pass.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Reflective failures are turned into LinkageErrors by failure() so that, like LinkageErrors,
     * they are stored in cell 1 and rethrown on later calls.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(1,
                        MethodHandles.lookup().findStatic(JoinVerifier.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(1, null, error);
            }
        }
        // get() rethrows a stored error, so once the lookup fails every decryptSite that still
        // needs linking fails too.
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // Matches bootstrap's signature: lookup, name and requested type in, call site out as
        // Object.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType decryptType() {
        // The (int, long) to String type that linked call sites must have, checked in site() and
        // assumed by invokeExact.
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same linking as decryptSite0, using cell 2; onJoin reads the permission name through it.
     */
    private static String decryptSite1(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 3; first line of style A in onJoin.
     */
    private static String decryptSite2(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 4; second line of style A.
     */
    private static String decryptSite3(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 5; third line of style A.
     */
    private static String decryptSite4(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 6; fourth line of style A.
     */
    private static String decryptSite5(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 7; last line of style A.
     */
    private static String decryptSite6(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(7);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(7, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 8; first line of style B.
     */
    private static String decryptSite7(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(8);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(8, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 9; second line of style B.
     */
    private static String decryptSite8(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(9);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(9, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 10; third line of style B.
     */
    private static String decryptSite9(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(10);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(10, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 11; fourth line of style B.
     */
    private static String decryptSite10(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(11);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(11, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(11, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 12; last line of style B.
     */
    private static String decryptSite11(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(12);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(12, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(12, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 13; first line of style C.
     */
    private static String decryptSite12(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(13);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(13, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(13, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 14; second line of style C.
     */
    private static String decryptSite13(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(14);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(14, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(14, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 15; third line of style C.
     */
    private static String decryptSite14(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(15);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(15, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(15, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 16; fourth line of style C.
     */
    private static String decryptSite15(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(16);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(16, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(16, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 17; last line of style C.
     */
    private static String decryptSite16(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(17);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(17, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(17, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 18; first line for the default style.
     */
    private static String decryptSite17(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(18);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(18, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(18, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 19; second line for the default style.
     */
    private static String decryptSite18(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(19);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(19, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(19, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 20; third line for the default style.
     */
    private static String decryptSite19(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(20);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(20, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(20, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 21; fourth line for the default style.
     */
    private static String decryptSite20(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(21);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(21, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(21, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 22; last line for the default style.
     */
    private static String decryptSite21(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(22);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(22, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(22, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 23; the closing line sent after every style.
     */
    private static String decryptSite22(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(23);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(23, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(23, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Records one linking outcome per cell, either the linked value or the LinkageError raised
     * while producing it; keep never replaces an outcome once stored.
     */
    private static final class CallSiteLinkage {
        /**
         * 24 cells: 0 and 2 through 23 for the decryptSite methods, 1 for the bootstrap handle.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(24);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet keeps the first outcome when threads race; reading the cell back
            // returns the winner, so every caller of a cell gets the same object.
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A stored error is thrown again on each read, so a failed link fails the same way
            // every time.
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                // Arguments are lookup, name and type, in that order, which is why arguments[2] is
                // the requested type.
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    // These two checks throw inside the try, so the catch below wraps them in
                    // BootstrapMethodError.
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
            // A LinkageError cause is returned as is; otherwise the exception type picks the
            // error: IllegalAccessError, NoSuchMethodError, NoSuchFieldError, or
            // IncompatibleClassChangeError for anything else.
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
            // The new error's cause is the original cause when there is one, else the reflective
            // exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // Same erased cast as rethrow: the throwable leaves unchanged and undeclared.
            throw (T) thrown;
        }
    }
}
