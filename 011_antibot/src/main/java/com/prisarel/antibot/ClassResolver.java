/*
 * Resolves server-internal classes, fields and methods by reflection once, in the static
 * initializer, and keeps them in public static fields so that applyToPlayer can hand a value from
 * a Bukkit Player to an object reached through the player's handle. Every class, method and
 * message name comes from an encrypted string table: initEncryptedStrings fills it, and each
 * linkStringN method lazily binds a call site in its own Linkage cell, then calls it with an index
 * and a seed to get the text. The initializer's order matters, because the table must exist before
 * the first linkStringN call and each resolved type feeds the next lookup. Resolved handles may
 * stay null, and applyToPlayer checks the ones it needs before use.
 */
package com.prisarel.antibot;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.Nullable;

public class ClassResolver {
  /**
   * The private int and long fields are assigned once, by their initializers or the static block,
   * and only supply array lengths, array positions, string-table indexes and seeds for the lookups
   * below; changing one shifts which table entry or array slot a lookup uses.
   */
  private static int fieldTypeSecondIndex;
  private static int mapStartIndex;
  private static int soundMethodParamSlot;
  private static int secondaryClassIndexMask;
  private static int playerClassSecondIndex;
  private static int secondaryClassNameCount;
  private static int fieldTypeFilterIndexMask;
  @Nullable
  public static final Class<?> intSeedI;
  private static long missingInnerFieldMessageKey;
  private static int failureSuffixIndex;
  private static int playerClassThirdIndex;
  private static int playerImplIndex;
  private static int playerClassFirstSlot;
  private static int innerTypeIndexMask;
  private static long playerImplKey;
  private static int emptyNamesPlaceholder;
  private static long encryptedStringsSecondKey;
  private static int failurePrefixIndex = 0 >>> 29 | 0 << -29;
  private static int argumentTypeFirstIndex;
  private static long argumentTypeFirstKey;
  private static long soundMethodKey;
  private static int playerImplSlot;
  private static long secondaryClassKey;
  private static int directArgumentSlot;
  private static int playerImplNameCount;
  private static int innerFieldIndex;
  private static int fieldTypeFirstSlot;
  private static long failureNameKeyMask;
  private static int missingFieldMessageIndexMask;
  private static int failureNameSlot;
  private static int innerArgumentCount;
  @Nullable
  public static Field zeroFlag;
  private static int fieldTypeSecondSlot;
  private static long failureNameKey;
  private static long playerClassThirdKey;
  private static int innerTypeIndex;
  private static long argumentTypeFirstKeyMask;
  private static long innerTypeKey;
  private static int soundMethodParamCount;
  private static int fieldTypeFirstIndex;
  private static int decryptedCacheSize;
  private static int playerClassThirdSlot;
  private static int missingInnerFieldMessageIndex;
  private static int fieldTypeFieldIndex;
  /**
   * Plaintext cache for method a, indexed the same way as zeroOffset; a null slot means that entry
   * has not been decrypted yet.
   */
  private static String[] decryptedStringCache;
  private static int handleMethodIndex;
  private static int playerClassFirstIndex;
  /**
   * Method of Bukkit's Sound class, found by a decrypted name with String at soundMethodParamSlot
   * among its parameter types.
   */
  public static final Method listSize;
  private static int failureNameIndex;
  private static long encryptedStringsFirstKey;
  private static int missingFieldMessageIndex;
  private static long fieldTypeSecondKey;
  private static int secondaryClassSlot;
  private static int innerArgumentSlot;
  private static long argumentTypeSecondKey;
  /**
   * Written by initEncryptedStrings and XORed with a fixed constant there to build that method's
   * DES key bytes.
   */
  private static long keySeed;
  private static long encryptedStringsFirstKeyMask;
  /**
   * Base64 text of the encrypted entries, filled by initEncryptedStrings and read by method a; its
   * length is encryptedDataSize.
   */
  private static String[] zeroOffset;
  private static long playerClassFirstKey;
  private static int argumentTypeSecondIndex;
  private static long fieldTypeFirstKey;
  private static long handleMethodKey;
  private static int encryptedStringsFirstIndex;
  private static int encryptedStringsFirstSlot;
  private static long fieldTypeFirstKeyMask;
  private static int argumentTypeFirstSlot;
  private static int encryptedStringsNameCount;
  private static int playerClassNameCount;
  private static long playerClassSecondKey;
  private static int argumentTypeSecondIndexMask;
  private static int innerTypeSlot;
  @Nullable
  public static final Class<?> playerClass;
  private static long missingFieldMessageKey;
  private static int targetMethodParamCount;
  private static int secondaryClassIndex;
  private static int handleMethodParamCount;
  private static long failurePrefixKey = Long.reverse(-6113231543087653331L);
  @Nullable
  public static final Field timeSeedB;
  @Nullable
  public static final Method maskAll;
  private static int directArgumentCount;
  private static int handleArgumentCount;
  private static long failureSuffixKeyMask;
  private static int lookupStartIndex;
  private static int lookupArgumentCount;
  @Nullable
  public static final Class<?> secondaryClass;
  private static long playerClassFirstKeyMask;
  private static int playerClassThirdIndexMask;
  @Nullable
  public static final Class<?> encryptedStrings;
  private static int fieldTypeFilterIndex;
  private static int innerTypeNameCount;
  private static int argumentTypeNameCount;
  private static long missingInnerFieldMessageKeyMask;
  private static int encryptedDataSize;
  private static int fieldTypeNameCount;
  private static int encryptedStringsSecondIndex;
  private static long failurePrefixKeyMask = Long.reverse(-1873497444986126336L);
  private static long failureSuffixKey;
  private static int playerClassSecondSlot;
  private static int encryptedStringsSecondSlot;
  private static int playerClassSecondIndexMask;
  private static long nullValueMessageKey;
  private static int argumentTypeSecondSlot;
  private static long fieldTypeFilterKey;
  private static int targetMethodParamSlot;
  @Nullable
  public static final Method keyByteS;
  private static int nullValueMessageIndex;
  private static int soundMethodIndex;
  /**
   * Type of the player-handle field: a loaded candidate name, otherwise the first declared field
   * type of playerClass whose simple name contains a decrypted substring.
   */
  @Nullable
  public static final Class<?> fieldTypeClass;

  static {
    // Each value below comes from Integer.reverse, Long.reverse or a rotate written x >>> n | x <<
    // -n, where x << ~n + 1 equals x << -n because ~n + 1 is -n in two's complement, and Java uses
    // only the low five bits of an int shift distance. A rotate of 0 stays 0, and & ~0 leaves a
    // value unchanged. Every *IndexMask is a rotate or reverse of -1, which is still -1, so index
    // & mask keeps the index as it was.
    failureNameIndex = (4 >>> 2 | 4 << -2) & ~0;
    // Key and key mask are XORed together at the call site, so only the result of failureNameKey ^
    // failureNameKeyMask reaches linkString16.
    failureNameKey = Long.reverse(-6113231543087653331L);
    failureNameKeyMask = Long.reverse(-1873497444986126336L);
    failureNameSlot = 0 >>> 159 | 0 << -159;
    emptyNamesPlaceholder = Integer.reverse(0);
    failureSuffixIndex = Integer.reverse(1073741824);
    failureSuffixKey = Long.reverse(-6113231543087653331L);
    failureSuffixKeyMask = Long.reverse(-1873497444986126336L);
    mapStartIndex = (0 >>> 235 | 0 << -235) & ~0;
    lookupStartIndex = Integer.reverse(0);
    lookupArgumentCount = Integer.reverse(0);
    handleArgumentCount = Integer.reverse(0);
    nullValueMessageIndex = Integer.reverse(-1073741824);
    nullValueMessageKey = Long.reverse(5560098691056672301L);
    missingFieldMessageIndex = (256 >>> 6 | 256 << -6) & ~0;
    missingFieldMessageIndexMask = Integer.reverse(-1);
    missingFieldMessageKey = Long.reverse(5560098691056672301L);
    missingInnerFieldMessageIndex = Integer.reverse(-1610612736);
    missingInnerFieldMessageKey = Long.reverse(-6113231543087653331L);
    missingInnerFieldMessageKeyMask = Long.reverse(-1873497444986126336L);
    innerArgumentCount = (65536 >>> 80 | 65536 << -80) & ~0;
    innerArgumentSlot = Integer.reverse(0);
    directArgumentCount = Integer.reverse(Integer.MIN_VALUE);
    directArgumentSlot = 0 >>> 112 | 0 << ~112 + 1;
    fieldTypeFilterIndex = Integer.reverse(1610612736);
    fieldTypeFilterIndexMask = Integer.reverse(-1);
    fieldTypeFilterKey = Long.reverse(5560098691056672301L);
    decryptedCacheSize = Integer.reverse(-1476395008);
    encryptedDataSize = Integer.reverse(-1476395008);
    encryptedStringsNameCount = 1 >>> 255 | 1 << ~255 + 1;
    encryptedStringsFirstSlot = (0 >>> 60 | 0 << -60) & ~0;
    encryptedStringsFirstIndex = 56 >>> 163 | 56 << ~163 + 1;
    encryptedStringsFirstKey = Long.reverse(-6113231543087653331L);
    encryptedStringsFirstKeyMask = Long.reverse(-1873497444986126336L);
    encryptedStringsSecondSlot = Integer.reverse(Integer.MIN_VALUE);
    encryptedStringsSecondIndex = 4194304 >>> 115 | 4194304 << ~115 + 1;
    encryptedStringsSecondKey = Long.reverse(5560098691056672301L);
    secondaryClassNameCount = 2 >>> 65 | 2 << -65;
    secondaryClassSlot = Integer.reverse(0);
    secondaryClassIndex = 576 >>> 134 | 576 << -134;
    secondaryClassIndexMask = (-1 >>> 93 | -1 << -93) & ~0;
    secondaryClassKey = Long.reverse(5560098691056672301L);
    playerImplNameCount = Integer.reverse(Integer.MIN_VALUE);
    playerImplSlot = Integer.reverse(0);
    playerImplIndex = Integer.reverse(1342177280);
    playerImplKey = Long.reverse(5560098691056672301L);
    handleMethodIndex = Integer.reverse(-805306368);
    handleMethodKey = Long.reverse(5560098691056672301L);
    handleMethodParamCount = 0 >>> 129 | 0 << -129;
    playerClassNameCount = (393216 >>> 209 | 393216 << ~209 + 1) & ~0;
    playerClassFirstSlot = Integer.reverse(0);
    playerClassFirstIndex = (196608 >>> 14 | 196608 << -14) & ~0;
    playerClassFirstKey = Long.reverse(-6113231543087653331L);
    playerClassFirstKeyMask = Long.reverse(-1873497444986126336L);
    playerClassSecondSlot = Integer.reverse(Integer.MIN_VALUE);
    playerClassSecondIndex = Integer.reverse(-1342177280);
    playerClassSecondIndexMask = -1 >>> 206 | -1 << -206;
    playerClassSecondKey = Long.reverse(5560098691056672301L);
    playerClassThirdSlot = Integer.reverse(1073741824);
    playerClassThirdIndex = 7168 >>> 105 | 7168 << -105;
    playerClassThirdIndexMask = Integer.reverse(-1);
    playerClassThirdKey = Long.reverse(5560098691056672301L);
    fieldTypeNameCount = Integer.reverse(1073741824);
    fieldTypeFirstSlot = (0 >>> 248 | 0 << ~248 + 1) & ~0;
    fieldTypeFirstIndex = (240 >>> 196 | 240 << -196) & ~0;
    fieldTypeFirstKey = Long.reverse(-6113231543087653331L);
    fieldTypeFirstKeyMask = Long.reverse(-1873497444986126336L);
    fieldTypeSecondSlot = Integer.reverse(Integer.MIN_VALUE);
    fieldTypeSecondIndex = 256 >>> 100 | 256 << ~100 + 1;
    fieldTypeSecondKey = Long.reverse(5560098691056672301L);
    fieldTypeFieldIndex = 0 >>> 24 | 0 << -24;
    innerTypeNameCount = (Integer.MIN_VALUE >>> 223 | Integer.MIN_VALUE << ~223 + 1) & ~0;
    innerTypeSlot = 0 >>> 106 | 0 << -106;
    innerTypeIndex = Integer.reverse(-2013265920);
    innerTypeIndexMask = (-1 >>> 195 | -1 << ~195 + 1) & ~0;
    innerTypeKey = Long.reverse(5560098691056672301L);
    innerFieldIndex = Integer.reverse(0);
    argumentTypeNameCount = Integer.reverse(1073741824);
    argumentTypeFirstSlot = Integer.reverse(0);
    argumentTypeFirstIndex = 1073741826 >>> 189 | 1073741826 << -189;
    argumentTypeFirstKey = Long.reverse(-6113231543087653331L);
    argumentTypeFirstKeyMask = Long.reverse(-1873497444986126336L);
    argumentTypeSecondSlot = Integer.MIN_VALUE >>> 159 | Integer.MIN_VALUE << -159;
    argumentTypeSecondIndex = 622592 >>> 143 | 622592 << -143;
    argumentTypeSecondIndexMask = Integer.reverse(-1);
    argumentTypeSecondKey = Long.reverse(5560098691056672301L);
    targetMethodParamCount = (512 >>> 73 | 512 << ~73 + 1) & ~0;
    targetMethodParamSlot = 0 >>> 53 | 0 << ~53 + 1;
    soundMethodIndex = (655360 >>> 143 | 655360 << ~143 + 1) & ~0;
    soundMethodKey = Long.reverse(5560098691056672301L);
    soundMethodParamCount = Integer.reverse(Integer.MIN_VALUE);
    soundMethodParamSlot = Integer.reverse(0);
    // Both arrays must exist before initEncryptedStrings and before the first linkStringN call,
    // because method a reads zeroOffset and writes decryptedStringCache.
    decryptedStringCache = new String[decryptedCacheSize];
    zeroOffset = new String[encryptedDataSize];
    // Fills zeroOffset; any failure is rethrown unchanged and aborts class initialization.
    initEncryptedStrings();
    // Names are built into arrays sized by the count fields; slots not assigned stay null.
    String[] encryptedStringsNames = new String[encryptedStringsNameCount];
    encryptedStringsNames[encryptedStringsFirstSlot] = linkString0(encryptedStringsFirstIndex, encryptedStringsFirstKey ^ encryptedStringsFirstKeyMask);
    encryptedStringsNames[encryptedStringsSecondSlot] = linkString1(encryptedStringsSecondIndex, encryptedStringsSecondKey);
    encryptedStrings = findClassFromNames(encryptedStringsNames);
    String[] secondaryNames = new String[secondaryClassNameCount];
    secondaryNames[secondaryClassSlot] = linkString2(secondaryClassIndex & secondaryClassIndexMask, secondaryClassKey);
    secondaryClass = findClassFromNames(secondaryNames);
    String[] playerImplNames = new String[playerImplNameCount];
    playerImplNames[playerImplSlot] = linkString3(playerImplIndex, playerImplKey);
    intSeedI = findClassFromNames(playerImplNames);
    // handleMethodParamCount is a rotate of 0, so the parameter-type array is empty; maskAll stays
    // null when intSeedI did not load.
    maskAll = intSeedI != null ? ReflectionUtil.findMethodByName(intSeedI, linkString4(handleMethodIndex, handleMethodKey), new Class<?>[handleMethodParamCount]) : null;
    // falls back to the return type of the handle method
    Callable<Class<?>> playerClassFallback = () -> maskAll != null ? maskAll.getReturnType() : null;
    String[] playerClassNames = new String[playerClassNameCount];
    playerClassNames[playerClassFirstSlot] = linkString5(playerClassFirstIndex, playerClassFirstKey ^ playerClassFirstKeyMask);
    playerClassNames[playerClassSecondSlot] = linkString6(playerClassSecondIndex & playerClassSecondIndexMask, playerClassSecondKey);
    playerClassNames[playerClassThirdSlot] = linkString7(playerClassThirdIndex & playerClassThirdIndexMask, playerClassThirdKey);
    // resolveClass throws only when the fallback itself throws; a null fallback result leaves
    // playerClass null.
    playerClass = resolveClass(playerClassFallback, playerClassNames);
    // falls back to the first declared field type whose simple name matches
    Callable<Class<?>> fieldTypeFallback = () -> playerClass != null
        ? Arrays.stream(playerClass.getDeclaredFields()).map(Field::getType)
        .filter(type -> type.getSimpleName().contains(linkString8(fieldTypeFilterIndex & fieldTypeFilterIndexMask, fieldTypeFilterKey))).findFirst().orElse(null) : null;
    String[] fieldTypeNames = new String[fieldTypeNameCount];
    fieldTypeNames[fieldTypeFirstSlot] = linkString9(fieldTypeFirstIndex, fieldTypeFirstKey ^ fieldTypeFirstKeyMask);
    fieldTypeNames[fieldTypeSecondSlot] = linkString10(fieldTypeSecondIndex, fieldTypeSecondKey);
    fieldTypeClass = resolveClass(fieldTypeFallback, fieldTypeNames);
    // Both types are required; with either missing, timeSeedB is null and applyToPlayer throws
    // before any reflection.
    timeSeedB = playerClass != null && fieldTypeClass != null ? ReflectionUtil.findFieldByTypeAndIndex(playerClass, fieldTypeClass, fieldTypeFieldIndex) : null;
    Class<?> fieldTypeCls;
    // On SUPPORTED_VERSION_G and newer, the target method lives on the type of a field inside
    // fieldTypeClass; below it, the method is searched on fieldTypeClass itself and zeroFlag is
    // null.
    if (ServerVersion.getCurrent().isAtLeast(ServerVersion.SUPPORTED_VERSION_G) && fieldTypeClass != null) {
      String[] innerTypeNames = new String[innerTypeNameCount];
      innerTypeNames[innerTypeSlot] = linkString11(innerTypeIndex & innerTypeIndexMask, innerTypeKey);
      Class<?> fieldTypeCls2 = findClassFromNames(innerTypeNames);
      // The field is looked up by type and innerFieldIndex, the same pattern used for timeSeedB.
      zeroFlag = ReflectionUtil.findFieldByTypeAndIndex(fieldTypeClass, fieldTypeCls2, innerFieldIndex);
      fieldTypeCls = fieldTypeCls2;
    } else {
      zeroFlag = null;
      fieldTypeCls = fieldTypeClass;
    }

    String[] argumentTypeNames = new String[argumentTypeNameCount];
    argumentTypeNames[argumentTypeFirstSlot] = linkString12(argumentTypeFirstIndex, argumentTypeFirstKey ^ argumentTypeFirstKeyMask);
    argumentTypeNames[argumentTypeSecondSlot] = linkString13(argumentTypeSecondIndex & argumentTypeSecondIndexMask, argumentTypeSecondKey);
    // Parameter type of the target method, resolved from two candidate names.
    Class<?> mcPacketCls = findClassFromNames(argumentTypeNames);
    Method method;
    // Without the parameter type or the declaring type the target method cannot be searched, so
    // keyByteS becomes null.
    if (mcPacketCls != null && fieldTypeCls != null) {
      Class<?> returnType = void.class;
      // Parameter types are sized by targetMethodParamCount, with mcPacketCls placed at
      // targetMethodParamSlot.
      Class<?>[] parameterTypes = new Class<?>[targetMethodParamCount];
      parameterTypes[targetMethodParamSlot] = mcPacketCls;
      method = ReflectionUtil.findMethod(fieldTypeCls, null, returnType, parameterTypes);
    } else {
      method = null;
    }
    keyByteS = method;
    Class<?> soundClass = Sound.class;
    String soundMethodName = linkString14(soundMethodIndex, soundMethodKey);
    Class<?>[] soundParameterTypes = new Class<?>[soundMethodParamCount];
    soundParameterTypes[soundMethodParamSlot] = String.class;
    // Unlike the other handles, this lookup has no null guard because Sound is a compile-time
    // class.
    listSize = ReflectionUtil.findMethodByName(soundClass, soundMethodName, soundParameterTypes);
  }

  /**
   * Returns the first class findClassFromNames loads, otherwise whatever the fallback returns,
   * including null. Only a throwing fallback ends in a RuntimeException, whose message joins
   * decrypted prefix and suffix text with the name at failureNameSlot, or with
   * emptyNamesPlaceholder when the array is empty. findClassFromNames rewrites classNames in
   * place, so the message shows the mapped name.
   */
  public static Class<?> resolveClass(Callable<Class<?>> log, String... classNames) {
    // find class from names
    Class<?> clazz = findClassFromNames(classNames);
    if (clazz != null) return clazz;

    // fall back to the callable
    try {
      return log.call();
    } catch (Exception e) {
      // The length check keeps the name lookup from indexing an empty array; the original
      // exception is kept as the cause.
      throw new RuntimeException(linkString15(failurePrefixIndex, failurePrefixKey ^ failurePrefixKeyMask) + (classNames.length > 0
          ? linkString16(failureNameIndex, failureNameKey ^ failureNameKeyMask) + classNames[failureNameSlot] : Integer.valueOf(emptyNamesPlaceholder))
          + linkString17(failureSuffixIndex, failureSuffixKey ^ failureSuffixKeyMask), e);
    }
  }

  /**
   * Passes value to keyByteS on the object reached from the player's handle: handle, then the
   * timeSeedB field, then on newer servers the zeroFlag field inside it. A null handle returns
   * silently, null value or missing fields throw IllegalArgumentException, and
   * IllegalAccessException propagates from Field.get.
   */
  public static void applyToPlayer(Player player, Object value) throws IllegalAccessException {
    // The three checks run before any reflection, so nothing is invoked when a precondition fails.
    if (value == null) throw new IllegalArgumentException(linkString18(nullValueMessageIndex, nullValueMessageKey));
    if (timeSeedB == null) throw new IllegalArgumentException(linkString19(missingFieldMessageIndex & missingFieldMessageIndexMask, missingFieldMessageKey));
    if (zeroFlag == null) throw new IllegalArgumentException(linkString20(missingInnerFieldMessageIndex, missingInnerFieldMessageKey ^ missingInnerFieldMessageKeyMask));

    Object playerhandle = getPlayerHandle(player);
    // A missing handle method or null handle is treated as nothing to do rather than as an error.
    if (playerhandle == null) return;

    // Read from the handle, not from the Player, so this relies on timeSeedB having been found on
    // playerClass.
    Object connection = timeSeedB.get(playerhandle);
    // The version test must match the one in the static block, because the method in keyByteS was
    // searched on the inner field's type only on newer servers.
    if (ServerVersion.getCurrent().isAtLeast(ServerVersion.SUPPORTED_VERSION_G)) {
      Object networkmanager = zeroFlag.get(connection);
      Method method = keyByteS;
      // The argument array length and slot come from innerArgumentCount and innerArgumentSlot, and
      // must match the method's parameter list for the call to succeed.
      Object[] arguments = new Object[innerArgumentCount];
      arguments[innerArgumentSlot] = value;
      ReflectionUtil.invokeMethod(method, networkmanager, arguments);
    } else {
      Method method = keyByteS;
      // Same call as above, but made on the connection object itself, with its own count and slot
      // fields.
      Object[] arguments = new Object[directArgumentCount];
      arguments[directArgumentSlot] = value;
      ReflectionUtil.invokeMethod(method, connection, arguments);
    }
  }

  /**
   * Tries candidate names in array order and returns the first class ClassFinder finds. A
   * candidate that throws is printed and skipped, and an empty array or no hit returns null. The
   * input array is modified: entries from mapStartIndex on are replaced by their
   * ClassNameMapper.map result.
   */
  @Nullable
  public static Class<?> findClassFromNames(String... classNames) {
    // map names
    for (int i = mapStartIndex; i < classNames.length; i++) {
      classNames[i] = ClassNameMapper.map(classNames[i]);
    }

    // load class
    String[] names = classNames;
    int classNamesLength = names.length;
    // Each name is passed once more through ClassNameMapper.map before the lookup, with an empty
    // extra-argument array sized by lookupArgumentCount.
    for (int index = lookupStartIndex; index < classNamesLength; index++) {
      String name = names[index];
      try {
        Class<?> clazz;
        if ((clazz = ClassFinder.findClass(ClassNameMapper.map(name), new String[lookupArgumentCount])) == null) {
          continue;
        }
        return clazz;
      } catch (Throwable throwable) {
        throwable.printStackTrace();
      }
    }
    return null;
  }

  // links a call site to the static method named "a"
  private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
    // Builds a MutableCallSite whose target is a static method of this class, its type parsed from
    // a descriptor and adapted with asType to the call site's requested type. Any failure is
    // wrapped in a RuntimeException whose message includes the requested name and type.
    try {
      return new MutableCallSite(lookup.findStatic(ClassResolver.class,
          new String(new byte[] {97}, StandardCharsets.UTF_8),
          MethodType.fromMethodDescriptorString(StringSourceVelvet.decodeEcho("",
          (byte) 115, 69), ClassResolver.class.getClassLoader())).asType(type));
    } catch (Exception exception) {
      throw new RuntimeException(StringSourceCobalt.decodeEcho("",
          (byte) 115, 69) + name
          + StringSourceTopaz.decodeAlpha("", (byte) 115, 65) + type.toString(),
          exception);
    }
  }

  public static void placeholder() {
  }

  /**
   * Invokes maskAll on the player with an argument array sized by handleArgumentCount, a reverse
   * of 0 and so empty; returns null when maskAll was not resolved.
   */
  @Nullable
  public static Object getPlayerHandle(Player player) {
    return maskAll != null ? ReflectionUtil.invokeMethod(maskAll, player, new Object[handleArgumentCount]) : null;
  }

  private static void initEncryptedStrings() {
    try {
      // keySeed is XORed with the same constant that method a uses, but without the extra 0x67
      // mixed into a's seeds.
      keySeed = -5442546133181229867L;
      long longbeseed = keySeed ^ 0x8f928538cc0d360bL;
      Cipher cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
      SecretKeyFactory skf = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
      // Key bytes are taken big-endian, the same as in method a: key[0] is the top byte and key[i]
      // is byte i from the top.
      byte[] key = new byte[8];
      key[0] = (byte) (longbeseed >>> 56);
      for (int i = 1; i < 8; i++) {
        key[i] = (byte) (longbeseed << i * 8 >>> 56);
      }
      // Mode 2 is Cipher.DECRYPT_MODE.
      cipher.init(2, skf.generateSecret(new DESKeySpec(key)), new IvParameterSpec(new byte[8]));
      // count is 1, so the loop runs once, with part 0.
      int count = 1;
      for (int part = 0; part < count; part++) {
        switch (part) {
          case 0:
            // Entries 0 to 20 are written, so encryptedDataSize must be at least 21 or this throws
            // ArrayIndexOutOfBoundsException, which rethrow passes out unchanged.
            zeroOffset[0] = StringSourceAmber.decodeFoxtrot("", (byte) 125, 70);
            zeroOffset[1] = StringSourceBasalt.decodeDelta("", (byte) 125, 68);
            zeroOffset[2] = StringSourceCobalt.decodeBravo("", (byte) 125, 66);
            zeroOffset[3] = StringSourceDune.decodeBravo("", (byte) 125, 66);
            zeroOffset[4] = StringSourceEmber.decodeEcho("", (byte) 125, 69);
            zeroOffset[5] = StringSourceFlint.decodeFoxtrot("", (byte) 125, 70);
            zeroOffset[6] = StringSourceGarnet.decodeCharlie("", (byte) 125, 67);
            zeroOffset[7] = StringSourceHarbor.decodeBravo("", (byte) 125, 66);
            zeroOffset[8] = StringSourceBasalt.decodeCharlie("", (byte) 125, 67);
            zeroOffset[9] = StringSourceIris.decodeEcho("", (byte) 125, 69);
            zeroOffset[10] = StringSourceJade.decodeBravo("", (byte) 125, 66);
            zeroOffset[11] = StringSourceKestrel.decodeFoxtrot("", (byte) 125, 70);
            zeroOffset[12] = StringSourceLumen.decodeEcho("", (byte) 125, 69);
            zeroOffset[13] = StringSourceMarble.decodeFoxtrot("", (byte) 125, 70);
            zeroOffset[14] = StringSourceNickel.decodeEcho("", (byte) 125, 69);
            zeroOffset[15] = StringSourceIris.decodeAlpha("", (byte) 125, 65);
            zeroOffset[16] = StringSourceOnyx.decodeEcho("", (byte) 125, 69);
            zeroOffset[17] = StringSourcePewter.decodeBravo("", (byte) 125, 66);
            zeroOffset[18] = StringSourceNickel.decodeCharlie("", (byte) 125, 67);
            zeroOffset[19] = StringSourceGarnet.decodeBravo("", (byte) 125, 66);
            zeroOffset[20] = StringSourceQuartz.decodeAlpha("", (byte) 125, 65);
            break;
          case 1:
            zeroOffset[0] = StringSourceJade.decodeFoxtrot("", (byte) 125, 70);
            zeroOffset[1] = StringSourceOnyx.decodeDelta("", (byte) 125, 68);
            zeroOffset[2] = StringSourceRuby.decodeAlpha("", (byte) 125, 65);
            zeroOffset[3] = StringSourceSlate.decodeCharlie("", (byte) 125, 67);
            zeroOffset[4] = StringSourceLumen.decodeEcho("", (byte) 125, 69);
            zeroOffset[5] = StringSourceTopaz.decodeDelta("", (byte) 125, 68);
            zeroOffset[6] = StringSourcePewter.decodeFoxtrot("", (byte) 125, 70);
            zeroOffset[7] = StringSourceUmber.decodeCharlie("", (byte) 125, 67);
            zeroOffset[8] = StringSourceVelvet.decodeAlpha("", (byte) 125, 65);
            zeroOffset[9] = StringSourceAmber.decodeAlpha("", (byte) 125, 65);
            zeroOffset[10] = StringSourceKestrel.decodeAlpha("", (byte) 125, 65);
            zeroOffset[11] = StringSourceBasalt.decodeEcho("", (byte) 125, 69);
            zeroOffset[12] = StringSourceHarbor.decodeDelta("", (byte) 125, 68);
            zeroOffset[13] = StringSourceWillow.decodeAlpha("", (byte) 125, 65);
            zeroOffset[14] = StringSourceXenon.decodeEcho("", (byte) 125, 69);
            zeroOffset[15] = StringSourceMarble.decodeCharlie("", (byte) 125, 67);
            zeroOffset[16] = StringSourceLumen.decodeDelta("", (byte) 125, 68);
            zeroOffset[17] = StringSourceNickel.decodeEcho("", (byte) 125, 69);
            zeroOffset[18] = StringSourceYarrow.decodeEcho("", (byte) 125, 69);
            zeroOffset[19] = StringSourceXenon.decodeBravo("", (byte) 125, 66);
            zeroOffset[20] = StringSourceAmber.decodeCharlie("", (byte) 125, 67);
            break;
          case 2:
            zeroOffset[0] = StringSourceZinc.decodeFoxtrot("", (byte) 125, 70);
            break;
          case 4:
            zeroOffset[0] = StringSourceAmber.decodeAlpha("", (byte) 125, 65);
            break;
          default:
            break;
        }
      }
    } catch (Throwable throwable) {
      // rethrow lets a checked Throwable leave a method without a throws clause; the throw keyword
      // makes the compiler treat this branch as ending.
      throw rethrow(throwable);
    }
  }

  // decrypts and caches the string stored at the given index
  private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException,
      InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
    // The seed is mixed with 0x67 and a fixed constant, so a given seed always yields the same DES
    // key. The cache is keyed by index only: once an index is decrypted, seeds passed on later
    // calls for it are ignored. Nothing synchronizes the cache, so two threads may both decrypt
    // the same index.
    long longbeseed = seed ^ 0x67L ^ 0x8f928538cc0d360bL;
    if (decryptedStringCache[index] == null) {
      Cipher cipher;
      SecretKeyFactory skf;
      try {
        cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
        skf = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
      } catch (Exception e) {
        // The original exception is not attached as the cause.
        throw new RuntimeException(StringSourceXenon.decodeBravo("", (byte) 44, 66));
      }
      byte[] key = new byte[8];
      // Example: longbeseed 0x0102030405060708L gives key[0] = 0x01, and for i = 1 the shift left
      // by 8 drops the top byte, so >>> 56 yields 0x02; the key becomes {1, 2, 3, 4, 5, 6, 7, 8}.
      key[0] = (byte) (longbeseed >>> 56);
      for (int i = 1; i < 8; i++) {
        key[i] = (byte) (longbeseed << i * 8 >>> 56);
      }
      // Mode 2 is Cipher.DECRYPT_MODE; DESKeySpec reads the eight key bytes built above.
      cipher.init(2, skf.generateSecret(new DESKeySpec(key)), new IvParameterSpec(new byte[8]));
      // Base64-decodes the stored entry, decrypts it and decodes the bytes as UTF-8 before
      // caching.
      decryptedStringCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(zeroOffset[index])), StandardCharsets.UTF_8);
    }
    return decryptedStringCache[index];
  }

  /**
   * Casting to the type variable T is unchecked and erased, so any Throwable, checked ones
   * included, is thrown as is; the RuntimeException return type exists only so callers can write
   * throw rethrow(t).
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
    throw (T) t;
  }

  /**
   * Uses Linkage cell 0; later linkStringN methods use cell N + 1 because cell 1 holds the shared
   * bootstrap handle. The first call links the call site and stores it, or stores the
   * LinkageError, and each later call reuses that stored result.
   */
  private static String linkString0(final int p0, final long p1) {
    Linkage linkage = Linkage.cells.get(0);
    if (linkage == null) {
      try {
        // If bootstrapHandle's cell holds an error, get throws it here, and it is cached in cell 0
        // as well.
        linkage = Linkage.keep(0, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
      } catch (LinkageError error) {
        linkage = Linkage.keep(0, null, error);
      }
    }
    try {
      // invokeExact needs the call shape (int, long) returning String to match the target exactly;
      // the final int and long parameters and the String cast provide that shape.
      return (String) ((CallSite) linkage.get()).getTarget().invokeExact(p0, p1);
    } catch (Throwable throwable) {
      // pass rethrows anything the target throws, checked or not, unwrapped.
      throw Linkage.pass(throwable);
    }
  }

  /**
   * Looks up, once, a static method of this class with the (Lookup, String, MethodType) -> Object
   * signature and caches it in cell 1, shared by every linkStringN method. Reflective failures are
   * converted by Linkage.failure, so get on this cell always throws a LinkageError.
   */
  private static MethodHandle bootstrapHandle() {
    Linkage linkage = Linkage.cells.get(1);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(1,
            MethodHandles.lookup().findStatic(ClassResolver.class, "", bootstrapType()), null);
      } catch (ReflectiveOperationException error) {
        linkage = Linkage.keep(1, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linkage = Linkage.keep(1, null, error);
      }
    }
    return (MethodHandle) linkage.get();
  }

  /**
   * Signature of the bootstrap lookup in bootstrapHandle: a Lookup, a name and a MethodType,
   * returning Object.
   */
  private static MethodType bootstrapType() {
    Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(Object.class, parameters);
  }

  /**
   * Type every string call site is linked with; Linkage.link rejects a call site whose target type
   * differs from it.
   */
  private static MethodType stringSiteType() {
    Class<?>[] parameters = {int.class, long.class};
    return MethodType.methodType(String.class, parameters);
  }

  /**
   * Uses Linkage cell 2; otherwise the same as linkString0.
   */
  private static String linkString1(final int p0, final long p1) {
    Linkage linkage = Linkage.cells.get(2);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(2, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
      } catch (LinkageError error) {
        linkage = Linkage.keep(2, null, error);
      }
    }
    try {
      return (String) ((CallSite) linkage.get()).getTarget().invokeExact(p0, p1);
    } catch (Throwable throwable) {
      throw Linkage.pass(throwable);
    }
  }

  /**
   * Uses Linkage cell 3; otherwise the same as linkString0.
   */
  private static String linkString2(final int p0, final long p1) {
    Linkage linkage = Linkage.cells.get(3);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(3, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
      } catch (LinkageError error) {
        linkage = Linkage.keep(3, null, error);
      }
    }
    try {
      return (String) ((CallSite) linkage.get()).getTarget().invokeExact(p0, p1);
    } catch (Throwable throwable) {
      throw Linkage.pass(throwable);
    }
  }

  /**
   * Uses Linkage cell 4; otherwise the same as linkString0.
   */
  private static String linkString3(final int p0, final long p1) {
    Linkage linkage = Linkage.cells.get(4);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(4, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
      } catch (LinkageError error) {
        linkage = Linkage.keep(4, null, error);
      }
    }
    try {
      return (String) ((CallSite) linkage.get()).getTarget().invokeExact(p0, p1);
    } catch (Throwable throwable) {
      throw Linkage.pass(throwable);
    }
  }

  /**
   * Uses Linkage cell 5; otherwise the same as linkString0.
   */
  private static String linkString4(final int p0, final long p1) {
    Linkage linkage = Linkage.cells.get(5);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(5, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
      } catch (LinkageError error) {
        linkage = Linkage.keep(5, null, error);
      }
    }
    try {
      return (String) ((CallSite) linkage.get()).getTarget().invokeExact(p0, p1);
    } catch (Throwable throwable) {
      throw Linkage.pass(throwable);
    }
  }

  /**
   * Uses Linkage cell 6; otherwise the same as linkString0.
   */
  private static String linkString5(final int p0, final long p1) {
    Linkage linkage = Linkage.cells.get(6);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(6, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
      } catch (LinkageError error) {
        linkage = Linkage.keep(6, null, error);
      }
    }
    try {
      return (String) ((CallSite) linkage.get()).getTarget().invokeExact(p0, p1);
    } catch (Throwable throwable) {
      throw Linkage.pass(throwable);
    }
  }

  /**
   * Uses Linkage cell 7; otherwise the same as linkString0.
   */
  private static String linkString6(final int p0, final long p1) {
    Linkage linkage = Linkage.cells.get(7);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(7, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
      } catch (LinkageError error) {
        linkage = Linkage.keep(7, null, error);
      }
    }
    try {
      return (String) ((CallSite) linkage.get()).getTarget().invokeExact(p0, p1);
    } catch (Throwable throwable) {
      throw Linkage.pass(throwable);
    }
  }

  /**
   * Uses Linkage cell 8; otherwise the same as linkString0.
   */
  private static String linkString7(final int p0, final long p1) {
    Linkage linkage = Linkage.cells.get(8);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(8, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
      } catch (LinkageError error) {
        linkage = Linkage.keep(8, null, error);
      }
    }
    try {
      return (String) ((CallSite) linkage.get()).getTarget().invokeExact(p0, p1);
    } catch (Throwable throwable) {
      throw Linkage.pass(throwable);
    }
  }

  /**
   * Uses Linkage cell 9; otherwise the same as linkString0.
   */
  private static String linkString8(final int p0, final long p1) {
    Linkage linkage = Linkage.cells.get(9);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(9, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
      } catch (LinkageError error) {
        linkage = Linkage.keep(9, null, error);
      }
    }
    try {
      return (String) ((CallSite) linkage.get()).getTarget().invokeExact(p0, p1);
    } catch (Throwable throwable) {
      throw Linkage.pass(throwable);
    }
  }

  /**
   * Uses Linkage cell 10; otherwise the same as linkString0.
   */
  private static String linkString9(final int p0, final long p1) {
    Linkage linkage = Linkage.cells.get(10);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(10, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
      } catch (LinkageError error) {
        linkage = Linkage.keep(10, null, error);
      }
    }
    try {
      return (String) ((CallSite) linkage.get()).getTarget().invokeExact(p0, p1);
    } catch (Throwable throwable) {
      throw Linkage.pass(throwable);
    }
  }

  /**
   * Uses Linkage cell 11; otherwise the same as linkString0.
   */
  private static String linkString10(final int p0, final long p1) {
    Linkage linkage = Linkage.cells.get(11);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(11, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
      } catch (LinkageError error) {
        linkage = Linkage.keep(11, null, error);
      }
    }
    try {
      return (String) ((CallSite) linkage.get()).getTarget().invokeExact(p0, p1);
    } catch (Throwable throwable) {
      throw Linkage.pass(throwable);
    }
  }

  /**
   * Uses Linkage cell 12; otherwise the same as linkString0.
   */
  private static String linkString11(final int p0, final long p1) {
    Linkage linkage = Linkage.cells.get(12);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(12, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
      } catch (LinkageError error) {
        linkage = Linkage.keep(12, null, error);
      }
    }
    try {
      return (String) ((CallSite) linkage.get()).getTarget().invokeExact(p0, p1);
    } catch (Throwable throwable) {
      throw Linkage.pass(throwable);
    }
  }

  /**
   * Uses Linkage cell 13; otherwise the same as linkString0.
   */
  private static String linkString12(final int p0, final long p1) {
    Linkage linkage = Linkage.cells.get(13);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(13, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
      } catch (LinkageError error) {
        linkage = Linkage.keep(13, null, error);
      }
    }
    try {
      return (String) ((CallSite) linkage.get()).getTarget().invokeExact(p0, p1);
    } catch (Throwable throwable) {
      throw Linkage.pass(throwable);
    }
  }

  /**
   * Uses Linkage cell 14; otherwise the same as linkString0.
   */
  private static String linkString13(final int p0, final long p1) {
    Linkage linkage = Linkage.cells.get(14);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(14, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
      } catch (LinkageError error) {
        linkage = Linkage.keep(14, null, error);
      }
    }
    try {
      return (String) ((CallSite) linkage.get()).getTarget().invokeExact(p0, p1);
    } catch (Throwable throwable) {
      throw Linkage.pass(throwable);
    }
  }

  /**
   * Uses Linkage cell 15; otherwise the same as linkString0.
   */
  private static String linkString14(final int p0, final long p1) {
    Linkage linkage = Linkage.cells.get(15);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(15, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
      } catch (LinkageError error) {
        linkage = Linkage.keep(15, null, error);
      }
    }
    try {
      return (String) ((CallSite) linkage.get()).getTarget().invokeExact(p0, p1);
    } catch (Throwable throwable) {
      throw Linkage.pass(throwable);
    }
  }

  /**
   * Uses Linkage cell 16; otherwise the same as linkString0.
   */
  private static String linkString15(final int p0, final long p1) {
    Linkage linkage = Linkage.cells.get(16);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(16, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
      } catch (LinkageError error) {
        linkage = Linkage.keep(16, null, error);
      }
    }
    try {
      return (String) ((CallSite) linkage.get()).getTarget().invokeExact(p0, p1);
    } catch (Throwable throwable) {
      throw Linkage.pass(throwable);
    }
  }

  /**
   * Uses Linkage cell 17; otherwise the same as linkString0.
   */
  private static String linkString16(final int p0, final long p1) {
    Linkage linkage = Linkage.cells.get(17);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(17, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
      } catch (LinkageError error) {
        linkage = Linkage.keep(17, null, error);
      }
    }
    try {
      return (String) ((CallSite) linkage.get()).getTarget().invokeExact(p0, p1);
    } catch (Throwable throwable) {
      throw Linkage.pass(throwable);
    }
  }

  /**
   * Uses Linkage cell 18; otherwise the same as linkString0.
   */
  private static String linkString17(final int p0, final long p1) {
    Linkage linkage = Linkage.cells.get(18);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(18, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
      } catch (LinkageError error) {
        linkage = Linkage.keep(18, null, error);
      }
    }
    try {
      return (String) ((CallSite) linkage.get()).getTarget().invokeExact(p0, p1);
    } catch (Throwable throwable) {
      throw Linkage.pass(throwable);
    }
  }

  /**
   * Uses Linkage cell 19; otherwise the same as linkString0.
   */
  private static String linkString18(final int p0, final long p1) {
    Linkage linkage = Linkage.cells.get(19);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(19, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
      } catch (LinkageError error) {
        linkage = Linkage.keep(19, null, error);
      }
    }
    try {
      return (String) ((CallSite) linkage.get()).getTarget().invokeExact(p0, p1);
    } catch (Throwable throwable) {
      throw Linkage.pass(throwable);
    }
  }

  /**
   * Uses Linkage cell 20; otherwise the same as linkString0.
   */
  private static String linkString19(final int p0, final long p1) {
    Linkage linkage = Linkage.cells.get(20);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(20, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
      } catch (LinkageError error) {
        linkage = Linkage.keep(20, null, error);
      }
    }
    try {
      return (String) ((CallSite) linkage.get()).getTarget().invokeExact(p0, p1);
    } catch (Throwable throwable) {
      throw Linkage.pass(throwable);
    }
  }

  /**
   * Uses Linkage cell 21, the last of the 22 cells; otherwise the same as linkString0.
   */
  private static String linkString20(final int p0, final long p1) {
    Linkage linkage = Linkage.cells.get(21);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(21, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
      } catch (LinkageError error) {
        linkage = Linkage.keep(21, null, error);
      }
    }
    try {
      return (String) ((CallSite) linkage.get()).getTarget().invokeExact(p0, p1);
    } catch (Throwable throwable) {
      throw Linkage.pass(throwable);
    }
  }

  /**
   * Immutable link result that holds either a linked value or the LinkageError raised while
   * linking, stored in a shared per-slot array so each slot is linked at most once successfully.
   */
  private static final class Linkage {
    /**
     * Cell 0 and cells 2 to 21 belong to linkString0 and linkString1 to linkString20, and cell 1
     * to bootstrapHandle; adding a linkString method needs a larger array.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(22);

    final Object value;

    final LinkageError error;

    Linkage(Object value, LinkageError error) {

      this.value = value;

      this.error = error;

    }

    static Linkage keep(int index, Object value, LinkageError error) {

      // compareAndSet only writes into an empty cell, so when two threads link at once the first
      // stored result wins and both return it, not their own.
      cells.compareAndSet(index, null, new Linkage(value, error));

      return cells.get(index);

    }

    Object get() {

      // A cached failure is thrown again on every call, so a slot that failed to link keeps
      // failing the same way.
      if (error != null) throw error;

      return value;

    }

    /**
     * Calls the bootstrap handle with lookup, name and type, and accepts only a CallSite whose
     * target type equals the requested type, arguments[2]. Errors pass through unchanged, and any
     * other Throwable is wrapped in BootstrapMethodError, so callers that catch LinkageError cache
     * every failure.
     */
    static Object link(MethodHandle method, Object... arguments) {

      try {

        Object result = method.invokeWithArguments(arguments);

        if (!(result instanceof CallSite)) throw new ClassCastException();

        if (!((CallSite) result).getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();

        return result;

      } catch (Error error) {

        throw error;

      } catch (Throwable throwable) {

        throw new BootstrapMethodError(throwable);

      }

    }

    static Object constant(MethodHandle method, Object... arguments) {

      try {

        if (method.type().parameterCount() < 2 || method.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();

        return MethodHandles.identity((Class<?>) arguments[2]).invoke(method.invokeWithArguments(arguments));

      } catch (Error error) {

        throw error;

      } catch (Throwable throwable) {

        throw new BootstrapMethodError(throwable);

      }

    }

    /**
     * Turns a reflective exception into the matching LinkageError: IllegalAccessError,
     * NoSuchMethodError or NoSuchFieldError, and IncompatibleClassChangeError for other kinds. A
     * cause that is already a LinkageError is returned as is; otherwise the cause, or the
     * exception when it has none, is attached.
     */
    static LinkageError failure(ReflectiveOperationException exception) {

      if (exception.getCause() instanceof LinkageError) return (LinkageError) exception.getCause();

      LinkageError error = new IncompatibleClassChangeError(exception.getMessage());

      if (exception instanceof IllegalAccessException) error = new IllegalAccessError(exception.getMessage());

      if (exception instanceof NoSuchMethodException) error = new NoSuchMethodError(exception.getMessage());

      if (exception instanceof NoSuchFieldException) error = new NoSuchFieldError(exception.getMessage());

      error.initCause(exception.getCause() == null ? exception : exception.getCause());

      return error;

    }

    /**
     * Same unchecked rethrow as ClassResolver.rethrow, used to pass call-site failures out of the
     * linkString methods as they were thrown.
     */
    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {

      throw (T) throwable;

    }

  }

}
