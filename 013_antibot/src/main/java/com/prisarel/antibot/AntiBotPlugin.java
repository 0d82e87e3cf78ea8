/*
 * Runs the anti-bot component's startup and teardown and exposes its parts through getters. The
 * constructor builds the connection monitor, traffic handler and listener scheduler. onShutdown
 * then builds the rest in a fixed order and stops early on an offline or blocked bootstrap, a
 * captcha failure, a failed message check or a profile failure. onInit stops or disables whatever
 * exists, and accept hands a plugin to the guard and captcha and resumes the task. Log text comes
 * from decodeSiteN methods, each caching a call site in IndyLinkage; a(int, long) decrypts a
 * Base64 entry of encryptedStrings with a DES key derived from a long and caches the text in
 * decodedStrings.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.api.nAntiBotAPIHolder;
import com.prisarel.antibot.bootstrap.PlatformBootstrap;
import com.prisarel.antibot.captcha.generator.exception.CaptchaGenerationException;

import java.io.File;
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
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Supplies accept(AntiBotPlugin) for TitleCallback. The final instance fields are set at
 * construction. The other reference fields stay null until onShutdown reaches the step that
 * assigns them, so every consumer has to expect null after an early return.
 */
public class AntiBotPlugin
extends BotGuardProxy
implements TitleCallback {

    /**
     * Created in onShutdown only after the captcha exists; accept resumes it and onInit stops it,
     * both behind a null check because an early return leaves it unset.
     */
    private BotShieldConnector task;
    /**
     * Given to the constructor; onShutdown asks it whether to continue (isOnline, isBlocked), for
     * the protocol data (getSettings2) and for the profile, and calls its shutdown once the
     * listeners have started.
     */
    private final PlatformBootstrap bootstrap;
    /**
     * Built from settings, session, the connection filter, task, captcha and protocol data, so it
     * can only be created after all of those exist; accept forwards to it when it is set.
     */
    private AntiBotGuard manager;
    /**
     * Built in the constructor over the monitor's buffer, which is why settings has to be created
     * before it.
     */
    private final TrafficCountingHandler store;
    /**
     * Created first in the constructor and shared with the traffic handler, the connection filter
     * and the guard.
     */
    private final ConnectionMonitor settings;
    /**
     * Stays null if CompoundTag construction throws CaptchaGenerationException; on that path
     * onShutdown returns before the task, guard, handler and cache are built.
     */
    private CompoundTag captcha;
    /**
     * Wall-clock epoch milliseconds taken by the field initializer, which runs before the
     * constructor body; getLoader returns it unchanged.
     */
    private final long startTime = System.currentTimeMillis();
    /**
     * Started near the end of a full onShutdown and stopped first in onInit; onInit calls stop
     * with no check, even when startup returned before start was called.
     */
    private final AntiBotScheduler listeners;
    /**
     * Holds the ConnectionFilter; inside onShutdown a local named scheduler of type SchedulerApi
     * shadows it, so only this.scheduler reaches this field there.
     */
    private ConnectionFilter scheduler;
    /**
     * Assigned from bootstrap.getProfile(); if that call throws, it stays null and onInit skips
     * the start call on it.
     */
    private ChannelInjector registry;
    /**
     * Built from getScheduler(), not from the local or the field that are named scheduler.
     */
    private ConnectionSet cache;
    /**
     * Set as the final step of a full onShutdown and false after any early return; newHandlerArray
     * reads it.
     */
    private boolean dataFileExists;
    /**
     * A PluginConnectionListener wrapping this plugin, created alongside the task and guard and
     * returned by getHandler.
     */
    private ConnectionListener handler;
    /**
     * Shared by the connection filter, captcha, task and guard, so onShutdown creates it before
     * any of them.
     */
    private TaskScheduler2Session session;

    // decoded strings, filled lazily by a(int, long)
    private static String[] decodedStrings;
    // base64 ciphertexts of the strings
    private static String[] encryptedStrings;
    /**
     * Written by isBlocked, which XORs it with the same constant that a applies as its second step
     * before building eight key bytes from the result.
     */
    private static long stringKeySeed;

    /**
     * Integer.reverse of 0 is 0; decodeSite0 receives index0 & mask0.
     */
    private static int index0 = Integer.reverse(0);
    /**
     * Every maskN field is set in the static block by rotating or bit-reversing -1, and both leave
     * -1, so index & maskN passes the index through unchanged.
     */
    private static int mask0;
    /**
     * Each keyN holds Long.reverse of one of two literals; a site with a matching keyMaskN
     * receives keyN ^ keyMaskN, and a site without one receives keyN alone.
     */
    private static long key0;
    private static int index1;
    private static int mask1;
    private static long key1;
    private static int index2;
    private static long key2;
    /**
     * Every keyMaskN holds Long.reverse of the same literal, so all sites pairing the same key
     * literal with a mask receive the same long.
     */
    private static long keyMask2;
    private static int index3;
    private static int mask3;
    private static long key3;
    private static int index4;
    private static long key4;
    private static long keyMask4;
    private static int index5;
    private static long key5;
    private static long keyMask5;
    private static int index6;
    private static int mask6;
    private static long key6;
    private static int index7;
    private static int mask7;
    private static long key7;
    private static int index8;
    private static int mask8;
    private static long key8;
    private static int index9;
    private static long key9;
    private static int index10;
    private static long key10;
    private static int index11;
    private static int mask11;
    private static long key11;
    private static int index12;
    private static long key12;
    private static int index13;
    private static long key13;
    private static int index14;
    private static long key14;
    private static long keyMask14;
    private static int index15;
    private static long key15;
    private static long keyMask15;
    private static int index16;
    private static int mask16;
    private static long key16;
    private static int index17;
    private static int mask17;
    private static long key17;
    /**
     * Milliseconds onShutdown sleeps after printing the suspicious-verifier warnings.
     */
    private static long warningDelay;
    /**
     * Rotating 0 by any distance gives 0, so the CommandAlias array passed to registerCommands has
     * length zero.
     */
    private static int commandAliasCount;
    private static int index18;
    private static long key18;
    private static long keyMask18;
    private static int index19;
    private static long key19;
    private static long keyMask19;
    private static int index20;
    private static int mask20;
    private static long key20;
    private static int index21;
    private static long key21;
    private static int index22;
    private static long key22;
    private static int index23;
    private static int mask23;
    private static long key23;
    private static int index24;
    private static int mask24;
    private static long key24;
    private static int index25;
    private static int mask25;
    private static long key25;
    private static int index26;
    private static long key26;
    private static long keyMask26;
    private static int index27;
    private static long key27;
    private static long keyMask27;
    private static int index28;
    private static long key28;
    private static long keyMask28;
    private static int index29;
    private static long key29;
    private static long keyMask29;
    private static int index30;
    private static int mask30;
    private static long key30;
    private static int index31;
    private static long key31;
    private static long keyMask31;
    private static int index32;
    private static long key32;
    private static long keyMask32;
    private static int index33;
    private static long key33;
    private static long keyMask33;
    private static int index34;
    private static long key34;
    private static long keyMask34;
    private static int index35;
    private static long key35;
    private static long keyMask35;
    private static int index36;
    private static long key36;
    private static int index37;
    private static long key37;
    private static long keyMask37;
    private static int index38;
    private static long key38;
    private static long keyMask38;
    private static int index39;
    private static long key39;
    private static int index40;
    private static long key40;
    private static int index41;
    private static long key41;
    private static long keyMask41;
    private static int index42;
    private static long key42;
    private static long keyMask42;
    private static int index43;
    private static long key43;
    private static long keyMask43;
    private static int index44;
    private static long key44;
    private static long keyMask44;
    private static int index45;
    private static long key45;
    private static long keyMask45;
    private static int index46;
    private static long key46;
    private static int index47;
    private static long key47;
    private static long keyMask47;
    private static int index48;
    private static int mask48;
    private static long key48;
    private static int index49;
    private static long key49;
    private static long keyMask49;
    private static int index50;
    private static int mask50;
    private static long key50;
    private static int index51;
    private static int mask51;
    private static long key51;
    /**
     * Milliseconds onShutdown sleeps after the captcha error lines, before deciding whether to
     * reload.
     */
    private static long captchaFailureDelay;
    /**
     * Only compared with zero: it is a rotation of a nonzero value, which is never zero, so
     * MessageTemplates.validate receives true.
     */
    private static int validateFlag;
    private static int index52;
    private static long key52;
    private static int index53;
    private static long key53;
    private static long keyMask53;
    private static int index54;
    private static long key54;
    private static long keyMask54;
    private static int index55;
    private static long key55;
    /**
     * Milliseconds onShutdown sleeps after logging a profile failure, before returning.
     */
    private static long profileFailureDelay;
    private static int index56;
    private static long key56;
    private static long keyMask56;
    /**
     * Length of decodedStrings; every index that reaches a must be below it, or the null check
     * throws ArrayIndexOutOfBoundsException.
     */
    private static int decodedCount;
    /**
     * Length of encryptedStrings; it must be at least 57 because isBlocked writes slots 0 to 56,
     * and it must cover every index a reads.
     */
    private static int encryptedCount;

    // opaque constants passed to the string call sites
    static {
        // The form x >>> n | x << -n, also written with ~n + 1, which equals -n in two's
        // complement, rotates x right by n mod 32, and & ~0 keeps every bit. Rotating -1 gives -1,
        // so mask0 is all ones.
        mask0 = (-1 >>> 221 | -1 << ~221 + 1) & ~0;
        key0 = Long.reverse(5827578787045805617L);
        index1 = (8388608 >>> 87 | 8388608 << -87) & ~0;
        mask1 = (-1 >>> 103 | -1 << -103) & ~0;
        key1 = Long.reverse(5827578787045805617L);
        // Integer.reverse and Long.reverse only reorder bits, so each field here is fixed when the
        // class loads and nothing later in this class assigns it again.
        index2 = Integer.reverse(1073741824);
        key2 = Long.reverse(-6422212199401943503L);
        keyMask2 = Long.reverse(-720575940379279360L);
        index3 = (1572864 >>> 147 | 1572864 << -147) & ~0;
        mask3 = (-1 >>> 224 | -1 << -224) & ~0;
        key3 = Long.reverse(5827578787045805617L);
        index4 = Integer.reverse(536870912);
        key4 = Long.reverse(-6422212199401943503L);
        keyMask4 = Long.reverse(-720575940379279360L);
        index5 = Integer.reverse(-1610612736);
        key5 = Long.reverse(-6422212199401943503L);
        keyMask5 = Long.reverse(-720575940379279360L);
        index6 = Integer.reverse(1610612736);
        mask6 = Integer.reverse(-1);
        key6 = Long.reverse(5827578787045805617L);
        index7 = 469762048 >>> 58 | 469762048 << ~58 + 1;
        mask7 = Integer.reverse(-1);
        key7 = Long.reverse(5827578787045805617L);
        index8 = 8192 >>> 74 | 8192 << ~74 + 1;
        mask8 = -1 >>> 92 | -1 << ~92 + 1;
        key8 = Long.reverse(5827578787045805617L);
        index9 = (9 >>> 224 | 9 << ~224 + 1) & ~0;
        key9 = Long.reverse(5827578787045805617L);
        index10 = (2560 >>> 40 | 2560 << ~40 + 1) & ~0;
        key10 = Long.reverse(5827578787045805617L);
        index11 = Integer.reverse(-805306368);
        mask11 = Integer.reverse(-1);
        key11 = Long.reverse(5827578787045805617L);
        index12 = Integer.reverse(805306368);
        key12 = Long.reverse(5827578787045805617L);
        index13 = (27262976 >>> 149 | 27262976 << ~149 + 1) & ~0;
        key13 = Long.reverse(5827578787045805617L);
        index14 = Integer.reverse(1879048192);
        key14 = Long.reverse(-6422212199401943503L);
        keyMask14 = Long.reverse(-720575940379279360L);
        index15 = (3932160 >>> 242 | 3932160 << -242) & ~0;
        key15 = Long.reverse(-6422212199401943503L);
        keyMask15 = Long.reverse(-720575940379279360L);
        index16 = Integer.reverse(134217728);
        mask16 = Integer.reverse(-1);
        key16 = Long.reverse(5827578787045805617L);
        index17 = (8704 >>> 73 | 8704 << -73) & ~0;
        mask17 = Integer.reverse(-1);
        key17 = Long.reverse(5827578787045805617L);
        warningDelay = Long.reverse(1281274093986906112L);
        // Rotating 0 keeps it 0, which makes the alias array in onShutdown empty.
        commandAliasCount = 0 >>> 78 | 0 << ~78 + 1;
        index18 = 18432 >>> 106 | 18432 << ~106 + 1;
        key18 = Long.reverse(-6422212199401943503L);
        keyMask18 = Long.reverse(-720575940379279360L);
        index19 = 805306369 >>> 156 | 805306369 << ~156 + 1;
        key19 = Long.reverse(-6422212199401943503L);
        keyMask19 = Long.reverse(-720575940379279360L);
        index20 = Integer.reverse(671088640);
        mask20 = -1 >>> 18 | -1 << -18;
        key20 = Long.reverse(5827578787045805617L);
        index21 = (336 >>> 36 | 336 << ~36 + 1) & ~0;
        key21 = Long.reverse(5827578787045805617L);
        index22 = (5632 >>> 232 | 5632 << -232) & ~0;
        key22 = Long.reverse(5827578787045805617L);
        index23 = 376832 >>> 14 | 376832 << ~14 + 1;
        mask23 = Integer.reverse(-1);
        key23 = Long.reverse(5827578787045805617L);
        index24 = Integer.reverse(402653184);
        mask24 = (-1 >>> 67 | -1 << ~67 + 1) & ~0;
        key24 = Long.reverse(5827578787045805617L);
        index25 = Integer.reverse(-1744830464);
        mask25 = -1 >>> 252 | -1 << -252;
        key25 = Long.reverse(5827578787045805617L);
        index26 = Integer.reverse(1476395008);
        key26 = Long.reverse(-6422212199401943503L);
        keyMask26 = Long.reverse(-720575940379279360L);
        index27 = Integer.reverse(-671088640);
        key27 = Long.reverse(-6422212199401943503L);
        keyMask27 = Long.reverse(-720575940379279360L);
        index28 = Integer.reverse(939524096);
        key28 = Long.reverse(-6422212199401943503L);
        keyMask28 = Long.reverse(-720575940379279360L);
        index29 = Integer.reverse(-1207959552);
        key29 = Long.reverse(-6422212199401943503L);
        keyMask29 = Long.reverse(-720575940379279360L);
        index30 = 245760 >>> 205 | 245760 << ~205 + 1;
        mask30 = Integer.reverse(-1);
        key30 = Long.reverse(5827578787045805617L);
        index31 = Integer.reverse(-134217728);
        key31 = Long.reverse(-6422212199401943503L);
        keyMask31 = Long.reverse(-720575940379279360L);
        index32 = Integer.reverse(67108864);
        key32 = Long.reverse(-6422212199401943503L);
        keyMask32 = Long.reverse(-720575940379279360L);
        index33 = Integer.reverse(-2080374784);
        key33 = Long.reverse(-6422212199401943503L);
        keyMask33 = Long.reverse(-720575940379279360L);
        index34 = 1073741828 >>> 61 | 1073741828 << ~61 + 1;
        key34 = Long.reverse(-6422212199401943503L);
        keyMask34 = Long.reverse(-720575940379279360L);
        index35 = Integer.reverse(-1006632960);
        key35 = Long.reverse(-6422212199401943503L);
        keyMask35 = Long.reverse(-720575940379279360L);
        index36 = (147456 >>> 172 | 147456 << ~172 + 1) & ~0;
        key36 = Long.reverse(5827578787045805617L);
        index37 = Integer.reverse(-1543503872);
        key37 = Long.reverse(-6422212199401943503L);
        keyMask37 = Long.reverse(-720575940379279360L);
        index39 = 2490368 >>> 80 | 2490368 << ~80 + 1;
        key39 = Long.reverse(5827578787045805617L);
        index40 = (1248 >>> 5 | 1248 << ~5 + 1) & ~0;
        key40 = Long.reverse(5827578787045805617L);
        index38 = Integer.reverse(335544320);
        key38 = Long.reverse(-6422212199401943503L);
        keyMask38 = Long.reverse(-720575940379279360L);
        index41 = (10496 >>> 8 | 10496 << ~8 + 1) & ~0;
        key41 = Long.reverse(-6422212199401943503L);
        keyMask41 = Long.reverse(-720575940379279360L);
        index42 = 88080384 >>> 181 | 88080384 << -181;
        key42 = Long.reverse(-6422212199401943503L);
        keyMask42 = Long.reverse(-720575940379279360L);
        index43 = 1476395009 >>> 123 | 1476395009 << -123;
        key43 = Long.reverse(-6422212199401943503L);
        keyMask43 = Long.reverse(-720575940379279360L);
        index44 = Integer.reverse(872415232);
        key44 = Long.reverse(-6422212199401943503L);
        keyMask44 = Long.reverse(-720575940379279360L);
        index45 = Integer.reverse(-1275068416);
        key45 = Long.reverse(-6422212199401943503L);
        keyMask45 = Long.reverse(-720575940379279360L);
        index46 = 96468992 >>> 181 | 96468992 << -181;
        key46 = Long.reverse(5827578787045805617L);
        index47 = Integer.reverse(-201326592);
        key47 = Long.reverse(-6422212199401943503L);
        keyMask47 = Long.reverse(-720575940379279360L);
        index48 = Integer.reverse(201326592);
        mask48 = Integer.reverse(-1);
        key48 = Long.reverse(5827578787045805617L);
        index49 = (12544 >>> 232 | 12544 << ~232 + 1) & ~0;
        key49 = Long.reverse(-6422212199401943503L);
        keyMask49 = Long.reverse(-720575940379279360L);
        index50 = Integer.reverse(1275068416);
        mask50 = Integer.reverse(-1);
        key50 = Long.reverse(5827578787045805617L);
        index51 = 104448 >>> 171 | 104448 << -171;
        mask51 = Integer.reverse(-1);
        key51 = Long.reverse(5827578787045805617L);
        captchaFailureDelay = Long.reverse(913667774402789376L);
        // A rotation keeps the single set bit of 8192, so the value is nonzero and validate
        // receives true.
        validateFlag = (8192 >>> 109 | 8192 << ~109 + 1) & ~0;
        index52 = 1073741827 >>> 92 | 1073741827 << ~92 + 1;
        key52 = Long.reverse(5827578787045805617L);
        index53 = Integer.reverse(-1409286144);
        key53 = Long.reverse(-6422212199401943503L);
        keyMask53 = Long.reverse(-720575940379279360L);
        index54 = (-2147483635 >>> 94 | -2147483635 << ~94 + 1) & ~0;
        key54 = Long.reverse(-6422212199401943503L);
        keyMask54 = Long.reverse(-720575940379279360L);
        index55 = Integer.reverse(-335544320);
        key55 = Long.reverse(5827578787045805617L);
        profileFailureDelay = Long.reverse(1827335548805578752L);
        index56 = Integer.reverse(469762048);
        key56 = Long.reverse(-6422212199401943503L);
        keyMask56 = Long.reverse(-720575940379279360L);
        // Both lengths are computed here, ahead of the allocations below that use them.
        decodedCount = 58368 >>> 106 | 58368 << ~106 + 1;
        encryptedCount = (239075328 >>> 150 | 239075328 << ~150 + 1) & ~0;
        // The arrays must be allocated before isBlocked, which writes into encryptedStrings. a
        // only runs later through the decode sites, so decodedStrings also exists before its first
        // use.
        decodedStrings = new String[decodedCount];
        encryptedStrings = new String[encryptedCount];
        // Called last so both arrays exist. A failure inside is rethrown unchanged, and since it
        // escapes the static initializer, a non-Error failure surfaces as
        // ExceptionInInitializerError and this class becomes unusable.
        isBlocked();
    }

    /**
     * Performs startup, whatever its name. Each stage either completes or logs and returns, and
     * later stages take objects built by earlier ones, so the order below must be kept when moving
     * steps.
     */
    @Override
    public void onShutdown() {
        try {
            // Registered before any check, so the API bridge is in place even when a later check
            // returns early.
            nAntiBotAPIHolder.init(new EventApiBridge(this));

            // Read once; the banner line built with decodeSite7 ends with decodeSite8 text plus
            // the mode when the mode is not DEFAULT, and with decodeSite9 text otherwise.
            LoadMode loadMode = this.getStorage().getStorage().getMessages();
            // Decoded once and prepended to the next seven lines; the decodeSite10 line is logged
            // without it.
            String prefix = decodeSite0(index0 & mask0, key0);
            Logger2.info(prefix + decodeSite1(index1 & mask1, key1));
            Logger2.info(prefix + decodeSite2(index2, key2 ^ keyMask2));
            Logger2.info(prefix + decodeSite3(index3 & mask3, key3));
            Logger2.info(prefix + decodeSite4(index4, key4 ^ keyMask4));
            Logger2.info(prefix + decodeSite5(index5, key5 ^ keyMask5));
            Logger2.info(prefix + decodeSite6(index6 & mask6, key6));
            // delegate.getVersion() sits between the decoded label and the mode suffix, and the
            // ternary is parenthesised so the whole choice is appended as one string.
            Logger2.info(prefix + decodeSite7(index7 & mask7, key7) + delegate.getVersion()
                    + (loadMode != LoadMode.DEFAULT
                    ? decodeSite8(index8 & mask8, key8) + loadMode : decodeSite9(index9, key9)));
            Logger2.info(decodeSite10(index10, key10));

            // When offline, a RELOADABLE server is reloaded. Either way nothing else is
            // initialized, and every non-final field keeps its default.
            if (!bootstrap.isOnline()) {
                if (getServerInfo().getFormat() == VersionFormat.RELOADABLE) {
                    reload();
                }
                return;
            }

            // A blocked bootstrap returns without the reload that the offline branch does.
            if (bootstrap.isBlocked()) {
                return;
            }

            // Suspicious-verifier warnings only delay startup by warningDelay; initialization
            // carries on after the sleep.
            if (BotVerifier.isSuspicious()) {
                Logger2.warn(decodeSite11(index11 & mask11, key11));
                Logger2.warn(decodeSite12(index12, key12));
                Logger2.warn(decodeSite13(index13, key13) + BotVerifier.getVersion());
                Logger2.warn(decodeSite14(index14, key14 ^ keyMask14));
                Logger2.warn(decodeSite15(index15, key15 ^ keyMask15));
                Logger2.warn(decodeSite16(index16 & mask16, key16) + getServerInfo());
                Logger2.warn(decodeSite17(index17 & mask17, key17));
                // Thread.sleep blocks the calling thread; an InterruptedException reaches the
                // outer catch and is rethrown unchanged.
                Thread.sleep(warningDelay);
            }

            // The event manager's SchedulerApi; it is passed to the filter and captcha and is
            // distinct from the ConnectionFilter field of the same name.
            SchedulerApi scheduler = getEventManager();

            // Commands are registered before any subsystem exists, and the alias array is empty
            // because commandAliasCount is 0.
            delegate.registerCommands(new AntiBotCommand(), new CommandAlias[commandAliasCount]);

            // initialize session
            this.session = new TaskScheduler2Session(scheduler);

            // Needs session, created just above, and settings from the constructor; it becomes
            // this.scheduler, which onInit later disables.
            this.scheduler = new ConnectionFilter(this.getDataFolder(), scheduler, this.settings, this.session);

            // initialize captcha
            PacketEncoder protocolData = this.bootstrap.getSettings2();
            try {
                // Only CaptchaGenerationException is handled here; any other failure escapes to
                // the outer catch and ends startup by propagating.
                this.captcha = new CompoundTag(this, scheduler, session, protocolData);
            } catch (CaptchaGenerationException e) {
                // The stack trace goes to standard error before the decoded error lines are
                // logged.
                e.printStackTrace();
                Logger2.error(decodeSite18(index18, key18 ^ keyMask18));
                Logger2.error(decodeSite19(index19, key19 ^ keyMask19));
                Logger2.error(decodeSite20(index20 & mask20, key20));
                // One line made of four decoded text segments and three system properties, each
                // read with a decoded key and a decoded default, so an unset property prints its
                // default.
                Logger2.error(
                        decodeSite21(index21, key21)
                                + System.getProperty(decodeSite22(index22, key22), decodeSite23(index23 & mask23, key23))
                                + decodeSite24(index24 & mask24, key24)
                                + System.getProperty(decodeSite25(index25 & mask25, key25), decodeSite26(index26, key26 ^ keyMask26))
                                + decodeSite27(index27, key27 ^ keyMask27)
                                + System.getProperty(decodeSite28(index28, key28 ^ keyMask28), decodeSite29(index29, key29 ^ keyMask29))
                                + decodeSite30(index30 & mask30, key30));
                // A decoded label followed by one property value, read with a decoded key and
                // default.
                Logger2.error(decodeSite31(index31, key31 ^ keyMask31)
                        + System.getProperty(decodeSite32(index32, key32 ^ keyMask32), decodeSite33(index33, key33 ^ keyMask33)));
                // Same shape as the previous line; the default here comes from a site that uses
                // key36 without a mask.
                Logger2.error(decodeSite34(index34, key34 ^ keyMask34)
                        + System.getProperty(decodeSite35(index35, key35 ^ keyMask35), decodeSite36(index36, key36)));
                Logger2.error(decodeSite37(index37, key37 ^ keyMask37));
                // Reads one property with a decoded key and default and lowercases it with
                // Locale.ENGLISH so the result does not depend on the default locale. The seven
                // lines below print only when it starts with the decoded prefix.
                if (System.getProperty(decodeSite39(index39, key39), decodeSite40(index40, key40)).toLowerCase(Locale.ENGLISH)
                        .startsWith(decodeSite38(index38, key38 ^ keyMask38))) {
                    Logger2.error(decodeSite41(index41, key41 ^ keyMask41));
                    Logger2.error(decodeSite42(index42, key42 ^ keyMask42));
                    Logger2.error(decodeSite43(index43, key43 ^ keyMask43));
                    Logger2.error(decodeSite44(index44, key44 ^ keyMask44));
                    Logger2.error(decodeSite45(index45, key45 ^ keyMask45));
                    Logger2.error(decodeSite46(index46, key46));
                    Logger2.error(decodeSite47(index47, key47 ^ keyMask47));
                }
                Logger2.error(decodeSite48(index48 & mask48, key48));
                Logger2.error(decodeSite49(index49, key49 ^ keyMask49));
                Logger2.error(decodeSite50(index50 & mask50, key50));
                Logger2.error(decodeSite51(index51 & mask51, key51));
                // Sleeps captchaFailureDelay before the reload check. The return leaves task,
                // guard, handler, cache and registry null and the listeners not started.
                Thread.sleep(captchaFailureDelay);
                if (getServerInfo().getFormat() == VersionFormat.RELOADABLE) {
                    reload();
                }
                return;
            }

            // From here the captcha exists; the task is built before the guard because the guard
            // takes it as an argument.
            this.task = new BotShieldConnector(this, this.session);
            this.handler = new PluginConnectionListener(this);
            // Requires settings, session, the filter, the task, the captcha and protocolData, all
            // assigned above; moving this line earlier would pass nulls.
            this.manager = new AntiBotGuard(this.settings, this.session, this.scheduler, this.task, this.captcha, protocolData);
            // Built from getScheduler(), not from the local SchedulerApi or the filter field.
            this.cache = new ConnectionSet(this.getScheduler());

            // On a failed check, a RELOADABLE server reloads and startup stops, with the task,
            // guard and cache already built but registry unset and the listeners not started.
            if (!MessageTemplates.validate(this, validateFlag != 0)) {
                if (this.getServerInfo().getFormat() == VersionFormat.RELOADABLE) {
                    this.reload();
                }
                return;
            }
            try {
                // Every Throwable, Errors included, is caught here, so a profile failure never
                // reaches the outer catch.
                this.registry = this.bootstrap.getProfile();
            } catch (Throwable e) {
                e.printStackTrace();
                Logger2.error(decodeSite52(index52, key52));
                Logger2.error(decodeSite53(index53, key53 ^ keyMask53));
                Logger2.error(decodeSite54(index54, key54 ^ keyMask54) + this.getServerInfo()
                        + decodeSite55(index55, key55));
                // Unlike the offline and captcha paths, this one sleeps and returns without
                // checking for a reload.
                Thread.sleep(profileFailureDelay);
                return;
            }
            // Reached only after every earlier stage succeeded; onInit later stops these
            // listeners.
            this.listeners.start(this);
            // Called only on the fully successful path, after the listeners have started.
            this.bootstrap.shutdown();
            // The file name is resolved against getDataFolder() and checked once here; a file
            // created or deleted later does not change the stored flag.
            this.dataFileExists = new File(this.getDataFolder(), decodeSite56(index56, key56 ^ keyMask56)).exists();
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    /**
     * Returns the construction timestamp in epoch milliseconds; it has no other effect.
     */
    public long getLoader() {
        return this.startTime;
    }

    /**
     * Only returns the listener scheduler; it changes no state.
     */
    public AntiBotScheduler onRefresh() {
        return this.listeners;
    }

    /**
     * Hands the given plugin to the guard and captcha and resumes the task, skipping any that
     * onShutdown has not created. Each field is copied to a local first so the null check and the
     * call use the same reference.
     */
    @Override
    public void accept(AntiBotPlugin antiBot) {
        AntiBotGuard manager = this.manager;
        if (manager != null) {
            manager.accept(antiBot);
        }
        CompoundTag captcha = this.captcha;
        if (captcha != null) {
            captcha.accept(antiBot);
        }
        BotShieldConnector task = this.task;
        if (task != null) {
            task.resume();
        }
    }

    /**
     * Returns the profile from bootstrap.getProfile(); null until that step of onShutdown
     * succeeds.
     */
    public ChannelInjector getConfigHandlerImpl() {
        return this.registry;
    }

    /**
     * Returns the ConnectionFilter; null if onShutdown returned before building it.
     */
    public ConnectionFilter getCommandManagerImpl() {
        return this.scheduler;
    }

    /**
     * True only when a full onShutdown found its data file; false before startup and after any
     * early return.
     */
    public boolean newHandlerArray() {
        return this.dataFileExists;
    }

    /**
     * Returns the bootstrap given to the constructor; never reassigned.
     */
    public PlatformBootstrap getPort2() {
        return this.bootstrap;
    }

    /**
     * Builds the monitor, then the traffic handler over the monitor's buffer, then the listener
     * scheduler; everything else waits for onShutdown.
     */
    public AntiBotPlugin(PlatformBootstrap bootstrap) {
        this.settings = new ConnectionMonitor();
        // Needs settings already assigned, which is why the monitor is created on the line above.
        this.store = new TrafficCountingHandler(this.settings.getBuffer());

        this.listeners = new AntiBotScheduler();
        this.bootstrap = bootstrap;
    }

    /**
     * Returns the traffic handler built in the constructor; available before onShutdown runs.
     */
    public TrafficCountingHandler getConfig2() {
        return this.store;
    }

    /**
     * Returns the guard; null until onShutdown gets past the captcha stage.
     */
    public AntiBotGuard getSettings2() {
        return this.manager;
    }

    /**
     * Returns the task; null when startup stopped before it was built.
     */
    public BotShieldConnector getTask() {
        return this.task;
    }

    /**
     * Returns the captcha; null if its construction failed or startup stopped earlier.
     */
    public CompoundTag getCaptcha() {
        return this.captcha;
    }

    /**
     * Returns the monitor built in the constructor; never null after construction.
     */
    public ConnectionMonitor getSettings() {
        return this.settings;
    }

    /**
     * Returns the connection set; null until onShutdown builds it after the guard.
     */
    public ConnectionSet getCache() {
        return this.cache;
    }

    /**
     * Returns the connection listener; null until onShutdown gets past the captcha stage.
     */
    public ConnectionListener getHandler() {
        return this.handler;
    }

    /**
     * Returns the session; null until onShutdown passes the bootstrap and verifier checks.
     */
    public TaskScheduler2Session getSessionData() {
        return this.session;
    }

    // bootstrap linking each string call site to a(int, long)
    private static Object d(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(
                    AntiBotPlugin.class,
                    new String(new byte[]{0x61}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(
                            MessageCatalogU.piece("", (byte) 35, 67),
                            AntiBotPlugin.class.getClassLoader()
                    )
                ).asType(type)
            );
        } catch (Exception e) {
            // The original exception is kept as the cause, so the underlying lookup error stays
            // visible in the stack trace.
            throw new RuntimeException(
                    MessageCatalogA.block("", (byte) 35, 66) +
                            name +
                            MessageCatalogA.fragment("", (byte) 35, 70) +
                            type.toString(), e);
        }
    }

    /**
     * Returns the text for encodedIndex, decrypting it only on first use. m is XORed with two
     * constants and its eight bytes become a DES key; the Base64-decoded entry of encryptedStrings
     * is decrypted and read as UTF-8. The result is cached in decodedStrings, so m only matters on
     * that first call.
     */
    private static String a(int encodedIndex, long m) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // XOR is order-free and self-inverse, so these two steps equal a single XOR with both
        // constants combined; isBlocked applies only the second to its seed.
        m ^= 0x6fL;
        m ^= 0x39b3be7bf7bc35a2L;

        // Null marks a slot not yet decrypted. There is no lock, so two threads may both decrypt
        // the same slot and store equal text.
        if (decodedStrings[encodedIndex] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // A missing cipher or key factory is reported as a RuntimeException carrying a
                // catalog message and no cause.
                throw new RuntimeException(MessageCatalogS.piece("", (byte) 94, 67));
            }
            // keyBytes[0] is the top byte, and keyBytes[i] shifts byte i to the top and then down
            // to the low eight bits, giving big-endian order: for m = 0x0102030405060708 the key
            // is {1, 2, 3, 4, 5, 6, 7, 8}.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (m >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (m << i * 8 >>> 56);
            }
            // DESKeySpec reads the eight key bytes and the factory turns them into a SecretKey;
            // the IV has eight bytes, one DES block.
            cipher.init(Cipher.DECRYPT_MODE,
                    keyFactory.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8])
            );

            // The slot is written only after doFinal returns, so a Base64 or decryption failure
            // leaves it null and the next call with this index tries again.
            decodedStrings[encodedIndex] = new String(cipher.doFinal(
                    Base64.getDecoder().decode(encryptedStrings[encodedIndex])),
                    StandardCharsets.UTF_8
            );
        }
        return decodedStrings[encodedIndex];
    }

    /**
     * Fills encryptedStrings with Base64 text returned by catalog classes and derives a DES-keyed
     * cipher from stringKeySeed in the same byte layout a uses. Everything runs inside one try, so
     * the first failure stops the fill and propagates unchanged out of the static initializer.
     */
    private static void isBlocked() {
        try {
            stringKeySeed = -8326612037402756251L;
            long n = stringKeySeed;
            // Only the second of the two constants that a XORs into its key is applied to the seed
            // here.
            n ^= 0x39b3be7bf7bc35a2L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory =
                    SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            // Same big-endian layout as in a: byte i of n, counted from the top, becomes
            // keyBytes[i].
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (n >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (n << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE,
                    keyFactory.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8])
            );
            // The bound 7 - 6 is 1, so the loop runs once with i = 0, and the case 0 branch
            // supplies the 57 entries.
            for (int i = 0; i < 7 - 6; i++) {
                switch (i) {
                    case 0:
                        // The byte argument is 26 in every call in this method, and the last
                        // argument falls between 65 and 70. Slots 0 to 56 are written in order,
                        // one catalog call each.
                        encryptedStrings[0] = StringDecoderTwo.block("", (byte) 26, 66);
                        encryptedStrings[1] = MessageCatalogB.piece("", (byte) 26, 67);
                        encryptedStrings[2] = StringDecoderA.piece("", (byte) 26, 67);
                        encryptedStrings[3] = MessageCatalogU.fragment("", (byte) 26, 70);
                        encryptedStrings[4] = MessageCatalogM.part("", (byte) 26, 68);
                        encryptedStrings[5] = MessageCatalogB.fragment("", (byte) 26, 70);
                        encryptedStrings[6] = StringDecoder09.chunk("", (byte) 26, 65);
                        encryptedStrings[7] = MessageCatalogO.segment("", (byte) 26, 69);
                        encryptedStrings[8] = MessageCatalogQ.part("", (byte) 26, 68);
                        encryptedStrings[9] = MessageCatalogU.part("", (byte) 26, 68);
                        encryptedStrings[10] = MessageCatalogC.part("", (byte) 26, 68);
                        encryptedStrings[11] = MessageCatalogO.part("", (byte) 26, 68);
                        encryptedStrings[12] = DescriptorStringDecoder.segment("", (byte) 26, 69);
                        encryptedStrings[13] = DescriptorStringDecoder.block("", (byte) 26, 66);
                        encryptedStrings[14] = MessageCatalogL.chunk("", (byte) 26, 65);
                        encryptedStrings[15] = StringDecoder08.chunk("", (byte) 26, 65);
                        encryptedStrings[16] = MessageCatalogM.part("", (byte) 26, 68);
                        encryptedStrings[17] = ExceptionMessages.chunk("", (byte) 26, 65);
                        encryptedStrings[18] = StringDecoderEleven.piece("", (byte) 26, 67);
                        encryptedStrings[19] = MessageCatalogS.chunk("", (byte) 26, 65);
                        encryptedStrings[20] = StringDecoderD.fragment("", (byte) 26, 70);
                        encryptedStrings[21] = MessageCatalogG.block("", (byte) 26, 66);
                        encryptedStrings[22] = MessageCatalogL.fragment("", (byte) 26, 70);
                        encryptedStrings[23] = StringDecoder09.fragment("", (byte) 26, 70);
                        encryptedStrings[24] = MessageCatalogE.piece("", (byte) 26, 67);
                        encryptedStrings[25] = StringDecoder08.part("", (byte) 26, 68);
                        encryptedStrings[26] = MessageCatalogL.chunk("", (byte) 26, 65);
                        encryptedStrings[27] = StringDecoderE.fragment("", (byte) 26, 70);
                        encryptedStrings[28] = MessageCatalogT.fragment("", (byte) 26, 70);
                        encryptedStrings[29] = StringDecoderTwo.block("", (byte) 26, 66);
                        encryptedStrings[30] = MessageCatalogO.fragment("", (byte) 26, 70);
                        encryptedStrings[31] = MessageCatalogV.segment("", (byte) 26, 69);
                        encryptedStrings[32] = ErrorMessageDecoder.part("", (byte) 26, 68);
                        encryptedStrings[33] = MessageCatalogV.segment("", (byte) 26, 69);
                        encryptedStrings[34] = MessageCatalogN.chunk("", (byte) 26, 65);
                        encryptedStrings[35] = ErrorMessageDecoder.segment("", (byte) 26, 69);
                        encryptedStrings[36] = StringDecoderE.chunk("", (byte) 26, 65);
                        encryptedStrings[37] = MessageCatalogQ.block("", (byte) 26, 66);
                        encryptedStrings[38] = ErrorMessageDecoder.piece("", (byte) 26, 67);
                        encryptedStrings[39] = MessageCatalogV.block("", (byte) 26, 66);
                        encryptedStrings[40] = ErrorMessageDecoder.part("", (byte) 26, 68);
                        encryptedStrings[41] = StringDecoderEleven.fragment("", (byte) 26, 70);
                        encryptedStrings[42] = MessageCatalogG.piece("", (byte) 26, 67);
                        encryptedStrings[43] = MessageCatalogS.block("", (byte) 26, 66);
                        encryptedStrings[44] = MessageCatalogT.segment("", (byte) 26, 69);
                        encryptedStrings[45] = MessageCatalogL.block("", (byte) 26, 66);
                        encryptedStrings[46] = MessageCatalogP.part("", (byte) 26, 68);
                        encryptedStrings[47] = StringDecoderEleven.segment("", (byte) 26, 69);
                        encryptedStrings[48] = MessageCatalogG.fragment("", (byte) 26, 70);
                        encryptedStrings[49] = MessageCatalogV.part("", (byte) 26, 68);
                        encryptedStrings[50] = DescriptorCatalog.block("", (byte) 26, 66);
                        encryptedStrings[51] = MessageCatalogA.fragment("", (byte) 26, 70);
                        encryptedStrings[52] = ErrorMessageDecoder.chunk("", (byte) 26, 65);
                        encryptedStrings[53] = StringDecoderG.segment("", (byte) 26, 69);
                        encryptedStrings[54] = MessageCatalogO.chunk("", (byte) 26, 65);
                        encryptedStrings[55] = MessageCatalogB.part("", (byte) 26, 68);
                        encryptedStrings[56] = MessageCatalogT.part("", (byte) 26, 68);
                        break;
                    case 1:
                        encryptedStrings[0] = MessageCatalogO.fragment("", (byte) 26, 70);
                        encryptedStrings[1] = MessageCatalogT.piece("", (byte) 26, 67);
                        encryptedStrings[2] = StringDecoder08.block("", (byte) 26, 66);
                        encryptedStrings[3] = MessageCatalogU.part("", (byte) 26, 68);
                        encryptedStrings[4] = StringDecoder08.block("", (byte) 26, 66);
                        encryptedStrings[5] = MessageCatalogL.segment("", (byte) 26, 69);
                        encryptedStrings[6] = MessageCatalogG.fragment("", (byte) 26, 70);
                        encryptedStrings[7] = StringDecoderD.segment("", (byte) 26, 69);
                        encryptedStrings[8] = MessageCatalogT.segment("", (byte) 26, 69);
                        encryptedStrings[9] = DescriptorStringDecoder.piece("", (byte) 26, 67);
                        encryptedStrings[10] = MessageCatalogF.part("", (byte) 26, 68);
                        encryptedStrings[11] = StringDecoderG.chunk("", (byte) 26, 65);
                        encryptedStrings[12] = StringDecoderG.piece("", (byte) 26, 67);
                        encryptedStrings[13] = StringDecoderE.part("", (byte) 26, 68);
                        encryptedStrings[14] = StringDecoderD.chunk("", (byte) 26, 65);
                        encryptedStrings[15] = MessageCatalogP.fragment("", (byte) 26, 70);
                        encryptedStrings[16] = MessageCatalogA.chunk("", (byte) 26, 65);
                        encryptedStrings[17] = MessageCatalogA.fragment("", (byte) 26, 70);
                        encryptedStrings[18] = MessageCatalogL.chunk("", (byte) 26, 65);
                        encryptedStrings[19] = MessageCatalogF.chunk("", (byte) 26, 65);
                        encryptedStrings[20] = StringDecoderTwo.segment("", (byte) 26, 69);
                        encryptedStrings[21] = StringDecoder09.block("", (byte) 26, 66);
                        encryptedStrings[22] = MessageCatalogR.segment("", (byte) 26, 69);
                        encryptedStrings[23] = MessageCatalogR.chunk("", (byte) 26, 65);
                        encryptedStrings[24] = MessageCatalogC.block("", (byte) 26, 66);
                        encryptedStrings[25] = MessageCatalogF.piece("", (byte) 26, 67);
                        encryptedStrings[26] = MessageCatalogG.chunk("", (byte) 26, 65);
                        encryptedStrings[27] = StringDecoderD.chunk("", (byte) 26, 65);
                        encryptedStrings[28] = MessageCatalogG.chunk("", (byte) 26, 65);
                        encryptedStrings[29] = MessageCatalogR.chunk("", (byte) 26, 65);
                        encryptedStrings[30] = MessageCatalogF.part("", (byte) 26, 68);
                        encryptedStrings[31] = MessageCatalogF.fragment("", (byte) 26, 70);
                        encryptedStrings[32] = ErrorMessageDecoder.fragment("", (byte) 26, 70);
                        encryptedStrings[33] = MessageCatalogA.piece("", (byte) 26, 67);
                        encryptedStrings[34] = DescriptorCatalog.block("", (byte) 26, 66);
                        encryptedStrings[35] = ExceptionMessages.block("", (byte) 26, 66);
                        encryptedStrings[36] = MessageCatalogB.chunk("", (byte) 26, 65);
                        encryptedStrings[37] = MessageCatalogJ.block("", (byte) 26, 66);
                        encryptedStrings[38] = MessageCatalogA.part("", (byte) 26, 68);
                        encryptedStrings[39] = MessageCatalogS.fragment("", (byte) 26, 70);
                        encryptedStrings[40] = DescriptorStringDecoder.chunk("", (byte) 26, 65);
                        encryptedStrings[41] = StringDecoder09.piece("", (byte) 26, 67);
                        encryptedStrings[42] = ExceptionMessages.part("", (byte) 26, 68);
                        encryptedStrings[43] = MessageCatalogU.piece("", (byte) 26, 67);
                        encryptedStrings[44] = StringDecoderG.chunk("", (byte) 26, 65);
                        encryptedStrings[45] = MessageCatalogR.piece("", (byte) 26, 67);
                        encryptedStrings[46] = StringDecoder08.piece("", (byte) 26, 67);
                        encryptedStrings[47] = DescriptorStringDecoder.chunk("", (byte) 26, 65);
                        encryptedStrings[48] = MessageCatalogE.piece("", (byte) 26, 67);
                        encryptedStrings[49] = MessageCatalogG.chunk("", (byte) 26, 65);
                        encryptedStrings[50] = StringDecoderG.segment("", (byte) 26, 69);
                        encryptedStrings[51] = StringDecoderA.segment("", (byte) 26, 69);
                        encryptedStrings[52] = StringDecoderEleven.block("", (byte) 26, 66);
                        encryptedStrings[53] = MessageCatalogS.block("", (byte) 26, 66);
                        encryptedStrings[54] = MessageCatalogV.chunk("", (byte) 26, 65);
                        encryptedStrings[55] = StringDecoderEleven.piece("", (byte) 26, 67);
                        encryptedStrings[56] = MessageCatalogM.part("", (byte) 26, 68);
                        break;
                    case 2:
                        encryptedStrings[0] = StringDecoderA.block("", (byte) 26, 66);
                        break;
                    case 4:
                        encryptedStrings[0] = ErrorMessageDecoder.block("", (byte) 26, 66);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    /**
     * Performs teardown, whatever its name: stops the listeners, disables the filter's storage,
     * stops the task and calls start on the profile. The null checks let it run after a startup
     * that returned early or never ran.
     */
    @Override
    public void onInit() {
        // No null check is needed because listeners is final and set by the constructor.
        this.listeners.stop();
        if (this.scheduler != null) {
            this.scheduler.getStorage().disable();
        }
        if (this.task != null) {
            this.task.stop();
        }
        if (this.registry != null) {
            // This step calls start, not stop, on the profile obtained during startup.
            this.registry.start();
        }
    }

    /**
     * The unchecked cast to T is erased, so the original throwable, checked or not, is thrown
     * unchanged. The RuntimeException return type only lets callers write throw rethrow(e); the
     * method never returns normally.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable e) throws T {
        throw (T) e;
    }

    /**
     * Invokes the call site held in cell 0 with (index, key6) through invokeExact, which requires
     * the target type to be exactly (int, long)String. On first use it links the site with
     * bootstrapHandle, this class's lookup and decodeType; a LinkageError is cached in place of
     * the site, so every later call rethrows the same error.
     */
    private static String decodeSite0(int index, long key6) {
        // A filled cell means linking already happened, either successfully or with a cached
        // error; only an empty cell triggers the bootstrap.
        IndyLinkage linkage = IndyLinkage.cells.get(0);
        if (linkage == null) {
            try {
                // keep installs only if the cell is still empty, so concurrent first calls all end
                // up using the first stored linkage.
                linkage = IndyLinkage.keep(0, IndyLinkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linkage = IndyLinkage.keep(0, null, error);
            }
        }
        try {
            // get() rethrows a cached LinkageError before the cast; otherwise the target from the
            // cached CallSite is called.
            return (String) ((CallSite) linkage.get()).getTarget()
                    .invokeExact(index, key6);
        } catch (Throwable throwable) {
            // Exceptions thrown by the target, checked ones included, pass through pass unchanged,
            // with no wrapping.
            throw IndyLinkage.pass(throwable);
        }
    }

    /**
     * Caches in cell 1 a handle to a static method of this class with bootstrapType's signature,
     * the shape d has. Reflective failures are converted by failure into the matching LinkageError
     * and cached too, so a failed lookup is never retried.
     */
    private static MethodHandle bootstrapHandle() {
        IndyLinkage linkage = IndyLinkage.cells
                .get(1);
        if (linkage == null) {
            try {
                linkage = IndyLinkage.keep(1, MethodHandles.lookup().findStatic(
                        AntiBotPlugin.class,
                        "",
                        bootstrapType()
                ), null);
            } catch (ReflectiveOperationException error) {
                // A ReflectiveOperationException is turned into a LinkageError so the cell only
                // ever stores that error type.
                linkage = IndyLinkage.keep(1, null,
                        IndyLinkage.failure(error));
            } catch (LinkageError error) {
                linkage = IndyLinkage.keep(1, null, error);
            }
        }
        // Throws the cached LinkageError when the lookup failed, so every decode site fails the
        // same way on later calls.
        return (MethodHandle) linkage.get();
    }

    /**
     * (Lookup, String, MethodType) to Object, the parameter list a call-site bootstrap receives;
     * IndyLinkage.site passes exactly these three arguments in this order.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class[] {MethodHandles.Lookup.class,
                String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * (int, long) to String, the same shape as a(int, long); every decode site requests it, and
     * site() rejects a CallSite whose target has any other type.
     */
    private static MethodType decodeType() {
        Class<?>[] parameters = new Class[] {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same linking pattern as decodeSite0, cached in cell 2; onShutdown prefixes its text with the
     * decodeSite0 text for the first banner line.
     */
    private static String decodeSite1(int site, long packed) {
        IndyLinkage linkage = IndyLinkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = IndyLinkage.keep(2, IndyLinkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linkage = IndyLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget()
                    .invokeExact(site, packed);
        } catch (Throwable throwable) {
            throw IndyLinkage.pass(throwable);
        }
    }

    /**
     * Cell 3; called with key2 ^ keyMask2, and its text forms the second prefixed banner line.
     */
    private static String decodeSite2(int site, long packed) {
        IndyLinkage linkage = IndyLinkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = IndyLinkage.keep(3, IndyLinkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linkage = IndyLinkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget()
                    .invokeExact(site, packed);
        } catch (Throwable throwable) {
            throw IndyLinkage.pass(throwable);
        }
    }

    /**
     * Cell 4; index3 is masked with mask3, which is all ones and leaves it unchanged; this is the
     * third prefixed banner line.
     */
    private static String decodeSite3(int site, long packed) {
        IndyLinkage linkage = IndyLinkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = IndyLinkage.keep(4, IndyLinkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linkage = IndyLinkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget()
                    .invokeExact(site, packed);
        } catch (Throwable throwable) {
            throw IndyLinkage.pass(throwable);
        }
    }

    /**
     * Cell 5; the fourth prefixed banner line, called with key4 ^ keyMask4.
     */
    private static String decodeSite4(int site, long packed) {
        IndyLinkage linkage = IndyLinkage.cells.get(5);
        if (linkage == null) {
            try {
                linkage = IndyLinkage.keep(5, IndyLinkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linkage = IndyLinkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget()
                    .invokeExact(site, packed);
        } catch (Throwable throwable) {
            throw IndyLinkage.pass(throwable);
        }
    }

    /**
     * Cell 6; the fifth prefixed banner line, using the same key pairing as decodeSite4.
     */
    private static String decodeSite5(int site, long packed) {
        IndyLinkage linkage = IndyLinkage.cells.get(6);
        if (linkage == null) {
            try {
                linkage = IndyLinkage.keep(6, IndyLinkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linkage = IndyLinkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget()
                    .invokeExact(site, packed);
        } catch (Throwable throwable) {
            throw IndyLinkage.pass(throwable);
        }
    }

    /**
     * Cell 7; the sixth prefixed banner line, with a masked index like decodeSite3.
     */
    private static String decodeSite6(int site, long packed) {
        IndyLinkage linkage = IndyLinkage.cells.get(7);
        if (linkage == null) {
            try {
                linkage = IndyLinkage.keep(7, IndyLinkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linkage = IndyLinkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget()
                    .invokeExact(site, packed);
        } catch (Throwable throwable) {
            throw IndyLinkage.pass(throwable);
        }
    }

    /**
     * Cell 8; the label placed before delegate.getVersion() in the banner line that ends with the
     * load-mode suffix.
     */
    private static String decodeSite7(int site, long packed) {
        IndyLinkage linkage = IndyLinkage.cells.get(8);
        if (linkage == null) {
            try {
                linkage = IndyLinkage.keep(8, IndyLinkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linkage = IndyLinkage.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget()
                    .invokeExact(site, packed);
        } catch (Throwable throwable) {
            throw IndyLinkage.pass(throwable);
        }
    }

    /**
     * Cell 9; evaluated only when loadMode is not DEFAULT and followed by the mode itself, so this
     * site links only on that path.
     */
    private static String decodeSite8(int site, long packed) {
        IndyLinkage linkage = IndyLinkage.cells.get(9);
        if (linkage == null) {
            try {
                linkage = IndyLinkage.keep(9, IndyLinkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linkage = IndyLinkage.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget()
                    .invokeExact(site, packed);
        } catch (Throwable throwable) {
            throw IndyLinkage.pass(throwable);
        }
    }

    /**
     * Cell 10; the suffix used when loadMode equals DEFAULT; with any other mode this site is
     * never linked.
     */
    private static String decodeSite9(int site, long packed) {
        IndyLinkage linkage = IndyLinkage.cells.get(10);
        if (linkage == null) {
            try {
                linkage = IndyLinkage.keep(10, IndyLinkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linkage = IndyLinkage.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget()
                    .invokeExact(site, packed);
        } catch (Throwable throwable) {
            throw IndyLinkage.pass(throwable);
        }
    }

    /**
     * Cell 11; the one banner line logged without the decodeSite0 prefix, printed before the
     * online check.
     */
    private static String decodeSite10(int site, long packed) {
        IndyLinkage linkage = IndyLinkage.cells.get(11);
        if (linkage == null) {
            try {
                linkage = IndyLinkage.keep(11, IndyLinkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linkage = IndyLinkage.keep(11, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget()
                    .invokeExact(site, packed);
        } catch (Throwable throwable) {
            throw IndyLinkage.pass(throwable);
        }
    }

    /**
     * Cell 12; the first warning line, reached only when BotVerifier.isSuspicious() returns true.
     */
    private static String decodeSite11(int site, long packed) {
        IndyLinkage linkage = IndyLinkage.cells.get(12);
        if (linkage == null) {
            try {
                linkage = IndyLinkage.keep(12, IndyLinkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linkage = IndyLinkage.keep(12, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget()
                    .invokeExact(site, packed);
        } catch (Throwable throwable) {
            throw IndyLinkage.pass(throwable);
        }
    }

    /**
     * Cell 13; the second warning line of the suspicious-verifier block.
     */
    private static String decodeSite12(int site, long packed) {
        IndyLinkage linkage = IndyLinkage.cells.get(13);
        if (linkage == null) {
            try {
                linkage = IndyLinkage.keep(13, IndyLinkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linkage = IndyLinkage.keep(13, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget()
                    .invokeExact(site, packed);
        } catch (Throwable throwable) {
            throw IndyLinkage.pass(throwable);
        }
    }

    /**
     * Cell 14; a warning label followed by BotVerifier.getVersion().
     */
    private static String decodeSite13(int site, long packed) {
        IndyLinkage linkage = IndyLinkage.cells.get(14);
        if (linkage == null) {
            try {
                linkage = IndyLinkage.keep(14, IndyLinkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linkage = IndyLinkage.keep(14, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget()
                    .invokeExact(site, packed);
        } catch (Throwable throwable) {
            throw IndyLinkage.pass(throwable);
        }
    }

    /**
     * Cell 15; a warning line called with key14 ^ keyMask14.
     */
    private static String decodeSite14(int site, long packed) {
        IndyLinkage linkage = IndyLinkage.cells.get(15);
        if (linkage == null) {
            try {
                linkage = IndyLinkage.keep(15, IndyLinkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linkage = IndyLinkage.keep(15, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget()
                    .invokeExact(site, packed);
        } catch (Throwable throwable) {
            throw IndyLinkage.pass(throwable);
        }
    }

    /**
     * Cell 16; a warning line using the same key pairing as decodeSite14.
     */
    private static String decodeSite15(int site, long packed) {
        IndyLinkage linkage = IndyLinkage.cells.get(16);
        if (linkage == null) {
            try {
                linkage = IndyLinkage.keep(16, IndyLinkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linkage = IndyLinkage.keep(16, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget()
                    .invokeExact(site, packed);
        } catch (Throwable throwable) {
            throw IndyLinkage.pass(throwable);
        }
    }

    /**
     * Cell 17; a warning label followed by the string form of getServerInfo().
     */
    private static String decodeSite16(int site, long packed) {
        IndyLinkage linkage = IndyLinkage.cells.get(17);
        if (linkage == null) {
            try {
                linkage = IndyLinkage.keep(17, IndyLinkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linkage = IndyLinkage.keep(17, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget()
                    .invokeExact(site, packed);
        } catch (Throwable throwable) {
            throw IndyLinkage.pass(throwable);
        }
    }

    /**
     * Cell 18; the last warning line before the warningDelay sleep.
     */
    private static String decodeSite17(int site, long packed) {
        IndyLinkage linkage = IndyLinkage.cells.get(18);
        if (linkage == null) {
            try {
                linkage = IndyLinkage.keep(18, IndyLinkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linkage = IndyLinkage.keep(18, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget()
                    .invokeExact(site, packed);
        } catch (Throwable throwable) {
            throw IndyLinkage.pass(throwable);
        }
    }

    /**
     * Cell 19; the first error line after a CaptchaGenerationException, logged after the stack
     * trace.
     */
    private static String decodeSite18(int site, long packed) {
        IndyLinkage linkage = IndyLinkage.cells.get(19);
        if (linkage == null) {
            try {
                linkage = IndyLinkage.keep(19, IndyLinkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linkage = IndyLinkage.keep(19, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget()
                    .invokeExact(site, packed);
        } catch (Throwable throwable) {
            throw IndyLinkage.pass(throwable);
        }
    }

    /**
     * Cell 20; the second captcha error line.
     */
    private static String decodeSite19(int site, long packed) {
        IndyLinkage linkage = IndyLinkage.cells.get(20);
        if (linkage == null) {
            try {
                linkage = IndyLinkage.keep(20, IndyLinkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linkage = IndyLinkage.keep(20, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget()
                    .invokeExact(site, packed);
        } catch (Throwable throwable) {
            throw IndyLinkage.pass(throwable);
        }
    }

    /**
     * Cell 21; the third captcha error line; mask20 is all ones like the other masks.
     */
    private static String decodeSite20(int site, long packed) {
        IndyLinkage linkage = IndyLinkage.cells.get(21);
        if (linkage == null) {
            try {
                linkage = IndyLinkage.keep(21, IndyLinkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linkage = IndyLinkage.keep(21, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget()
                    .invokeExact(site, packed);
        } catch (Throwable throwable) {
            throw IndyLinkage.pass(throwable);
        }
    }

    /**
     * Cell 22; the opening text of the composite line that interleaves three system properties.
     */
    private static String decodeSite21(int site, long packed) {
        IndyLinkage linkage = IndyLinkage.cells.get(22);
        if (linkage == null) {
            try {
                linkage = IndyLinkage.keep(22, IndyLinkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linkage = IndyLinkage.keep(22, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget()
                    .invokeExact(site, packed);
        } catch (Throwable throwable) {
            throw IndyLinkage.pass(throwable);
        }
    }

    /**
     * Cell 23; its result is used as a system property key and is never logged directly.
     */
    private static String decodeSite22(int site, long packed) {
        IndyLinkage linkage = IndyLinkage.cells.get(23);
        if (linkage == null) {
            try {
                linkage = IndyLinkage.keep(23, IndyLinkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linkage = IndyLinkage.keep(23, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget()
                    .invokeExact(site, packed);
        } catch (Throwable throwable) {
            throw IndyLinkage.pass(throwable);
        }
    }

    /**
     * Cell 24; the default printed when the property named by decodeSite22 is unset.
     */
    private static String decodeSite23(int site, long packed) {
        IndyLinkage linkage = IndyLinkage.cells.get(24);
        if (linkage == null) {
            try {
                linkage = IndyLinkage.keep(24, IndyLinkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linkage = IndyLinkage.keep(24, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget()
                    .invokeExact(site, packed);
        } catch (Throwable throwable) {
            throw IndyLinkage.pass(throwable);
        }
    }

    /**
     * Cell 25; the text between the first and second property values.
     */
    private static String decodeSite24(int site, long packed) {
        IndyLinkage linkage = IndyLinkage.cells.get(25);
        if (linkage == null) {
            try {
                linkage = IndyLinkage.keep(25, IndyLinkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linkage = IndyLinkage.keep(25, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget()
                    .invokeExact(site, packed);
        } catch (Throwable throwable) {
            throw IndyLinkage.pass(throwable);
        }
    }

    /**
     * Cell 26; the key of the second property in the composite line.
     */
    private static String decodeSite25(int site, long packed) {
        IndyLinkage linkage = IndyLinkage.cells.get(26);
        if (linkage == null) {
            try {
                linkage = IndyLinkage.keep(26, IndyLinkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linkage = IndyLinkage.keep(26, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget()
                    .invokeExact(site, packed);
        } catch (Throwable throwable) {
            throw IndyLinkage.pass(throwable);
        }
    }

    /**
     * Cell 27; the default for the decodeSite25 property.
     */
    private static String decodeSite26(int site, long packed) {
        IndyLinkage linkage = IndyLinkage.cells.get(27);
        if (linkage == null) {
            try {
                linkage = IndyLinkage.keep(27, IndyLinkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linkage = IndyLinkage.keep(27, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget()
                    .invokeExact(site, packed);
        } catch (Throwable throwable) {
            throw IndyLinkage.pass(throwable);
        }
    }

    /**
     * Cell 28; the text placed before the third property value.
     */
    private static String decodeSite27(int site, long packed) {
        IndyLinkage linkage = IndyLinkage.cells.get(28);
        if (linkage == null) {
            try {
                linkage = IndyLinkage.keep(28, IndyLinkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linkage = IndyLinkage.keep(28, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget()
                    .invokeExact(site, packed);
        } catch (Throwable throwable) {
            throw IndyLinkage.pass(throwable);
        }
    }

    /**
     * Cell 29; the key of the third property in the composite line.
     */
    private static String decodeSite28(int site, long packed) {
        IndyLinkage linkage = IndyLinkage.cells.get(29);
        if (linkage == null) {
            try {
                linkage = IndyLinkage.keep(29, IndyLinkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linkage = IndyLinkage.keep(29, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget()
                    .invokeExact(site, packed);
        } catch (Throwable throwable) {
            throw IndyLinkage.pass(throwable);
        }
    }

    /**
     * Cell 30; the default for the decodeSite28 property.
     */
    private static String decodeSite29(int site, long packed) {
        IndyLinkage linkage = IndyLinkage.cells.get(30);
        if (linkage == null) {
            try {
                linkage = IndyLinkage.keep(30, IndyLinkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linkage = IndyLinkage.keep(30, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget()
                    .invokeExact(site, packed);
        } catch (Throwable throwable) {
            throw IndyLinkage.pass(throwable);
        }
    }

    /**
     * Cell 31; the closing text of the composite line.
     */
    private static String decodeSite30(int site, long packed) {
        IndyLinkage linkage = IndyLinkage.cells.get(31);
        if (linkage == null) {
            try {
                linkage = IndyLinkage.keep(31, IndyLinkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linkage = IndyLinkage.keep(31, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget()
                    .invokeExact(site, packed);
        } catch (Throwable throwable) {
            throw IndyLinkage.pass(throwable);
        }
    }

    /**
     * Cell 32; a label followed by one property value read with decodeSite32 and decodeSite33.
     */
    private static String decodeSite31(int site, long packed) {
        IndyLinkage linkage = IndyLinkage.cells.get(32);
        if (linkage == null) {
            try {
                linkage = IndyLinkage.keep(32, IndyLinkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linkage = IndyLinkage.keep(32, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget()
                    .invokeExact(site, packed);
        } catch (Throwable throwable) {
            throw IndyLinkage.pass(throwable);
        }
    }

    /**
     * Cell 33; a property key read inside the decodeSite31 line.
     */
    private static String decodeSite32(int site, long packed) {
        IndyLinkage linkage = IndyLinkage.cells.get(33);
        if (linkage == null) {
            try {
                linkage = IndyLinkage.keep(33, IndyLinkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linkage = IndyLinkage.keep(33, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget()
                    .invokeExact(site, packed);
        } catch (Throwable throwable) {
            throw IndyLinkage.pass(throwable);
        }
    }

    /**
     * Cell 34; the default for the decodeSite32 property.
     */
    private static String decodeSite33(int site, long packed) {
        IndyLinkage linkage = IndyLinkage.cells.get(34);
        if (linkage == null) {
            try {
                linkage = IndyLinkage.keep(34, IndyLinkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linkage = IndyLinkage.keep(34, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget()
                    .invokeExact(site, packed);
        } catch (Throwable throwable) {
            throw IndyLinkage.pass(throwable);
        }
    }

    /**
     * Cell 35; a label followed by the value of the decodeSite35 property.
     */
    private static String decodeSite34(int site, long packed) {
        IndyLinkage linkage = IndyLinkage.cells.get(35);
        if (linkage == null) {
            try {
                linkage = IndyLinkage.keep(35, IndyLinkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linkage = IndyLinkage.keep(35, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget()
                    .invokeExact(site, packed);
        } catch (Throwable throwable) {
            throw IndyLinkage.pass(throwable);
        }
    }

    /**
     * Cell 36; a property key used in the decodeSite34 line.
     */
    private static String decodeSite35(int site, long packed) {
        IndyLinkage linkage = IndyLinkage.cells.get(36);
        if (linkage == null) {
            try {
                linkage = IndyLinkage.keep(36, IndyLinkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linkage = IndyLinkage.keep(36, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget()
                    .invokeExact(site, packed);
        } catch (Throwable throwable) {
            throw IndyLinkage.pass(throwable);
        }
    }

    /**
     * Cell 37; the default for the decodeSite35 property, called with key36 and no mask.
     */
    private static String decodeSite36(int site, long packed) {
        IndyLinkage linkage = IndyLinkage.cells.get(37);
        if (linkage == null) {
            try {
                linkage = IndyLinkage.keep(37, IndyLinkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linkage = IndyLinkage.keep(37, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget()
                    .invokeExact(site, packed);
        } catch (Throwable throwable) {
            throw IndyLinkage.pass(throwable);
        }
    }

    /**
     * Cell 38; the error line printed just before the conditional block.
     */
    private static String decodeSite37(int site, long packed) {
        IndyLinkage linkage = IndyLinkage.cells.get(38);
        if (linkage == null) {
            try {
                linkage = IndyLinkage.keep(38, IndyLinkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linkage = IndyLinkage.keep(38, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget()
                    .invokeExact(site, packed);
        } catch (Throwable throwable) {
            throw IndyLinkage.pass(throwable);
        }
    }

    /**
     * Cell 39; the prefix that the lowercased property must start with. Java evaluates the
     * receiver first, so decodeSite39 and decodeSite40 link before this site.
     */
    private static String decodeSite38(int site, long packed) {
        IndyLinkage linkage = IndyLinkage.cells.get(39);
        if (linkage == null) {
            try {
                linkage = IndyLinkage.keep(39, IndyLinkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linkage = IndyLinkage.keep(39, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget()
                    .invokeExact(site, packed);
        } catch (Throwable throwable) {
            throw IndyLinkage.pass(throwable);
        }
    }

    /**
     * Cell 40; the key of the property tested against the decodeSite38 prefix.
     */
    private static String decodeSite39(int site, long packed) {
        IndyLinkage linkage = IndyLinkage.cells.get(40);
        if (linkage == null) {
            try {
                linkage = IndyLinkage.keep(40, IndyLinkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linkage = IndyLinkage.keep(40, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget()
                    .invokeExact(site, packed);
        } catch (Throwable throwable) {
            throw IndyLinkage.pass(throwable);
        }
    }

    /**
     * Cell 41; the default used when that property is unset, which is then lowercased and tested
     * like a real value.
     */
    private static String decodeSite40(int site, long packed) {
        IndyLinkage linkage = IndyLinkage.cells.get(41);
        if (linkage == null) {
            try {
                linkage = IndyLinkage.keep(41, IndyLinkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linkage = IndyLinkage.keep(41, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget()
                    .invokeExact(site, packed);
        } catch (Throwable throwable) {
            throw IndyLinkage.pass(throwable);
        }
    }

    /**
     * Cell 42; the first of seven lines printed only when the prefix test passes.
     */
    private static String decodeSite41(int site, long packed) {
        IndyLinkage linkage = IndyLinkage.cells.get(42);
        if (linkage == null) {
            try {
                linkage = IndyLinkage.keep(42, IndyLinkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linkage = IndyLinkage.keep(42, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget()
                    .invokeExact(site, packed);
        } catch (Throwable throwable) {
            throw IndyLinkage.pass(throwable);
        }
    }

    /**
     * Cell 43; the second line of the conditional block.
     */
    private static String decodeSite42(int site, long packed) {
        IndyLinkage linkage = IndyLinkage.cells.get(43);
        if (linkage == null) {
            try {
                linkage = IndyLinkage.keep(43, IndyLinkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linkage = IndyLinkage.keep(43, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget()
                    .invokeExact(site, packed);
        } catch (Throwable throwable) {
            throw IndyLinkage.pass(throwable);
        }
    }

    /**
     * Cell 44; the third line of the conditional block.
     */
    private static String decodeSite43(int site, long packed) {
        IndyLinkage linkage = IndyLinkage.cells.get(44);
        if (linkage == null) {
            try {
                linkage = IndyLinkage.keep(44, IndyLinkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linkage = IndyLinkage.keep(44, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget()
                    .invokeExact(site, packed);
        } catch (Throwable throwable) {
            throw IndyLinkage.pass(throwable);
        }
    }

    /**
     * Cell 45; the fourth line of the conditional block.
     */
    private static String decodeSite44(int site, long packed) {
        IndyLinkage linkage = IndyLinkage.cells.get(45);
        if (linkage == null) {
            try {
                linkage = IndyLinkage.keep(45, IndyLinkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linkage = IndyLinkage.keep(45, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget()
                    .invokeExact(site, packed);
        } catch (Throwable throwable) {
            throw IndyLinkage.pass(throwable);
        }
    }

    /**
     * Cell 46; the fifth line of the conditional block.
     */
    private static String decodeSite45(int site, long packed) {
        IndyLinkage linkage = IndyLinkage.cells.get(46);
        if (linkage == null) {
            try {
                linkage = IndyLinkage.keep(46, IndyLinkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linkage = IndyLinkage.keep(46, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget()
                    .invokeExact(site, packed);
        } catch (Throwable throwable) {
            throw IndyLinkage.pass(throwable);
        }
    }

    /**
     * Cell 47; the sixth line of the conditional block, called with key46 and no mask.
     */
    private static String decodeSite46(int site, long packed) {
        IndyLinkage linkage = IndyLinkage.cells.get(47);
        if (linkage == null) {
            try {
                linkage = IndyLinkage.keep(47, IndyLinkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linkage = IndyLinkage.keep(47, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget()
                    .invokeExact(site, packed);
        } catch (Throwable throwable) {
            throw IndyLinkage.pass(throwable);
        }
    }

    /**
     * Cell 48; the last line of the conditional block.
     */
    private static String decodeSite47(int site, long packed) {
        IndyLinkage linkage = IndyLinkage.cells.get(48);
        if (linkage == null) {
            try {
                linkage = IndyLinkage.keep(48, IndyLinkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linkage = IndyLinkage.keep(48, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget()
                    .invokeExact(site, packed);
        } catch (Throwable throwable) {
            throw IndyLinkage.pass(throwable);
        }
    }

    /**
     * Cell 49; the first of four closing captcha error lines, printed whether or not the prefix
     * test passed.
     */
    private static String decodeSite48(int site, long packed) {
        IndyLinkage linkage = IndyLinkage.cells.get(49);
        if (linkage == null) {
            try {
                linkage = IndyLinkage.keep(49, IndyLinkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linkage = IndyLinkage.keep(49, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget()
                    .invokeExact(site, packed);
        } catch (Throwable throwable) {
            throw IndyLinkage.pass(throwable);
        }
    }

    /**
     * Cell 50; the second closing captcha error line.
     */
    private static String decodeSite49(int site, long packed) {
        IndyLinkage linkage = IndyLinkage.cells.get(50);
        if (linkage == null) {
            try {
                linkage = IndyLinkage.keep(50, IndyLinkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linkage = IndyLinkage.keep(50, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget()
                    .invokeExact(site, packed);
        } catch (Throwable throwable) {
            throw IndyLinkage.pass(throwable);
        }
    }

    /**
     * Cell 51; the third closing captcha error line.
     */
    private static String decodeSite50(int site, long packed) {
        IndyLinkage linkage = IndyLinkage.cells.get(51);
        if (linkage == null) {
            try {
                linkage = IndyLinkage.keep(51, IndyLinkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linkage = IndyLinkage.keep(51, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget()
                    .invokeExact(site, packed);
        } catch (Throwable throwable) {
            throw IndyLinkage.pass(throwable);
        }
    }

    /**
     * Cell 52; the last line logged before the captchaFailureDelay sleep.
     */
    private static String decodeSite51(int site, long packed) {
        IndyLinkage linkage = IndyLinkage.cells.get(52);
        if (linkage == null) {
            try {
                linkage = IndyLinkage.keep(52, IndyLinkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linkage = IndyLinkage.keep(52, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget()
                    .invokeExact(site, packed);
        } catch (Throwable throwable) {
            throw IndyLinkage.pass(throwable);
        }
    }

    /**
     * Cell 53; the first line logged when bootstrap.getProfile() throws, after the stack trace.
     */
    private static String decodeSite52(int site, long packed) {
        IndyLinkage linkage = IndyLinkage.cells.get(53);
        if (linkage == null) {
            try {
                linkage = IndyLinkage.keep(53, IndyLinkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linkage = IndyLinkage.keep(53, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget()
                    .invokeExact(site, packed);
        } catch (Throwable throwable) {
            throw IndyLinkage.pass(throwable);
        }
    }

    /**
     * Cell 54; the second profile-failure line.
     */
    private static String decodeSite53(int site, long packed) {
        IndyLinkage linkage = IndyLinkage.cells.get(54);
        if (linkage == null) {
            try {
                linkage = IndyLinkage.keep(54, IndyLinkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linkage = IndyLinkage.keep(54, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget()
                    .invokeExact(site, packed);
        } catch (Throwable throwable) {
            throw IndyLinkage.pass(throwable);
        }
    }

    /**
     * Cell 55; a label placed before the string form of getServerInfo() in the last
     * profile-failure line.
     */
    private static String decodeSite54(int site, long packed) {
        IndyLinkage linkage = IndyLinkage.cells.get(55);
        if (linkage == null) {
            try {
                linkage = IndyLinkage.keep(55, IndyLinkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linkage = IndyLinkage.keep(55, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget()
                    .invokeExact(site, packed);
        } catch (Throwable throwable) {
            throw IndyLinkage.pass(throwable);
        }
    }

    /**
     * Cell 56; the trailing text of that profile-failure line.
     */
    private static String decodeSite55(int site, long packed) {
        IndyLinkage linkage = IndyLinkage.cells.get(56);
        if (linkage == null) {
            try {
                linkage = IndyLinkage.keep(56, IndyLinkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linkage = IndyLinkage.keep(56, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget()
                    .invokeExact(site, packed);
        } catch (Throwable throwable) {
            throw IndyLinkage.pass(throwable);
        }
    }

    /**
     * Cell 57, the highest slot in cells; its text is a file name resolved against getDataFolder()
     * to set dataFileExists.
     */
    private static String decodeSite56(int site, long packed) {
        IndyLinkage linkage = IndyLinkage.cells.get(57);
        if (linkage == null) {
            try {
                linkage = IndyLinkage.keep(57, IndyLinkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linkage = IndyLinkage.keep(57, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget()
                    .invokeExact(site, packed);
        } catch (Throwable throwable) {
            throw IndyLinkage.pass(throwable);
        }
    }

    /**
     * Holds one linkage outcome per slot, either a resolved value (a CallSite or a MethodHandle)
     * or the LinkageError raised while resolving it, so a slot is resolved once and a failure is
     * replayed on every later use.
     */
    private static final class IndyLinkage {
        /**
         * 58 slots: slot 0 and slots 2 to 57 serve the 57 decode sites, and slot 1 holds the
         * bootstrap handle.
         */
        static final AtomicReferenceArray<IndyLinkage> cells =
                new AtomicReferenceArray<>(58);
        final Object value;
        final LinkageError error;

        IndyLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet installs only into an empty slot, so when two threads link at once the
         * first stored result wins, and both return it; the other freshly built value is
         * discarded.
         */
        static IndyLinkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new IndyLinkage(value, error));
            return cells.get(cell);
        }

        /**
         * Replays a stored failure by throwing the same error object; otherwise returns the value,
         * which callers cast to CallSite or MethodHandle.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Invokes the bootstrap with (lookup, name, type) and accepts the result only if it is a
         * CallSite whose target type equals arguments[2], in line with the JVM's checks for an
         * invokedynamic bootstrap. Errors pass through; anything else, including the
         * ClassCastException and WrongMethodTypeException thrown here, is wrapped in
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type()
                        .equals(arguments[2])) {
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
         * Checks that the bootstrap takes at least two parameters with a Lookup first, invokes it,
         * and converts the result to the Class in arguments[2] through an identity handle's
         * invoke, which applies casting or unboxing; failures are reported as in site.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2])
                        .invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Maps a reflective failure to the matching LinkageError: a LinkageError cause is returned
         * as is, and otherwise the result is IllegalAccessError, NoSuchMethodError,
         * NoSuchFieldError or IncompatibleClassChangeError. For example, a NoSuchMethodException
         * with no cause becomes a NoSuchMethodError whose cause is that exception.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(
                    thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
                error = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(thrown.getMessage());
            }
            // The cause is set to the original cause when there is one and to the exception itself
            // otherwise, so the chain always leads back to the reflective failure.
            error.initCause(thrown.getCause() == null ? thrown
                    : thrown.getCause());
            return error;
        }

        /**
         * Same erased-cast rethrow as rethrow in the outer class; decode sites use it to pass on
         * target exceptions without wrapping, and it never returns.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown)
                throws T {
            throw (T) thrown;
        }
    }
}
