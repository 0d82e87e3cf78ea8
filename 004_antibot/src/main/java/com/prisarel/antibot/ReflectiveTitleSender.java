/*
 * Sends on-screen titles to a Bukkit player by reflection: the constructor resolves a title class
 * and a public Player method that takes it, and sendTitle builds one instance of that class and
 * passes it to the player. Every class name, method name, default text and error text is stored as
 * Base64 ciphertext and fetched through linkSite0 to linkSite5. Each linkSite method binds, once,
 * a call site of type (int, long) -> String made by bootstrap and keeps it in a shared
 * CallSiteCache cell. Method a decrypts a string at its first request and caches it. The static
 * initializer must finish first, because it sizes the string arrays and fills encryptedStrings.
 */
package com.prisarel.antibot;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.bukkit.entity.Player;

/**
 * Title sender that resolves a title class and the player method accepting it at runtime.
 */
public class ReflectiveTitleSender implements EnvironmentChecker {

  /**
   * Public Player method whose only parameter is the resolved title class; sendTitle invokes it
   * once per title.
   */
  private final Method titleMethod;
  /**
   * Public constructor of the title class with two String and three int parameters, at slot
   * positions held in the static index fields.
   */
  private final Constructor<?> constructor;

  /**
   * Throws NoSuchMethodException when either the constructor or the player method is absent, so a
   * failed lookup stops construction and leaves no half-built sender.
   */
  public ReflectiveTitleSender() throws NoSuchMethodException {
    // The class name comes from linkSite0, whose key is classNameKey XORed with classNameMask; the
    // empty array passed along has searchPathCount slots.
    Class<?> titleClass = StringUtils.findClass(linkSite0(classNameIndex, classNameKey ^ classNameMask),
        new String[searchPathCount]);
    // Each slot is filled by index, so the five index fields must be distinct and below
    // ctorParamCount; a null slot left in the array would make getConstructor fail.
    Class<?>[] parameterTypes = new Class<?>[ctorParamCount];
    parameterTypes[ctorTitleIndex] = String.class;
    parameterTypes[ctorSubtitleIndex] = String.class;
    parameterTypes[ctorFadeInIndex] = int.class;
    parameterTypes[ctorStayIndex] = int.class;
    parameterTypes[ctorFadeOutIndex] = int.class;
    this.constructor = titleClass.getConstructor(parameterTypes);
    Class<?> playerClass = Player.class;
    // The method name is decrypted with methodNameKey as it stands, without a mask.
    String methodName = linkSite1(methodNameIndex, methodNameKey);
    Class<?>[] methodParameterTypes = new Class<?>[methodParamCount];
    methodParameterTypes[methodParamIndex] = titleClass;
    // getMethod finds only public methods, inherited ones included, whose parameter list is
    // exactly the resolved title class.
    this.titleMethod = playerClass.getMethod(methodName, methodParameterTypes);
  }

  /**
   * Base64 ciphertexts indexed by string number; the slots are filled by initEncryptedStrings
   * during class initialization.
   */
  private static String[] encryptedStrings;
  /**
   * Plain texts cached by the same index as encryptedStrings; a null slot means that string has
   * not been decrypted yet.
   */
  private static String[] decryptedStrings;

  /**
   * Assigned inside initEncryptedStrings and XORed there with the class constant to form that
   * method's key.
   */
  private static long cipherKey;

  // Array sizes, array indices and string keys used by this class
  private static int classNameIndex = Integer.reverse(0);
  /**
   * Some keys are XORed with a matching mask field before being passed on; method a then XORs the
   * result with 0xa and the class constant to form the DES key.
   */
  private static long classNameKey;
  private static long classNameMask;
  private static int searchPathCount;
  private static int ctorParamCount;
  private static int ctorTitleIndex;
  private static int ctorSubtitleIndex;
  private static int ctorFadeInIndex;
  private static int ctorStayIndex;
  private static int ctorFadeOutIndex;
  private static int methodNameIndex;
  private static long methodNameKey;
  private static int methodParamCount;
  private static int methodParamIndex;
  private static int defaultTitleIndex;
  private static long defaultTitleKey;
  private static int defaultSubtitleIndex;
  private static long defaultSubtitleKey;
  private static long defaultSubtitleMask;
  private static int argsArrayLength;
  private static int argTitleIndex;
  private static int argSubtitleIndex;
  private static int argFadeInIndex;
  private static int argStayIndex;
  private static int argFadeOutIndex;
  private static int invokeArgCount;
  private static int argIndexZero;
  private static int errorPrefixIndex;
  private static long errorPrefixKey;
  private static long errorPrefixMask;
  private static int errorSuffixIndex;
  private static long errorSuffixKey;
  private static long errorSuffixMask;
  private static int decryptedStringCount;
  private static int stringCount;

  static {
    // Each int shift uses its distance modulo 32 and each long shift modulo 64, so x >>> n | x <<
    // -n is a rotation right by n, and & ~0 leaves the value as it is.
    classNameKey = Long.reverse(-4691120524617930528L);
    classNameMask = Long.reverse(5764607523034234880L);
    searchPathCount = 0 >>> 6 | 0 << -6;
    ctorParamCount = Integer.reverse(-1610612736);
    ctorTitleIndex = 0 >>> 36 | 0 << ~36 + 1;
    ctorSubtitleIndex = (67108864 >>> 186 | 67108864 << ~186 + 1) & ~0;
    ctorFadeInIndex = 16 >>> 67 | 16 << -67;
    ctorStayIndex = Integer.reverse(-1073741824);
    ctorFadeOutIndex = Integer.reverse(536870912);
    methodNameIndex = Integer.reverse(Integer.MIN_VALUE);
    methodNameKey = Long.reverse(-1232356010797389600L);
    methodParamCount = (8 >>> 163 | 8 << -163) & ~0;
    methodParamIndex = (0 >>> 25 | 0 << ~25 + 1) & ~0;
    defaultTitleIndex = Integer.reverse(1073741824);
    defaultTitleKey = Long.reverse(-1232356010797389600L);
    defaultSubtitleIndex = (786432 >>> 242 | 786432 << -242) & ~0;
    defaultSubtitleKey = Long.reverse(-4691120524617930528L);
    defaultSubtitleMask = Long.reverse(5764607523034234880L);
    argsArrayLength = Integer.reverse(-1610612736);
    argTitleIndex = (0 >>> 160 | 0 << -160) & ~0;
    argSubtitleIndex = 4194304 >>> 22 | 4194304 << ~22 + 1;
    argFadeInIndex = Integer.reverse(1073741824);
    argStayIndex = Integer.reverse(-1073741824);
    argFadeOutIndex = Integer.MIN_VALUE >>> 253 | Integer.MIN_VALUE << -253;
    invokeArgCount = 268435456 >>> 60 | 268435456 << -60;
    argIndexZero = Integer.reverse(0);
    errorPrefixIndex = Integer.reverse(536870912);
    errorPrefixKey = Long.reverse(-4691120524617930528L);
    errorPrefixMask = Long.reverse(5764607523034234880L);
    errorSuffixIndex = 81920 >>> 238 | 81920 << -238;
    errorSuffixKey = Long.reverse(-4691120524617930528L);
    errorSuffixMask = Long.reverse(5764607523034234880L);
    decryptedStringCount = Integer.reverse(1610612736);
    stringCount = (48 >>> 3 | 48 << ~3 + 1) & ~0;
    // The arrays can only be allocated after their sizes are computed, and initEncryptedStrings
    // must come after them because it writes into encryptedStrings.
    decryptedStrings = new String[decryptedStringCount];
    encryptedStrings = new String[stringCount];
    initEncryptedStrings();
  }

  // Call site bootstrap that links to the string decryptor of this class
  private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
    // Looks up a static method of this class, whose name is built from a byte array and whose
    // descriptor is decrypted, and adapts it with asType to the type the caller requested. It is
    // wrapped in a MutableCallSite, so CallSiteCache.site accepts it only if the adapted type
    // equals that request.
    try {
      return new MutableCallSite(lookup.findStatic(ReflectiveTitleSender.class,
          new String(new byte[]{97}, StandardCharsets.UTF_8),
          MethodType.fromMethodDescriptorString(DescriptorTexts.decrypt("", (byte) 109, 66),
              ReflectiveTitleSender.class.getClassLoader())).asType(type));
    } catch (Exception e) {
      // Any lookup or adaptation failure becomes a RuntimeException whose message carries the
      // requested name and type, with the original exception kept as its cause.
      throw new RuntimeException(ErrorTexts.unmask("", (byte) 109, 67) + name
          + BootstrapTextsH.unmask("", (byte) 109, 67) + type.toString(), e);
    }
  }

  private static void initEncryptedStrings() {
    try {
      cipherKey = 510412896578283389L;
      // Derives the DES key by XORing the stored cipherKey with the class constant.
      long key = cipherKey ^ 0x2f317b82cb3b2969L;
      Cipher cipher = Cipher.getInstance(new String(new byte[] { }, StandardCharsets.UTF_8));
      SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
      byte[] keyBytes = new byte[8];
      // big-endian order
      keyBytes[0] = (byte) (key >>> 56);
      // Byte i is (key << 8i) >>> 56, which takes the key's bytes from most to least significant;
      // for key 0x0102030405060708 the loop yields 01 02 03 04 05 06 07 08.
      for (int i = 1; i < 8; i++) {
        keyBytes[i] = (byte) (key << (i * 8) >>> 56);
      }
      cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)),
          new IvParameterSpec(new byte[8]));
      // With rounds set to 1 the switch takes case 0, which fills slots 0 to 5 from other classes'
      // decoding methods.
      int rounds = 1;
      for (int round = 0; round < rounds; round++) {
        switch (round) {
        case 0:
          encryptedStrings[0] = BootstrapTextsA.deobfuscate("", (byte) 123, 70);
          encryptedStrings[1] = PathStringC.decrypt("", (byte) 123, 66);
          encryptedStrings[2] = EncodedStrings13.decrypt("", (byte) 123, 66);
          encryptedStrings[3] = CipherStringDecryptor.unscramble("", (byte) 123, 68);
          encryptedStrings[4] = EncodedStrings09.deobfuscate("", (byte) 123, 70);
          encryptedStrings[5] = GuiTexts.decode("", (byte) 123, 65);
          break;
        case 1:
          encryptedStrings[0] = BootstrapTextsF.decipher("", (byte) 123, 69);
          encryptedStrings[1] = BitDecoder.decrypt("", (byte) 123, 66);
          encryptedStrings[2] = AccountTexts.decode("", (byte) 123, 65);
          encryptedStrings[3] = GuiTexts.decrypt("", (byte) 123, 66);
          encryptedStrings[4] = ByteStringReader.decipher("", (byte) 123, 69);
          encryptedStrings[5] = BootstrapTextsH.decipher("", (byte) 123, 69);
          break;
        case 2:
          encryptedStrings[0] = EncodedStrings13.unscramble("", (byte) 123, 68);
          break;
        case 4:
          encryptedStrings[0] = ArrayDecoder.decode("", (byte) 123, 65);
          break;
        default:
          break;
        }
      }
    } catch (Throwable undeclared$) {
      // Passes any failure on unchanged, including the checked crypto exceptions, through rethrow,
      // so class initialization fails rather than going on with empty slots.
      throw rethrow(undeclared$);
    }
  }

  @Override
  public void sendTitle(Player player, String title, String subtitle, int fadeIn, int stay, int fadeOut) {
    // Calling isEmpty on a null title or subtitle throws NullPointerException before any title
    // work starts.
    if (title.isEmpty() && subtitle.isEmpty()) {
      // An empty title and an empty subtitle together mean "clear", so no reflective call is made.
      clearTitle(player);
      return;
    }

    if (title.isEmpty()) {
      // Only one side is empty here, and it is replaced with a decrypted default text, so the
      // constructor always gets two non-empty strings.
      title = linkSite2(defaultTitleIndex, defaultTitleKey);
    }
    if (subtitle.isEmpty()) {
      subtitle = linkSite3(defaultSubtitleIndex, defaultSubtitleKey ^ defaultSubtitleMask);
    }

    try {
      // The int arguments are boxed into the Object array, and Constructor.newInstance unboxes
      // them to match the int parameters.
      Object[] constructorArgs = new Object[argsArrayLength];
      constructorArgs[argTitleIndex] = title;
      constructorArgs[argSubtitleIndex] = subtitle;
      constructorArgs[argFadeInIndex] = fadeIn;
      constructorArgs[argStayIndex] = stay;
      constructorArgs[argFadeOutIndex] = fadeOut;
      Object titleComponent = constructor.newInstance(constructorArgs);
      Object[] invokeArgs = new Object[invokeArgCount];
      invokeArgs[argIndexZero] = titleComponent;
      // Any exception thrown inside the constructor or the player method arrives as
      // InvocationTargetException, which the ReflectiveOperationException catch below also
      // handles.
      titleMethod.invoke(player, invokeArgs);
    } catch (ReflectiveOperationException e) {
      // The message is the player name between two decrypted texts, with the reflective exception
      // as its cause.
      throw new RuntimeException(linkSite4(errorPrefixIndex, errorPrefixKey ^ errorPrefixMask) + player.getName()
          + linkSite5(errorSuffixIndex, errorSuffixKey ^ errorSuffixMask), e);
    }
  }

  @Override
  public void clearTitle(Player player) {
    // Clearing uses the Bukkit API directly, so it does not need the reflectively resolved class.
    player.resetTitle();
  }

  // Decrypts the string at the given index once and caches it
  private static String a(int index, long lKey) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
    // Mixes the caller's key with 0xa and the class constant. A wrong key makes the DES decryption
    // fail or yield unreadable text, not a lookup error.
    long key = lKey ^ 0xaL ^ 0x2f317b82cb3b2969L;
    // Decryption runs only on the first request for an index; later calls return the cached text.
    // The index must be below the length of both string arrays.
    if (decryptedStrings[index] == null) {
      Cipher cipher;
      SecretKeyFactory keyFactory;
      try {
        cipher = Cipher.getInstance(new String(new byte[] { }, StandardCharsets.UTF_8));
        keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
      } catch (Exception e) {
        // Failure to obtain the cipher or key factory is reported as an unchecked exception with a
        // decoded message, without the original cause.
        throw new RuntimeException(GuiTexts.unmask("", (byte) 59, 67));
      }
      byte[] keyBytes = new byte[8];
      // big-endian order
      keyBytes[0] = (byte) (key >>> 56);
      for (int i = 1; i < 8; i++) {
        keyBytes[i] = (byte) (key << (i * 8) >>> 56);
      }
      cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)),
          new IvParameterSpec(new byte[8]));
      // Base64-decodes the stored ciphertext, decrypts it with a zero IV, and reads the result as
      // UTF-8.
      decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
    }
    return decryptedStrings[index];
  }

  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
    throw (T) throwable;
  }

  private static String linkSite0(int index, long key) {
    // Cell 0 belongs to this method alone; linkSite1 to linkSite5 use cells 2 to 6, and
    // bootstrapHandle uses cell 1, which matches the seven cells of the cache.
    CallSiteCache link = CallSiteCache.cells.get(0);
    if (link == null) {
      try {
        // A LinkageError while binding is stored in the cell instead of the site, so every later
        // call rethrows the same error without trying to bind again.
        link = CallSiteCache.keep(0, CallSiteCache.site(ReflectiveTitleSender.bootstrapHandle(),
            MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError t) {
        link = CallSiteCache.keep(0, null, t);
      }
    }
    try {
      // invokeExact needs the target type to be exactly (int, long) -> String; CallSiteCache.site
      // has already checked this against decryptType.
      return (String) ((CallSite) link.get()).getTarget().invokeExact(index, key);
    } catch (Throwable t) {
      // Passes any throwable from the target on unchanged, checked exceptions included.
      throw CallSiteCache.<RuntimeException> pass(t);
    }
  }

  private static MethodHandle bootstrapHandle() {
    CallSiteCache link = CallSiteCache.cells.get(1);
    if (link == null) {
      try {
        // A ReflectiveOperationException is turned into the matching LinkageError through failure,
        // so it can be cached like the other link errors.
        link = CallSiteCache.keep(1,
            MethodHandles.lookup().findStatic(ReflectiveTitleSender.class, "", bootstrapType()), null);
      } catch (ReflectiveOperationException e) {
        link = CallSiteCache.keep(1, null, CallSiteCache.failure(e));
      } catch (LinkageError t) {
        link = CallSiteCache.keep(1, null, t);
      }
    }
    // Rethrows the cached LinkageError if resolution failed.
    return (MethodHandle) link.get();
  }

  /**
   * Matches the parameters of bootstrap: a lookup, a name and the requested method type.
   */
  private static MethodType bootstrapType() {
    Class<?>[] args = { MethodHandles.Lookup.class, String.class, MethodType.class };
    return MethodType.methodType(Object.class, args);
  }

  /**
   * The (int, long) -> String shape every linkSite target must have, the same signature as method
   * a.
   */
  private static MethodType decryptType() {
    Class<?>[] args = { int.class, long.class };
    return MethodType.methodType(String.class, args);
  }

  private static String linkSite1(int index, long key) {
    CallSiteCache link = CallSiteCache.cells.get(2);
    if (link == null) {
      try {
        link = CallSiteCache.keep(2, CallSiteCache.site(ReflectiveTitleSender.bootstrapHandle(),
            MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError t) {
        link = CallSiteCache.keep(2, null, t);
      }
    }
    try {
      return (String) ((CallSite) link.get()).getTarget().invokeExact(index, key);
    } catch (Throwable t) {
      throw CallSiteCache.<RuntimeException> pass(t);
    }
  }

  private static String linkSite2(int index, long key) {
    CallSiteCache link = CallSiteCache.cells.get(3);
    if (link == null) {
      try {
        link = CallSiteCache.keep(3, CallSiteCache.site(ReflectiveTitleSender.bootstrapHandle(),
            MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError t) {
        link = CallSiteCache.keep(3, null, t);
      }
    }
    try {
      return (String) ((CallSite) link.get()).getTarget().invokeExact(index, key);
    } catch (Throwable t) {
      throw CallSiteCache.<RuntimeException> pass(t);
    }
  }

  private static String linkSite3(int index, long key) {
    CallSiteCache link = CallSiteCache.cells.get(4);
    if (link == null) {
      try {
        link = CallSiteCache.keep(4, CallSiteCache.site(ReflectiveTitleSender.bootstrapHandle(),
            MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError t) {
        link = CallSiteCache.keep(4, null, t);
      }
    }
    try {
      return (String) ((CallSite) link.get()).getTarget().invokeExact(index, key);
    } catch (Throwable t) {
      throw CallSiteCache.<RuntimeException> pass(t);
    }
  }

  private static String linkSite4(int index, long key) {
    CallSiteCache link = CallSiteCache.cells.get(5);
    if (link == null) {
      try {
        link = CallSiteCache.keep(5, CallSiteCache.site(ReflectiveTitleSender.bootstrapHandle(),
            MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError t) {
        link = CallSiteCache.keep(5, null, t);
      }
    }
    try {
      return (String) ((CallSite) link.get()).getTarget().invokeExact(index, key);
    } catch (Throwable t) {
      throw CallSiteCache.<RuntimeException> pass(t);
    }
  }

  private static String linkSite5(int index, long key) {
    CallSiteCache link = CallSiteCache.cells.get(6);
    if (link == null) {
      try {
        link = CallSiteCache.keep(6, CallSiteCache.site(ReflectiveTitleSender.bootstrapHandle(),
            MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError t) {
        link = CallSiteCache.keep(6, null, t);
      }
    }
    try {
      return (String) ((CallSite) link.get()).getTarget().invokeExact(index, key);
    } catch (Throwable t) {
      throw CallSiteCache.<RuntimeException> pass(t);
    }
  }

  /**
   * Keeps, for each cell, either a linked object or the LinkageError raised while linking it, so
   * each link is attempted until one result is stored and that result is reused.
   */
  private static final class CallSiteCache {

    /**
     * One cell per linked item; keep writes a cell only while it is still null.
     */
    static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(7);

    final Object value;

    final LinkageError error;

    CallSiteCache(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * compareAndSet stores only the first result, so when two threads race, both get the value
     * that was stored first, and the loser's result is dropped.
     */
    static CallSiteCache keep(int cell, Object value, LinkageError error) {
      cells.compareAndSet(cell, null, new CallSiteCache(value, error));
      return cells.get(cell);
    }

    /**
     * A stored error is thrown again on every call, so a failed link never quietly yields null.
     */
    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * Runs the bootstrap with args, which must hold the lookup, the name and the requested type in
     * that order, since args[2] is compared with the site's target type.
     */
    static Object site(MethodHandle bootstrap, Object... args) {
      try {
        Object out;
        MethodHandle handle;
        CallSite site;
        out = bootstrap.invokeWithArguments(args);
        if (!(out instanceof CallSite)) {
          throw new ClassCastException();
        }
        site = (CallSite) out;
        handle = site.getTarget();
        // Type equality is checked here so a mismatched target fails at link time instead of at
        // invokeExact.
        if (!handle.type().equals(args[2]))
          throw new WrongMethodTypeException();
        return out;
      } catch (Error error) {
        throw error;
      } catch (Throwable throwable) {
        throw new BootstrapMethodError(throwable);
      }
    }

    @SuppressWarnings("unused")
    static Object constant(MethodHandle bootstrap, Object... args) {
      try {
        Object value, type;
        MethodHandle id;
        if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        type = args[2];
        id = MethodHandles.identity((Class<?>) type);
        value = id.invoke(bootstrap.invokeWithArguments(args));
        return value;
      } catch (Error error) {
        throw error;
      } catch (Throwable throwable) {
        throw new BootstrapMethodError(throwable);
      }
    }

    /**
     * A LinkageError cause is returned as it is; otherwise the exception kind picks the error
     * class, defaulting to IncompatibleClassChangeError.
     */
    static LinkageError failure(ReflectiveOperationException e) {
      if (e.getCause() instanceof LinkageError) {
        return (LinkageError) e.getCause();
      }
      LinkageError error = new IncompatibleClassChangeError(e.getMessage());
      if (e instanceof IllegalAccessException)
        error = new IllegalAccessError(e.getMessage());
      if (e instanceof NoSuchMethodException)
        error = new NoSuchMethodError(e.getMessage());
      if (e instanceof NoSuchFieldException)
        error = new NoSuchFieldError(e.getMessage());
      // The new error's cause is the original exception's cause when one exists, otherwise the
      // exception itself.
      error.initCause(e.getCause() == null ? e : e.getCause());
      return error;
    }

    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
      throw (T) t;
    }
  }
}
