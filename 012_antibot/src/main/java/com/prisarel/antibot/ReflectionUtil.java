/*
 * Reports at runtime whether a class, declared method or declared field exists, returning false or
 * null instead of throwing; result flags come from the static block.
 */
package com.prisarel.antibot;

import javax.annotation.Nullable;

public class ReflectionUtil {
   private static int methodFound;
   private static int fieldMissing;
   private static int methodMissing;
   private static int presentFlag = Integer.reverse(Integer.MIN_VALUE);
   private static int absentFlag = 0 >>> 179 | 0 << ~179 + 1;
   private static int firstIndex;
   private static int fieldFound;

   /**
    * presentFlag is 1 and absentFlag 0, so this is true exactly when findClass returns a class.
    */
   public static boolean isClassPresent(String name, String... fallbacks) {
      return findClass(name, fallbacks) != null ? (presentFlag & 1) != 0 : (absentFlag & 1) != 0;
   }

   public static boolean hasMethod(Class<?> type, String name, Class<?>... parameterTypes) {
      try {
         // Only methods declared on type itself count, not inherited ones; hasField behaves the
         // same for fields.
         type.getDeclaredMethod(name, parameterTypes);
         return methodFound != 0;
      } catch (NoSuchMethodException e) {
         return methodMissing != 0;
      }
   }

   @Nullable
   public static Class<?> findClass(String name, String... fallbacks) {
      try {
         return Class.forName(name);
      } catch (ClassNotFoundException | NoClassDefFoundError e) {
         // Once the primary name fails, the fallbacks are tried in order from firstIndex (0), and
         // the first that loads is returned.
         String[] candidates = fallbacks;
         int length = candidates.length;
         int index = firstIndex;
         while (index < length) {
            String candidate = candidates[index];
            try {
               return Class.forName(candidate);
            } catch (ClassNotFoundException | NoClassDefFoundError e1) {
               index++;
            }
         }
         return null;
      }
   }

   public static boolean hasField(Class<?> type, String name) {
      try {
         type.getDeclaredField(name);
         return fieldFound != 0;
      } catch (NoSuchFieldException e) {
         return fieldMissing != 0;
      }
   }

   static {
      // Shift distances are taken mod 32, so 4 >>> 194 is 4 >>> 2 = 1 and 4 << -194 is 4 << 30,
      // which overflows to 0.
      methodFound = (4 >>> 194 | 4 << -194) & ~0;
      methodMissing = (0 >>> 216 | 0 << ~216 + 1) & ~0;
      fieldFound = Integer.reverse(Integer.MIN_VALUE);
      fieldMissing = 0 >>> 250 | 0 << ~250 + 1;
      firstIndex = (0 >>> 248 | 0 << -248) & ~0;
   }
}
