/*
 * At class load, builds one lookup array for each of RegisterResult, Stage, VerifyState and Mode,
 * mapping each constant's ordinal to a case number for a switch. The first static block sets some
 * of the private ints and the second sets the rest. The second block then sizes each array by
 * values().length and stores those ints at the constants' ordinals. Static initializers run in
 * textual order, so the first block must stay above the second, or the arrays would be filled with
 * fields still at 0. Slots that are never written keep the array default of 0.
 */
package com.prisarel.antibot;

// Ordinal-to-case tables for switches over the plugin's enums; each int below evaluates to its case number.
class EnumSwitchMaps {
  /**
   * These hold case numbers and are assigned only in the static blocks below, before any array
   * reads them.
   */
  private static int firstBit;
  private static int secondBit;
  private static int thirdBit;
  private static int fourthBit;
  private static int fifthBit;
  private static int sixthBit;
  private static int seventhBit;
  private static int eighthBit;
  private static int ninthBit;
  private static int tenthBit;
  private static int eleventhBit;
  private static int twelfthBit;
  private static int thirteenthBit;
  private static int fourteenthBit;
  /**
   * The field is package-private and final, so the array reference cannot be replaced, but its
   * elements can still be written.
   */
  static final int[] $SwitchMap$com$prisarel$antibot$RegisterResult;
  static final int[] $SwitchMap$com$prisarel$antibot$Stage;
  static final int[] $SwitchMap$com$prisarel$antibot$VerifyState;
  static final int[] $SwitchMap$com$prisarel$antibot$Mode;
  
  static {
    // A pair of opposite shifts with distances that add to 32 rotates the constant, since Java
    // uses only the low five bits of a shift distance. The Integer.reverse lines mirror the bit
    // order instead.
    firstBit = 0x2 >>> 33 | 0x2 << -33 + 32;
    secondBit = Integer.reverse(0x40000000);
    thirdBit = Integer.reverse(0xC0000000);
    fourthBit = 0x200000 >>> 53 | 0x200000 << -53 + 32;
    fifthBit = Integer.reverse(0x40000000);
    sixthBit = Integer.reverse(0xC0000000);
    seventhBit = Integer.reverse(0x20000000);
    eighthBit = Integer.reverse(0xA0000000);
    // & binds tighter than |, so the term masked with 0x0 is zero and only the unsigned-shift term
    // gives the result.
    ninthBit = 0x40 >>> 166 | 0x40 << -166 + 32 & 0x0;
  }
  
  static {
    // This uses the same precedence as above: only the >>> term contributes, with its distance
    // taken modulo 32.
    tenthBit = 0x1000 >>> 203 | 0x1000 << -203 + 32 & 0x0;
    eleventhBit = 0x20 >>> 5 | 0x20 << -5 + 32;
    twelfthBit = Integer.reverse(0x40000000);
    thirteenthBit = Integer.reverse(0xC0000000);
    fourteenthBit = Integer.reverse(0x20000000);
    // Sizing from values().length makes every current ordinal a valid index.
    $SwitchMap$com$prisarel$antibot$RegisterResult = new int[RegisterResult.values().length];
    // Each store has its own guard, so a NoSuchFieldError for one constant that no longer exists
    // skips only that entry and the rest are still filled.
    try {
      $SwitchMap$com$prisarel$antibot$RegisterResult[RegisterResult.ALLOWED.ordinal()] = firstBit;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$prisarel$antibot$RegisterResult[RegisterResult.DENIED.ordinal()] = secondBit;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$prisarel$antibot$RegisterResult[RegisterResult.PENDING.ordinal()] = thirdBit;
    } catch (NoSuchFieldError e) {}
    $SwitchMap$com$prisarel$antibot$Stage = new int[Stage.values().length];
    try {
      $SwitchMap$com$prisarel$antibot$Stage[Stage.INITIAL.ordinal()] = fourthBit;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$prisarel$antibot$Stage[Stage.HANDSHAKE.ordinal()] = fifthBit;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$prisarel$antibot$Stage[Stage.LOGIN.ordinal()] = sixthBit;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$prisarel$antibot$Stage[Stage.CHECKING.ordinal()] = seventhBit;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$prisarel$antibot$Stage[Stage.DONE.ordinal()] = eighthBit;
    } catch (NoSuchFieldError e) {}
    $SwitchMap$com$prisarel$antibot$VerifyState = new int[VerifyState.values().length];
    try {
      $SwitchMap$com$prisarel$antibot$VerifyState[VerifyState.VERIFIED.ordinal()] = ninthBit;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$prisarel$antibot$VerifyState[VerifyState.UNVERIFIED.ordinal()] = tenthBit;
    } catch (NoSuchFieldError e) {}
    $SwitchMap$com$prisarel$antibot$Mode = new int[Mode.values().length];
    try {
      $SwitchMap$com$prisarel$antibot$Mode[Mode.DISABLED.ordinal()] = eleventhBit;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$prisarel$antibot$Mode[Mode.NORMAL.ordinal()] = twelfthBit;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$prisarel$antibot$Mode[Mode.STRICT.ordinal()] = thirteenthBit;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$prisarel$antibot$Mode[Mode.LOCKDOWN.ordinal()] = fourteenthBit;
    } catch (NoSuchFieldError e) {}
  }
}
