/*
 * Starts the anti-bot plugin on a Bukkit server. The constructor passes the loader and a
 * ResourceLoader built from looked-up strings to the parent bootstrap, then attaches an
 * AntiBotPlugin. reset registers the listener and rewrites one key in a YAML file two directories
 * up. It also schedules the plugin service and, when the default check state is on, picks auth
 * profiles from ProtectionCore's parsed config and asks the storage loader to fetch them. Text for
 * logs, file names and profiles comes from callSite, which links one call site per index through
 * Linkage; method a decrypts a Base64 string from encryptedStrings and caches it in
 * decryptedStrings. The static initializer must set the index and key fields, allocate both arrays
 * and run decryptStrings before the three profiles are built.
 */
package com.prisarel.antibot.bootstrap;

import com.prisarel.antibot.loader.platform.BukkitLoader;
import com.prisarel.antibot.AntiBotPlugin;
import com.prisarel.antibot.StringDecryptorF;
import com.prisarel.antibot.ErrorMessageDecoder;
import com.prisarel.antibot.StringDecoderQ;
import com.prisarel.antibot.ProtectionCore;
import com.prisarel.antibot.StringDecoderB;
import com.prisarel.antibot.CheckState;
import com.prisarel.antibot.ConnectionInfo;
import com.prisarel.antibot.ChannelPayload;
import com.prisarel.antibot.AntiBotBootstrap2;
import com.prisarel.antibot.StringDecryptorP;
import com.prisarel.antibot.StringDecoderF;
import com.prisarel.antibot.ErrorMessages;
import com.prisarel.antibot.StringDecoderD;
import com.prisarel.antibot.StringDecoderD2;
import com.prisarel.antibot.AntiBotManager;
import com.prisarel.antibot.StringDecoder9;
import com.prisarel.antibot.StringTableA;
import com.prisarel.antibot.StringDecoderE;
import com.prisarel.antibot.StringDecoderG;
import com.prisarel.antibot.StringDecoderC;
import com.prisarel.antibot.FileStorage;
import com.prisarel.antibot.AntibotListener;
import com.prisarel.antibot.PlayerConnection;
import com.prisarel.antibot.StringDecoderA;
import com.prisarel.antibot.StringDecryptorB;
import com.prisarel.antibot.DescriptorDecoder;
import com.prisarel.antibot.StringDecoderI;
import com.prisarel.antibot.ReflectionUtil;
import com.prisarel.antibot.Logger2;
import com.prisarel.antibot.StringDecoderC2;
import com.prisarel.antibot.BotFilter;
import com.prisarel.antibot.StringDecoderC3;
import com.prisarel.antibot.AuthProfile;
import com.prisarel.antibot.StringDecoderI2;
import com.prisarel.antibot.DescriptorDecryptor;
import com.prisarel.antibot.ResourceLoader;
import com.prisarel.antibot.StringDecoderH;
import com.prisarel.antibot.ChatComponentEncoder;
import com.prisarel.antibot.StringDecoderK;
import com.prisarel.antibot.AntiBotCore;
import com.prisarel.antibot.MessageCodec;
import com.prisarel.antibot.StringDecoder10;
import com.prisarel.antibot.EncodedText;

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

public class AntibotBukkit extends AntiBotBootstrap2 implements PacketHook {
    @Override
    @Nullable
    public ConnectionInfo getSession() { 
        // Builds a fresh AntiBotManager around the current plugin and initializes it before
        // returning it. Each call creates a new manager, so a caller that needs one shared
        // instance must keep the result.
        AntiBotManager am = new AntiBotManager((AntiBotPlugin) getPlugin());
        am.initialize();
        return am;
    }
    @Override
    protected void notifyShutdown() {
        // In strict mode or with anti-bot enabled, shutdown runs with zeroV, which the static
        // block sets to 0, before the parent's shutdown notification. Otherwise only the parent
        // step runs.
        if (AntiBotCore.isStrictMode() || AntiBotCore.isAntiBotEnabled()) {
            shutdown(zeroV);
        }
        super.notifyShutdown();
    }
    public AntibotBukkit(BukkitLoader bukkitLoader) {
        // The parent receives string 0 (reversedZero) and a ResourceLoader fed strings 1 to 6.
        // These calls rely on the static initializer having finished, which the JVM guarantees
        // before any constructor runs.
        super(bukkitLoader, callSite(reversedZero), new ResourceLoader(callSite(flagF), callSite(maskI), callSite(flagL), callSite(flagN), callSite(flagQ), callSite(flagS)));
        // The plugin is attached only after super returns, so anything the parent constructor does
        // happens before setPlugin is called here.
        setPlugin(new AntiBotPlugin(this));
    }
    @Override
    public boolean isActive() {
        try {
            // With strict mode or anti-bot enabled, the method logs string 7 and blocks the
            // calling thread for startupDelay (5000 ms). It then returns enabledAA != 0, which is
            // false because enabledAA is set to 0. Otherwise it returns true at once, since
            // enabledAB is 1.
            if (AntiBotCore.isStrictMode() || AntiBotCore.isAntiBotEnabled()) {
                Logger2.info(callSite(flagW));
                Thread.sleep(startupDelay);
                return enabledAA != 0;
            } else {
                return enabledAB != 0;
            }
        } catch (Throwable throwable) {
            // An InterruptedException from the sleep, or anything else thrown, is rethrown
            // unchanged through rethrow rather than wrapped, so callers see the original type.
            throw rethrow(throwable);
        }
    }

    @Override
    public Channel createChannel(PlayerConnection connection) {
        // Expects the plugin's ConnectionInfo to be an AntiBotManager, the kind getSession builds,
        // and the connection's player to be a Bukkit Player. Either cast fails with
        // ClassCastException otherwise.
        return ((AntiBotManager) ((AntiBotPlugin) getPlugin()).getConnectionInfo()).getChannel((Player) connection.getPlayer());
    }

    @Override
    public int getPriority() {
        // The value returned is the server's port, taken straight from getServer.
        return getServer().getPort();
    }

    @Override
    public MessageCodec getProtocol() {
        // Each call returns a new ChatComponentEncoder; no encoder is shared between callers.
        return new ChatComponentEncoder();
    }
    @Override
    public void reset() {
        AntiBotPlugin plugin = (AntiBotPlugin) getPlugin();
        // The listener gets the plugin and this bootstrap. The ChannelPayload array has length
        // zeroIndexAC, which is 0.
        registerListener(new AntibotListener(plugin, this), new ChannelPayload[zeroIndexAC]);
        // The file is named by string 8 and sits two directory levels above the plugin file.
        // Nothing is written when it does not exist.
        File configFile = new File(getFile().getParentFile().getParentFile(), callSite(maskAD));
        if (configFile.exists()) {
            YamlConfiguration config = YamlConfiguration.loadConfiguration(configFile);
            // Sets the key named by string 9 to flagAJ, which is -1, then writes the whole YAML
            // back. A failed save is logged with string 10 and the rest of reset still runs.
            config.set(callSite(maskAG), flagAJ);
            try {
                config.save(configFile);
            } catch (IOException e) {
                Logger2.error(callSite(maskAK), e);
            }
        }
        // flagAM is 1, so the scheduler gets true. The lambda captures the plugin and starts its
        // service when the scheduler runs it.
        getApiImpl().schedule(flagAM != 0, () -> plugin.getService().start());
        if (CheckState.DEFAULT.isEnabled()) {
            FileStorage[] resourcesToFetch;
            // Slots 0 and 1 of the returned array are read below, and null is handled as the
            // fallback case. A non-null array shorter than two throws
            // ArrayIndexOutOfBoundsException on the next lines.
            int[] config = ProtectionCore.parseConfig();
            if (config != null) {
                int maxPlayerCount = config[zeroIndexAN];
                int maxOnlineCount = config[indexOneSlot];
                // minAP is 4, so a first value below 4 or a negative second value logs string 11
                // with the raw config. It also leaves resourcesToFetch null, which skips both the
                // fetch and its wait; for example {3, 7} fetches nothing.
                if (maxPlayerCount < minAP || maxOnlineCount < 0) {
                    Logger2.warn(callSite(sizeAQ) + ProtectionCore.getConfig());
                    resourcesToFetch = null;
                } else {
                    // flagAT is 1, so any positive second value fetches thirdMarker alone, as {5,
                    // 2} does. A second value of exactly 0, as in {4, 0}, fetches secondMarker and
                    // then firstMarker.
                    if (maxOnlineCount >= flagAT) {
                        resourcesToFetch = new FileStorage[]{thirdMarker};
                    } else {
                        resourcesToFetch = new FileStorage[]{secondMarker, firstMarker};
                    }
                }
            } else {
                // With no parsed config the method logs string 12 and falls back to thirdMarker
                // only.
                Logger2.warn(callSite(flagAZ));
                resourcesToFetch = new FileStorage[]{thirdMarker};
            }
            // Only a non-null set whose loadAll reports false triggers the warning. The names are
            // joined with string 13 and placed between strings 14 and 15 in the message.
            if (resourcesToFetch != null && !getStorageLoader().loadAll(resourcesToFetch)) {
                String namesToFetch = Arrays.stream(resourcesToFetch).map(FileStorage::getFullName).collect(Collectors.joining(callSite(maskBE)));
                Logger2.warn(callSite(maskBH) + namesToFetch + callSite(flagBK));
                try {
                    // The thread then pauses for sleepMillisAfterSend, 10000 ms. An interrupt is
                    // turned into a RuntimeException, which ends reset before BotFilter.update
                    // runs.
                    Thread.sleep(sleepMillisAfterSend);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
            // Runs whenever the default check state is enabled, whether or not the fetch
            // succeeded. enableFlagBO is 0, so false is passed.
            BotFilter.update(plugin, enableFlagBO != 0);
        }
    }

    /**
     * Milliseconds that reset waits after a failed resource fetch; the static block sets it to
     * 10000.
     */
    private static long sleepMillisAfterSend;

    private static int fallbackIntX;

    private static long keyLongP;

    private static int indexOneSlot;

    private static int maskCP;

    private static long keyLongBG;

    private static long keyLongCB;

    private static int flagBU;

    private static long keyLongG;

    private static int zeroIndexAV;

    private static int zeroIndexAN;

    private static int flagCV;

    private static int maskAD;

    private static int zeroIndexAC;

    private static int sizeBR;

    private static int zeroIndexAX;

    private static int sizeEncryptedStrings;

    private static long keyLongAL;

    private static int enableFlagBO;

    private static long keyLongT;

    private static int flagS;

    private static long keyLongBI;

    private static int maskAK;

    private static int indexAY;

    private static long keyLongBJ;

    private static long keyLongCY;

    private static int flagL;

    private static int maskCD;

    private static long keyLongCU;

    private static int maskCQ;

    private static int flagAJ;

    private static int sizeAW;

    private static int flagAU;

    private static int flagBL;

    private static int zeroIndexBD;

    private static int zeroV;

    private static long keyLongBS;

    private static int flagCJ;

    private static int flagQ;

    private static int sizeCS;

    private static long keyLongO;

    private static int zeroIndexCO;

    private static int flagBW;

    private static int zeroIndexCC;

    private static long keyLongCF;

    private static int flagAM;

    private static long keyLongH;

    private static long keyLongBM;

    private static long keyLongBA;

    private static int flagW;

    private static long keyLongAI;

    private static long keyLongCR;

    private static int flagAZ;

    private static int maskAG;

    private static long keyLongAS;

    private static int maskBH;

    private static long keyLongY;

    private static long keyLongBX;

    private static int maskAE;

    private static long keyLongBY;

    /**
     * firstMarker, secondMarker and thirdMarker are AuthProfile instances created once at class
     * initialization, and reset chooses among them from the parsed config values.
     */
    private static final FileStorage firstMarker;

    private static int sizeBC;

    private static long keyLongE;

    private static final FileStorage secondMarker;

    private static long keyLongBB;

    /**
     * Index 0 for callSite. It is set at its declaration, which runs, like keyLongD's, before the
     * static block further down.
     */
    private static int reversedZero = 0;

    private static long keyLongBV;

    private static int maskCM;

    private static long keyLongJ;

    private static long keyLongCL;

    private static int flagF;

    private static int maskCG;

    /**
     * Milliseconds that isActive blocks in strict or enabled mode; set to 5000.
     */
    private static long startupDelay;

    private static long keyLongX;

    private static long keyLongCN;

    /**
     * Base64 ciphertexts, one per string index 0 to 27, filled by decryptStrings and read by a
     * with the same index.
     */
    private static String[] encryptedStrings;

    private static int flagCA;

    private static int sizeDecryptedStrings;

    private static long keyLongBT;

    private static long keyLongCW;

    private static long keyLongAF;

    private static long keyLongM;

    private static int flagBK;

    private static int flagAT;

    private static int maskI;

    private static long keyLongK;

    private static int maskCH;

    private static int sizeAQ;

    private static int flagCK;

    private static long keyLongR;

    /**
     * enabledAA and enabledAB are the values isActive tests against zero for its two branches;
     * they are set to 0 and 1.
     */
    private static int enabledAA;

    private static int enabledAB;

    private static int zeroIndexCZ;

    private static long keyLongAR;

    private static final FileStorage thirdMarker;

    private static int minAP;

    private static long keyLongCE;

    private static int flagAH;

    private static int flagN;

    private static long keyLongU;

    private static int flagBZ;

    private static long keyLongD = Long.reverse(2194670076220251237L);

    private static long keyLongCI;

    /**
     * Assigned only inside decryptStrings, where it is XORed with a fixed mask to form that
     * method's DES key.
     */
    private static long cipherSeed;

    /**
     * Cache of decrypted texts with the same 28 slots. A slot stays null until a first successful
     * decryption stores its text.
     */
    private static String[] decryptedStrings;

    private static long keyLongCT;

    private static int maskBE;

    private static long keyLongBF;

    /**
     * Builds a MutableCallSite whose target is a static method of this class, found by a name
     * built from a byte array and a descriptor from StringDecryptorP, then adapted with asType to
     * the requested type. Any failure becomes a RuntimeException whose message includes the
     * requested name and type.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(AntibotBukkit.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecryptorP.decode("", (byte) 89, 66), AntibotBukkit.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            throw new RuntimeException(DescriptorDecoder.decipher("", (byte) 89, 68) + name + StringDecoder10.expand("", (byte) 89, 69) + type.toString(), e);
        }
    }

    // Each string index links its own call site once (cells 1..28); cell 0 holds the bootstrap handle.
    private static String callSite(int id) {
        Linkage linked = Linkage.cells.get(id + 1);
        // The first caller for an id links the site. If linking throws a LinkageError, that error
        // is stored, and every later call for the same id rethrows it instead of linking again.
        if (linked == null) {
            try {
                linked = Linkage.keep(id + 1, Linkage.site(Linkage.bootstrapHandle(), MethodHandles.lookup(), "", Linkage.stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(id + 1, null, error);
            }
        }
        try {
            // get rethrows a stored LinkageError. Otherwise the target's type is (int,
            // long)String, which site has already checked, so it matches the invokeExact calls
            // below.
            MethodHandle handle = ((CallSite) linked.get()).getTarget();
            // Each case passes its string index, which equals the case number, and a long key that
            // is either one field or the XOR of two fields. ANDing with -1 leaves an index
            // unchanged, so 8 & -1 is 8. An id of 28 or more already fails at cells.get with
            // IndexOutOfBoundsException.
            switch (id) {
                case 0:
                    return (String) handle.invokeExact(reversedZero, keyLongD ^ keyLongE);
                case 1:
                    return (String) handle.invokeExact(flagF, keyLongG ^ keyLongH);
                case 2:
                    return (String) handle.invokeExact(maskI, keyLongJ ^ keyLongK);
                case 3:
                    return (String) handle.invokeExact(flagL, keyLongM);
                case 4:
                    return (String) handle.invokeExact(flagN, keyLongO ^ keyLongP);
                case 5:
                    return (String) handle.invokeExact(flagQ, keyLongR);
                case 6:
                    return (String) handle.invokeExact(flagS, keyLongT ^ keyLongU);
                case 7:
                    return (String) handle.invokeExact(flagW, keyLongX ^ keyLongY);
                case 8:
                    return (String) handle.invokeExact(maskAD & maskAE, keyLongAF);
                case 9:
                    return (String) handle.invokeExact(maskAG & flagAH, keyLongAI);
                case 10:
                    return (String) handle.invokeExact(maskAK, keyLongAL);
                case 11:
                    return (String) handle.invokeExact(sizeAQ, keyLongAR ^ keyLongAS);
                case 12:
                    return (String) handle.invokeExact(flagAZ, keyLongBA ^ keyLongBB);
                case 13:
                    return (String) handle.invokeExact(maskBE, keyLongBF ^ keyLongBG);
                case 14:
                    return (String) handle.invokeExact(maskBH, keyLongBI ^ keyLongBJ);
                case 15:
                    return (String) handle.invokeExact(flagBK & flagBL, keyLongBM);
                case 16:
                    return (String) handle.invokeExact(sizeBR, keyLongBS ^ keyLongBT);
                case 17:
                    return (String) handle.invokeExact(flagBU, keyLongBV);
                case 18:
                    return (String) handle.invokeExact(flagBW, keyLongBX ^ keyLongBY);
                case 19:
                    return (String) handle.invokeExact(flagBZ & flagCA, keyLongCB);
                case 20:
                    return (String) handle.invokeExact(maskCD, keyLongCE ^ keyLongCF);
                case 21:
                    return (String) handle.invokeExact(maskCG & maskCH, keyLongCI);
                case 22:
                    return (String) handle.invokeExact(flagCJ & flagCK, keyLongCL);
                case 23:
                    return (String) handle.invokeExact(maskCM, keyLongCN);
                case 24:
                    return (String) handle.invokeExact(maskCP & maskCQ, keyLongCR);
                case 25:
                    return (String) handle.invokeExact(sizeCS, keyLongCT ^ keyLongCU);
                case 26:
                    return (String) handle.invokeExact(flagCV, keyLongCW);
                case 27:
                    return (String) handle.invokeExact(fallbackIntX, keyLongCY);
                default:
                    throw new IllegalArgumentException(String.valueOf(id));
            }
        } catch (Throwable e) {
            // Throwables, checked ones included, leave through pass unchanged rather than wrapped.
            throw Linkage.pass(e);
        }
    }

    /**
     * Each instance is an immutable cell holding either a linked value or the LinkageError raised
     * while linking it. cells holds 29 of them: slot 0 for the bootstrap handle and slots 1 to 28
     * for the string call sites.
     */
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(29);
        final Object value;
        final LinkageError error;
        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }
        static Linkage keep(int slot, Object value, LinkageError error) {
            // compareAndSet lets only the first writer fill a slot. A thread that loses the race
            // gets the winner's cell back, so concurrent callers all share one result.
            cells.compareAndSet(slot, null, new Linkage(value, error));
            return cells.get(slot);
        }
        Object get() {
            if (error != null) throw error;
            return value;
        }
        /**
         * Invokes the bootstrap with (lookup, name, type) and accepts only a CallSite whose target
         * type equals arguments[2], the requested type. Errors pass through, and any other
         * throwable is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle handle, Object... arguments) {
            try {
                Object result = handle.invokeWithArguments(arguments);
                if (!(result instanceof CallSite)) throw new ClassCastException();
                if (((CallSite) result).getTarget().type().equals(arguments[2])) return result;
                throw new WrongMethodTypeException();
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }
        /**
         * Requires a handle with at least two parameters and a Lookup first. Its result goes
         * through an identity handle for the class in arguments[2], which casts it to that class
         * or fails; failures that are not Errors are wrapped in BootstrapMethodError.
         */
        static Object constant(MethodHandle handle, Object... arguments) {
            try {
                if (handle.type().parameterCount() < 2 || handle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Object value = handle.invokeWithArguments(arguments);
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(value);
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }
        /**
         * A LinkageError cause is returned as it is. Otherwise the checks run in order, so the
         * last matching type chooses among IllegalAccessError, NoSuchMethodError and
         * NoSuchFieldError, with IncompatibleClassChangeError as the default. The new error's
         * cause is the original cause, or the exception itself when there is none.
         */
        static LinkageError failure(ReflectiveOperationException exception) {
            if (exception.getCause() instanceof LinkageError) return (LinkageError) exception.getCause();
            LinkageError result = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException) result = new IllegalAccessError(exception.getMessage());
            if (exception instanceof NoSuchMethodException) result = new NoSuchMethodError(exception.getMessage());
            if (exception instanceof NoSuchFieldException) result = new NoSuchFieldError(exception.getMessage());
            result.initCause(exception.getCause() == null ? exception : exception.getCause());
            return result;
        }
        /**
         * The cast to T is erased, so the throwable is thrown as it is and no throws clause is
         * required for checked types. The RuntimeException return type lets callers write throw
         * pass(e).
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
        /**
         * Looks up the bootstrap method with the type from bootstrapType once and caches the
         * handle in slot 0. Reflective failures are converted by failure and, like LinkageErrors,
         * cached, so every later call rethrows the same error.
         */
        static MethodHandle bootstrapHandle() {
            Linkage result = cells.get(0);
            if (result != null) return (MethodHandle) result.get();
            try {
                result = keep(0, MethodHandles.lookup().findStatic(AntibotBukkit.class, "", Linkage.bootstrapType()), null);
            } catch (ReflectiveOperationException exception) {
                result = keep(0, null, failure(exception));
            } catch (LinkageError exception) {
                result = keep(0, null, exception);
            }
            return (MethodHandle) result.get();
        }
        static MethodType bootstrapType() {
            Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
            // The type is (Lookup, String, MethodType)Object, the same shape as bootstrap.
            return MethodType.methodType(Object.class, parameters);
        }
        static MethodType stringSiteType() {
            Class<?>[] parameters = new Class<?>[]{int.class, long.class};
            // The type is (int, long)String, the shape each string site must have for the
            // invokeExact calls in callSite.
            return MethodType.methodType(String.class, parameters);
        }
    }

    /**
     * Derives an 8-byte DES key from cipherSeed XOR a fixed mask, initializes a cipher with an
     * all-zero IV, then fills encryptedStrings. That array must already exist, as the static block
     * allocates it just before calling this.
     */
    private static void decryptStrings() {
        try {
            cipherSeed = -6468978661544382856L;
            long xorKey = cipherSeed ^ 0xc64d7bae2d586765L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            // Key bytes are taken most significant first. Byte 0 is the top 8 bits, and byte x
            // comes from shifting left by x*8 and then unsigned right by 56, so x = 1 yields bits
            // 48 to 55.
            keyBytes[0] = (byte) (xorKey >>> 56);
            for (int x = 1; x < 8; ++x) {
                keyBytes[x] = (byte) (xorKey << (x * 8) >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int max = 1;
            // With max at 1, the body runs once, for i = 0, which fills slots 0 through 27.
            for (int i = 0; i < max; ++i) {
                switch (i) {
                    case 0:
                        encryptedStrings[0] = StringDecoderD2.restore("", (byte) 96, 70);
                        encryptedStrings[1] = StringDecoderE.expand("", (byte) 96, 69);
                        encryptedStrings[2] = DescriptorDecryptor.expand("", (byte) 96, 69);
                        encryptedStrings[3] = ErrorMessageDecoder.restore("", (byte) 96, 70);
                        encryptedStrings[4] = StringDecryptorP.decipher("", (byte) 96, 68);
                        encryptedStrings[5] = StringDecoderH.restore("", (byte) 96, 70);
                        encryptedStrings[6] = DescriptorDecoder.unpack("", (byte) 96, 65);
                        encryptedStrings[7] = StringDecoderD.decipher("", (byte) 96, 68);
                        encryptedStrings[8] = StringDecoderC.decipher("", (byte) 96, 68);
                        encryptedStrings[9] = StringDecoderA.decipher("", (byte) 96, 68);
                        encryptedStrings[10] = StringDecoderC3.expand("", (byte) 96, 69);
                        encryptedStrings[11] = ErrorMessageDecoder.decipher("", (byte) 96, 68);
                        encryptedStrings[12] = StringDecryptorF.resolve("", (byte) 96, 67);
                        encryptedStrings[13] = StringDecoderB.decipher("", (byte) 96, 68);
                        encryptedStrings[14] = StringDecoderK.expand("", (byte) 96, 69);
                        encryptedStrings[15] = StringDecoderQ.resolve("", (byte) 96, 67);
                        encryptedStrings[16] = StringTableA.restore("", (byte) 96, 70);
                        encryptedStrings[17] = StringDecoderQ.expand("", (byte) 96, 69);
                        encryptedStrings[18] = DescriptorDecryptor.unpack("", (byte) 96, 65);
                        encryptedStrings[19] = StringDecoderC2.decipher("", (byte) 96, 68);
                        encryptedStrings[20] = StringDecoderI.decipher("", (byte) 96, 68);
                        encryptedStrings[21] = StringTableA.unpack("", (byte) 96, 65);
                        encryptedStrings[22] = StringDecryptorB.restore("", (byte) 96, 70);
                        encryptedStrings[23] = StringDecoder9.restore("", (byte) 96, 70);
                        encryptedStrings[24] = StringDecoderC3.decode("", (byte) 96, 66);
                        encryptedStrings[25] = StringDecoderC2.resolve("", (byte) 96, 67);
                        encryptedStrings[26] = StringDecoderE.decipher("", (byte) 96, 68);
                        encryptedStrings[27] = StringDecoderE.unpack("", (byte) 96, 65);
                        break;
                    case 1:
                        encryptedStrings[0] = StringDecoderK.decipher("", (byte) 96, 68);
                        encryptedStrings[1] = StringDecoder9.decode("", (byte) 96, 66);
                        encryptedStrings[2] = StringDecoder10.decode("", (byte) 96, 66);
                        encryptedStrings[3] = StringDecoderH.resolve("", (byte) 96, 67);
                        encryptedStrings[4] = StringDecoderF.restore("", (byte) 96, 70);
                        encryptedStrings[5] = StringDecoderC.expand("", (byte) 96, 69);
                        encryptedStrings[6] = StringDecoderD.decipher("", (byte) 96, 68);
                        encryptedStrings[7] = ReflectionUtil.resolve("", (byte) 96, 67);
                        encryptedStrings[8] = ReflectionUtil.restore("", (byte) 96, 70);
                        encryptedStrings[9] = StringDecoderF.unpack("", (byte) 96, 65);
                        encryptedStrings[10] = StringDecoderI2.decipher("", (byte) 96, 68);
                        encryptedStrings[11] = StringDecoderC.restore("", (byte) 96, 70);
                        encryptedStrings[12] = StringDecoderG.expand("", (byte) 96, 69);
                        encryptedStrings[13] = StringDecoderI.restore("", (byte) 96, 70);
                        encryptedStrings[14] = StringDecoderC3.restore("", (byte) 96, 70);
                        encryptedStrings[15] = ReflectionUtil.unpack("", (byte) 96, 65);
                        encryptedStrings[16] = StringDecoderD.decipher("", (byte) 96, 68);
                        encryptedStrings[17] = StringDecryptorP.restore("", (byte) 96, 70);
                        encryptedStrings[18] = StringDecryptorP.decode("", (byte) 96, 66);
                        encryptedStrings[19] = StringDecoderF.decipher("", (byte) 96, 68);
                        encryptedStrings[20] = StringDecryptorB.unpack("", (byte) 96, 65);
                        encryptedStrings[21] = StringDecoderC.expand("", (byte) 96, 69);
                        encryptedStrings[22] = ErrorMessages.decode("", (byte) 96, 66);
                        encryptedStrings[23] = StringDecryptorB.resolve("", (byte) 96, 67);
                        encryptedStrings[24] = StringDecoder9.restore("", (byte) 96, 70);
                        encryptedStrings[25] = StringDecoderC2.decipher("", (byte) 96, 68);
                        encryptedStrings[26] = StringDecoderE.resolve("", (byte) 96, 67);
                        encryptedStrings[27] = StringDecoderC.decode("", (byte) 96, 66);
                        break;
                    case 2:
                        encryptedStrings[0] = StringDecoderA.resolve("", (byte) 96, 67);
                        break;
                    case 4:
                        encryptedStrings[0] = StringDecryptorF.expand("", (byte) 96, 69);
                        break;
                }
            }
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    // Resolved by name from the bootstrap; decrypts and caches the string at the given index.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException,
            InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The per-call key is XORed with 87 and with the same fixed mask used in decryptStrings,
        // and its bytes are then taken most significant first, as there.
        long xorKey = key ^ 87L ^ 0xc64d7bae2d586765L;
        // A slot is decrypted only while it is null; afterwards the cached text is returned
        // without using the cipher. An index outside 0 to 27 throws
        // ArrayIndexOutOfBoundsException.
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // If the cipher or key factory cannot be obtained, a RuntimeException with a fixed
                // message is thrown and the original exception is not attached.
                throw new RuntimeException(StringDecoder10.restore("", (byte) 48, 70));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (xorKey >>> 56);
            for (int x = 1; x < 8; ++x) {
                keyBytes[x] = (byte) (xorKey << (x * 8) >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The stored text is Base64-decoded, decrypted in full with doFinal and read as UTF-8.
            // Key and decryption failures propagate through the exceptions declared on the method.
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    /**
     * Uses the same erased-cast technique as Linkage.pass and serves isActive and decryptStrings.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    static {
        // Order matters here: every index and key is set before the arrays are allocated, the
        // arrays exist before decryptStrings runs, and decryptStrings finishes before the profiles
        // call callSite.
        keyLongE = Long.reverse(-1585267068834414592L);
        flagF = 1;
        keyLongG = Long.reverse(2194670076220251237L);
        keyLongH = Long.reverse(-1585267068834414592L);
        maskI = 2;
        keyLongJ = Long.reverse(2194670076220251237L);
        keyLongK = Long.reverse(-1585267068834414592L);
        flagL = 3;
        keyLongM = Long.reverse(-831748873372722075L);
        flagN = 4;
        keyLongO = Long.reverse(2194670076220251237L);
        keyLongP = Long.reverse(-1585267068834414592L);
        flagQ = 5;
        keyLongR = Long.reverse(-831748873372722075L);
        flagS = 6;
        keyLongT = Long.reverse(2194670076220251237L);
        keyLongU = Long.reverse(-1585267068834414592L);
        zeroV = 0;
        flagW = 7;
        keyLongX = Long.reverse(2194670076220251237L);
        keyLongY = Long.reverse(-1585267068834414592L);
        startupDelay = 5000L;
        enabledAA = 0;
        enabledAB = 1;
        zeroIndexAC = 0;
        maskAD = 8;
        maskAE = -1;
        keyLongAF = Long.reverse(-831748873372722075L);
        maskAG = 9;
        flagAH = -1;
        keyLongAI = Long.reverse(-831748873372722075L);
        flagAJ = -1;
        maskAK = 10;
        keyLongAL = Long.reverse(-831748873372722075L);
        flagAM = 1;
        zeroIndexAN = 0;
        indexOneSlot = 1;
        minAP = 4;
        sizeAQ = 11;
        keyLongAR = Long.reverse(2194670076220251237L);
        keyLongAS = Long.reverse(-1585267068834414592L);
        flagAT = 1;
        flagAU = 1;
        zeroIndexAV = 0;
        sizeAW = 2;
        zeroIndexAX = 0;
        indexAY = 1;
        flagAZ = 12;
        keyLongBA = Long.reverse(2194670076220251237L);
        keyLongBB = Long.reverse(-1585267068834414592L);
        sizeBC = 1;
        zeroIndexBD = 0;
        maskBE = 13;
        keyLongBF = Long.reverse(2194670076220251237L);
        keyLongBG = Long.reverse(-1585267068834414592L);
        maskBH = 14;
        keyLongBI = Long.reverse(2194670076220251237L);
        keyLongBJ = Long.reverse(-1585267068834414592L);
        flagBK = 15;
        flagBL = -1;
        keyLongBM = Long.reverse(-831748873372722075L);
        sleepMillisAfterSend = 10000L;
        enableFlagBO = 0;
        // Both arrays get 28 slots, one for each string index from 0 to 27 that callSite
        // dispatches.
        sizeDecryptedStrings = 28;
        sizeEncryptedStrings = 28;
        sizeBR = 16;
        keyLongBS = Long.reverse(2194670076220251237L);
        keyLongBT = Long.reverse(-1585267068834414592L);
        flagBU = 17;
        keyLongBV = Long.reverse(-831748873372722075L);
        flagBW = 18;
        keyLongBX = Long.reverse(2194670076220251237L);
        keyLongBY = Long.reverse(-1585267068834414592L);
        flagBZ = 19;
        flagCA = -1;
        keyLongCB = Long.reverse(-831748873372722075L);
        zeroIndexCC = 0;
        maskCD = 20;
        keyLongCE = Long.reverse(2194670076220251237L);
        keyLongCF = Long.reverse(-1585267068834414592L);
        maskCG = 21;
        maskCH = -1;
        keyLongCI = Long.reverse(-831748873372722075L);
        flagCJ = 22;
        flagCK = -1;
        keyLongCL = Long.reverse(-831748873372722075L);
        maskCM = 23;
        keyLongCN = Long.reverse(-831748873372722075L);
        zeroIndexCO = 0;
        maskCP = 24;
        maskCQ = -1;
        keyLongCR = Long.reverse(-831748873372722075L);
        sizeCS = 25;
        keyLongCT = Long.reverse(2194670076220251237L);
        keyLongCU = Long.reverse(-1585267068834414592L);
        flagCV = 26;
        keyLongCW = Long.reverse(-831748873372722075L);
        fallbackIntX = 27;
        keyLongCY = Long.reverse(-831748873372722075L);
        zeroIndexCZ = 0;
        decryptedStrings = new String[sizeDecryptedStrings];
        encryptedStrings = new String[sizeEncryptedStrings];
        // Must come after both arrays are allocated, because it writes into encryptedStrings.
        decryptStrings();
        // Each profile takes four strings by index (16 to 19 here, then 20 to 23 and 24 to 27
        // below) plus an EncodedText array of length 0, since the zeroIndex fields are 0.
        firstMarker = new AuthProfile(callSite(sizeBR), callSite(flagBU), callSite(flagBW), callSite(flagBZ), new EncodedText[zeroIndexCC]);
        secondMarker = new AuthProfile(callSite(maskCD), callSite(maskCG), callSite(flagCJ), callSite(maskCM), new EncodedText[zeroIndexCO]);
        thirdMarker = new AuthProfile(callSite(maskCP), callSite(sizeCS), callSite(flagCV), callSite(fallbackIntX), new EncodedText[zeroIndexCZ]);
    }
}
