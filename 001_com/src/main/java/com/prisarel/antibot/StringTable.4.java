/*
 * Runs one administrative command for the owning plugin. execute first applies a setup gate for
 * player senders, then lower-cases the first argument and resolves it to a subcommand index. It
 * dispatches on that index to the info reply, the listener toggle, player approval, the
 * maintenance and strict mode toggles, player lookup, uptime, or a second level of actions picked
 * by a further argument. Alias strings and most reply texts are returned by helper methods, each
 * given a seed and key drawn from the static fields, sometimes combined with a mask field. State
 * that branches change lives on the owner: its listener registry, session tracker, settings mode
 * and notifier.
 */
package com.prisarel.antibot;

import java.util.List;
import java.util.Locale;

/**
 * The owner field used throughout is the plugin instance whose data store, session tracker,
 * settings, notifier, metrics and start time the branches read or change.
 */
public class StringTable extends AbstractCheck<AntiBotPlugin> {
    /**
     * XORed with seventhAliasKey where the seventh alias is built, so the value the helper
     * receives is the combination of both fields and neither alone; the other KeyMask fields pair
     * with their Key field the same way at their call sites.
     */
    private static long seventhAliasKeyMask;
    private static long strictOnDefaultKeyMask;
    private static int eleventhAliasSeed;
    /**
     * ANDed with infoPermissionNodeSeed before the node text is built for the info denial reply,
     * so only bits set in both fields reach the helper; the other SeedMask fields work the same
     * way with their Seed field.
     */
    private static int infoPermissionNodeSeedMask;
    private static long lookupSectionBreakKey;
    private static int clearedSeed;
    private static long lookupAllowedSuffixKeyMask;
    private static int strictOnLocalizedSeedMask;
    /**
     * Index stored when the subcommand equals the fifth alias. The dispatch switch in execute acts
     * only on values 0 to 13, so any other value ends at the unknown-subcommand reply.
     */
    private static int fifthAliasIndex;
    private static long maintenancePermissionKeyMask;
    private static int trackedPrefixSeed;
    private static int clearPermissionNodeSeedMask;
    private static int gcPermissionSeed;
    private static long approvedLocalizedKey;
    private static int lookupFlagLabelSeed;
    private static long clearedKey;
    private static long fourthAliasKey;
    private static int secondAliasSeed;
    private static int twelfthAliasIndex;
    private static long gcDoneKeyMask;
    private static int eleventhAliasIndex;
    private static long lookupAllowedLabelKey;
    private static long baseKey;
    private static int approvePermissionNodeSeed;
    private static int thirteenthAliasIndex;
    private static int lookupPermissionNodeSeed;
    private static long approvedLocalizedKeyMask;
    private static int trackPermissionSeed;
    /**
     * Slot in the approve usage array that receives the built usage hint; it must be below
     * approveUsageArgCount or the store throws ArrayIndexOutOfBoundsException.
     */
    private static int approveUsageArgIndex;
    private static int clearMessageArgIndex;
    private static long lookupAllowedLabelKeyMask;
    private static int strictOffLocalizedSeed;
    private static int lookupSectionBreakSeed;
    private static int lookupNameLabelSeed;
    private static long maintenancePermissionKey;
    private static long thirdActionKey;
    private static long lookupFooterKey;
    private static long trustedSenderNameKey;
    private static int strictPermissionSeed;
    private static long lookupSectionBreakKeyMask;
    private static long maintenanceOffDefaultKey;
    private static long saltKey;
    private static int ninthAliasIndex;
    private static int lookupCountrySuffixSeed;
    private static int trackUsageArgCount;
    private static int fifthAliasSeed;
    /**
     * Exact argument count the lookup branch requires; it must exceed lookupPlayerArgIndex,
     * because the target name is read only after this count has matched.
     */
    private static int lookupArgCount;
    private static int fourteenthAliasIndex;
    private static long strictPermissionNodeKey;
    private static int seventhAliasIndex;
    private static long trackUsageSuffixKeyMask;
    private static long overviewMetricsLabelKey;
    private static int overviewFooterSeed;
    private static int secondActionSeed;
    private static long lookupAllowedNoKeyMask;
    private static int fourthActionSeed;
    private static long lookupClientBreakKeyMask;
    /**
     * Starting action index before matching; it must differ from 0 to 4, so that an unrecognised
     * action reaches the default branch and then the unknown-subcommand reply.
     */
    private static int unmatchedAction;
    private static int infoMessageArgCount;
    private static int tokenStateArgIndex;
    private static long lookupPermissionKey;
    private static long lookupSpacerKeyMask;
    private static long lookupVerifiedYesKeyMask;
    private static long overviewMetricsLabelKeyMask;
    private static long lookupVerifiedNoKeyMask;
    private static long firstAliasKey;
    /**
     * Read only after args.length equals trackArgCount, so it must be below that count to stay
     * inside the array.
     */
    private static int trackTargetArgIndex;
    private static long detailedRecordLabelKey;
    private static int firstActionSeed;
    private static int tokenSecondTimeArgIndex;
    private static long sixthAliasKeyMask;
    private static int fourthActionIndex;
    private static int lookupAllowedSuffixSeed;
    private static long lookupCountryLabelKey;
    private static long strictOnLocalizedKey;
    private static long maintenanceOnDefaultKey;
    private static long overviewModeLabelKeyMask;
    private static long lookupCountryMissingKey;
    private static long lookupBrandMissingKey;
    private static int strictOnDefaultSeed;
    private static long strictPermissionKey;
    /**
     * Position of the player name in args for lookup; safe only while it is below lookupArgCount.
     */
    private static int lookupPlayerArgIndex;
    private static int detailedAliasSeed;
    private static int lookupUsageSuffixSeed;
    private static int thirdActionSeed;
    private static int trackMessageArgIndex;
    private static int approvedLocalizedSeed;
    private static int baseSeed;
    /**
     * Size of the argument array passed to Messages.INFO; execute leaves every slot null.
     */
    private static int infoArgCount;
    private static long thirteenthAliasKey;
    private static int lookupCountryMissingSeed;
    private static long mixKey;
    private static long clearPermissionKey;
    private static long twelfthAliasKeyMask;
    private static long maintenanceOnDefaultKeyMask;
    private static long overviewFooterKeyMask;
    private static int trackPermissionNodeSeed;
    private static int unknownSubcommandSeed;
    private static long strictOffDefaultKeyMask;
    private static int firstAliasIndex;
    private static int overviewModeLabelSeed;
    private static long eighthAliasKey;
    private static int approvedDefaultSeed;
    private static long fifthAliasKey;
    private static long maintenanceOnLocalizedKey;
    private static int lookupHeaderSeedMask;
    private static String[] stringCache;
    private static long approvePermissionNodeKey;
    private static int lookupAllowedYesSeed;
    private static int lookupPermissionNodeSeedMask;
    private static int lookupFooterSeed;
    private static long lookupHeaderKey;
    /**
     * Sizes the argument array passed to PLAYER_NOT_FOUND in the approve branch; every slot is
     * left null.
     */
    private static int approveNotFoundArgCount;
    private static int lookupCountryEmptySeed;
    private static int lookupCountryMissingSeedMask;
    private static long approvePermissionKeyMask;
    private static int shiftSeed;
    private static int eleventhAliasSeedMask;
    private static long secondActionKey;
    private static long uptimeLabelKeyMask;
    private static int thirdAliasSeedMask;
    private static int secondAliasIndex;
    private static int fourthAliasIndex;
    private static int lookupVerifiedNoSeed;
    private static long trackPermissionKey;
    private static long lookupVerifiedLabelKeyMask;
    private static long infoUnavailableKey;
    private static long lookupStateLabelKeyMask;
    private static int maintenanceOffLocalizedSeed;
    private static long secondAliasKey;
    private static int strictMessageArgCount;
    private static long offsetKey;
    private static int strictMessageArgIndex;
    private static final List<String> subcommandNames;
    private static int approveUsageSeparatorSeed;
    private static long lookupVerifiedSuffixKey;
    private static int lookupBrandMissingSeed;
    private static int lookupStateSuffixSeed;
    private static long overviewHeaderKeyMask;
    /**
     * Position of the target name for approve; it must be below approveArgCount, since it is read
     * only after args.length equals that count.
     */
    private static int approvePlayerArgIndex;
    private static long approveUsageSeparatorKey;
    private static int tenthAliasSeed;
    private static int fifthActionSeed;
    private static int approvePermissionSeed;
    private static int lookupVerifiedSuffixSeed;
    private static long lookupFlagLabelKey;
    private static int trackMessageArgCount;
    private static int maintenancePermissionNodeSeed;
    private static long detailedAliasKeyMask;
    private static long unknownSubcommandKeyMask;
    private static int maintenanceOffLocalizedSeedMask;
    private static int approveUsageArgCount;
    private static int lookupVerifiedLabelSeed;
    private static int maintenanceOnLocalizedSeed;
    private static int underAttackDefaultSeed;
    private static int fifthActionIndex;
    private static int lookupVerifiedYesSeed;
    private static int roundSeed;
    private static long noTokenKey;
    private static int trackUsageArgIndex;
    private static long lookupCountrySuffixKeyMask;
    private static long gcPermissionKey;
    private static long lookupVerifiedSuffixKeyMask;
    private static int notificationsOffSeed;
    private static long uptimeLabelKey;
    private static int gcPermissionNodeSeedMask;
    private static int approveUsageSuffixSeed;
    private static long lookupBrandLabelKey;
    private static long lookupFlagSuffixKey;
    private static long noTokenKeyMask;
    private static int trackedSuffixSeed;
    private static long lookupUsageSuffixKey;
    private static int approveMessageArgCount;
    private static int seventhAliasSeed;
    private static long infoPermissionNodeKey;
    private static long notificationsOffKeyMask;
    private static long underAttackDefaultKey;
    private static int stepSeed;
    private static int thirdActionIndex;
    private static long gcStartKey;
    /**
     * The five token slots must be distinct and below tokenMessageArgCount; two equal indexes
     * would let the later store overwrite the earlier value.
     */
    private static int tokenFirstTimeArgIndex;
    private static long trackUsageSeparatorKeyMask;
    private static int lookupStateLabelSeed;
    private static long gcPermissionKeyMask;
    private static int trackUsageSeparatorSeed;
    private static int eighthAliasIndex;
    private static long lookupAllowedYesKey;
    private static long strictOffDefaultKey;
    private static long tenthAliasKeyMask;
    private static int lookupUsageArgCount;
    private static int maintenanceMessageArgCount;
    private static int firstAliasSeed;
    private static long lookupAllowedSuffixKey;
    private static long eighthAliasKeyMask;
    private static long seventhAliasKey;
    private static int setupPermissionSeed;
    /**
     * Exact argument count approve requires; any other length gets the usage reply instead of a
     * state change.
     */
    private static int approveArgCount;
    private static int tokenCountArgIndex;
    private static int clearMessageArgCount;
    private static long lookupClientBreakKey;
    private static int lookupHeaderSeed;
    private static int ninthAliasSeed;
    private static long trackUsageMiddleKey;
    private static int lookupBrandSuffixSeed;
    private static long secondActionKeyMask;
    private static int eighthAliasSeed;
    private static long trackUsageSeparatorKey;
    private static int gcStartSeed;
    private static int infoUnavailableSeed;
    private static long thirdAliasKey;
    private static int sixthAliasIndex;
    private static long firstActionKeyMask;
    private static int strictOnLocalizedSeed;
    private static int overviewHeaderSeed;
    private static int lookupClientBreakSeed;
    private static long tenthAliasKey;
    private static int lookupAllowedLabelSeed;
    private static long lookupUsageSeparatorKeyMask;
    private static long maintenancePermissionNodeKey;
    private static int lookupCountryEmptySeedMask;
    private static long lookupNameLabelKey;
    private static long notificationsOffKey;
    private static int tokenOwnerArgIndex;
    private static long trackedSuffixKey;
    private static int lookupBrandMissingSeedMask;
    private static int lookupBrandLabelSeed;
    private static long rootKey;
    private static int maintenanceOnDefaultSeed;
    private static long clearedKeyMask;
    private static long trackPermissionNodeKey;
    private static long lookupStateSuffixKeyMask;
    private static int clearPermissionNodeSeed;
    private static long fifthActionKey;
    private static long approveUsageSeparatorKeyMask;
    private static long approveUsageSuffixKey;
    private static int lookupFlagSuffixSeed;
    private static int thirteenthAliasSeed;
    private static int infoPermissionSeed;
    private static long lookupAllowedNoKey;
    private static int noTokenSeed;
    private static long infoPermissionKey;
    private static int clearPermissionSeed;
    private static int firstAliasSeedMask;
    private static int thirdAliasSeed;
    private static int infoPermissionNodeSeed;
    private static int trackUsageSuffixSeed;
    private static int maintenancePermissionSeed;
    private static long thirteenthAliasKeyMask;
    private static int gcDoneSeed;
    private static int setupMessageArgIndex;
    /**
     * execute reads this position only after confirming args is non-empty, so only 0 is guaranteed
     * in range.
     */
    private static int subcommandArgIndex;
    private static long detailedAliasKey;

    /**
     * Resolves args to one branch and writes that branch's replies to sender; label is the command
     * name as typed, and it is lower-cased into usage hints. Branches return once they have
     * replied. Only an unresolved subcommand, an action group call with too few arguments, or an
     * unmatched action leaves both switches and reaches the final unknown-subcommand line.
     */
    @Override
    public void execute(MessageSender sender, String label, String[] args) {
        // The gate applies only to player connections, only while the owner's data file is not
        // ready, and only to players lacking the setup permission; other senders pass straight
        // through. Short-circuit evaluation means accepts is called only when the first two
        // conditions hold.
        if (sender instanceof PlayerConnection && !owner.isDataFileReady()
                && !sender.accepts(setupPermission(setupPermissionSeed, setupPermissionKey))) {
            Messages noPermission = Messages.NO_PERMISSION;
            // The denial message takes the permission node as its argument, so
            // setupMessageArgIndex must fall inside an array of setupMessageArgCount slots.
            Object[] messageArgs = new Object[setupMessageArgCount];
            messageArgs[setupMessageArgIndex] = setupPermissionNode(setupPermissionNodeSeed, setupPermissionNodeKey);
            sender.writeLine(noPermission.format(messageArgs));
            return;
        }
        // Handling the empty case here is what makes the later read of args[subcommandArgIndex]
        // safe; without it an empty call would throw ArrayIndexOutOfBoundsException.
        if (args.length == 0) {
            a(sender, label);
            return;
        }
        String subcommand = args[subcommandArgIndex].toLowerCase(Locale.ENGLISH);
        // Stays at the unmatched value when no case below confirms a match, which the dispatch
        // switch then sends to the default branch.
        int subcommandIndex = StringTable.unmatchedSubcommand;
        // Match the subcommand by hash first, then by its full alias
        switch (subcommand.hashCode()) {
            case -1653850041:
                if (subcommand.equals(firstAlias(firstAliasSeed & firstAliasSeedMask, firstAliasKey))) {
                    subcommandIndex = firstAliasIndex;
                }
                break;
            case -1039689911:
                if (subcommand.equals(secondAlias(secondAliasSeed, secondAliasKey ^ secondAliasKeyMask))) {
                    subcommandIndex = secondAliasIndex;
                }
                break;
            case -934641255:
                if (subcommand.equals(thirdAlias(thirdAliasSeed & thirdAliasSeedMask, thirdAliasKey))) {
                    subcommandIndex = thirdAliasIndex;
                }
                break;
            case -838362136:
                if (subcommand.equals(fourthAlias(fourthAliasSeed, fourthAliasKey))) {
                    subcommandIndex = fourthAliasIndex;
                }
                break;
            case 100:
                if (subcommand.equals(fifthAlias(fifthAliasSeed, fifthAliasKey))) {
                    subcommandIndex = fifthAliasIndex;
                }
                break;
            case 114:
                if (subcommand.equals(sixthAlias(sixthAliasSeed, sixthAliasKey ^ sixthAliasKeyMask))) {
                    subcommandIndex = sixthAliasIndex;
                }
                break;
            case 3367:
                if (subcommand.equals(seventhAlias(seventhAliasSeed, seventhAliasKey ^ seventhAliasKeyMask))) {
                    subcommandIndex = seventhAliasIndex;
                }
                break;
            case 3642:
                if (subcommand.equals(eighthAlias(eighthAliasSeed, eighthAliasKey ^ eighthAliasKeyMask))) {
                    subcommandIndex = eighthAliasIndex;
                }
                break;
            case 104477:
                if (subcommand.equals(ninthAlias(ninthAliasSeed, ninthAliasKey))) {
                    subcommandIndex = ninthAliasIndex;
                }
                break;
            case 3254426:
                if (subcommand.equals(tenthAlias(tenthAliasSeed, tenthAliasKey ^ tenthAliasKeyMask))) {
                    subcommandIndex = tenthAliasIndex;
                }
                break;
            case 95458899:
                if (subcommand.equals(eleventhAlias(eleventhAliasSeed & eleventhAliasSeedMask, eleventhAliasKey))) {
                    subcommandIndex = eleventhAliasIndex;
                }
                break;
            case 111426262:
                if (subcommand.equals(twelfthAlias(twelfthAliasSeed, twelfthAliasKey ^ twelfthAliasKeyMask))) {
                    subcommandIndex = twelfthAliasIndex;
                }
                break;
            case 351107458:
                if (subcommand.equals(thirteenthAlias(thirteenthAliasSeed, thirteenthAliasKey ^ thirteenthAliasKeyMask))) {
                    subcommandIndex = thirteenthAliasIndex;
                }
                break;
            case 1272354024:
                if (subcommand.equals(fourteenthAlias(fourteenthAliasSeed, fourteenthAliasKey))) {
                    subcommandIndex = fourteenthAliasIndex;
                }
                break;
            default:
                break;
        }
        // Several indexes share one branch, so different aliases reach identical handling; 9 and
        // 10 are told apart later by comparing against the detailed alias.
        switch (subcommandIndex) {
            case 0:
            case 1:
            case 2:
                // The denial reply names the required node, so the sender learns which permission
                // is missing.
                if (!sender.accepts(infoPermission(infoPermissionSeed, infoPermissionKey))) {
                    Messages noPermission = Messages.NO_PERMISSION;
                    Object[] messageArgs = new Object[infoMessageArgCount];
                    messageArgs[infoMessageArgIndex] = infoPermissionNode(infoPermissionNodeSeed & infoPermissionNodeSeedMask, infoPermissionNodeKey);
                    sender.writeLine(noPermission.format(messageArgs));
                    return;
                }
                // The int flag is turned into a boolean here; when the owner reports unavailable,
                // the sender gets the unavailable text and INFO is never formatted.
                if (!Settings.isAvailable(owner, infoCheckFlag != 0)) {
                    sender.writeLine(infoUnavailable(infoUnavailableSeed, infoUnavailableKey ^ infoUnavailableKeyMask));
                    return;
                }
                // INFO is formatted from an array of infoArgCount slots that stay null.
                sender.writeLine(Messages.INFO.format(new Object[infoArgCount]));
                return;
            case 3:
            case 4:
            case 5:
                // Only player connections can be registered; any other sender gets no reply and
                // nothing changes.
                if (sender instanceof PlayerConnection) {
                    PlayerConnection playerConnection = (PlayerConnection) sender;
                    ListenerRegistry dataStore = owner.getDataStore();
                    // Acts as a toggle on the owner's data store. A first call registers the
                    // player with no reply, a second call unregisters them and sets the off title,
                    // and a third registers again.
                    if (dataStore.contains(playerConnection)) {
                        dataStore.unregister(playerConnection);
                        // The off notice goes to the player's title rather than through writeLine.
                        playerConnection.setTitle(notificationsOff(notificationsOffSeed, notificationsOffKey ^ notificationsOffKeyMask));
                        return;
                    }
                    dataStore.register(playerConnection);
                }
                return;
            case 6:
                {
                    // Approval changes stored state, so the permission check has to come before
                    // any argument handling.
                    if (!sender.accepts(approvePermission(approvePermissionSeed, approvePermissionKey ^ approvePermissionKeyMask))) {
                        Messages noPermission = Messages.NO_PERMISSION;
                        Object[] messageArgs = new Object[approveMessageArgCount];
                        messageArgs[approveMessageArgIndex] = approvePermissionNode(approvePermissionNodeSeed & approvePermissionNodeSeedMask, approvePermissionNodeKey);
                        sender.writeLine(noPermission.format(messageArgs));
                        return;
                    }
                    // The usage hint joins the lower-cased label, a separator, the already
                    // lower-cased subcommand and a suffix, so it echoes the alias the sender
                    // actually typed.
                    if (args.length != approveArgCount) {
                        Messages usage = Messages.USAGE;
                        Object[] messageArgs = new Object[approveUsageArgCount];
                        messageArgs[approveUsageArgIndex] = label.toLowerCase(Locale.ENGLISH)
                                + approveUsageSeparator(approveUsageSeparatorSeed, approveUsageSeparatorKey ^ approveUsageSeparatorKeyMask)
                                + subcommand + approveUsageSuffix(approveUsageSuffixSeed, approveUsageSuffixKey);
                        sender.writeLine(usage.format(messageArgs));
                        return;
                    }
                    JoinTracker sessionTracker = owner.getSession();
                    String target = args[approvePlayerArgIndex];
                    // Unknown names stop here, so getOrCreateSession below is reached only for a
                    // name the tracker already reports having.
                    if (!sessionTracker.hasSession(target)) {
                        sender.writeLine(Messages.PLAYER_NOT_FOUND.format(new Object[approveNotFoundArgCount]));
                        return;
                    }
                    ClientRecord record = sessionTracker.getOrCreateSession(target);
                    // The state is set and saved before the notifier is told to allow the name, so
                    // the persisted record already shows APPROVED when the allow takes effect.
                    record.setState(ChallengeState.APPROVED);
                    record.save();
                    owner.getNotifier().allow(target);
                    // isLocalized picks between two variants of each confirmation; the same choice
                    // recurs in the maintenance and strict branches.
                    sender.writeLine(Messages.isLocalized()
                            ? approvedLocalized(approvedLocalizedSeed, approvedLocalizedKey ^ approvedLocalizedKeyMask)
                            : approvedDefault(approvedDefaultSeed, approvedDefaultKey ^ approvedDefaultKeyMask));
                    return;
                }
            case 7:
                {
                    if (!sender.accepts(maintenancePermission(maintenancePermissionSeed, maintenancePermissionKey ^ maintenancePermissionKeyMask))) {
                        Messages noPermission = Messages.NO_PERMISSION;
                        Object[] messageArgs = new Object[maintenanceMessageArgCount];
                        messageArgs[maintenanceMessageArgIndex] = maintenancePermissionNode(maintenancePermissionNodeSeed,
                                maintenancePermissionNodeKey ^ maintenancePermissionNodeKeyMask);
                        sender.writeLine(noPermission.format(messageArgs));
                        return;
                    }
                    ConnectionState2 settings = owner.getSettings();
                    // Acts as a toggle: while in MAINTENANCE the reply is written and the mode
                    // drops to NORMAL; from any other mode the code below tries to enter
                    // MAINTENANCE.
                    if (settings.getMode() == ConnectionMode.MAINTENANCE) {
                        sender.writeLine(Messages.isLocalized()
                                ? maintenanceOffLocalized(maintenanceOffLocalizedSeed & maintenanceOffLocalizedSeedMask, maintenanceOffLocalizedKey)
                                : maintenanceOffDefault(maintenanceOffDefaultSeed & maintenanceOffDefaultSeedMask, maintenanceOffDefaultKey));
                        settings.setMode(ConnectionMode.NORMAL);
                        return;
                    }
                    // Entering maintenance is refused while the filter reports an attack, leaving
                    // the mode unchanged; leaving maintenance above has no such check.
                    if (AntiBotFilter.isUnderAttack()) {
                        sender.writeLine(Messages.isLocalized()
                                ? underAttackLocalized(underAttackLocalizedSeed, underAttackLocalizedKey)
                                : underAttackDefault(underAttackDefaultSeed, underAttackDefaultKey));
                        return;
                    }
                    sender.writeLine(Messages.isLocalized()
                            ? maintenanceOnLocalized(maintenanceOnLocalizedSeed, maintenanceOnLocalizedKey ^ maintenanceOnLocalizedKeyMask)
                            : maintenanceOnDefault(maintenanceOnDefaultSeed, maintenanceOnDefaultKey ^ maintenanceOnDefaultKeyMask));
                    // Any non-maintenance mode is replaced, so with the mode at STRICT and no
                    // attack, this call moves straight to MAINTENANCE. The reply is written before
                    // the mode changes.
                    settings.setMode(ConnectionMode.MAINTENANCE);
                    return;
                }
            case 8:
                {
                    if (!sender.accepts(strictPermission(strictPermissionSeed, strictPermissionKey))) {
                        Messages noPermission = Messages.NO_PERMISSION;
                        Object[] messageArgs = new Object[strictMessageArgCount];
                        messageArgs[strictMessageArgIndex] = strictPermissionNode(strictPermissionNodeSeed,
                                strictPermissionNodeKey ^ strictPermissionNodeKeyMask);
                        sender.writeLine(noPermission.format(messageArgs));
                        return;
                    }
                    ConnectionState2 settings = owner.getSettings();
                    // Unlike maintenance, there is no attack check here. From MAINTENANCE the mode
                    // is not STRICT, so the call switches directly to STRICT and drops
                    // maintenance.
                    if (settings.getMode() == ConnectionMode.STRICT) {
                        sender.writeLine(Messages.isLocalized()
                                ? strictOffLocalized(strictOffLocalizedSeed, strictOffLocalizedKey ^ strictOffLocalizedKeyMask)
                                : strictOffDefault(strictOffDefaultSeed, strictOffDefaultKey ^ strictOffDefaultKeyMask));
                        settings.setMode(ConnectionMode.NORMAL);
                        return;
                    }
                    sender.writeLine(Messages.isLocalized()
                            ? strictOnLocalized(strictOnLocalizedSeed & strictOnLocalizedSeedMask, strictOnLocalizedKey)
                            : strictOnDefault(strictOnDefaultSeed, strictOnDefaultKey ^ strictOnDefaultKeyMask));
                    settings.setMode(ConnectionMode.STRICT);
                    return;
                }
            case 9:
            case 10:
                {
                    // Lookup only reads data, but it still requires its own permission before the
                    // target name is examined.
                    if (!sender.accepts(lookupPermission(lookupPermissionSeed, lookupPermissionKey))) {
                        Messages noPermission = Messages.NO_PERMISSION;
                        Object[] messageArgs = new Object[lookupMessageArgCount];
                        messageArgs[lookupMessageArgIndex] = lookupPermissionNode(lookupPermissionNodeSeed & lookupPermissionNodeSeedMask,
                                lookupPermissionNodeKey);
                        sender.writeLine(noPermission.format(messageArgs));
                        return;
                    }
                    // Exactly lookupArgCount arguments are accepted; the usage hint is built like
                    // approve's, from label, separator, subcommand and suffix.
                    if (args.length != lookupArgCount) {
                        Messages usage = Messages.USAGE;
                        Object[] messageArgs = new Object[lookupUsageArgCount];
                        messageArgs[lookupUsageArgIndex] = label.toLowerCase(Locale.ENGLISH)
                                + lookupUsageSeparator(lookupUsageSeparatorSeed, lookupUsageSeparatorKey ^ lookupUsageSeparatorKeyMask)
                                + subcommand + lookupUsageSuffix(lookupUsageSuffixSeed & lookupUsageSuffixSeedMask, lookupUsageSuffixKey);
                        sender.writeLine(usage.format(messageArgs));
                        return;
                    }
                    JoinTracker sessionTracker = owner.getSession();
                    String target = args[lookupPlayerArgIndex];
                    // Names the tracker does not have get PLAYER_NOT_FOUND, with an argument array
                    // whose slots stay null.
                    if (!sessionTracker.hasSession(target)) {
                        sender.writeLine(Messages.PLAYER_NOT_FOUND.format(new Object[lookupNotFoundArgCount]));
                        return;
                    }
                    ClientRecord record = sessionTracker.getOrCreateSession(target);
                    // Lines are written in a fixed order: header, name, spacer, state, country, a
                    // break, allowed, verified, a client break, brand, an optional flag, optional
                    // detail lines, then the footer.
                    sender.writeLine(lookupHeader(lookupHeaderSeed & lookupHeaderSeedMask, lookupHeaderKey));
                    sender.writeLine(lookupNameLabel(lookupNameLabelSeed, lookupNameLabelKey) + target);
                    sender.writeLine(lookupSpacer(lookupSpacerSeed, lookupSpacerKey ^ lookupSpacerKeyMask));
                    // The record's status is placed between a label and a suffix on one line.
                    sender.writeLine(lookupStateLabel(lookupStateLabelSeed, lookupStateLabelKey ^ lookupStateLabelKeyMask)
                            + record.getStatus() + lookupStateSuffix(lookupStateSuffixSeed, lookupStateSuffixKey ^ lookupStateSuffixKeyMask));
                    // Country has three outcomes: null prints the missing text, an empty string
                    // prints the empty text, and anything else is upper-cased, so "de" becomes
                    // "DE".
                    String country = record.getCountryCode();
                    sender.writeLine(lookupCountryLabel(lookupCountryLabelSeed & lookupCountryLabelSeedMask, lookupCountryLabelKey)
                            + (country == null ? lookupCountryMissing(lookupCountryMissingSeed & lookupCountryMissingSeedMask, lookupCountryMissingKey)
                            : country.isEmpty() ? lookupCountryEmpty(lookupCountryEmptySeed & lookupCountryEmptySeedMask, lookupCountryEmptyKey)
                            : country.toUpperCase(Locale.ENGLISH))
                            + lookupCountrySuffix(lookupCountrySuffixSeed, lookupCountrySuffixKey ^ lookupCountrySuffixKeyMask));
                    sender.writeLine(lookupSectionBreak(lookupSectionBreakSeed, lookupSectionBreakKey ^ lookupSectionBreakKeyMask));
                    // The allowed answer comes from the notifier, the same object approve calls
                    // allow on, so approving a name changes this line to the yes text.
                    sender.writeLine(lookupAllowedLabel(lookupAllowedLabelSeed, lookupAllowedLabelKey ^ lookupAllowedLabelKeyMask)
                            + (owner.getNotifier().isAllowed(target) ? lookupAllowedYes(lookupAllowedYesSeed & lookupAllowedYesSeedMask, lookupAllowedYesKey)
                            : lookupAllowedNo(lookupAllowedNoSeed, lookupAllowedNoKey ^ lookupAllowedNoKeyMask))
                            + lookupAllowedSuffix(lookupAllowedSuffixSeed, lookupAllowedSuffixKey ^ lookupAllowedSuffixKeyMask));
                    // Verification is read from the record itself, independently of the notifier's
                    // allowed answer above.
                    sender.writeLine(lookupVerifiedLabel(lookupVerifiedLabelSeed, lookupVerifiedLabelKey ^ lookupVerifiedLabelKeyMask)
                            + (record.isVerified() ? lookupVerifiedYes(lookupVerifiedYesSeed, lookupVerifiedYesKey ^ lookupVerifiedYesKeyMask)
                            : lookupVerifiedNo(lookupVerifiedNoSeed, lookupVerifiedNoKey ^ lookupVerifiedNoKeyMask))
                            + lookupVerifiedSuffix(lookupVerifiedSuffixSeed, lookupVerifiedSuffixKey ^ lookupVerifiedSuffixKeyMask));
                    sender.writeLine(lookupClientBreak(lookupClientBreakSeed, lookupClientBreakKey ^ lookupClientBreakKeyMask));
                    // Only null falls back to the missing text; an empty brand string is printed
                    // as is, leaving nothing between label and suffix.
                    String brand = record.getBrand();
                    sender.writeLine(lookupBrandLabel(lookupBrandLabelSeed & lookupBrandLabelSeedMask, lookupBrandLabelKey)
                            + (brand == null ? lookupBrandMissing(lookupBrandMissingSeed & lookupBrandMissingSeedMask, lookupBrandMissingKey) : brand)
                            + lookupBrandSuffix(lookupBrandSuffixSeed, lookupBrandSuffixKey ^ lookupBrandSuffixKeyMask));
                    // Flagging is tested against the current time, and getFlag() is read only when
                    // the test passes, so a flag that no longer applies adds no line.
                    if (record.isFlagged(System.currentTimeMillis())) {
                        sender.writeLine(lookupFlagLabel(lookupFlagLabelSeed, lookupFlagLabelKey ^ lookupFlagLabelKeyMask)
                                + record.getFlag().getReason() + lookupFlagSuffix(lookupFlagSuffixSeed, lookupFlagSuffixKey));
                    }
                    // Indexes 9 and 10 share this branch, and only the detailed alias adds these
                    // two lines. The record is concatenated, so its toString output is printed,
                    // and these lines come before the footer.
                    if (subcommand.equals(detailedAlias(detailedAliasSeed, detailedAliasKey ^ detailedAliasKeyMask))) {
                        sender.writeLine(detailedHeader(detailedHeaderSeed, detailedHeaderKey));
                        sender.writeLine(detailedRecordLabel(detailedRecordLabelSeed & detailedRecordLabelSeedMask, detailedRecordLabelKey)
                                + record);
                    }
                    sender.writeLine(lookupFooter(lookupFooterSeed, lookupFooterKey));
                    return;
                }
            case 11:
                {
                    // The current time is passed first and the owner's start time second; the
                    // result is appended to the uptime label.
                    String uptime = LocalizedFormatter.formatDuration(System.currentTimeMillis(), owner.getStartTime());
                    sender.writeLine(uptimeLabel(uptimeLabelSeed, uptimeLabelKey ^ uptimeLabelKeyMask) + uptime);
                    return;
                }
            case 12:
            case 13:
                // Calls with fewer than actionArgMinimum arguments skip the action switch and
                // break out to the unknown-subcommand reply.
                if (args.length >= actionArgMinimum) {
                    String action = args[actionArgIndex].toLowerCase(Locale.ENGLISH);
                    // Stays unmatched unless one of the hash cases below confirms equality, which
                    // routes the call to the default branch.
                    int actionIndex = StringTable.unmatchedAction;
                    // Same two-step match as for subcommands: the hash picks a candidate, then
                    // equals confirms it.
                    switch (action.hashCode()) {
                        case -1954367394:
                            if (action.equals(firstAction(firstActionSeed, firstActionKey ^ firstActionKeyMask))) {
                                actionIndex = firstActionIndex;
                            }
                            break;
                        case 3292:
                            if (action.equals(secondAction(secondActionSeed, secondActionKey ^ secondActionKeyMask))) {
                                actionIndex = secondActionIndex;
                            }
                            break;
                        case 3092207:
                            if (action.equals(thirdAction(thirdActionSeed, thirdActionKey ^ thirdActionKeyMask))) {
                                actionIndex = thirdActionIndex;
                            }
                            break;
                        case 3237038:
                            if (action.equals(fourthAction(fourthActionSeed, fourthActionKey ^ fourthActionKeyMask))) {
                                actionIndex = fourthActionIndex;
                            }
                            break;
                        case 94746189:
                            if (action.equals(fifthAction(fifthActionSeed, fifthActionKey ^ fifthActionKeyMask))) {
                                actionIndex = fifthActionIndex;
                            }
                            break;
                        default:
                            break;
                    }
                    switch (actionIndex) {
                        case 0:
                            {
                                // With no current token the sender gets the no-token text and
                                // nothing else is formatted.
                                SessionToken token = owner.getSettings().getCurrentToken();
                                if (token == null) {
                                    sender.writeLine(noToken(noTokenSeed, noTokenKey ^ noTokenKeyMask));
                                    return;
                                }
                                String ownerName = token.getOwner().getDisplayName();
                                // Both durations are formatted with the same localization flag
                                // that the Messages replies use, so the units follow the active
                                // language setting.
                                String firstTime = UnitFormatter.format(token.getDuration(), Messages.isLocalized());
                                String secondTime = UnitFormatter.format(token.getRemaining(), Messages.isLocalized());
                                String countText = TextFormatter.formatLong(token.getCount());
                                String stateText = StringDecryptor5.describe(token.getState());
                                Messages tokenInfo = Messages.TOKEN_INFO;
                                // TOKEN_INFO takes five values, each at its own index, and
                                // formatLines turns them into several lines.
                                Object[] messageArgs = new Object[tokenMessageArgCount];
                                messageArgs[tokenOwnerArgIndex] = ownerName;
                                messageArgs[tokenFirstTimeArgIndex] = firstTime;
                                messageArgs[tokenSecondTimeArgIndex] = secondTime;
                                messageArgs[tokenCountArgIndex] = countText;
                                messageArgs[tokenStateArgIndex] = stateText;
                                // Every line from formatLines is sent separately, in the order
                                // returned.
                                tokenInfo.formatLines(messageArgs).forEach(sender::writeLine);
                                return;
                            }
                        case 1:
                            {
                                JoinTracker sessionTracker = owner.getSession();
                                // The overview writes a header, the current mode's display name,
                                // the formatted session count, the metrics summary and a footer,
                                // one line each.
                                sender.writeLine(overviewHeader(overviewHeaderSeed, overviewHeaderKey ^ overviewHeaderKeyMask));
                                sender.writeLine(overviewModeLabel(overviewModeLabelSeed, overviewModeLabelKey ^ overviewModeLabelKeyMask)
                                        + owner.getSettings().getMode().getDisplayName());
                                sender.writeLine(overviewSessionsLabel(overviewSessionsLabelSeed, overviewSessionsLabelKey ^ overviewSessionsLabelKeyMask)
                                        + TextFormatter.formatLong(sessionTracker.getSessionCount()));
                                sender.writeLine(overviewMetricsLabel(overviewMetricsLabelSeed, overviewMetricsLabelKey ^ overviewMetricsLabelKeyMask)
                                        + owner.getMetrics().getSummary());
                                sender.writeLine(overviewFooter(overviewFooterSeed, overviewFooterKey ^ overviewFooterKeyMask));
                                return;
                            }
                        case 2:
                            // Requesting a collection has its own permission node, separate from
                            // the action group itself.
                            if (!sender.accepts(gcPermission(gcPermissionSeed, gcPermissionKey ^ gcPermissionKeyMask))) {
                                Messages noPermission = Messages.NO_PERMISSION;
                                Object[] messageArgs = new Object[gcMessageArgCount];
                                messageArgs[gcMessageArgIndex] = gcPermissionNode(gcPermissionNodeSeed & gcPermissionNodeSeedMask, gcPermissionNodeKey);
                                sender.writeLine(noPermission.format(messageArgs));
                                return;
                            }
                            sender.writeLine(gcStart(gcStartSeed & gcStartSeedMask, gcStartKey));
                            // Runtime.gc() is only a request; the call returns after the JVM's
                            // best effort, so the done line is written afterwards on the same
                            // thread.
                            Runtime.getRuntime().gc();
                            sender.writeLine(gcDone(gcDoneSeed, gcDoneKey ^ gcDoneKeyMask));
                            return;
                        case 3:
                            if (!sender.accepts(clearPermission(clearPermissionSeed, clearPermissionKey))) {
                                Messages noPermission = Messages.NO_PERMISSION;
                                Object[] messageArgs = new Object[clearMessageArgCount];
                                messageArgs[clearMessageArgIndex] = clearPermissionNode(clearPermissionNodeSeed & clearPermissionNodeSeedMask,
                                        clearPermissionNodeKey);
                                sender.writeLine(noPermission.format(messageArgs));
                                return;
                            }
                            // Clears the whole session tracker in one call, so every stored record
                            // goes, and the confirmation follows.
                            owner.getSession().clear();
                            sender.writeLine(cleared(clearedSeed, clearedKey ^ clearedKeyMask));
                            return;
                        case 4:
                            {
                                if (!sender.accepts(trackPermission(trackPermissionSeed, trackPermissionKey))) {
                                    Messages noPermission = Messages.NO_PERMISSION;
                                    Object[] messageArgs = new Object[trackMessageArgCount];
                                    messageArgs[trackMessageArgIndex] = trackPermissionNode(trackPermissionNodeSeed, trackPermissionNodeKey);
                                    sender.writeLine(noPermission.format(messageArgs));
                                    return;
                                }
                                // Exactly trackArgCount arguments are needed; the usage hint also
                                // carries the action word, giving label, separator, subcommand,
                                // middle text, action and suffix.
                                if (args.length != trackArgCount) {
                                    Messages usage = Messages.USAGE;
                                    Object[] messageArgs = new Object[trackUsageArgCount];
                                    messageArgs[trackUsageArgIndex] = label.toLowerCase(Locale.ENGLISH)
                                            + trackUsageSeparator(trackUsageSeparatorSeed, trackUsageSeparatorKey ^ trackUsageSeparatorKeyMask) + subcommand
                                            + trackUsageMiddle(trackUsageMiddleSeed, trackUsageMiddleKey) + action
                                            + trackUsageSuffix(trackUsageSuffixSeed, trackUsageSuffixKey ^ trackUsageSuffixKeyMask);
                                    sender.writeLine(usage.format(messageArgs));
                                    return;
                                }
                                String target = args[trackTargetArgIndex];
                                // The name is passed to the tracker as typed, with no existence
                                // check like approve's, and then echoed between prefix and suffix
                                // text.
                                owner.getSession().track(target);
                                sender.writeLine(trackedPrefix(trackedPrefixSeed, trackedPrefixKey ^ trackedPrefixKeyMask) + target
                                        + trackedSuffix(trackedSuffixSeed, trackedSuffixKey));
                                return;
                            }
                        // An unmatched action leaves this switch, and the break below then drops
                        // to the unknown-subcommand reply.
                        default:
                            break;
                    }
                }
                break;
            default:
                break;
        }
        // Reached only when no subcommand matched, when the action group got too few arguments, or
        // when its action was not recognised.
        sender.writeLine(unknownSubcommand(unknownSubcommandSeed, unknownSubcommandKey ^ unknownSubcommandKeyMask));
    }
}
