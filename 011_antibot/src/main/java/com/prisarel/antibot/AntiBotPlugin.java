/*
 * Starts, reloads and exposes the anti-bot components, and produces its console text through call
 * sites linked at run time. The constructor builds the join guard, the byte-counting handler and
 * the bot-guard host. onStart then builds the session cache, connection guard, channel resolver,
 * service, player listener, connection checker and check registry, in an order where each takes
 * what the earlier steps made; onReload tears them down and handleReload refreshes them. Each
 * decryptSiteN helper links its call site once, keeps it in a Linkage cell and invokes it with an
 * index and a key. The target, which the bootstrap binds to the decrypting method, decrypts entry
 * index of the table that reset() fills and caches the result. onStart can return at several
 * checks before it finishes, which leaves the later fields null, so onReload, handleReload and the
 * getters must allow for that.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.api.nAntiBotAPIHolder;
import com.prisarel.antibot.bootstrap.ChannelBootstrap;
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
 * Lifecycle entry point: ComponentHolder supplies the context, data folder, scheduler and settings
 * used in onStart, and ReloadListener supplies the onReload and handleReload hooks.
 */
public class AntiBotPlugin extends ComponentHolder implements ReloadListener {

  /**
   * Wall-clock milliseconds taken when the instance is built, not when onStart runs, so any uptime
   * computed from it includes the time between construction and start.
   */
  private final long startTime = System.currentTimeMillis();
  private final ByteCountingHandler byteCountingHandler;
  /**
   * Field initializers run before the constructor body, so joinGuard already exists when the
   * constructor asks it for the scheduler that the byte-counting handler needs.
   */
  private final JoinGuard joinGuard =
      new JoinGuard();
  /**
   * Built in the constructor and never reassigned, so onReload can call cancel on it without a
   * null check, unlike the fields below.
   */
  private final BotGuardHost botGuardHost;
  private final ChannelBootstrap bootstrap;
  /**
   * This field and the ones after it are assigned only inside onStart; any early return there
   * leaves them null, and callers of the matching getters must expect that.
   */
  private ListenerConfig listenerConfig;
  private ChannelResolver channelResolver;
  private ConnectionChecker connectionChecker;
  private CheckRegistry checkRegistry;
  private SessionCache sessionCache;
  private AntiBotService antiBotService;
  private PlayerActionListener playerActionListener;
  private ConnectionGuard connectionGuard;
  /**
   * True only when the file checked at the end of onStart exists in the data folder; it stays
   * false if onStart returns early or that check never runs.
   */
  private boolean dataFileExists;

  /**
   * Takes the channel bootstrap from the caller; onStart asks it whether it is ready, whether to
   * skip, for the packet writer and for the listener config, and resets it at the end.
   */
  public AntiBotPlugin(ChannelBootstrap bootstrap) {
    // Shares the join guard's scheduler, so byte counting runs on the same scheduler as the join
    // guard rather than on the one onStart obtains later.
    byteCountingHandler = new ByteCountingHandler(joinGuard.getScheduler());
    botGuardHost = new BotGuardHost();
    this.bootstrap = bootstrap;
  }

  /**
   * Reports the flag set by the last step of onStart; false until that step has run.
   */
  public boolean isDataFileExists() {
    return dataFileExists;
  }

  /**
   * Returns the JoinGuard built at field initialization, never null.
   */
  public JoinGuard getCaptchaGenerator() {
    return joinGuard;
  }

  /**
   * Returns the ByteCountingHandler built in the constructor, never null.
   */
  public ByteCountingHandler getConfig() {
    return byteCountingHandler;
  }

  public BotGuardHost getBotGuardHost() {
    return botGuardHost;
  }

  /**
   * Returns the ChannelBootstrap passed to the constructor.
   */
  public ChannelBootstrap getPriority() {
    return bootstrap;
  }

  /**
   * Returns null until onStart has passed the channel resolver step.
   */
  public AntiBotService getAntiBotService() {
    return antiBotService;
  }

  /**
   * Returns null until onStart has reached the session cache step.
   */
  public SessionCache getSessionCache() {
    return sessionCache;
  }

  @Override
  public void onStart() {
    // Everything runs inside one try so that checked exceptions such as InterruptedException from
    // the sleeps leave through sneakyThrow unwrapped.
    try {
      // Publishes an API stub that wraps this instance before any check runs, so the stub is in
      // place even when start returns early.
      nAntiBotAPIHolder.init(new AntiBotApiStub(this));

      // Read once here and used only in the version banner line to pick between two trailing
      // texts.
      CacheStatus status = getContext().getCache().getStatus();
      // The prefix is decrypted once and reused at the start of each banner line below.
      String prefix = decryptSite0(index0, key0 ^ keyMask0);
      ConsoleLogger.info(prefix
          + decryptSite1(index1, key1));
      ConsoleLogger.info(prefix
          + decryptSite2(index2, key2 ^ keyMask2));
      ConsoleLogger.info(prefix
          + decryptSite3(index3, key3 ^ keyMask3));
      ConsoleLogger.info(prefix
          + decryptSite4(index4 & indexMask4, key4));
      ConsoleLogger.info(prefix
          + decryptSite5(index5, key5 ^ keyMask5));
      ConsoleLogger.info(prefix
          + decryptSite6(index6 & indexMask6, key6));
      // When the cache status is anything other than NORMAL, the line ends with one text and the
      // status itself; for NORMAL it ends with another text instead.
      ConsoleLogger.info(prefix
          + decryptSite7(index7, key7 ^ keyMask7) + delegate.getVersion()
          + (status != CacheStatus.NORMAL
          ? decryptSite8(index8, key8 ^ keyMask8) + status
          : decryptSite9(index9, key9 ^ keyMask9)));
      ConsoleLogger.info(decryptSite10(index10, key10 ^ keyMask10));
      // When the bootstrap is not ready, start stops here; under the STRICT check level it first
      // calls reload(), and under any other level it simply returns.
      if (!bootstrap.isReady()) {
        if (getConfig2().getLevel() == CheckLevel.STRICT) {
          reload();
        }
        return;
      }

      // A second bootstrap condition ends start silently, with no log line and no reload.
      if (bootstrap.isEnabled4()) {
        return;
      }

      // When VersionChecker reports a block, the warning lines include the Netty version and the
      // settings from getConfig2, then start pauses five seconds and carries on.
      if (VersionChecker.isBlocked()) {
        ConsoleLogger.warn(decryptSite11(index11, key11 ^ keyMask11));
        ConsoleLogger.warn(decryptSite12(index12, key12));
        ConsoleLogger.warn(decryptSite13(index13, key13)
            + VersionChecker.getNettyVersion());
        ConsoleLogger.warn(decryptSite14(index14, key14));
        ConsoleLogger.warn(decryptSite15(index15, key15));
        ConsoleLogger.warn(decryptSite16(index16, key16 ^ keyMask16) + getConfig2());
        ConsoleLogger.warn(decryptSite17(index17, key17 ^ keyMask17));
        Thread.sleep(5000L);
      }

      // This one scheduler is handed to the session cache, connection guard and channel resolver,
      // so their timed work shares it.
      TaskScheduler scheduler = getSettings();
      delegate.register(new CallSiteTable(),
          new BotCheck[0]);
      // The session cache must exist before the connection guard, channel resolver, service and
      // checker, since each of those takes it as an argument.
      sessionCache = new SessionCache(scheduler);
      connectionGuard =
          new ConnectionGuard(getDataFolder(),
              scheduler, joinGuard, sessionCache);

      // The same packet writer is passed to the channel resolver and later to the connection
      // checker.
      PacketWriter2 packetWriter = bootstrap.getSettings2();
      // Only CaptchaGenerationException from the resolver is handled here; any other exception
      // goes to the outer catch and leaves start.
      try {
        channelResolver = new ChannelResolver(this,
            scheduler,
            sessionCache, packetWriter);
      } catch (CaptchaGenerationException e) {
        // The stack trace goes to standard error first, and the explanatory error lines follow on
        // the console logger.
        e.printStackTrace();
        ConsoleLogger.error(decryptSite18(index18, key18));
        ConsoleLogger.error(decryptSite19(index19, key19 ^ keyMask19));
        ConsoleLogger.error(decryptSite20(index20, key20 ^ keyMask20));
        // Each System.getProperty call supplies a default, so a missing property yields that
        // default text in the line rather than null.
        ConsoleLogger.error(decryptSite21(index21, key21) +
            System.getProperty(decryptSite22(index22, key22 ^ keyMask22), decryptSite23(index23,
                key23 ^ keyMask23)) +
            decryptSite24(index24, key24 ^ keyMask24)
            + System.getProperty(decryptSite25(index25, key25 ^ keyMask25), decryptSite26(index26 & indexMask26,
            key26)) +
            decryptSite27(index27, key27)
            + System.getProperty(decryptSite28(index28 & indexMask28, key28), decryptSite29(index29 & indexMask29,
            key29)) + decryptSite30(index30 & indexMask30,
            key30));
        ConsoleLogger.error(decryptSite31(index31 & indexMask31, key31)
            + System.getProperty(decryptSite32(index32, key32), decryptSite33(index33,
            key33)));
        ConsoleLogger.error(decryptSite34(index34, key34)
            + System.getProperty(decryptSite35(index35, key35 ^ keyMask35), decryptSite36(index36,
            key36)));
        ConsoleLogger.error(decryptSite37(index37, key37 ^ keyMask37));
        // The property value is lowercased with Locale.ENGLISH so that the prefix test does not
        // depend on the default locale; only when it matches are the seven extra error lines
        // logged.
        if (System.getProperty(decryptSite39(index39, key39), decryptSite40(index40,
            key40)).toLowerCase(Locale.ENGLISH)
            .startsWith(decryptSite38(index38, key38 ^ keyMask38))) {
          ConsoleLogger.error(decryptSite41(index41, key41 ^ keyMask41));
          ConsoleLogger.error(decryptSite42(index42, key42));
          ConsoleLogger.error(decryptSite43(index43 & indexMask43, key43));
          ConsoleLogger.error(decryptSite44(index44 & indexMask44, key44));
          ConsoleLogger.error(decryptSite45(index45 & indexMask45, key45));
          ConsoleLogger.error(decryptSite46(index46 & indexMask46, key46));
          ConsoleLogger.error(decryptSite47(index47 & indexMask47, key47));
        }
        ConsoleLogger.error(decryptSite48(index48 & indexMask48, key48));
        ConsoleLogger.error(decryptSite49(index49, key49 ^ keyMask49));
        ConsoleLogger.error(decryptSite50(index50, key50 ^ keyMask50));
        ConsoleLogger.error(decryptSite51(index51, key51));
        // Pauses thirty seconds after the error report; start then returns, calling reload() only
        // under the STRICT level.
        Thread.sleep(30000L);
        if (getConfig2().getLevel() == CheckLevel.STRICT) {
          reload();
        }
        return;
      }

      // The service needs this instance and the session cache; it must be built before the
      // connection checker, which takes it.
      antiBotService = new AntiBotService(this, sessionCache);
      playerActionListener =
          new DefaultPlayerActionListener(this);
      // The checker is wired from the join guard, session cache, connection guard, service,
      // channel resolver and packet writer, so all of them must already exist.
      connectionChecker = new ConnectionChecker(joinGuard, sessionCache,
          connectionGuard, antiBotService, channelResolver, packetWriter);
      // The registry is built from getHandle before the channel controller is installed.
      checkRegistry = new CheckRegistry(getHandle());

      // If installation reports false, start stops with the service, checker and registry built
      // but no listener config, and calls reload() only under STRICT.
      if (!ChannelController.install(this, true)) {
        if (getConfig2().getLevel() == CheckLevel.STRICT) {
          reload();
        }
        return;
      }

      // Any Throwable from fetching the listener config is caught here, including errors, so this
      // failure never reaches the outer catch.
      try {
        listenerConfig = bootstrap.getSession();
      } catch (Throwable e) {
        e.printStackTrace();
        ConsoleLogger.error(decryptSite52(index52, key52));
        ConsoleLogger.error(decryptSite53(index53, key53));
        ConsoleLogger.error(decryptSite54(index54 & indexMask54, key54) + getConfig2()
            + decryptSite55(index55, key55 ^ keyMask55));
        // Unlike the other failure paths, this one waits fifteen seconds and returns without
        // checking the level or calling reload().
        Thread.sleep(15000L);

        return;
      }

      // The bot-guard host starts only after every component above has been built, since it
      // receives this instance and may reach them through the getters.
      botGuardHost.start(this);

      // The bootstrap is reset only on the path where start has fully succeeded.
      bootstrap.reset();

      // The file name comes from the last string site and is resolved against the data folder;
      // only its existence is recorded.
      dataFileExists = new File(getDataFolder(),
          decryptSite56(index56, key56)).exists();
    } catch (Throwable undeclared) {
      // sneakyThrow rethrows the original throwable unchanged; the throw keyword only tells the
      // compiler that the method ends here.
      throw sneakyThrow(undeclared);
    }
  }

  @Override
  public void onReload() {
    // The host is cancelled before the other components are closed, and each later step checks for
    // null because start may have stopped before building them.
    botGuardHost.cancel();
    if (channelResolver != null) {
      channelResolver.close();
    }
    if (sessionCache != null) {
      sessionCache.close();
    }
    if (connectionGuard != null) {
      // The connection guard is not closed itself; only the handler it returns is disabled.
      connectionGuard.getHandler().disable();
    }
    if (antiBotService != null) {
      antiBotService.stop();
    }
    if (listenerConfig != null) {
      listenerConfig.unregister();
    }
  }

  @Override
  public void handleReload(AntiBotPlugin plugin) {
    if (connectionChecker != null) {
      connectionChecker.onPreLogin(plugin);
    }
    if (channelResolver != null) {
      channelResolver.refresh(plugin);
    }
    if (antiBotService != null) {
      antiBotService.init();
    }
  }

  /**
   * Returns the CheckRegistry, null until start reaches the registry step.
   */
  public CheckRegistry getSessionManager() {
    return checkRegistry;
  }

  /**
   * Returns the ConnectionChecker, null until start reaches the checker step.
   */
  public ConnectionChecker getListenerManager() {
    return connectionChecker;
  }

  /**
   * Returns the ConnectionGuard, null until start reaches the guard step.
   */
  public ConnectionGuard getCommandHandler() {
    return connectionGuard;
  }

  /**
   * Returns the PlayerActionListener, null until start reaches the listener step.
   */
  public PlayerActionListener getTaskScheduler() {
    return playerActionListener;
  }

  /**
   * Returns the ListenerConfig, null until the bootstrap has supplied it near the end of start.
   */
  public ListenerConfig getAuthData() {
    return listenerConfig;
  }

  /**
   * Returns the ChannelResolver; it stays null when its constructor threw
   * CaptchaGenerationException.
   */
  public ChannelResolver getCaptchaHandler() {
    return channelResolver;
  }

  public long getStartTime() {
    return startTime;
  }

  // Arguments passed to the string call sites; each site receives an index and a key.
  private static int index0 = Integer.reverse(0);
  /**
   * Every index field is set in the static block; index1 through index56 each feed only the
   * decryptSite method with the same number.
   */
  private static int index1;
  private static int index2;
  private static int index3;
  private static int index4;
  private static int index5;
  private static int index6;
  private static int index7;
  private static int index8;
  private static int index9;
  private static int index10;
  private static int index11;
  private static int index12;
  private static int index13;
  private static int index14;
  private static int index15;
  private static int index16;
  private static int index17;
  private static int index18;
  private static int index19;
  private static int index20;
  private static int index21;
  private static int index22;
  private static int index23;
  private static int index24;
  private static int index25;
  private static int index26;
  private static int index27;
  private static int index28;
  private static int index29;
  private static int index30;
  private static int index31;
  private static int index32;
  private static int index33;
  private static int index34;
  private static int index35;
  private static int index36;
  private static int index37;
  private static int index38;
  private static int index39;
  private static int index40;
  private static int index41;
  private static int index42;
  private static int index43;
  private static int index44;
  private static int index45;
  private static int index46;
  private static int index47;
  private static int index48;
  private static int index49;
  private static int index50;
  private static int index51;
  private static int index52;
  private static int index53;
  private static int index54;
  private static int index55;
  private static int index56;
  /**
   * Each indexMask is ANDed with its index at the call site; each one comes out all ones, because
   * reversing or rotating the bits of -1 gives -1, so the AND leaves the index unchanged.
   */
  private static int indexMask4;
  private static int indexMask6;
  private static int indexMask26;
  private static int indexMask28;
  private static int indexMask29;
  private static int indexMask30;
  private static int indexMask31;
  private static int indexMask43;
  private static int indexMask44;
  private static int indexMask45;
  private static int indexMask46;
  private static int indexMask47;
  private static int indexMask48;
  private static int indexMask54;
  /**
   * Keys are passed as the second argument of their site, either directly or XORed with the
   * keyMask of the same number; every key takes the bit-reversal of one of two literals.
   */
  private static long key0;
  private static long key1;
  private static long key2;
  private static long key3;
  private static long key4;
  private static long key5;
  private static long key6;
  private static long key7;
  private static long key8;
  private static long key9;
  private static long key10;
  private static long key11;
  private static long key12;
  private static long key13;
  private static long key14;
  private static long key15;
  private static long key16;
  private static long key17;
  private static long key18;
  private static long key19;
  private static long key20;
  private static long key21;
  private static long key22;
  private static long key23;
  private static long key24;
  private static long key25;
  private static long key26;
  private static long key27;
  private static long key28;
  private static long key29;
  private static long key30;
  private static long key31;
  private static long key32;
  private static long key33;
  private static long key34;
  private static long key35;
  private static long key36;
  private static long key37;
  private static long key38;
  private static long key39;
  private static long key40;
  private static long key41;
  private static long key42;
  private static long key43;
  private static long key44;
  private static long key45;
  private static long key46;
  private static long key47;
  private static long key48;
  private static long key49;
  private static long key50;
  private static long key51;
  private static long key52;
  private static long key53;
  private static long key54;
  private static long key55;
  private static long key56;
  /**
   * Every keyMask holds the bit-reversal of the same literal; it is XORed with its key at the call
   * site before the value reaches a().
   */
  private static long keyMask0;
  private static long keyMask2;
  private static long keyMask3;
  private static long keyMask5;
  private static long keyMask7;
  private static long keyMask8;
  private static long keyMask9;
  private static long keyMask10;
  private static long keyMask11;
  private static long keyMask16;
  private static long keyMask17;
  private static long keyMask19;
  private static long keyMask20;
  private static long keyMask22;
  private static long keyMask23;
  private static long keyMask24;
  private static long keyMask25;
  private static long keyMask35;
  private static long keyMask37;
  private static long keyMask38;
  private static long keyMask41;
  private static long keyMask49;
  private static long keyMask50;
  private static long keyMask55;
  /**
   * Sets the size of the decrypted cache; every index passed to a() must be below it, or the
   * lookup throws ArrayIndexOutOfBoundsException.
   */
  private static int decryptedLength;
  /**
   * Sets the size of the encrypted table; since reset() writes slots 0 through 56, it must be at
   * least 57.
   */
  private static int encryptedLength;
  /**
   * Assigned inside reset() and combined there with the fixed mask to build its key bytes.
   */
  private static long seed;
  /**
   * Starts as all nulls; a null slot means that string has not yet been decrypted, and a filled
   * slot is returned as it stands from then on.
   */
  private static String[] decrypted;
  /**
   * Filled by reset() with the Base64 text that a() decodes and decrypts.
   */
  private static String[] encrypted;

  static {
    // Long.reverse reverses the bit order of the literal, so the value stored is the mirror image
    // of the literal's 64 bits, not the literal itself.
    key0 = Long.reverse(4303529929491163624L);
    keyMask0 = Long.reverse(8791026472627208192L);
    // The pattern x >>> n | x << -n is a right rotation of x by n, because int shifts use only the
    // low five bits of the distance; & ~0 leaves the value unchanged.
    index1 = (262144 >>> 114 | 262144 << -114) & ~0;
    key1 = Long.reverse(4735875493718731240L);
    index2 = Integer.reverse(1073741824);
    key2 = Long.reverse(4303529929491163624L);
    keyMask2 = Long.reverse(8791026472627208192L);
    // ~58 + 1 equals -58 in two's complement, so this is the same right rotation as the -n form
    // used elsewhere.
    index3 = 201326592 >>> 58 | 201326592 << ~58 + 1;
    key3 = Long.reverse(4303529929491163624L);
    keyMask3 = Long.reverse(8791026472627208192L);
    index4 = 32 >>> 195 | 32 << ~195 + 1;
    indexMask4 = Integer.reverse(-1);
    key4 = Long.reverse(4735875493718731240L);
    index5 = 2621440 >>> 211 | 2621440 << -211;
    key5 = Long.reverse(4303529929491163624L);
    keyMask5 = Long.reverse(8791026472627208192L);
    index6 = Integer.reverse(1610612736);
    indexMask6 = Integer.reverse(-1);
    key6 = Long.reverse(4735875493718731240L);
    index7 = Integer.reverse(-536870912);
    key7 = Long.reverse(4303529929491163624L);
    keyMask7 = Long.reverse(8791026472627208192L);
    index8 = Integer.reverse(268435456);
    key8 = Long.reverse(4303529929491163624L);
    keyMask8 = Long.reverse(8791026472627208192L);
    index9 = Integer.reverse(-1879048192);
    key9 = Long.reverse(4303529929491163624L);
    keyMask9 = Long.reverse(8791026472627208192L);
    index10 = 10485760 >>> 20 | 10485760 << ~20 + 1;
    key10 = Long.reverse(4303529929491163624L);
    keyMask10 = Long.reverse(8791026472627208192L);
    index11 = Integer.reverse(-805306368);
    key11 = Long.reverse(4303529929491163624L);
    keyMask11 = Long.reverse(8791026472627208192L);
    index12 = Integer.reverse(805306368);
    key12 = Long.reverse(4735875493718731240L);
    index13 = Integer.reverse(-1342177280);
    key13 = Long.reverse(4735875493718731240L);
    index14 = Integer.reverse(1879048192);
    key14 = Long.reverse(4735875493718731240L);
    index15 = Integer.reverse(-268435456);
    key15 = Long.reverse(4735875493718731240L);
    index16 = Integer.reverse(134217728);
    key16 = Long.reverse(4303529929491163624L);
    keyMask16 = Long.reverse(8791026472627208192L);
    index17 = (557056 >>> 239 | 557056 << ~239 + 1) & ~0;
    key17 = Long.reverse(4303529929491163624L);
    keyMask17 = Long.reverse(8791026472627208192L);
    index18 = Integer.reverse(1207959552);
    key18 = Long.reverse(4735875493718731240L);
    index19 = 155648 >>> 13 | 155648 << -13;
    key19 = Long.reverse(4303529929491163624L);
    keyMask19 = Long.reverse(8791026472627208192L);
    index20 = Integer.reverse(671088640);
    key20 = Long.reverse(4303529929491163624L);
    keyMask20 = Long.reverse(8791026472627208192L);
    index21 = Integer.reverse(-1476395008);
    key21 = Long.reverse(4735875493718731240L);
    index22 = Integer.reverse(1744830464);
    key22 = Long.reverse(4303529929491163624L);
    keyMask22 = Long.reverse(8791026472627208192L);
    index23 = Integer.reverse(-402653184);
    key23 = Long.reverse(4303529929491163624L);
    keyMask23 = Long.reverse(8791026472627208192L);
    index24 = 6144 >>> 104 | 6144 << -104;
    key24 = Long.reverse(4303529929491163624L);
    keyMask24 = Long.reverse(8791026472627208192L);
    index25 = (409600 >>> 238 | 409600 << ~238 + 1) & ~0;
    key25 = Long.reverse(4303529929491163624L);
    keyMask25 = Long.reverse(8791026472627208192L);
    index26 = Integer.reverse(1476395008);
    indexMask26 = Integer.reverse(-1);
    key26 = Long.reverse(4735875493718731240L);
    index27 = Integer.reverse(-671088640);
    key27 = Long.reverse(4735875493718731240L);
    index28 = Integer.reverse(939524096);
    indexMask28 = (-1 >>> 131 | -1 << -131) & ~0;
    key28 = Long.reverse(4735875493718731240L);
    index29 = (464 >>> 4 | 464 << -4) & ~0;
    indexMask29 = Integer.reverse(-1);
    key29 = Long.reverse(4735875493718731240L);
    index30 = Integer.reverse(2013265920);
    indexMask30 = Integer.reverse(-1);
    key30 = Long.reverse(4735875493718731240L);
    index31 = (31744 >>> 74 | 31744 << -74) & ~0;
    indexMask31 = Integer.reverse(-1);
    key31 = Long.reverse(4735875493718731240L);
    index32 = Integer.reverse(67108864);
    key32 = Long.reverse(4735875493718731240L);
    index33 = (4325376 >>> 113 | 4325376 << -113) & ~0;
    key33 = Long.reverse(4735875493718731240L);
    index34 = Integer.reverse(1140850688);
    key34 = Long.reverse(4735875493718731240L);
    index35 = 2240 >>> 6 | 2240 << ~6 + 1;
    key35 = Long.reverse(4303529929491163624L);
    keyMask35 = Long.reverse(8791026472627208192L);
    index36 = Integer.reverse(603979776);
    key36 = Long.reverse(4735875493718731240L);
    index37 = (1073741833 >>> 30 | 1073741833 << -30) & ~0;
    key37 = Long.reverse(4303529929491163624L);
    keyMask37 = Long.reverse(8791026472627208192L);
    index39 = Integer.reverse(1677721600);
    key39 = Long.reverse(4735875493718731240L);
    index40 = 4992 >>> 167 | 4992 << -167;
    key40 = Long.reverse(4735875493718731240L);
    index38 = Integer.reverse(335544320);
    key38 = Long.reverse(4303529929491163624L);
    keyMask38 = Long.reverse(8791026472627208192L);
    index41 = Integer.reverse(-1811939328);
    key41 = Long.reverse(4303529929491163624L);
    keyMask41 = Long.reverse(8791026472627208192L);
    index42 = (2688 >>> 166 | 2688 << ~166 + 1) & ~0;
    key42 = Long.reverse(4735875493718731240L);
    index43 = (88064 >>> 11 | 88064 << -11) & ~0;
    indexMask43 = Integer.reverse(-1);
    key43 = Long.reverse(4735875493718731240L);
    index44 = -1342177280 >>> 186 | -1342177280 << -186;
    indexMask44 = Integer.reverse(-1);
    key44 = Long.reverse(4735875493718731240L);
    index45 = Integer.reverse(-1275068416);
    indexMask45 = (-1 >>> 48 | -1 << -48) & ~0;
    key45 = Long.reverse(4735875493718731240L);
    index46 = Integer.reverse(1946157056);
    indexMask46 = (-1 >>> 130 | -1 << -130) & ~0;
    key46 = Long.reverse(4735875493718731240L);
    index47 = (-1073741813 >>> 30 | -1073741813 << ~30 + 1) & ~0;
    indexMask47 = Integer.reverse(-1);
    key47 = Long.reverse(4735875493718731240L);
    index48 = Integer.reverse(201326592);
    indexMask48 = Integer.reverse(-1);
    key48 = Long.reverse(4735875493718731240L);
    index49 = (411041792 >>> 247 | 411041792 << -247) & ~0;
    key49 = Long.reverse(4303529929491163624L);
    keyMask49 = Long.reverse(8791026472627208192L);
    index50 = 102400 >>> 43 | 102400 << -43;
    key50 = Long.reverse(4303529929491163624L);
    keyMask50 = Long.reverse(8791026472627208192L);
    index51 = Integer.reverse(-872415232);
    key51 = Long.reverse(4735875493718731240L);
    index52 = (-2147483642 >>> 125 | -2147483642 << -125) & ~0;
    key52 = Long.reverse(4735875493718731240L);
    index53 = Integer.reverse(-1409286144);
    key53 = Long.reverse(4735875493718731240L);
    index54 = (884736 >>> 174 | 884736 << ~174 + 1) & ~0;
    indexMask54 = -1 >>> 46 | -1 << ~46 + 1;
    key54 = Long.reverse(4735875493718731240L);
    index55 = (28835840 >>> 19 | 28835840 << -19) & ~0;
    key55 = Long.reverse(4303529929491163624L);
    keyMask55 = Long.reverse(8791026472627208192L);
    index56 = 58720256 >>> 84 | 58720256 << ~84 + 1;
    key56 = Long.reverse(4735875493718731240L);
    // The length of the decrypted cache is derived with the same rotate idiom as the indexes; it
    // must cover every index that a() receives.
    decryptedLength = (116736 >>> 43 | 116736 << -43) & ~0;
    encryptedLength = Integer.reverse(-1677721600);
    // Both arrays are allocated before reset() runs; calling reset() earlier would hit a null
    // array.
    decrypted = new String[decryptedLength];
    encrypted = new String[encryptedLength];
    // Runs last in the static block, so that every key, index and array is set before the table is
    // filled.
    reset();
  }

  // Decrypts and caches the string at the given index; looked up by name from the call-site bootstrap.
  private static String a(int index, long key)
      throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException,
      IllegalBlockSizeException {
    // The key a() receives is mixed with two constants; the encrypted text at this index must have
    // been encrypted under the key derived from this same value, or doFinal fails or returns other
    // text.
    long mixedKey = key ^ 0x5EL ^ 0x824225C2F392F419L;
    // The cache check means each string is decrypted at most once while its slot stays filled;
    // later calls with the same index return the stored String, whatever key they pass.
    if (decrypted[index] == null) {
      Cipher cipher;
      SecretKeyFactory keyFactory;
      try {
        // The cipher and key factory are looked up on each cache miss, and any failure here is
        // turned into a RuntimeException carrying a fixed message.
        cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
        keyFactory =
            SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
      } catch (Exception e) {
        throw new RuntimeException(MessageTextX.B("", (byte) 120, 66));
      }
      // Splits mixedKey into eight big-endian bytes: byte i is (mixedKey << 8i) >>> 56, so
      // 0x0102030405060708 gives 01, 02, 03, 04, 05, 06, 07, 08 in that order.
      byte[] keyBytes = new byte[8];
      keyBytes[0] = ((byte) (int) (mixedKey >>> 56));
      for (int i = 1; i < 8; i++) {
        keyBytes[i] = ((byte) (int) (mixedKey << i * 8 >>> 56));
      }
      // Mode 2 is Cipher.DECRYPT_MODE; the key comes from DESKeySpec over the eight bytes above,
      // and an eight-byte array serves as the IV.
      cipher.init(2,
          keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
      // Base64 decoding runs before decryption, and the plaintext bytes are read as UTF-8; a bad
      // key or corrupt text raises BadPaddingException or IllegalBlockSizeException, which
      // propagates to the caller.
      decrypted[index] =
          new String(cipher.doFinal(Base64.getDecoder().decode(encrypted[index])), StandardCharsets.UTF_8);
    }
    // Non-null on success, because the slot was filled just above if it was empty.
    return decrypted[index];
  }

  // Fills the table of encrypted strings.
  private static void reset() {
    try {
      // The seed is reset each time this method runs and mixed with the same constant that a()
      // uses, without the extra 0x5E term.
      seed = 1699169802677689820L;
      long mixedKey = seed ^ 0x824225C2F392F419L;
      Cipher cipher =
          Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
      SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[0],
          StandardCharsets.UTF_8));
      // The same big-endian byte split as in a(), applied to the seed-derived value.
      byte[] keyBytes = new byte[8];
      keyBytes[0] = ((byte) (int) (mixedKey >>> 56));
      for (int i = 1; i < 8; i++) {
        keyBytes[i] = ((byte) (int) (mixedKey << i * 8 >>> 56));
      }
      cipher.init(2,
          keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
      // With rounds at 1 the loop runs once, with round 0, so the case 0 branch fills the table.
      int rounds = 1;
      for (int round = 0; round < rounds; round++) {
        switch (round) {
          default:
            break;
          case 4:
            encrypted[0] = PatchDecoder.D("", (byte) 63, 68);
            break;
          case 2:
            encrypted[0] = KnotDecoder.B("", (byte) 63, 66);
            break;
          // Fills slots 0 through 56, one per decryptSite method; each decoder call receives an
          // empty string, a byte and a small number, and its result is stored as the encrypted
          // text for that slot.
          case 0:
            encrypted[0] = ShiftDecoder.F("", (byte) 63, 70);
            encrypted[1] = MaskDecoder.A("", (byte) 63, 65);
            encrypted[2] = RotateDecoder.E("", (byte) 63, 69);
            encrypted[3] = SwapDecoder.D("", (byte) 63, 68);
            encrypted[4] = FoldDecoder.D("", (byte) 63, 68);
            encrypted[5] = MixDecoder.F("", (byte) 63, 70);
            encrypted[6] = TwistDecoder.A("", (byte) 63, 65);
            encrypted[7] = PadDecoder.C("", (byte) 63, 67);
            encrypted[8] = ShiftDecoder.F("", (byte) 63, 70);
            encrypted[9] = MessageTextX.B("", (byte) 63, 66);
            encrypted[10] = PadDecoder.F("", (byte) 63, 70);
            encrypted[11] = PadDecoder.C("", (byte) 63, 67);
            encrypted[12] = SplitDecoder.E("", (byte) 63, 69);
            encrypted[13] = MergeDecoder.C("", (byte) 63, 67);
            encrypted[14] = FlipDecoder.A("", (byte) 63, 65);
            encrypted[15] = StepDecoder.A("", (byte) 63, 65);
            encrypted[16] = FoldDecoder.A("", (byte) 63, 65);
            encrypted[17] = WrapDecoder.C("", (byte) 63, 67);
            encrypted[18] = ScrambleDecoder.C("", (byte) 63, 67);
            encrypted[19] = ChainDecoder.B("", (byte) 63, 66);
            encrypted[20] = StepDecoder.B("", (byte) 63, 66);
            encrypted[21] = MergeDecoder.A("", (byte) 63, 65);
            encrypted[22] = SeedDecoder.D("", (byte) 63, 68);
            encrypted[23] = OffsetDecoder.E("", (byte) 63, 69);
            encrypted[24] = TwistDecoder.F("", (byte) 63, 70);
            encrypted[25] = SwapDecoder.F("", (byte) 63, 70);
            encrypted[26] = SplitDecoder.C("", (byte) 63, 67);
            encrypted[27] = OffsetDecoder.B("", (byte) 63, 66);
            encrypted[28] = MixDecoder.A("", (byte) 63, 65);
            encrypted[29] = BlendDecoder.B("", (byte) 63, 66);
            encrypted[30] = RollDecoder.A("", (byte) 63, 65);
            encrypted[31] = StepDecoder.E("", (byte) 63, 69);
            encrypted[32] = ScatterDecoder.D("", (byte) 63, 68);
            encrypted[33] = MaskDecoder.F("", (byte) 63, 70);
            encrypted[34] = ShuffleDecoder.F("", (byte) 63, 70);
            encrypted[35] = SwapDecoder.A("", (byte) 63, 65);
            encrypted[36] = StrideDecoder.E("", (byte) 63, 69);
            encrypted[37] = BlendDecoder.D("", (byte) 63, 68);
            encrypted[38] = MaskDecoder.E("", (byte) 63, 69);
            encrypted[39] = FlipDecoder.E("", (byte) 63, 69);
            encrypted[40] = PatchDecoder.E("", (byte) 63, 69);
            encrypted[41] = PadDecoder.B("", (byte) 63, 66);
            encrypted[42] = ZipDecoder.C("", (byte) 63, 67);
            encrypted[43] = StepDecoder.E("", (byte) 63, 69);
            encrypted[44] = StepDecoder.B("", (byte) 63, 66);
            encrypted[45] = StrideDecoder.B("", (byte) 63, 66);
            encrypted[46] = OffsetDecoder.E("", (byte) 63, 69);
            encrypted[47] = OffsetDecoder.A("", (byte) 63, 65);
            encrypted[48] = ScatterDecoder.D("", (byte) 63, 68);
            encrypted[49] = TrimDecoder.D("", (byte) 63, 68);
            encrypted[50] = SwapDecoder.C("", (byte) 63, 67);
            encrypted[51] = MessageTextX.B("", (byte) 63, 66);
            encrypted[52] = ChainDecoder.F("", (byte) 63, 70);
            encrypted[53] = PadDecoder.D("", (byte) 63, 68);
            encrypted[54] = BraidDecoder.E("", (byte) 63, 69);
            encrypted[55] = StrideDecoder.B("", (byte) 63, 66);
            encrypted[56] = FoldDecoder.A("", (byte) 63, 65);
            break;
          case 1:
            encrypted[0] = ShuffleDecoder.B("", (byte) 63, 66);
            encrypted[1] = StrideDecoder.B("", (byte) 63, 66);
            encrypted[2] = ScrambleDecoder.D("", (byte) 63, 68);
            encrypted[3] = ZipDecoder.F("", (byte) 63, 70);
            encrypted[4] = TwistDecoder.E("", (byte) 63, 69);
            encrypted[5] = BraidDecoder.D("", (byte) 63, 68);
            encrypted[6] = FoldDecoder.A("", (byte) 63, 65);
            encrypted[7] = PatchDecoder.A("", (byte) 63, 65);
            encrypted[8] = FlipDecoder.B("", (byte) 63, 66);
            encrypted[9] = MaskDecoder.E("", (byte) 63, 69);
            encrypted[10] = MergeDecoder.B("", (byte) 63, 66);
            encrypted[11] = PadDecoder.E("", (byte) 63, 69);
            encrypted[12] = MessageTextX.D("", (byte) 63, 68);
            encrypted[13] = TrimDecoder.C("", (byte) 63, 67);
            encrypted[14] = TwistDecoder.F("", (byte) 63, 70);
            encrypted[15] = WeaveDecoder.D("", (byte) 63, 68);
            encrypted[16] = TwistDecoder.B("", (byte) 63, 66);
            encrypted[17] = BlendDecoder.C("", (byte) 63, 67);
            encrypted[18] = ChainDecoder.E("", (byte) 63, 69);
            encrypted[19] = SeedDecoder.E("", (byte) 63, 69);
            encrypted[20] = ShiftDecoder.A("", (byte) 63, 65);
            encrypted[21] = TrimDecoder.B("", (byte) 63, 66);
            encrypted[22] = WrapDecoder.E("", (byte) 63, 69);
            encrypted[23] = ChainDecoder.B("", (byte) 63, 66);
            encrypted[24] = PadDecoder.A("", (byte) 63, 65);
            encrypted[25] = MaskDecoder.B("", (byte) 63, 66);
            encrypted[26] = SwapDecoder.C("", (byte) 63, 67);
            encrypted[27] = MessageTextX.D("", (byte) 63, 68);
            encrypted[28] = RollDecoder.B("", (byte) 63, 66);
            encrypted[29] = FlipDecoder.E("", (byte) 63, 69);
            encrypted[30] = MergeDecoder.B("", (byte) 63, 66);
            encrypted[31] = MergeDecoder.B("", (byte) 63, 66);
            encrypted[32] = ChainDecoder.C("", (byte) 63, 67);
            encrypted[33] = KnotDecoder.E("", (byte) 63, 69);
            encrypted[34] = FoldDecoder.A("", (byte) 63, 65);
            encrypted[35] = MergeDecoder.E("", (byte) 63, 69);
            encrypted[36] = FlipDecoder.F("", (byte) 63, 70);
            encrypted[37] = StepDecoder.C("", (byte) 63, 67);
            encrypted[38] = ScatterDecoder.E("", (byte) 63, 69);
            encrypted[39] = ScrambleDecoder.E("", (byte) 63, 69);
            encrypted[40] = PadDecoder.F("", (byte) 63, 70);
            encrypted[41] = FlipDecoder.E("", (byte) 63, 69);
            encrypted[42] = ZipDecoder.F("", (byte) 63, 70);
            encrypted[43] = WrapDecoder.E("", (byte) 63, 69);
            encrypted[44] = StepDecoder.C("", (byte) 63, 67);
            encrypted[45] = RollDecoder.D("", (byte) 63, 68);
            encrypted[46] = TrimDecoder.F("", (byte) 63, 70);
            encrypted[47] = KnotDecoder.D("", (byte) 63, 68);
            encrypted[48] = RollDecoder.F("", (byte) 63, 70);
            encrypted[49] = StepDecoder.B("", (byte) 63, 66);
            encrypted[50] = TrimDecoder.B("", (byte) 63, 66);
            encrypted[51] = ScatterDecoder.F("", (byte) 63, 70);
            encrypted[52] = RollDecoder.C("", (byte) 63, 67);
            encrypted[53] = ShiftDecoder.D("", (byte) 63, 68);
            encrypted[54] = WeaveDecoder.A("", (byte) 63, 65);
            encrypted[55] = SplitDecoder.F("", (byte) 63, 70);
            encrypted[56] = WeaveDecoder.E("", (byte) 63, 69);
            break;
        }
      }
    } catch (Throwable undeclared) {
      // Checked exceptions here escape the static block through sneakyThrow; the class then fails
      // to initialize.
      throw sneakyThrow(undeclared);
    }
  }

  // Bootstrap for the string call sites: binds each site to the decrypting method.
  private static Object d(MethodHandles.Lookup lookup, String name, MethodType type) {
    // Finds a static method of this class by a name built from a byte array and a type parsed from
    // a descriptor string, adapts it with asType to the site's requested type, and wraps it in a
    // MutableCallSite.
    try {
      return new MutableCallSite(lookup.findStatic(AntiBotPlugin.class,
          new String(new byte[]{97}, StandardCharsets.UTF_8),
          MethodType.fromMethodDescriptorString(SeedDecoder.A("",
              (byte) 36, 65), AntiBotPlugin.class.getClassLoader())).asType(type));
    } catch (Exception e) {
      // Any lookup or adaptation failure becomes a RuntimeException whose message includes the
      // requested name and type, with the original exception as cause.
      throw new RuntimeException(SwapDecoder.C("",
          (byte) 36, 67) + name + StepDecoder.A("", (byte) 36, 65)
          + type.toString(), e);
    }
  }

  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

  /**
   * Resolves the bootstrap method once and keeps it in cell 1, which no decryptSite method uses; a
   * failed lookup is stored too, so every later call rethrows the same error.
   */
  private static MethodHandle bootstrapHandle() {
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      try {
        // Looks up a static method of this class with bootstrapType's signature, taking a Lookup,
        // a String and a MethodType and returning Object, the same signature d has.
        linked = Linkage.keep(1,
            MethodHandles.lookup()
                .findStatic(AntiBotPlugin.class, "", bootstrapType()), null);
      } catch (ReflectiveOperationException error) {
        // Reflective failures are converted into LinkageError by Linkage.failure, so the cell only
        // ever holds a value or a LinkageError.
        linked = Linkage.keep(1, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(1, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  /**
   * Matches the three arguments that Linkage.site passes: a Lookup, a name and a MethodType.
   */
  private static MethodType bootstrapType() {
    Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(Object.class, parameters);
  }

  /**
   * Every string site has the type (int, long) returning String; invokeExact in the decryptSite
   * methods relies on exactly these types.
   */
  private static MethodType siteType() {
    Class<?>[] parameters = {int.class, long.class};
    return MethodType.methodType(String.class, parameters);
  }

  /**
   * Uses cell 0; onStart passes index0 with key0 ^ keyMask0 and reuses the result as the prefix of
   * each banner line.
   */
  private static String decryptSite0(int index, long key) {
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        // Linking runs the bootstrap with a fresh lookup, an empty name and siteType; if two
        // threads race, keep stores only the first result and both then use it.
        linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(0, null, error);
      }
    }
    try {
      // invokeExact needs the call to match (int, long)String exactly, which the parameter types
      // and the String cast provide; the linked target's type is checked against siteType in
      // Linkage.site.
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      // Throwables from the target, including checked cipher exceptions, are rethrown unchanged.
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Uses cell 2; gives the first banner line after the prefix, from index1 and key1 without a
   * mask.
   */
  private static String decryptSite1(int index, long key) {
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

  /**
   * Uses cell 3; gives the second banner line, from index2 and key2 ^ keyMask2.
   */
  private static String decryptSite2(int index, long key) {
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

  /**
   * Uses cell 4; gives the third banner line, from index3 and key3 ^ keyMask3.
   */
  private static String decryptSite3(int index, long key) {
    Linkage linked = Linkage.cells.get(4);
    if (linked == null) {
      try {
        linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(4, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Uses cell 5; gives the fourth banner line, from index4 & indexMask4 and key4.
   */
  private static String decryptSite4(int index, long key) {
    Linkage linked = Linkage.cells.get(5);
    if (linked == null) {
      try {
        linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(5, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Uses cell 6; gives the fifth banner line, from index5 and key5 ^ keyMask5.
   */
  private static String decryptSite5(int index, long key) {
    Linkage linked = Linkage.cells.get(6);
    if (linked == null) {
      try {
        linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(6, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Uses cell 7; gives the sixth banner line, from index6 & indexMask6 and key6.
   */
  private static String decryptSite6(int index, long key) {
    Linkage linked = Linkage.cells.get(7);
    if (linked == null) {
      try {
        linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(7, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Uses cell 8; gives the text placed before delegate.getVersion() in the version line.
   */
  private static String decryptSite7(int index, long key) {
    Linkage linked = Linkage.cells.get(8);
    if (linked == null) {
      try {
        linked = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(8, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Uses cell 9; gives the text appended before the cache status when that status is not NORMAL.
   */
  private static String decryptSite8(int index, long key) {
    Linkage linked = Linkage.cells.get(9);
    if (linked == null) {
      try {
        linked = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(9, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Uses cell 10; gives the text that ends the version line when the cache status is NORMAL.
   */
  private static String decryptSite9(int index, long key) {
    Linkage linked = Linkage.cells.get(10);
    if (linked == null) {
      try {
        linked = Linkage.keep(10, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(10, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Uses cell 11; gives the line logged without the prefix after the banner.
   */
  private static String decryptSite10(int index, long key) {
    Linkage linked = Linkage.cells.get(11);
    if (linked == null) {
      try {
        linked = Linkage.keep(11, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(11, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Uses cell 12; gives the first warning logged when VersionChecker reports a block.
   */
  private static String decryptSite11(int index, long key) {
    Linkage linked = Linkage.cells.get(12);
    if (linked == null) {
      try {
        linked = Linkage.keep(12, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(12, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Uses cell 13; gives the second warning line, from key12 without a mask.
   */
  private static String decryptSite12(int index, long key) {
    Linkage linked = Linkage.cells.get(13);
    if (linked == null) {
      try {
        linked = Linkage.keep(13, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(13, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Uses cell 14; gives the text placed before the Netty version in the third warning line.
   */
  private static String decryptSite13(int index, long key) {
    Linkage linked = Linkage.cells.get(14);
    if (linked == null) {
      try {
        linked = Linkage.keep(14, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(14, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Uses cell 15; gives the fourth warning line.
   */
  private static String decryptSite14(int index, long key) {
    Linkage linked = Linkage.cells.get(15);
    if (linked == null) {
      try {
        linked = Linkage.keep(15, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(15, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Uses cell 16; gives the fifth warning line.
   */
  private static String decryptSite15(int index, long key) {
    Linkage linked = Linkage.cells.get(16);
    if (linked == null) {
      try {
        linked = Linkage.keep(16, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(16, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Uses cell 17; gives the text placed before getConfig2() in the sixth warning line.
   */
  private static String decryptSite16(int index, long key) {
    Linkage linked = Linkage.cells.get(17);
    if (linked == null) {
      try {
        linked = Linkage.keep(17, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(17, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Uses cell 18; gives the last warning line before the five-second pause.
   */
  private static String decryptSite17(int index, long key) {
    Linkage linked = Linkage.cells.get(18);
    if (linked == null) {
      try {
        linked = Linkage.keep(18, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(18, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Uses cell 19; gives the first error line after CaptchaGenerationException.
   */
  private static String decryptSite18(int index, long key) {
    Linkage linked = Linkage.cells.get(19);
    if (linked == null) {
      try {
        linked = Linkage.keep(19, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(19, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Uses cell 20; gives the second error line on the captcha failure path.
   */
  private static String decryptSite19(int index, long key) {
    Linkage linked = Linkage.cells.get(20);
    if (linked == null) {
      try {
        linked = Linkage.keep(20, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(20, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Uses cell 21; gives the third error line on the captcha failure path.
   */
  private static String decryptSite20(int index, long key) {
    Linkage linked = Linkage.cells.get(21);
    if (linked == null) {
      try {
        linked = Linkage.keep(21, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(21, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Uses cell 22; gives the text that opens the line built from three system properties.
   */
  private static String decryptSite21(int index, long key) {
    Linkage linked = Linkage.cells.get(22);
    if (linked == null) {
      try {
        linked = Linkage.keep(22, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(22, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Uses cell 23; gives the key of the first System.getProperty call in that line.
   */
  private static String decryptSite22(int index, long key) {
    Linkage linked = Linkage.cells.get(23);
    if (linked == null) {
      try {
        linked = Linkage.keep(23, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(23, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Uses cell 24; gives the default used when the first property is unset.
   */
  private static String decryptSite23(int index, long key) {
    Linkage linked = Linkage.cells.get(24);
    if (linked == null) {
      try {
        linked = Linkage.keep(24, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(24, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Uses cell 25; gives the text between the first and second property values.
   */
  private static String decryptSite24(int index, long key) {
    Linkage linked = Linkage.cells.get(25);
    if (linked == null) {
      try {
        linked = Linkage.keep(25, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(25, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Uses cell 26; gives the key of the second System.getProperty call.
   */
  private static String decryptSite25(int index, long key) {
    Linkage linked = Linkage.cells.get(26);
    if (linked == null) {
      try {
        linked = Linkage.keep(26, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(26, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Uses cell 27; gives the default for the second property, from index26 & indexMask26.
   */
  private static String decryptSite26(int index, long key) {
    Linkage linked = Linkage.cells.get(27);
    if (linked == null) {
      try {
        linked = Linkage.keep(27, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(27, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Uses cell 28; gives the text between the second and third property values.
   */
  private static String decryptSite27(int index, long key) {
    Linkage linked = Linkage.cells.get(28);
    if (linked == null) {
      try {
        linked = Linkage.keep(28, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(28, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Uses cell 29; gives the key of the third System.getProperty call.
   */
  private static String decryptSite28(int index, long key) {
    Linkage linked = Linkage.cells.get(29);
    if (linked == null) {
      try {
        linked = Linkage.keep(29, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(29, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Uses cell 30; gives the default for the third property.
   */
  private static String decryptSite29(int index, long key) {
    Linkage linked = Linkage.cells.get(30);
    if (linked == null) {
      try {
        linked = Linkage.keep(30, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(30, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Uses cell 31; gives the text that closes the three-property line.
   */
  private static String decryptSite30(int index, long key) {
    Linkage linked = Linkage.cells.get(31);
    if (linked == null) {
      try {
        linked = Linkage.keep(31, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(31, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Uses cell 32; gives the text placed before the next property value.
   */
  private static String decryptSite31(int index, long key) {
    Linkage linked = Linkage.cells.get(32);
    if (linked == null) {
      try {
        linked = Linkage.keep(32, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(32, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Uses cell 33; gives that property's key.
   */
  private static String decryptSite32(int index, long key) {
    Linkage linked = Linkage.cells.get(33);
    if (linked == null) {
      try {
        linked = Linkage.keep(33, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(33, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Uses cell 34; gives that property's default.
   */
  private static String decryptSite33(int index, long key) {
    Linkage linked = Linkage.cells.get(34);
    if (linked == null) {
      try {
        linked = Linkage.keep(34, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(34, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Uses cell 35; gives the text placed before the following property value.
   */
  private static String decryptSite34(int index, long key) {
    Linkage linked = Linkage.cells.get(35);
    if (linked == null) {
      try {
        linked = Linkage.keep(35, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(35, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Uses cell 36; gives that property's key, from key35 ^ keyMask35.
   */
  private static String decryptSite35(int index, long key) {
    Linkage linked = Linkage.cells.get(36);
    if (linked == null) {
      try {
        linked = Linkage.keep(36, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(36, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Uses cell 37; gives that property's default.
   */
  private static String decryptSite36(int index, long key) {
    Linkage linked = Linkage.cells.get(37);
    if (linked == null) {
      try {
        linked = Linkage.keep(37, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(37, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Uses cell 38; gives the error line logged before the conditional block.
   */
  private static String decryptSite37(int index, long key) {
    Linkage linked = Linkage.cells.get(38);
    if (linked == null) {
      try {
        linked = Linkage.keep(38, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(38, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Uses cell 39; gives the prefix that the lowercased property value is tested against with
   * startsWith.
   */
  private static String decryptSite38(int index, long key) {
    Linkage linked = Linkage.cells.get(39);
    if (linked == null) {
      try {
        linked = Linkage.keep(39, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(39, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Uses cell 40; gives the key of the property whose value is lowercased and tested.
   */
  private static String decryptSite39(int index, long key) {
    Linkage linked = Linkage.cells.get(40);
    if (linked == null) {
      try {
        linked = Linkage.keep(40, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(40, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Uses cell 41; gives the default for that property, so the tested value is never null.
   */
  private static String decryptSite40(int index, long key) {
    Linkage linked = Linkage.cells.get(41);
    if (linked == null) {
      try {
        linked = Linkage.keep(41, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(41, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Uses cell 42; gives the first of the seven lines logged only when the prefix test matches.
   */
  private static String decryptSite41(int index, long key) {
    Linkage linked = Linkage.cells.get(42);
    if (linked == null) {
      try {
        linked = Linkage.keep(42, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(42, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Uses cell 43; gives the second conditional error line.
   */
  private static String decryptSite42(int index, long key) {
    Linkage linked = Linkage.cells.get(43);
    if (linked == null) {
      try {
        linked = Linkage.keep(43, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(43, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Uses cell 44; gives the third conditional error line.
   */
  private static String decryptSite43(int index, long key) {
    Linkage linked = Linkage.cells.get(44);
    if (linked == null) {
      try {
        linked = Linkage.keep(44, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(44, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Uses cell 45; gives the fourth conditional error line.
   */
  private static String decryptSite44(int index, long key) {
    Linkage linked = Linkage.cells.get(45);
    if (linked == null) {
      try {
        linked = Linkage.keep(45, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(45, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Uses cell 46; gives the fifth conditional error line.
   */
  private static String decryptSite45(int index, long key) {
    Linkage linked = Linkage.cells.get(46);
    if (linked == null) {
      try {
        linked = Linkage.keep(46, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(46, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Uses cell 47; gives the sixth conditional error line.
   */
  private static String decryptSite46(int index, long key) {
    Linkage linked = Linkage.cells.get(47);
    if (linked == null) {
      try {
        linked = Linkage.keep(47, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(47, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Uses cell 48; gives the last conditional error line.
   */
  private static String decryptSite47(int index, long key) {
    Linkage linked = Linkage.cells.get(48);
    if (linked == null) {
      try {
        linked = Linkage.keep(48, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(48, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Uses cell 49; gives the first of the four lines logged on every captcha failure after the
   * conditional block.
   */
  private static String decryptSite48(int index, long key) {
    Linkage linked = Linkage.cells.get(49);
    if (linked == null) {
      try {
        linked = Linkage.keep(49, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(49, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Uses cell 50; gives the second of those closing lines.
   */
  private static String decryptSite49(int index, long key) {
    Linkage linked = Linkage.cells.get(50);
    if (linked == null) {
      try {
        linked = Linkage.keep(50, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(50, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Uses cell 51; gives the third of those closing lines.
   */
  private static String decryptSite50(int index, long key) {
    Linkage linked = Linkage.cells.get(51);
    if (linked == null) {
      try {
        linked = Linkage.keep(51, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(51, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Uses cell 52; gives the last line before the thirty-second pause.
   */
  private static String decryptSite51(int index, long key) {
    Linkage linked = Linkage.cells.get(52);
    if (linked == null) {
      try {
        linked = Linkage.keep(52, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(52, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Uses cell 53; gives the first error line when fetching the listener config throws.
   */
  private static String decryptSite52(int index, long key) {
    Linkage linked = Linkage.cells.get(53);
    if (linked == null) {
      try {
        linked = Linkage.keep(53, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(53, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Uses cell 54; gives the second error line on that path.
   */
  private static String decryptSite53(int index, long key) {
    Linkage linked = Linkage.cells.get(54);
    if (linked == null) {
      try {
        linked = Linkage.keep(54, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(54, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Uses cell 55; gives the text placed before getConfig2() in the third error line.
   */
  private static String decryptSite54(int index, long key) {
    Linkage linked = Linkage.cells.get(55);
    if (linked == null) {
      try {
        linked = Linkage.keep(55, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(55, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Uses cell 56; gives the text placed after getConfig2() in that line.
   */
  private static String decryptSite55(int index, long key) {
    Linkage linked = Linkage.cells.get(56);
    if (linked == null) {
      try {
        linked = Linkage.keep(56, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(56, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Uses cell 57, the last of the 58 cells; gives the file name checked in the data folder.
   */
  private static String decryptSite56(int index, long key) {
    Linkage linked = Linkage.cells.get(57);
    if (linked == null) {
      try {
        linked = Linkage.keep(57, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(57, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  // Holds each lazily linked call site or the error that linking it raised.
  private static final class Linkage {
    /**
     * Cell 0 serves decryptSite0, cell 1 holds the bootstrap handle, and cells 2 to 57 serve
     * decryptSite1 to decryptSite56; the atomic array lets threads publish results without locks.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(58);
    /**
     * Holds a linked CallSite or MethodHandle; it is null when error is set.
     */
    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * compareAndSet installs the new entry only if the cell is still empty, and the entry read
     * back is returned, so every caller sees the first result stored, whether value or error.
     */
    static Linkage keep(int cell, Object value, LinkageError error) {
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }

    /**
     * Rethrows the stored linkage error on each call, so a site that failed to link fails the same
     * way every time it is used.
     */
    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * Runs the bootstrap with the lookup, name and type; the result must be a CallSite whose
     * target type equals the requested type, which arguments[2] holds.
     */
    static Object site(MethodHandle bootstrap, Object... arguments) {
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
        // Errors, including the ClassCastException and WrongMethodTypeException thrown above once
        // wrapped, leave as errors; every other throwable is wrapped in BootstrapMethodError.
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

    /**
     * Maps a reflective failure onto the matching LinkageError; a cause that is already a
     * LinkageError is returned as it is.
     */
    static LinkageError failure(ReflectiveOperationException thrown) {
      if (thrown.getCause() instanceof LinkageError) {
        return (LinkageError) thrown.getCause();
      }
      // IncompatibleClassChangeError is the fallback; the three checks below replace it for
      // access, method and field failures, so a NoSuchMethodException becomes a NoSuchMethodError.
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
      // The cause is the original cause when there is one, otherwise the reflective exception
      // itself, so the first failure stays in the chain.
      error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
      return error;
    }

    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      throw (T) thrown;
    }
  }
}
