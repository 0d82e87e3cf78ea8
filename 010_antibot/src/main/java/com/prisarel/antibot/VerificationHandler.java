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
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Generated;

public class VerificationHandler implements VerificationListener {

    private final AntiBotPlugin plugin;

    @Generated
    public VerificationHandler(AntiBotPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public void add(BotSession session) {
        if (plugin.isInstalled()) {
            plugin.getRegistry().track(session);
        }

        String inetAddress = session.getIpAddress();
        ConnectionTracker tracker = plugin.getListener().trackerOf(inetAddress);
        BotCheckSession pendingVerification = plugin.getListener().attach(session, tracker);
        Channel channel = plugin.getBootstrap2().channelFor(session);
        if (channel.attr(ConnectionGuardHandler2.PROXY_KEY).get() == null) {
            pendingVerification.updateReady();
            return;
        }

        int mode = GuardSettings.instance.getMode();
        if (mode == modeA || mode == modeB) {
            AntiBotMessageHandler messageHandler = plugin.getNetworking().getMessageHandler();
            if (messageHandler != null) {
                int code = RandomUtil.nextIntBelow(randomBound);
                ServerInfoPacket serverInfoPacket = new ServerInfoPacket(
                        code,
                        pendingVerification.getLabel(),
                        pendingVerification.getName()
                );

                try {
                    plugin.getConnectionHandler().attachHandler(channel, pendingVerification);
                } catch (NoSuchElementException e) {
                    session.sendMessage(decryptSite0(sendOpcode, sessionSeed ^ keyF));
                    return;
                }

                messageHandler.getOutbound()
                        .send(serverInfoPacket, success -> {
                            if (success) {
                                pendingVerification.setCode(code);
                            }
                        });
            }
        }

        tracker.resetTime();
        tracker.setActive(activeFlag != 0);
        ConnectionStats guardCore = plugin.getGuardCore();
        if (session.hasPermission(decryptSite1(maskH & maskI, seedJ))) {
            if (guardCore.getThreatLevel().isPresent()) {
                TaskScheduler scheduler = plugin.taskScheduler(flagK != 0);
                scheduler.schedule(
                        () -> {
                            if (!session.isVerified()) {
                                return;
                            }

                            ClientConnection info = guardCore.getThreatLevel();
                            if (!info.isPresent()) {
                                return;
                            }
                            String text1 = info.getText();
                            String text = NumberFormatUtil.formatTime(guardCore.getLastSeen(), MessageTemplates.isVerbose());
                            Object[] args = new Object[codeCj];
                            args[indexCk] = text1;
                            args[indexCl] = text;
                            MessageTemplates.defaultTemplate
                                    .format(args)
                                    .forEach(session::log);
                        },
                        delayL,
                        TimeUnit.SECONDS);
            } else {
                CipherStringCache guardSnapshot = plugin.getGuardCore().getSnapshot();
                if (guardSnapshot != null && !guardSnapshot.isEnabled()) {
                    CipherStringCache guardSnapshotCopy = guardSnapshot.copy();
                    if (!guardSnapshotCopy.isEnabled()) {
                        TaskScheduler scheduler = plugin.taskScheduler(flagM != 0);
                        scheduler.schedule(
                                () -> {
                                    if (!session.isVerified()) {
                                        return;
                                    }

                                    guardSnapshot.setEnabled(flagU != 0);

                                    String context = guardSnapshotCopy.getContext().getText();
                                    String createdAt = NumberFormatUtil.formatTime(guardSnapshotCopy.getCreatedAt(), MessageTemplates.isVerbose());
                                    String expiresAt = NumberFormatUtil.formatTime(guardSnapshotCopy.getExpiresAt(), MessageTemplates.isVerbose());
                                    String lastAccess = TextFormatter.formatLong(guardSnapshotCopy.getLastAccess());
                                    String duration = EncryptedStrings3.formatDuration(guardSnapshotCopy.getFlags());

                                    Object[] args = new Object[arraySizeV];
                                    args[indexW] = context;
                                    args[indexX] = createdAt;
                                    args[indexY] = expiresAt;
                                    args[indexZ] = lastAccess;
                                    args[indexAa] = duration;
                                    MessageTemplates.alternateTemplate
                                            .format(args)
                                            .forEach(session::log);

                                    if (plugin.getRepository().getRevision() != expectedCode) {
                                        switch (MessageTemplates.getStyle()) {
                                            case REWRITE:
                                                session.log(
                                                        decryptSite2(codeAc, keyAd)
                                                );
                                                session.log(
                                                        decryptSite3(codeAe, keyAf ^ keyAg)
                                                );
                                                session.log(
                                                        decryptSite4(codeAh, keyAi)
                                                );
                                                session.log(
                                                        decryptSite5(codeAj, keyAk ^ keyAl)
                                                );
                                                session.log(
                                                        decryptSite6(codeAm, keyAn ^ keyAo)
                                                );
                                                break;
                                            case LAYOUT2:
                                                session.log(
                                                        decryptSite7(codeAp, keyAq ^ keyAr)
                                                );
                                                session.log(
                                                        decryptSite8(codeAs & codeAt, keyAu)
                                                );
                                                session.log(
                                                        decryptSite9(codeAv, keyAw ^ keyAx)
                                                );
                                                session.log(
                                                        decryptSite10(codeAy, keyAz ^ keyBa)
                                                );
                                                session.log(
                                                        decryptSite11(codeBb, keyBc)
                                                );
                                                break;
                                            case LAYOUT3:
                                                session.log(
                                                        decryptSite12(codeBd & codeBe, keyBf)
                                                );
                                                session.log(
                                                        decryptSite13(codeBg & codeBh, keyBi)
                                                );
                                                session.log(
                                                        decryptSite14(codeBj & codeBk, keyBl)
                                                );
                                                session.log(
                                                        decryptSite15(codeBm, keyBn ^ keyBo)
                                                );
                                                session.log(
                                                        decryptSite16(codeBp & codeBq, keyBr)
                                                );
                                                break;
                                            default:
                                                session.log(
                                                        decryptSite17(codeBs, keyBt ^ keyBu)
                                                );
                                                session.log(
                                                        decryptSite18(codeBv, keyBw ^ keyBx)
                                                );
                                                session.log(
                                                        decryptSite19(codeBy, keyBz ^ keyCa)
                                                );
                                                session.log(
                                                        decryptSite20(codeCb, keyCc ^ keyCd)
                                                );
                                                session.log(
                                                        decryptSite21(codeCe, keyCf ^ keyCg)
                                                );
                                                break;
                                        }
                                        session.log(
                                                decryptSite22(codeCh, keyCi)
                                        );
                                    }
                                },
                                delayN,
                                TimeUnit.SECONDS);
                    }
                }
            }
        }
    }

    @Override
    public void remove(BotSession session) {
        plugin.getRegistry().untrack(session);

        BotCheckSession pendingVerification = plugin.getListener().pendingCheck(session);
        if (pendingVerification != null) {
            Integer code = pendingVerification.getCode();
            if (code == null) {
                return;
            }
            AntiBotMessageHandler messageHandler = plugin.getNetworking().getMessageHandler();
            if (messageHandler != null) {
                ProfileData profileData = new ProfileData(
                        code,
                        pendingVerification.getLabel(),
                        pendingVerification.getName(),
                        flagO != 0,
                        pendingVerification.getScore(),
                        pendingVerification.getStrikes(),
                        new ConnectionAttempt[slotP],
                        new ConnectionAttempt[slotQ],
                        new ConnectionAttempt[slotR],
                        new ConnectionAttempt[slotS],
                        pendingVerification.getHits().get(),
                        pendingVerification.getMisses().get()
                );
                messageHandler.getOutbound()
                        .send(new EntryArrayPacket(profileData));
            }
        }
    }

    @Override
    public @Nullable BotChatResult find(BotSession session, String message, boolean ready) {
        BotCheckSession pendingVerification = plugin.getListener().checkOf(session);
        if (pendingVerification == null || pendingVerification.isReady()) {
            return null;
        }

        if (message == null || message.isEmpty()) {
            return null;
        } else if (message.length() > maxLength) {
            return null;
        }

        pendingVerification.recordInput(message, ready);
        return null;
    }

    @Override
    public void setState(BotSession session, String message, int state) {
        BotCheckSession pendingVerification = plugin.getListener().checkOf(session);
        if (pendingVerification != null && !pendingVerification.isReady()) {
            pendingVerification.updateDirty();
        }
    }

    // Bootstrap for the string call sites: binds them to the static method "a"
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(
                    lookup.findStatic(
                            VerificationHandler.class,
                            new String(new byte[] {97}, StandardCharsets.UTF_8),
                            MethodType.fromMethodDescriptorString(
                                    ByteStringDecoder.decodeC(
                                            "\u040d\u042f\u0431\u0411\u0435\u0454\u044c\u0462\u044e\u041d\u045b\u0451\u045f\u0459\u0422\u0447\u0469\u0468\u0460\u0466\u0460\u0435",
                                            (byte) 0b0010000,
                                            65 + 2),
                                    VerificationHandler.class.getClassLoader()))
                            .asType(type));
        } catch (Exception e) {
            throw new RuntimeException(
                    CaptchaLogStringDecoder.decodeC(
                            "\u0448\u0455\u0454\u0417\u0457\u0453\u044e\u0457\u0462\u0451\u041e\u0451\u045f\u0466\u045c\u0456\u0464\u046a\u0426\u07a1\u07ad\u07a0\u07be\u07c5\u07bd\u07b5\u07be\u07b5\u07c3\u07b4\u07c2\u07ca\u07a0\u07ca\u0441",
                            (byte) 0b0010000, 65 + 2)
                            + name
                            + StringDecoderQ.decodeF("\u0506", (byte) 0b0010000, 30 + 40)
                            + type.toString(),
                    e);
        }
    }

    // Decrypts the string of the given slot once and caches it
    private static String a(int site, long codeSeed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long key = codeSeed ^ 0x73L ^ 0xee1e91dd57654d8cL;
        if (decryptedStrings[site] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[] {68, (byte) (41 + 28), (byte) (22 + 61),
                        (byte) (25 + 22), (byte) (59 + 8), (byte) (50 + 16), (byte) (6 + 61), (byte) (36 + 11),
                        (byte) (79 + 1), (byte) (9 + 66), (byte) (65 + 2), (byte) (52 + 31), (byte) (7 + 46),
                        (byte) (70 + 10), (byte) (72 + 25), (byte) (53 + 47), 100, (byte) (17 + 88), (byte) (74 + 36),
                        (byte) (95 + 8)}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[] {68, (byte) (3 + 66), (byte) (17 + 66)},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(
                        ErrorStringDecoder.decodeF(
                                "\u0561\u056e\u056d\u0530\u0570\u056c\u0567\u0570\u057b\u056a\u0537\u056a\u0578\u057f\u0575\u056f\u057d\u0583\u053f\u08ba\u08c6\u08b9\u08d7\u08de\u08d6\u08ce\u08d7\u08ce\u08dc\u08cd\u08db\u08e3\u08b9\u08e3",
                                (byte) 0b01000010, 70));
            }

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }

            DESKeySpec desKeySpec = new DESKeySpec(keyBytes);
            SecretKey secretKey = keyFactory.generateSecret(desKeySpec);
            IvParameterSpec ivParameterSpec = new IvParameterSpec(new byte[8]);
            cipher.init(Cipher.DECRYPT_MODE, secretKey, ivParameterSpec);

            byte[] encryptedBytes = Base64.getDecoder().decode(encryptedStrings[site]);

            byte[] decryptedBytes = cipher.doFinal(encryptedBytes);

            decryptedStrings[site] = new String(decryptedBytes, StandardCharsets.UTF_8);
        }

        return decryptedStrings[site];
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    private static String decryptSite0(int site, long codeSeed) {
        Linkage cell = Linkage.cells.get(0);
        if (cell == null) {
            try {
                cell =
                        Linkage.keep(
                                0,
                                Linkage.site(VerificationHandler.bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()),
                                null);
            } catch (LinkageError error) {
                cell = Linkage.keep(0, null, error);
            }
        }

        MethodHandle method;

        try {
            method = ((CallSite) cell.get()).getTarget();
            return (String) method.invokeExact(site, codeSeed);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static MethodHandle bootstrapHandle() {
        Linkage cell = Linkage.cells.get(1);

        if (cell == null) {
            try {
                cell =
                        Linkage.keep(
                                1, MethodHandles.lookup()
                                        .findStatic(VerificationHandler.class, "c", bootstrapType()),
                                null);
            } catch (ReflectiveOperationException error) {
                cell = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                cell = Linkage.keep(1, null, error);
            }
        }

        return (MethodHandle) cell.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(
                Object.class, new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    private static MethodType siteType() {
        return MethodType.methodType(String.class, int.class, long.class);
    }

    private static String decryptSite1(int site, long codeSeed) {
        Linkage cell = Linkage.cells.get(2);
        if (cell == null) {
            try {
                cell =
                        Linkage.keep(
                                2,
                                Linkage.site(VerificationHandler.bootstrapHandle(), MethodHandles.lookup(), "\u3e83", siteType()),
                                null);
            } catch (LinkageError error) {
                cell = Linkage.keep(2, null, error);
            }
        }

        MethodHandle method;

        try {
            method = ((CallSite) cell.get()).getTarget();
            return (String) method.invokeExact(site, codeSeed);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static String decryptSite2(int site, long codeSeed) {
        Linkage cell = Linkage.cells.get(3);
        if (cell == null) {
            try {
                cell =
                        Linkage.keep(
                                3,
                                Linkage.site(VerificationHandler.bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()),
                                null);
            } catch (LinkageError error) {
                cell = Linkage.keep(3, null, error);
            }
        }

        MethodHandle method;

        try {
            method = ((CallSite) cell.get()).getTarget();
            return (String) method.invokeExact(site, codeSeed);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static String decryptSite3(int site, long codeSeed) {
        Linkage cell = Linkage.cells.get(4);
        if (cell == null) {
            try {
                cell =
                        Linkage.keep(
                                4,
                                Linkage.site(VerificationHandler.bootstrapHandle(), MethodHandles.lookup(), "\u3e83", siteType()),
                                null);
            } catch (LinkageError error) {
                cell = Linkage.keep(4, null, error);
            }
        }

        MethodHandle method;

        try {
            method = ((CallSite) cell.get()).getTarget();
            return (String) method.invokeExact(site, codeSeed);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static String decryptSite4(int site, long codeSeed) {
        Linkage cell = Linkage.cells.get(5);
        if (cell == null) {
            try {
                cell =
                        Linkage.keep(
                                5,
                                Linkage.site(VerificationHandler.bootstrapHandle(), MethodHandles.lookup(), "\u3e86", siteType()),
                                null);
            } catch (LinkageError error) {
                cell = Linkage.keep(5, null, error);
            }
        }

        MethodHandle method;

        try {
            method = ((CallSite) cell.get()).getTarget();
            return (String) method.invokeExact(site, codeSeed);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static String decryptSite5(int site, long codeSeed) {
        Linkage cell = Linkage.cells.get(6);
        if (cell == null) {
            try {
                cell =
                        Linkage.keep(
                                6,
                                Linkage.site(VerificationHandler.bootstrapHandle(), MethodHandles.lookup(), "\u3e89", siteType()),
                                null);
            } catch (LinkageError error) {
                cell = Linkage.keep(6, null, error);
            }
        }

        MethodHandle method;

        try {
            method = ((CallSite) cell.get()).getTarget();
            return (String) method.invokeExact(site, codeSeed);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static String decryptSite6(int site, long codeSeed) {
        Linkage cell = Linkage.cells.get(7);
        if (cell == null) {
            try {
                cell =
                        Linkage.keep(
                                7,
                                Linkage.site(VerificationHandler.bootstrapHandle(), MethodHandles.lookup(), "\u3e8c", siteType()),
                                null);
            } catch (LinkageError error) {
                cell = Linkage.keep(7, null, error);
            }
        }

        MethodHandle method;

        try {
            method = ((CallSite) cell.get()).getTarget();
            return (String) method.invokeExact(site, codeSeed);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static String decryptSite7(int site, long codeSeed) {
        Linkage cell = Linkage.cells.get(8);
        if (cell == null) {
            try {
                cell =
                        Linkage.keep(
                                8,
                                Linkage.site(VerificationHandler.bootstrapHandle(), MethodHandles.lookup(), "\u3e8f", siteType()),
                                null);
            } catch (LinkageError error) {
                cell = Linkage.keep(8, null, error);
            }
        }

        MethodHandle method;

        try {
            method = ((CallSite) cell.get()).getTarget();
            return (String) method.invokeExact(site, codeSeed);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static String decryptSite8(int site, long codeSeed) {
        Linkage cell = Linkage.cells.get(9);
        if (cell == null) {
            try {
                cell =
                        Linkage.keep(
                                9,
                                Linkage.site(VerificationHandler.bootstrapHandle(), MethodHandles.lookup(), "\u3e92", siteType()),
                                null);
            } catch (LinkageError error) {
                cell = Linkage.keep(9, null, error);
            }
        }

        MethodHandle method;

        try {
            method = ((CallSite) cell.get()).getTarget();
            return (String) method.invokeExact(site, codeSeed);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static String decryptSite9(int site, long codeSeed) {
        Linkage cell = Linkage.cells.get(10);
        if (cell == null) {
            try {
                cell =
                        Linkage.keep(
                                10,
                                Linkage.site(VerificationHandler.bootstrapHandle(), MethodHandles.lookup(), "\u3e95", siteType()),
                                null);
            } catch (LinkageError error) {
                cell = Linkage.keep(10, null, error);
            }
        }

        MethodHandle method;

        try {
            method = ((CallSite) cell.get()).getTarget();
            return (String) method.invokeExact(site, codeSeed);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static String decryptSite10(int site, long codeSeed) {
        Linkage cell = Linkage.cells.get(11);
        if (cell == null) {
            try {
                cell =
                        Linkage.keep(
                                11,
                                Linkage.site(VerificationHandler.bootstrapHandle(), MethodHandles.lookup(), "\u3e98", siteType()),
                                null);
            } catch (LinkageError error) {
                cell = Linkage.keep(11, null, error);
            }
        }

        MethodHandle method;

        try {
            method = ((CallSite) cell.get()).getTarget();
            return (String) method.invokeExact(site, codeSeed);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static String decryptSite11(int site, long codeSeed) {
        Linkage cell = Linkage.cells.get(12);
        if (cell == null) {
            try {
                cell =
                        Linkage.keep(
                                12,
                                Linkage.site(VerificationHandler.bootstrapHandle(), MethodHandles.lookup(), "\u3e9b", siteType()),
                                null);
            } catch (LinkageError error) {
                cell = Linkage.keep(12, null, error);
            }
        }

        MethodHandle method;

        try {
            method = ((CallSite) cell.get()).getTarget();
            return (String) method.invokeExact(site, codeSeed);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static String decryptSite12(int site, long codeSeed) {
        Linkage cell = Linkage.cells.get(13);
        if (cell == null) {
            try {
                cell =
                        Linkage.keep(
                                13,
                                Linkage.site(VerificationHandler.bootstrapHandle(), MethodHandles.lookup(), "\u3e9e", siteType()),
                                null);
            } catch (LinkageError error) {
                cell = Linkage.keep(13, null, error);
            }
        }

        MethodHandle method;

        try {
            method = ((CallSite) cell.get()).getTarget();
            return (String) method.invokeExact(site, codeSeed);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static String decryptSite13(int site, long codeSeed) {
        Linkage cell = Linkage.cells.get(14);
        if (cell == null) {
            try {
                cell =
                        Linkage.keep(
                                14,
                                Linkage.site(VerificationHandler.bootstrapHandle(), MethodHandles.lookup(), "\u3ea1", siteType()),
                                null);
            } catch (LinkageError error) {
                cell = Linkage.keep(14, null, error);
            }
        }

        MethodHandle method;

        try {
            method = ((CallSite) cell.get()).getTarget();
            return (String) method.invokeExact(site, codeSeed);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static String decryptSite14(int site, long codeSeed) {
        Linkage cell = Linkage.cells.get(15);
        if (cell == null) {
            try {
                cell =
                        Linkage.keep(
                                15,
                                Linkage.site(VerificationHandler.bootstrapHandle(), MethodHandles.lookup(), "\u3ea4", siteType()),
                                null);
            } catch (LinkageError error) {
                cell = Linkage.keep(15, null, error);
            }
        }

        MethodHandle method;

        try {
            method = ((CallSite) cell.get()).getTarget();
            return (String) method.invokeExact(site, codeSeed);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static String decryptSite15(int site, long codeSeed) {
        Linkage cell = Linkage.cells.get(16);
        if (cell == null) {
            try {
                cell =
                        Linkage.keep(
                                16,
                                Linkage.site(VerificationHandler.bootstrapHandle(), MethodHandles.lookup(), "\u3ea7", siteType()),
                                null);
            } catch (LinkageError error) {
                cell = Linkage.keep(16, null, error);
            }
        }

        MethodHandle method;

        try {
            method = ((CallSite) cell.get()).getTarget();
            return (String) method.invokeExact(site, codeSeed);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static String decryptSite16(int site, long codeSeed) {
        Linkage cell = Linkage.cells.get(17);
        if (cell == null) {
            try {
                cell =
                        Linkage.keep(
                                17,
                                Linkage.site(
                                        VerificationHandler.bootstrapHandle(), MethodHandles.lookup(), "\u3eaa", siteType()),
                                null);
            } catch (LinkageError error) {
                cell = Linkage.keep(17, null, error);
            }
        }

        MethodHandle method;

        try {
            method = ((CallSite) cell.get()).getTarget();
            return (String) method.invokeExact(site, codeSeed);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static String decryptSite17(int site, long codeSeed) {
        Linkage cell = Linkage.cells.get(18);
        if (cell == null) {
            try {
                cell =
                        Linkage.keep(
                                18,
                                Linkage.site(VerificationHandler.bootstrapHandle(), MethodHandles.lookup(), "\u3ead", siteType()),
                                null);
            } catch (LinkageError error) {
                cell = Linkage.keep(18, null, error);
            }
        }

        MethodHandle method;

        try {
            method = ((CallSite) cell.get()).getTarget();
            return (String) method.invokeExact(site, codeSeed);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static String decryptSite18(int site, long codeSeed) {
        Linkage cell = Linkage.cells.get(19);
        if (cell == null) {
            try {
                cell =
                        Linkage.keep(
                                19,
                                Linkage.site(VerificationHandler.bootstrapHandle(), MethodHandles.lookup(), "\u3eb0", siteType()),
                                null);
            } catch (LinkageError error) {
                cell = Linkage.keep(19, null, error);
            }
        }

        MethodHandle method;

        try {
            method = ((CallSite) cell.get()).getTarget();
            return (String) method.invokeExact(site, codeSeed);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static String decryptSite19(int site, long codeSeed) {
        Linkage cell = Linkage.cells.get(20);
        if (cell == null) {
            try {
                cell =
                        Linkage.keep(
                                20,
                                Linkage.site(
                                        VerificationHandler.bootstrapHandle(), MethodHandles.lookup(), "\u3eb3", siteType()),
                                null);
            } catch (LinkageError error) {
                cell = Linkage.keep(20, null, error);
            }
        }

        MethodHandle method;

        try {
            method = ((CallSite) cell.get()).getTarget();
            return (String) method.invokeExact(site, codeSeed);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static String decryptSite20(int site, long codeSeed) {
        Linkage cell = Linkage.cells.get(21);
        if (cell == null) {
            try {
                cell =
                        Linkage.keep(
                                21,
                                Linkage.site(VerificationHandler.bootstrapHandle(), MethodHandles.lookup(), "\u3eb6", siteType()),
                                null);
            } catch (LinkageError error) {
                cell = Linkage.keep(21, null, error);
            }
        }

        MethodHandle method;

        try {
            method = ((CallSite) cell.get()).getTarget();
            return (String) method.invokeExact(site, codeSeed);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static String decryptSite21(int site, long codeSeed) {
        Linkage cell = Linkage.cells.get(22);
        if (cell == null) {
            try {
                cell =
                        Linkage.keep(
                                22,
                                Linkage.site(VerificationHandler.bootstrapHandle(), MethodHandles.lookup(), "\u3eb9", siteType()),
                                null);
            } catch (LinkageError error) {
                cell = Linkage.keep(22, null, error);
            }
        }

        MethodHandle method;

        try {
            method = ((CallSite) cell.get()).getTarget();
            return (String) method.invokeExact(site, codeSeed);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static String decryptSite22(int site, long codeSeed) {
        Linkage cell = Linkage.cells.get(23);
        if (cell == null) {
            try {
                cell =
                        Linkage.keep(
                                23,
                                Linkage.site(VerificationHandler.bootstrapHandle(), MethodHandles.lookup(), "\u3ebc", siteType()),
                                null);
            } catch (LinkageError error) {
                cell = Linkage.keep(23, null, error);
            }
        }

        MethodHandle method;

        try {
            method = ((CallSite) cell.get()).getTarget();
            return (String) method.invokeExact(site, codeSeed);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static int modeA = Integer.reverse(Integer.MIN_VALUE);
    private static int modeB = Integer.reverse(1073741824);
    private static int randomBound = -133693441 >>> 91 | -133693441 << -91;
    private static int sendOpcode = 0 >>> 208 | 0 << ~208 + 1;
    private static long sessionSeed = Long.reverse(7266393784836084776L);
    private static long keyF = Long.reverse(-3602879701896396800L);
    private static int activeFlag = (2048 >>> 11 | 2048 << -11) & ~0;
    private static int maskH = 262144 >>> 242 | 262144 << -242;
    private static int maskI = -1 >>> 119 | -1 << ~119 + 1;
    private static long seedJ = Long.reverse(-6136318706218511320L);
    private static int flagK = Integer.reverse(Integer.MIN_VALUE);
    private static long delayL = Long.reverse(-6917529027641081856L);
    private static int flagM = 16777216 >>> 248 | 16777216 << -248;
    private static long delayN = Long.reverse(-6917529027641081856L);
    private static int flagO = (2097152 >>> 149 | 2097152 << ~149 + 1) & ~0;
    private static int slotP = Integer.reverse(0);
    private static int slotQ = Integer.reverse(0);
    private static int slotR = Integer.reverse(0);
    private static int slotS = 0 >>> 116 | 0 << -116;
    private static int maxLength = Integer.reverse(8388608);
    private static int flagU = Integer.reverse(Integer.MIN_VALUE);
    private static int arraySizeV = (671088640 >>> 251 | 671088640 << ~251 + 1) & ~0;
    private static int indexW = 0 >>> 61 | 0 << -61;
    private static int indexX = Integer.reverse(Integer.MIN_VALUE);
    private static int indexY = Integer.reverse(1073741824);
    private static int indexZ = Integer.reverse(-1073741824);
    private static int indexAa = (262144 >>> 80 | 262144 << ~80 + 1) & ~0;
    private static int expectedCode = Integer.reverse(-1879048192);
    private static int codeAc = (134217728 >>> 218 | 134217728 << -218) & ~0;
    private static long keyAd = Long.reverse(-6136318706218511320L);
    private static int codeAe = 393216 >>> 209 | 393216 << -209;
    private static long keyAf = Long.reverse(7266393784836084776L);
    private static long keyAg = Long.reverse(-3602879701896396800L);
    private static int codeAh = Integer.reverse(536870912);
    private static long keyAi = Long.reverse(-6136318706218511320L);
    private static int codeAj = Integer.reverse(-1610612736);
    private static long keyAk = Long.reverse(7266393784836084776L);
    private static long keyAl = Long.reverse(-3602879701896396800L);
    private static int codeAm = Integer.reverse(1610612736);
    private static long keyAn = Long.reverse(7266393784836084776L);
    private static long keyAo = Long.reverse(-3602879701896396800L);
    private static int codeAp = Integer.reverse(-536870912);
    private static long keyAq = Long.reverse(7266393784836084776L);
    private static long keyAr = Long.reverse(-3602879701896396800L);
    private static int codeAs = 134217728 >>> 88 | 134217728 << ~88 + 1;
    private static int codeAt = -1 >>> 83 | -1 << -83;
    private static long keyAu = Long.reverse(-6136318706218511320L);
    private static int codeAv = 1207959552 >>> 27 | 1207959552 << ~27 + 1;
    private static long keyAw = Long.reverse(7266393784836084776L);
    private static long keyAx = Long.reverse(-3602879701896396800L);
    private static int codeAy = Integer.reverse(1342177280);
    private static long keyAz = Long.reverse(7266393784836084776L);
    private static long keyBa = Long.reverse(-3602879701896396800L);
    private static int codeBb = Integer.reverse(-805306368);
    private static long keyBc = Long.reverse(-6136318706218511320L);
    private static int codeBd = 24 >>> 33 | 24 << ~33 + 1;
    private static int codeBe = -1 >>> 58 | -1 << ~58 + 1;
    private static long keyBf = Long.reverse(-6136318706218511320L);
    private static int codeBg = 212992 >>> 46 | 212992 << -46;
    private static int codeBh = Integer.reverse(-1);
    private static long keyBi = Long.reverse(-6136318706218511320L);
    private static int codeBj = (14336 >>> 138 | 14336 << -138) & ~0;
    private static int codeBk = -1 >>> 173 | -1 << ~173 + 1;
    private static long keyBl = Long.reverse(-6136318706218511320L);
    private static int codeBm = (1966080 >>> 145 | 1966080 << ~145 + 1) & ~0;
    private static long keyBn = Long.reverse(7266393784836084776L);
    private static long keyBo = Long.reverse(-3602879701896396800L);
    private static int codeBp = Integer.reverse(134217728);
    private static int codeBq = -1 >>> 121 | -1 << -121;
    private static long keyBr = Long.reverse(-6136318706218511320L);
    private static int codeBs = Integer.reverse(-2013265920);
    private static long keyBt = Long.reverse(7266393784836084776L);
    private static long keyBu = Long.reverse(-3602879701896396800L);
    private static int codeBv = (1207959552 >>> 90 | 1207959552 << ~90 + 1) & ~0;
    private static long keyBw = Long.reverse(7266393784836084776L);
    private static long keyBx = Long.reverse(-3602879701896396800L);
    private static int codeBy = 805306369 >>> 28 | 805306369 << ~28 + 1;
    private static long keyBz = Long.reverse(7266393784836084776L);
    private static long keyCa = Long.reverse(-3602879701896396800L);
    private static int codeCb = 20480 >>> 234 | 20480 << ~234 + 1;
    private static long keyCc = Long.reverse(7266393784836084776L);
    private static long keyCd = Long.reverse(-3602879701896396800L);
    private static int codeCe = Integer.reverse(-1476395008);
    private static long keyCf = Long.reverse(7266393784836084776L);
    private static long keyCg = Long.reverse(-3602879701896396800L);
    private static int codeCh = (11534336 >>> 19 | 11534336 << ~19 + 1) & ~0;
    private static long keyCi = Long.reverse(-6136318706218511320L);
    private static int codeCj = 16777216 >>> 119 | 16777216 << ~119 + 1;
    private static int indexCk = (0 >>> 221 | 0 << -221) & ~0;
    private static int indexCl = Integer.reverse(Integer.MIN_VALUE);
    private static int decryptedSize = Integer.reverse(-402653184);
    private static int encryptedSize = 5888 >>> 168 | 5888 << ~168 + 1;

    private static String[] decryptedStrings;
    private static String[] encryptedStrings;
    private static long cipherKey;

    static {
        decryptedStrings = new String[decryptedSize];
        encryptedStrings = new String[encryptedSize];

        initEncryptedStrings();
    }

    // Fills the table of encrypted strings that "a" decrypts on demand
    private static void initEncryptedStrings() {
        try {
            cipherKey = 1453328901795670822L;
            long key = cipherKey ^ 0xee1e91dd57654d8cL;

            Cipher cipher = Cipher.getInstance(new String(new byte[] {(byte) (17 + 51), (byte) (68 + 1),
                    (byte) (37 + 46), (byte) (7 + 40), (byte) (6 + 61), (byte) (56 + 10), (byte) (14 + 53),
                    (byte) (11 + 36), (byte) (17 + 63), (byte) (9 + 66), (byte) (42 + 25), (byte) (76 + 7),
                    (byte) (23 + 30), (byte) (30 + 50), 97, (byte) (60 + 40), (byte) (21 + 79), 105, (byte) (109 + 1),
                    (byte) (49 + 54)}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[] {68, 69, (byte) (74 + 9)},
                    StandardCharsets.UTF_8));

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }

            DESKeySpec desKeySpec = new DESKeySpec(keyBytes);
            SecretKey secretKey = keyFactory.generateSecret(desKeySpec);

            IvParameterSpec ivParameterSpec = new IvParameterSpec(new byte[8]);
            cipher.init(Cipher.DECRYPT_MODE, secretKey, ivParameterSpec);

            for (int index = 0, mx = 1; index < mx; index++) {
                switch (index) {
                    case 0:
                        encryptedStrings[0] = ErrorMessages.decodeA(
                                "\u0156\u0145\u0184\u0147\u018c\u0172\u0185\u014e\u0171\u0151\u0192\u017a\u0152\u017b\u015c\u0153\u016b\u0180\u0157\u015d\u01a0\u019b\u015d\u0180\u0186\u0191\u017c\u0166\u0160\u0163\u017f\u0180\u0188\u0190\u019f\u0182\u019c\u016e\u01a6\u01a2\u01b6\u0189\u0170\u01ab\u0174\u0194\u0177\u0179\u0195\u019c\u017f\u0191\u0194\u01b6\u017a\u01ae\u01c4\u01a0\u0181\u01bf\u0198\u0193\u01c7\u01c4\u01c0\u01c5\u018d\u0183\u01ae\u01d3\u01cc\u01b2\u01cd\u01d0\u01b9\u01ab\u01aa\u01c5\u01c8\u01ba\u01cf\u01ca\u01bb\u01da\u01bf\u01e1\u01a8\u01a9",
                                (byte) 75,
                                65);
                        encryptedStrings[1] = FailureTextDecoder.decodeA(
                                "\u0162\u0183\u0159\u017f\u0144\u0185\u015d\u0180\u0193\u018d\u0168\u0178\u0163\u0159\u017b\u0190\u0186\u019b\u0175\u0172\u0193\u017b\u0168\u0169",
                                (byte) 75,
                                65);
                        encryptedStrings[2] = DescriptorDecoder.decodeE(
                                "\u0573\u0573\u055e\u0555\u053e\u055e\u057d\u0567\u0581\u0567\u0548\u055c\u056d\u0548\u0547\u0562\u057c\u058a\u0591\u0592\u055d\u0547\u0563\u0590\u0561\u054f\u057a\u0593\u058e\u058b\u058d\u0567\u059e\u0557\u0574\u0576\u0575\u05a6\u0582\u0577\u0587\u0584\u056a\u058a\u0563\u058d\u05aa\u056d\u0586\u0583\u0585\u05a9\u05ad\u056d\u0580\u058f\u0578\u05a1\u05b0\u05bc\u0586\u056f\u05b5\u05aa",
                                (byte) 75,
                                69);
                        encryptedStrings[3] = StringDecoderH.decodeC(
                                "\u04e7\u04db\u04dc\u050a\u04cb\u04e6\u050c\u04e0\u0511\u04e3\u04eb\u0512\u0505\u0504\u050d\u04ec\u0520\u050e\u04f2\u0520\u051a\u0525\u04dd\u0512\u0520\u0524\u050a\u0504\u051c\u0509\u04f7\u0520\u052b\u0500\u0504\u0530\u0505\u0506\u052b\u04f6\u0518\u0527\u0514\u051b\u04f3\u0507\u04f9\u04fc\u0531\u053c\u0512\u0500\u0510\u0512\u0537\u053c\u04f9\u0521\u053c\u0525\u0528\u0505\u050b\u0525",
                                (byte) 75,
                                67);
                        encryptedStrings[4] = StringDecoder06.decodeE(
                                "\u0548\u0557\u054b\u053b\u0585\u0540\u0564\u055f\u0577\u0571\u0541\u054f",
                                (byte) 75,
                                69);
                        encryptedStrings[5] = StringDecoder08.decodeF(
                                "\u055e\u0539\u053d\u057a\u0540\u0566\u0558\u0580\u053f\u0576\u0548\u0581\u0547\u055b\u0557\u0579\u056d\u055a\u0567\u0562\u0560\u0594\u0569\u0582\u0594\u056e\u0592\u0567\u0594\u058e\u0587\u058d",
                                (byte) 75,
                                70);
                        encryptedStrings[6] = CipherErrorMessages.decodeF(
                                "\u054c\u0580\u0540\u054d\u055b\u0572\u0553\u0561\u0577\u0556\u0574\u0567\u0558\u0566\u0556\u0587\u0570\u056c\u0573\u0584\u056f\u0555\u0566\u058f\u0573\u0568\u0562\u0587\u058c\u0575\u0579\u0575\u0570\u0582\u0562\u05a0\u0582\u059c\u0584\u05a4\u05a8\u0582\u0589\u059e\u0567\u0564\u0567\u0568\u059a\u0583\u0584\u05a2\u05aa\u0567\u0573\u058a\u0585\u05ad\u0591\u05aa\u058a\u0587\u05b5\u057b",
                                (byte) 75,
                                70);
                        encryptedStrings[7] = LookupMessages.decodeF(
                                "\u0569\u0560\u0550\u053d\u0584\u0542\u055b\u0544\u0585\u0578\u0585\u0574\u057f\u057c\u0577\u054e\u058d\u0585\u055d\u0551\u0573\u0555\u0580\u0593\u058a\u057a\u056d\u0556\u0584\u0585\u058d\u057c\u055f\u0593\u0574\u055b\u056d\u055e\u0592\u0563\u0589\u057a\u0599\u059c\u05aa\u057e\u05a9\u0568\u058a\u05ab\u058f\u059c\u058b\u05a2\u056f\u058d\u05b8\u0571\u0597\u05b5\u05aa\u05ac\u0592\u057f\u05ac\u0590\u05a3\u05be\u05b3\u058e\u05b9\u05a5\u05a2\u05a9\u059f\u05a9\u0595\u05a8\u05c1\u05ba\u0598\u05ca\u059a\u0585\u05a7\u05a5\u05cd\u05c5\u05b5\u058b\u05ba\u05d0\u05a4\u05c5\u05d2\u05be\u05df\u05de\u05ce\u05d6\u059d\u05e3\u05b0\u05a2\u05d8\u05a7\u05d5\u05c7\u05b9\u05c0\u05cd\u05dc\u05ad\u05c2\u05d2\u05cf\u05c3\u05c5\u05b0\u05f5\u05e2\u05f1\u05d9\u05b3\u05f5\u05d3\u05f6\u05c9",
                                (byte) 75,
                                70);
                        encryptedStrings[8] = StringDecoder08.decodeF(
                                "\u053c\u0557\u056d\u056d\u053b\u0558\u0574\u0587\u0573\u055a\u054a\u0574\u0560\u0584\u0588\u058a\u0565\u0564\u0580\u0551\u056e\u056d\u0595\u0550\u054f\u0553\u0596\u0577\u0599\u056f\u0591\u056d\u0569\u0570\u057b\u058d\u059f\u057e\u05a5\u056f\u0573\u05a9\u058a\u0562\u0578\u059b\u0599\u056e\u0568\u057b\u0590\u05a2\u0582\u056f\u0581\u05a4\u0590\u059a\u05a9\u059c\u05a8\u0578\u05ba\u05b4\u05b0\u05a2\u05be\u058c\u057a\u059b\u05bb\u05a2\u0590\u0595\u0593\u05ac\u0584\u059f\u059f\u05c0\u05b8\u0589\u05d2\u05b3\u05ad\u05c5\u05ad\u05aa\u05c6\u05b9\u05b3\u05b1\u05db\u05b7\u05a7\u05d6",
                                (byte) 75,
                                70);
                        encryptedStrings[9] = BootstrapErrorSuffix.decodeA(
                                "\u0156\u0165\u0159\u0149\u0193\u014e\u0172\u016d\u0185\u017f\u014f\u015d",
                                (byte) 75,
                                65);
                        encryptedStrings[10] = ConfigTextDecoder.decodeD(
                                "\u04c5\u0506\u0510\u04d0\u0502\u0512\u0501\u04f4\u04d4\u04d5\u04e4\u050f\u04e5\u0517\u0506\u04d4\u04d9\u04de\u050f\u050f\u04eb\u04f0\u0524\u0515\u04f0\u0500\u0513\u04f6\u04e9\u04e9\u04f5\u04fa",
                                (byte) 75,
                                68);
                        encryptedStrings[11] = StringDecoder04.decodeA(
                                "\u015a\u018e\u014e\u015b\u0169\u0180\u0161\u016f\u0185\u0164\u0182\u0175\u0166\u0174\u0164\u0195\u017e\u017a\u0181\u0192\u017d\u0163\u0174\u019d\u0181\u0176\u0170\u0195\u019a\u0183\u0187\u0183\u017e\u0190\u0170\u01ae\u0190\u01aa\u0192\u01b2\u01b6\u0190\u0197\u01ac\u0175\u0172\u0175\u0176\u01a8\u0191\u0192\u01b0\u01b8\u0175\u0181\u0198\u0193\u01bb\u019f\u01b8\u0198\u0195\u01c3\u0189",
                                (byte) 75,
                                65);
                        encryptedStrings[12] = ConfigStringDecoder.decodeA(
                                "\u017f\u0158\u0163\u0170\u017f\u0187\u015d\u0151\u0182\u0161\u018b\u0155\u0164\u0190\u0155\u0185\u0168\u0155\u019e\u0158\u0173\u018b\u0182\u01a2\u01a1\u0186\u0186\u0163\u017a\u0184\u0165\u017f\u0198\u018b\u016d\u01a9\u017f\u01a0\u016f\u01a4\u01ac\u01b2\u0196\u0170\u018d\u018e\u01af\u01ac\u0175\u0195\u0195\u0180\u01a2\u019a\u0176\u01bf\u0190\u019d\u0199\u0184\u0195\u01a9\u01bb\u01b7\u01cb\u0188\u018b\u01a5\u0189\u0190\u01ad\u01d6\u01cc\u018f\u01ca\u019d",
                                (byte) 75,
                                65);
                        encryptedStrings[13] = StringDecoder14.decodeB(
                                "\u018d\u0188\u016b\u017d\u017d\u016b\u016b\u016b\u014e\u0166\u0188\u0150\u0158\u0165\u0165\u0193\u0197\u0192\u01a1\u016b\u016d\u0180\u0160\u0185\u017c\u0191\u015a\u0196\u0186\u0173\u01ab\u0195\u018a\u016d\u019f\u0168\u0181\u0192\u01b3\u01a0\u0172\u0184\u0178\u01b9\u018c\u0193\u0173\u019e\u01b0\u017b\u017c\u018b\u01b7\u017a\u01b9\u01bc\u01c0\u01a4\u0198\u01a7\u01aa\u01a4\u01a2\u01bf",
                                (byte) 75,
                                66);
                        encryptedStrings[14] = StringDecoderQ.decodeD(
                                "\u04d7\u04e6\u04da\u04ca\u0514\u04cf\u04f3\u04ee\u0506\u0500\u04d0\u04de",
                                (byte) 75,
                                68);
                        encryptedStrings[15] = ErrorStringDecoder.decodeC(
                                "\u0507\u0501\u04c7\u04d1\u04e4\u04ec\u04ee\u0506\u0506\u04ce\u050d\u04e5\u04f7\u04f0\u04d4\u04f0\u050b\u04d6\u04f0\u050c\u04dc\u04e1\u0518\u051f\u04e1\u0523\u0502\u0521\u04e5\u04f7\u0507\u051e",
                                (byte) 75,
                                67);
                        encryptedStrings[16] = MethodNameStrings.decodeA(
                                "\u015a\u018e\u014e\u015b\u0169\u0180\u0161\u016f\u0185\u0164\u0182\u0175\u0166\u0174\u0164\u0195\u017e\u017a\u0181\u0192\u017d\u0163\u0174\u019d\u0181\u0176\u0170\u0195\u019a\u0183\u0187\u0183\u017e\u0190\u0170\u01ae\u0190\u01aa\u0192\u01b2\u01b6\u0190\u0197\u01ac\u0175\u0172\u0175\u0176\u01a8\u0191\u0192\u01b0\u01b8\u0175\u0181\u0198\u0193\u01bb\u019f\u01b8\u0198\u0195\u01c3\u0189",
                                (byte) 75,
                                65);
                        encryptedStrings[17] = ReflectionNames.decodeD(
                                "\u04de\u04c7\u04ef\u04d0\u050d\u04de\u0512\u0509\u050b\u04d1\u04ed\u050a\u04d7\u050e\u04f8\u04fb\u04d7\u0509\u04f0\u04d9\u04fd\u0516\u0505\u051c\u0517\u0500\u04f9\u04fa\u0515\u04f5\u0507\u0501\u052e\u0522\u04fd\u04ee\u04fe\u0508\u050b\u04f5\u051f\u052f\u0506\u0518\u04f3\u0539\u053c\u04fe\u051a\u0517\u04fd\u04fb\u04fa\u0502\u0503\u0522\u0527\u0528\u0529\u0532\u0542\u0505\u050b\u0528",
                                (byte) 75,
                                68);
                        encryptedStrings[18] = DetailMessageDecoder.decodeA(
                                "\u0179\u0147\u016b\u018e\u016c\u0172\u018e\u0182\u018b\u0189\u0154\u0197\u0182\u0165\u017d\u0171\u0178\u0155\u015f\u0170\u015f\u01a1\u017d\u0163\u01a1\u0183\u0177\u017b\u0176\u017e\u01ad\u019e\u0166\u0185\u01a4\u018f\u01a1\u019b\u0174\u018f\u01a8\u01b7\u0188\u0195\u0175\u0172\u0199\u01ba\u01bb\u01ad\u01be\u018a\u017d\u01b1\u0188\u0189",
                                (byte) 75,
                                65);
                        encryptedStrings[19] = DescriptorDecoder2.decodeF(
                                "\u0548\u0557\u054b\u053b\u0585\u0540\u0564\u055f\u0577\u0571\u0541\u054f",
                                (byte) 75,
                                70);
                        encryptedStrings[20] = StringDecoder06.decodeA(
                                "\u014c\u015b\u0188\u0182\u0170\u015f\u0190\u0180\u017e\u0171\u0174\u0198\u0170\u016f\u0154\u0168\u0169\u0170\u0199\u019a\u019f\u0174\u017a\u0170\u0182\u0195\u0198\u0160\u0164\u018c\u0180\u01a7",
                                (byte) 75,
                                65);
                        encryptedStrings[21] = DescriptorDecoder2.decodeC(
                                "\u04db\u050f\u04cf\u04dc\u04ea\u0501\u04e2\u04f0\u0506\u04e5\u0503\u04f6\u04e7\u04f5\u04e5\u0516\u04ff\u04fb\u0502\u0513\u04fe\u04e4\u04f5\u051e\u0502\u04f7\u04f1\u0516\u051b\u0504\u0508\u0504\u04ff\u0511\u04f1\u052f\u0511\u052b\u0513\u0533\u0537\u0511\u0518\u052d\u04f6\u04f3\u04f6\u04f7\u0529\u0512\u0513\u0531\u0539\u04f6\u0502\u0519\u0514\u053c\u0520\u0539\u0519\u0516\u0544\u050a",
                                (byte) 75,
                                67);
                        encryptedStrings[22] = HintStringDecoder.decodeD(
                                "\u04d7\u04e6\u04da\u04ca\u0514\u04cf\u04f3\u04ee\u0506\u0500\u04d0\u04de",
                                (byte) 75,
                                68);
                        break;
                    case 1:
                        encryptedStrings[0] = BootstrapErrorSuffix.decodeD(
                                "\u04d7\u04c6\u0505\u04c8\u050d\u04f3\u0506\u04cf\u04f2\u04d2\u0513\u04fb\u04d3\u04fc\u04dd\u04d4\u04ec\u0501\u04d8\u04de\u0521\u051c\u04de\u0501\u0507\u0512\u04fd\u04e7\u04e1\u04e4\u0500\u0501\u0509\u0511\u0520\u0503\u051d\u04ef\u0527\u0523\u0537\u050a\u04f1\u052c\u04f5\u0515\u04f8\u04fa\u0516\u051d\u0500\u0512\u0515\u0537\u04fb\u052f\u0545\u0521\u0502\u0540\u0519\u0514\u0548\u0545\u0541\u0546\u050e\u0504\u052f\u0554\u054d\u0533\u054e\u0551\u0541\u0546\u052a\u050e\u0553\u053b\u053f\u0556\u051b\u0519\u052f\u053c\u0529\u052a",
                                (byte) 75,
                                68);
                        encryptedStrings[1] = FieldNameStrings.decodeE(
                                "\u0554\u0575\u054b\u0571\u0536\u0577\u054f\u0572\u0585\u057f\u055c\u0580\u0568\u054b\u0560\u0548\u057c\u0566\u0592\u055b\u054a\u058f\u0568\u0580\u058e\u054b\u058a\u056f\u059c\u056f\u0599\u057b",
                                (byte) 75,
                                69);
                        encryptedStrings[2] = MessageStrings.decodeE(
                                "\u0573\u0573\u055e\u0555\u053e\u055e\u057d\u0567\u0581\u0567\u0548\u055c\u056d\u0548\u0547\u0562\u057c\u058a\u0591\u0592\u055d\u0547\u0563\u0590\u0561\u054f\u057a\u0593\u058e\u058b\u058d\u0567\u059e\u0557\u0574\u0576\u0575\u05a6\u0582\u0577\u0587\u0584\u056a\u058a\u0563\u058d\u05aa\u056d\u0586\u0583\u0585\u05a9\u05ad\u056b\u0583\u059f\u05b9\u0587\u0591\u05b9\u0590\u059a\u057b\u057b",
                                (byte) 75,
                                69);
                        encryptedStrings[3] = ErrorMessageDecoder.decodeB(
                                "\u0166\u015a\u015b\u0189\u014a\u0165\u018b\u015f\u0190\u0162\u016a\u0191\u0184\u0183\u018c\u016b\u019f\u018d\u0171\u019f\u0199\u01a4\u015c\u0191\u019f\u01a3\u0189\u0183\u019b\u0188\u0176\u019f\u01aa\u017f\u0183\u01af\u0184\u0185\u01aa\u0175\u0197\u01a6\u0193\u019a\u0172\u0186\u0178\u017b\u01b0\u01bb\u0191\u017f\u018f\u0193\u017e\u01a5\u01a1\u0185\u017a\u0193\u019c\u01a7\u018b\u01ad",
                                (byte) 75,
                                66);
                        encryptedStrings[4] = ConfigTextDecoder.decodeC(
                                "\u04ed\u04ff\u04e9\u04da\u04cc\u050b\u0511\u050f\u050c\u0514\u050b\u04de",
                                (byte) 75,
                                67);
                        encryptedStrings[5] = ActionStrings.decodeD(
                                "\u04ed\u04c8\u04cc\u0509\u04cf\u04f5\u04e7\u050f\u04ce\u0505\u04d7\u0510\u04d6\u04ea\u04e6\u0508\u04fc\u04e9\u04f6\u04f1\u04ef\u04dc\u0500\u04f4\u04fd\u0504\u04f7\u0524\u050c\u052c\u050d\u04fa",
                                (byte) 75,
                                68);
                        encryptedStrings[6] = BootstrapErrorSuffix.decodeA(
                                "\u015a\u018e\u014e\u015b\u0169\u0180\u0161\u016f\u0185\u0164\u0182\u0175\u0166\u0174\u0164\u0195\u017e\u017a\u0181\u0192\u017d\u0163\u0174\u019d\u0181\u0176\u0170\u0195\u019a\u0183\u0187\u0183\u017e\u0190\u0170\u01ae\u0190\u01aa\u0192\u01b2\u01b6\u0190\u0197\u01ac\u0175\u0172\u0175\u0176\u01a8\u0191\u0192\u01b0\u01b8\u0182\u0198\u01b3\u0193\u017e\u01b9\u01b4\u01ba\u01bd\u01b9\u01cb",
                                (byte) 75,
                                65);
                        encryptedStrings[7] = FailureTextDecoder.decodeB(
                                "\u0177\u016e\u015e\u014b\u0192\u0150\u0169\u0152\u0193\u0186\u0193\u0182\u018d\u018a\u0185\u015c\u019b\u0193\u016b\u015f\u0181\u0163\u018e\u01a1\u0198\u0188\u017b\u0164\u0192\u0193\u019b\u018a\u016d\u01a1\u0182\u0169\u017b\u016c\u01a0\u0171\u0197\u0188\u01a7\u01aa\u01b8\u018c\u01b7\u0176\u0198\u01b9\u019d\u01aa\u0199\u01b0\u017d\u019b\u01c6\u017f\u01a5\u01c3\u01b8\u01ba\u01a0\u018d\u01ba\u019e\u01b1\u01cc\u01c1\u019c\u01c7\u01b3\u01b0\u01b7\u01ad\u01b7\u01a3\u01b6\u01cf\u01c8\u01a6\u01d8\u01a8\u0193\u01b5\u01b3\u01db\u01d3\u01c3\u0199\u01c8\u01de\u01b2\u01d3\u01e0\u01cc\u01ed\u01ec\u01dc\u01e4\u01ab\u01f1\u01be\u01b0\u01e6\u01b5\u01e3\u01d5\u01c7\u01ce\u01db\u01ea\u01bb\u01d0\u01e0\u01dd\u01d1\u01d1\u01be\u01e0\u0205\u01dc\u01e2\u01dc\u01c8\u01d7\u020c\u01cb",
                                (byte) 75,
                                66);
                        encryptedStrings[8] = ReflectionNames.decodeD(
                                "\u04cb\u04e6\u04fc\u04fc\u04ca\u04e7\u0503\u0516\u0502\u04e9\u04d9\u0503\u04ef\u0513\u0517\u0519\u04f4\u04f3\u050f\u04e0\u04fd\u04fc\u0524\u04df\u04de\u04e2\u0525\u0506\u0528\u04fe\u0520\u04fc\u04f8\u04ff\u050a\u051c\u052e\u050d\u0534\u04fe\u0502\u0538\u0519\u04f1\u0507\u052a\u0528\u04fd\u04f7\u050a\u051f\u0531\u0511\u04fe\u0510\u0533\u051f\u0529\u0538\u052b\u0537\u0507\u0549\u0543\u053f\u0531\u054d\u051b\u0509\u052a\u054a\u0531\u051f\u0524\u0522\u053b\u0513\u052e\u052e\u054f\u0547\u0518\u0561\u0542\u053c\u055b\u0563\u0543\u0535\u0559\u054a\u0533\u0555\u052b\u0544\u0524",
                                (byte) 75,
                                68);
                        encryptedStrings[9] =
                                StringDecoder04.decodeA(
                                        "\u016e\u0183\u016f\u018e\u0193\u0173\u016a\u0186\u018a\u0170\u0182\u015d",
                                        (byte) 75,
                                        65);
                        encryptedStrings[10] = StringDecoderE.decodeD(
                                "\u04c5\u0506\u0510\u04d0\u0502\u0512\u0501\u04f4\u04d4\u04d5\u04e4\u050f\u04e5\u0517\u0506\u04d4\u04d9\u04de\u050f\u050f\u04eb\u04f5\u04f2\u04fc\u0526\u04fa\u0525\u0528\u0523\u04fb\u04f7\u050a\u0507\u0530\u04fb\u0504\u052c\u0505\u0535\u0501\u0512\u0500\u0511\u04fe",
                                (byte) 75,
                                68);
                        encryptedStrings[11] = ConfigTextDecoder.decodeE(
                                "\u054c\u0580\u0540\u054d\u055b\u0572\u0553\u0561\u0577\u0556\u0574\u0567\u0558\u0566\u0556\u0587\u0570\u056c\u0573\u0584\u056f\u0555\u0566\u058f\u0573\u0568\u0562\u0587\u058c\u0575\u0579\u0575\u0570\u0582\u0562\u05a0\u0582\u059c\u0584\u05a4\u05a8\u0582\u0589\u059e\u0567\u0564\u0567\u0568\u059a\u0583\u0584\u05a2\u05aa\u056f\u058e\u0577\u05a9\u05ba\u05ae\u05af\u0574\u05aa\u0598\u0578\u05b0\u058a\u05b5\u057a\u0581\u0582\u05c2\u0584\u0584\u0588\u0596\u058f",
                                (byte) 75,
                                69);
                        encryptedStrings[12] = StringDecoder08.decodeA(
                                "\u017f\u0158\u0163\u0170\u017f\u0187\u015d\u0151\u0182\u0161\u018b\u0155\u0164\u0190\u0155\u0185\u0168\u0155\u019e\u0158\u0173\u018b\u0182\u01a2\u01a1\u0186\u0186\u0163\u017a\u0184\u0165\u017f\u0198\u018b\u016d\u01a9\u017f\u01a0\u016f\u01a4\u01ac\u01b2\u0196\u0170\u018d\u018e\u01af\u01ac\u0175\u0195\u0195\u0180\u01a2\u019a\u0176\u01bf\u0190\u019d\u0199\u0184\u0195\u01a9\u01bb\u01b7\u0187\u01b0\u018e\u01bb\u01b1\u01a0\u01cc\u01c7\u018d\u01ce\u01a8\u019d",
                                (byte) 75,
                                65);
                        encryptedStrings[13] = MethodDescriptorDecoder.decodeE(
                                "\u057f\u057a\u055d\u056f\u056f\u055d\u055d\u055d\u0540\u0558\u057a\u0542\u054a\u0557\u0557\u0585\u0589\u0584\u0593\u055d\u055f\u0572\u0552\u0577\u056e\u0583\u054c\u0588\u0578\u0565\u059d\u0587\u057c\u055f\u0591\u055a\u0573\u0584\u05a5\u0592\u0564\u0576\u056a\u05ab\u057e\u0585\u0565\u0590\u05a2\u056d\u056e\u057d\u05a9\u056c\u05ad\u0583\u0580\u0584\u056c\u058b\u056e\u0592\u058b\u05b5",
                                (byte) 75,
                                69);
                        encryptedStrings[14] = HintStringDecoder.decodeA(
                                "\u018f\u0186\u018b\u014c\u018d\u0183\u0167\u0183\u0160\u0184\u0182\u015d",
                                (byte) 75,
                                65);
                        encryptedStrings[15] = DescriptorDecoder.decodeF(
                                "\u0578\u0572\u0538\u0542\u0555\u055d\u055f\u0577\u0577\u053f\u057e\u0556\u0568\u0561\u0545\u0561\u057c\u0547\u0561\u057d\u054d\u0595\u0568\u0560\u0592\u0572\u058c\u0553\u0552\u058c\u0591\u0587",
                                (byte) 75,
                                70);
                        encryptedStrings[16] = DescriptorDecoder2.decodeD(
                                "\u04db\u050f\u04cf\u04dc\u04ea\u0501\u04e2\u04f0\u0506\u04e5\u0503\u04f6\u04e7\u04f5\u04e5\u0516\u04ff\u04fb\u0502\u0513\u04fe\u04e4\u04f5\u051e\u0502\u04f7\u04f1\u0516\u051b\u0504\u0508\u0504\u04ff\u0511\u04f1\u052f\u0511\u052b\u0513\u0533\u0537\u0511\u0518\u052d\u04f6\u04f3\u04f6\u04f7\u0529\u0512\u0513\u0531\u0539\u0503\u0520\u052e\u04ff\u0504\u0507\u0506\u0528\u052c\u0543\u0509\u0505\u050d\u050c\u0523\u0549\u054a\u0527\u052f\u0546\u0529\u0531\u051e",
                                (byte) 75,
                                68);
                        encryptedStrings[17] = FailureTextDecoder.decodeA(
                                "\u015d\u0146\u016e\u014f\u018c\u015d\u0191\u0188\u018a\u0150\u016c\u0189\u0156\u018d\u0177\u017a\u0156\u0188\u016f\u0158\u017c\u0195\u0184\u019b\u0196\u017f\u0178\u0179\u0194\u0174\u0186\u0180\u01ad\u01a1\u017c\u016d\u017d\u0187\u018a\u0174\u019e\u01ae\u0185\u0197\u0172\u01b8\u01bb\u017d\u0199\u0196\u017c\u017a\u0179\u017f\u01af\u01ae\u019f\u01c6\u0182\u01c9\u0189\u01c1\u01c7\u01a1",
                                (byte) 75,
                                65);
                        encryptedStrings[18] =
                                CipherErrorMessages.decodeA(
                                        "\u0179\u0147\u016b\u018e\u016c\u0172\u018e\u0182\u018b\u0189\u0154\u0197\u0182\u0165\u017d\u0171\u0178\u0155\u015f\u0170\u015f\u01a1\u017d\u0163\u01a1\u0183\u0177\u017b\u0176\u017e\u01ad\u019e\u0166\u0185\u01a4\u018f\u01a1\u019b\u0174\u018f\u01a8\u01b7\u0189\u01ba\u0185\u0186\u01b5\u018c\u01bc\u0187\u01a1\u01aa\u01b8\u01b1\u0188\u0189",
                                        (byte) 75,
                                        65);
                        encryptedStrings[19] = DescriptorDecoder.decodeF(
                                "\u0551\u0553\u0579\u0552\u0572\u057f\u0586\u0562\u055d\u0560\u0549\u054f",
                                (byte) 75,
                                70);
                        encryptedStrings[20] = BotCheckSessionStrings.decodeB(
                                "\u014c\u015b\u0188\u0182\u0170\u015f\u0190\u0180\u017e\u0171\u0174\u0198\u0170\u016f\u0154\u0168\u0169\u0170\u0199\u019a\u019f\u016f\u017b\u0176\u019c\u0182\u0192\u0160\u0183\u017a\u019e\u01a2",
                                (byte) 75,
                                66);
                        encryptedStrings[21] = ActionStrings.decodeD(
                                "\u04db\u050f\u04cf\u04dc\u04ea\u0501\u04e2\u04f0\u0506\u04e5\u0503\u04f6\u04e7\u04f5\u04e5\u0516\u04ff\u04fb\u0502\u0513\u04fe\u04e4\u04f5\u051e\u0502\u04f7\u04f1\u0516\u051b\u0504\u0508\u0504\u04ff\u0511\u04f1\u052f\u0511\u052b\u0513\u0533\u0537\u0511\u0518\u052d\u04f6\u04f3\u04f6\u04f7\u0529\u0512\u0513\u0531\u0539\u04fc\u0532\u0536\u0517\u0547\u04fb\u0541\u0525\u0543\u0538\u053a\u053e\u0523\u0530\u054d\u051c\u0521\u0532\u0551\u0526\u0517\u054f\u051e",
                                (byte) 75,
                                68);
                        encryptedStrings[22] = ErrorMessages.decodeC(
                                "\u04fa\u04fb\u0512\u04dd\u0500\u04f0\u04e1\u04f3\u0509\u0501\u04d0\u04de",
                                (byte) 75,
                                67);
                        break;
                    case 2:
                        encryptedStrings[0] = ErrorFactory.decodeF(
                                "\u0573\u0581\u057b\u0584\u053e\u055f\u0578\u0588\u0575\u0546\u0584\u054f",
                                (byte) 75,
                                70);
                        break;
                    case 4:
                        encryptedStrings[0] = ErrorMessages.decodeC(
                                "\u04cc\u0504\u0501\u04fe\u050f\u04d2\u04ce\u04f2\u04e0\u04f4\u0508\u04d9\u050f\u04e4\u050d\u051d\u04dc\u0510\u04ef\u04ec\u0504\u04fc\u04e9\u04ea",
                                (byte) 75,
                                67);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    // Lazily linked call sites, one cell per site
    private static final class Linkage {

        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(24);

        static Linkage keep(int site, Object value, LinkageError error) {
            cells.compareAndSet(site, null, new Linkage(value, error));
            return cells.get(site);
        }

        final Object value;

        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            Object s;
            try {
                s = bootstrap.invokeWithArguments(arguments);
                if (!(s instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) s).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
            return s;
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
            if (reflectiveOperationException.getCause() instanceof LinkageError) {
                return (LinkageError) reflectiveOperationException.getCause();
            }
            LinkageError linkageError = new IncompatibleClassChangeError(reflectiveOperationException.getMessage());
            if (reflectiveOperationException instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(reflectiveOperationException.getMessage());
            }
            linkageError.initCause(reflectiveOperationException.getCause() == null ? reflectiveOperationException : reflectiveOperationException.getCause());
            return linkageError;
        }

        static <T extends Throwable> RuntimeException pass(Throwable th) throws T {
            throw (T) th;
        }
    }
}
