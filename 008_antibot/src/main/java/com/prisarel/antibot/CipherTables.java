/*
 * Builds four static int arrays that map each constant of VerificationState, AttackLevel,
 * ConnectionPhase and PunishAction to an int, indexed by that constant's ordinal. The static
 * initializer first computes the private values, then sizes each array from values().length and
 * fills it slot by slot. A slot whose constant gets no assignment keeps the default 0.
 */
package com.prisarel.antibot;

// Case labels for switches over the package's enums, indexed by ordinal.
class CipherTables {
    static int[] tableE;
    static int[] tableF;
    static int[] tableG;
    static int[] tableH;
    /**
     * Despite their names, these four intermediates all feed tableF, in the LOW, MEDIUM, HIGH and
     * CRITICAL slots.
     */
    private static int tableE2;
    private static int tableF2;
    private static int tableG2;
    private static int tableH2;
    /**
     * These hold the values for the remaining slots, one per enum constant they are stored under.
     */
    private static int pendingCase;
    private static int verifiedCase;
    private static int failedCase;
    private static int noneLevelCase;
    private static int handshakeCase;
    private static int statusCase;
    private static int loginCase;
    private static int noActionCase;
    private static int kickCase;
    private static int blockCase;
    private static int blacklistCase;
    
    static {
        // Each value is either a bit rotation, written as x >>> n | x << -n with n masked to five
        // bits, or an Integer.reverse of a constant. They must be set before any array is filled,
        // or the slots would copy the default 0.
        CipherTables.pendingCase = 536870912 >>> 189 | 536870912 << ~189 + 1;
        // The & ~0 keeps every bit, so the rotated value is unchanged.
        CipherTables.verifiedCase = (4 >>> 161 | 4 << ~161 + 1) & ~0;
        CipherTables.failedCase = Integer.reverse(-1073741824);
        CipherTables.noneLevelCase = Integer.reverse(Integer.MIN_VALUE);
        CipherTables.tableE2 = Integer.reverse(1073741824);
        CipherTables.tableF2 = (100663296 >>> 249 | 100663296 << -249) & ~0;
        CipherTables.tableG2 = 1073741824 >>> 156 | 1073741824 << ~156 + 1;
        CipherTables.tableH2 = Integer.reverse(-1610612736);
        CipherTables.handshakeCase = Integer.reverse(Integer.MIN_VALUE);
        CipherTables.statusCase = Integer.reverse(1073741824);
        CipherTables.loginCase = 50331648 >>> 88 | 50331648 << -88;
        CipherTables.noActionCase = Integer.reverse(Integer.MIN_VALUE);
        CipherTables.kickCase = 65536 >>> 143 | 65536 << -143;
        CipherTables.blockCase = (786432 >>> 242 | 786432 << ~242 + 1) & ~0;
        CipherTables.blacklistCase = 512 >>> 71 | 512 << ~71 + 1;
        // The length comes from values() at run time, so the array has a slot for every constant
        // the enum actually has.
        CipherTables.tableE = new int[VerificationState.values().length];
        // Each store sits in its own try, so a NoSuchFieldError skips only that one slot and the
        // remaining assignments still run. That error is raised when the enum loaded at run time
        // lacks the named constant.
        try {
            CipherTables.tableE[VerificationState.PENDING.ordinal()] = CipherTables.pendingCase;
        } catch (NoSuchFieldError ignored) {}
        try {
            CipherTables.tableE[VerificationState.VERIFIED.ordinal()] = CipherTables.verifiedCase;
        } catch (NoSuchFieldError ignored) {}
        try {
            CipherTables.tableE[VerificationState.FAILED.ordinal()] = CipherTables.failedCase;
        } catch (NoSuchFieldError ignored) {}
        CipherTables.tableF = new int[AttackLevel.values().length];
        try {
            CipherTables.tableF[AttackLevel.NONE.ordinal()] = CipherTables.noneLevelCase;
        } catch (NoSuchFieldError ignored) {}
        try {
            CipherTables.tableF[AttackLevel.LOW.ordinal()] = CipherTables.tableE2;
        } catch (NoSuchFieldError ignored) {}
        try {
            CipherTables.tableF[AttackLevel.MEDIUM.ordinal()] = CipherTables.tableF2;
        } catch (NoSuchFieldError ignored) {}
        try {
            CipherTables.tableF[AttackLevel.HIGH.ordinal()] = CipherTables.tableG2;
        } catch (NoSuchFieldError ignored) {}
        try {
            CipherTables.tableF[AttackLevel.CRITICAL.ordinal()] = CipherTables.tableH2;
        } catch (NoSuchFieldError ignored) {}
        CipherTables.tableG = new int[ConnectionPhase.values().length];
        try {
            CipherTables.tableG[ConnectionPhase.HANDSHAKE.ordinal()] = CipherTables.handshakeCase;
        } catch (NoSuchFieldError ignored) {}
        try {
            CipherTables.tableG[ConnectionPhase.STATUS.ordinal()] = CipherTables.statusCase;
        } catch (NoSuchFieldError ignored) {}
        try {
            CipherTables.tableG[ConnectionPhase.LOGIN.ordinal()] = CipherTables.loginCase;
        } catch (NoSuchFieldError ignored) {}
        CipherTables.tableH = new int[PunishAction.values().length];
        try {
            CipherTables.tableH[PunishAction.NONE.ordinal()] = CipherTables.noActionCase;
        } catch (NoSuchFieldError ignored) {}
        try {
            CipherTables.tableH[PunishAction.KICK.ordinal()] = CipherTables.kickCase;
        } catch (NoSuchFieldError ignored) {}
        try {
            CipherTables.tableH[PunishAction.BLOCK.ordinal()] = CipherTables.blockCase;
        } catch (NoSuchFieldError ignored) {}
        try {
            CipherTables.tableH[PunishAction.BLACKLIST.ordinal()] = CipherTables.blacklistCase;
        } catch (NoSuchFieldError ignored) {}
    }
}
