package com.prisarel.antibot;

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
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Generated;

public class StringTable implements Cloneable {

  private static String[] encryptedStrings;
  private static String[] decryptedCache;

  private static int stringCount;
  private static int cacheSize = (0x20000000 >>> 156 | 0x20000000 << -156) & ~0;
  String name;
  String label;
  TimeUnit timeUnit;
  int timeout;

  private static int zeroInt;
  private static long keyLongD;
  private static long keyLongE;
  private static int intKeyF;
  private static long keyLongG;
  private static long keyLongH;
  private static int defaultTimeout;

  static StringTable DEFAULTS;

  private static long desSeed;

  static {
    stringCount = (0x00100000 >>> 211 | 0x00100000 << ~211 + 1) & ~0;
    zeroInt = Integer.reverse(0);
    keyLongD = Long.reverse(-4685921695454766646L);
    keyLongE = Long.reverse(-7926335344172072960L);
    intKeyF = Integer.reverse(0x80000000);
    keyLongG = Long.reverse(-4685921695454766646L);
    keyLongH = Long.reverse(-7926335344172072960L);
    defaultTimeout = 0x03000000 >>> 184 | 0x03000000 << ~184 + 1;
    decryptedCache = new String[cacheSize];
    encryptedStrings = new String[stringCount];

    initStrings();

    DEFAULTS = new StringTable(linkDecrypt0(zeroInt, keyLongD ^ keyLongE), linkDecrypt1(intKeyF, keyLongG ^ keyLongH), TimeUnit.MILLISECONDS, defaultTimeout);
  }

  private static void initStrings() {
    try {
      desSeed = 6024400756717789053L;
      long key = desSeed ^ 0x8FC3917531E481B9L;
      Cipher cipher = Cipher.getInstance(new String(new byte[]{68, (byte) (53 + 16), (byte) (39 + 44),
              (byte) (21 + 26), (byte) (9 + 58), (byte) (31 + 35), (byte) (41 + 26), (byte) (34 + 13),
              (byte) (39 + 41), (byte) (67 + 8), (byte) (38 + 29), (byte) (30 + 53), (byte) (8 + 45),
              (byte) (21 + 59), (byte) (44 + 53), (byte) (21 + 79), 100, (byte) (69 + 36), (byte) (54 + 56),
              (byte) (44 + 59)}, StandardCharsets.UTF_8));
      SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{68, (byte) (9 + 60), 83}, StandardCharsets.UTF_8));
      DESKeySpec keySpec = new DESKeySpec(new byte[]{(byte)(key >>> 56), (byte)(key << 8 >>> 56), (byte)(key << 16 >>> 56), (byte)(key << 24 >>> 56), (byte)(key << 32 >>> 56), (byte)(key << 40 >>> 56), (byte)(key << 48 >>> 56), (byte)(key << 56 >>> 56) });
      cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(keySpec), new IvParameterSpec(new byte[8]));

      int count = 1;
      for (int index = 0; index < count; index++) {
        switch (index) {
          case 0:
            encryptedStrings[0] = TableStrings.decode("\u0529\u0527\u051a\u0530\u0517\u0510\u051d\u0530\u0544\u0547\u0519\u051f\u0514\u0535\u0541\u0549\u054d\u054f\u0520\u054f\u050e\u051f\u0523\u052f\u0523\u054d\u052e\u0524\u0538\u054f\u0519\u054b\u0548\u0527\u0557\u052a\u0542\u0557\u0557\u055e\u0524\u0544\u0558\u0532\u0549\u053e\u056d\u054e\u053d\u0557\u0528\u054b\u056c\u0573\u052b\u0564\u0546\u0548\u0560\u0575\u0550\u0537\u0558\u0557\u0569\u056c\u0558\u0540\u056a\u054f\u055f\u0576\u0586\u0578\u0582\u054d",
                    (byte) 9, 69);
            encryptedStrings[1] = CipherMessages.decodeSecondary("\u053a\u0519\u0518\u053a\u0515\u0543\u04fc\u0534\u053c\u0502\u0532\u0543\u0525\u051e\u053c\u0505\u0505\u053f\u0524\u050b\u051e\u051b\u0518\u0519",
                    (byte) 9, 70);
            break;
          case 1:
            encryptedStrings[0] = TableStrings.decodeSecondary("\u0434\u0432\u0425\u043b\u0422\u041b\u0428\u043b\u044f\u0452\u0424\u042a\u041f\u0440\u044c\u0454\u0458\u045a\u042b\u045a\u0419\u042a\u042e\u043a\u042e\u0458\u0439\u042f\u0443\u045a\u0424\u0456\u0453\u0432\u0462\u0435\u044d\u0462\u0462\u0469\u042f\u044f\u0463\u043d\u0454\u0449\u0478\u0459\u0448\u0462\u0433\u0456\u0477\u047e\u0436\u046f\u0451\u0453\u046b\u0480\u045b\u0442\u0463\u0462\u0468\u0468\u0481\u0446\u0463\u048b\u045e\u0459\u0447\u0487\u0452\u0458",
                    (byte) 9, 68);
            encryptedStrings[1] = KeyStrings.decode("\u053a\u0519\u0518\u053a\u0515\u0543\u04fc\u0534\u053c\u0502\u0535\u0541\u053d\u0519\u0519\u0508\u0544\u0521\u052d\u054f\u054d\u0521\u0534\u0556\u052f\u0553\u0526\u0515\u054a\u0515\u0552\u052b",
                    (byte) 9, 69);
            break;
          case 2:
            encryptedStrings[0] = ReserveStrings.decode("\u0449\u042b\u042b\u0415\u044b\u040c\u0423\u040c\u0440\u0444\u040e\u040a\u0412\u040f\u0457\u0457\u0459\u041a\u0433\u042f\u0433\u0436\u0423\u0424",
                    (byte) 9, 68);
            break;
          case 4:
            encryptedStrings[0] = ExtraStrings.decode("\u0519\u0515\u04fe\u04fc\u0517\u053e\u04fa\u051c\u0522\u0534\u0524\u053e\u0538\u053f\u0505\u0537\u0528\u0501\u052a\u0529\u050c\u0531\u0544\u051e\u0541\u0526\u052e\u0539\u0554\u0538\u050e\u053b",
                    (byte) 9, 69);
            break;
          default:
            break;
        }
      }
    } catch (Throwable undeclared) {
      throw rethrow(undeclared);
    }
  }

  private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
    throw (T) throwable;
  }

  @Generated
  public StringTable(String name, String label, TimeUnit timeUnit, int timeout) {
    this.name = name;
    this.label = label;
    this.timeUnit = timeUnit;
    this.timeout = timeout;
  }

  public static StringTable copyDefaults() {
    try {
      return (StringTable) DEFAULTS.clone();
    } catch (CloneNotSupportedException e) {
      throw new RuntimeException(e);
    }
  }

  private static String linkDecrypt0(int param1, long param2) {
    CallSiteLinkage position = CallSiteLinkage.cells.get(0);
    if (position == null) {
      try {
        MethodHandle bootstrap = bootstrapHandle();
        MethodHandles.Lookup caso = MethodHandles.lookup();
        position = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrap, caso, "\u3e80", callSiteType()), null);
      }
      catch (LinkageError processing) {
        position = CallSiteLinkage.keep(0, null, processing);
      }
    }
    try {
      return (String)((CallSite)position.get()).getTarget().invokeExact(param1, param2);
    }
    catch (Throwable smallish) {
      throw CallSiteLinkage.pass(smallish);
    }
  }

  private static MethodHandle bootstrapHandle() {
    CallSiteLinkage fresh = CallSiteLinkage.cells.get(1);
    if (fresh == null) {
      try {
        MethodHandle basic = MethodHandles.lookup().findStatic(StringTable.class, "c", bootstrapType());
        fresh = CallSiteLinkage.keep(1, basic, null);
      }
      catch (ReflectiveOperationException master) {
        fresh = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(master));
      }
      catch (LinkageError leak) {
        fresh = CallSiteLinkage.keep(1, null, leak);
      }
    }
    return (MethodHandle)fresh.get();
  }

  private static MethodType bootstrapType() {
    Class<?>[] token = new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class };
    return MethodType.methodType(Object.class, token);
  }

  // Bootstrap method of the call sites; found by its name "c".
  private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
    try {
      return new MutableCallSite(
        lookup.findStatic(StringTable.class,
          new String(new byte[]{97}, StandardCharsets.UTF_8),

          MethodType.fromMethodDescriptorString(
            BootstrapStrings.decode("\u04b5\u04d7\u04d9\u04b9\u04dd\u04fc\u04f4\u050a\u04f6\u04c5\u0503\u04f9\u0507\u0501\u04ca\u04ef\u0511\u0510\u0508\u050e\u0508\u04dd",
                (byte) 72, 68),
            StringTable.class.getClassLoader()
          )
        ).asType(type));
    } catch (Exception e) {
      throw new RuntimeException(
        CipherMessages.decode("\u04f0\u04fd\u04fc\u04bf\u04ff\u04fb\u04f6\u04ff\u050a\u04f9\u04c6\u04f9\u0507\u050e\u0504\u04fe\u050c\u0512\u04ce\u0864\u085a\u0862\u0868\u084a\u0859\u084f\u0864\u085a\u04e3",
            (byte) 72, 68) + name +
          ErrorMessages.decode("\u04c7", (byte) 72, 68) + type.toString(), e);
    }
  }

  private static MethodType callSiteType() {
    Class<?>[] token = new Class[] { Integer.TYPE, Long.TYPE };
    return MethodType.methodType(String.class, token);
  }

  // Decrypts and caches an entry of the table; the bootstrap method finds it by its name "a".
  private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
    key ^= 0x49;
    key ^= 0x8FC3917531E481B9L;

    if (decryptedCache[index] == null) {
      Cipher cipher;
      SecretKeyFactory factory;

      try {
        cipher =
          Cipher.getInstance(new String(new byte[]{(byte) (57 + 11), (byte) (31 + 38),
                  (byte) (68 + 15), (byte) (27 + 20), (byte) (34 + 33), 66, (byte) (19 + 48), (byte) (32 + 15),
                  (byte) (76 + 4), (byte) (42 + 33), (byte) (43 + 24), (byte) (77 + 6), (byte) (22 + 31),
                  (byte) (51 + 29), (byte) (34 + 63), (byte) (89 + 11), 100, (byte) (10 + 95), (byte) (34 + 76),
                  (byte) (99 + 4)}, StandardCharsets.UTF_8));
        factory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (17 + 51), 69, (byte) (50 + 33)}, StandardCharsets.UTF_8));
      } catch (Exception e) {
        throw new RuntimeException(FailureMessages.decode("\u0472\u047f\u047e\u0441\u0481\u047d\u0478\u0481\u048c\u047b\u0448\u047b\u0489\u0490\u0486\u0480\u048e\u0494\u0450\u07e6\u07dc\u07e4\u07ea\u07cc\u07db\u07d1\u07e6\u07dc",
            (byte) 30, 67));
      }

      DESKeySpec keySpec = new DESKeySpec(new byte[]{(byte)(key >>> 56), (byte)(key << 8 >>> 56), (byte)(key << 16 >>> 56), (byte)(key << 24 >>> 56), (byte)(key << 32 >>> 56), (byte)(key << 40 >>> 56), (byte)(key << 48 >>> 56), (byte)(key << 56 >>> 56) });
      cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(keySpec), new IvParameterSpec(new byte[8]));

      decryptedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
    }

    return decryptedCache[index];
  }

  private static String linkDecrypt1(int param1, long param2) {
    CallSiteLinkage position = CallSiteLinkage.cells.get(2);
    if (position == null) {
      try {
        MethodHandle bootstrap = bootstrapHandle();
        MethodHandles.Lookup caso = MethodHandles.lookup();
        Object smoke = CallSiteLinkage.site(bootstrap, caso, "\u3e83", callSiteType());
        position = CallSiteLinkage.keep(2, smoke, null);
      }
      catch (LinkageError processing) {
        position = CallSiteLinkage.keep(2, null, processing);
      }
    }
    try {
      return (String)((CallSite)position.get()).getTarget().invokeExact(param1, param2);
    }
    catch (Throwable smallish) {
      throw CallSiteLinkage.pass(smallish);
    }
  }

  // Keeps the first linkage result (or error) of each call site.
  private static final class CallSiteLinkage {

    static final AtomicReferenceArray<CallSiteLinkage> cells
            = new AtomicReferenceArray<CallSiteLinkage>(3);

    final Object value;
    final LinkageError error;

    CallSiteLinkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static CallSiteLinkage keep(int slot, Object value, LinkageError error) {
      cells.compareAndSet(slot, null, new CallSiteLinkage(value, error));
      return cells.get(slot);
    }

    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    static Object site(MethodHandle bootstrap, Object... args) {
      try {
        Object made = bootstrap.invokeWithArguments(args);
        if (!(made instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!((CallSite) made).getTarget().type().equals(args[2])) {
          throw new WrongMethodTypeException();
        }
        return made;
      }
      catch (Error error) {
        throw error;
      }
      catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    static Object constant(MethodHandle bootstrap, Object... args) {
      try {
        MethodType type = bootstrap.type();
        if (type.parameterCount() < 2
                || type.parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
      }
      catch (Error error) {
        throw error;
      }
      catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    static LinkageError failure(ReflectiveOperationException error) {
      if (error.getCause() instanceof LinkageError) {
        return (LinkageError) error.getCause();
      }
      LinkageError produced = new IncompatibleClassChangeError(error.getMessage());
      if (error instanceof IllegalAccessException) {
        produced = new IllegalAccessError(error.getMessage());
      }
      if (error instanceof NoSuchMethodException) {
        produced = new NoSuchMethodError(error.getMessage());
      }
      if (error instanceof NoSuchFieldException) {
        produced = new NoSuchFieldError(error.getMessage());
      }
      produced.initCause(error.getCause() == null ? error : error.getCause());
      return produced;
    }

    static<T extends Throwable> RuntimeException pass(Throwable smallish) throws T {
      throw (T) smallish;
    }
  }

  @Generated
  public StringTable setName(String name) {
    this.name = name;
    return this;
  }

  @Generated
  public StringTable setLabel(String label) {
    this.label = label;
    return this;
  }

  @Generated
  public StringTable setTimeUnit(TimeUnit timeUnit) {
    this.timeUnit = timeUnit;
    return this;
  }

  @Generated
  public StringTable setTimeout(int timeout) {
    this.timeout = timeout;
    return this;
  }
}
