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

import lombok.Generated;

public class ProbeChecker implements ActionCallback,
        PlayerStateTracker {
   private final BotSettings settings;
   private final DefaultHandler passResult = new DefaultHandler();
   private CompositeSelector verifiedState;
   private CompositeSelector pendingState;
   private final ConnectionContext connection;
   private CompositeSelector challengeState;
   private CompositeSelector throttledState;
   private CompositeSelector waitingState;
   private CompositeSelector rejectedState;
   private CompositeSelector retryState;
   private CompositeSelector limitedState;
   private CompositeSelector cooldownState;
   private CompositeSelector deniedState;
   private CompositeSelector overloadState;
   private CompositeSelector bannedState;
   private CompositeSelector failedState;
   private final ServerConnector proxyChecker;
   private final EntryStore addressStore;
   private final AddressCache blacklist;
   private final MessageEncoder nameResolver;
   private static String[] encryptedStrings;
   private static final int cachedLimitB;
   private static String[] decryptedStrings;
   private static final int cachedLimitA;
   private static final CompositeSelector blockedState;
   private static long joinAttackWindow = Long.reverse(1281274093986906112L);
   private static int unknownCode = Integer.reverse(Integer.MIN_VALUE);
   private static int unknownCodeAlt;
   private static long stringKey;
   private static long errorPrefixKey;
   private static long errorPrefixMask;
   private static long errorSuffixKey;
   private static long errorSuffixMask;
   private static long reconnectAttackWindow;
   private static long markerKey;
   private static long markerMask;
   private static long poolNameKey;
   private static long poolNameMask;
   private static long probeAttackWindow;
   private static int captchaOnJoin;
   private static int noCaptchaOnJoin;
   private static int probeDelay;
   private static int probeTimeout;
   private static int probeSupported;
   private static int probeUnsupported;
   private static int probeFlag;
   private static int probeWait;
   private static int passModeAll;
   private static int passModeFlagged;
   private static int passReturn;
   private static int passSkip;
   private static int errorPrefixIndex;
   private static int errorSuffixIndex;
   private static int nameChangeLimit;
   private static int nameLengthLimit;
   private static int nameStatusInvalid;
   private static int nameStatusSuspicious;
   private static int nameStatusValid;
   private static int penaltyNotice;
   private static int noPenaltyNotice;
   private static int penaltyArgCount;
   private static int penaltyArgIndex;
   private static int initialDelay;
   private static int lowAttemptLimit;
   private static int highAttemptLimit;
   private static int blacklistAttemptLimit;
   private static int markerIndex;
   private static int acceptWhitelisted;
   private static int acceptUnderLimit;
   private static int acceptOverLimit;
   private static int blockWhitelisted;
   private static int blockUnderLimit;
   private static int blockOverLimit;
   private static int invalidNameArgCount;
   private static int secondsThreshold;
   private static double millisPerSecond;
   private static int secondsDecimals;
   private static int wholeSecondDivisor;
   private static int waitArgCount;
   private static int waitTimeIndex;
   private static int waitTargetIndex;
   private static int retryArgCount;
   private static int retryTimeIndex;
   private static int retryTargetIndex;
   private static int challengeArgCount;
   private static int challengeTimeIndex;
   private static int challengeTargetIndex;
   private static int limitedArgCount;
   private static int deniedArgCount;
   private static int overloadArgCount;
   private static int cooldownArgCount;
   private static int bannedArgCount;
   private static int throttledArgCount;
   private static int rejectedArgCount;
   private static int verifiedArgCount;
   private static int verifiedTitleIndex;
   private static int titleArgCount;
   private static int verifiedPoolIndex;
   private static int poolNameIndex;
   private static int failedArgCount;
   private static int delayedProbeFlag;
   private static int retryModeAll;
   private static int retryModeFlagged;
   private static int captchaOnRetry;
   private static int noCaptchaOnRetry;
   private static int decryptedCount;
   private static int encryptedCount;
   private static int cachedLimitASource;
   private static int cachedLimitBSource;

   @Generated
   public ProbeChecker(ConnectionContext connection, EntryStore addressStore, AddressCache blacklist, ServerConnector proxyChecker, BotSettings settings, MessageEncoder nameResolver) {
      this.connection = connection;
      this.addressStore = addressStore;
      this.blacklist = blacklist;
      this.proxyChecker = proxyChecker;
      this.settings = settings;
      this.nameResolver = nameResolver;
   }

   @Override
   public boolean isBlocked(PlayerConnection connection) {
      this.connection.countJoin();
      if (ClientActions.isWhitelisted(connection.getSocketAddress().getAddress(), connection.getPlayerName())) {
         return blockWhitelisted != 0;
      } else {
         return this.connection.joinCounter().get() <= ClientActions.JOIN_RATE_LIMIT.intValue() ? (blockUnderLimit & 1) != 0 : (blockOverLimit & 1) != 0;
      }
   }

   private ConnectionCheck process(PlayerConnection connection, PlayerData data, int delay) {
      ActionResult outcome = data.getResult();
      stateSwitch: {
         switch(SwitchMapHolder4.$SwitchMap$com$prisarel$antibot$ActionResult[outcome.ordinal()]) {
         case 1:
            this.addressStore.register(connection.getSocketAddress().getAddress(), data.getName());
            data.setResult(ActionResult.ADDRESS_SAVED);
            break stateSwitch;
         case 2:
            break stateSwitch;
         case 3: {
            if (!ClientActions.STRICT_NAME_CHECK.isEnabled()) {
               if (ClientActions.isKnownName(data.getPreviousName())) {
                  return this.rejectedState;
               }
            } else if ((!ClientActions.STRICT_ONLY_IN_ATTACK.isEnabled() || this.connection.getState().isActive() || this.connection.wasAttackedWithin(System.currentTimeMillis(), joinAttackWindow)) && ClientActions.isKnownName(data.getPreviousName())) {
               data.setResult(ActionResult.VERIFIED);
               return this.verifiedState;
            }

            if (this.connection.getState().isActive()) {
               data.setResult(ActionResult.UNDER_ATTACK);
               break;
            }

            int unknownCodeValue = ClientActions.PROBE_MODE.intValue();
            byte playerCode = data.getNameStatus();
            if (unknownCodeValue != unknownCode && (unknownCodeValue != unknownCodeAlt || playerCode == 0)) {
               data.setResult(ActionResult.PROBING);
            } else {
               data.setResult((playerCode != PlayerData.NAME_STATUS_EXEMPT && ClientActions.CAPTCHA_ENABLED.isEnabled() && this.settings.getLoad() < ClientActions.CAPTCHA_MAX_LOAD.intValue() && connection.getProtocol().atLeast(ProtocolDirection.PROBE_MIN_VERSION) ? captchaOnJoin : noCaptchaOnJoin) != 0 ? ActionResult.CHALLENGED : ActionResult.VERIFIED);
            }

            return this.process(connection, data, delay);
         }
         case 4:
            break;
         case 5:
            return this.verifiedState;
         case 6:
            if ((connection.getProtocol().atLeast(ProtocolDirection.PROBE_MIN_VERSION) && connection.getProtocol().atMost(ProtocolDirection.PROBE_MAX_VERSION) ? probeSupported : probeUnsupported) != 0) {
               if (ClientActions.CHALLENGE_IN_ATTACK.isEnabled() && this.connection.isUnderAttack(System.currentTimeMillis())) {
                  data.setResult(ActionResult.VERIFIED);
               }

               return this.passResult;
            }

            data.setResult(ActionResult.VERIFIED);
            return this.verifiedState;
         case 7:
         case 8:
            data.setResult(ActionResult.PROBING);
            data.setProbed(probeFlag != 0);
            data.getHistory().add(data.getName());
            // falls through
         case 9:
            if (!data.isVerified()) {
               String address = data.getName();
               ResultCallable taskCallable = () -> {
                  ConnectionState connectionState = this.connection.getState();
                  data.setProbed(delayedProbeFlag != 0);
                  data.getHistory().add(address);
                  if (connectionState.isActive() && System.currentTimeMillis() - this.connection.getLastAttackTime() <= probeAttackWindow) {
                     if (data.getPreviousName() == null) {
                        this.addressStore.register(connection.getSocketAddress().getAddress(), data.getName());
                     }

                     data.setResult(ActionResult.ADDRESS_SAVED);
                     return this.failedState;
                  } else {
                     return null;
                  }
               };
               int remainingDelay = probeWait - delay;
               if (remainingDelay > 0) {
                  return new ConnectionRecord(taskCallable::call, remainingDelay);
               } else {
                  return (ConnectionCheck)taskCallable.call();
               }
            }

            if (ClientActions.CAPTCHA_ENABLED.isEnabled() && connection.getProtocol().atLeast(ProtocolDirection.PROBE_MIN_VERSION) && !data.getHistory().contains(data.getName())) {
               int unknownCodeValue = ClientActions.PROBE_MODE.intValue();
               if ((unknownCodeValue != passModeAll && !this.connection.getState().isActive() && (unknownCodeValue != passModeFlagged || data.getNameStatus() == 0) ? passSkip : passReturn) != 0) {
                  return this.passResult;
               }
            }

            return null;
         default:
            throw new IllegalStateException(decodeSite0(errorPrefixIndex, errorPrefixKey ^ errorPrefixMask) + connection.getSocketAddress() + decodeSite1(errorSuffixIndex, errorSuffixKey ^ errorSuffixMask) + outcome);
         }

         return new StringDecryptor4(this.throttledState, (isSuccess) -> {
            if (isSuccess) {
               data.setResult(ActionResult.VERIFIED);
            } else {
               int unknownCodeValue = ClientActions.PROBE_MODE.intValue();
               byte playerCode = data.getNameStatus();
               if (unknownCodeValue != retryModeAll && !this.connection.getState().isActive() && (unknownCodeValue != retryModeFlagged || playerCode == 0)) {
                  data.setResult(ActionResult.PROBING);
               } else {
                  data.setResult((playerCode != PlayerData.NAME_STATUS_EXEMPT && ClientActions.CAPTCHA_ENABLED.isEnabled() && this.settings.getLoad() < ClientActions.CAPTCHA_MAX_LOAD.intValue() && connection.getProtocol().atLeast(ProtocolDirection.PROBE_MIN_VERSION) ? captchaOnRetry : noCaptchaOnRetry) != 0 ? ActionResult.CHALLENGED : ActionResult.VERIFIED);
               }
            }
         }, probeDelay, probeTimeout);
      }

      if (data.getPreviousName() != null) {
         data.setResult(ActionResult.RETURNING);
         return this.process(connection, data, delay);
      }

      if (delay == 0 && !this.connection.isUnderAttack(System.currentTimeMillis()) && this.addressStore.getPendingCount() <= ClientActions.MAX_PENDING.intValue()) {
         int delaySeconds = ClientActions.JOIN_DELAY.intValue();
         if (delaySeconds > 0) {
            return new ConnectionRecord(() -> {
               return this.process(connection, data, delay + delaySeconds);
            }, delaySeconds);
         }
      }

      return this.throttledState;
   }

   @Override
   public CheckResult checkConnection(PlayerConnection connection) {
      this.connection.countConnection();
      if (AntiBotGuard.hasTrustedAddresses() && AntiBotGuard.isTrusted(connection.getSocketAddress().getAddress())) {
         return CheckResult.BYPASS;
      } else {
         String playerName = connection.getPlayerName();
         if (ClientActions.isWhitelisted(connection.getSocketAddress().getAddress(), playerName)) {
            return CheckResult.BYPASS;
         } else {
            long now = System.currentTimeMillis();
            PlayerData playerData = this.addressStore.getData(playerName);
            int count = playerData.countAttempts(now);
            if (count <= lowAttemptLimit) {
               if (!this.connection.isProtectionActive() || playerData.isVerified()) {
                  this.connection.countBypass();
                  return CheckResult.BYPASS;
               }
            } else if (count >= highAttemptLimit && this.connection.isHighTraffic(now)) {
               if (count >= blacklistAttemptLimit) {
                  this.blacklist.block(playerName);
               } else {
                  playerData.setPenalty(SessionTarget.TOO_MANY_ATTEMPTS, now);
               }
            }

            return CheckResult.CONTINUE;
         }
      }
   }

   private CompositeSelector reload(@Nullable CompositeSelector promise, String message) {
      if (promise != null) {
         promise.release();
      }

      return this.nameResolver.encode(message);
   }

   private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
      try {
         return new MutableCallSite(lookup.findStatic(ProbeChecker.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(ErrorMessageDecoder1.decodeEntry("", (byte)96, 69), ProbeChecker.class.getClassLoader())).asType(type));
      } catch (Exception exception) {
         throw new RuntimeException(StringDecryptorF.decode("", (byte)96, 65) + name + StringDecoderD.decodeData("", (byte)96, 68) + type.toString(), exception);
      }
   }

   @Override
   public void accept(AntiBotPlugin object) {
      this.pendingState = this.reload(this.pendingState, ListenerMessages.INVALID_NAME.format(new Object[invalidNameArgCount]));
      String waitTime = ClientActions.WAIT_TIME.intValue() < secondsThreshold ? NumberFormatter.formatWithDecimals(ClientActions.WAIT_TIME.intValue() / millisPerSecond, secondsDecimals) : Integer.toString(ClientActions.WAIT_TIME.intValue() / wholeSecondDivisor);
      Object[] waitArgs = new Object[waitArgCount];
      waitArgs[waitTimeIndex] = waitTime;
      waitArgs[waitTargetIndex] = SessionTarget.INVALID_NAME.getDisplayName();
      this.waitingState = this.reload(this.waitingState, ListenerMessages.PENALTY.format(waitArgs));
      Object[] retryArgs = new Object[retryArgCount];
      retryArgs[retryTimeIndex] = waitTime;
      retryArgs[retryTargetIndex] = SessionTarget.FAST_RECONNECT.getDisplayName();
      this.retryState = this.reload(this.retryState, ListenerMessages.PENALTY.format(retryArgs));
      Object[] challengeArgs = new Object[challengeArgCount];
      challengeArgs[challengeTimeIndex] = waitTime;
      challengeArgs[challengeTargetIndex] = SessionTarget.NAME_CHANGES.getDisplayName();
      this.challengeState = this.reload(this.challengeState, ListenerMessages.PENALTY.format(challengeArgs));
      this.limitedState = this.reload(this.limitedState, ListenerMessages.PENALTY_ACTIVE.format(new Object[limitedArgCount]));
      this.deniedState = this.reload(this.deniedState, ListenerMessages.NAME_CHANGED.format(new Object[deniedArgCount]));
      this.overloadState = this.reload(this.overloadState, ListenerMessages.TOO_MANY_ATTEMPTS.format(new Object[overloadArgCount]));
      this.cooldownState = this.reload(this.cooldownState, ListenerMessages.SERVER_NOT_READY.format(new Object[cooldownArgCount]));
      this.bannedState = this.reload(this.bannedState, ListenerMessages.NOT_ALLOWED.format(new Object[bannedArgCount]));
      this.throttledState = this.reload(this.throttledState, ListenerMessages.PLEASE_RECONNECT.format(new Object[throttledArgCount]));
      this.rejectedState = this.reload(this.rejectedState, ListenerMessages.NAME_REJECTED.format(new Object[rejectedArgCount]));
      AddressPool addressSource = this.proxyChecker.getPool();
      Object[] verifiedArgs = new Object[verifiedArgCount];
      verifiedArgs[verifiedTitleIndex] = ClientActions.VERIFIED_TITLE.format(new Object[titleArgCount]);
      verifiedArgs[verifiedPoolIndex] = addressSource == null ? decodeSite2(poolNameIndex, poolNameKey ^ poolNameMask) : addressSource.getLabel();
      this.verifiedState = this.reload(this.verifiedState, ListenerMessages.VERIFIED.format(verifiedArgs));
      this.failedState = this.reload(this.failedState, ListenerMessages.RECONNECT_REQUIRED.format(new Object[failedArgCount]));
   }

   private static void initStrings() {
      try {
         stringKey = 3240555438023276694L;
         long keyy = stringKey ^ 0xca5197a08f2bab63L;
         Cipher decryptorInstance = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         SecretKeyFactory secretKeyFactoryInstance = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         byte[] iv = new byte[8];
         iv[0] = (byte)((int)(keyy >>> 56));

         for(int i = 1; i < 8; ++i) {
            iv[i] = (byte)((int)(keyy << i * 8 >>> 56));
         }

         decryptorInstance.init(2, secretKeyFactoryInstance.generateSecret(new DESKeySpec(iv)), new IvParameterSpec(new byte[8]));
         int stringsToDecrypt = 1;

         for(int i = 0; i < stringsToDecrypt; ++i) {
            switch(i) {
            case 0:
               encryptedStrings[0] = StringDecoderF.decodeField("", (byte)32, 70);
               encryptedStrings[1] = DescriptorDecoder2.decode("", (byte)32, 65);
               encryptedStrings[2] = StringDecoderC.decodeEntry("", (byte)32, 69);
               encryptedStrings[3] = StringDecoderC.decodeBlock("", (byte)32, 66);
               break;
            case 1:
               encryptedStrings[0] = StringDecoder42.decodeBlock("", (byte)32, 66);
               encryptedStrings[1] = StringDecoder11.decodeChunk("", (byte)32, 67);
               encryptedStrings[2] = StringDecoderE.decodeChunk("", (byte)32, 67);
               encryptedStrings[3] = StringDecoder42.decodeData("", (byte)32, 68);
               break;
            case 2:
               encryptedStrings[0] = StringDecoderB.decodeField("", (byte)32, 70);
               break;
            case 4:
               encryptedStrings[0] = StringDecoderF.decodeEntry("", (byte)32, 69);
               break;
            default:
               break;
            }
         }

      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   @Override
   public HandshakeResult checkHandshake(PlayerConnection connection, int protocol, String host, int port, HandshakeState state) {
      this.connection.countHandshake();
      if (AntiBotGuard.hasWatchedAddresses() && AntiBotGuard.isWatched(connection.getSocketAddress().getAddress()) && host.contains(decodeSite3(markerIndex, markerKey ^ markerMask))) {
         return HandshakeResult.FLAGGED;
      }

      return HandshakeResult.ALLOWED;
   }

   @Override
   public boolean isAccepted(PlayerConnection connection) {
      this.connection.countPing();
      if (ClientActions.isWhitelisted(connection.getSocketAddress().getAddress(), connection.getPlayerName())) {
         return acceptWhitelisted != 0;
      } else {
         return this.connection.pingCounter().get() <= ClientActions.PING_RATE_LIMIT.intValue() ? (acceptUnderLimit & 1) != 0 : (acceptOverLimit & 1) != 0;
      }
   }

   @Override
   @Nullable
   public ConnectionCheck checkLogin(PlayerConnection connection, String name) {
      this.connection.countLogin();
      InetAddress address = connection.getSocketAddress().getAddress();
      String playerName = connection.getPlayerName();
      if (ClientActions.isWhitelisted(address, playerName)) {
         return null;
      }

      long now = System.currentTimeMillis();
      PlayerData playerData = this.addressStore.getData(playerName);
      if (!connection.isBoundTo(playerData)) {
         switch(playerData.getPenaltyLevel(now)) {
         case 1:
         case 2:
         case 3:
            return this.limitedState;
         case 4:
            playerData.setPenalty(SessionTarget.FAST_RECONNECT, now);
            return this.retryState;
         default:
            this.blacklist.block(playerName);
            return blockedState;
         }
      }

      if (name.isEmpty()) {
         playerData.setPenalty(SessionTarget.INVALID_NAME, now);
         if (this.connection.isUnderAttack(now)) {
            this.blacklist.block(playerName);
            return blockedState;
         }

         return this.waitingState;
      }

      if (playerData.recordName(name, now) && this.connection.isUnderAttack(now)) {
         int nameChanges = playerData.getNameChanges();
         if (nameChanges >= nameChangeLimit) {
            switch(nameChanges) {
            case 3:
               return this.deniedState;
            case 4:
               playerData.setPenalty(SessionTarget.NAME_CHANGES, now);
               return this.challengeState;
            default:
               this.blacklist.block(playerName);
               return blockedState;
            }
         }
      }

      switch(playerData.getNameCheckState()) {
      case -1: {
         boolean underAttack = this.connection.isUnderAttack(now);
         if (name.length() < nameLengthLimit && ClientActions.namePattern().matcher(name).matches()) {
            if (ClientActions.suspiciousNamePattern().matcher(name).matches()) {
               playerData.setNameStatus((byte)nameStatusSuspicious);
               playerData.setPenalty(SessionTarget.INVALID_NAME, now);
               if (underAttack) {
                  this.blacklist.block(playerName);
                  return blockedState;
               }

               return this.waitingState;
            }

            playerData.setNameStatus((byte)nameStatusValid);
            break;
         }

         playerData.setNameStatus((byte)nameStatusInvalid);
         if (underAttack) {
            this.blacklist.block(playerName);
            return blockedState;
         }

         return this.pendingState;
      }
      case 1:
         return this.pendingState;
      case 2:
         return this.waitingState;
      default:
         break;
      }

      long lastLogin = playerData.getLastLogin();
      playerData.setLastLogin(now);
      if (now - lastLogin <= ClientActions.RECONNECT_WINDOW.intValue()) {
         switch(playerData.getPenaltyLevel(now)) {
         case 1:
         case 2:
         case 3:
            return this.limitedState;
         case 4:
         case 5:
            return this.deniedState;
         default:
            playerData.setPenalty(SessionTarget.FAST_RECONNECT, now);
            if (this.connection.isUnderAttack(now)) {
               this.blacklist.block(playerName);
               return blockedState;
            }

            return this.retryState;
         }
      }

      if (playerData.hasPenalty(now)) {
         SessionTarget penalty = playerData.getPenalty();
         if ((!this.connection.getState().isActive() && !this.connection.wasAttackedWithin(now, reconnectAttackWindow) ? noPenaltyNotice : penaltyNotice) != 0) {
            Object[] penaltyArgs = new Object[penaltyArgCount];
            penaltyArgs[penaltyArgIndex] = penalty.getDisplayName();
            String message = ListenerMessages.PENALTY_NOTICE.format(penaltyArgs);
            return this.nameResolver.encodeFor(connection.getHandle(), connection.getProtocol(), message);
         }
      }

      if (playerData.getAttempts() >= ClientActions.MAX_ATTEMPTS.intValue()) {
         return this.overloadState;
      }

      if (!this.proxyChecker.isReady() && playerData.getResult() != ActionResult.RETURNING) {
         return this.cooldownState;
      }

      if (!this.settings.isAvailable()) {
         return this.bannedState;
      }

      if (!ClientActions.STRICT_NAME_CHECK.isEnabled()) {
         String previousName = playerData.getPreviousName();
         if (previousName != null && ClientActions.isKnownName(previousName)) {
            return this.rejectedState;
         }
      }

      return this.process(connection, playerData, initialDelay);
   }

   // Looked up by name from bootstrap(); decrypts and caches one string constant.
   private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
           InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      long derivedKey = key ^ 0x27L ^ 0xca5197a08f2bab63L;
      if (decryptedStrings[index] == null) {
         Cipher decryptorInstance;
         SecretKeyFactory secretKeyFactoryInstance;
         try {
            decryptorInstance = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            secretKeyFactoryInstance = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         } catch (Exception exception) {
            throw new RuntimeException(StringDecoderA4.decode("", (byte)109, 65));
         }

         byte[] iv = new byte[8];
         iv[0] = (byte)((int)(derivedKey >>> 56));

         for(int i = 1; i < 8; ++i) {
            iv[i] = (byte)((int)(derivedKey << i * 8 >>> 56));
         }

         decryptorInstance.init(2, secretKeyFactoryInstance.generateSecret(new DESKeySpec(iv)), new IvParameterSpec(new byte[8]));
         decryptedStrings[index] = new String(decryptorInstance.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
      }

      return decryptedStrings[index];
   }

   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T)thrown;
   }

   private static String decodeSite0(int index, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(0, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static MethodHandle bootstrapHandle() {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(ProbeChecker.class, "", bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(1, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType bootstrapType() {
      Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(Object.class, parameters);
   }

   private static MethodType stringSiteType() {
      Class<?>[] parameters = {int.class, long.class};
      return MethodType.methodType(String.class, parameters);
   }

   private static String decodeSite1(int index, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(2, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static String decodeSite2(int index, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(3, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static String decodeSite3(int index, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(4, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static final class CallSiteLinkage {
      static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(5);
      final Object value;
      final LinkageError error;

      CallSiteLinkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
         cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
         return cells.get(cell);
      }

      Object get() {
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            Object made = bootstrap.invokeWithArguments(arguments);
            if (!(made instanceof CallSite)) {
               throw new ClassCastException();
            } else if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
               throw new WrongMethodTypeException();
            } else {
               return made;
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            } else {
               return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static LinkageError failure(ReflectiveOperationException thrown) {
         if (thrown.getCause() instanceof LinkageError) {
            return (LinkageError)thrown.getCause();
         } else {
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

            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
         }
      }

      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T)thrown;
      }
   }

   static {
      unknownCodeAlt = Integer.reverse(1073741824);
      captchaOnJoin = 256 >>> 72 | 256 << -72;
      noCaptchaOnJoin = Integer.reverse(0);
      probeDelay = (1073741855 >>> 220 | 1073741855 << ~220 + 1) & ~0;
      probeTimeout = Integer.reverse(1000341504);
      probeSupported = Integer.reverse(Integer.MIN_VALUE);
      probeUnsupported = Integer.reverse(0);
      probeFlag = (65536 >>> 176 | 65536 << ~176 + 1) & ~0;
      probeWait = Integer.reverse(1000341504);
      passModeAll = (256 >>> 200 | 256 << -200) & ~0;
      passModeFlagged = Integer.reverse(1073741824);
      passReturn = Integer.reverse(Integer.MIN_VALUE);
      passSkip = (0 >>> 63 | 0 << -63) & ~0;
      errorPrefixIndex = Integer.reverse(0);
      errorPrefixKey = Long.reverse(7574608678324739892L);
      errorPrefixMask = Long.reverse(-2017612633061982208L);
      errorSuffixIndex = (1 >>> 0 | 1 << ~0 + 1) & ~0;
      errorSuffixKey = Long.reverse(7574608678324739892L);
      errorSuffixMask = Long.reverse(-2017612633061982208L);
      nameChangeLimit = (768 >>> 40 | 768 << -40) & ~0;
      nameLengthLimit = Integer.reverse(402653184);
      nameStatusInvalid = Integer.reverse(Integer.MIN_VALUE);
      nameStatusSuspicious = (268435456 >>> 27 | 268435456 << ~27 + 1) & ~0;
      nameStatusValid = Integer.reverse(0);
      reconnectAttackWindow = Long.reverse(1281274093986906112L);
      penaltyNotice = 2048 >>> 107 | 2048 << -107;
      noPenaltyNotice = Integer.reverse(0);
      penaltyArgCount = Integer.reverse(Integer.MIN_VALUE);
      penaltyArgIndex = (0 >>> 95 | 0 << ~95 + 1) & ~0;
      initialDelay = 0 >>> 95 | 0 << ~95 + 1;
      lowAttemptLimit = Integer.reverse(-1073741824);
      highAttemptLimit = Integer.reverse(-1610612736);
      blacklistAttemptLimit = 1024 >>> 231 | 1024 << -231;
      markerIndex = 1048576 >>> 243 | 1048576 << ~243 + 1;
      markerKey = Long.reverse(7574608678324739892L);
      markerMask = Long.reverse(-2017612633061982208L);
      acceptWhitelisted = 1073741824 >>> 158 | 1073741824 << ~158 + 1;
      acceptUnderLimit = (4194304 >>> 86 | 4194304 << -86) & ~0;
      acceptOverLimit = (0 >>> 13 | 0 << ~13 + 1) & ~0;
      blockWhitelisted = Integer.reverse(Integer.MIN_VALUE);
      blockUnderLimit = (131072 >>> 49 | 131072 << ~49 + 1) & ~0;
      blockOverLimit = 0 >>> 251 | 0 << ~251 + 1;
      invalidNameArgCount = Integer.reverse(0);
      secondsThreshold = Integer.reverse(398458880);
      millisPerSecond = Double.longBitsToDouble(Long.reverse(192770L));
      secondsDecimals = (1024 >>> 234 | 1024 << ~234 + 1) & ~0;
      wholeSecondDivisor = (1024000 >>> 234 | 1024000 << ~234 + 1) & ~0;
      waitArgCount = Integer.reverse(1073741824);
      waitTimeIndex = 0 >>> 218 | 0 << -218;
      waitTargetIndex = (2 >>> 97 | 2 << ~97 + 1) & ~0;
      retryArgCount = (32 >>> 68 | 32 << -68) & ~0;
      retryTimeIndex = Integer.reverse(0);
      retryTargetIndex = 4096 >>> 12 | 4096 << ~12 + 1;
      challengeArgCount = Integer.reverse(1073741824);
      challengeTimeIndex = 0 >>> 102 | 0 << ~102 + 1;
      challengeTargetIndex = (Integer.MIN_VALUE >>> 223 | Integer.MIN_VALUE << -223) & ~0;
      limitedArgCount = 0 >>> 211 | 0 << ~211 + 1;
      deniedArgCount = (0 >>> 218 | 0 << -218) & ~0;
      overloadArgCount = 0 >>> 46 | 0 << -46;
      cooldownArgCount = Integer.reverse(0);
      bannedArgCount = Integer.reverse(0);
      throttledArgCount = 0 >>> 105 | 0 << ~105 + 1;
      rejectedArgCount = Integer.reverse(0);
      verifiedArgCount = Integer.reverse(1073741824);
      verifiedTitleIndex = Integer.reverse(0);
      titleArgCount = (0 >>> 38 | 0 << -38) & ~0;
      verifiedPoolIndex = 16777216 >>> 88 | 16777216 << ~88 + 1;
      poolNameIndex = 786432 >>> 82 | 786432 << -82;
      poolNameKey = Long.reverse(7574608678324739892L);
      poolNameMask = Long.reverse(-2017612633061982208L);
      failedArgCount = Integer.reverse(0);
      delayedProbeFlag = (2048 >>> 171 | 2048 << -171) & ~0;
      probeAttackWindow = Long.reverse(1074108511127863296L);
      retryModeAll = Integer.reverse(Integer.MIN_VALUE);
      retryModeFlagged = Integer.reverse(1073741824);
      captchaOnRetry = (262144 >>> 178 | 262144 << -178) & ~0;
      noCaptchaOnRetry = (0 >>> 96 | 0 << ~96 + 1) & ~0;
      decryptedCount = 16777216 >>> 182 | 16777216 << ~182 + 1;
      encryptedCount = 536870912 >>> 187 | 536870912 << -187;
      cachedLimitASource = Integer.reverse(250085376);
      cachedLimitBSource = (196608000 >>> 241 | 196608000 << ~241 + 1) & ~0;
      decryptedStrings = new String[decryptedCount];
      encryptedStrings = new String[encryptedCount];
      initStrings();
      cachedLimitA = cachedLimitASource;
      cachedLimitB = cachedLimitBSource;
      blockedState = new CompositeSelector(null, null, null);
   }
}
