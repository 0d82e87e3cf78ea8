/*
 * Screens incoming proxy connections and decides, per login stage, whether a player is accepted,
 * delayed, rejected or recorded on a ban list. Status pings, name checks and player-data requests
 * each count themselves on the shared `BungeeContext` counters. They then consult the exempt and
 * trusted lists and the per-name `LoginSession` kept by the `ConnectionCache`. `handle` must run
 * first, because it builds every reply chain that `getPlayerData` and `evaluate` return.
 * `getPlayerData` walks through rejoin, name and attempt checks and then hands off to `evaluate`,
 * a recursive state machine over the session's action that can also return deferred results.
 * Constant text is decrypted lazily through linked call sites, and each link is cached once in a
 * shared slot array.
 */
package com.prisarel.antibot;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class AntiBotGuard implements PlayerHandler, EventListener {

   /**
    * Passed to `wasAttackedWithin` in `evaluate` as the look-back window when attack-only
    * verification is on.
    */
   private static long sigCutoff = Long.reverse(1281274093986906112L);
   private static final int joinWindowMillis;
   private static final int tokenLimit;
   /**
    * Shared reply with all-null parts, returned whenever a name has just been recorded on the ban
    * list.
    */
   private static final CompositeHandler emptyChain;
   /**
    * Filled lazily by `a`, one entry per index of `encryptedStrings`; a null entry means that
    * index has not been decrypted yet.
    */
   private static String[] decryptedStrings;
   private static String[] encryptedStrings;
   /**
    * Seed that `initStrings` mixes with a fixed constant to derive the decryption key for the
    * string table.
    */
   private static long stringSeed;
   /**
    * One shared instance, returned by `evaluate` when a checked profile should go on without a
    * message.
    */
   private final NeutralAction neutralResult = new NeutralAction();
   private final ConnectionCache addressFilter;
   private final ConnectionFilter3 banList;
   private final ServerConnector sessionTracker;
   private final StringPacketFactory cacheStore;
   private final CacheStore connectionState;
   private final BungeeContext clock;
   /**
    * Every chain field below stays null until `handle` runs, because the constructor does not set
    * any of them, so replies before that are null.
    */
   private CompositeHandler pendingChain;
   private CompositeHandler denyChain;
   private CompositeHandler rejectChain;
   private CompositeHandler cooldownChain;
   private CompositeHandler rejectChainCf;
   private CompositeHandler successChain;
   private CompositeHandler tempBanChain;
   private CompositeHandler tempDenyChain;
   private CompositeHandler throttleChain;
   private CompositeHandler denyChainCf;
   private CompositeHandler joinChain;
   private CompositeHandler queueChain;
   private CompositeHandler allowChain;

   static {
      // Both arrays must exist before `initStrings` runs, since it writes into `encryptedStrings`
      // straight away.
      decryptedStrings = new String[4];
      encryptedStrings = new String[4];
      initStrings();
      joinWindowMillis = Integer.reverse(250085376);
      tokenLimit = Integer.reverse(1000341504);
      emptyChain = new CompositeHandler(null, null, null);
   }

   /**
    * Counts the check, then returns true for an exempt address and name pair, or when the allowed
    * counter has not passed the configured threshold. For example, with a threshold of 50, a
    * counter of 50 gives true and 51 gives false.
    */
   @Override
   public boolean isBlocked(ChannelSession2 connection) {
      this.clock.countAllowedCheck();
      if (BotPunisher.isExempt(connection.getRemoteAddress().getAddress(), connection.getUsername())) {
         return true;
      }
      return this.clock.allowedCounter().get() <= BotPunisher.allowThreshold.get();
   }

   /**
    * Same shape as `isBlocked`, but compared on the accepted counter against `blockThreshold`.
    */
   @Override
   public boolean isBlockedByName(ChannelSession2 connection) {
      this.clock.countAcceptCheck();
      if (BotPunisher.isExempt(connection.getRemoteAddress().getAddress(), connection.getUsername())) {
         return true;
      }
      return this.clock.acceptedCounter().get() <= BotPunisher.blockThreshold.get();
   }

   /**
    * Rebuilds every reply chain from the current message configuration, closing each old chain
    * through `replaceHandler`. It can therefore be called again after a reload without leaking the
    * previous handlers.
    */
   @Override
   public void handle(AntiBotPlugin plugin) {
      this.pendingChain = this.replaceHandler(this.pendingChain, Messages.PENDING.format(new Object[0]));
      // durations below one second keep one decimal place
      String formattedDuration = BotPunisher.blockDuration.get() < 1000
              ? TextConstants.formatDecimal(BotPunisher.blockDuration.get() / 1000.0, 1)
              : Integer.toString(BotPunisher.blockDuration.get() / 1000);
      // For example, a `blockDuration` of 500 ms formats as "0.5", while 2500 ms becomes "2"
      // through integer division, so partial seconds above one are dropped.
      this.denyChain = this.replaceHandler(this.denyChain,
              Messages.DENIED.format(new Object[]{formattedDuration, TrackEvent.DENY.label()}));
      this.rejectChain = this.replaceHandler(this.rejectChain,
              Messages.DENIED.format(new Object[]{formattedDuration, TrackEvent.REJECT.label()}));
      this.cooldownChain = this.replaceHandler(this.cooldownChain,
              Messages.DENIED.format(new Object[]{formattedDuration, TrackEvent.COOLDOWN.label()}));
      this.rejectChainCf = this.replaceHandler(this.rejectChainCf, Messages.REJECTED.format(new Object[0]));
      this.successChain = this.replaceHandler(this.successChain, Messages.SUCCESS.format(new Object[0]));
      this.tempBanChain = this.replaceHandler(this.tempBanChain, Messages.TEMP_BAN.format(new Object[0]));
      this.tempDenyChain = this.replaceHandler(this.tempDenyChain, Messages.TEMP_DENY.format(new Object[0]));
      this.throttleChain = this.replaceHandler(this.throttleChain, Messages.THROTTLE.format(new Object[0]));
      this.denyChainCf = this.replaceHandler(this.denyChainCf, Messages.CHECKING.format(new Object[0]));
      this.joinChain = this.replaceHandler(this.joinChain, Messages.JOIN.format(new Object[0]));
      // When no server address is known, the queue message uses a text fetched through the linked
      // string lookup instead of a server key.
      StringPair server = this.sessionTracker.getServerAddress();
      this.queueChain = this.replaceHandler(this.queueChain, Messages.QUEUE.format(new Object[]{
              BotPunisher.serverInfo.format(new Object[0]),
              server == null ? fallbackNameString(3, Long.reverse(721922270324546625L)) : server.getKey()}));
      this.allowChain = this.replaceHandler(this.allowChain, Messages.ALLOW.format(new Object[0]));
   }

   /**
    * Counts the ping entry and marks it only when all three conditions hold: strict mode is on,
    * the address is listed, and the ping text contains the marker string. Otherwise the category
    * is `NONE`.
    */
   @Override
   public CacheCategory addEntry(ChannelSession2 connection, int playerCount, String ping, int maxPlayers, EntryKind status) {
      this.clock.countEntry();
      if (AntiBotGuard2.isStrictMode()
              && AntiBotGuard2.isListedAddress(connection.getRemoteAddress().getAddress())
              && ping.contains(statusMarkerString(2, Long.reverse(4613032348372655169L) ^ Long.reverse(5332261958806667264L)))) {
         return CacheCategory.MARKED;
      }
      return CacheCategory.NONE;
   }

   // Bootstrap for the string call sites; links them to the static decryptor a(int, long).
   private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
      try {
         return new MutableCallSite(lookup.findStatic(AntiBotGuard.class,
                 new String(new byte[]{97}, StandardCharsets.UTF_8),
                 MethodType.fromMethodDescriptorString(DescriptorText.decode("\u00ed\u010f\u0111\u00f1\u0115\u0134\u012c\u0142\u012e\u00fd\u013b\u0131\u013f\u0139\u0102\u0127\u0149\u0148\u0140\u0146\u0140\u0115",
                 (byte) 35, 65), AntiBotGuard.class.getClassLoader()))
                 .asType(type));
      } catch (Exception e) {
         throw new RuntimeException(BootstrapErrorText.decode("\u0481\u048e\u048d\u0450\u0490\u048c\u0487\u0490\u049b\u048a\u0457\u048a\u0498\u049f\u0495\u048f\u049d\u04a3\u045f\u07f2\u07f4\u07e7\u07e5\u07fd\u07ee\u07ff\u07db\u07f8\u07e3\u07ce\u0801\u07f2\u0478",
                 (byte) 35, 67) + name + SeparatorText.decode("\u0519", (byte) 35, 70)
                 + type.toString(), e);
      }
   }

   // Decrypts the string at the given index once and caches it.
   private static String a(int index, long keyHash) throws InvalidAlgorithmParameterException, InvalidKeyException,
           InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      long mask = keyHash ^ 0x52L ^ 0x8fbcf9fbe3170971L;
      if (decryptedStrings[index] == null) {
         Cipher cipher;
         SecretKeyFactory keyFactory;
         try {
            cipher = Cipher.getInstance(new String(new byte[]{(byte)(29 + 39), (byte)(3 + 66), (byte)(20 + 63), (byte)(43 + 4), 67, (byte)(33 + 33), (byte)(60 + 7), (byte)(16 + 31), 80, (byte)(54 + 21), (byte)(6 + 61), (byte)(12 + 71), (byte)(51 + 2), (byte)(68 + 12), (byte)(11 + 86), (byte)(64 + 36), (byte)(52 + 48), (byte)(55 + 50), (byte)(3 + 107), (byte)(74 + 29)}, StandardCharsets.UTF_8));
            keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{(byte)(53 + 15), (byte)(13 + 56), 83}, StandardCharsets.UTF_8));
         } catch (Exception e) {
            throw new RuntimeException(CipherErrorText.decode("\u00ee\u00fb\u00fa\u00bd\u00fd\u00f9\u00f4\u00fd\u0108\u00f7\u00c4\u00f7\u0105\u010c\u0102\u00fc\u010a\u0110\u00cc\u045f\u0461\u0454\u0452\u046a\u045b\u046c\u0448\u0465\u0450\u043b\u046e\u045f",
                    (byte) 6, 66));
         }

         byte[] key = new byte[8];
         key[0] = (byte)((int)(mask >>> 56));

         for (int position = 1; position < 8; ++position) {
            key[position] = (byte)((int)(mask << position * 8 >>> 56));
         }

         byte[] iv = new byte[8];
         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(key)), new IvParameterSpec(iv));
         byte[] decryptedBytes = Base64.getDecoder().decode(encryptedStrings[index]);
         String decrypted = new String(cipher.doFinal(decryptedBytes), StandardCharsets.UTF_8);
         decryptedStrings[index] = decrypted;
      }

      return decryptedStrings[index];
   }

   /**
    * Drives a session through its action states until some state yields a reply. Several branches
    * change the action and call `evaluate` again on the new state. `cycles` is the delay already
    * spent on this session: 0 on the first call from `getPlayerData`, and larger on a scheduled
    * retry. Falling out of the labeled block leads to the token and retry handling at the end. A
    * plain `break` inside the switch leads instead to the deferred confirmation reply built after
    * it.
    */
   private ConnectionResult evaluate(ChannelSession2 connection, LoginSession session, int cycles) {
      SessionAction action = session.getAction();
      checks: {
         // Dispatches through a lookup table from the action's ordinal to the case numbers, so the
         // case numbers here are not the enum ordinals themselves.
         switch (SwitchMapHolder5.$SwitchMap$com$prisarel$antibot$SessionAction[action.ordinal()]) {
         case 1:
            // Records the address and host before marking the session `ALLOWED`; then the token
            // and retry handling below runs.
            this.addressFilter.record(connection.getRemoteAddress().getAddress(), session.getHost());
            session.setAction(SessionAction.ALLOWED);
            break checks;
         case 2:
            break checks;
         case 3: {
            // With verification off, a trusted token joins at once. With it on, a trusted token is
            // sent to the queue only when one of these also holds: attack-only mode is off, the
            // level is raised, or an attack fell within `sigCutoff`.
            if (!BotPunisher.verification.isEnabled()) {
               if (BotPunisher.isTrustedName(session.getToken())) {
                  return this.joinChain;
               }
            } else if ((!BotPunisher.attackOnly.isEnabled() || this.clock.getLevel().isRaised()
                    || this.clock.wasAttackedWithin(System.currentTimeMillis(), sigCutoff))
                    && BotPunisher.isTrustedName(session.getToken())) {
               session.setAction(SessionAction.DENIED);
               return this.queueChain;
            }
            // This `break` leaves only the switch, not the labeled block, so a raised level yields
            // the deferred confirmation reply.
            if (this.clock.getLevel().isRaised()) {
               session.setAction(SessionAction.LIMITED);
               break;
            }
            int configuredMode = BotPunisher.checkMode.get();
            byte optionsFlags = session.getFlags();
            // Mode 1 always takes the else branch, and mode 2 takes it only when the session flags
            // are nonzero. Any other mode, or mode 2 with zero flags, gets `VERIFYING`. In the
            // else branch, `QUEUED` needs non-default flags, extra checks enabled, room under
            // `extraCheckLimit` and a checked profile; otherwise the session is `DENIED`.
            if (configuredMode != 1 && (configuredMode != 2 || optionsFlags == 0)) {
               session.setAction(SessionAction.VERIFYING);
            } else {
               session.setAction(optionsFlags != LoginSession.DEFAULT_FLAGS
                       && BotPunisher.extraCheck.isEnabled()
                       && this.connectionState.size() < BotPunisher.extraCheckLimit.get()
                       && connection.getProfile().matches(PacketType.CHECKED)
                       ? SessionAction.QUEUED : SessionAction.DENIED);
            }
            // Re-dispatches on the action just set, keeping the same `cycles` count.
            return this.evaluate(connection, session, cycles);
         }
         case 4:
            break;
         case 5:
            return this.queueChain;
         case 6:
            // A checked profile gets the neutral reply and is only marked `DENIED` when strict
            // extra checks are on during an attack. Any other profile is denied and queued.
            if (connection.getProfile().matches(PacketType.CHECKED)) {
               if (BotPunisher.strictExtraCheck.isEnabled() && this.clock.isUnderAttack(System.currentTimeMillis())) {
                  session.setAction(SessionAction.DENIED);
               }
               return this.neutralResult;
            }
            session.setAction(SessionAction.DENIED);
            return this.queueChain;
         case 7:
         case 8:
            // Marks the session active and stores its host, then falls through into the
            // verification wait of the next case.
            session.setAction(SessionAction.VERIFYING);
            session.setActive(true);
            session.getStore().put(session.getHost());
         case 9:
            // An unverified session waits for the level to be raised. The task allows the session
            // only if the last level change happened no more than 6000 ms before the task runs,
            // and returns null otherwise.
            if (!session.isVerified()) {
               String ip = session.getHost();
               ResultSupplier task = () -> {
                  LevelState state = this.clock.getLevel();
                  session.setActive(true);
                  session.getStore().put(ip);
                  if (state.isRaised() && System.currentTimeMillis() - this.clock.getLastChange() <= 6000L) {
                     if (session.getToken() == null) {
                        this.addressFilter.record(connection.getRemoteAddress().getAddress(), session.getHost());
                     }
                     session.setAction(SessionAction.ALLOWED);
                     return this.allowChain;
                  }
                  return null;
               };
               // The wait is capped at a total of 1500 cycles, counting those already spent. At
               // `cycles` 0 the task is deferred by 1500, at 200 it is deferred by 1300, and at
               // 1500 or more it runs at once.
               int cyclesLeft = 1500 - cycles;
               if (cyclesLeft > 0) {
                  return new IndexedHolder(task::call, cyclesLeft);
               }
               return (ConnectionResult) task.call();
            }
            // A verified session with a checked profile whose host is not yet stored gets the
            // neutral reply under mode 1, a raised level, or mode 2 with flags set. Otherwise the
            // reply is null.
            if (BotPunisher.extraCheck.isEnabled()
                    && connection.getProfile().matches(PacketType.CHECKED)
                    && !session.getStore().containsKey(session.getHost())) {
               int configuredMode = BotPunisher.checkMode.get();
               if (configuredMode == 1 || this.clock.getLevel().isRaised()
                       || configuredMode == 2 && session.getFlags() != 0) {
                  return this.neutralResult;
               }
            }
            return null;
         // Any action without a case here is a state error that names the remote address and the
         // action.
         default:
            throw new IllegalStateException(stateErrorPrefix(0, Long.reverse(721922270324546625L)) + connection.getRemoteAddress()
                    + stateErrorSeparator(1, Long.reverse(4613032348372655169L) ^ Long.reverse(5332261958806667264L)) + action);
         }

         // Shows the checking message and acts on the boolean it is later given. True denies the
         // session. False repeats the mode decision of the third case, except that a raised level
         // also forces the else branch.
         return new StringVault(this.denyChainCf, confirmed -> {
            if (confirmed) {
               session.setAction(SessionAction.DENIED);
            } else {
               int configuredMode = BotPunisher.checkMode.get();
               byte optionsFlags = session.getFlags();
               if (configuredMode != 1 && !this.clock.getLevel().isRaised() && (configuredMode != 2 || optionsFlags == 0)) {
                  session.setAction(SessionAction.VERIFYING);
               } else {
                  session.setAction(optionsFlags != LoginSession.DEFAULT_FLAGS
                          && BotPunisher.extraCheck.isEnabled()
                          && this.connectionState.size() < BotPunisher.extraCheckLimit.get()
                          && connection.getProfile().matches(PacketType.CHECKED)
                          ? SessionAction.QUEUED : SessionAction.DENIED);
               }
            }
         }, 500, 1500);
      }

      // A session holding a token is moved to `PENDING` and evaluated again.
      if (session.getToken() != null) {
         session.setAction(SessionAction.PENDING);
         return this.evaluate(connection, session, cycles);
      }
      // Only a first call with no attack running may schedule one retry, and only while the
      // pending-address count stays within `pendingLimit`. The retry passes `cycles + retryDelay`,
      // which is nonzero, so it never schedules a second one. For example, a `retryDelay` of 20
      // re-enters with `cycles` 20.
      if (cycles == 0 && !this.clock.isUnderAttack(System.currentTimeMillis())
              && this.addressFilter.size() <= BotPunisher.pendingLimit.get()) {
         int defaultCycles = BotPunisher.retryDelay.get();
         if (defaultCycles > 0) {
            return new IndexedHolder(() -> this.evaluate(connection, session, cycles + defaultCycles), defaultCycles);
         }
      }
      return this.denyChainCf;
   }

   /**
    * Decides whether a connection may skip the later checks. Trusted and exempt addresses are
    * accepted. Otherwise the decision depends on how many times this name has been seen recently
    * according to its session.
    */
   @Override
   public CacheKind getSession(ChannelSession2 connection) {
      this.clock.countSessionLookup();
      if (AntiBotGuard2.isAddressCheckEnabled() && AntiBotGuard2.isTrusted(connection.getRemoteAddress().getAddress())) {
         return CacheKind.ACCEPT;
      }
      String name = connection.getUsername();
      if (BotPunisher.isExempt(connection.getRemoteAddress().getAddress(), name)) {
         return CacheKind.ACCEPT;
      }
      long currentTime = System.currentTimeMillis();
      LoginSession session = this.addressFilter.sessionFor(name);
      int elapsed = session.countSince(currentTime);
      // Three or fewer hits pass when the filter is inactive or the session is verified. Exactly
      // four hits always proceeds.
      if (elapsed <= 3) {
         if (!this.clock.isFilterActive() || session.isVerified()) {
            this.clock.countPassed();
            return CacheKind.ACCEPT;
         }
      } else if (elapsed >= 5 && this.clock.isOverloaded(currentTime)) {
         if (elapsed >= 8) {
            this.banList.recordAccess(name);
         } else {
            session.record(TrackEvent.FLOOD, currentTime);
         }
      }
      return CacheKind.PROCEED;
   }

   /**
    * Runs the player-data checks in a fixed order, and the first one that matches supplies the
    * reply. An exempt address and name pair gets null, which means no reply chain is applied.
    */
   @Override
   @Nullable
   public ConnectionResult getPlayerData(ChannelSession2 connection, String value) {
      this.clock.countPlayerData();
      InetAddress address = connection.getRemoteAddress().getAddress();
      String name = connection.getUsername();
      if (BotPunisher.isExempt(address, name)) {
         return null;
      }
      long currentTime = System.currentTimeMillis();
      LoginSession session = this.addressFilter.sessionFor(name);
      // A session that the connection does not allow is graded by its recent count. One to three
      // hits get the soft rejection, four hits log a rejection, and any other count goes to the
      // ban list, including zero.
      if (!connection.isAllowed(session)) {
         switch (session.countRecent(currentTime)) {
         case 1:
         case 2:
         case 3:
            return this.rejectChainCf;
         case 4:
            session.record(TrackEvent.REJECT, currentTime);
            return this.rejectChain;
         default:
            this.banList.recordAccess(name);
            return emptyChain;
         }
      }
      // An empty value counts as a denial. During an attack the name is also put on the ban list.
      if (value.isEmpty()) {
         session.record(TrackEvent.DENY, currentTime);
         if (this.clock.isUnderAttack(currentTime)) {
            this.banList.recordAccess(name);
            return emptyChain;
         }
         return this.denyChain;
      }
      // A matching name only matters during an attack. Code 3 succeeds, code 4 logs a cooldown,
      // and codes of 5 or more ban; codes below 3 continue to the name checks.
      if (session.matchesName(value, currentTime) && this.clock.isUnderAttack(currentTime)) {
         int code = session.getCode();
         if (code >= 3) {
            switch (code) {
            case 3:
               return this.successChain;
            case 4:
               session.record(TrackEvent.COOLDOWN, currentTime);
               return this.cooldownChain;
            default:
               this.banList.recordAccess(name);
               return emptyChain;
            }
         }
      }

      // Status -1 means the name has not been classified yet. The result is cached on the session
      // as 0 (valid), 1 (bad format) or 2 (blocked), so the patterns run at most once per session.
      switch (session.getNameStatus()) {
      case -1: {
         boolean attackWindow = this.clock.isUnderAttack(currentTime);
         // To count as valid, a name must be under 24 characters and match the name pattern. It is
         // then checked against the blocked-name pattern.
         if (value.length() < 24 && BotPunisher.namePattern().matcher(value).matches()) {
            if (BotPunisher.blockedNamePattern().matcher(value).matches()) {
               session.setNameStatus((byte) 2);
               session.record(TrackEvent.DENY, currentTime);
               if (attackWindow) {
                  this.banList.recordAccess(name);
                  return emptyChain;
               }
               return this.denyChain;
            }
            session.setNameStatus((byte) 0);
            break;
         }
         session.setNameStatus((byte) 1);
         if (attackWindow) {
            this.banList.recordAccess(name);
            return emptyChain;
         }
         return this.pendingChain;
      }
      case 1:
         return this.pendingChain;
      case 2:
         return this.denyChain;
      default:
         break;
      }

      // The previous attempt time is read before `touch` overwrites it, so the rejoin window is
      // measured from the earlier attempt and not from this one.
      long lastAttemptTime = session.getLastAttempt();
      session.touch(currentTime);
      if (currentTime - lastAttemptTime <= BotPunisher.rejoinWindow.get()) {
         // Inside the window, one to three recent hits are softly rejected and four or five
         // succeed. Any other count logs a rejection, and during an attack it also bans.
         switch (session.countRecent(currentTime)) {
         case 1:
         case 2:
         case 3:
            return this.rejectChainCf;
         case 4:
         case 5:
            return this.successChain;
         default:
            session.record(TrackEvent.REJECT, currentTime);
            if (this.clock.isUnderAttack(currentTime)) {
               this.banList.recordAccess(name);
               return emptyChain;
            }
            return this.rejectChain;
         }
      }
      // A recent tracked event is reported directly on the channel only while the level is raised
      // or an attack happened in the last 5000 ms.
      if (session.hasRecentEvent(currentTime)) {
         TrackEvent event = session.getLastEvent();
         if (this.clock.getLevel().isRaised() || this.clock.wasAttackedWithin(currentTime, 5000L)) {
            String msg = Messages.FLAGGED.format(new Object[]{event.label()});
            return this.cacheStore.writeToChannel(connection.getChannel(), connection.getProfile(), msg);
         }
      }
      if (session.getAttempts() >= BotPunisher.maxAttempts.get()) {
         return this.tempBanChain;
      }
      if (!this.sessionTracker.isEnabled() && session.getAction() != SessionAction.PENDING) {
         return this.tempDenyChain;
      }
      if (!this.connectionState.isReady()) {
         return this.throttleChain;
      }
      if (!BotPunisher.verification.isEnabled()) {
         String token = session.getToken();
         if (token != null && BotPunisher.isTrustedName(token)) {
            return this.joinChain;
         }
      }
      // Every earlier check has passed, so the state machine starts with no delay spent.
      return this.evaluate(connection, session, 0);
   }

   /**
    * Runs once from the static initializer. It derives the key from `stringSeed` and fills
    * `encryptedStrings` with encoded entries. Any failure is rethrown unchecked, which aborts
    * class initialization.
    */
   private static void initStrings() {
      try {
         stringSeed = -9062715265991368702L;
         long mask = stringSeed ^ 0x8fbcf9fbe3170971L;
         Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte)(6 + 62), (byte)(22 + 47), (byte)(69 + 14), (byte)(15 + 32), 67, (byte)(45 + 21), 67, (byte)(30 + 17), (byte)(54 + 26), (byte)(6 + 69), (byte)(22 + 45), (byte)(6 + 77), (byte)(39 + 14), (byte)(38 + 42), (byte)(11 + 86), (byte)(24 + 76), (byte)(52 + 48), (byte)(30 + 75), (byte)(77 + 33), (byte)(87 + 16)}, StandardCharsets.UTF_8));
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, (byte)(38 + 31), 83}, StandardCharsets.UTF_8));
         byte[] key = new byte[8];
         // The key is the eight bytes of `mask`, most significant first, which gives the 8-byte
         // length `DESKeySpec` requires. For example, a mask of 0x0102030405060708 yields
         // {1,2,3,4,5,6,7,8}.
         key[0] = (byte)((int)(mask >>> 56));
         for (int position = 1; position < 8; position++) {
            key[position] = (byte)((int)(mask << position * 8 >>> 56));
         }
         // Mode 2 is `Cipher.DECRYPT_MODE`.
         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(key)), new IvParameterSpec(new byte[8]));
         // With `passes` set to 1 the loop runs only once, so only the case 0 assignments take
         // effect.
         int passes = 1;
         for (int pass = 0; pass < passes; pass++) {
            switch (pass) {
            case 0:
               encryptedStrings[0] = EntryText.decode("\u016e\u0157\u014f\u0175\u0177\u0178\u0151\u0170\u0155\u017e\u0181\u016c\u0156\u013e\u015e\u0183\u014e\u015e\u0180\u0149\u0182\u0182\u0154\u0156\u0145\u0170\u015a\u015c\u0171\u0170\u0195\u016f",
                       (byte) 63, 66);
               encryptedStrings[1] = ShortEntryText.decode("\u0551\u0540\u0532\u0569\u0577\u0578\u0547\u055a\u053a\u055c\u0578\u0543",
                       (byte) 63, 70);
               encryptedStrings[2] = MediumEntryText.decode("\u0157\u0153\u0137\u0157\u0139\u014a\u016c\u014a\u0159\u0159\u0177\u014c\u016a\u014c\u0174\u015d\u0164\u0151\u0188\u0166\u016a\u0153\u0150\u0151",
                       (byte) 63, 65);
               encryptedStrings[3] = TailEntryText.decode("\u04c6\u04c9\u04a8\u04ba\u04cf\u04e7\u04ec\u04da\u04ad\u04d3\u04ac\u04ba",
                       (byte) 63, 67);
               break;
            case 1:
               encryptedStrings[0] = AltEntryText.decode("\u016e\u0157\u014f\u0175\u0177\u0178\u0151\u0170\u0155\u017e\u0181\u016c\u0156\u013e\u015e\u0183\u014e\u015e\u0180\u0149\u0182\u0188\u015d\u017c\u0159\u0177\u017e\u0180\u014d\u0188\u017c\u0151",
                       (byte) 63, 66);
               encryptedStrings[1] = AltShortText.decode("\u04a1\u04de\u04bf\u04a8\u04dc\u04bb\u04dd\u04a9\u04ca\u04f1\u04ac\u04ba",
                       (byte) 63, 67);
               encryptedStrings[2] = SeparatorText.decodeEntry("\u0157\u0153\u0137\u0157\u0139\u014a\u016c\u014a\u0159\u0159\u0179\u015e\u016a\u015f\u0177\u0178\u014e\u013e\u0166\u0179\u0159\u0189\u0150\u0151",
                       (byte) 63, 66);
               encryptedStrings[3] = AltTailText.decode("\u04a7\u04b9\u04eb\u04c3\u04d8\u04eb\u04ae\u04c4\u04f2\u04ef\u04ae\u04b1\u04ca\u04f0\u04c1\u04d0\u04b2\u04c9\u04b4\u04cd\u04ea\u04c8\u04c5\u04c6",
                       (byte) 63, 68);
               break;
            case 2:
               encryptedStrings[0] = SpareEntryText.decode("\u053e\u0554\u055f\u0544\u0544\u0564\u0571\u0537\u057d\u0573\u055b\u0556\u0576\u0576\u053a\u0578\u057d\u056e\u0554\u053f\u0586\u0551\u054e\u054f",
                       (byte) 63, 70);
               break;
            case 4:
               encryptedStrings[0] = ReserveEntryText.decode("\u0141\u014c\u0138\u0164\u0150\u0145\u014d\u0139\u015c\u0160\u016f\u0158\u0138\u0141\u0173\u0137\u0186\u015f\u017a\u015b\u0148\u0163\u0150\u0151",
                       (byte) 63, 66);
               break;
            default:
               break;
            }
         }
      } catch (Throwable error) {
         throw rethrow(error);
      }
   }

   /**
    * Stores the collaborators only. The reply chains are built later by `handle`.
    */
   public AntiBotGuard(BungeeContext clock, ConnectionCache addressFilter, ConnectionFilter3 banList,
           ServerConnector sessionTracker, CacheStore connectionState, StringPacketFactory cacheStore) {
      this.clock = clock;
      this.addressFilter = addressFilter;
      this.banList = banList;
      this.sessionTracker = sessionTracker;
      this.connectionState = connectionState;
      this.cacheStore = cacheStore;
   }

   /**
    * Closes the previous chain before building the new one from the given message through
    * `cacheStore`. A null previous chain, as on the first `handle` call, is skipped.
    */
   private CompositeHandler replaceHandler(@Nullable CompositeHandler previous, String signature) {
      if (previous != null) {
         previous.close();
      }

      return this.cacheStore.encodeVariants(signature);
   }

   /**
    * Throws any throwable, checked or not, without declaring it. This works because `T` is erased
    * at runtime, so the cast never fails.
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable th) throws T {
      throw (T) th;
   }

   /**
    * Fetches a decrypted string through the call site cached in slot 0, linking it on first use. A
    * linkage failure is cached too, so every later call rethrows the same error.
    */
   private static String fallbackNameString(int index, long keyHash) {
      CallSiteLinker linked = CallSiteLinker.cells.get(0);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(0, CallSiteLinker.site(linkHandle(), MethodHandles.lookup(), "\u3e80", linkStringType()), null);
         } catch (LinkageError failure) {
            linked = CallSiteLinker.keep(0, null, failure);
         }
      }

      try {
         // `invokeExact` requires the exact (int, long)String type, which the `String` cast and
         // the argument types supply. Changing either one makes the call fail with a method-type
         // error.
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, keyHash);
      } catch (Throwable failure) {
         throw CallSiteLinker.pass(failure);
      }
   }

   /**
    * Caches in slot 1 a handle to the bootstrap `c`, or the linkage error met while looking it up.
    * All four string lookups share this one handle.
    */
   private static MethodHandle linkHandle() {
      CallSiteLinker linked = CallSiteLinker.cells.get(1);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(1,
                    MethodHandles.lookup().findStatic(AntiBotGuard.class, "c", linkBootstrapType()), null);
         } catch (ReflectiveOperationException failure) {
            linked = CallSiteLinker.keep(1, null, CallSiteLinker.failure(failure));
         } catch (LinkageError failure) {
            linked = CallSiteLinker.keep(1, null, failure);
         }
      }

      return (MethodHandle) linked.get();
   }

   private static MethodType linkBootstrapType() {
      Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(Object.class, parameters);
   }

   private static MethodType linkStringType() {
      Class<?>[] parameters = {int.class, long.class};
      return MethodType.methodType(String.class, parameters);
   }

   /**
    * Same pattern as `fallbackNameString`, but cached in slot 2.
    */
   private static String statusMarkerString(int index, long keyHash) {
      CallSiteLinker linked = CallSiteLinker.cells.get(2);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(2, CallSiteLinker.site(linkHandle(), MethodHandles.lookup(), "\u3e80", linkStringType()), null);
         } catch (LinkageError failure) {
            linked = CallSiteLinker.keep(2, null, failure);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, keyHash);
      } catch (Throwable failure) {
         throw CallSiteLinker.pass(failure);
      }
   }

   /**
    * Same pattern, cached in slot 3, and used for the prefix of the state error in `evaluate`.
    */
   private static String stateErrorPrefix(int index, long keyHash) {
      CallSiteLinker linked = CallSiteLinker.cells.get(3);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(3, CallSiteLinker.site(linkHandle(), MethodHandles.lookup(), "\u3e80", linkStringType()), null);
         } catch (LinkageError failure) {
            linked = CallSiteLinker.keep(3, null, failure);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, keyHash);
      } catch (Throwable failure) {
         throw CallSiteLinker.pass(failure);
      }
   }

   /**
    * Same pattern, cached in slot 4, but linked under a different call-site name than the other
    * three lookups.
    */
   private static String stateErrorSeparator(int index, long keyHash) {
      CallSiteLinker linked = CallSiteLinker.cells.get(4);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(4, CallSiteLinker.site(linkHandle(), MethodHandles.lookup(), "\u3e83", linkStringType()), null);
         } catch (LinkageError failure) {
            linked = CallSiteLinker.keep(4, null, failure);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, keyHash);
      } catch (Throwable failure) {
         throw CallSiteLinker.pass(failure);
      }
   }

   /**
    * Holds one lazily linked value or the error met while linking it. Slots are shared by all
    * threads through an atomic array.
    */
   private static final class CallSiteLinker {
      static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(5);
      final Object value;
      final LinkageError error;

      CallSiteLinker(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      /**
       * Only the first value stored in a slot is kept. A thread that loses the race gets the
       * winner's entry back, so every caller sees the same call site or error.
       */
      static CallSiteLinker keep(int slot, Object value, LinkageError error) {
         cells.compareAndSet(slot, null, new CallSiteLinker(value, error));
         return cells.get(slot);
      }

      Object get() {
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * Calls the bootstrap with (lookup, name, type) and accepts the result only if it is a
       * `CallSite` whose target type equals the requested type. Errors pass through unchanged, and
       * anything else is wrapped as a `BootstrapMethodError`.
       */
      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            Object callSite = bootstrap.invokeWithArguments(arguments);
            if (!(callSite instanceof CallSite)) {
               throw new ClassCastException();
            } else if (!((CallSite)callSite).getTarget().type().equals(arguments[2])) {
               throw new WrongMethodTypeException();
            } else {
               return callSite;
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable failure) {
            throw new BootstrapMethodError(failure);
         }
      }

      /**
       * Requires a bootstrap whose first parameter is a `Lookup` and that takes at least two
       * parameters. It calls the bootstrap and passes the result through an identity handle of the
       * class given as the third argument.
       */
      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            } else {
               return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable failure) {
            throw new BootstrapMethodError(failure);
         }
      }

      /**
       * Turns a reflective lookup failure into the matching linkage error. A cause that is already
       * a `LinkageError` is returned as is; otherwise the original cause is kept on the new error.
       */
      static LinkageError failure(ReflectiveOperationException failure) {
         if (failure.getCause() instanceof LinkageError) {
            return (LinkageError)failure.getCause();
         } else {
            LinkageError error = new IncompatibleClassChangeError(failure.getMessage());
            if (failure instanceof IllegalAccessException) {
               error = new IllegalAccessError(failure.getMessage());
            }

            if (failure instanceof NoSuchMethodException) {
               error = new NoSuchMethodError(failure.getMessage());
            }

            if (failure instanceof NoSuchFieldException) {
               error = new NoSuchFieldError(failure.getMessage());
            }

            error.initCause(failure.getCause() == null ? failure : failure.getCause());
            return error;
         }
      }

      /**
       * Unchecked rethrow, the same technique as `rethrow`, so failures from `invokeExact` keep
       * their original type.
       */
      static <T extends Throwable> RuntimeException pass(Throwable failure) throws T {
         throw (T) failure;
      }
   }
}
