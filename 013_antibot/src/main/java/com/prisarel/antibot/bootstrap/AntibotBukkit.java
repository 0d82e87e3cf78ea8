/*
 * Builds the anti-bot plugin on a Bukkit server. The constructor hands the loader and a decoded
 * string to AntiBotBootstrap and then creates the AntiBotPlugin. shutdown does four things in
 * order: it registers the player listener, rewrites one value in a YAML file two folders above the
 * data folder, schedules the plugin task and, when PROFILE_CHECK is on, picks provider keys by
 * server version and warns if they are not loaded. Log text, the file name, the YAML key and the
 * ConnectionProfile arguments are all produced at run time by the decodeSite methods. Each
 * decodeSite method links a CallSite once through the nested Linkage cache and then invokes it
 * with an int and a long to get a String. The remaining overrides expose the server port, a chat
 * serializer and a player's Netty channel through ChannelInjector2.
 */
package com.prisarel.antibot.bootstrap;

import com.prisarel.antibot.loader.platform.BukkitLoader;
import com.prisarel.antibot.AntiBotPlugin;
import com.prisarel.antibot.StringDecoderC;
import com.prisarel.antibot.BotVerifier;
import com.prisarel.antibot.ChannelInjector;
import com.prisarel.antibot.StringDecoderF;
import com.prisarel.antibot.DescriptorDecoder;
import com.prisarel.antibot.AntiBotBootstrap;
import com.prisarel.antibot.StringDecoderD;
import com.prisarel.antibot.Settings;
import com.prisarel.antibot.ConnectionGuard;
import com.prisarel.antibot.StringDecoderG;
import com.prisarel.antibot.ChannelInjector2;
import com.prisarel.antibot.StringDecoder10;
import com.prisarel.antibot.StringDecoderB;
import com.prisarel.antibot.DataPathProvider;
import com.prisarel.antibot.StringDecoderE;
import com.prisarel.antibot.PlayerEventListener;
import com.prisarel.antibot.StringDecoderE2;
import com.prisarel.antibot.StringDecryptorH;
import com.prisarel.antibot.StringDecoderB2;
import com.prisarel.antibot.StringDecoder11;
import com.prisarel.antibot.StringDecoderC2;
import com.prisarel.antibot.StringDecoderEleven;
import com.prisarel.antibot.ConnectionProfile;
import com.prisarel.antibot.StringDecoderA2;
import com.prisarel.antibot.PlayerConnection;
import com.prisarel.antibot.EventType;
import com.prisarel.antibot.Logger2;
import com.prisarel.antibot.StringDecoderI;
import com.prisarel.antibot.ChatSerializer;
import com.prisarel.antibot.StringCipher2;
import com.prisarel.antibot.StringDecoderA3;
import com.prisarel.antibot.CipherErrors;
import com.prisarel.antibot.StringDecoderF2;
import com.prisarel.antibot.StringDecoderF3;
import com.prisarel.antibot.ServerCompat;
import com.prisarel.antibot.PacketEncoder;
import com.prisarel.antibot.StringDecoderA4;
import com.prisarel.antibot.StringDecoderB4;
import com.prisarel.antibot.StringDecoderH2;
import com.prisarel.antibot.ObfuscatedString;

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
 * Bukkit implementation of the platform bootstrap. All of its state is static and is set by the
 * static block. Class initialization finishes that block before any constructor runs, so the super
 * call below can already decode a string.
 */
public class AntibotBukkit extends AntiBotBootstrap implements PlatformBootstrap {

  public AntibotBukkit(BukkitLoader loader) {
    // The string decoded through cell 21's call site becomes the second argument to
    // AntiBotBootstrap. setPlugin runs only after super returns, so the AntiBotPlugin is created
    // with a bootstrap whose base part is already initialized.
    super(loader, decodeSite20(cacheSlot, encodedStrings ^ cipherSeed2));
    setPlugin(new AntiBotPlugin(this));
  }

  @Override
  public void shutdown() {
    // The stored plugin must be the AntiBotPlugin set in the constructor. Otherwise this cast
    // throws before anything is registered.
    AntiBotPlugin plugin = (AntiBotPlugin) getPlugin();
    // queueChain is 0, because rotating 0 by any amount stays 0. The listener is therefore
    // registered with an empty EventType array.
    registerEvents(new PlayerEventListener(plugin, this), new EventType[queueChain]);

    {
      // The file is looked up two directories above the data folder. For a data folder a/b/c it
      // would sit in a. Its name comes from decodeSite12.
      File file = new File(getDataFolder().getParentFile().getParentFile(), decodeSite12(counterN, partCount ^ indexP));
      // A missing file is not created; only an existing file is loaded, changed and written back.
      if (file.exists()) {
        YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
        // keyTau is -1, since every bit is set and a rotation leaves it unchanged. That int is
        // stored under the key decoded by decodeSite13 and replaces any value already there.
        config.set(decodeSite13(flagQ, maskR ^ flagS), keyTau);
        try {
          // A failed save is only logged with a decoded message and the exception, so shutdown
          // still goes on to the scheduler step.
          config.save(file);
        } catch (IOException e) {
          Logger2.error(decodeSite14(maskU, blockValueV ^ keyOmega), e);
        }
      }
    }

    // arrayLenX is Integer.reverse(0x80000000), which is 1, so true is passed as the first
    // argument. plugin.getTask() is read when the scheduled lambda runs, not at scheduling time.
    getScheduler().schedule(arrayLenX != 0, () -> plugin.getTask().execute());

    // When PROFILE_CHECK is off, the whole version and provider check is skipped, including the
    // final ConnectionGuard.refresh.
    if (Settings.PROFILE_CHECK.isEnabled()) {
      DataPathProvider[] networkProfileKeys;
      int[] version = BotVerifier.parseVersion();
      // A null result means the version could not be parsed. A warning is logged and the code
      // falls back to the same one-key set used for newer versions.
      if (version == null) {
        Logger2.warn(decodeSite16(joinAllowedFlag, joinBlockedFlag));
        // flagAl is 1 and addressLimit is 0, so this is a one-element array holding fallbackSpec.
        DataPathProvider[] fallbackKeys = new DataPathProvider[flagAl];
        fallbackKeys[addressLimit] = fallbackSpec;
        networkProfileKeys = fallbackKeys;
      } else {
        // flagY is 0 and limitZ is 1, so major is element 0 and minor is element 1. parseVersion
        // must return at least two elements, or this indexing throws.
        int major = version[flagY];
        int minor = version[limitZ];
        // countAa is Integer.reverse(1 << 29), which is 4. For a major below 4 or a negative
        // minor, the raw version text is logged and the keys stay null, so the registry check
        // below is skipped.
        if (major < countAa || minor < 0) {
          Logger2.warn(decodeSite15(indexAb, attemptCount) + BotVerifier.getVersion());
          networkProfileKeys = null;
        } else if (minor >= partsExpected) {
          DataPathProvider[] newerKeys = new DataPathProvider[indexOne];
          newerKeys[indexAf] = fallbackSpec;
          networkProfileKeys = newerKeys;
        } else {
          // maskG is 2, cutoffTimeHigh is 0 and cutoffTimeLow is 1, so the array is [primarySpec,
          // secondarySpec].
          DataPathProvider[] olderKeys = new DataPathProvider[maskG];
          olderKeys[cutoffTimeHigh] = primarySpec;
          olderKeys[cutoffTimeLow] = secondarySpec;
          networkProfileKeys = olderKeys;
        }
      }
      // The warning and the pause happen only when there is a key set and the provider registry
      // reports it as not loaded.
      if (networkProfileKeys != null
          && !getProviderRegistry().isLoaded(networkProfileKeys)) {
        // Each key contributes its buildAltName result. The names are joined with the separator
        // decoded from cell 18 to form the middle of the warning.
        String nicks = Arrays.stream(networkProfileKeys)
            .map(DataPathProvider::buildAltName)
            .collect(Collectors.joining(decodeSite17(flagAn & cacheSize, argCount)));
        Logger2.warn(decodeSite18(divisorThreshold & divisorAr, digitsDecimal) + nicks
            + decodeSite19(divisorAt & arrayLengthAu, writeOffset));
        try {
          // Blocks the calling thread for indexAw milliseconds. An interrupt becomes a
          // RuntimeException, which also skips the refresh below.
          Thread.sleep(indexAw);
        } catch (InterruptedException e) {
          throw new RuntimeException(e);
        }
      }
      // hashIndex is 0, so refresh is passed false. It runs for every version branch, whether or
      // not a warning was printed.
      ConnectionGuard.refresh(plugin, hashIndex != 0);
    }
  }

  @Override
  protected void touch() {
    // On Folia or in offline mode, the mode is switched before the base class runs, so super.touch
    // sees the changed mode.
    if (ServerCompat.isFolia() || ServerCompat.isOfflineMode()) {
      // denyFlag is Integer.reverse(0), which is 0.
      applyMode(denyFlag);
    }
    super.touch();
  }

  @Override
  public int getPort2() {
    // Reads the port from the server on each call; nothing is cached in this class.
    return getServer().getPort();
  }

  @Override
  public PacketEncoder getSettings2() {
    // Every call returns a new ChatSerializer instance.
    return new ChatSerializer();
  }

  @Override
  public Channel createChannel(PlayerConnection connection) {
    // Works only when the plugin's injector is a ChannelInjector2 and the connection's player is a
    // Bukkit Player. Otherwise one of the casts throws ClassCastException.
    return ((ChannelInjector2) ((AntiBotPlugin) getPlugin()).getChannelInjector())
        .getChannel((Player) connection.getPlayer());
  }

  @Override
  @Nullable
  public ChannelInjector getProfile() {
    // Every call builds a new injector bound to the current AntiBotPlugin. This implementation
    // returns that injector rather than null.
    ChannelInjector2 injector = new ChannelInjector2((AntiBotPlugin) getPlugin());
    // install runs before the injector is returned, so callers receive it already installed.
    injector.install();
    return injector;
  }

  /**
   * Keeps, per numbered cell, either a linked value or the LinkageError its linking produced. Only
   * the first stored outcome is kept, and a failure is thrown again identically on later calls.
   */
  private static final class Linkage {

    /**
     * There are 23 cells. Cell 0 is for decodeSite0, cell 1 for the bootstrap handle, and cells 2
     * to 22 for decodeSite1 to decodeSite21.
     */
    private static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(23);
    private final Object value;
    private final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static Linkage keep(int cell, Object value, LinkageError error) {
      // compareAndSet from null lets only the first writer store its Linkage. A thread that loses
      // a race gets the winner's Linkage back from the get, so all callers share one outcome even
      // if several linked at the same time.
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }

    Object get() {
      // A stored error is thrown on every call, so a cell that failed to link never retries.
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * Invokes the bootstrap with (lookup, name, type). The result is accepted only if it is a
     * CallSite whose target type equals arguments[2], which must therefore be the expected
     * MethodType. Errors propagate unchanged. Any other throwable is wrapped in
     * BootstrapMethodError, which is a LinkageError, so callers can store it with keep.
     */
    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        Object made = bootstrap.invokeWithArguments(arguments);
        if (!(made instanceof CallSite)) {
          throw new ClassCastException();
        }
        // A mismatch throws WrongMethodTypeException, which the catch below wraps. Without this
        // check, a wrongly typed target would only fail later inside invokeExact.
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

    /**
     * Requires a bootstrap with at least two parameters and Lookup first. It invokes the
     * bootstrap, then passes the result through an identity handle typed to the class in
     * arguments[2], which casts the value to that class. Failures are wrapped the same way as in
     * site.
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
     * Turns a reflective failure into a LinkageError. A LinkageError cause is returned as is.
     * Otherwise IllegalAccessException becomes IllegalAccessError, NoSuchMethodException becomes
     * NoSuchMethodError, NoSuchFieldException becomes NoSuchFieldError, and anything else becomes
     * IncompatibleClassChangeError.
     */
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
      // The new error's cause is the original cause when there is one, otherwise the exception
      // itself, so the failed lookup's trace stays attached.
      error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
      return error;
    }

    /**
     * Generic erasure removes the cast at run time, so a checked throwable leaves without being
     * declared. The RuntimeException return type only lets callers write throw pass(t); the method
     * never returns normally.
     */
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      throw (T) thrown;
    }
  }

  /**
   * Numeric constants read by the instance methods and the static block. Each is assigned in the
   * static block, except cipherKeyLong, which initStrings sets. Every int here is a bit reversal
   * or rotation of a literal, and every long other than cipherKeyLong is a Long.reverse of one.
   */
  private static int slotsBl;
  private static int joinRetryCount;
  private static long encodedStrings;
  private static int blockBitsV;
  private static int slotCe;
  private static int divisorThreshold;
  private static long arrayLengthBk;
  private static long seedCf;
  /**
   * Decrypted strings by index, filled lazily by a. It is allocated with indexAy entries, which is
   * 22.
   */
  private static String[] decodedCache;
  private static long attemptCount;
  private static int arrayLengthAu;
  private static long partCount;
  private static long hostLimit;
  private static int blockFlagT;
  private static int countAa;
  private static int slotsBg;
  private static long keyH;
  private static int hashIndex;
  private static int indexBi;
  private static int slotCc;
  private static long flagS;
  private static int indexAy;
  private static long indexAw;
  private static long slotsBf;
  private static int maskU;
  private static long seedCg;
  private static long timeoutWindowBs;
  private static int secondFlag;
  private static int counterN;
  private static int maskG;
  private static int slotCh;
  private static int encryptedSize;
  private static int pingCountLimit;
  private static long stringCacheSize;
  private static int slotsBq;
  private static int flagAn;
  private static long sizeBc;
  private static int joinChain;
  private static long blockValueV;
  private static int slotsBm;
  private static long blockBitsN;
  private static int slotsBd;
  private static int cutoffTimeLow;
  private static int cacheSlot;
  private static int limitZ;
  private static int partsExpected;
  private static int stringTableSize;
  private static int flagQ;
  private static int indexOne;
  private static int sizeBo;
  private static long digitsDecimal;
  private static long joinBlockedFlag;
  private static int addressLimit;
  private static int flagAl;
  private static long keyOmega;
  private static int keyTau;
  private static long ratioBe;
  private static int cutoffTimeHigh;
  private static long seedBp;
  private static long seedCd;
  private static long seedCb;
  private static long blockOffsetA;
  private static int blockLimitB;
  private static int divisorAr;
  private static int flagY;
  private static long indexLimit;
  private static int indexAb;
  private static int cacheSize;
  private static long argCount;
  private static long cipherSeed2;
  private static long maskR;
  private static int keyKappa;
  private static int arrayLenX;
  private static int divisorAt;
  /**
   * Base64 ciphertexts by index, filled by initStrings. Its length is pingCountLimit, also 22, so
   * the two arrays line up index for index.
   */
  private static String[] encodedStrings3;
  private static long indexI;
  private static int denyFlag;
  private static long nameFlag;
  private static long writeOffset;
  private static long encryptedCount;
  private static long indexP;
  private static int indexAf;
  private static long cipherKeyLong;
  private static int queueChain;
  private static long keyJ;
  private static int blockBitsB;
  private static int joinAllowedFlag;
  
  static {
    // The order is fixed. The numeric fields are set first, then both arrays are allocated,
    // initStrings fills encodedStrings3, and only then are the three profiles built through
    // decodeSite0 to decodeSite11.
    AntibotBukkit.encodedStrings = Long.reverse(8113222664268385372L);
    AntibotBukkit.cipherSeed2 = Long.reverse(3746994889972252672L);
    // Integer.reverse mirrors the bit order: reverse(0) is 0 and reverse(0x80000000) is 1. That is
    // how denyFlag, keyKappa, flagY and cutoffTimeHigh become 0, while secondFlag, joinChain,
    // arrayLenX, limitZ and partsExpected become 1.
    AntibotBukkit.denyFlag = Integer.reverse(0);
    AntibotBukkit.secondFlag = Integer.reverse(0x80000000);
    AntibotBukkit.keyH = Long.reverse(8113222664268385372L);
    AntibotBukkit.indexI = Long.reverse(3746994889972252672L);
    AntibotBukkit.keyJ = Long.reverse(1281274093986906112L);
    AntibotBukkit.keyKappa = Integer.reverse(0);
    AntibotBukkit.joinChain = Integer.reverse(0x80000000);
    AntibotBukkit.queueChain = 0 >>> 217 | 0 << -217;
    // x >>> n | x << -n rotates x right by n mod 32, because int shifts use only the low five bits
    // of the count. Here 206 mod 32 is 14, and 32768 >>> 14 is 2, while the left part shifts by 18
    // and overflows to 0. So counterN is 2.
    AntibotBukkit.counterN = 32768 >>> 206 | 32768 << -206;
    AntibotBukkit.partCount = Long.reverse(8113222664268385372L);
    AntibotBukkit.indexP = Long.reverse(3746994889972252672L);
    AntibotBukkit.flagQ = -1073741824 >>> 190 | (-1073741824) << -190;
    AntibotBukkit.maskR = Long.reverse(8113222664268385372L);
    AntibotBukkit.flagS = Long.reverse(3746994889972252672L);
    // Rotating -1 by any amount gives -1, so keyTau is -1.
    AntibotBukkit.keyTau = -1 >>> 174 | (-1) << -174;
    AntibotBukkit.maskU = 67108864 >>> 120 | 67108864 << -120;
    AntibotBukkit.blockValueV = Long.reverse(8113222664268385372L);
    AntibotBukkit.keyOmega = Long.reverse(3746994889972252672L);
    AntibotBukkit.arrayLenX = Integer.reverse(0x80000000);
    AntibotBukkit.flagY = Integer.reverse(0);
    AntibotBukkit.limitZ = Integer.reverse(0x80000000);
    AntibotBukkit.countAa = Integer.reverse(536870912);
    AntibotBukkit.indexAb = Integer.reverse(-1610612736);
    AntibotBukkit.attemptCount = Long.reverse(4942688526599556188L);
    AntibotBukkit.partsExpected = Integer.reverse(0x80000000);
    AntibotBukkit.indexOne = 8192 >>> 141 | 8192 << -141;
    AntibotBukkit.indexAf = 0 >>> 117 | 0 << -117;
    AntibotBukkit.maskG = 1048576 >>> 51 | 1048576 << -51;
    AntibotBukkit.cutoffTimeHigh = Integer.reverse(0);
    AntibotBukkit.cutoffTimeLow = 268435456 >>> 60 | 268435456 << -60;
    AntibotBukkit.joinAllowedFlag = 24576 >>> 236 | 24576 << -236;
    AntibotBukkit.joinBlockedFlag = Long.reverse(4942688526599556188L);
    AntibotBukkit.flagAl = Integer.reverse(0x80000000);
    AntibotBukkit.addressLimit = 0 >>> 46 | 0 << -46;
    AntibotBukkit.flagAn = Integer.reverse(-536870912);
    AntibotBukkit.cacheSize = Integer.reverse(-1);
    AntibotBukkit.argCount = Long.reverse(4942688526599556188L);
    AntibotBukkit.divisorThreshold = Integer.reverse(268435456);
    AntibotBukkit.divisorAr = -1 >>> 223 | (-1) << -223;
    AntibotBukkit.digitsDecimal = Long.reverse(4942688526599556188L);
    AntibotBukkit.divisorAt = Integer.reverse(-1879048192);
    AntibotBukkit.arrayLengthAu = -1 >>> 41 | (-1) << -41;
    AntibotBukkit.writeOffset = Long.reverse(4942688526599556188L);
    AntibotBukkit.indexAw = Long.reverse(640637046993453056L);
    AntibotBukkit.hashIndex = 0 >>> 89 | 0 << -89;
    AntibotBukkit.indexAy = 184549376 >>> 119 | 184549376 << -119;
    AntibotBukkit.pingCountLimit = -1073741822 >>> 61 | (-1073741822) << -61;
    AntibotBukkit.joinRetryCount = 10 >>> 224 | 10 << -224;
    AntibotBukkit.blockOffsetA = Long.reverse(8113222664268385372L);
    AntibotBukkit.sizeBc = Long.reverse(3746994889972252672L);
    AntibotBukkit.slotsBd = Integer.reverse(-805306368);
    AntibotBukkit.ratioBe = Long.reverse(8113222664268385372L);
    AntibotBukkit.slotsBf = Long.reverse(3746994889972252672L);
    AntibotBukkit.slotsBg = 49152 >>> 140 | 49152 << -140;
    AntibotBukkit.hostLimit = Long.reverse(4942688526599556188L);
    AntibotBukkit.indexBi = 54525952 >>> 214 | 54525952 << -214;
    AntibotBukkit.blockLimitB = -1 >>> 105 | (-1) << -105;
    AntibotBukkit.arrayLengthBk = Long.reverse(4942688526599556188L);
    AntibotBukkit.slotsBl = Integer.reverse(0);
    AntibotBukkit.slotsBm = Integer.reverse(1879048192);
    AntibotBukkit.blockBitsN = Long.reverse(4942688526599556188L);
    AntibotBukkit.sizeBo = Integer.reverse(-268435456);
    AntibotBukkit.seedBp = Long.reverse(4942688526599556188L);
    AntibotBukkit.slotsBq = Integer.reverse(134217728);
    AntibotBukkit.nameFlag = Long.reverse(8113222664268385372L);
    AntibotBukkit.timeoutWindowBs = Long.reverse(3746994889972252672L);
    AntibotBukkit.blockFlagT = Integer.reverse(-2013265920);
    AntibotBukkit.indexLimit = Long.reverse(4942688526599556188L);
    AntibotBukkit.blockBitsV = 0 >>> 219 | 0 << -219;
    AntibotBukkit.blockBitsB = Integer.reverse(1207959552);
    AntibotBukkit.stringCacheSize = Long.reverse(8113222664268385372L);
    AntibotBukkit.encryptedCount = Long.reverse(3746994889972252672L);
    AntibotBukkit.stringTableSize = 2432 >>> 135 | 2432 << -135;
    AntibotBukkit.encryptedSize = -1 >>> 42 | (-1) << -42;
    AntibotBukkit.seedCb = Long.reverse(4942688526599556188L);
    AntibotBukkit.slotCc = Integer.reverse(671088640);
    AntibotBukkit.seedCd = Long.reverse(4942688526599556188L);
    AntibotBukkit.slotCe = Integer.reverse(-1476395008);
    AntibotBukkit.seedCf = Long.reverse(8113222664268385372L);
    AntibotBukkit.seedCg = Long.reverse(3746994889972252672L);
    AntibotBukkit.slotCh = Integer.reverse(0);
    AntibotBukkit.cacheSlot = 0 >>> 103 | 0 << -103;
    // indexAy works out to 22. 184549376 >>> 23 is 22, and the left part shifts by 9 and overflows
    // to 0. pingCountLimit also works out to 22: the right part gives 6 and the left part gives
    // 16.
    AntibotBukkit.decodedCache = new String[AntibotBukkit.indexAy];
    AntibotBukkit.encodedStrings3 = new String[AntibotBukkit.pingCountLimit];
    // Must run after the arrays are allocated, because it writes into encodedStrings3. Any failure
    // is rethrown unchecked, so the class fails to initialize.
    initStrings();

    secondarySpec = new ConnectionProfile(decodeSite0(joinRetryCount, (blockOffsetA ^ sizeBc)), decodeSite1(slotsBd, (ratioBe ^ slotsBf)), decodeSite2(slotsBg, hostLimit), decodeSite3((indexBi & blockLimitB), arrayLengthBk), new ObfuscatedString[slotsBl]);

    primarySpec = new ConnectionProfile(decodeSite4(slotsBm, blockBitsN), decodeSite5(sizeBo, seedBp), decodeSite6(slotsBq, (nameFlag ^ timeoutWindowBs)), decodeSite7(blockFlagT, indexLimit), new ObfuscatedString[blockBitsV]);

    fallbackSpec = new ConnectionProfile(decodeSite8(blockBitsB, (stringCacheSize ^ encryptedCount)), decodeSite9((stringTableSize & encryptedSize), seedCb), decodeSite10(slotCc, seedCd), decodeSite11(slotCe, (seedCf ^ seedCg)), new ObfuscatedString[slotCh]);
  }
  /**
   * Provider keys chosen in shutdown. Either fallbackSpec is used alone, or primarySpec and
   * secondarySpec are used together when the minor version is 0.
   */
  private static final DataPathProvider secondarySpec;
  private static final DataPathProvider primarySpec;
  private static final DataPathProvider fallbackSpec;
  
  // Decrypts the string at the given index once and caches it; looked up by name from the call site bootstrap.
  private static String a(int i, long j) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
    // The key comes from the caller's long mixed with two constants. decodedCache is checked by i
    // alone, so j matters only on the first call for each index. Later calls return the cached
    // text whatever j is.
    long l1 = (j ^ 44) ^ 0xd4620e489399427aL;
    if (AntibotBukkit.decodedCache[i] == null) {
      byte[] arrayOfByte;
      Cipher localCipher;
      SecretKeyFactory localSecretKeyFactory;
      try {
        // The cipher and key factory are looked up by name. Any failure of either lookup becomes a
        // RuntimeException with a decoded message, not one of the declared checked exceptions.
        localCipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
        localSecretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
      } catch (Exception localException) {
        throw new RuntimeException(StringCipher2.C("", (byte) 80, 67));
      }
      
      (arrayOfByte = new byte[8])[0] = ((byte) (int) (l1 >>> 56));
      
      // Splits l1 into eight bytes, most significant first. Byte 0 is bits 63 to 56, and byte i1
      // is l1 shifted left by 8*i1 and then right by 56, so byte 1 is bits 55 to 48.
      for (int i1 = 1; i1 < 8; i1++) {
        arrayOfByte[i1] = ((byte) (int) (l1 << i1 * 8 >>> 56));
      }
      // Decryption uses a DES key built from those eight bytes and an IV of eight zero bytes, so a
      // given j always produces the same key.
      localCipher.init(Cipher.DECRYPT_MODE, localSecretKeyFactory.generateSecret(new DESKeySpec(arrayOfByte)), new IvParameterSpec(new byte[8]));
      
      // The slot's Base64 text is decoded and decrypted, and the UTF-8 result is stored before
      // returning, so later calls skip the cipher. i must be below 22, the length of both arrays,
      // or the array access throws.
      AntibotBukkit.decodedCache[i] = new String(localCipher.doFinal(Base64.getDecoder().decode(AntibotBukkit.encodedStrings3[i])), StandardCharsets.UTF_8);
    }
    return AntibotBukkit.decodedCache[i];
  }
  
  private static void initStrings() {
    try {
      // The seed is fixed here and mixed with the same constant that a uses, so the key bytes
      // below are derived exactly as a derives them from its j.
      AntibotBukkit.cipherKeyLong = 4193338203063707918L;
      long l1 = AntibotBukkit.cipherKeyLong ^ 0xd4620e489399427aL;
      byte[] arrayOfByte;
      // Any exception in this method, including a failed cipher or key factory lookup, reaches the
      // catch at the end and is rethrown unchanged.
      Cipher localCipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
      
      SecretKeyFactory localSecretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
      
      (arrayOfByte = new byte[8])[0] = ((byte) (int) (l1 >>> 56));
      
      // Same byte split as in a: byte 0 holds the top eight bits of l1 and each later byte the
      // next eight.
      for (int i = 1; i < 8; i++) {
        arrayOfByte[i] = ((byte) (int) (l1 << i * 8 >>> 56));
      }
      localCipher.init(Cipher.DECRYPT_MODE, localSecretKeyFactory.generateSecret(new DESKeySpec(arrayOfByte)), new IvParameterSpec(new byte[8]));
      
      // The loop body runs once, with k = 0, so the case 0 assignments fill slots 0 to 21, which
      // is every entry of encodedStrings3.
      for (int k = 0; k < 1; k++) {
        switch (k) {
          case 0: 
            AntibotBukkit.encodedStrings3[0] = StringDecoderB.F("", (byte) 122, 70);
            AntibotBukkit.encodedStrings3[1] = StringDecoderF2.D("", (byte) 122, 68);
            AntibotBukkit.encodedStrings3[2] = StringDecoderC2.A("", (byte) 122, 65);
            AntibotBukkit.encodedStrings3[3] = CipherErrors.C("", (byte) 122, 67);
            AntibotBukkit.encodedStrings3[4] = StringCipher2.E("", (byte) 122, 69);
            AntibotBukkit.encodedStrings3[5] = StringDecoderG.F("", (byte) 122, 70);
            AntibotBukkit.encodedStrings3[6] = StringDecoderB2.C("", (byte) 122, 67);
            AntibotBukkit.encodedStrings3[7] = StringDecoderF3.E("", (byte) 122, 69);
            AntibotBukkit.encodedStrings3[8] = StringDecoderA2.B("", (byte) 122, 66);
            AntibotBukkit.encodedStrings3[9] = StringDecoderE.A("", (byte) 122, 65);
            AntibotBukkit.encodedStrings3[10] = CipherErrors.D("", (byte) 122, 68);
            AntibotBukkit.encodedStrings3[11] = StringDecoder10.C("", (byte) 122, 67);
            AntibotBukkit.encodedStrings3[12] = StringDecoder11.D("", (byte) 122, 68);
            AntibotBukkit.encodedStrings3[13] = StringDecoderB.A("", (byte) 122, 65);
            AntibotBukkit.encodedStrings3[14] = StringDecoderA3.C("", (byte) 122, 67);
            AntibotBukkit.encodedStrings3[15] = StringDecoder10.D("", (byte) 122, 68);
            AntibotBukkit.encodedStrings3[16] = StringDecoderF.C("", (byte) 122, 67);
            AntibotBukkit.encodedStrings3[17] = StringDecoderC2.C("", (byte) 122, 67);
            AntibotBukkit.encodedStrings3[18] = StringDecoderD.C("", (byte) 122, 67);
            AntibotBukkit.encodedStrings3[19] = StringDecoderH2.C("", (byte) 122, 67);
            AntibotBukkit.encodedStrings3[20] = DescriptorDecoder.C("", (byte) 122, 67);
            AntibotBukkit.encodedStrings3[21] = StringDecoderB4.B("", (byte) 122, 66);
            break;
          case 1: 
            AntibotBukkit.encodedStrings3[0] = StringDecoderA4.F("", (byte) 122, 70);
            AntibotBukkit.encodedStrings3[1] = StringDecoderF3.A("", (byte) 122, 65);
            AntibotBukkit.encodedStrings3[2] = StringDecoderB.F("", (byte) 122, 70);
            AntibotBukkit.encodedStrings3[3] = StringDecoderC.F("", (byte) 122, 70);
            AntibotBukkit.encodedStrings3[4] = StringDecoder11.E("", (byte) 122, 69);
            AntibotBukkit.encodedStrings3[5] = StringDecoderB2.E("", (byte) 122, 69);
            AntibotBukkit.encodedStrings3[6] = StringDecoderF.C("", (byte) 122, 67);
            AntibotBukkit.encodedStrings3[7] = StringDecoderF.C("", (byte) 122, 67);
            AntibotBukkit.encodedStrings3[8] = StringDecoderB4.C("", (byte) 122, 67);
            AntibotBukkit.encodedStrings3[9] = StringDecoderB.B("", (byte) 122, 66);
            AntibotBukkit.encodedStrings3[10] = StringDecoderE2.F("", (byte) 122, 70);
            AntibotBukkit.encodedStrings3[11] = StringDecoderB.B("", (byte) 122, 66);
            AntibotBukkit.encodedStrings3[12] = StringDecryptorH.B("", (byte) 122, 66);
            AntibotBukkit.encodedStrings3[13] = StringDecoderI.C("", (byte) 122, 67);
            AntibotBukkit.encodedStrings3[14] = StringDecoderA3.C("", (byte) 122, 67);
            AntibotBukkit.encodedStrings3[15] = StringDecoderF.B("", (byte) 122, 66);
            AntibotBukkit.encodedStrings3[16] = StringDecoder11.F("", (byte) 122, 70);
            AntibotBukkit.encodedStrings3[17] = StringDecoder10.D("", (byte) 122, 68);
            AntibotBukkit.encodedStrings3[18] = StringDecoderEleven.C("", (byte) 122, 67);
            AntibotBukkit.encodedStrings3[19] = StringDecoderG.F("", (byte) 122, 70);
            AntibotBukkit.encodedStrings3[20] = StringCipher2.D("", (byte) 122, 68);
            AntibotBukkit.encodedStrings3[21] = StringDecoderA4.B("", (byte) 122, 66);
            break;
          case 2: 
            AntibotBukkit.encodedStrings3[0] = StringDecoderC2.A("", (byte) 122, 65);
            break;
          case 4: 
            AntibotBukkit.encodedStrings3[0] = StringDecoderB.D("", (byte) 122, 68);
            break;
          default: 
            break;
        }
      }
    } catch (Throwable localThrowable) {
      // rethrow passes checked throwables through undeclared. Thrown from the static block, this
      // stops class initialization.
      throw rethrow(localThrowable);
    }
  }

  @Override
  public boolean isOnline() {
    try {
      // joinChain is 1, so on a server that is neither Folia nor in offline mode this returns true
      // immediately, without logging or sleeping.
      if (!ServerCompat.isFolia() && !ServerCompat.isOfflineMode()) {
        return joinChain != 0;
      }
      // Otherwise it logs a decoded message, blocks for keyJ milliseconds and returns false, since
      // keyKappa is 0.
      Logger2.info(decodeSite21(secondFlag, (keyH ^ indexI)));
      Thread.sleep(keyJ);
      return keyKappa != 0;
    } catch (Throwable localThrowable) {
      // An InterruptedException from the sleep leaves through rethrow, even though isOnline
      // declares no checked exceptions.
      throw rethrow(localThrowable);
    }
  }

  // Links an invokedynamic call site to the string decoding method.
  private static Object bootstrap2(MethodHandles.Lookup paramLookup, String paramString, MethodType paramMethodType) {
    try {
      // Finds a static method of this class by a name built from bytes. Its descriptor string
      // comes from StringDecoderEleven and is resolved with this class's loader.
      MethodHandle localMethodHandle = paramLookup.findStatic(AntibotBukkit.class, new String(new byte[] {97}, StandardCharsets.UTF_8), 
        MethodType.fromMethodDescriptorString(StringDecoderEleven.E("", (byte) 56, 69), AntibotBukkit.class.getClassLoader()));
      
      // asType adapts the found handle to the type the call site asked for. Because the site is a
      // MutableCallSite, its target can be replaced after linking.
      return new MutableCallSite(localMethodHandle.asType(paramMethodType));
    } catch (Exception localException) {
      // Any lookup or adaptation failure is rethrown as a RuntimeException whose message includes
      // the requested name and type.
      throw new RuntimeException(StringDecoder10.A("", (byte) 56, 65) + paramString + StringDecoder11.C("", (byte) 56, 67) + paramMethodType.toString(), localException);
    }
  }
  
  private static <T extends Throwable> RuntimeException rethrow(Throwable paramThrowable) throws T {
    // Same unchecked pass-through as Linkage.pass: erasure drops the cast, so checked throwables
    // leave undeclared, and the method never returns.
    throw (T) paramThrowable;
  }
  
  /**
   * On first use, asks the shared bootstrap handle for a CallSite of type decodeType and stores
   * either the site or the LinkageError in cell 0. It then calls the site's target. Supplies the
   * first argument of secondarySpec.
   */
  private static String decodeSite0(int arg0, long arg1) {
    Linkage linkage = Linkage.cells.get(0);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
      } catch (LinkageError t) {
        linkage = Linkage.keep(0, null, t);
      }
    }
    
    try {
      // invokeExact needs the static call types to match decodeType exactly, an int and a long in
      // and a String out. site has already checked that the target has that type.
      return ((String) ((CallSite) linkage.get()).getTarget().invokeExact(arg0, arg1));
    } catch (Throwable t) {
      // Anything the target throws, checked or not, leaves unchanged through pass.
      throw Linkage.pass(t);
    }
  }

  /**
   * Caches in cell 1 the bootstrap MethodHandle shared by every decodeSite method. A reflective
   * failure is converted by failure and stored, so every later link attempt gets the same error.
   */
  private static MethodHandle bootstrapHandle() {
    Linkage linkage = Linkage.cells.get(1);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(AntibotBukkit.class, "", bootstrapType()), null);
      } catch (ReflectiveOperationException t) {
        linkage = Linkage.keep(1, null, Linkage.failure(t));
      } catch (LinkageError t) {
        linkage = Linkage.keep(1, null, t);
      }
    }
    
    return ((MethodHandle) linkage.get());
  }

  private static MethodType bootstrapType() {
    Class<?>[] types = { MethodHandles.Lookup.class, String.class, MethodType.class };
    // Builds (Lookup, String, MethodType) returning Object, the same parameter list bootstrap2
    // has.
    return MethodType.methodType(Object.class, types);
  }

  private static MethodType decodeType() {
    Class<?>[] types = { int.class, long.class };
    // Builds (int, long) returning String, the type every decodeSite method passes to site and
    // invokes with.
    return MethodType.methodType(String.class, types);
  }

  /**
   * Same linking pattern through cell 2. Supplies the second argument of secondarySpec.
   */
  private static String decodeSite1(int arg0, long arg1) {
    Linkage linkage = Linkage.cells.get(2);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
      } catch (LinkageError t) {
        linkage = Linkage.keep(2, null, t);
      }
    }
    
    try {
      return ((String) ((CallSite) linkage.get()).getTarget().invokeExact(arg0, arg1));
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  /**
   * Same linking pattern through cell 3. Supplies the third argument of secondarySpec.
   */
  private static String decodeSite2(int arg0, long arg1) {
    Linkage linkage = Linkage.cells.get(3);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
      } catch (LinkageError t) {
        linkage = Linkage.keep(3, null, t);
      }
    }
    
    try {
      return ((String) ((CallSite) linkage.get()).getTarget().invokeExact(arg0, arg1));
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  /**
   * Same linking pattern through cell 4. Supplies the fourth argument of secondarySpec.
   */
  private static String decodeSite3(int arg0, long arg1) {
    Linkage linkage = Linkage.cells.get(4);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
      } catch (LinkageError t) {
        linkage = Linkage.keep(4, null, t);
      }
    }
    
    try {
      return ((String) ((CallSite) linkage.get()).getTarget().invokeExact(arg0, arg1));
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  /**
   * Same linking pattern through cell 5. Supplies the first argument of primarySpec.
   */
  private static String decodeSite4(int arg0, long arg1) {
    Linkage linkage = Linkage.cells.get(5);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
      } catch (LinkageError t) {
        linkage = Linkage.keep(5, null, t);
      }
    }
    
    try {
      return ((String) ((CallSite) linkage.get()).getTarget().invokeExact(arg0, arg1));
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  /**
   * Same linking pattern through cell 6. Supplies the second argument of primarySpec.
   */
  private static String decodeSite5(int arg0, long arg1) {
    Linkage linkage = Linkage.cells.get(6);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
      } catch (LinkageError t) {
        linkage = Linkage.keep(6, null, t);
      }
    }
    
    try {
      return ((String) ((CallSite) linkage.get()).getTarget().invokeExact(arg0, arg1));
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  /**
   * Same linking pattern through cell 7. Supplies the third argument of primarySpec.
   */
  private static String decodeSite6(int arg0, long arg1) {
    Linkage linkage = Linkage.cells.get(7);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
      } catch (LinkageError t) {
        linkage = Linkage.keep(7, null, t);
      }
    }
    
    try {
      return ((String) ((CallSite) linkage.get()).getTarget().invokeExact(arg0, arg1));
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  /**
   * Same linking pattern through cell 8. Supplies the fourth argument of primarySpec.
   */
  private static String decodeSite7(int arg0, long arg1) {
    Linkage linkage = Linkage.cells.get(8);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
      } catch (LinkageError t) {
        linkage = Linkage.keep(8, null, t);
      }
    }
    
    try {
      return ((String) ((CallSite) linkage.get()).getTarget().invokeExact(arg0, arg1));
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  /**
   * Same linking pattern through cell 9. Supplies the first argument of fallbackSpec.
   */
  private static String decodeSite8(int arg0, long arg1) {
    Linkage linkage = Linkage.cells.get(9);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
      } catch (LinkageError t) {
        linkage = Linkage.keep(9, null, t);
      }
    }
    
    try {
      return ((String) ((CallSite) linkage.get()).getTarget().invokeExact(arg0, arg1));
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  /**
   * Same linking pattern through cell 10. Supplies the second argument of fallbackSpec.
   */
  private static String decodeSite9(int arg0, long arg1) {
    Linkage linkage = Linkage.cells.get(10);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(10, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
      } catch (LinkageError t) {
        linkage = Linkage.keep(10, null, t);
      }
    }
    
    try {
      return ((String) ((CallSite) linkage.get()).getTarget().invokeExact(arg0, arg1));
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  /**
   * Same linking pattern through cell 11. Supplies the third argument of fallbackSpec.
   */
  private static String decodeSite10(int arg0, long arg1) {
    Linkage linkage = Linkage.cells.get(11);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(11, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
      } catch (LinkageError t) {
        linkage = Linkage.keep(11, null, t);
      }
    }
    
    try {
      return ((String) ((CallSite) linkage.get()).getTarget().invokeExact(arg0, arg1));
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  /**
   * Same linking pattern through cell 12. Supplies the fourth argument of fallbackSpec.
   */
  private static String decodeSite11(int arg0, long arg1) {
    Linkage linkage = Linkage.cells.get(12);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(12, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
      } catch (LinkageError t) {
        linkage = Linkage.keep(12, null, t);
      }
    }
    
    try {
      return ((String) ((CallSite) linkage.get()).getTarget().invokeExact(arg0, arg1));
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  /**
   * Same linking pattern through cell 13. Supplies the name of the YAML file rewritten in
   * shutdown.
   */
  private static String decodeSite12(int arg0, long arg1) {
    Linkage linkage = Linkage.cells.get(13);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(13, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
      } catch (LinkageError t) {
        linkage = Linkage.keep(13, null, t);
      }
    }
    
    try {
      return ((String) ((CallSite) linkage.get()).getTarget().invokeExact(arg0, arg1));
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  /**
   * Same linking pattern through cell 14. Supplies the key under which shutdown stores keyTau.
   */
  private static String decodeSite13(int arg0, long arg1) {
    Linkage linkage = Linkage.cells.get(14);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(14, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
      } catch (LinkageError t) {
        linkage = Linkage.keep(14, null, t);
      }
    }
    
    try {
      return ((String) ((CallSite) linkage.get()).getTarget().invokeExact(arg0, arg1));
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  /**
   * Same linking pattern through cell 15. Supplies the message logged when saving the YAML file
   * fails.
   */
  private static String decodeSite14(int arg0, long arg1) {
    Linkage linkage = Linkage.cells.get(15);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(15, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
      } catch (LinkageError t) {
        linkage = Linkage.keep(15, null, t);
      }
    }
    
    try {
      return ((String) ((CallSite) linkage.get()).getTarget().invokeExact(arg0, arg1));
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  /**
   * Same linking pattern through cell 16. Supplies the warning prefix printed before the raw
   * version for a too-low major or a negative minor.
   */
  private static String decodeSite15(int arg0, long arg1) {
    Linkage linkage = Linkage.cells.get(16);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(16, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
      } catch (LinkageError t) {
        linkage = Linkage.keep(16, null, t);
      }
    }
    
    try {
      return ((String) ((CallSite) linkage.get()).getTarget().invokeExact(arg0, arg1));
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  /**
   * Same linking pattern through cell 17. Supplies the warning logged when the server version
   * cannot be parsed.
   */
  private static String decodeSite16(int arg0, long arg1) {
    Linkage linkage = Linkage.cells.get(17);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(17, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
      } catch (LinkageError t) {
        linkage = Linkage.keep(17, null, t);
      }
    }
    
    try {
      return ((String) ((CallSite) linkage.get()).getTarget().invokeExact(arg0, arg1));
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  /**
   * Same linking pattern through cell 18. Supplies the separator placed between provider names in
   * the warning.
   */
  private static String decodeSite17(int arg0, long arg1) {
    Linkage linkage = Linkage.cells.get(18);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(18, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
      } catch (LinkageError t) {
        linkage = Linkage.keep(18, null, t);
      }
    }
    
    try {
      return ((String) ((CallSite) linkage.get()).getTarget().invokeExact(arg0, arg1));
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  /**
   * Same linking pattern through cell 19. Supplies the text placed before the joined provider
   * names.
   */
  private static String decodeSite18(int arg0, long arg1) {
    Linkage linkage = Linkage.cells.get(19);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(19, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
      } catch (LinkageError t) {
        linkage = Linkage.keep(19, null, t);
      }
    }
    
    try {
      return ((String) ((CallSite) linkage.get()).getTarget().invokeExact(arg0, arg1));
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  /**
   * Same linking pattern through cell 20. Supplies the text placed after the joined provider
   * names.
   */
  private static String decodeSite19(int arg0, long arg1) {
    Linkage linkage = Linkage.cells.get(20);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(20, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
      } catch (LinkageError t) {
        linkage = Linkage.keep(20, null, t);
      }
    }
    
    try {
      return ((String) ((CallSite) linkage.get()).getTarget().invokeExact(arg0, arg1));
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  /**
   * Same linking pattern through cell 21. Supplies the string the constructor passes to
   * AntiBotBootstrap.
   */
  private static String decodeSite20(int arg0, long arg1) {
    Linkage linkage = Linkage.cells.get(21);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(21, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
      } catch (LinkageError t) {
        linkage = Linkage.keep(21, null, t);
      }
    }
    
    try {
      return ((String) ((CallSite) linkage.get()).getTarget().invokeExact(arg0, arg1));
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  /**
   * Same linking pattern through cell 22, the last of the 23 cells. Supplies the message isOnline
   * logs before sleeping.
   */
  private static String decodeSite21(int arg0, long arg1) {
    Linkage linkage = Linkage.cells.get(22);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(22, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
      } catch (LinkageError t) {
        linkage = Linkage.keep(22, null, t);
      }
    }
    
    try {
      return ((String) ((CallSite) linkage.get()).getTarget().invokeExact(arg0, arg1));
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }
}
