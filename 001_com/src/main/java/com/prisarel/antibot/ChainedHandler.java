package com.prisarel.antibot;

import javax.annotation.Nullable;

public class ChainedHandler implements CountedValue {
   protected final Packet secondary;
   protected final Packet primary;
   protected final Packet tertiary;

   @Nullable
   public Packet select(FeatureSet featureSet) {
      if (featureSet.supports(FeatureSet.ADVANCED)) {
         return this.tertiary;
      } else {
         return featureSet.supports(FeatureSet.INTERMEDIATE) ? this.secondary : this.primary;
      }
   }

   public void releaseAll() {
      if (this.primary != null) {
         this.primary.clear();
      }

      if (this.secondary != null) {
         this.secondary.clear();
      }

      if (this.tertiary != null) {
         this.tertiary.clear();
      }
   }

   public ChainedHandler(Packet primary, Packet secondary, Packet tertiary) {
      this.primary = primary;
      this.secondary = secondary;
      this.tertiary = tertiary;
   }
}
