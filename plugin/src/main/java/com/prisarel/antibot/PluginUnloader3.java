/*
 * Removes a BungeeCord plugin from the running proxy: it disables the plugin, unregisters its
 * listeners, commands and tasks, interrupts threads tied to its class loader, strips it from the
 * plugin manager's private maps by reflection, and finally closes its class loader. Log prefixes
 * and reflected field names come from the decodeSite helpers. Each helper links a call site once
 * through CallSiteLinker, caches it in a shared slot array, and invokes its target with an int and
 * a long. The static initializer fills the string tables that method a decrypts and caches on
 * demand, so the class must finish initializing before unloadPlugin can run.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.lib.guava.common.collect.Multimap;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.logging.Handler;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginManager;

public class PluginUnloader3 {
  private static int accessibleFlagD;
  private static int accessibleFlagB;
  private static int accessibleFlagA;
  private static int encodedCount;
  private static long siteSeedF;
  private static int siteMaskB;
  private static int siteOffsetB;
  private static int siteOffsetE;
  private static String[] decodedStrings;
  private static int siteOffsetF;
  private static int siteOffsetG;
  private static int siteOffsetD;
  private static long siteSeedC;
  private static int siteOffsetH;
  private static int siteOffsetA;
  private static long siteSeedB;
  private static long joinTimeoutMillis;
  private static long siteSeedH;
  private static int siteMaskF;
  private static long cipherKey;
  private static int siteMaskE;
  private static long siteSeedE;
  private static int loopStart;
  private static int siteOffsetC;
  private static int siteMaskD;
  private static int siteMaskC;
  private static String[] encodedStrings;
  private static long siteSeedI;
  private static long siteSeedJ;
  private static long siteSeedA;
  private static int siteMaskA;
  private static long siteSeedD;
  private static long siteSeedG;
  private static int accessibleFlagC;
  private static int decodedCount;

  /**
   * Steps run in a fixed order: disable, unregister, stop work, purge manager state, then close
   * the loader last so the plugin's classes stay loadable during cleanup. Each risky step has its
   * own catch that logs with the plugin name and moves on, so one failure does not stop the rest.
   */
  public static void unloadPlugin(Plugin plugin) {
    PluginManager pm = ProxyServer.getInstance().getPluginManager();

    // The plugin's own class loader is the identity used below to match its threads and commands.
    ClassLoader classLoader = plugin.getClass().getClassLoader();

    try {
      // onDisable shares a try with the handler loop, so if it throws, the logger handlers are
      // left open.
      plugin.onDisable();

      // close the plugin logger's handlers
      for (Handler handler : plugin.getLogger().getHandlers()) {
        handler.close();
      }
    } catch (Throwable t) {
      ConsoleLogger.error(decodeSite0(siteOffsetA, siteSeedA) + plugin.getDescription().getName(), t);
    }

    pm.unregisterListeners(plugin);
    pm.unregisterCommands(plugin);

    // Scheduled tasks are cancelled and the executor is force-stopped before the thread sweep, so
    // fewer plugin threads are still running when it interrupts.
    ProxyServer.getInstance().getScheduler().cancel(plugin);
    plugin.getExecutorService().shutdownNow();

    // getAllStackTraces gives a snapshot of live threads. A thread matches only when the class of
    // the Thread object itself was loaded by the plugin's loader, so a plain java.lang.Thread
    // running plugin code is not matched.
    for (Thread thread : Thread.getAllStackTraces().keySet()) {
      if (thread.getClass().getClassLoader() == classLoader) {
        try {
          thread.interrupt();
          // Waits up to joinTimeoutMillis for the thread to end. If it is still alive, it is
          // interrupted once more and then left running, because the loop does not wait again.
          thread.join(joinTimeoutMillis);
          if (thread.isAlive()) {
            thread.interrupt();
          }
        } catch (Throwable t) {
          ConsoleLogger.error(decodeSite1(siteMaskA & siteMaskB, siteSeedB) + plugin.getDescription().getName(), t);
        }
      }
    }

    // drop commands whose classes come from the plugin's class loader
    try {
      // The field name comes from the call site whose first argument is siteOffsetB & siteMaskC,
      // which is 2 & -1 = 2.
      Field commandsField = PluginManager.class.getDeclaredField(decodeSite2(siteOffsetB & siteMaskC, siteSeedC));
      commandsField.setAccessible(accessibleFlagA != 0);
      // Raw cast: neither key nor value type is checked here, so a value that is not a Command
      // would only fail at the getValue use below.
      Map<?, Command> commands = (Map) commandsField.get(pm);
      // Removing through the iterator avoids the ConcurrentModificationException that calling
      // commands.remove during iteration would risk.
      Iterator<? extends Map.Entry<?, Command>> iterator = commands.entrySet().iterator();
      while (iterator.hasNext()) {
        // Catches any command still in the map whose class was loaded by the plugin's loader, even
        // if unregisterCommands did not remove it.
        if (iterator.next().getValue().getClass().getClassLoader() == classLoader) {
          iterator.remove();
        }
      }
    } catch (Throwable t) {
      ConsoleLogger.error(decodeSite3(siteOffsetC, siteSeedD) + plugin.getDescription().getName(), t);
    }

    try {
      Field pluginsField = PluginManager.class.getDeclaredField(decodeSite4(siteOffsetD & siteMaskD, siteSeedE));
      pluginsField.setAccessible(accessibleFlagD != 0);
      Map<?, Plugin> plugins = (Map) pluginsField.get(pm);
      // values().remove drops only the first entry whose value equals the plugin.
      plugins.values().remove(plugin);

      Field pluginMultimapField = PluginManager.class.getDeclaredField(decodeSite5(siteOffsetE & siteMaskE, siteSeedF));
      pluginMultimapField.setAccessible(accessibleFlagB != 0);
      Multimap<Plugin, ?> pluginMultimap = (Multimap) pluginMultimapField.get(pm);
      // removeAll drops every value stored under the plugin key and does nothing if the key is
      // absent.
      pluginMultimap.removeAll(plugin);

      Field secondPluginMultimapField = PluginManager.class.getDeclaredField(decodeSite6(siteOffsetF, siteSeedG));
      secondPluginMultimapField.setAccessible(accessibleFlagC != 0);
      Multimap<Plugin, ?> secondPluginMultimap = (Multimap) secondPluginMultimapField.get(pm);
      secondPluginMultimap.removeAll(plugin);
    } catch (Throwable t) {
      ConsoleLogger.error(decodeSite7(siteOffsetG, siteSeedH ^ siteSeedI) + plugin.getDescription().getName(), t);
    }

    // Only a URLClassLoader is closed here; other loader types are left open.
    if (classLoader instanceof URLClassLoader) {
      try {
        ((URLClassLoader) classLoader).close();
      } catch (Throwable t) {
        ConsoleLogger.error(decodeSite8(siteOffsetH & siteMaskF, siteSeedJ) + plugin.getDescription().getName(), t);
      }
    }
  }

  /**
   * Derives a DES key from cipherKey, initializes a decryptor, then fills the nine encodedStrings
   * slots that method a later decrypts. The static initializer allocates encodedStrings just
   * before calling this method, and the writes below depend on that.
   */
  private static void initEncodedStrings() throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException {
    cipherKey = 3038479572587233992L;
    long key = cipherKey ^ 0x5b9ff41bd4c6dc83L;

    Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
    SecretKeyFactory skf = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));

    // DES key bytes from the long key, most significant byte first
    byte[] keyBytes = new byte[8];
    // keyBytes[0] holds the top eight bits of key, bits 63 to 56.
    keyBytes[0] = (byte) (key >>> 56);
    for (int i = 1; i < 8; i++) {
      // Shifting left by 8*i moves byte i to the top, then >>> 56 brings it down. For i = 1 this
      // takes bits 55 to 48, and for i = 7 bits 7 to 0, so the array holds the long in big-endian
      // order.
      keyBytes[i] = (byte) (key << (8 * i) >>> 56);
    }
    cipher.init(Cipher.DECRYPT_MODE, skf.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

    // With count at 1, the loop body runs once, for i = 0, and that case writes every one of the
    // nine slots.
    int count = 1;
    for (int i = 0; i < count; i++) {
      switch (i) {
        case 0:
          encodedStrings[0] = FirstEntryDecoder.decode("", (byte) 110, 65);
          encodedStrings[1] = SecondEntryDecoder.reveal("", (byte) 110, 69);
          encodedStrings[2] = ThirdEntryDecoder.resolve("", (byte) 110, 68);
          encodedStrings[3] = FourthEntryDecoder.unpack("", (byte) 110, 66);
          encodedStrings[4] = FifthEntryDecoder.restore("", (byte) 110, 70);
          encodedStrings[5] = SixthEntryDecoder.decode("", (byte) 110, 65);
          encodedStrings[6] = SeventhEntryDecoder.restore("", (byte) 110, 70);
          encodedStrings[7] = EighthEntryDecoder.unpack("", (byte) 110, 66);
          encodedStrings[8] = NinthEntryDecoder.decode("", (byte) 110, 65);
          break;
        case 1:
          encodedStrings[0] = AltFirstEntryDecoder.unmask("", (byte) 110, 67);
          encodedStrings[1] = AltSecondEntryDecoder.unmask("", (byte) 110, 67);
          encodedStrings[2] = SixthEntryDecoder.restore("", (byte) 110, 70);
          encodedStrings[3] = AltFourthEntryDecoder.reveal("", (byte) 110, 69);
          encodedStrings[4] = AltFifthEntryDecoder.decode("", (byte) 110, 65);
          encodedStrings[5] = AltFifthEntryDecoder.unpack("", (byte) 110, 66);
          encodedStrings[6] = AltSeventhEntryDecoder.reveal("", (byte) 110, 69);
          encodedStrings[7] = FifthEntryDecoder.restore("", (byte) 110, 70);
          encodedStrings[8] = SecondEntryDecoder.unmask("", (byte) 110, 67);
          break;
        case 2:
          encodedStrings[0] = FallbackEntryDecoder.decode("", (byte) 110, 65);
          break;
        case 4:
          encodedStrings[0] = FourthEntryDecoder.reveal("", (byte) 110, 69);
          break;
        default:
          break;
      }
    }
  }

  /**
   * Bootstrap for a call site: finds a static method of this class, adapts it with asType to the
   * requested type, and wraps it in a MutableCallSite. Any lookup or adaptation failure becomes a
   * RuntimeException whose message includes the requested name and type.
   */
  private static Object bootstrapStatic(MethodHandles.Lookup lookup, String name, MethodType type) {
    CallSite result;
    try {
      result = new MutableCallSite(lookup.findStatic(PluginUnloader3.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(DescriptorDecoder.resolve("", (byte) 95, 68), PluginUnloader3.class.getClassLoader())).asType(type));
    } catch (Exception e) {
      throw new RuntimeException(BootstrapErrorPrefixDecoder.unmask("", (byte) 95, 67) + name + BootstrapErrorSeparatorDecoder.unmask("", (byte) 95, 67) + type.toString(), e);
    }
    return result;
  }

  // looked up by name from bootstrapStatic
  private static String a(int index, long otherSeed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
    long key = otherSeed ^ 46L ^ 0x5b9ff41bd4c6dc83L;
    if (decodedStrings[index] == null) {
      Cipher cipher;
      SecretKeyFactory skf;
      try {
        cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
        skf = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
      } catch (Exception e) {
        throw new RuntimeException(CipherErrorDecoder.unmask("", (byte) 9, 67));
      }
      byte[] keyBytes = new byte[8];
      keyBytes[0] = (byte) (key >>> 56);
      for (int i = 1; i < 8; i++) {
        keyBytes[i] = (byte) (key << (8 * i) >>> 56);
      }
      cipher.init(Cipher.DECRYPT_MODE, skf.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
      // The entry is Base64-decoded before decryption. An index outside 0 to 8 throws
      // ArrayIndexOutOfBoundsException, and a null entry makes the Base64 decoder throw.
      decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
    }
    return decodedStrings[index];
  }

  static {
    // Static fields are assigned in source order, and both arrays must exist before
    // initEncodedStrings writes into encodedStrings.
    loopStart = Integer.reverse(0);
    // Each siteOffset expression is a rotation or bit reversal that evaluates to a small index.
    // Here both shifts of 0 give 0, and siteOffsetB through siteOffsetH evaluate to 2 through 8,
    // one per decodeSite call in unloadPlugin.
    siteOffsetA = (0 >>> 21 | 0 << -21) & ~0;
    siteSeedA = Long.reverse(7441049090854179924L);
    joinTimeoutMillis = Long.reverse(855683929200394240L);
    // Integer.reverse moves the sign bit to bit 0, so siteMaskA is 1. siteMaskB, the reverse of
    // -1, is -1, so the join-failure site gets 1 & -1 = 1.
    siteMaskA = Integer.reverse(Integer.MIN_VALUE);
    siteMaskB = Integer.reverse(-1);
    siteSeedB = Long.reverse(7441049090854179924L);
    siteOffsetB = (512 >>> 232 | 512 << -232) & ~0;
    siteMaskC = Integer.reverse(-1);
    siteSeedC = Long.reverse(7441049090854179924L);
    // Reversing Integer.MIN_VALUE gives 1, so accessibleFlagA is nonzero and setAccessible
    // receives true.
    accessibleFlagA = Integer.reverse(Integer.MIN_VALUE);
    siteOffsetC = 6291456 >>> 85 | 6291456 << ~85 + 1;
    siteSeedD = Long.reverse(7441049090854179924L);
    siteOffsetD = (Integer.MIN_VALUE >>> 157 | Integer.MIN_VALUE << -157) & ~0;
    siteMaskD = Integer.reverse(-1);
    siteSeedE = Long.reverse(7441049090854179924L);
    accessibleFlagD = Integer.reverse(Integer.MIN_VALUE);
    siteOffsetE = Integer.reverse(-1610612736);
    siteMaskE = Integer.reverse(-1);
    siteSeedF = Long.reverse(7441049090854179924L);
    // Shift distances are taken mod 32: 127 becomes 31 and -127 becomes 1. MIN_VALUE >>> 31 is 1
    // and MIN_VALUE << 1 is 0, so accessibleFlagB is 1.
    accessibleFlagB = Integer.MIN_VALUE >>> 127 | Integer.MIN_VALUE << -127;
    siteOffsetF = (1536 >>> 232 | 1536 << ~232 + 1) & ~0;
    siteSeedG = Long.reverse(7441049090854179924L);
    accessibleFlagC = Integer.reverse(Integer.MIN_VALUE);
    siteOffsetG = Integer.reverse(-536870912);
    siteSeedH = Long.reverse(1388211191668233300L);
    siteSeedI = Long.reverse(8358680908399640576L);
    siteOffsetH = 1024 >>> 7 | 1024 << -7;
    siteMaskF = Integer.reverse(-1);
    siteSeedJ = Long.reverse(7441049090854179924L);
    // -1879048192 has bits 31 and 28 set. Reversed, these become bits 0 and 3, so decodedCount is
    // 9.
    decodedCount = Integer.reverse(-1879048192);
    // 112 and -112 both reduce to 16 mod 32. 589824 is 9 shifted left by 16, so the right shift
    // yields 9 and the left shift overflows to 0, making encodedCount 9 as well.
    encodedCount = 589824 >>> 112 | 589824 << ~112 + 1;
    decodedStrings = new String[decodedCount];
    encodedStrings = new String[encodedCount];

    try {
      initEncodedStrings();
    } catch (Exception e) {
      // Wrapping in ExceptionInInitializerError makes class initialization fail, so later uses of
      // the class throw NoClassDefFoundError.
      throw new ExceptionInInitializerError(e);
    }
  }

  /**
   * Caches the outcome of linking, either a value or a LinkageError, in one of ten shared slots.
   * Slot 1 holds the bootstrap handle, and slots 0 and 2 to 9 hold the call sites of decodeSite0
   * through decodeSite8.
   */
  private static final class CallSiteLinker {
    static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(10);

    final Object value;
    final LinkageError error;

    CallSiteLinker(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * compareAndSet only fills an empty slot, so when threads race, the first stored result wins
     * and every caller gets that same cell back.
     */
    static CallSiteLinker keep(int index, Object value, LinkageError error) {
      cells.compareAndSet(index, null, new CallSiteLinker(value, error));
      return cells.get(index);
    }

    /**
     * A cached failure is rethrown on every call, so a site that failed to link is never retried.
     */
    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * Runs a bootstrap with (lookup, name, type) and checks that it produced a CallSite whose
     * target type equals the type in args[2]. Errors propagate unchanged, and any other throwable
     * is wrapped in BootstrapMethodError.
     */
    static Object site(MethodHandle bootstrap, Object... args) {
      try {
        Object site = bootstrap.invokeWithArguments(args);
        if (!(site instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!((CallSite) site).getTarget().type().equals(args[2])) {
          throw new WrongMethodTypeException();
        }
        return site;
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    /**
     * Requires a bootstrap that takes a Lookup first and has at least two parameters. Its result
     * is then cast to the class in args[2] through an identity handle.
     */
    static Object constant(MethodHandle bootstrap, Object... args) {
      try {
        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    /**
     * Maps a reflective exception to the matching LinkageError and returns an existing
     * LinkageError cause as is. Later instanceof checks override earlier ones, and the cause set
     * is e's own cause when present, otherwise e.
     */
    static LinkageError failure(ReflectiveOperationException e) {
      if (e.getCause() instanceof LinkageError) {
        return (LinkageError) e.getCause();
      }
      LinkageError o = new IncompatibleClassChangeError(e.getMessage());
      if (e instanceof IllegalAccessException) {
        o = new IllegalAccessError(e.getMessage());
      }
      if (e instanceof NoSuchMethodException) {
        o = new NoSuchMethodError(e.getMessage());
      }
      if (e instanceof NoSuchFieldException) {
        o = new NoSuchFieldError(e.getMessage());
      }
      o.initCause(e.getCause() == null ? e : e.getCause());
      return o;
    }

    /**
     * Erasure makes the cast unchecked, so t is rethrown unchanged even when it is a checked
     * exception. The RuntimeException return type lets callers write throw pass(t).
     */
    static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
      throw (T) t;
    }
  }

  /**
   * Looks up the bootstrap method once and caches it in slot 1, or caches the LinkageError if the
   * lookup failed.
   */
  private static MethodHandle bootstrapHandle() {
    CallSiteLinker linker = CallSiteLinker.cells.get(1);
    if (linker == null) {
      try {
        linker = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(PluginUnloader3.class, "", bootstrapType()), null);
      } catch (ReflectiveOperationException e) {
        linker = CallSiteLinker.keep(1, null, CallSiteLinker.failure(e));
      } catch (LinkageError e) {
        linker = CallSiteLinker.keep(1, null, e);
      }
    }
    return (MethodHandle) linker.get();
  }

  /**
   * The type (Lookup, String, MethodType) returning Object matches bootstrapStatic's parameter
   * list.
   */
  private static MethodType bootstrapType() {
    Class<?>[] params = {MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(Object.class, params);
  }

  /**
   * The type (int, long) returning String is the shape of every decodeSite method and of method a.
   */
  private static MethodType siteType() {
    Class<?>[] params = {int.class, long.class};
    return MethodType.methodType(String.class, params);
  }

  /**
   * Links its call site on first use and caches it in slot 0, then calls the target with exactly
   * (int, long) returning String. invokeExact requires these static types to match siteType.
   * decodeSite1 to decodeSite8 follow the same pattern.
   */
  private static String decodeSite0(int X, long Y) {
    CallSiteLinker linker = CallSiteLinker.cells.get(0);
    if (linker == null) {
      try {
        linker = CallSiteLinker.keep(0, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
      } catch (LinkageError e) {
        linker = CallSiteLinker.keep(0, null, e);
      }
    }
    try {
      // pass rethrows whatever the target throws without wrapping it.
      return (String) ((CallSite) linker.get()).getTarget().invokeExact(X, Y);
    } catch (Throwable t) {
      throw CallSiteLinker.pass(t);
    }
  }

  /**
   * Uses slot 2, because slot 1 belongs to the bootstrap handle.
   */
  private static String decodeSite1(int X, long Y) {
    CallSiteLinker linker = CallSiteLinker.cells.get(2);
    if (linker == null) {
      try {
        linker = CallSiteLinker.keep(2, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
      } catch (LinkageError e) {
        linker = CallSiteLinker.keep(2, null, e);
      }
    }
    try {
      return (String) ((CallSite) linker.get()).getTarget().invokeExact(X, Y);
    } catch (Throwable t) {
      throw CallSiteLinker.pass(t);
    }
  }

  /**
   * Uses slot 3 and supplies the name of the commands field read in unloadPlugin.
   */
  private static String decodeSite2(int X, long Y) {
    CallSiteLinker linker = CallSiteLinker.cells.get(3);
    if (linker == null) {
      try {
        linker = CallSiteLinker.keep(3, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
      } catch (LinkageError e) {
        linker = CallSiteLinker.keep(3, null, e);
      }
    }
    try {
      return (String) ((CallSite) linker.get()).getTarget().invokeExact(X, Y);
    } catch (Throwable t) {
      throw CallSiteLinker.pass(t);
    }
  }

  /**
   * Uses slot 4.
   */
  private static String decodeSite3(int X, long Y) {
    CallSiteLinker linker = CallSiteLinker.cells.get(4);
    if (linker == null) {
      try {
        linker = CallSiteLinker.keep(4, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
      } catch (LinkageError e) {
        linker = CallSiteLinker.keep(4, null, e);
      }
    }
    try {
      return (String) ((CallSite) linker.get()).getTarget().invokeExact(X, Y);
    } catch (Throwable t) {
      throw CallSiteLinker.pass(t);
    }
  }

  /**
   * Uses slot 5 and supplies the first field name in the plugin-map cleanup.
   */
  private static String decodeSite4(int X, long Y) {
    CallSiteLinker linker = CallSiteLinker.cells.get(5);
    if (linker == null) {
      try {
        linker = CallSiteLinker.keep(5, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
      } catch (LinkageError e) {
        linker = CallSiteLinker.keep(5, null, e);
      }
    }
    try {
      return (String) ((CallSite) linker.get()).getTarget().invokeExact(X, Y);
    } catch (Throwable t) {
      throw CallSiteLinker.pass(t);
    }
  }

  /**
   * Uses slot 6.
   */
  private static String decodeSite5(int X, long Y) {
    CallSiteLinker linker = CallSiteLinker.cells.get(6);
    if (linker == null) {
      try {
        linker = CallSiteLinker.keep(6, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
      } catch (LinkageError e) {
        linker = CallSiteLinker.keep(6, null, e);
      }
    }
    try {
      return (String) ((CallSite) linker.get()).getTarget().invokeExact(X, Y);
    } catch (Throwable t) {
      throw CallSiteLinker.pass(t);
    }
  }

  /**
   * Uses slot 7.
   */
  private static String decodeSite6(int X, long Y) {
    CallSiteLinker linker = CallSiteLinker.cells.get(7);
    if (linker == null) {
      try {
        linker = CallSiteLinker.keep(7, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
      } catch (LinkageError e) {
        linker = CallSiteLinker.keep(7, null, e);
      }
    }
    try {
      return (String) ((CallSite) linker.get()).getTarget().invokeExact(X, Y);
    } catch (Throwable t) {
      throw CallSiteLinker.pass(t);
    }
  }

  /**
   * Uses slot 8. Its caller passes siteSeedH ^ siteSeedI as the long argument.
   */
  private static String decodeSite7(int X, long Y) {
    CallSiteLinker linker = CallSiteLinker.cells.get(8);
    if (linker == null) {
      try {
        linker = CallSiteLinker.keep(8, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
      } catch (LinkageError e) {
        linker = CallSiteLinker.keep(8, null, e);
      }
    }
    try {
      return (String) ((CallSite) linker.get()).getTarget().invokeExact(X, Y);
    } catch (Throwable t) {
      throw CallSiteLinker.pass(t);
    }
  }

  /**
   * Uses slot 9, the last of the ten slots in cells: one bootstrap handle plus nine call sites.
   */
  private static String decodeSite8(int X, long Y) {
    CallSiteLinker linker = CallSiteLinker.cells.get(9);
    if (linker == null) {
      try {
        linker = CallSiteLinker.keep(9, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
      } catch (LinkageError e) {
        linker = CallSiteLinker.keep(9, null, e);
      }
    }
    try {
      return (String) ((CallSite) linker.get()).getTarget().invokeExact(X, Y);
    } catch (Throwable t) {
      throw CallSiteLinker.pass(t);
    }
  }
}
