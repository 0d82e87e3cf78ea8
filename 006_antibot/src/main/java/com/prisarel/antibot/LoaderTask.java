package com.prisarel.antibot;

import com.prisarel.antibot.loader.platform.VelocityLoader;
import com.velocitypowered.api.scheduler.ScheduledTask;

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
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.Consumer;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Generated;

public class LoaderTask implements ActionSource {

  static Set<Thread> activeThreads = ConcurrentHashMap.newKeySet();

  private static long keyA = Long.reverse(3206181203069161592L);
  private static long keyB = Long.reverse(3206181203069161592L);
  private static long keyC = Long.reverse(-7782220156096217088L);
  private static long keyD = Long.reverse(-7782220156096217088L);
  private static long keyE = Long.reverse(-5152499705330478984L);
  private static int startedIndex = Integer.reverse(1073741824);
  private static int stopFlag = Integer.reverse(1 << 31);
  private static int delayedIndex = 512 >>> 105 | 512 << -105;
  private static int encryptedSize = (1536 >>> 9 | 1536 << -9) & ~0;
  private static int scheduledIndex = Integer.reverse(0);
  private static int decryptedSize = Integer.reverse(-1073741824);
  private static int scheduledFlag = Integer.reverse(1 << 31);

  private static String[] decryptedStrings;
  private static String[] encryptedStrings;
  private static long keySeed;

  static {
    LoaderTask.decryptedStrings = new String[LoaderTask.decryptedSize];
    LoaderTask.encryptedStrings = new String[LoaderTask.encryptedSize];
    LoaderTask.initStrings();
  }

  private ScheduledTask task;
  private boolean ready;

  private final Runnable action;

  @Override
  public boolean isReady() {
    return ready;
  }

  public LoaderTask scheduleRepeating(VelocityLoader plugin, long delay, long period, TimeUnit unit) {
    if (task != null) throw new IllegalStateException(decryptSiteA(LoaderTask.startedIndex, LoaderTask.keyB ^ LoaderTask.keyD));
    task = plugin.getServer().getScheduler().buildTask(plugin, action).delay(delay, unit).repeat(period, unit).schedule();
    return this;
  }

  @Generated
  LoaderTask(Runnable action) {
    this.action = action;
  }

  @Override
  public boolean isActive() {
    return (LoaderTask.scheduledFlag != 0);
  }

  @Override
  public <T> T getValue() {
    return (T) task;
  }

  public LoaderTask schedule2(VelocityLoader plugin) {
    if (task != null) throw new IllegalStateException(decryptSiteB(LoaderTask.scheduledIndex, LoaderTask.keyA ^ LoaderTask.keyC));
    task = plugin.getServer().getScheduler().buildTask(plugin, action).schedule();
    return this;
  }

  private static void initStrings()
  {
    try {
      LoaderTask.keySeed = 2164857531781185076L;
      long key = LoaderTask.keySeed ^ 0x72e38a504b703f47L;
      Cipher cipher = Cipher.getInstance(new String(new byte[]{29 + 39, 56 + 13, 5 + 78, 45 + 2, 29 + 38, 31 + 35, 18 + 49, 43 + 4, 10 + 70, 75, 34 + 33, 24 + 59, 49 + 4, 80, 25 + 72, 92 + 8, 21 + 79, 83 + 22, 98 + 12, 43 + 60}, StandardCharsets.UTF_8));
      SecretKeyFactory skf = SecretKeyFactory.getInstance(new String(new byte[]{3 + 65, 47 + 22, 83}, StandardCharsets.UTF_8));
      byte[] keyVal = new byte[8];
      keyVal[0] = (byte) (key >>> 56);
      for (int i = 1; i < 8; i++) keyVal[i] = (byte) (key << (i * 8) >>> 56);
      cipher.init(Cipher.DECRYPT_MODE, skf.generateSecret(new DESKeySpec(keyVal)), new IvParameterSpec(new byte[8]));
      int n = 0;
      // Runs once, so only the first case is taken.
      while (n++ < 1)
      {
        switch (n - 1)
        {
          case 0:
            LoaderTask.encryptedStrings[0] = MessageStringsTable.decrypt("\u00f0\u00fc\u00ea\u00e8\u00f7\u0106\u00f7\u0107\u00e7\u0109\u00fd\u00ef\u010e\u0110\u00ff\u0117\u00f5\u00ec\u0125\u0116\u00e2\u0105\u0126\u0109\u0109\u0108\u0128\u00f8\u0122\u00e6\u010b\u00fd", (byte)13, 65);
            LoaderTask.encryptedStrings[1] = MessageStringsStore.decrypt("\u00f0\u00fc\u00ea\u00e8\u00f7\u0106\u00f7\u0107\u00e7\u0109\u00fd\u00ef\u010e\u0110\u00ff\u0117\u00f5\u00ec\u0125\u0116\u00e2\u0105\u0126\u0109\u0109\u0108\u0128\u00f8\u0122\u00e6\u010b\u00fd", (byte)13, 66);
            LoaderTask.encryptedStrings[2] = MessageStringsHolder.decrypt("\u0433\u043f\u042d\u042b\u043a\u0449\u043a\u044a\u042a\u044c\u0440\u0432\u0451\u0453\u0442\u045a\u0438\u042f\u0468\u0459\u0425\u0448\u0469\u044c\u044c\u044b\u046b\u043b\u0465\u0429\u044e\u0440", (byte)13, 68);
            break;
          case 1:
            LoaderTask.encryptedStrings[0] = CipherStringsBank.decrypt("\u00f0\u00fc\u00ea\u00e8\u00f7\u0106\u00f7\u0107\u00e7\u0109\u00fd\u00ef\u010e\u0110\u00ff\u0117\u00f5\u00ec\u0125\u0116\u00e2\u0103\u0117\u0129\u0109\u00e4\u0101\u00f9\u00e8\u012a\u0131\u00e9", (byte)13, 65);
            LoaderTask.encryptedStrings[1] = MessageStringsPool.decrypt("\u0520\u052c\u051a\u0518\u0527\u0536\u0527\u0537\u0517\u0539\u052d\u051f\u053e\u0540\u052f\u0547\u0525\u051c\u0555\u0546\u0512\u0532\u0543\u050f\u0534\u055a\u052f\u0516\u0558\u0556\u054a\u052d\u051d\u0537\u055a\u0558\u052e\u053f\u0569\u0554\u0544\u0567\u0556\u0531", (byte)13, 70);
            LoaderTask.encryptedStrings[2] = CipherStringsVault.decrypt("\u0433\u043f\u042d\u042b\u043a\u0449\u043a\u044a\u042a\u044c\u0440\u0432\u0451\u0453\u0442\u045a\u0438\u042f\u0468\u0459\u0425\u0447\u0424\u0438\u046d\u043d\u0437\u0469\u0472\u043b\u043e\u046f\u0449\u0473\u0475\u0437\u0441\u0474\u045c\u0468\u044d\u0450\u046d\u0444", (byte)13, 68);
            break;
          case 2:
            LoaderTask.encryptedStrings[0] = MessageStringsStore.decode("\u0413\u041f\u0434\u0422\u0448\u042a\u0454\u042c\u0413\u045e\u041c\u043b\u0413\u0451\u0442\u042f\u0451\u0440\u0467\u0461\u0455\u0439\u045c\u0424\u0468\u0468\u0447\u044f\u046b\u0470\u0461\u0431", (byte)13, 68);
            break;
          case 4:
            LoaderTask.encryptedStrings[0] = CipherStringsBox.decrypt("\u0431\u0414\u0424\u042f\u0437\u0426\u0451\u041a\u045b\u045d\u0460\u044f\u045f\u0439\u0440\u0421\u045b\u0461\u0435\u0444\u046a\u0435\u045e\u046c\u0444\u046a\u0442\u0440\u0467\u0473\u0448\u0441", (byte)13, 67);
            break;
        }
      }
    }
    catch (Throwable e)
    {
      throw LoaderTask.sneakyThrow(e);
    }
  }

  public LoaderTask scheduleDelayed(VelocityLoader plugin, long delay, TimeUnit unit) {
    if (task != null) throw new IllegalStateException(decryptSiteC(LoaderTask.delayedIndex, LoaderTask.keyE));
    task = plugin.getServer().getScheduler().buildTask(plugin, action).delay(delay, unit).schedule();
    return this;
  }

  LoaderTask(Consumer<ActionSource> action) {
    this.action = () -> {
      try {
        activeThreads.add(Thread.currentThread());
        action.accept(this);
      } finally {
        activeThreads.remove(Thread.currentThread());
      }
    };
  }

  // Call-site bootstrap; bootstrapHandle() looks it up by name.
  private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) { try { return new MutableCallSite(lookup.findStatic(LoaderTask.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(CipherStringsVault.decode("\u012d\u014f\u0151\u0131\u0155\u0174\u016c\u0182\u016e\u013d\u017b\u0171\u017f\u0179\u0142\u0167\u0189\u0188\u0180\u0186\u0180\u0155", (byte)67, 66), LoaderTask.class.getClassLoader())).asType(type)); } catch (Exception e) { throw new RuntimeException(MessageDecoder.decrypt("\u04e1\u04ee\u04ed\u04b0\u04f0\u04ec\u04e7\u04f0\u04fb\u04ea\u04b7\u04ea\u04f8\u04ff\u04f5\u04ef\u04fd\u0503\u04bf\u0855\u083b\u0849\u0858\u084a\u085a\u0854\u084d\u0851\u04d4", (byte)67, 67) + name + CipherStringsShelf.decrypt("\u013f", (byte)67, 66) + type.toString(), e); } }


  @Override
  public void reset()
  {
    ready = (LoaderTask.stopFlag != 0);
    if (task != null) task.cancel();
  }

  // Decrypts the string at the given index once and caches it; resolved by name from c().
  private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
    long l = seed ^ 0x29L ^ 0x72e38a504b703f47L;
    if (LoaderTask.decryptedStrings[index] == null)
    {
      Cipher cipher;
      SecretKeyFactory keyFactory;
      try
      {
        cipher = Cipher.getInstance(new String(new byte[]{68, 6 + 63, 9 + 74, 12 + 35, 59 + 8, 66, 48 + 19, 32 + 15, 66 + 14, 21 + 54, 27 + 40, 32 + 51, 49 + 4, 40 + 40, 72 + 25, 68 + 32, 28 + 72, 20 + 85, 22 + 88, 86 + 17}, StandardCharsets.UTF_8));
        keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, 63 + 6, 2 + 81}, StandardCharsets.UTF_8));
      }
      catch (Exception e)
      {
        throw new RuntimeException(EncodedStringsArchive.decrypt("\u056c\u0579\u0578\u053b\u057b\u0577\u0572\u057b\u0586\u0575\u0542\u0575\u0583\u058a\u0580\u057a\u0588\u058e\u054a\u08e0\u08c6\u08d4\u08e3\u08d5\u08e5\u08df\u08d8\u08dc", (byte)77, 69));
      }
      byte[] keyBytes = new byte[8];
      keyBytes[0] = (byte)(l >>> 56);
      for (int i = 1; i < 8; i++) keyBytes[i] = ((byte)(int)(l << i * 8 >>> 56));
      cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
      LoaderTask.decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(LoaderTask.encryptedStrings[index])), StandardCharsets.UTF_8);
    }
    return LoaderTask.decryptedStrings[index];
  }

  @Override
  public Runnable getAction() {
    return action;
  }

  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T { throw (T)thrown; }


  private static final class CallSiteCache {

    static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(4);
    final Object value;
    final LinkageError error;

    CallSiteCache(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static CallSiteCache keep(int cell, Object value, LinkageError error) {
      cells.compareAndSet(cell, null, new CallSiteCache(value, error));
      return cells.get(cell);
    }

    Object get() {
      if (error != null) throw error;
      return value;
    }

    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        Object made = bootstrap.invokeWithArguments(arguments);
        if (!(made instanceof CallSite)) throw new ClassCastException();
        if (!((CallSite) made).getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();
        return made;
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
        }
        return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    static LinkageError failure(ReflectiveOperationException thrown) {
      if (thrown.getCause() instanceof LinkageError)
        return (LinkageError) thrown.getCause();
      LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
      if (thrown instanceof IllegalAccessException)
        error = new IllegalAccessError(thrown.getMessage());
      if (thrown instanceof NoSuchMethodException)
        error = new NoSuchMethodError(thrown.getMessage());
      if (thrown instanceof NoSuchFieldException)
        error = new NoSuchFieldError(thrown.getMessage());
      error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
      return error;
    }

    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      throw (T) thrown;
    }
  }

  private static String decryptSiteA(int index, long key) {
    CallSiteCache linked = CallSiteCache.cells.get(0);
    if (linked == null) {
      try {
        linked = CallSiteCache.keep(0,
            CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80",
                decryptType()), null);
      } catch (LinkageError thrown) {
        linked = CallSiteCache.keep(0, null, thrown);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index,
          key);
    } catch (Throwable thrown) {
      throw CallSiteCache.pass(thrown);
    }
  }

  private static MethodHandle bootstrapHandle() {
    CallSiteCache linked = CallSiteCache.cells.get(1);
    if (linked == null) {
      try {
        linked = CallSiteCache.keep(1,
            MethodHandles.lookup().findStatic(LoaderTask.class, "c",
                bootstrapType()),
            null);
      } catch (ReflectiveOperationException thrown) {
        linked = CallSiteCache.keep(1, null, CallSiteCache.failure(thrown));
      } catch (LinkageError thrown) {
        linked = CallSiteCache.keep(1, null, thrown);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType bootstrapType() {
    Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(Object.class, parameters);
  }

  private static MethodType decryptType() {
    Class<?>[] parameters = {int.class, long.class};
    return MethodType.methodType(String.class, parameters);
  }

  private static String decryptSiteB(int index, long key) {
    CallSiteCache linked = CallSiteCache.cells.get(2);
    if (linked == null) {
      try {
        linked = CallSiteCache.keep(2,
            CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80",
                decryptType()), null);
      } catch (LinkageError thrown) {
        linked = CallSiteCache.keep(2, null, thrown);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index,
          key);
    } catch (Throwable thrown) {
      throw CallSiteCache.pass(thrown);
    }
  }

  private static String decryptSiteC(int index, long key) {
    CallSiteCache linked = CallSiteCache.cells.get(3);
    if (linked == null) {
      try {
        linked = CallSiteCache.keep(3,
            CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80",
                decryptType()), null);
      } catch (LinkageError thrown) {
        linked = CallSiteCache.keep(3, null, thrown);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index,
          key);
    } catch (Throwable thrown) {
      throw CallSiteCache.pass(thrown);
    }
  }
}
