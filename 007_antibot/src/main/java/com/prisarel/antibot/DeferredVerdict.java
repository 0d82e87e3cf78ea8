package com.prisarel.antibot;

import lombok.Generated;

public class DeferredVerdict implements IndexedEntry {
   private final ConnectionChecker checker;
   private final int index;

   @Generated
   public DeferredVerdict(ConnectionChecker checker, int index) {
      this.checker = checker;
      this.index = index;
   }

   @Generated
   public ConnectionChecker checker() {
      return this.checker;
   }

   @Override
   @Generated
   public int index() {
      return this.index;
   }
}
