/*
 * Plain holder for a label, a tag, a blocked flag, two long seeds, three int indexes and four
 * CacheEntry arrays. The constructor sets all of them once and the accessors read them back. The
 * accessors return the stored arrays themselves, so changes made through a returned array show up
 * in the record.
 */
package com.prisarel.antibot;

public class EntryRecord {
   /**
    * These fields have package access and are not final, so other code in this package can change
    * them after construction.
    */
   String label;
   String tag;
   boolean blockedFlags;
   long seedJ;
   long timeSeedB;
   CacheEntry[] entriesA;
   int fifthIndex;
   int intTableIndexG;
   CacheEntry[] entriesB;
   CacheEntry[] entriesC;
   CacheEntry[] entriesD;
   int eighthIndex;

   public String label() {
      return this.label;
   }

   public String tag() {
      return this.tag;
   }

   public long getSeedJ() {
      return this.seedJ;
   }

   public boolean isBlocked() {
      return this.blockedFlags;
   }

   public long getTimeSeedB() {
      return this.timeSeedB;
   }

   public int getIntTableIndexG() {
      return this.intTableIndexG;
   }

   public int getFifthIndex() {
      return this.fifthIndex;
   }

   public int getEighthIndex() {
      return this.eighthIndex;
   }

   /**
    * The parameter order differs from the field order: fifthIndex comes first and the two seeds
    * come last. Callers must follow this list, and arrays are stored as passed.
    */
   public EntryRecord(
      int fifthIndex,
      String label,
      String tag,
      boolean blockedFlags,
      int intTableIndexG,
      int eighthIndex,
      CacheEntry[] entriesA,
      CacheEntry[] entriesB,
      CacheEntry[] entriesC,
      CacheEntry[] entriesD,
      long seedJ,
      long timeSeedB
   ) {
      this.fifthIndex = fifthIndex;
      this.label = label;
      this.tag = tag;
      this.blockedFlags = blockedFlags;
      this.intTableIndexG = intTableIndexG;
      this.eighthIndex = eighthIndex;
      this.entriesA = entriesA;
      this.entriesB = entriesB;
      this.entriesC = entriesC;
      this.entriesD = entriesD;
      this.seedJ = seedJ;
      this.timeSeedB = timeSeedB;
   }

   public CacheEntry[] entriesD() {
      return this.entriesD;
   }

   public CacheEntry[] entriesC() {
      return this.entriesC;
   }

   public CacheEntry[] entriesA() {
      return this.entriesA;
   }

   public CacheEntry[] entriesB() {
      return this.entriesB;
   }
}
