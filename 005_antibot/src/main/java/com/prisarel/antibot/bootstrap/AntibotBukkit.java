/*
 * Bukkit-side start-up and connection glue for the antibot plugin. The constructor hands the
 * loader and a ResourceLocator to PluginBootstrap and wraps itself in an AntiBotPlugin. The
 * lifecycle hooks onStart and reset then register the event listener, rewrite one key in a YAML
 * file, schedule a challenge reload, check storage requirements chosen by server version, and
 * refresh the ConnectionFilter. The connection hooks hand out Netty channels and ChannelInjector
 * instances taken from the plugin. Every text value comes from linkedString, which links one call
 * site per cell through a bootstrap method and caches it, ending in a() decrypting and caching the
 * entry for an index. The static block must allocate and fill the string tables before it builds
 * the three ServerProfile handles that reset chooses from.
 */
package com.prisarel.antibot.bootstrap;

import com.prisarel.antibot.loader.platform.BukkitLoader;
import com.prisarel.antibot.AntiBotPlugin;
import com.prisarel.antibot.PluginBootstrap;
import com.prisarel.antibot.Logger2;
import com.prisarel.antibot.ResourceLocator;
import com.prisarel.antibot.VersionChecker;
import com.prisarel.antibot.PacketEncoder2;
import com.prisarel.antibot.DescriptorDecoder;
import com.prisarel.antibot.MessageDecoder8;
import com.prisarel.antibot.StringCipherBeta;
import com.prisarel.antibot.ConnectionHandler2;
import com.prisarel.antibot.StringCipherGamma;
import com.prisarel.antibot.DecoderThree;
import com.prisarel.antibot.DecoderFive;
import com.prisarel.antibot.StringDecoderSix;
import com.prisarel.antibot.StringDecoder03;
import com.prisarel.antibot.StringDecoder12;
import com.prisarel.antibot.Base64Decoder;
import com.prisarel.antibot.ErrorStrings;
import com.prisarel.antibot.ChannelInjector;
import com.prisarel.antibot.StringDecoder11;
import com.prisarel.antibot.ErrorMessages;
import com.prisarel.antibot.Dispatcher;
import com.prisarel.antibot.StringDecoder15;
import com.prisarel.antibot.StringDecoderH;
import com.prisarel.antibot.AntiBotSession;
import com.prisarel.antibot.CipherMessages;
import com.prisarel.antibot.StringDecoderE;
import com.prisarel.antibot.AntibotEventListener;
import com.prisarel.antibot.ConnectionFilter;
import com.prisarel.antibot.StringDecoder152;
import com.prisarel.antibot.ConfigStrings;
import com.prisarel.antibot.BotConfig;
import com.prisarel.antibot.StringDecoder1;
import com.prisarel.antibot.ServerProfile;
import com.prisarel.antibot.StringDecoderG;
import com.prisarel.antibot.StringDecoderC4;
import com.prisarel.antibot.StringDecoderA2;
import com.prisarel.antibot.CipherErrorMessages;
import com.prisarel.antibot.StorageConfig;
import com.prisarel.antibot.ErrorMessageDecoder;
import com.prisarel.antibot.ChatSerializer;
import com.prisarel.antibot.StringDecoderE2;
import com.prisarel.antibot.ServerBridge;
import com.prisarel.antibot.ProtectedString;
import com.prisarel.antibot.StringDecoder4;
import com.prisarel.antibot.StringDecoder04;

import io.netty.channel.Channel;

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
import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

/**
 * Extends PluginBootstrap for Bukkit and answers connection callbacks; openChannel, reset and
 * getConnection cast getWrapper() back to AntiBotPlugin, so they depend on the wrapper the
 * constructor sets.
 */
public class AntibotBukkit extends PluginBootstrap implements ConnectionHandler {

    public AntibotBukkit(BukkitLoader loader) {
        // Each text argument comes from linkedString with its own cell, 22 to 29, so each links
        // only once; the int argument is a mask expression and the long is a key or the XOR of two
        // keys, all fixed at class init before any constructor can run.
        super(loader, linkedString(22, flagB2 & flagC2, keyD), new ResourceLocator(linkedString(23, maskE, keyF ^ keyG), linkedString(24, maskH & maskI, keyJ), linkedString(25, maskK, keyL), linkedString(26, maskM, keyN ^ keyO), linkedString(27, maskP & maskQ, keyR), linkedString(28, maskS & maskT, keyU), linkedString(29, maskV, keyW)));
        // Set right after super so every later getWrapper() call sees this AntiBotPlugin, which
        // receives this bootstrap and can call back into it.
        setWrapper(new AntiBotPlugin(this));
    }

    @Override
    protected void onStart() {
        // Verify mode changes only when one of the two ServerBridge flags is set, and it is set
        // before super.onStart() so the base start-up already sees it.
        if (ServerBridge.isDebugFlagSet() || ServerBridge.isConfigFlagSet()) {
            setVerifyMode(verifyMode);
        }
        super.onStart();
    }

    @Override
    protected StorageConfig[] getCommandHandlers() {
        // Returns a new array of sizeY slots on each call; Java leaves its slots null, so no
        // handler objects are supplied here.
        return new StorageConfig[sizeY];
    }

    @Override
    public Channel openChannel(AntiBotSession session) {
        AntiBotPlugin plugin = (AntiBotPlugin) getWrapper();
        // session.supply() must yield a Bukkit Player and the plugin's session store must be a
        // ChannelInjector; a mismatch in either ends in a ClassCastException, not a null channel.
        return ((ChannelInjector) plugin.getSessionStore()).getChannel((Player) session.supply());
    }

    @Override
    public void reset() {
        AntiBotPlugin plugin = (AntiBotPlugin) getWrapper();
        // The listener gets both the plugin and this bootstrap; the Dispatcher array has indexAg
        // slots, all starting null.
        registerListener(new AntibotEventListener(plugin, this), new Dispatcher[indexAg]);

        // The file sits in the data folder's grandparent, two levels up; its name comes from cell
        // 13.
        File file = new File(getDataFolder2().getParentFile().getParentFile(), linkedString(13, maskAh, keyAi ^ keyAj));
        // A missing file is left alone: nothing is created and no key is written.
        if (file.exists()) {
            YamlConfiguration configuration = YamlConfiguration.loadConfiguration(file);
            // Overwrites the key from cell 14 with valueAn before the whole loaded configuration
            // is saved back.
            configuration.set(linkedString(14, keyAk & maskAl, keyAm), valueAn);
            try {
                configuration.save(file);
            } catch (IOException e) {
                // A failed save is logged and swallowed, so reset still goes on to the reload and
                // the checks below.
                Logger2.error(linkedString(15, maskAo, keyAp ^ keyAq), e, new Object[indexAr]);
            }
        }

        // The scheduler is chosen by whether flagAs is non-zero; the reload runs later as a task,
        // so code after this line cannot assume the challenge manager has already reloaded.
        getScheduler(flagAs != 0).scheduleTask(() -> plugin.getChallengeManager().reload());

        // The version check, storage check and filter refresh are all skipped when BotConfig
        // reports the bot as disabled.
        if (BotConfig.instance.isEnabled()) {
            int[] version = VersionChecker.parseVersionParts();
            StorageConfig[] required;
            // Three outcomes set required: an unparsed version gives handle C alone; a version at
            // or above both limits gives C, or the pair B and A; any other version is logged and
            // leaves required null, so the storage check is skipped.
            if (version != null) {
                int apiBreaking = version[indexAt];
                int apiManifest = version[indexAu];
                // Both tests use >=, so a version exactly at limitAv and limitBa takes the C-only
                // branch, while a negative second part always falls to the logging branch.
                if (apiBreaking >= limitAv && apiManifest >= 0) {
                    if (apiManifest >= limitBa) {
                        required = new StorageConfig[sizeBb];
                        required[indexBc] = SHARED_HANDLE_C;
                    } else {
                        // sizeBd must be larger than both indexBe and indexBf, or these stores
                        // throw ArrayIndexOutOfBoundsException.
                        required = new StorageConfig[sizeBd];
                        required[indexBe] = SHARED_HANDLE_B;
                        required[indexBf] = SHARED_HANDLE_A;
                    }
                } else {
                    Logger2.info(linkedString(16, hashSeedAw, keyAx ^ keyAy) + VersionChecker.getVersionString(), new Object[indexAz]);
                    required = null;
                }
            } else {
                // No version parts could be read, so after logging, the C-only requirement is
                // assumed.
                Logger2.info(linkedString(17, maskBg, keyBh ^ keyBi), new Object[indexBj]);
                required = new StorageConfig[sizeBk];
                required[indexBl] = SHARED_HANDLE_C;
            }
            // The storage manager is asked only when a requirement set exists; a match skips both
            // the message and the pause.
            if (required != null && !getStorageManager().matches(required)) {
                // Joins each required config's full path with the separator from cell 18; for the
                // B and A pair the text is B's path, the separator, then A's path.
                String displayArtifacts = Arrays.stream(required).map(StorageConfig::getFullPath).collect(Collectors.joining(linkedString(18, offsetBm & maskBn, keyBo)));
                Logger2.info(linkedString(19, offsetBp, keyBq ^ keyBr) + displayArtifacts + linkedString(20, maskBs, keyBt ^ keyBu), new Object[indexBv]);
                try {
                    // Blocks the calling thread for delayBw milliseconds; nothing afterwards
                    // checks the match again.
                    Thread.sleep(delayBw);
                } catch (InterruptedException e) {
                    // An interrupt during the pause is rethrown wrapped and unchecked, so reset
                    // stops there and ConnectionFilter.refresh is not reached.
                    throw new RuntimeException(e);
                }
            }
            // Runs after the storage check whether it matched or not, passing whether flagBx is
            // non-zero.
            ConnectionFilter.refresh(plugin, flagBx != 0);
        }
    }

    @Override
    public PacketEncoder2 getSettings() {
        // Builds a new ChatSerializer on each call; a caller that needs one shared instance must
        // keep the one it gets.
        return new ChatSerializer();
    }

    @Override
    public boolean isEnabled4() {
        try {
            // Tests the same two flags as onStart; when either is set, the method logs, pauses
            // delayAd milliseconds on this thread, and answers from flagAe instead of flagAf.
            if (ServerBridge.isDebugFlagSet() || ServerBridge.isConfigFlagSet()) {
                Logger2.warn(linkedString(21, maskZ, keyAa ^ keyAb), new Object[limitAc]);
                Thread.sleep(delayAd);
                return flagAe != 0;
            }
            return flagAf != 0;
        } catch (Throwable undeclared) {
            // Any Throwable from the sleep or the log call, InterruptedException included, leaves
            // unwrapped through sneakyThrow, although the method declares no exceptions.
            throw sneakyThrow(undeclared);
        }
    }

    @Nullable
    @Override
    public ConnectionHandler2 getConnection() {
        // Each call builds a new ChannelInjector and reconnects it before returning it, so
        // repeated calls yield separate injectors.
        ChannelInjector channelInjector = new ChannelInjector((AntiBotPlugin) getWrapper());
        channelInjector.reconnect();
        return channelInjector;
    }

    @Override
    public int getProtocolVersion() {
        return getServer().getPort();
    }

    /**
     * Assigned only in the static block, after the string tables are filled; reset() picks from
     * these three to build its storage requirement.
     */
    private static final StorageConfig SHARED_HANDLE_A;
    private static final StorageConfig SHARED_HANDLE_B;
    private static final StorageConfig SHARED_HANDLE_C;

    /**
     * Call-site bootstrap with the (Lookup, String, MethodType) shape that bootstrapHandle
     * searches for. It finds a static method of this class by a name and descriptor built here,
     * adapts it to the requested type with asType, and wraps it in a MutableCallSite. A failed
     * lookup or adaptation becomes a RuntimeException whose message carries the requested name and
     * type.
     */
    @SuppressWarnings("unused")
    private static Object bootstrap(MethodHandles.Lookup caller, String name, MethodType type) {
        try {
            return new MutableCallSite(caller.findStatic(AntibotBukkit.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoder12.unscramble("", (byte) 9, 68), AntibotBukkit.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(StringDecoderSix.unscramble("", (byte) 9, 68) + name + StringDecoder12.reveal("", (byte) 9, 70) + type.toString(), e);
        }
    }

    /**
     * Holds the outcome of one lazy link per cell, either a value or the LinkageError raised while
     * linking, in a shared 30-slot array. Cell 1 holds the bootstrap MethodHandle and the other
     * cells hold CallSites for linkedString, so no cell may be used for both kinds.
     */
    @SuppressWarnings("all")
    private static final class Linkage {

        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(30);

        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // Only the first Linkage stored for a cell wins; a losing thread's object is dropped
            // and the stored one is returned, so all callers share one outcome. Failures are
            // stored too, so a failed link is not tried again.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A cached failure is rethrown on every later use of the cell, as the same error
            // instance each time.
            if (error != null) throw error;
            return value;
        }

        static Object link(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) throw new ClassCastException();
                // The result must be a CallSite whose target type equals args[2], the requested
                // MethodType; for linkedString that is (int, long)String, which is what lets its
                // later invokeExact match.
                if (!((CallSite) result).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                // Errors pass through as they are; every other Throwable, including the
                // ClassCastException and WrongMethodTypeException raised by the checks above, is
                // wrapped in BootstrapMethodError, a LinkageError that linkedString catches and
                // caches.
                throw new BootstrapMethodError(t);
            }
        }

        static Object linkConstant(MethodHandle bootstrap, Object... args) {
            try {
                // Requires a bootstrap with at least two parameters and a Lookup first; otherwise
                // it fails before invoking anything.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // args[2] is taken as the expected Class; passing the bootstrap result through
                // identity for that class casts it, so a value of the wrong type raises
                // ClassCastException, which the handler below wraps.
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError linkFailure(ReflectiveOperationException cause) {
            // A reflective failure that already wraps a LinkageError yields that same error.
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError) cause.getCause();
            }
            // Starts from IncompatibleClassChangeError and lets the later checks replace it; for
            // example, a NoSuchMethodException with no cause becomes a NoSuchMethodError with the
            // same message, whose cause is that exception itself.
            LinkageError result = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) result = new IllegalAccessError(cause.getMessage());
            if (cause instanceof NoSuchMethodException) result = new NoSuchMethodError(cause.getMessage());
            if (cause instanceof NoSuchFieldException) result = new NoSuchFieldError(cause.getMessage());
            result.initCause(cause.getCause() == null ? cause : cause.getCause());
            return result;
        }

        /**
         * Rethrows t unchecked, because the cast to T is erased, so checked exceptions escape
         * callers that declare none; the RuntimeException return type lets callers write throw
         * passThrough(t).
         */
        static <T extends Throwable> RuntimeException passThrough(Throwable t) throws T {
            throw (T) t;
        }
    }

    /**
     * Each constant is computed at class init. x >>> n | x << -n, or << ~n + 1, which equals -n,
     * rotates x right by n. Java masks int shift distances to their low five bits, so 45 acts as
     * 13, and & ~0 leaves a value unchanged.
     */
    private static final int flagB2 = 0 >>> 45 | 0 << -45;

    private static final int flagC2 = (-1 >>> 138 | -1 << -138) & ~0;
    /**
     * Long.reverse flips the order of all 64 bits; these long keys reach linkedString either alone
     * or XORed in pairs, such as keyF ^ keyG at the call site.
     */
    private static final long keyD = Long.reverse(1709237039392204123L);
    private static final int maskE = (67108864 >>> 58 | 67108864 << ~58 + 1) & ~0;
    private static final long keyF = Long.reverse(123969970557789531L);
    private static final long keyG = Long.reverse(1585267068834414592L);

    /**
     * For an int operand the distance 159 acts as 159 & 31 = 31 and -159 acts as 1.
     */
    private static final int maskH = 1 >>> 159 | 1 << -159;
    private static final int maskI = Integer.reverse(-1);
    private static final long keyJ = Long.reverse(1709237039392204123L);

    private static final int maskK = (384 >>> 231 | 384 << ~231 + 1) & ~0;
    private static final long keyL = Long.reverse(1709237039392204123L);

    private static final int maskM = (8192 >>> 43 | 8192 << ~43 + 1) & ~0;
    private static final long keyN = Long.reverse(123969970557789531L);
    private static final long keyO = Long.reverse(1585267068834414592L);

    /**
     * maskP and maskQ are used only together, as maskP & maskQ in the ResourceLocator arguments;
     * changing either one alters the index passed on.
     */
    private static final int maskP = Integer.reverse(-1610612736);
    private static final int maskQ = -1 >>> 161 | -1 << -161;
    private static final long keyR = Long.reverse(1709237039392204123L);

    private static final int maskS = Integer.reverse(1610612736);
    private static final int maskT = Integer.reverse(-1);
    private static final long keyU = Long.reverse(1709237039392204123L);

    private static final int maskV = (57344 >>> 77 | 57344 << ~77 + 1) & ~0;
    private static final long keyW = Long.reverse(1709237039392204123L);

    /**
     * Passed to setVerifyMode in onStart.
     */
    private static final int verifyMode = Integer.reverse(0);

    /**
     * Sets the length of the array that getCommandHandlers returns.
     */
    private static final int sizeY = (0 >>> 136 | 0 << ~136 + 1) & ~0;
    private static final int maskZ = Integer.reverse(268435456);
    private static final long keyAa = Long.reverse(123969970557789531L);
    private static final long keyAb = Long.reverse(1585267068834414592L);

    private static final int limitAc = (0 >>> 163 | 0 << ~163 + 1) & ~0;
    /**
     * The pause in isEnabled4, in milliseconds, the unit Thread.sleep takes.
     */
    private static final long delayAd = Long.reverse(1281274093986906112L);
    private static final int flagAe = 0 >>> 190 | 0 << ~190 + 1;
    private static final int flagAf = Integer.reverse(Integer.MIN_VALUE);

    private static final int indexAg = Integer.reverse(0);
    private static final int maskAh = Integer.reverse(-1879048192);
    private static final long keyAi = Long.reverse(123969970557789531L);
    private static final long keyAj = Long.reverse(1585267068834414592L);
    private static final int keyAk = Integer.reverse(1342177280);
    private static final int maskAl = (-1 >>> 46 | -1 << -46) & ~0;
    private static final long keyAm = Long.reverse(1709237039392204123L);
    private static final int valueAn = Integer.reverse(-1);
    private static final int maskAo = Integer.reverse(-805306368);
    private static final long keyAp = Long.reverse(123969970557789531L);
    private static final long keyAq = Long.reverse(1585267068834414592L);

    private static final int indexAr = Integer.reverse(0);
    /**
     * Only whether flagAs is zero matters; reset compares it with 0 to choose the scheduler.
     */
    private static final int flagAs = (32768 >>> 79 | 32768 << ~79 + 1) & ~0;
    /**
     * indexAt and indexAu select the two version parts that reset compares with limitAv and
     * limitBa; parseVersionParts must return an array long enough for both indexes.
     */
    private static final int indexAt = (0 >>> 97 | 0 << ~97 + 1) & ~0;
    private static final int indexAu = Integer.reverse(Integer.MIN_VALUE);
    private static final int limitAv = 64 >>> 4 | 64 << -4;
    private static final int hashSeedAw = Integer.reverse(805306368);
    private static final long keyAx = Long.reverse(123969970557789531L);
    private static final long keyAy = Long.reverse(1585267068834414592L);

    private static final int indexAz = Integer.reverse(0);
    private static final int limitBa = 8 >>> 35 | 8 << ~35 + 1;

    private static final int sizeBb = Integer.reverse(Integer.MIN_VALUE);
    private static final int indexBc = Integer.reverse(0);

    private static final int sizeBd = Integer.reverse(1073741824);
    private static final int indexBe = Integer.reverse(0);
    private static final int indexBf = Integer.reverse(Integer.MIN_VALUE);

    private static final int maskBg = -2147483642 >>> 95 | -2147483642 << -95;
    private static final long keyBh = Long.reverse(123969970557789531L);
    private static final long keyBi = Long.reverse(1585267068834414592L);

    private static final int indexBj = Integer.reverse(0);
    private static final int sizeBk = 262144 >>> 210 | 262144 << -210;
    private static final int indexBl = 0 >>> 9 | 0 << ~9 + 1;

    private static final int offsetBm = (1879048192 >>> 219 | 1879048192 << ~219 + 1) & ~0;
    private static final int maskBn = Integer.reverse(-1);
    private static final long keyBo = Long.reverse(1709237039392204123L);
    private static final int offsetBp = 245760 >>> 46 | 245760 << ~46 + 1;
    private static final long keyBq = Long.reverse(123969970557789531L);
    private static final long keyBr = Long.reverse(1585267068834414592L);

    private static final int maskBs = Integer.reverse(134217728);
    private static final long keyBt = Long.reverse(123969970557789531L);
    private static final long keyBu = Long.reverse(1585267068834414592L);
    private static final int indexBv = 0 >>> 223 | 0 << ~223 + 1;
    /**
     * The pause, in milliseconds, after a storage mismatch in reset.
     */
    private static final long delayBw = Long.reverse(640637046993453056L);

    private static final int flagBx = Integer.reverse(0);
    /**
     * sizeBy and sizeBz set the lengths of the decrypted and encrypted string tables; both must
     * exceed every index passed to a(), or the lookup throws ArrayIndexOutOfBoundsException.
     */
    private static final int sizeBy = Integer.reverse(-1207959552);
    private static final int sizeBz = 1856 >>> 70 | 1856 << ~70 + 1;

    /**
     * The masks and keys from here on feed the three ServerProfile handles built in the static
     * block, four strings for each.
     */
    private static final int maskCa = Integer.reverse(-2013265920);
    private static final int maskCb = -1 >>> 33 | -1 << -33;
    private static final long keyCc = Long.reverse(1709237039392204123L);
    private static final int maskCd = 75497472 >>> 182 | 75497472 << ~182 + 1;
    private static final long keyCe = Long.reverse(123969970557789531L);
    private static final long keyCf = Long.reverse(1585267068834414592L);
    private static final int maskCg = 1275068416 >>> 218 | 1275068416 << ~218 + 1;
    private static final long keyCh = Long.reverse(1709237039392204123L);
    private static final int maskCi = (2560 >>> 39 | 2560 << ~39 + 1) & ~0;
    private static final int maskCj = Integer.reverse(-1);
    private static final long keyCk = Long.reverse(1709237039392204123L);
    private static final int indexCl = 0 >>> 54 | 0 << -54;

    private static final int offsetCm = 336 >>> 132 | 336 << ~132 + 1;
    private static final long keyCn = Long.reverse(1709237039392204123L);
    private static final int offsetCo = 1408 >>> 38 | 1408 << -38;
    private static final long keyCp = Long.reverse(123969970557789531L);
    private static final long keyCq = Long.reverse(1585267068834414592L);
    private static final int maskCr = Integer.reverse(-402653184);
    private static final int maskCs = -1 >>> 123 | -1 << -123;
    private static final long keyCt = Long.reverse(1709237039392204123L);
    private static final int maskCu = (12 >>> 31 | 12 << -31) & ~0;
    private static final long keyCv = Long.reverse(1709237039392204123L);
    private static final int indexCw = (0 >>> 170 | 0 << -170) & ~0;

    private static final int maskCx = (6400 >>> 40 | 6400 << ~40 + 1) & ~0;
    private static final long keyCy = Long.reverse(123969970557789531L);
    private static final long keyCz = Long.reverse(1585267068834414592L);
    private static final int maskDa = Integer.reverse(1476395008);
    private static final long keyDb = Long.reverse(1709237039392204123L);
    private static final int maskDc = (-671088640 >>> 251 | -671088640 << ~251 + 1) & ~0;
    private static final long keyDd = Long.reverse(1709237039392204123L);
    private static final int maskDe = Integer.reverse(939524096);
    private static final long keyDf = Long.reverse(1709237039392204123L);
    private static final int indexDg = (0 >>> 97 | 0 << -97) & ~0;

    /**
     * Written by initStrings, not at its declaration, so it holds its value only after that call.
     */
    private static long stringSeed;
    /**
     * a()'s cache, one slot per index, null until the first call for that index.
     */
    private static final String[] decryptedStrings;
    /**
     * The Base64 text that a() decrypts, filled by initStrings.
     */
    private static final String[] encryptedStrings;

    static  {
        // Allocated and filled before any ServerProfile is built, because those constructors call
        // linkedString, which ends in a() reading both arrays; the constant fields are already set
        // because their initializers come earlier in the class and run first.
        decryptedStrings = new String[sizeBy];
        encryptedStrings = new String[sizeBz];
        initStrings();
        // Each profile takes four strings from consecutive cells, plus a ProtectedString array
        // whose slots start null.
        SHARED_HANDLE_A = new ServerProfile(linkedString(0, maskCa & maskCb, keyCc), linkedString(2, maskCd, keyCe ^ keyCf), linkedString(3, maskCg, keyCh), linkedString(4, maskCi & maskCj, keyCk), new ProtectedString[indexCl]);
        SHARED_HANDLE_B = new ServerProfile(linkedString(5, offsetCm, keyCn), linkedString(6, offsetCo, keyCp ^ keyCq), linkedString(7, maskCr & maskCs, keyCt), linkedString(8, maskCu, keyCv), new ProtectedString[indexCw]);
        SHARED_HANDLE_C = new ServerProfile(linkedString(9, maskCx, keyCy ^ keyCz), linkedString(10, maskDa, keyDb), linkedString(11, maskDc, keyDd), linkedString(12, maskDe, keyDf), new ProtectedString[indexDg]);
    }

    // Looked up by name from bootstrap(); decrypts and caches the string at the given index.
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key is the seed XORed with two fixed values, so a given seed always yields the same
        // key; thanks to the cache below it only matters on the first call for an index.
        long keyGen = seed ^ 0x68L ^ 0xcba1fff15a745a25L;
        // Decrypts once per index; later calls return the cached String without touching the
        // cipher.
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Failure to obtain the cipher or key factory surfaces as a RuntimeException with
                // a fixed message; the underlying exception is not attached.
                throw new RuntimeException(CipherErrorMessages.decipher("", (byte) 86, 67));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(keyGen >>> 56);
            for (int i = 1; i < 8; i++) {
                // Splits keyGen into eight bytes, most significant first, with byte i equal to
                // (keyGen << 8i) >>> 56; for example, 0x0102030405060708 gives bytes 1 to 8 in
                // order.
                keyBytes[i] = (byte)(keyGen << i * 8 >>> 56);
            }
            // The key spec comes from those eight bytes and the IV is eight zero bytes, so every
            // entry decrypts on its own, independent of the others.
            cipher.init(Cipher.DECRYPT_MODE,
                    keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The entry is Base64-decoded, decrypted and read as UTF-8; a bad key or a damaged
            // entry throws BadPaddingException or IllegalBlockSizeException out of a(), and
            // nothing is cached for that index.
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    /**
     * Fills encryptedStrings and derives a key from stringSeed by the same byte split that a()
     * uses; it runs once, from the static block.
     */
    private static void initStrings() {
        try {
            stringSeed = -2691578557276742272L;
            long mix = stringSeed ^ 0xcba1fff15a745a25L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(mix >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte)(mix << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE,
                    keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // swtKey starts at 0 and the loop stops below 1, so the case 0 block is the one taken,
            // setting slots 0 through 28.
            for (int swtKey = 0; swtKey < 1; swtKey++)
                switch (swtKey) {
                    case 0:
                        encryptedStrings[0] = StringDecoderSix.unscramble("", (byte)99, 68);
                        encryptedStrings[1] = StringDecoder4.decode("", (byte)99, 66);
                        encryptedStrings[2] = Base64Decoder.restore("", (byte)99, 69);
                        encryptedStrings[3] = StringDecoder152.decipher("", (byte)99, 67);
                        encryptedStrings[4] = StringDecoder4.restore("", (byte)99, 69);
                        encryptedStrings[5] = StringDecoderA2.restore("", (byte)99, 69);
                        encryptedStrings[6] = ConfigStrings.reveal("", (byte)99, 70);
                        encryptedStrings[7] = StringDecoderC4.restore("", (byte)99, 69);
                        encryptedStrings[8] = StringDecoderC4.decode("", (byte)99, 66);
                        encryptedStrings[9] = StringDecoder15.reveal("", (byte)99, 70);
                        encryptedStrings[10] = StringDecoder1.decode("", (byte)99, 66);
                        encryptedStrings[11] = StringDecoderA2.reveal("", (byte)99, 70);
                        encryptedStrings[12] = StringDecoderE.reveal("", (byte)99, 70);
                        encryptedStrings[13] = StringDecoderH.restore("", (byte)99, 69);
                        encryptedStrings[14] = StringDecoderSix.restore("", (byte)99, 69);
                        encryptedStrings[15] = StringDecoder11.decipher("", (byte)99, 67);
                        encryptedStrings[16] = StringDecoder15.reveal("", (byte)99, 70);
                        encryptedStrings[17] = StringDecoder12.reveal("", (byte)99, 70);
                        encryptedStrings[18] = StringDecoderE2.unmask("", (byte)99, 65);
                        encryptedStrings[19] = StringDecoder152.restore("", (byte)99, 69);
                        encryptedStrings[20] = StringDecoderE.reveal("", (byte)99, 70);
                        encryptedStrings[21] = StringDecoderH.restore("", (byte)99, 69);
                        encryptedStrings[22] = DescriptorDecoder.unscramble("", (byte)99, 68);
                        encryptedStrings[23] = StringDecoderA2.unscramble("", (byte)99, 68);
                        encryptedStrings[24] = StringCipherBeta.decode("", (byte)99, 66);
                        encryptedStrings[25] = StringDecoderA2.decipher("", (byte)99, 67);
                        encryptedStrings[26] = StringDecoder04.decode("", (byte)99, 66);
                        encryptedStrings[27] = DecoderThree.unmask("", (byte)99, 65);
                        encryptedStrings[28] = StringDecoder152.unscramble("", (byte)99, 68);
                        break;
                    case 1:
                        encryptedStrings[0] = StringDecoder03.decipher("", (byte)99, 67);
                        encryptedStrings[1] = CipherMessages.decipher("", (byte)99, 67);
                        encryptedStrings[2] = DescriptorDecoder.unmask("", (byte)99, 65);
                        encryptedStrings[3] = StringCipherBeta.reveal("", (byte)99, 70);
                        encryptedStrings[4] = DecoderFive.restore("", (byte)99, 69);
                        encryptedStrings[5] = StringDecoderG.decode("", (byte)99, 66);
                        encryptedStrings[6] = MessageDecoder8.unscramble("", (byte)99, 68);
                        encryptedStrings[7] = StringDecoder152.unscramble("", (byte)99, 68);
                        encryptedStrings[8] = ErrorStrings.restore("", (byte)99, 69);
                        encryptedStrings[9] = StringDecoderE2.reveal("", (byte)99, 70);
                        encryptedStrings[10] = StringDecoder03.decipher("", (byte)99, 67);
                        encryptedStrings[11] = ErrorStrings.unscramble("", (byte)99, 68);
                        encryptedStrings[12] = StringCipherGamma.unscramble("", (byte)99, 68);
                        encryptedStrings[13] = StringDecoderH.restore("", (byte)99, 69);
                        encryptedStrings[14] = StringDecoder04.reveal("", (byte)99, 70);
                        encryptedStrings[15] = CipherMessages.unmask("", (byte)99, 65);
                        encryptedStrings[16] = Base64Decoder.decipher("", (byte)99, 67);
                        encryptedStrings[17] = StringDecoder152.unscramble("", (byte)99, 68);
                        encryptedStrings[18] = StringDecoderSix.unscramble("", (byte)99, 68);
                        encryptedStrings[19] = CipherErrorMessages.restore("", (byte)99, 69);
                        encryptedStrings[20] = StringDecoderH.decode("", (byte)99, 66);
                        encryptedStrings[21] = StringCipherGamma.reveal("", (byte)99, 70);
                        encryptedStrings[22] = Base64Decoder.restore("", (byte)99, 69);
                        encryptedStrings[23] = DecoderThree.decipher("", (byte)99, 67);
                        encryptedStrings[24] = StringDecoder1.unscramble("", (byte)99, 68);
                        encryptedStrings[25] = StringDecoder4.decode("", (byte)99, 66);
                        encryptedStrings[26] = ErrorMessageDecoder.reveal("", (byte)99, 70);
                        encryptedStrings[27] = ErrorMessages.decipher("", (byte)99, 67);
                        encryptedStrings[28] = StringDecoderE.decode("", (byte)99, 66);
                        break;
                    case 2:
                        encryptedStrings[0] = Base64Decoder.unmask("", (byte)99, 65);
                        break;
                    case 4:
                        encryptedStrings[0] = ErrorMessageDecoder.unmask("", (byte)99, 65);
                        break;
                }
        } catch (Throwable undeclared) {
            // Any failure, checked or not, reaches the static initializer unwrapped; the JVM then
            // reports it as ExceptionInInitializerError unless it is already an Error.
            throw sneakyThrow(undeclared);
        }
    }

    // Resolves a string through a lazily linked call site cached in the given cell.
    private static String linkedString(int cell, int index, long key) {
        // Uses cells 0 and 2 to 29; cell 1 holds the bootstrap handle, and passing 1 here would
        // make the CallSite cast below fail.
        Linkage linked = Linkage.cells.get(cell);
        if (linked == null) {
            try {
                // Links the cell by calling the bootstrap handle with this class's lookup, an
                // empty name and the (int, long)String type; two threads may both link, but keep
                // stores only the first result.
                linked = Linkage.keep(cell, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError error) {
                // A failed link is cached as its error, so every later call for this cell rethrows
                // it.
                linked = Linkage.keep(cell, null, error);
            }
        }
        try {
            // invokeExact needs the exact (int, long)String shape, which link already checked
            // against the target type; the index and key pass straight to the target.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            // Anything the target throws, including a()'s checked crypto exceptions, leaves
            // unchanged through passThrough.
            throw Linkage.passThrough(thrown);
        }
    }

    /**
     * Resolves the static method of this class that has the bootstrap shape and caches it in cell
     * 1; reflective failures become matching LinkageErrors through linkFailure and are cached like
     * any other failure.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(AntibotBukkit.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.linkFailure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * The (Lookup, String, MethodType)Object shape, which bootstrap() has.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * The (int, long)String shape that every linked string call site must have.
     */
    private static MethodType stringType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * The same unchecked rethrow as Linkage.passThrough, used by isEnabled4 and initStrings; it
     * never returns normally.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
