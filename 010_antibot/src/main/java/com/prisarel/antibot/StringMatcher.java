/*
 * Checks at runtime whether a class, a declared field or a declared method exists, using
 * reflection and catching the not-found errors. Class checks try a primary name and then fallback
 * names in order.
 */
package com.prisarel.antibot;

import javax.annotation.Nullable;

public class StringMatcher {

  /**
   * The Found values each evaluate to 1 and the Missing values to 0, so the checks return true on
   * a hit and false on a miss; for example 32768 rotated right by 207 mod 32 = 15 gives 1.
   */
  private static int methodMissingValue = (0 >>> 134 | 0 << -134);

  private static int methodFoundValue = Integer.reverse(-2147483648);

  private static int classFoundValue =
      (32768 >>> 207 | 32768 << ~207 + 1) & ~0;

  private static int classMissingValue = (0 >>> 213 | 0 << ~213 + 1) & ~0;

  private static int fieldFoundValue =
      (536870912 >>> 189 | 536870912 << ~189 + 1);

  private static int fallbackStartIndex = Integer.reverse(0);

  private static int fieldMissingValue = Integer.reverse(0);

  public static boolean isClassPresent(
      final String className, final String... fallbacks) {
    return findClass(className, fallbacks) != null
        ? (classFoundValue & 1) != 0
        : (classMissingValue & 1) != 0;
  }

  /**
   * getDeclaredField sees only fields declared on this class itself, not inherited ones.
   */
  public static boolean hasField(
      final Class<?> clazz, final String fieldName) {
    try {
      clazz.getDeclaredField(fieldName);
      return fieldFoundValue != 0;
    } catch (NoSuchFieldException e) {
      return fieldMissingValue != 0;
    }
  }

  /**
   * Parameter types must match the declared ones exactly; inherited methods are not found.
   */
  public static boolean hasMethod(
      final Class<?> clazz,
      final String methodName,
      final Class<?>... parameterTypes) {
    try {
      clazz.getDeclaredMethod(methodName, parameterTypes);
      return methodFoundValue != 0;
    } catch (NoSuchMethodException e) {
      return methodMissingValue != 0;
    }
  }

  /**
   * Returns the first class that loads, trying className and then each fallback, or null if none
   * does; fallbacks must not be null.
   */
  @Nullable
  public static Class<?> findClass(
      final String className, final String... fallbacks) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException | NoClassDefFoundError ignored) {
    }
    // Try each fallback name in order until one loads.
    for (int i = fallbackStartIndex, length = fallbacks.length;
        i < length; i++) {
      final String classname = fallbacks[i];
      try {
        return Class.forName(classname);
      } catch (ClassNotFoundException | NoClassDefFoundError ignored) {
      }
    }
    return null;
  }
}
