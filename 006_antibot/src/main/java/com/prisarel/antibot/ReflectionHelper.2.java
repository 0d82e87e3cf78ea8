/*
 * Wraps Java reflection so callers get fields, methods and constructors already made accessible.
 * The find and OrNull variants return null when a lookup or call fails, and the get variants pass
 * the reflection exception on. Argument-error messages come from decode and decodeAlt. These
 * lazily link a MutableCallSite through the bootstrap method c and cache each link in a
 * CallSiteLinkage slot. The site's target, a, decrypts a Base64 entry of encodedStrings with a DES
 * key and caches the text in decodedCache. The static initializer must allocate both tables before
 * initTables fills one of them.
 */
package com.prisarel.antibot;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class ReflectionHelper {

  /**
   * keyHigh and keyLow are XORed together to form the key that findFieldAt passes to decode.
   * altKeyHigh and altKeyLow play the same role for decodeAlt.
   */
  private static long keyHigh = Long.reverse(5226181180731692736L);

  private static long keyLow = Long.reverse(-6773413839565225984L);
  /**
   * Reversing or rotating zero gives zero. So startIndex, siteIndex, fieldStartIndex,
   * fieldScanStart and lookupStart are all zero, and every scan starts at the first element.
   */
  private static int startIndex = Integer.reverse(0);
  /**
   * The access flags are only read as flag != 0 when they are passed to setAccessible.
   */
  private static int methodAccessFlag = (4194304 >>> 118 | 4194304 << ~118 + 1);
  private static int siteIndex = (0 >>> 155 | 0 << ~155 + 1);
  private static int fieldStartIndex = Integer.reverse(0);
  private static int fieldAccessFlag = Integer.reverse(-2147483648);

  private static int fieldScanStart = (0 >>> 161 | 0 << ~161 + 1);

  /**
   * Table index of the message decodeAlt produces when findFirstField receives no names.
   */
  private static int lookupIndex = (32 >>> 5 | 32 << ~5 + 1);
  private static long altKeyLow = Long.reverse(-6773413839565225984L);
  private static long altKeyHigh = Long.reverse(5226181180731692736L);
  private static int lookupStart = (0 >>> 15 | 0 << ~15 + 1) & ~0;
  private static int fieldNameAccessFlag = (1073741824 >>> 62 | 1073741824 << (-62)) & ~0;
  private static int constructorAccessFlag = (4194304 >>> 86 | 4194304 << ~86 + 1);
  private static int methodNameAccessFlag = (4096 >>> 76 | 4096 << ~76 + 1);

  /**
   * Sizes of the two string tables, set in the static block before the arrays are allocated.
   */
  private static int decodedCount;
  private static int encodedCount;
  /**
   * decodedCache holds plaintext that a fills lazily per index. encodedStrings holds the Base64
   * text that a reads on a cache miss.
   */
  private static String[] decodedCache;
  private static String[] encodedStrings;
  /**
   * Set by initTables, which XORs it with a constant to form its cipher key.
   */
  private static long cipherKey;

  static {
    // The field initializers above run first, in textual order. This block then sizes and
    // allocates both tables before calling initTables, which writes into encodedStrings, so that
    // call must stay last.
    decodedCount = Integer.reverse(1073741824);
    encodedCount = (16 >>> 35 | 16 << -35);
    decodedCache = new String[decodedCount];
    encodedStrings = new String[encodedCount];
    initTables();
  }

  @Nullable
  public static Method findDeclaredMethod(
      Class<?> clazz, @Nullable String name,
      @Nullable Class<?> returnType,
      Class<?>... parameters) {
    // getDeclaredMethods returns only this class's own methods, in no particular order. When
    // several methods match, which one is returned is not fixed.
    Method[] methods = clazz.getDeclaredMethods();
    int count = methods.length;

    for (int index = startIndex; index < count; ++index) {
      Method method = methods[index];
      // A null name or return type matches anything, but the parameter types must match exactly
      // and in order. An empty parameters array matches only no-argument methods. Example: name
      // null, returnType int.class and parameters {String.class} returns the first int method that
      // takes one String.
      if ((name == null || method.getName().equals(name)) && (returnType == null || method
          .getReturnType().equals(returnType)) && Arrays.equals(method.getParameterTypes(),
          parameters)) {
        // The method is made accessible before it is returned, so callers can invoke private
        // members through it.
        method.setAccessible(methodAccessFlag != 0);
        return method;
      }
    }

    return null;
  }

  // Looked up by name through the call site bootstrap below.
  private static String a(int index, long key)
      throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
    // The incoming key is XORed with two constants before use, so callers pass a mixed value
    // rather than the key bytes themselves.
    key ^= 69L;
    key ^= 0xb6122fd026dd3ba4L;
    // Each index is decrypted at most once, and later calls return the cached text. An index
    // beyond the table sizes throws ArrayIndexOutOfBoundsException.
    if (decodedCache[index] == null) {
      Cipher cipher;
      SecretKeyFactory factory;
      try {
        // Failure to obtain the cipher or key factory becomes an unchecked RuntimeException.
        // Callers therefore only see the checked key and padding exceptions declared on a.
        cipher = Cipher.getInstance(
            (new String(new byte[]{(byte) (27 + 41), (byte) (7 + 62), (byte) 83,
                (byte) (6 + 41), (byte) (39 + 28), (byte) (60 + 6), (byte) (33 + 34),
                (byte) (3 + 44), (byte) (63 + 17), (byte) (49 + 26), (byte) 67,
                (byte) (81 + 2), (byte) (44 + 9), (byte) (44 + 36), (byte) (93 + 4),
                (byte) (22 + 78), (byte) (35 + 65), (byte) (55 + 50), (byte) (45 + 65),
                (byte) (75 + 28)}, StandardCharsets.UTF_8)));
        factory = SecretKeyFactory.getInstance(
            (new String(new byte[]{(byte) 68, (byte) 69, (byte) (58 + 25)},
                StandardCharsets.UTF_8)));
      } catch (Exception e) {
        throw new RuntimeException(
            CipherStringsEight.decrypt(
                "\u019e\u01ab\u01aa\u016d\u01ad\u01a9\u01a4\u01ad\u01b8\u01a7\u0174\u01a7\u01b5\u01bc\u01b2\u01ac\u01ba\u01c0\u017c\u0511\u04ef\u050f\u050f\u04e6\u050b\u0505\u051b\u0509\u0516",
                (byte) 94, 65));
      }

      // Splits the 64-bit key into 8 bytes, most significant first, where byte i is (key << 8*i)
      // >>> 56. Example: key 0x0102030405060708 gives bytes 01 02 03 04 05 06 07 08. DESKeySpec
      // then uses these bytes as key material.
      byte[] bytes = new byte[8];
      bytes[0] = (byte) ((int) (key >>> 56));

      for (int i = 1; i < 8; ++i) {
        bytes[i] = (byte) ((int) (key << i * 8 >>> 56));
      }

      // The entry is Base64-decoded, decrypted and stored as UTF-8 text in the cache slot, and
      // that slot is what gets returned.
      cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(bytes)),
          new IvParameterSpec(new byte[8]));
      decodedCache[index] =
          new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])),
              StandardCharsets.UTF_8);
    }

    return decodedCache[index];
  }

  /**
   * The return value is cast to T without a check. Exceptions thrown by the target arrive wrapped
   * in InvocationTargetException, as Method.invoke does.
   */
  public static <T> T invokeMethod(Method method, Object instance, Object... params)
      throws IllegalAccessException, InvocationTargetException {
    return (T) method.invoke(instance, params);
  }

  /**
   * Returns null when the method is null or the call fails with a caught exception. That null
   * cannot be told apart from a method that itself returned null.
   */
  public static <T> T invokeStaticOrNull(Method method, Object... params) {
    if (method != null) {
      try {
        return invokeStatic(method, params);
      } catch (InvocationTargetException | IllegalAccessException | ClassCastException e) {
        return null;
      }
    } else {
      return null;
    }
  }

  @Nullable
  public static Field findFieldAt(Class<?> clazz, @Nullable Class<?> type, int targetIndex) {
    // A negative index is rejected, with a message built from decode followed by the index.
    if (targetIndex < 0) {
      throw new IllegalArgumentException(
          decode(siteIndex, keyHigh ^ keyLow) + targetIndex);
    }

    // Only fields declared by clazz itself are scanned, and getDeclaredFields gives no fixed
    // order. The field chosen for a given index therefore depends on the order the runtime
    // returns.
    Field[] fields = clazz.getDeclaredFields();
    if (fields.length > 0) {
      // matched counts only fields that pass the type filter. targetIndex is therefore a position
      // among matching fields, not among all fields.
      int matched = fieldStartIndex;
      int fieldCount = fields.length;

      for (int index = fieldScanStart; index < fieldCount; ++index) {
        Field field = fields[index];
        if (type != null) {
          Class<?> currentFieldType = field.getType();
          // Object.class only matches fields declared as Object; other types match
          // assignable fields that are not declared as Object.
          if (type == Object.class ? currentFieldType != Object.class
              : currentFieldType == Object.class || !type.isAssignableFrom(currentFieldType)) {
            // Example: with fields String s, Object o and Integer i and type Number.class, s and o
            // are skipped and i becomes match 0. With type Object.class, only o is counted.
            continue;
          }
        }

        // Once the count reaches targetIndex, the field is made accessible and returned. An index
        // past the last match falls through to null, as does a class with no fields.
        if (matched == targetIndex) {
          field.setAccessible(fieldAccessFlag != 0);
          return field;
        }
        ++matched;
      }
    }

    return null;
  }

  @Nullable
  public static <T> Constructor<T> findConstructor(Class<?> clazz, Class<?>... parameters) {
    // Returns null instead of throwing when no declared constructor has exactly these parameter
    // types.
    try {
      return getAccessibleConstructor(clazz, parameters);
    } catch (NoSuchMethodException | ClassCastException e) {
      return null;
    }
  }

  /**
   * Passes a null instance, which Method.invoke accepts only for static methods.
   */
  public static <T> T invokeStatic(Method method, Object... params)
      throws IllegalAccessException, InvocationTargetException {
    return invokeMethod(method, null, params);
  }

  public static Field getAccessibleField(Class<?> clazz, String name) throws NoSuchFieldException {
    // Searches only fields declared by clazz, not inherited ones. A missing name throws
    // NoSuchFieldException to the caller.
    Field field = clazz.getDeclaredField(name);
    field.setAccessible(fieldNameAccessFlag != 0);
    return field;
  }

  public static Method getAccessibleMethod(Class<?> clazz, String name,
      Class<?>... parameterTypes) throws NoSuchMethodException {
    // getDeclaredMethod needs the exact parameter types and searches only clazz's own methods.
    Method method = clazz.getDeclaredMethod(name, parameterTypes);
    method.setAccessible(methodNameAccessFlag != 0);
    return method;
  }

  public static <T> Constructor<T> getAccessibleConstructor(Class<?> clazz,
      Class<?>... parameterTypes)
      throws NoSuchMethodException {
    // The cast to Constructor<T> is unchecked, so T is whatever type the caller assigns the result
    // to.
    Constructor<T> constructor = (Constructor<T>) clazz.getDeclaredConstructor(parameterTypes);
    constructor.setAccessible(constructorAccessFlag != 0);
    return constructor;
  }

  @Nullable
  public static Method findMethod(Class<?> clazz, String name, Class<?>... parameters) {
    try {
      // Only NoSuchMethodException becomes null. Unchecked failures from the lookup, such as
      // SecurityException, still propagate.
      return getAccessibleMethod(clazz, name, parameters);
    } catch (NoSuchMethodException e) {
      return null;
    }
  }

  @Nullable
  public static <T> T invokeOrNull(Method method, Object instance, Object... params) {
    // Same null contract as invokeStaticOrNull, but with an instance so non-static methods can be
    // called.
    if (method != null) {
      try {
        return invokeMethod(method, instance, params);
      } catch (InvocationTargetException | IllegalAccessException | ClassCastException e) {
        return null;
      }
    } else {
      return null;
    }
  }

  // Call site bootstrap, looked up by name; binds the site to the static method "a".
  private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
    try {
      // The target's type is parsed from a descriptor string with this class's loader and adapted
      // to the requested type with asType. This makes the site's target type equal what
      // CallSiteLinkage.site checks.
      return new MutableCallSite(
          lookup.findStatic(ReflectionHelper.class,
              (new String(new byte[]{(byte) 97}, StandardCharsets.UTF_8)),
              (MethodType.fromMethodDescriptorString(
                  DescriptorStrings.decrypt(
                      "\u04e6\u0508\u050a\u04ea\u050e\u052d\u0525\u053b\u0527\u04f6\u0534\u052a\u0538\u0532\u04fb\u0520\u0542\u0541\u0539\u053f\u0539\u050e",
                      (byte) 2, 69), ReflectionHelper.class.getClassLoader()))
                  .asType(type)));
    } catch (Exception e) {
      // Any lookup or descriptor failure becomes a RuntimeException whose message includes the
      // requested name and type. The name argument is used only here. site then wraps the
      // exception in BootstrapMethodError.
      throw new RuntimeException(
          CipherStringsSeven.decrypt(
              "\u00e6\u00f3\u00f2\u00b5\u00f5\u00f1\u00ec\u00f5\u0100\u00ef\u00bc\u00ef\u00fd\u0104\u00fa\u00f4\u0102\u0108\u00c4\u0459\u0437\u0457\u0457\u042e\u0453\u044d\u0463\u0451\u045e\u00da",
              (byte) 2, 65)
              + name + CipherStringsThree.decrypt("\u04f8",
              (byte) 2,
              69) + type.toString(), e);
    }
  }

  private static void initTables() {
    try {
      // Forms the key as cipherKey XOR a constant and splits it most significant byte first, the
      // same way as in a.
      cipherKey = 245475403052146962L;
      long key = cipherKey ^ 0xb6122fd026dd3ba4L;

      Cipher cipher = Cipher.getInstance(
          (new String(new byte[]{(byte) (28 + 40), (byte) (51 + 18), (byte) (8 + 75),
              (byte) (2 + 45), (byte) (54 + 13), (byte) (35 + 31), (byte) (30 + 37),
              (byte) (41 + 6), (byte) (79 + 1), (byte) (40 + 35), (byte) (15 + 52),
              (byte) (48 + 35), (byte) 53, (byte) (17 + 63), (byte) (20 + 77), (byte) (35 + 65),
              (byte) (47 + 53), (byte) 105, (byte) (93 + 17), (byte) (90 + 13)},
              StandardCharsets.UTF_8)));
      SecretKeyFactory factory = SecretKeyFactory.getInstance(
          (new String(new byte[]{(byte) 68, (byte) 69, (byte) (15 + 68)},
              StandardCharsets.UTF_8)));

      byte[] bytes = new byte[8];
      bytes[0] = (byte) ((int) (key >>> 56));

      for (int shift = 1; shift < 8; ++shift) {
        bytes[shift] = (byte) ((int) (key << shift * 8 >>> 56));
      }

      cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(bytes)),
          new IvParameterSpec(new byte[8]));
      int count = 1;
      for (int entry = 0; entry < count; ++entry) {
        switch (entry) {
          case 0:
            // These entries are the Base64 text that a decrypts on demand by index.
            encodedStrings[0] = EncodedStrings14.decrypt(
                "\u04a4\u04c8\u049b\u0487\u04c8\u04ae\u048a\u04d1\u04a2\u04d2\u049f\u04b0\u04c7\u04d8\u0495\u04d4\u0493\u04b8\u04c6\u04b6\u04b6\u0499\u04db\u04aa\u04cb\u04cd\u04ce\u04d5\u04e7\u04d2\u04d1\u04dc",
                (byte) 52, 67);
            encodedStrings[1] = EncodedStrings12.decrypt(
                "\u0154\u013c\u011e\u0140\u0160\u0164\u0163\u0138\u0127\u0151\u0136\u0159\u0141\u0168\u0120\u0126\u016c\u015e\u015f\u0170\u0131\u013e\u0170\u0132\u0177\u0169\u0175\u0138\u0145\u0167\u0139\u015a",
                (byte) 52, 65);
            break;
          case 1:
            encodedStrings[0] = CipherStringsTwo.decrypt(
                "\u013a\u015e\u0131\u011d\u015e\u0144\u0120\u0167\u0138\u0168\u0135\u0146\u015d\u016e\u012b\u016a\u0129\u014e\u015c\u014c\u014c\u0175\u0177\u0148\u0177\u0177\u0166\u0158\u015b\u0171\u0137\u017c",
                (byte) 52, 66);
            encodedStrings[1] = CipherStringsFour.decrypt(
                "\u04be\u04a6\u0488\u04aa\u04ca\u04ce\u04cd\u04a2\u0491\u04bb\u04a0\u04c3\u04ab\u04d2\u048a\u0490\u04d6\u04c8\u04c9\u04da\u049b\u04b2\u04b6\u04e1\u049e\u04d8\u04e3\u04c4\u04c5\u04af\u04e9\u04e4\u04e8\u04b5\u04b4\u04e8\u04ca\u04e2\u04c3\u04cc\u04c3\u04bb\u04c0\u04b9",
                (byte) 52, 68);
            break;
          case 2:
            encodedStrings[0] = EncodedStringsAlt.decrypt(
                "\u0564\u0560\u054a\u0543\u0555\u054e\u0529\u0562\u0562\u0541\u0548\u053f\u0566\u0575\u0565\u0566\u0545\u0577\u0572\u0574\u0538\u056c\u0543\u0544",
                (byte) 52, 70);
            break;
          case 4:
            encodedStrings[0] = EncodedStringsSpare.decrypt(
                "\u012e\u0156\u011b\u0119\u0123\u0159\u015c\u0143\u013f\u011b\u0164\u012f",
                (byte) 52, 65);
            break;
          default:
            break;
        }
      }

    } catch (Throwable thrown) {
      // Any failure, checked or not, is rethrown without wrapping. Because this runs from the
      // static initializer, the JVM reports a non-Error as ExceptionInInitializerError and the
      // class cannot be used afterwards.
      throw rethrowUnchecked(thrown);
    }
  }

  @Nullable
  public static Field findFieldByIndex(Class<?> clazz, int index) {
    // Same as findFieldAt with no type filter, so the index counts every declared field.
    return findFieldAt(clazz, null, index);
  }

  @Nullable
  public static Field findFirstField(Class<?> clazz, String... names) {
    // An empty names array is rejected with the message decodeAlt returns for lookupIndex.
    if (names.length == 0) {
      throw new IllegalArgumentException(
          decodeAlt(lookupIndex, altKeyHigh ^ altKeyLow));
    } else {
      String[] candidates = names;
      int count = names.length;

      // Names are tried in order, and the first one declared on clazz wins; missing names are
      // skipped. Example: names {"x", "y"} where only y exists returns y. If neither exists, the
      // result is null.
      for (int index = lookupStart; index < count; ++index) {
        String name = candidates[index];

        try {
          return getAccessibleField(clazz, name);
        } catch (NoSuchFieldException e) {
          // ignored
        }
      }

      return null;
    }
  }

  /**
   * Throws t as T, which the compiler infers as an unchecked type, so checked exceptions pass
   * without being declared. It never returns; the RuntimeException return type only lets callers
   * write throw rethrowUnchecked(t).
   */
  private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable t)
      throws T {
    throw (T) t;
  }

  private static String decode(int index, long key) {
    String result;
    // Slot 0 caches the linked call site. On first use the site is built through bootstrapHandle
    // and stored with keep. A LinkageError is stored in its place, so every later call rethrows
    // it.
    CallSiteLinkage link = CallSiteLinkage.cells.get(0);
    if (link == null) {
      try {
        link = CallSiteLinkage.keep(0,
            CallSiteLinkage.site(bootstrapHandle(),
                MethodHandles.lookup(), "\u3e80", decryptType()), null);
      } catch (LinkageError error) {
        link = CallSiteLinkage.keep(0, null, error);
      }
    }

    try {
      // invokeExact needs the static call type to be exactly (int, long) String. The cast and the
      // argument types supply that, and site has already checked it against decryptType.
      result = (String) ((CallSite) link.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      // Throwables from the target, including a's checked exceptions, are passed on unwrapped by
      // pass.
      throw CallSiteLinkage.pass(thrown);
    }

    return result;
  }

  private static MethodHandle bootstrapHandle() {
    // Slot 1 caches the handle to c. A reflective failure is converted by failure into the
    // matching LinkageError, so it can be cached and rethrown by get.
    CallSiteLinkage link = CallSiteLinkage.cells.get(1);
    if (link == null) {
      try {
        link = CallSiteLinkage.keep(1,
            MethodHandles.lookup().findStatic(ReflectionHelper.class, "c", bootstrapType()), null);
      } catch (ReflectiveOperationException error) {
        link = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
      } catch (LinkageError error) {
        link = CallSiteLinkage.keep(1, null, error);
      }
    }

    return (MethodHandle) link.get();
  }

  private static MethodType bootstrapType() {
    // Must match c's declared parameters and Object return type exactly, because findStatic looks
    // c up by this type.
    Class<?>[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(Object.class, parameters);
  }

  private static MethodType decryptType() {
    // The (int, long) String type with which decode and decodeAlt request and invoke their call
    // sites.
    Class<?>[] parameters = new Class[]{Integer.TYPE, Long.TYPE};
    return MethodType.methodType(String.class, parameters);
  }

  private static String decodeAlt(int index, long key) {
    String result;
    // Same as decode but uses its own slot 2, so the two sites link and fail independently.
    CallSiteLinkage link = CallSiteLinkage.cells.get(2);
    if (link == null) {
      try {
        link = CallSiteLinkage.keep(2,
            CallSiteLinkage.site(bootstrapHandle(),
                MethodHandles.lookup(), "\u3e80", decryptType()), null);
      } catch (LinkageError error) {
        link = CallSiteLinkage.keep(2, null, error);
      }
    }

    try {
      result = (String) ((CallSite) link.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw CallSiteLinkage.pass(thrown);
    }

    return result;
  }

  // Lazily linked call sites and handles, cached per slot.
  private static final class CallSiteLinkage {

    /**
     * Slot 0 holds decode's site, slot 1 the bootstrap handle and slot 2 decodeAlt's site. Each
     * slot holds either a value or the LinkageError raised while linking it.
     */
    static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(3);
    final Object value;
    final LinkageError error;

    CallSiteLinkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * compareAndSet only stores into an empty slot. When threads race, the first entry wins and
     * every caller gets that same entry back from the slot.
     */
    static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
      cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
      return cells.get(cell);
    }

    Object get() {
      // A cached failure is rethrown on every access, so linking is not retried once it has
      // failed.
      if (this.error != null) {
        throw this.error;
      } else {
        return this.value;
      }
    }

    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        // The arguments are lookup, name and type. The result must be a CallSite whose target type
        // equals arguments[2]; otherwise ClassCastException or WrongMethodTypeException is thrown
        // and then wrapped below.
        Object made = bootstrap.invokeWithArguments(arguments);
        if (!(made instanceof CallSite)) {
          throw new ClassCastException();
        } else if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
          throw new WrongMethodTypeException();
        } else {
          return made;
        }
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
        } else {
          return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
        }
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    static LinkageError failure(ReflectiveOperationException thrown) {
      // A LinkageError cause is returned as is. Otherwise the exception type picks the error:
      // IllegalAccessError, NoSuchMethodError or NoSuchFieldError for the matching exception, and
      // IncompatibleClassChangeError for anything else.
      if (thrown.getCause() instanceof LinkageError) {
        return (LinkageError) thrown.getCause();
      } else {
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

        // The cause is the original cause when there is one, else the exception itself. Example: a
        // NoSuchMethodException with no cause becomes a NoSuchMethodError caused by that
        // exception.
        error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
        return error;
      }
    }

    /**
     * Rethrows without wrapping, like rethrowUnchecked, so a's checked exceptions reach the
     * callers of decode and decodeAlt unchanged.
     */
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      throw (T) thrown;
    }
  }

}
