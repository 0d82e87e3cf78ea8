package com.prisarel.antibot;

import java.io.File;
import java.io.IOException;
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
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.Consumer;

import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Generated;

public class PluginUpdater {

    // Key passed to every string call site
    private static final long STRING_KEY = 0x8107EC77B2320EB9L;

    private static String[] decodedTexts;
    private static String[] encodedTexts;
    private static long keySeed;
    private final PluginFacade<?> host;
    private boolean forceUpdate;
    private final AtomicBoolean running = new AtomicBoolean();

    static {
        decodedTexts = new String[40];
        encodedTexts = new String[40];
        initTexts();
    }

    private static void initTexts() {
        try {
            keySeed = -9149084119144984863L;
            long k = keySeed ^ 0xdad2138a765022e0L;
            Cipher c = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory f = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] key = new byte[8];
            key[0] = (byte) (k >>> 56);
            for (int i = 1; i < 8; ++i) {
                key[i] = (byte) (k << 8 * i >>> 56);
            }
            c.init(2, f.generateSecret(new DESKeySpec(key)), new IvParameterSpec(new byte[8]));
            int count = 1;
            for (int i = 0; i < count; i++) {
                switch (i) {
                    case 0:
                        encodedTexts[0] = TextLedger.unpack("", (byte) 126, 69);
                        encodedTexts[1] = TextCatalog.decode("", (byte) 126, 65);
                        encodedTexts[2] = TextRegistry.restore("", (byte) 126, 70);
                        encodedTexts[3] = TextStore.decode("", (byte) 126, 65);
                        encodedTexts[4] = TextBank.decode("", (byte) 126, 65);
                        encodedTexts[5] = TextDepot.restore("", (byte) 126, 70);
                        encodedTexts[6] = TextPool.reveal("", (byte) 126, 68);
                        encodedTexts[7] = TextIndex.reveal("", (byte) 126, 68);
                        encodedTexts[8] = TextRegistry.reveal("", (byte) 126, 68);
                        encodedTexts[9] = TextTable.unscramble("", (byte) 126, 67);
                        encodedTexts[10] = TextCatalog.reveal("", (byte) 126, 68);
                        encodedTexts[11] = TextArchive.unmask("", (byte) 126, 66);
                        encodedTexts[12] = TextReserve.restore("", (byte) 126, 70);
                        encodedTexts[13] = TextCodex.decode("", (byte) 126, 65);
                        encodedTexts[14] = TextArchive.unscramble("", (byte) 126, 67);
                        encodedTexts[15] = HostTextDecoder.decode("", (byte) 126, 65);
                        encodedTexts[16] = TextPool.restore("", (byte) 126, 70);
                        encodedTexts[17] = TextDigest.reveal("", (byte) 126, 68);
                        encodedTexts[18] = TextLedger.unpack("", (byte) 126, 69);
                        encodedTexts[19] = TextCodex.unscramble("", (byte) 126, 67);
                        encodedTexts[20] = TextFolio.reveal("", (byte) 126, 68);
                        encodedTexts[21] = TextGlossary.restore("", (byte) 126, 70);
                        encodedTexts[22] = TextVault.reveal("", (byte) 126, 68);
                        encodedTexts[23] = TextTable.unpack("", (byte) 126, 69);
                        encodedTexts[24] = TextVault.unpack("", (byte) 126, 69);
                        encodedTexts[25] = TextCodex.restore("", (byte) 126, 70);
                        encodedTexts[26] = TextFolio.restore("", (byte) 126, 70);
                        encodedTexts[27] = TextPool.unscramble("", (byte) 126, 67);
                        encodedTexts[28] = TextReserve.unpack("", (byte) 126, 69);
                        encodedTexts[29] = TextBank.unpack("", (byte) 126, 69);
                        encodedTexts[30] = TextLexicon.restore("", (byte) 126, 70);
                        encodedTexts[31] = TextManifest.restore("", (byte) 126, 70);
                        encodedTexts[32] = TextRoster.unmask("", (byte) 126, 66);
                        encodedTexts[33] = TextScroll.restore("", (byte) 126, 70);
                        encodedTexts[34] = TextPool.unscramble("", (byte) 126, 67);
                        encodedTexts[35] = TextBank.unmask("", (byte) 126, 66);
                        encodedTexts[36] = HostTextDecoder.unmask("", (byte) 126, 66);
                        encodedTexts[37] = ExceptionMessageDecoder.unmask("", (byte) 126, 66);
                        encodedTexts[38] = TextArchive.restore("", (byte) 126, 70);
                        encodedTexts[39] = TextManifest.unpack("", (byte) 126, 69);
                        break;
                    case 1:
                        encodedTexts[0] = TextScroll.unscramble("", (byte) 126, 67);
                        encodedTexts[1] = TextIndex.unscramble("", (byte) 126, 67);
                        encodedTexts[2] = HostTextDecoder.reveal("", (byte) 126, 68);
                        encodedTexts[3] = TextCatalog.unscramble("", (byte) 126, 67);
                        encodedTexts[4] = TextStore.restore("", (byte) 126, 70);
                        encodedTexts[5] = TextVault.unmask("", (byte) 126, 66);
                        encodedTexts[6] = TextReserve.restore("", (byte) 126, 70);
                        encodedTexts[7] = TextStore.restore("", (byte) 126, 70);
                        encodedTexts[8] = TextLexicon.unmask("", (byte) 126, 66);
                        encodedTexts[9] = TextSheet.unscramble("", (byte) 126, 67);
                        encodedTexts[10] = TextDigest.decode("", (byte) 126, 65);
                        encodedTexts[11] = TextIndex.unmask("", (byte) 126, 66);
                        encodedTexts[12] = TextTable.unscramble("", (byte) 126, 67);
                        encodedTexts[13] = TextScroll.restore("", (byte) 126, 70);
                        encodedTexts[14] = TextArchive.unpack("", (byte) 126, 69);
                        encodedTexts[15] = TextReserve.restore("", (byte) 126, 70);
                        encodedTexts[16] = TextRegistry.unpack("", (byte) 126, 69);
                        encodedTexts[17] = TextStash.reveal("", (byte) 126, 68);
                        encodedTexts[18] = TextCodex.decode("", (byte) 126, 65);
                        encodedTexts[19] = TextStash.unmask("", (byte) 126, 66);
                        encodedTexts[20] = TextDigest.unmask("", (byte) 126, 66);
                        encodedTexts[21] = StringDecoderC.reveal("", (byte) 126, 68);
                        encodedTexts[22] = TextCatalog.unmask("", (byte) 126, 66);
                        encodedTexts[23] = TextManifest.decode("", (byte) 126, 65);
                        encodedTexts[24] = TextLexicon.unmask("", (byte) 126, 66);
                        encodedTexts[25] = TextScroll.decode("", (byte) 126, 65);
                        encodedTexts[26] = TextSheet.decode("", (byte) 126, 65);
                        encodedTexts[27] = TextVolume.restore("", (byte) 126, 70);
                        encodedTexts[28] = TextSheet.unmask("", (byte) 126, 66);
                        encodedTexts[29] = TextLedger.decode("", (byte) 126, 65);
                        encodedTexts[30] = TextDepot.reveal("", (byte) 126, 68);
                        encodedTexts[31] = TextDepot.unpack("", (byte) 126, 69);
                        encodedTexts[32] = TextRegistry.restore("", (byte) 126, 70);
                        encodedTexts[33] = TextVault.reveal("", (byte) 126, 68);
                        encodedTexts[34] = TextVolume.reveal("", (byte) 126, 68);
                        encodedTexts[35] = TextFolio.restore("", (byte) 126, 70);
                        encodedTexts[36] = TextVolume.unscramble("", (byte) 126, 67);
                        encodedTexts[37] = TextStash.reveal("", (byte) 126, 68);
                        encodedTexts[38] = TextManifest.restore("", (byte) 126, 70);
                        encodedTexts[39] = TextAtlas.unmask("", (byte) 126, 66);
                        break;
                    case 2:
                        encodedTexts[0] = TextDepot.decode("", (byte) 126, 65);
                        break;
                    case 4:
                        encodedTexts[0] = TextGlossary.unpack("", (byte) 126, 69);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    // Decrypts and caches the text at the given index; resolved by its name "a" from the call-site bootstrap
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long k = key ^ 0x58L ^ 0xdad2138a765022e0L;
        if (decodedTexts[index] == null) {
            Cipher c;
            SecretKeyFactory f;
            try {
                c = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                f = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(TextVault.decode("", (byte) 107, 65));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (k >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (k << i * 8 >>> 56);
            }
            c.init(2, f.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decodedTexts[index] = new String(c.doFinal(Base64.getDecoder().decode(encodedTexts[index])), StandardCharsets.UTF_8);
        }
        return decodedTexts[index];
    }

    public void applyPendingUpdate() {
        if (running.get()) {
            AppLogger.info(stringSite0(0, STRING_KEY));
            return;
        }
        String name = this.host.getName2();
        File dataFolder = new File(this.host.getDataFolder() + File.separator + stringSite1(1, STRING_KEY), name + stringSite2(2, STRING_KEY));
        if (!dataFolder.exists()) {
            return;
        }
        AccountManager account = this.host.getConfig2();
        ServerConfig profile = account.getProfile();
        String message = profile.getMessage();
        if (message == null) {
            return;
        }
        if (!this.forceUpdate && !profile.isEnabled()) {
            AppLogger.info(stringSite3(3, STRING_KEY));
            return;
        }
        String hash = null;
        try {
            hash = FileHasher.DEFAULT.hash(dataFolder);
        } catch (Exception e) {
            AppLogger.warn(stringSite4(4, STRING_KEY), e);
            return;
        }
        if (!hash.equals(message)) {
            AppLogger.info(stringSite5(5, STRING_KEY) + hash + stringSite6(6, STRING_KEY) + message + stringSite7(7, STRING_KEY));
            return;
        }
        File currentFile = this.host.getJarFile();
        File targetDir = currentFile.getParentFile();
        currentFile = this.host.getSettings().getFile();
        if (stringSite8(8, STRING_KEY).equals(currentFile.getParentFile().getName())) {
            File matching = new File(targetDir, currentFile.getName());
            if (matching.exists()) {
                currentFile = matching;
            }
        }
        AntiBotJarCleanup.purgeStaleJars(this.host, targetDir);
        String sessionId = profile.getSessionId();
        String filename = name + stringSite9(9, STRING_KEY) + sessionId + stringSite10(10, STRING_KEY);
        if (currentFile.getName().equals(filename)) filename = name + stringSite11(11, STRING_KEY) + sessionId + stringSite12(12, STRING_KEY);
        File finalCurrentFile = currentFile;
        File newJarFile = new File(targetDir, filename);
        boolean isOnWindows = System.getProperty(stringSite14(13, STRING_KEY)).toLowerCase(Locale.ENGLISH).contains(stringSite13(14, STRING_KEY));
        Thread thread = new Thread(() -> {
            if (!dataFolder.exists()) return;
            if (newJarFile.exists()) newJarFile.delete();
            if (!dataFolder.renameTo(newJarFile)) throw new RuntimeException(stringSite15(22, STRING_KEY) + dataFolder + stringSite16(23, STRING_KEY) + newJarFile);
            finalCurrentFile.delete();
            if (isOnWindows) {
                String oldPath = finalCurrentFile.getAbsolutePath();
                try {
                    Runtime.getRuntime().exec(new String[]{stringSite17(24, STRING_KEY), stringSite18(25, STRING_KEY) + oldPath});
                } catch (IOException e) {
                    throw new RuntimeException(stringSite19(26, STRING_KEY) + oldPath, e);
                }
            }
        }, name + stringSite20(15, STRING_KEY));
        thread.setDaemon(true);
        try {
            Runtime.getRuntime().addShutdownHook(thread);
        }
        catch (IllegalStateException e) {
            if (stringSite21(16, STRING_KEY).equals(e.getMessage())) return;
            throw e;
        }
        String iv = account.getHeaderPart();
        AppLogger.info(stringSite22(17, STRING_KEY) + this.host.getAuthor() + stringSite23(18, STRING_KEY) + iv + stringSite24(19, STRING_KEY) + sessionId + stringSite25(20, STRING_KEY) + profile.getServerMessage() + stringSite26(21, STRING_KEY));
    }

    @Generated
    public PluginUpdater(PluginFacade<?> host) {
        this.forceUpdate = true;
        this.host = host;
    }

    @Generated
    public boolean isForceUpdate() {
        return this.forceUpdate;
    }

    public void checkAsync(@Nullable Consumer<Boolean> callback) {
        if (running.getAndSet(true)) {
            if (callback != null) callback.accept(true);
            return;
        }
        this.host.withDebug(true).execute(() -> {
            try {
                ElapsedTimer timer = new ElapsedTimer();
                PayloadBuilder builder = PayloadBuilder.create();
                builder.setConnectTimeout(7500);
                builder.setReadTimeout(30000);
                File out = new File(this.host.getDataFolder() + File.separator + stringSite27(27, STRING_KEY), this.host.getName2() + stringSite28(28, STRING_KEY));
                if (out.exists() && !out.delete()) {
                    AppLogger.warn(stringSite29(29, STRING_KEY));
                    if (callback != null) callback.accept(false);
                    running.set(false);
                    return;
                }
                ArchiveEntry response = builder.download(this.host.getConfig2().getProfile().getServerAddress(), out, 2048);
                if (!response.isSuccess()) {
                    AppLogger.error(stringSite30(30, STRING_KEY) + response.getStatusCode() + stringSite31(31, STRING_KEY) + response.getStatusMessage() + stringSite32(32, STRING_KEY));
                    if (callback != null) callback.accept(false);
                    running.set(false);
                    return;
                }
                long ms = timer.elapsedMillis();
                try {
                    AppLogger.info(stringSite33(33, STRING_KEY) + ms + stringSite34(34, STRING_KEY) + FileHasher.DEFAULT.hash(out) + stringSite35(35, STRING_KEY));
                }
                catch (Exception e) {
                    AppLogger.info(stringSite36(36, STRING_KEY) + ms + stringSite37(37, STRING_KEY));
                }
                if (callback != null) callback.accept(true);
            }
            catch (Exception e) {
                AppLogger.error(stringSite38(38, STRING_KEY));
                AppLogger.error(stringSite39(39, STRING_KEY) + this.host.getName2());
                if (callback != null) callback.accept(false);
            }
            finally {
                running.set(false);
            }
        });
    }

    public void check() {
        this.checkAsync(null);
    }

    @Generated
    public void setForceUpdate(boolean forceUpdate) {
        this.forceUpdate = forceUpdate;
    }

    private static Object bootstrapCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(PluginUpdater.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderC.restore("", (byte) 93, 70), PluginUpdater.class.getClassLoader())).asType(type));
        }
        catch (Exception e) {
            throw new RuntimeException(ExceptionMessageDecoder.decode("", (byte) 93, 65) + name + HostTextDecoder.unscramble("", (byte) 93, 67) + type.toString(), e);
        }
    }

    private static String stringSite0(int n1, long n2) {
        CallSiteLinker link = CallSiteLinker.cells.get(0);
        if (link == null) try {
            link = CallSiteLinker.keep(0, CallSiteLinker.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringSiteType()), null);
        } catch (LinkageError err) {
            link = CallSiteLinker.keep(0, null, err);
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(n1, n2);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle0() {
        CallSiteLinker link = CallSiteLinker.cells.get(1);
        if (link == null) try {
            link = CallSiteLinker.keep(
                    1,
                    MethodHandles.lookup().findStatic(
                            PluginUpdater.class,
                            "",
                            bootstrapType0()
                    ),
                    null
            );
        } catch (ReflectiveOperationException err) {
            link = CallSiteLinker.keep(1, null, CallSiteLinker.failure(err));
        } catch (LinkageError err) {
            link = CallSiteLinker.keep(1, null, err);
        }
        return (MethodHandle) link.get();
    }

    private static MethodType bootstrapType0() {
        return MethodType.methodType(Object.class, new Class[]{
                MethodHandles.Lookup.class,
                String.class,
                MethodType.class
        });
    }

    private static MethodType stringSiteType() {
        return MethodType.methodType(String.class, new Class[]{int.class, long.class});
    }

    private static String stringSite1(int n, long l) {
        CallSiteLinker link = CallSiteLinker.cells.get(2);
        if (link == null) try {
            link = CallSiteLinker.keep(2, CallSiteLinker.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringSiteType()), null);
        } catch (LinkageError err) {
            link = CallSiteLinker.keep(2, null, err);
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(n, l);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String stringSite2(int n, long l) {
        CallSiteLinker link = CallSiteLinker.cells.get(3);
        if (link == null) try {
            link = CallSiteLinker.keep(3, CallSiteLinker.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringSiteType()), null);
        } catch (LinkageError err) {
            link = CallSiteLinker.keep(3, null, err);
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(n, l);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String stringSite3(int n, long l) {
        CallSiteLinker link = CallSiteLinker.cells.get(4);
        if (link == null) try {
            link = CallSiteLinker.keep(4, CallSiteLinker.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringSiteType()), null);
        } catch (LinkageError err) {
            link = CallSiteLinker.keep(4, null, err);
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(n, l);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String stringSite4(int n, long l) {
        CallSiteLinker link = CallSiteLinker.cells.get(5);
        if (link == null) try {
            link = CallSiteLinker.keep(5, CallSiteLinker.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringSiteType()), null);
        } catch (LinkageError err) {
            link = CallSiteLinker.keep(5, null, err);
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(n, l);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String stringSite5(int n, long l) {
        CallSiteLinker link = CallSiteLinker.cells.get(6);
        if (link == null) try {
            link = CallSiteLinker.keep(6, CallSiteLinker.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringSiteType()), null);
        } catch (LinkageError err) {
            link = CallSiteLinker.keep(6, null, err);
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(n, l);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String stringSite6(int n, long l) {
        CallSiteLinker link = CallSiteLinker.cells.get(7);
        if (link == null) try {
            link = CallSiteLinker.keep(7, CallSiteLinker.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringSiteType()), null);
        } catch (LinkageError err) {
            link = CallSiteLinker.keep(7, null, err);
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(n, l);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String stringSite7(int n, long l) {
        CallSiteLinker link = CallSiteLinker.cells.get(8);
        if (link == null) try {
            link = CallSiteLinker.keep(8, CallSiteLinker.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringSiteType()), null);
        } catch (LinkageError err) {
            link = CallSiteLinker.keep(8, null, err);
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(n, l);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String stringSite8(int n, long l) {
        CallSiteLinker link = CallSiteLinker.cells.get(9);
        if (link == null) try {
            link = CallSiteLinker.keep(9, CallSiteLinker.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringSiteType()), null);
        } catch (LinkageError err) {
            link = CallSiteLinker.keep(9, null, err);
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(n, l);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String stringSite9(int n, long l) {
        CallSiteLinker link = CallSiteLinker.cells.get(10);
        if (link == null) try {
            link = CallSiteLinker.keep(10, CallSiteLinker.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringSiteType()), null);
        } catch (LinkageError err) {
            link = CallSiteLinker.keep(10, null, err);
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(n, l);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String stringSite10(int n, long l) {
        CallSiteLinker link = CallSiteLinker.cells.get(11);
        if (link == null) try {
            link = CallSiteLinker.keep(11, CallSiteLinker.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringSiteType()), null);
        } catch (LinkageError err) {
            link = CallSiteLinker.keep(11, null, err);
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(n, l);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String stringSite11(int n, long l) {
        CallSiteLinker link = CallSiteLinker.cells.get(12);
        if (link == null) try {
            link = CallSiteLinker.keep(12, CallSiteLinker.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringSiteType()), null);
        } catch (LinkageError err) {
            link = CallSiteLinker.keep(12, null, err);
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(n, l);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String stringSite12(int n, long l) {
        CallSiteLinker link = CallSiteLinker.cells.get(13);
        if (link == null) try {
            link = CallSiteLinker.keep(13, CallSiteLinker.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringSiteType()), null);
        } catch (LinkageError err) {
            link = CallSiteLinker.keep(13, null, err);
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(n, l);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String stringSite13(int n, long l) {
        CallSiteLinker link = CallSiteLinker.cells.get(14);
        if (link == null) try {
            link = CallSiteLinker.keep(14, CallSiteLinker.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringSiteType()), null);
        } catch (LinkageError err) {
            link = CallSiteLinker.keep(14, null, err);
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(n, l);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String stringSite14(int n, long l) {
        CallSiteLinker link = CallSiteLinker.cells.get(15);
        if (link == null) try {
            link = CallSiteLinker.keep(15, CallSiteLinker.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringSiteType()), null);
        } catch (LinkageError err) {
            link = CallSiteLinker.keep(15, null, err);
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(n, l);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String stringSite15(int n, long l) {
        CallSiteLinker link = CallSiteLinker.cells.get(16);
        if (link == null) try {
            link = CallSiteLinker.keep(16, CallSiteLinker.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringSiteType()), null);
        } catch (LinkageError err) {
            link = CallSiteLinker.keep(16, null, err);
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(n, l);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String stringSite16(int n, long l) {
        CallSiteLinker link = CallSiteLinker.cells.get(17);
        if (link == null) try {
            link = CallSiteLinker.keep(17, CallSiteLinker.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringSiteType()), null);
        } catch (LinkageError err) {
            link = CallSiteLinker.keep(17, null, err);
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(n, l);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String stringSite17(int n, long l) {
        CallSiteLinker link = CallSiteLinker.cells.get(18);
        if (link == null) try {
            link = CallSiteLinker.keep(18, CallSiteLinker.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringSiteType()), null);
        } catch (LinkageError err) {
            link = CallSiteLinker.keep(18, null, err);
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(n, l);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String stringSite18(int n, long l) {
        CallSiteLinker link = CallSiteLinker.cells.get(19);
        if (link == null) try {
            link = CallSiteLinker.keep(19, CallSiteLinker.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringSiteType()), null);
        } catch (LinkageError err) {
            link = CallSiteLinker.keep(19, null, err);
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(n, l);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String stringSite19(int n, long l) {
        CallSiteLinker link = CallSiteLinker.cells.get(20);
        if (link == null) try {
            link = CallSiteLinker.keep(20, CallSiteLinker.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringSiteType()), null);
        } catch (LinkageError err) {
            link = CallSiteLinker.keep(20, null, err);
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(n, l);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String stringSite20(int n, long l) {
        CallSiteLinker link = CallSiteLinker.cells.get(21);
        if (link == null) try {
            link = CallSiteLinker.keep(21, CallSiteLinker.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringSiteType()), null);
        } catch (LinkageError err) {
            link = CallSiteLinker.keep(21, null, err);
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(n, l);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String stringSite21(int n, long l) {
        CallSiteLinker link = CallSiteLinker.cells.get(22);
        if (link == null) try {
            link = CallSiteLinker.keep(22, CallSiteLinker.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringSiteType()), null);
        } catch (LinkageError err) {
            link = CallSiteLinker.keep(22, null, err);
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(n, l);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String stringSite22(int n, long l) {
        CallSiteLinker link = CallSiteLinker.cells.get(23);
        if (link == null) try {
            link = CallSiteLinker.keep(23, CallSiteLinker.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringSiteType()), null);
        } catch (LinkageError err) {
            link = CallSiteLinker.keep(23, null, err);
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(n, l);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String stringSite23(int n, long l) {
        CallSiteLinker link = CallSiteLinker.cells.get(24);
        if (link == null) try {
            link = CallSiteLinker.keep(24, CallSiteLinker.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringSiteType()), null);
        } catch (LinkageError err) {
            link = CallSiteLinker.keep(24, null, err);
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(n, l);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String stringSite24(int n, long l) {
        CallSiteLinker link = CallSiteLinker.cells.get(25);
        if (link == null) try {
            link = CallSiteLinker.keep(25, CallSiteLinker.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringSiteType()), null);
        } catch (LinkageError err) {
            link = CallSiteLinker.keep(25, null, err);
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(n, l);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String stringSite25(int n, long l) {
        CallSiteLinker link = CallSiteLinker.cells.get(26);
        if (link == null) try {
            link = CallSiteLinker.keep(26, CallSiteLinker.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringSiteType()), null);
        } catch (LinkageError err) {
            link = CallSiteLinker.keep(26, null, err);
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(n, l);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String stringSite26(int n, long l) {
        CallSiteLinker link = CallSiteLinker.cells.get(27);
        if (link == null) try {
            link = CallSiteLinker.keep(27, CallSiteLinker.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringSiteType()), null);
        } catch (LinkageError err) {
            link = CallSiteLinker.keep(27, null, err);
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(n, l);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String stringSite27(int n, long l) {
        CallSiteLinker link = CallSiteLinker.cells.get(28);
        if (link == null) try {
            link = CallSiteLinker.keep(28, CallSiteLinker.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringSiteType()), null);
        } catch (LinkageError err) {
            link = CallSiteLinker.keep(28, null, err);
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(n, l);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String stringSite28(int n, long l) {
        CallSiteLinker link = CallSiteLinker.cells.get(29);
        if (link == null) try {
            link = CallSiteLinker.keep(29, CallSiteLinker.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringSiteType()), null);
        } catch (LinkageError err) {
            link = CallSiteLinker.keep(29, null, err);
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(n, l);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String stringSite29(int n, long l) {
        CallSiteLinker link = CallSiteLinker.cells.get(30);
        if (link == null) try {
            link = CallSiteLinker.keep(30, CallSiteLinker.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringSiteType()), null);
        } catch (LinkageError err) {
            link = CallSiteLinker.keep(30, null, err);
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(n, l);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String stringSite30(int n, long l) {
        CallSiteLinker link = CallSiteLinker.cells.get(31);
        if (link == null) try {
            link = CallSiteLinker.keep(31, CallSiteLinker.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringSiteType()), null);
        } catch (LinkageError err) {
            link = CallSiteLinker.keep(31, null, err);
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(n, l);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String stringSite31(int n, long l) {
        CallSiteLinker link = CallSiteLinker.cells.get(32);
        if (link == null) try {
            link = CallSiteLinker.keep(32, CallSiteLinker.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringSiteType()), null);
        } catch (LinkageError err) {
            link = CallSiteLinker.keep(32, null, err);
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(n, l);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String stringSite32(int n, long l) {
        CallSiteLinker link = CallSiteLinker.cells.get(33);
        if (link == null) try {
            link = CallSiteLinker.keep(33, CallSiteLinker.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringSiteType()), null);
        } catch (LinkageError err) {
            link = CallSiteLinker.keep(33, null, err);
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(n, l);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String stringSite33(int n, long l) {
        CallSiteLinker link = CallSiteLinker.cells.get(34);
        if (link == null) try {
            link = CallSiteLinker.keep(34, CallSiteLinker.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringSiteType()), null);
        } catch (LinkageError err) {
            link = CallSiteLinker.keep(34, null, err);
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(n, l);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String stringSite34(int n, long l) {
        CallSiteLinker link = CallSiteLinker.cells.get(35);
        if (link == null) try {
            link = CallSiteLinker.keep(35, CallSiteLinker.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringSiteType()), null);
        } catch (LinkageError err) {
            link = CallSiteLinker.keep(35, null, err);
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(n, l);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String stringSite35(int n, long l) {
        CallSiteLinker link = CallSiteLinker.cells.get(36);
        if (link == null) try {
            link = CallSiteLinker.keep(36, CallSiteLinker.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringSiteType()), null);
        } catch (LinkageError err) {
            link = CallSiteLinker.keep(36, null, err);
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(n, l);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String stringSite36(int n, long l) {
        CallSiteLinker link = CallSiteLinker.cells.get(37);
        if (link == null) try {
            link = CallSiteLinker.keep(37, CallSiteLinker.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringSiteType()), null);
        } catch (LinkageError err) {
            link = CallSiteLinker.keep(37, null, err);
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(n, l);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String stringSite37(int n, long l) {
        CallSiteLinker link = CallSiteLinker.cells.get(38);
        if (link == null) try {
            link = CallSiteLinker.keep(38, CallSiteLinker.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringSiteType()), null);
        } catch (LinkageError err) {
            link = CallSiteLinker.keep(38, null, err);
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(n, l);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String stringSite38(int n, long l) {
        CallSiteLinker link = CallSiteLinker.cells.get(39);
        if (link == null) try {
            link = CallSiteLinker.keep(39, CallSiteLinker.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringSiteType()), null);
        } catch (LinkageError err) {
            link = CallSiteLinker.keep(39, null, err);
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(n, l);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String stringSite39(int n, long l) {
        CallSiteLinker link = CallSiteLinker.cells.get(40);
        if (link == null) try {
            link = CallSiteLinker.keep(40, CallSiteLinker.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringSiteType()), null);
        } catch (LinkageError err) {
            link = CallSiteLinker.keep(40, null, err);
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(n, l);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    // =========================
    // INNER CALL SITE LINKER
    // =========================

    private static final class CallSiteLinker {

        static final AtomicReferenceArray<CallSiteLinker> cells =
                new AtomicReferenceArray<>(41);

        final Object value;
        final LinkageError error;

        CallSiteLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinker keep(int i, Object value, LinkageError error) {
            cells.compareAndSet(i, null, new CallSiteLinker(value, error));
            return cells.get(i);
        }

        Object get() {
            if (error != null) throw error;
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object cs = bootstrap.invokeWithArguments(args);
                if (!(cs instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) cs).getTarget().type().equals(args[2]))
                    throw new WrongMethodTypeException();
                return cs;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() >= 2
                        && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class<?>) args[2])
                            .invoke(bootstrap.invokeWithArguments(args));
                }
                throw new BootstrapMethodError();
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError)
                return (LinkageError) e.getCause();

            LinkageError err = new IncompatibleClassChangeError(e.getMessage());

            if (e instanceof IllegalAccessException)
                err = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException)
                err = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException)
                err = new NoSuchFieldError(e.getMessage());

            err.initCause(e.getCause() == null ? e : e.getCause());
            return err;
        }

        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
