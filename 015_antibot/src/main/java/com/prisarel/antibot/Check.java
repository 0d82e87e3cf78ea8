package com.prisarel.antibot;

import com.prisarel.antibot.lib.caffeine.cache.Cache;
import com.prisarel.antibot.lib.caffeine.cache.Caffeine;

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
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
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

public abstract class Check<T extends PluginBridge<?>> {

  private static long labelSalt;
  private static long stateSalt;
  private static long prefixSalt;
  private static int keyOffset;
  private static int stateOffset;
  private static long seedC;
  private static long failureSalt;
  private static int asyncFlag;
  private static int emptyResult;
  protected T holder;
  private static String[] decoded;
  private double threshold;
  private static long labelMask;
  private static long stateMask;
  private static long messageSeed;
  private static long detailSalt;
  private static long cacheSeconds;
  private static long keySalt;
  private static int errorLength;
  private static int asyncDelay;
  private static int prefixOffset;
  private static int failureLength;
  private boolean enabled;
  private static int failureOffset;
  private static int messageOffset;
  private static int defaultFlag;
  private static int mask2;
  private static int keyPrefix;
  private static long seedB;
  private static int noMatchResult;
  private List<String> names;
  private static int mask;
  private String label;
  private static int defaultEnabled;
  private String name;
  private static int resultMask;
  private static double defaultCooldown = Double.longBitsToDouble(Long.reverse(2044L));
  private double cooldown = defaultCooldown;
  private static int matchResult;
  private boolean async;
  private static long seedA;
  private List<String> filters;
  private static int detailOffset;
  private AntiBotPlatform factory;
  private static double defaultThreshold;
  private static long keyMask;
  private static final Set<String> inFlight;
  private static final Cache<String, Long> cache;
  private static long cipherKey;
  private static int encryptedCount;
  private static String[] encrypted;
  private static int stringCount;
  private static int silentMode;
  private static int startIndex;

  public Check(String name){
    this.threshold=defaultThreshold;
    this.enabled=defaultEnabled != 0;
    this.name=name;
    this.names=new ArrayList<>();
    this.filters=new ArrayList<>();
  }

  public void onAttached(){
  }

  public Check<T> enableAsync()
  {
    async=asyncFlag != 0;
    return this;
  }

  public Lifecycle attach(PluginBridge<?> holder){
    this.holder=((T)holder);
    this.factory=this.holder.getSettings();
    Lifecycle lifecycle=this.factory.add(this);
    lifecycle.stop();
    onAttached();
    return lifecycle;
  }

  @Generated
  public Check<T> setName(String name){
    this.name=name;
    return this;
  }

  @Generated
  public Check<T> setLabel(String label){
    this.label=label;
    return this;
  }

  public void addNames(String... values){
    String[] entries = values;
    int length = entries.length;
    for (int index = startIndex; index < length; index++) {
      String value = entries[index];
      this.names.add(value.toLowerCase(Locale.ENGLISH));
    }
  }

  public void addFilter(String filter){
    this.filters.add(filter.toLowerCase(Locale.ENGLISH));
  }

  protected boolean passesFilters(CommandSender2 sender, String name, String[] args, boolean flags){
    if (this.filters.isEmpty())
      return emptyResult != 0;
    for (String filter : this.filters) {
      if (sender.isKnown(filter))
        return matchResult != 0;
    }
    return noMatchResult != 0;
  }

  public final void execute(CommandSender2 sender, String name, String[] args)
  {
    if (!(passesFilters(sender, name, args, silentMode != 0))) {
      return;
    }
    Runnable call = () -> {
      if (sender instanceof PlatformPlayer && !((PlatformPlayer) sender).isConnected()) {
        return;
      }
      try
      {
        runCheck(sender, name, args);
      }
      catch (Exception e) {
        sender.log(decodeString4(resultMask, messageSeed));
        ErrorReporter.report(decodeString5(messageOffset, labelSalt ^ labelMask) + name.toLowerCase(Locale.ENGLISH) + decodeString6(detailOffset, detailSalt) + sender.getName() + decodeString7(stateOffset, stateSalt ^ stateMask) + this.async, e, new Object[failureLength]);
      }
    };

    if (this.async){
      this.holder.setActive(asyncDelay != 0).submit(call);
    }
    else
      call.run();
  }

  @Nullable
  public final List<String> runWith(Object plugin, String item, boolean checkUser, String silent, String[] target){
    String user=decodeString3(keyPrefix, keySalt ^ keyMask) + item.toLowerCase(Locale.ENGLISH);
    if (checkUser){
      Long last=cache.getIfPresent(user);
      long currentTime=System.currentTimeMillis();
      if ((last != null) && (currentTime - last.longValue() <= this.cooldown)){
        return null;
      }
      cache.put(user, Long.valueOf(currentTime));
    }
    if ((this.enabled) && (!(inFlight.add(user)))){
      return null;
    }
    try {
      CommandSender2 sender=checkUser ? this.factory.getByName(plugin) : this.factory.getConfig();
      return checkSafely(sender, silent, target);
    }
    finally {
      inFlight.remove(user);
    }
  }

  public final void process(Object plugin, String item, boolean checkUser, String silent, String[] target){
    String user=decodeString8(prefixOffset, prefixSalt) + item.toLowerCase(Locale.ENGLISH);
    if (checkUser){
      Long last=cache.getIfPresent(user);
      long currentTime=System.currentTimeMillis();
      if ((last != null) && (currentTime - last.longValue() <= this.cooldown)){
        return;
      }
      cache.put(user, Long.valueOf(currentTime));
    }
    if ((this.enabled) && (!(inFlight.add(user)))){
      return;
    }
    try {
      CommandSender2 sender=checkUser ? this.factory.getByName(plugin) : this.factory.getConfig();
      execute(sender, silent, target);
    }
    finally {
      inFlight.remove(user);
    }
  }

  public final void invoke(CommandSender2 sender, String name, String[] args){
    String user=decodeString0(keyOffset, seedA ^ seedC) + sender.getName().toLowerCase(Locale.ENGLISH);
    if ((sender instanceof PlatformPlayer)){
      Long last=cache.getIfPresent(user);
      long currentTime=System.currentTimeMillis();
      if ((last != null) && (currentTime - last.longValue() <= this.cooldown))
        return;
      cache.put(user, Long.valueOf(currentTime));
    }
    if ((this.enabled) && (!(inFlight.add(user)))){
      return;
    }
    try
    {
      execute(sender, name, args);
    }
    finally {
      inFlight.remove(user);
    }
  }

  private List<String> checkSafely(CommandSender2 sender, String silent, String[] target){
    if (!(passesFilters(sender, silent, target, defaultFlag != 0)))
      return null;
    try
    {
      return check(sender, silent, target);
    } catch (Exception e) {
      sender.log(decodeString1(failureOffset, failureSalt));
      ErrorReporter.report(decodeString2(mask & mask2, seedB) + silent.toLowerCase(Locale.ENGLISH), e, new Object[errorLength]);
      return null;
    }
  }

  protected List<String> check(CommandSender2 sender, String name, String[] args){
    return null;
  }

  protected abstract void runCheck(CommandSender2 sender, String name, String[] args);

  static
  {
    defaultThreshold = Double.longBitsToDouble(Long.reverse(6456360425798341628L));
    defaultEnabled = Integer.reverse(Integer.MIN_VALUE);
    startIndex = Integer.reverse(0);
    asyncFlag = 8388608 >>> 119 | 8388608 << ~119 + 1;
    prefixOffset = Integer.reverse(0);
    prefixSalt = Long.reverse(8741978357729050055L);
    keyOffset = 1 >>> 0 | 1 << ~0 + 1;
    seedA = Long.reverse(-5813655637932393017L);
    seedC = Long.reverse(-3026418949592973312L);
    silentMode = 0 >>> 183 | 0 << -183;
    asyncDelay = 268435456 >>> 220 | 268435456 << ~220 + 1;
    keyPrefix = Integer.reverse(1073741824);
    keySalt = Long.reverse(-5813655637932393017L);
    keyMask = Long.reverse(-3026418949592973312L);
    defaultFlag = Integer.reverse(Integer.MIN_VALUE);
    failureOffset = 201326592 >>> 154 | 201326592 << ~154 + 1;
    failureSalt = Long.reverse(8741978357729050055L);
    mask = (16 >>> 130 | 16 << ~130 + 1) & ~0;
    mask2 = -1 >>> 22 | -1 << -22;
    seedB = Long.reverse(8741978357729050055L);
    errorLength = 0 >>> 26 | 0 << -26;
    emptyResult = (536870912 >>> 189 | 536870912 << -189) & ~0;
    matchResult = (128 >>> 103 | 128 << -103) & ~0;
    noMatchResult = Integer.reverse(0);
    resultMask = Integer.reverse(-1610612736);
    messageSeed = Long.reverse(8741978357729050055L);
    messageOffset = (201326592 >>> 249 | 201326592 << ~249 + 1) & ~0;
    labelSalt = Long.reverse(-5813655637932393017L);
    labelMask = Long.reverse(-3026418949592973312L);
    detailOffset = (1835008 >>> 146 | 1835008 << -146) & ~0;
    detailSalt = Long.reverse(8741978357729050055L);
    stateOffset = Integer.reverse(268435456);
    stateSalt = Long.reverse(-5813655637932393017L);
    stateMask = Long.reverse(-3026418949592973312L);
    failureLength = 0 >>> 165 | 0 << -165;
    stringCount = 301989888 >>> 25 | 301989888 << ~25 + 1;
    encryptedCount = 589824 >>> 48 | 589824 << ~48 + 1;
    cacheSeconds = Long.reverse(-6917529027641081856L);
    decoded = new String[stringCount];
    encrypted = new String[encryptedCount];
    initStrings();
    inFlight = ConcurrentHashMap.newKeySet();
    cache = Caffeine.newBuilder().expireAfterWrite(cacheSeconds, TimeUnit.SECONDS).build();
  }

  @Generated
  public boolean isAsync(){
    return this.async;
  }

  @Generated
  public boolean isEnabled(){
    return this.enabled;
  }

  @Generated
  public double getCooldown(){
    return this.cooldown;
  }

  @Generated
  public double getThreshold(){
    return this.threshold;
  }

  @Generated
  public AntiBotPlatform getFactory(){
    return this.factory;
  }

  @Generated
  public T getHolder(){
    return this.holder;
  }

  @Generated
  public List<String> getNames(){
    return this.names;
  }

  @Generated
  public List<String> getFilters(){
    return this.filters;
  }

  @Generated
  public String getLabel(){
    return this.label;
  }

  @Generated
  public String getName(){
    return this.name;
  }

  @Generated
  public Check<T> setCooldown(double cooldown){
    this.cooldown=cooldown;
    return this;
  }

  @Generated
  public Check<T> setEnabled(boolean enabled){
    this.enabled=enabled;
    return this;
  }

  @Generated
  public Check<T> setNames(List<String> names){
    this.names=names;return this;
  }

  @Generated
  public Check<T> setFilters(List<String> filters){
    this.filters=filters;return this;
  }

  @Generated
  public Check<T> setThreshold(double threshold){
    this.threshold=threshold;
    return this;
  }

  private static void initStrings()
  {
    try
    {
      cipherKey = -2036214806444406027L;
      long keyLongValue = cipherKey ^ 0x1FB2691E64D5FC43L;
      Cipher cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
      SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));

      byte[] keyBytes = new byte[8];
      keyBytes[0] = ((byte)(int)(keyLongValue >>> 56));
      for (int i = 1; i < 8; i++) {
        keyBytes[i] = ((byte)(int)(keyLongValue << i * 8 >>> 56));
      }
      cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

      int count = 1;
      for (int i = 0; i < count; i++) {
        switch (i) {
          case 0:
            encrypted[0] = StringPiece.resolve("", (byte) 83, 69);
            encrypted[1] = StringFragment.decode("", (byte) 83, 66);
            encrypted[2] = StringSegment.decode("", (byte) 83, 66);
            encrypted[3] = StringBlock.restore("", (byte) 83, 70);
            encrypted[4] = StringSection.restore("", (byte) 83, 70);
            encrypted[5] = StringCell.decode("", (byte) 83, 66);
            encrypted[6] = StringFragment.unpack("", (byte) 83, 65);
            encrypted[7] = StringUnit.decrypt("", (byte) 83, 68);
            encrypted[8] = StringToken.decode("", (byte) 83, 66);
            break;
          case 1:
            encrypted[0] = StringFragment.restore("", (byte) 83, 70);
            encrypted[1] = StringEntry.decrypt("", (byte) 83, 68);
            encrypted[2] = StringPiece.resolve("", (byte) 83, 69);
            encrypted[3] = StringRecord.decode("", (byte) 83, 66);
            encrypted[4] = StringItem.unpack("", (byte) 83, 65);
            encrypted[5] = StringField.restore("", (byte) 83, 70);
            encrypted[6] = StringBit.unscramble("", (byte) 83, 67);
            encrypted[7] = StringShard.decode("", (byte) 83, 66);
            encrypted[8] = StringPortion.decode("", (byte) 83, 66);
            break;
          case 2:
            encrypted[0] = StringRow.decode("", (byte) 83, 66);
            break;
          case 4:
            encrypted[0] = StringColumn.restore("", (byte) 83, 70);
            break;
          default:
            break;
        }
      }
    }
    catch (Throwable e)
    {
      throw rethrowUnchecked(e);
    }
  }

  private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable exception)
    throws T
  {
    throw (T) exception;
  }

  private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type)
  {
    try {
      return new MutableCallSite(lookup.findStatic(Check.class, new String(new byte[] { 97 }, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringPart.decode("", (byte) 102, 66), Check.class.getClassLoader())).asType(type));
    }
    catch (Exception e) {
      throw new RuntimeException(StringSlice.resolve("", (byte) 102, 69) + name + StringChunk.decrypt("", (byte) 102, 68) + type.toString(), e);
    }
  }

  // Decrypts the table entry at the given index once and caches the result
  private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
      InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException
  {
    long keyLongValue = key ^ 0x6BL ^ 0x1FB2691E64D5FC43L;

    if (decoded[index] == null)
    {
      Cipher cipher;
      SecretKeyFactory secretKeyFactory;
      try
      {
        cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));

        secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
      }
      catch (Exception e)
      {
        throw new RuntimeException(StringShard.decrypt("", (byte) 45, 68));
      }

      byte[] keyBytes = new byte[8];
      keyBytes[0] = ((byte)(int)(keyLongValue >>> 56));
      for (int i = 1; i < 8; i++) {
        keyBytes[i] = ((byte)(int)(keyLongValue << i * 8 >>> 56));
      }

      cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

      decoded[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encrypted[index])), StandardCharsets.UTF_8);
    }

    return decoded[index];
  }

  private static String decodeString0(int index, long key) {
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(0, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodHandle bootstrapHandle() {
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      try {
        linked = Linkage.keep(1,
            MethodHandles.lookup().findStatic(Check.class, "", bootstrapType()), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(1, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(1, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType bootstrapType() {
    Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(Object.class, parameters);
  }

  private static MethodType siteType() {
    Class<?>[] parameters = {int.class, long.class};
    return MethodType.methodType(String.class, parameters);
  }

  private static String decodeString1(int index, long key) {
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
      try {
        linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(2, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static String decodeString2(int index, long key) {
    Linkage linked = Linkage.cells.get(3);
    if (linked == null) {
      try {
        linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(3, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static String decodeString3(int index, long key) {
    Linkage linked = Linkage.cells.get(4);
    if (linked == null) {
      try {
        linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(4, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static String decodeString4(int index, long key) {
    Linkage linked = Linkage.cells.get(5);
    if (linked == null) {
      try {
        linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(5, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static String decodeString5(int index, long key) {
    Linkage linked = Linkage.cells.get(6);
    if (linked == null) {
      try {
        linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(6, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static String decodeString6(int index, long key) {
    Linkage linked = Linkage.cells.get(7);
    if (linked == null) {
      try {
        linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(7, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static String decodeString7(int index, long key) {
    Linkage linked = Linkage.cells.get(8);
    if (linked == null) {
      try {
        linked = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(8, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static String decodeString8(int index, long key) {
    Linkage linked = Linkage.cells.get(9);
    if (linked == null) {
      try {
        linked = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(9, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  // Links each string call site once and remembers either the result or the linkage failure
  private static final class Linkage {
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(10);
    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static Linkage keep(int cell, Object value, LinkageError error) {
      cells.compareAndSet(cell, null, new Linkage(value, error));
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
}
