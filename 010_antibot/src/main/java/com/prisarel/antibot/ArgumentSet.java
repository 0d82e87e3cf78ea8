package com.prisarel.antibot;

import lombok.Generated;

public class ArgumentSet {

   private final String[] values;
   private final boolean ignoreCase;
   private static int defaultCase = Integer.reverse(0);

   public static ArgumentSet of(String... allowedValues) {
      return of(defaultCase != 0, allowedValues);
   }

   @Generated
   private ArgumentSet(String[] values, boolean ignoreCase) {
      this.values = values;
      this.ignoreCase = ignoreCase;
   }

   public static ArgumentSet of(boolean ignoreCase, String... allowedValues) {
      return new ArgumentSet(allowedValues, ignoreCase);
   }

   @Generated
   public String[] getValues() {
      return this.values;
   }

   @Generated
   public boolean isIgnoreCase() {
      return this.ignoreCase;
   }
}
