/*
 * Probes by reflection for classes, declared fields and declared methods. Lookup failures become
 * null or false, so callers can test for optional APIs without catching exceptions. hasClass is
 * built on findClass.
 */
package com.prisarel.antibot;

import javax.annotation.Nullable;

public class ReflectUtils {
   private static int classFoundFlag = Integer.reverse(Integer.MIN_VALUE);
   private static int classMissingFlag = Integer.reverse(0);
   private static int fieldFoundFlag = Integer.reverse(Integer.MIN_VALUE);
   private static int fieldMissingFlag = (0 >>> 59 | 0 << ~59 + 1) & ~0;
   private static int searchStartIndex = Integer.reverse(0);
   private static int methodFoundFlag = (2097152 >>> 213 | 2097152 << ~213 + 1) & ~0;
   private static int methodMissingFlag = Integer.reverse(0);

   /**
    * Tries className first, then each fallback in order, and returns the first class that loads.
    * It returns null when none load or no fallbacks are given. NoClassDefFoundError is caught as
    * well, so a class that fails to link counts as missing.
    */
   @Nullable
   public static Class<?> findClass(String className, String... fallbackClassNames) {
      try {
         return Class.forName(className);
      } catch (ClassNotFoundException | NoClassDefFoundError e) {
         String[] names = fallbackClassNames;
         int length = names.length;

         for(int index = searchStartIndex; index < length; ++index) {
            String fallback = names[index];

            try {
               return Class.forName(fallback);
            } catch (ClassNotFoundException | NoClassDefFoundError ignored) {
            }
         }

         return null;
      }
   }

   /**
    * getDeclaredField only sees fields declared on clazz itself, not inherited ones.
    */
   public static boolean hasField(Class<?> clazz, String fieldName) {
      try {
         clazz.getDeclaredField(fieldName);
         return fieldFoundFlag != 0;
      } catch (NoSuchFieldException e) {
         return fieldMissingFlag != 0;
      }
   }

   public static boolean hasClass(String className, String... fallbackClassNames) {
      return findClass(className, fallbackClassNames) != null ? (classFoundFlag & 1) != 0 : (classMissingFlag & 1) != 0;
   }

   /**
    * Parameter types must match the declaration exactly, and inherited methods are not seen.
    * methodFoundFlag works out to 1: 2^21 shifted right by 21 is 1, and shifted left by 11 it
    * overflows to 0.
    */
   public static boolean hasMethod(Class<?> clazz, String methodName, Class<?>... parameterTypes) {
      try {
         clazz.getDeclaredMethod(methodName, parameterTypes);
         return methodFoundFlag != 0;
      } catch (NoSuchMethodException e) {
         return methodMissingFlag != 0;
      }
   }
}
