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

import lombok.Generated;

public class VerificationHandler implements VerificationListener {

    private static int fallbackNoticeIndex5;
    private static int fallbackNoticeIndex2;
    private static long secondNoticeKey3;
    private static int thirdNoticeIndexMask1;
    private static long fallbackNoticeKey4;
    private static int createdArgIndex;
    private static long fallbackNoticeKeyMask3;
    private static int firstNoticeIndex4;
    private static int addressArgIndex;
    private static long fallbackNoticeKeyMask1;
    private static long firstNoticeKey2;
    private static long firstNoticeKey3;
    private static int activeFlag;
    private static int secondNoticeIndex3;
    private static long thirdNoticeKeyMask2;
    private static long fallbackNoticeKey1;
    private static long secondDelay;
    private static long secondNoticeKey4;
    private static long firstNoticeKeyMask3;
    private static long kickMessageKey;
    private static int vaultActiveFlag;
    private static int secondNoticeIndex4;
    private static int thirdNoticeIndex2;
    private static long firstNoticeKey1;
    private static int firstNoticeIndexMask2;
    private static long thirdNoticeKey1;
    private static int firstNoticeIndex3;
    private static int stringCacheSize;
    private static int fallbackNoticeIndex3;
    private static int secondaryMode;
    private static int fallbackNoticeIndex1;
    private static long secondNoticeKeyMask2;
    private static int nameArgIndex;
    private static long closingNoticeKey;
    private static long thirdNoticeKey4;
    private static int secondScheduleFlag;
    private static long thirdNoticeKey5;
    private static long thirdNoticeKey2;
    private static int thirdNoticeIndex3;
    private static int sessionFlag;
    private static int formatArgCount;
    private static long thirdNoticeKeyMask3;
    private static int firstNoticeIndex1;
    private static int secondNoticeIndex1;
    private static int closingNoticeIndex;
    private static int firstNoticeIndex5;
    private static long fallbackNoticeKey3;
    private static long thirdNoticeKeyMask4;
    private static int ownerArgIndex;
    private static long secondNoticeKey5;
    private static int thirdAttemptCount;
    private static String[] encryptedStrings;
    private static int secondNoticeIndexMask1;
    private static int thirdNoticeIndex4;
    private static int firstAttemptCount;
    private static int firstScheduleFlag;
    private static long fallbackNoticeKey2;
    private static int fallbackNoticeIndex4;
    private static int closingNoticeIndexMask;
    private static long keySeed;
    private static long firstDelay;
    private static int primaryMode = Integer.reverse(Integer.MIN_VALUE);
    private static int thirdNoticeIndex1;
    private static long fallbackNoticeKey5;
    private static int secondNoticeIndexMask4;
    private static long permissionKey;
    private static long kickMessageMask;
    private static int stringTableSize;
    private static long thirdNoticeKey3;
    private static long firstNoticeKey5;
    private static int slotArgIndex;
    private static int fourthAttemptCount;
    private static String[] decryptedStrings;
    private static long firstNoticeKeyMask4;
    private static int secondNoticeIndexMask5;
    private static int maxMessageLength;
    private static int startArgIndex;
    private static long secondNoticeKey1;
    private static int vaultArgCount;
    private static int permissionIndex;
    private static long firstNoticeKey4;
    private static int kickMessageIndex;
    private static int skippedHostCode;
    private static int firstNoticeIndex2;
    private static int secondAttemptCount;
    private static int secondNoticeIndex5;
    private static int fallbackNoticeIndexMask4;
    private static int secondNoticeIndex2;
    private static int indexRange;
    private static int thirdNoticeIndex5;
    private static long secondNoticeKey2;
    private final AntiBotPlugin serverContext;
    private static int endArgIndex;

    @Override
    public void onPlayerJoin(BotSession session) {
        this.serverContext.getPlayerRegistry().addPlayer(session);
        ConnectionInfo connection = this.serverContext.getConnections().remove(session);
        if (connection == null) {
            return;
        }

        Integer id = connection.getId();
        if (id == null) {
            return;
        }

        AntiBotEventHandler eventHandler = this.serverContext.getIntegration().getEventHandler();
        if (eventHandler == null) {
            return;
        }

        PlayerSessionData sessionData = new PlayerSessionData(
                id,
                connection.getName(),
                connection.getDescription(),
                sessionFlag != 0,
                connection.getMinPlayers(),
                connection.getMaxPlayers(),
                new ConnectionAttempt[firstAttemptCount],
                new ConnectionAttempt[secondAttemptCount],
                new ConnectionAttempt[thirdAttemptCount],
                new ConnectionAttempt[fourthAttemptCount],
                connection.getFirstLimit().get(),
                connection.getSecondLimit().get()
        );
        eventHandler.getServices().register(new EntryListCodec(sessionData));
    }

    @java.lang.Override
    @javax.annotation.Nullable
    public NullableString handleMessage(BotSession session, String string, boolean webConnection) {
        ConnectionInfo connection = this.serverContext.getConnections().get(session);
        if (connection == null || connection.isClosed()) {
            return null;
        }

        if (string == null || string.isEmpty()) {
            return null;
        }

        if (string.length() > maxMessageLength) {
            return null;
        }

        connection.receive(string, webConnection);
        return null;
    }

    @java.lang.Override
    public void onChannelActive(BotSession session) {
        if (this.serverContext.isRegistryEnabled()) {
            this.serverContext.getPlayerRegistry().removePlayer(session);
        }

        String hostName = session.getHostName();
        ConnectionTrackerB tracker = this.serverContext.getConnections().getTracker(hostName);

        ConnectionInfo connection = this.serverContext.getConnections().create(session, tracker);
        Channel nettyChannel = this.serverContext.getChannels().getChannel(session);

        if (nettyChannel.attr(ConnectionFilterHandler.VERIFIED_ATTR).get() == null) {
            connection.markUnverified();
            return;
        }

        int mode = AntiBotConfig.INSTANCE.getMode();
        if (mode == primaryMode || mode == secondaryMode) {
            AntiBotEventHandler eventHandler = this.serverContext.getIntegration().getEventHandler();
            if (eventHandler != null) {
                int index = RandomStrings.nextIndex(indexRange);
                MediumStringPacket packet = new MediumStringPacket(index, connection.getName(), connection.getDescription());

                try {
                    this.serverContext.getChannelBinder().attach(nettyChannel, connection);
                } catch (NoSuchElementException e) {
                    session.disconnect(linkedString50(kickMessageIndex, kickMessageKey ^ kickMessageMask));
                    return;
                }

                eventHandler.getServices().send(packet, success -> {
                    if (success) {
                        connection.setIndex(index);
                    }
                });
            }
        }

        tracker.finish();
        tracker.setActive(activeFlag != 0);

        JoinTracker joinTracker = this.serverContext.onStop();
        if (session.hasPermission(linkedString51(permissionIndex, permissionKey))) {
            if (joinTracker.getProfile().isPresent()) {
                (this.serverContext.scheduler(firstScheduleFlag != 0)).schedule(() -> {
                    if (!session.isOnline()) {
                        return;
                    }

                    BotProfile profile = joinTracker.getProfile();
                    if (!profile.isPresent()) {
                        return;
                    }

                    String userName = profile.getDisplayName();
                    String ipAddress = StringDecoder24.format(joinTracker.getAddress(), MessageFormatter.isLocalized());
                    Object[] args = new Object[formatArgCount];
                    args[nameArgIndex] = userName;
                    args[addressArgIndex] = ipAddress;
                    MessageFormatter.defaultFormat
                            .format(args)
                            .forEach(session::log);

                }, firstDelay, TimeUnit.SECONDS);
            } else {
                StringVault2 vault = this.serverContext.onStop().getOwnerVault();
                if (vault == null || vault.isActive()) {
                    return;
                }

                StringVault2 done = vault.copy();
                if (done.isActive()) {
                    return;
                }

                (this.serverContext.scheduler(secondScheduleFlag != 0)).schedule(() -> {
                    if (!session.isOnline()) {
                        return;
                    }

                    vault.setActive(vaultActiveFlag != 0);
                    String ownerName = done.getOwner().getDisplayName();
                    String startDate = StringDecoder24.format(done.getStartTime(), MessageFormatter.isLocalized());
                    String endDate = StringDecoder24.format(done.getEndTime(), MessageFormatter.isLocalized());
                    String date = TextFormatter.formatLong(done.getCreatedAt());
                    String size = CountFormatter.format(done.getSlotCount());
                    Object[] args = new Object[vaultArgCount];
                    args[ownerArgIndex] = ownerName;
                    args[startArgIndex] = startDate;
                    args[endArgIndex] = endDate;
                    args[createdArgIndex] = date;
                    args[slotArgIndex] = size;
                    MessageFormatter.vaultFormat
                            .format(args)
                            .forEach(session::log);
                    if (this.serverContext.getHostSettings().getCode() != skippedHostCode) {
                        switch (MessageFormatter.getMode()) {
                            case PORTUGUESE:
                                session.log(linkedString52(firstNoticeIndex1, firstNoticeKey1));
                                session.log(linkedString53(firstNoticeIndex2 & firstNoticeIndexMask2, firstNoticeKey2));
                                session.log(linkedString54(firstNoticeIndex3, firstNoticeKey3 ^ firstNoticeKeyMask3));
                                session.log(linkedString55(firstNoticeIndex4, firstNoticeKey4 ^ firstNoticeKeyMask4));
                                session.log(linkedString56(firstNoticeIndex5, firstNoticeKey5));
                                break;
                            case SPANISH:
                                session.log(linkedString57(secondNoticeIndex1 & secondNoticeIndexMask1, secondNoticeKey1));
                                session.log(linkedString58(secondNoticeIndex2, secondNoticeKey2 ^ secondNoticeKeyMask2));
                                session.log(linkedString59(secondNoticeIndex3, secondNoticeKey3));
                                session.log(linkedString60(secondNoticeIndex4 & secondNoticeIndexMask4, secondNoticeKey4));
                                session.log(linkedString61(secondNoticeIndex5 & secondNoticeIndexMask5, secondNoticeKey5));
                                break;
                            case RUSSIAN:
                                session.log(linkedString62(thirdNoticeIndex1 & thirdNoticeIndexMask1, thirdNoticeKey1));
                                session.log(linkedString63(thirdNoticeIndex2, thirdNoticeKey2 ^ thirdNoticeKeyMask2));
                                session.log(linkedString64(thirdNoticeIndex3, thirdNoticeKey3 ^ thirdNoticeKeyMask3));
                                session.log(linkedString65(thirdNoticeIndex4, thirdNoticeKey4 ^ thirdNoticeKeyMask4));
                                session.log(linkedString66(thirdNoticeIndex5, thirdNoticeKey5));
                                break;
                            default:
                                session.log(linkedString67(fallbackNoticeIndex1, fallbackNoticeKey1 ^ fallbackNoticeKeyMask1));
                                session.log(linkedString68(fallbackNoticeIndex2, fallbackNoticeKey2));
                                session.log(linkedString69(fallbackNoticeIndex3, fallbackNoticeKey3 ^ fallbackNoticeKeyMask3));
                                session.log(linkedString70(fallbackNoticeIndex4 & fallbackNoticeIndexMask4, fallbackNoticeKey4));
                                session.log(linkedString71(fallbackNoticeIndex5, fallbackNoticeKey5));
                                break;
                        }

                        session.log(linkedString72(closingNoticeIndex & closingNoticeIndexMask, closingNoticeKey));
                    }

                }, secondDelay, TimeUnit.SECONDS);
            }
        }
    }

    @java.lang.Override
    public void onClientLeave(BotSession session, String string, int code) {
        ConnectionInfo connection = this.serverContext.getConnections().get(session);
        if (connection == null || connection.isClosed()) {
            return;
        }

        connection.handleDisconnect();
    }

    // Fills the encrypted string table; only the first pass of the switch runs.
    private static void loadStrings() {
        try {
            keySeed = -2522608834477766185L;
            long key = keySeed ^ 0x2f5c791e96abdc64L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                    StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int passes = 1;
            for (int pass = 0; pass < passes; pass++) {
                switch (pass) {
                    case 0:
                        encryptedStrings[0] = TextCipher.unwrap("", (byte) 2, 69);
                        encryptedStrings[1] = TextMask.decode("", (byte) 2, 68);
                        encryptedStrings[2] = TextShuffle.unshift("", (byte) 2, 66);
                        encryptedStrings[3] = KeyStream.unshift("", (byte) 2, 66);
                        encryptedStrings[4] = ByteMixer.unmask("", (byte) 2, 65);
                        encryptedStrings[5] = CharRotor.unwrap("", (byte) 2, 69);
                        encryptedStrings[6] = CharTable.unscramble("", (byte) 2, 67);
                        encryptedStrings[7] = CodePoints.unscramble("", (byte) 2, 67);
                        encryptedStrings[8] = CharTable.unmask("", (byte) 2, 65);
                        encryptedStrings[9] = GlyphMap.unwrap("", (byte) 2, 69);
                        encryptedStrings[10] = LetterBox.unmask("", (byte) 2, 65);
                        encryptedStrings[11] = SymbolTable.restore("", (byte) 2, 70);
                        encryptedStrings[12] = LetterBox.unscramble("", (byte) 2, 67);
                        encryptedStrings[13] = StringDecoderI.unmask("", (byte) 2, 65);
                        encryptedStrings[14] = WordShift.unshift("", (byte) 2, 66);
                        encryptedStrings[15] = CharRotor.unscramble("", (byte) 2, 67);
                        encryptedStrings[16] = ReflectionUtil.unscramble("", (byte) 2, 67);
                        encryptedStrings[17] = BitScramble.unscramble("", (byte) 2, 67);
                        encryptedStrings[18] = PadCipher.unmask("", (byte) 2, 65);
                        encryptedStrings[19] = SaltTable.restore("", (byte) 2, 70);
                        encryptedStrings[20] = KeyStream.restore("", (byte) 2, 70);
                        encryptedStrings[21] = PadCipher.restore("", (byte) 2, 70);
                        encryptedStrings[22] = WordShift.unscramble("", (byte) 2, 67);
                        break;
                    case 1:
                        encryptedStrings[0] = SeedMixer.decode("", (byte) 2, 68);
                        encryptedStrings[1] = ByteMixer.unmask("", (byte) 2, 65);
                        encryptedStrings[2] = XorTable.unshift("", (byte) 2, 66);
                        encryptedStrings[3] = SymbolTable.unscramble("", (byte) 2, 67);
                        encryptedStrings[4] = ShiftTable.unshift("", (byte) 2, 66);
                        encryptedStrings[5] = SwapCipher.unmask("", (byte) 2, 65);
                        encryptedStrings[6] = SaltTable.unmask("", (byte) 2, 65);
                        encryptedStrings[7] = TokenMask.restore("", (byte) 2, 70);
                        encryptedStrings[8] = KeyStream.unscramble("", (byte) 2, 67);
                        encryptedStrings[9] = RuneTable.unwrap("", (byte) 2, 69);
                        encryptedStrings[10] = TextShuffle.decode("", (byte) 2, 68);
                        encryptedStrings[11] = LetterBox.unwrap("", (byte) 2, 69);
                        encryptedStrings[12] = CipherText.restore("", (byte) 2, 70);
                        encryptedStrings[13] = ReflectionUtil.unmask("", (byte) 2, 65);
                        encryptedStrings[14] = PadCipher.unshift("", (byte) 2, 66);
                        encryptedStrings[15] = CipherText.unmask("", (byte) 2, 65);
                        encryptedStrings[16] = SeedMixer.unwrap("", (byte) 2, 69);
                        encryptedStrings[17] = WordShift.unmask("", (byte) 2, 65);
                        encryptedStrings[18] = WordShift.unscramble("", (byte) 2, 67);
                        encryptedStrings[19] = TextMask.unwrap("", (byte) 2, 69);
                        encryptedStrings[20] = SeedMixer.unmask("", (byte) 2, 65);
                        encryptedStrings[21] = SwapCipher.unscramble("", (byte) 2, 67);
                        encryptedStrings[22] = SeedMixer.unwrap("", (byte) 2, 69);
                        break;
                    case 2:
                        encryptedStrings[0] = StringDecoderI.restore("", (byte) 2, 70);
                        break;
                    case 4:
                        encryptedStrings[0] = SeedMixer.restore("", (byte) 2, 70);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    // Resolved by name from bootstrapCallSite; decrypts and caches one table entry.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        key ^= 0x40L ^ 0x2f5c791e96abdc64L;

        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = javax.crypto.Cipher.getInstance(
                        new String(new byte[]{}, StandardCharsets.UTF_8)
                );

                keyFactory = javax.crypto.SecretKeyFactory.getInstance(
                        new String(new byte[]{}, StandardCharsets.UTF_8)
                );
            } catch (Exception e) {
                throw new RuntimeException(ReflectionUtil.decode("", (byte) 69, 68));
            }

            byte[] key$bytes = new byte[8];
            key$bytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; ++i) {
                key$bytes[i] = (byte) (key << (i * 8) >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(key$bytes)), new IvParameterSpec(new byte[8]));

            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }

        return decryptedStrings[index];
    }

    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable exception) throws T {
        throw (T) exception;
    }

    private static Object bootstrapCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(VerificationHandler.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringDecoderI.decode("", (byte) 106, 68),
                            VerificationHandler.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(ChannelStringsG.decode("", (byte) 106, 68) + name
                    + ReflectionUtil.unscramble("", (byte) 106, 67) + type.toString(), e);
        }
    }

    private static String linkedString50(int index, long key) {
        String_Linkage linked = String_Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = String_Linkage.keep(0, String_Linkage.site(linkedHandle(), MethodHandles.lookup(), "", linkedStringType()), null);
            } catch (LinkageError error) {
                linked = String_Linkage.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw String_Linkage.pass(thrown);
        }
    }

    private static MethodHandle linkedHandle() {
        String_Linkage linked = String_Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = String_Linkage.keep(1,
                        MethodHandles.lookup().findStatic(VerificationHandler.class, "", linkedBootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = String_Linkage.keep(1, null, String_Linkage.failure(error));
            } catch (LinkageError error) {
                linked = String_Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType linkedBootstrapType() {
        Class<?>[] types = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, types);
    }

    private static MethodType linkedStringType() {
        Class<?>[] types = {int.class, long.class};
        return MethodType.methodType(String.class, types);
    }

    private static String linkedString51(int index, long key) {
        String_Linkage linked = String_Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = String_Linkage.keep(2, String_Linkage.site(linkedHandle(), MethodHandles.lookup(), "", linkedStringType()), null);
            } catch (LinkageError error) {
                linked = String_Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw String_Linkage.pass(thrown);
        }
    }

    private static String linkedString52(int index, long key) {
        String_Linkage linked = String_Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = String_Linkage.keep(3, String_Linkage.site(linkedHandle(), MethodHandles.lookup(), "", linkedStringType()), null);
            } catch (LinkageError error) {
                linked = String_Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw String_Linkage.pass(thrown);
        }
    }

    private static String linkedString53(int index, long key) {
        String_Linkage linked = String_Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = String_Linkage.keep(4, String_Linkage.site(linkedHandle(), MethodHandles.lookup(), "", linkedStringType()), null);
            } catch (LinkageError error) {
                linked = String_Linkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw String_Linkage.pass(thrown);
        }
    }

    private static String linkedString54(int index, long key) {
        String_Linkage linked = String_Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = String_Linkage.keep(5, String_Linkage.site(linkedHandle(), MethodHandles.lookup(), "", linkedStringType()), null);
            } catch (LinkageError error) {
                linked = String_Linkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw String_Linkage.pass(thrown);
        }
    }

    private static String linkedString55(int index, long key) {
        String_Linkage linked = String_Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = String_Linkage.keep(6, String_Linkage.site(linkedHandle(), MethodHandles.lookup(), "", linkedStringType()), null);
            } catch (LinkageError error) {
                linked = String_Linkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw String_Linkage.pass(thrown);
        }
    }

    private static String linkedString56(int index, long key) {
        String_Linkage linked = String_Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = String_Linkage.keep(7, String_Linkage.site(linkedHandle(), MethodHandles.lookup(), "", linkedStringType()), null);
            } catch (LinkageError error) {
                linked = String_Linkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw String_Linkage.pass(thrown);
        }
    }

    private static String linkedString57(int index, long key) {
        String_Linkage linked = String_Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = String_Linkage.keep(8, String_Linkage.site(linkedHandle(), MethodHandles.lookup(), "", linkedStringType()), null);
            } catch (LinkageError error) {
                linked = String_Linkage.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw String_Linkage.pass(thrown);
        }
    }

    private static String linkedString58(int index, long key) {
        String_Linkage linked = String_Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = String_Linkage.keep(9, String_Linkage.site(linkedHandle(), MethodHandles.lookup(), "", linkedStringType()), null);
            } catch (LinkageError error) {
                linked = String_Linkage.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw String_Linkage.pass(thrown);
        }
    }

    private static String linkedString59(int index, long key) {
        String_Linkage linked = String_Linkage.cells.get(10);
        if (linked == null) {
            try {
                linked = String_Linkage.keep(10, String_Linkage.site(linkedHandle(), MethodHandles.lookup(), "", linkedStringType()), null);
            } catch (LinkageError error) {
                linked = String_Linkage.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw String_Linkage.pass(thrown);
        }
    }

    private static String linkedString60(int index, long key) {
        String_Linkage linked = String_Linkage.cells.get(11);
        if (linked == null) {
            try {
                linked = String_Linkage.keep(11, String_Linkage.site(linkedHandle(), MethodHandles.lookup(), "", linkedStringType()), null);
            } catch (LinkageError error) {
                linked = String_Linkage.keep(11, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw String_Linkage.pass(thrown);
        }
    }

    private static String linkedString61(int index, long key) {
        String_Linkage linked = String_Linkage.cells.get(12);
        if (linked == null) {
            try {
                linked = String_Linkage.keep(12, String_Linkage.site(linkedHandle(), MethodHandles.lookup(), "", linkedStringType()), null);
            } catch (LinkageError error) {
                linked = String_Linkage.keep(12, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw String_Linkage.pass(thrown);
        }
    }

    private static String linkedString62(int index, long key) {
        String_Linkage linked = String_Linkage.cells.get(13);
        if (linked == null) {
            try {
                linked = String_Linkage.keep(13, String_Linkage.site(linkedHandle(), MethodHandles.lookup(), "", linkedStringType()), null);
            } catch (LinkageError error) {
                linked = String_Linkage.keep(13, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw String_Linkage.pass(thrown);
        }
    }

    private static String linkedString63(int index, long key) {
        String_Linkage linked = String_Linkage.cells.get(14);
        if (linked == null) {
            try {
                linked = String_Linkage.keep(14, String_Linkage.site(linkedHandle(), MethodHandles.lookup(), "", linkedStringType()), null);
            } catch (LinkageError error) {
                linked = String_Linkage.keep(14, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw String_Linkage.pass(thrown);
        }
    }

    private static String linkedString64(int index, long key) {
        String_Linkage linked = String_Linkage.cells.get(15);
        if (linked == null) {
            try {
                linked = String_Linkage.keep(15, String_Linkage.site(linkedHandle(), MethodHandles.lookup(), "", linkedStringType()), null);
            } catch (LinkageError error) {
                linked = String_Linkage.keep(15, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw String_Linkage.pass(thrown);
        }
    }

    private static String linkedString65(int index, long key) {
        String_Linkage linked = String_Linkage.cells.get(16);
        if (linked == null) {
            try {
                linked = String_Linkage.keep(16, String_Linkage.site(linkedHandle(), MethodHandles.lookup(), "", linkedStringType()), null);
            } catch (LinkageError error) {
                linked = String_Linkage.keep(16, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw String_Linkage.pass(thrown);
        }
    }

    private static String linkedString66(int index, long key) {
        String_Linkage linked = String_Linkage.cells.get(17);
        if (linked == null) {
            try {
                linked = String_Linkage.keep(17, String_Linkage.site(linkedHandle(), MethodHandles.lookup(), "", linkedStringType()), null);
            } catch (LinkageError error) {
                linked = String_Linkage.keep(17, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw String_Linkage.pass(thrown);
        }
    }

    private static String linkedString67(int index, long key) {
        String_Linkage linked = String_Linkage.cells.get(18);
        if (linked == null) {
            try {
                linked = String_Linkage.keep(18, String_Linkage.site(linkedHandle(), MethodHandles.lookup(), "", linkedStringType()), null);
            } catch (LinkageError error) {
                linked = String_Linkage.keep(18, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw String_Linkage.pass(thrown);
        }
    }

    private static String linkedString68(int index, long key) {
        String_Linkage linked = String_Linkage.cells.get(19);
        if (linked == null) {
            try {
                linked = String_Linkage.keep(19, String_Linkage.site(linkedHandle(), MethodHandles.lookup(), "", linkedStringType()), null);
            } catch (LinkageError error) {
                linked = String_Linkage.keep(19, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw String_Linkage.pass(thrown);
        }
    }

    private static String linkedString69(int index, long key) {
        String_Linkage linked = String_Linkage.cells.get(20);
        if (linked == null) {
            try {
                linked = String_Linkage.keep(20, String_Linkage.site(linkedHandle(), MethodHandles.lookup(), "", linkedStringType()), null);
            } catch (LinkageError error) {
                linked = String_Linkage.keep(20, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw String_Linkage.pass(thrown);
        }
    }

    private static String linkedString70(int index, long key) {
        String_Linkage linked = String_Linkage.cells.get(21);
        if (linked == null) {
            try {
                linked = String_Linkage.keep(21, String_Linkage.site(linkedHandle(), MethodHandles.lookup(), "", linkedStringType()), null);
            } catch (LinkageError error) {
                linked = String_Linkage.keep(21, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw String_Linkage.pass(thrown);
        }
    }

    private static String linkedString71(int index, long key) {
        String_Linkage linked = String_Linkage.cells.get(22);
        if (linked == null) {
            try {
                linked = String_Linkage.keep(22, String_Linkage.site(linkedHandle(), MethodHandles.lookup(), "", linkedStringType()), null);
            } catch (LinkageError error) {
                linked = String_Linkage.keep(22, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw String_Linkage.pass(thrown);
        }
    }

    private static String linkedString72(int index, long key) {
        String_Linkage linked = String_Linkage.cells.get(23);
        if (linked == null) {
            try {
                linked = String_Linkage.keep(23, String_Linkage.site(linkedHandle(), MethodHandles.lookup(), "", linkedStringType()), null);
            } catch (LinkageError error) {
                linked = String_Linkage.keep(23, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw String_Linkage.pass(thrown);
        }
    }

    // Caches each linked call site or handle, or the error raised while linking it.
    private static final class String_Linkage {
        static final AtomicReferenceArray<String_Linkage> cells = new AtomicReferenceArray<>(24);
        final Object value;
        final LinkageError error;

        String_Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static String_Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new String_Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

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
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    @Generated
    public VerificationHandler(final AntiBotPlugin serverContext) {
        this.serverContext = serverContext;
    }

    static {
        secondaryMode = Integer.reverse(1073741824);
        indexRange = (-256 >>> 8 | -256 << ~8 + 1) & ~0;
        kickMessageIndex = (0 >>> 166 | 0 << -166) & ~0;
        kickMessageKey = Long.reverse(-1471817781809266885L);
        kickMessageMask = Long.reverse(144115188075855872L);
        activeFlag = Integer.reverse(Integer.MIN_VALUE);
        permissionIndex = Integer.reverse(Integer.MIN_VALUE);
        permissionKey = Long.reverse(-1615932969885122757L);
        firstScheduleFlag = Integer.reverse(Integer.MIN_VALUE);
        firstDelay = Long.reverse(-6917529027641081856L);
        secondScheduleFlag = Integer.reverse(Integer.MIN_VALUE);
        secondDelay = Long.reverse(-6917529027641081856L);
        sessionFlag = Integer.reverse(Integer.MIN_VALUE);
        firstAttemptCount = (0 >>> 155 | 0 << ~155 + 1) & ~0;
        secondAttemptCount = (0 >>> 96 | 0 << ~96 + 1) & ~0;
        thirdAttemptCount = Integer.reverse(0);
        fourthAttemptCount = (0 >>> 116 | 0 << -116) & ~0;
        maxMessageLength = Integer.reverse(8388608);
        vaultActiveFlag = (33554432 >>> 217 | 33554432 << -217) & ~0;
        vaultArgCount = (335544320 >>> 90 | 335544320 << -90) & ~0;
        ownerArgIndex = Integer.reverse(0);
        startArgIndex = (8 >>> 35 | 8 << ~35 + 1) & ~0;
        endArgIndex = 64 >>> 165 | 64 << -165;
        createdArgIndex = 3072 >>> 202 | 3072 << -202;
        slotArgIndex = 2097152 >>> 179 | 2097152 << -179;
        skippedHostCode = (576 >>> 166 | 576 << -166) & ~0;
        firstNoticeIndex1 = Integer.reverse(1073741824);
        firstNoticeKey1 = Long.reverse(-1615932969885122757L);
        firstNoticeIndex2 = (48 >>> 100 | 48 << -100) & ~0;
        firstNoticeIndexMask2 = Integer.reverse(-1);
        firstNoticeKey2 = Long.reverse(-1615932969885122757L);
        firstNoticeIndex3 = Integer.reverse(536870912);
        firstNoticeKey3 = Long.reverse(-1471817781809266885L);
        firstNoticeKeyMask3 = Long.reverse(144115188075855872L);
        firstNoticeIndex4 = Integer.reverse(-1610612736);
        firstNoticeKey4 = Long.reverse(-1471817781809266885L);
        firstNoticeKeyMask4 = Long.reverse(144115188075855872L);
        firstNoticeIndex5 = Integer.reverse(1610612736);
        firstNoticeKey5 = Long.reverse(-1615932969885122757L);
        secondNoticeIndex1 = 229376 >>> 111 | 229376 << ~111 + 1;
        secondNoticeIndexMask1 = Integer.reverse(-1);
        secondNoticeKey1 = Long.reverse(-1615932969885122757L);
        secondNoticeIndex2 = Integer.reverse(268435456);
        secondNoticeKey2 = Long.reverse(-1471817781809266885L);
        secondNoticeKeyMask2 = Long.reverse(144115188075855872L);
        secondNoticeIndex3 = Integer.reverse(-1879048192);
        secondNoticeKey3 = Long.reverse(-1615932969885122757L);
        secondNoticeIndex4 = Integer.reverse(1342177280);
        secondNoticeIndexMask4 = Integer.reverse(-1);
        secondNoticeKey4 = Long.reverse(-1615932969885122757L);
        secondNoticeIndex5 = 2816 >>> 72 | 2816 << -72;
        secondNoticeIndexMask5 = (-1 >>> 204 | -1 << -204) & ~0;
        secondNoticeKey5 = Long.reverse(-1615932969885122757L);
        thirdNoticeIndex1 = Integer.reverse(805306368);
        thirdNoticeIndexMask1 = Integer.reverse(-1);
        thirdNoticeKey1 = Long.reverse(-1615932969885122757L);
        thirdNoticeIndex2 = Integer.reverse(-1342177280);
        thirdNoticeKey2 = Long.reverse(-1471817781809266885L);
        thirdNoticeKeyMask2 = Long.reverse(144115188075855872L);
        thirdNoticeIndex3 = 3584 >>> 136 | 3584 << ~136 + 1;
        thirdNoticeKey3 = Long.reverse(-1471817781809266885L);
        thirdNoticeKeyMask3 = Long.reverse(144115188075855872L);
        thirdNoticeIndex4 = Integer.reverse(-268435456);
        thirdNoticeKey4 = Long.reverse(-1471817781809266885L);
        thirdNoticeKeyMask4 = Long.reverse(144115188075855872L);
        thirdNoticeIndex5 = Integer.reverse(134217728);
        thirdNoticeKey5 = Long.reverse(-1615932969885122757L);
        fallbackNoticeIndex1 = 1114112 >>> 80 | 1114112 << ~80 + 1;
        fallbackNoticeKey1 = Long.reverse(-1471817781809266885L);
        fallbackNoticeKeyMask1 = Long.reverse(144115188075855872L);
        fallbackNoticeIndex2 = Integer.reverse(1207959552);
        fallbackNoticeKey2 = Long.reverse(-1615932969885122757L);
        fallbackNoticeIndex3 = 38 >>> 97 | 38 << -97;
        fallbackNoticeKey3 = Long.reverse(-1471817781809266885L);
        fallbackNoticeKeyMask3 = Long.reverse(144115188075855872L);
        fallbackNoticeIndex4 = (320 >>> 228 | 320 << ~228 + 1) & ~0;
        fallbackNoticeIndexMask4 = Integer.reverse(-1);
        fallbackNoticeKey4 = Long.reverse(-1615932969885122757L);
        fallbackNoticeIndex5 = Integer.reverse(-1476395008);
        fallbackNoticeKey5 = Long.reverse(-1615932969885122757L);
        closingNoticeIndex = 92274688 >>> 182 | 92274688 << ~182 + 1;
        closingNoticeIndexMask = (-1 >>> 139 | -1 << ~139 + 1) & ~0;
        closingNoticeKey = Long.reverse(-1615932969885122757L);
        formatArgCount = Integer.reverse(1073741824);
        nameArgIndex = Integer.reverse(0);
        addressArgIndex = (1048576 >>> 116 | 1048576 << -116) & ~0;
        stringCacheSize = Integer.reverse(-402653184);
        stringTableSize = Integer.reverse(-402653184);
        decryptedStrings = new String[stringCacheSize];
        encryptedStrings = new String[stringTableSize];
        loadStrings();
    }

}
