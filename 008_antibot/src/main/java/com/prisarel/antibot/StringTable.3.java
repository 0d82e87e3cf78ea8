package com.prisarel.antibot;

import java.util.Locale;

// Dispatches the main command: picks a subcommand by its name and runs it.
public class StringTable extends AbstractCheck<AntiBotPlugin> {
    /**
     * These static, non-final values are read by execute as array sizes, parameter indexes, branch
     * numbers and method arguments. Changing one changes which branch runs or which slot a message
     * parameter lands in.
     */
    static int intSlotEp;
    static int intSlotQi;
    static long longSlotGt;
    static long longSlotHk;
    static int intSlotOu;
    static int intSlotHr;
    static long longSlotOh;
    static long longSlotJf;
    static int intSlotJe;
    static long longSlotFe;
    static int intSlotQv;
    static long longSlotLt;
    static long longSlotMm;
    static long longSlotNc;
    static int intSlotLu;
    static long longSlotIp;
    static long longSlotFd;
    static long longSlotNt;
    static long longSlotIn;
    static int intSlotFv;
    static int intSlotHa;
    static int intSlotPm;
    static int intSlotNz;
    static String[] stringSlotsD;
    static int intSlotPg;
    static int intSlotHh;
    static long longSlotEr;
    static int intSlotMx;
    static long longSlotRq;
    static int intSlotKd;
    static int intSlotQo;
    static long longSlotIm;
    static long longSlotIa;
    static long longSlotPp;
    static int intSlotNw;
    static long longSlotKy;
    static long longSlotKe;
    static long longSlotAv;
    static int intSlotIj;
    static int intSlotIx;
    static long longSlotOv;
    static int intSlotIc;
    static int intSlotQd;
    static long longSlotOk;
    static int intSlotHe;
    static long longSlotLk;
    static long longSlotNm;
    static int intSlotOm;
    static int intSlotNj;
    static long longSlotJq;
    static int intSlotIw;
    static int intSlotQz;
    static long longSlotLh;
    static long longSlotRe;
    static long longSlotMr;
    static long longSlotGm;
    static int intSlotOc;
    static long key;
    static long longSlotFa;
    static long longSlotGl;
    static int intSlotOy;
    static int intSlotFj;
    static long longSlotHs;
    static int intSlotFk;
    static long longSlotMg;
    static int intSlotFu;
    static int intSlotLr;
    static long longSlotJh;
    static long longSlotPi;
    static long longSlotRl;
    static int intSlotLc;
    static long longSlotPz;
    static int intSlotFy;
    static long longSlotPt;
    static int intSlotFg;
    static long longSlotMz;
    static int intSlotLe;
    static long longSlotNq;
    static int intSlotGk;
    static int intSlotGv;
    static int intSlotPa;
    static long longSlotMt;
    static int intSlotNr;
    static int intSlotRp;
    static long longSlotNv;
    static int intSlotJa;
    static int intSlotMb;
    static int intSlotOt;
    static int intSlotIr;
    static int intSlotMp;
    static int intSlotIk;
    static long longSlotOp;
    static long longSlotKm;
    static int intSlotGe;
    static int intSlotRf;
    static long longSlotJv;
    static long longSlotKx;
    static int intSlotKf;
    static long longSlotFi;
    static int intSlotLx;
    static long longSlotOb;
    static int intSlotRm;
    static int intSlotEn;
    static long longSlotQx;
    static int intSlotHm;
    static long longSlotJd;
    static long longSlotPs;
    static int intSlotGs;
    static int intSlotQw;
    static int intSlotHt;
    static long longSlotMv;
    static int intSlotPf;
    static long longSlotOa;
    static int intSlotNg;
    static int intSlotEt;
    static long longSlotOw;
    static long longSlotNn;
    static int intSlotHf;
    static int intSlotFq;
    static int intSlotEu;
    static int intSlotLo;
    static long longSlotQs;
    static int intSlotEy;
    static int intSlotQb;
    static long longSlotIq;
    static long longSlotNb;
    static long longSlotQc;
    static long longSlotKi;
    static int intSlotHq;
    static long longSlotKv;
    static long longSlotQa;
    static int intSlotJt;
    static int intSlotQj;
    static int intSlotEx;
    static int intSlotIz;
    static int intSlotKh;
    static int intSlotHi;
    static int intSlotFf;
    static long longSlotHd;
    static int intSlotQt;
    static long longSlotMd;
    static int intSlotQn;
    static int intSlotOf;
    static String[] hex;
    static long longSlotFm;
    static long longSlotOz;
    static int intSlotJg;
    static int intSlotPd;
    static int intSlotGo;
    static int intSlotLj;
    static int intSlotOq;
    static int intSlotKo;
    static int intSlotIo;
    static long longSlotQg;
    static int intSlotHy;
    static int intSlotMk;
    static int intSlotOd;
    static int intSlotRd;
    static int intSlotMe;
    static int intSlotKa;
    static long longSlotIf;
    static int intSlotPr;
    static int intSlotMf;
    static long longSlotJk;
    static int intSlotNe;
    static int indexM;
    static long longSlotGa;
    static int intSlotQl;
    static int intSlotHc;
    static long longSlotGp;
    static int intSlotIg;
    static int intSlotLz;
    static long longSlotHp;
    static int intSlotQy;
    static int intSlotGz;
    static int intSlotJy;
    static long longSlotGu;
    static int intSlotOg;
    static int intSlotRi;
    static long longSlotLm;
    static long longSlotHv;
    static long longSlotEw;
    static int intSlotKw;
    static int intSlotGr;
    static long longSlotLy;
    static int intSlotPx;
    static long longSlotNf;
    static int intSlotQq;
    static long longSlotGy;
    static long longSlotJz;
    static long longSlotQh;
    static long longSlotGq;
    static long longSlotRg;
    static int intSlotKk;
    static long longSlotMl;
    static int intSlotHb;
    static long longSlotLf;
    static int intSlotEv;
    static int intSlotRb;
    static int intSlotPc;
    static int intSlotNu;
    static int intSlotNl;
    static int intSlotLw;
    static long longSlotPh;
    static int intSlotJx;
    static int intSlotGg;
    static int intSlotGh;
    static long longSlotHj;
    static int intSlotGd;
    static int intSlotQu;
    static long longSlotKl;
    static int intSlotMq;
    static int intSlotEs;
    static int intSlotJn;
    static long longSlotKj;
    static int intSlotLl;
    static int intSlotIl;
    static long longSlotLn;
    static long longSlotIy;
    static long longSlotOo;
    static int intSlotHw;
    static int intSlotKu;
    static int intSlotFb;
    static long longSlotRo;
    static long longSlotKq;
    static int intSlotMs;
    static long longSlotMy;
    static int intSlotLi;
    static long longSlotIh;
    static int intSlotMi;
    static int intSlotKn;
    static int intSlotPo;
    static long longSlotJl;
    static long longSlotLp;
    static int intSlotKr;
    static int intSlotMu;
    static long longSlotJr;
    static int intSlotPj;
    static long longSlotGi;
    static long longSlotPk;
    static long longSlotMo;
    static int intSlotRk;
    static long longSlotRc;
    static int intSlotEk;
    static long longSlotFx;
    static int intSlotSs;
    static long longSlotFh;
    static int intSlotJs;
    static long longSlotRh;
    static int intSlotKt;
    static int intSlotMh;
    static long longSlotMa;
    static int intSlotPb;
    static long longSlotRn;
    static long longSlotLv;
    static int intSlotRa;
    static int intSlotFr;
    static long longSlotPn;
    static int intSlotJm;
    static int intSlotHn;
    static long longSlotNs;
    static int intSlotId;
    static int intSlotOe;
    static long longSlotNi;
    static long longSlotMw;
    static int intSlotNo;
    static int intSlotFl;
    static int intSlotKs;
    static int intSlotPu;
    static long longSlotLs;
    static int intSlotOn;
    static int intSlotLa;
    static long longSlotLq;
    static int intSlotJu;
    static int intSlotPy;
    static long longSlotJb;
    static int intSlotNd;
    static long longSlotKb;
    static int intSlotGj;
    static long longSlotQe;
    static int intSlotGx;
    static long longSlotHu;
    static long longSlotMc;
    static int intSlotQr;
    static int intSlotQk;
    static int intSlotIe;
    static int intSlotFn;
    static long longSlotGf;

    /**
     * Entry point for the command. With no arguments it shows the report. Otherwise the first
     * argument selects an action, each action checks its own permission, and anything unmatched
     * ends in the unknown-subcommand message.
     */
    @Override
    public void execute(ChatSender sender, String alias, String[] args) {
        // A bare command only needs a permission when the plugin is set to require one. The
        // reload, reset, mode, info and management actions below check theirs unconditionally.
        if (args.length == 0) {
            if (BotPunisher.INSTANCE.requiresPermission()
                    && !sender.hasPermission(reportPermission(intSlotEk, longSlotEl ^ longSlotEm))) {
                MessageTemplates template = MessageTemplates.NO_PERMISSION;
                Object[] params = new Object[intSlotEn];
                params[intSlotEo] = reportPermissionHint(intSlotEp, longSlotEq ^ longSlotEr);
                sender.write(template.format(params));
                return;
            }

            sendReport(sender, alias);
            return;
        }

        // Lowercasing with a fixed locale keeps the hash and equality checks independent of the
        // server's default locale. Under some locales, such as Turkish, the letter i would
        // lowercase differently.
        String action = args[intSlotEs].toLowerCase(Locale.ENGLISH);
        // This starting value is kept when no name matches, and the second switch decides what
        // that leads to.
        int choice = StringTable.intSlotEt;
        // match the subcommand name by its hash first, then by equality
        switch (action.hashCode()) {
            // The equality check is still needed inside each case because different strings can
            // share a hashCode. A hash hit with different text leaves choice unchanged.
            case -1653850041:
                if (action.equals(aliasHashMinus1653850041(intSlotFv & intSlotFw, longSlotFx))) {
                    choice = intSlotFy;
                }
                break;
            case -1039689911:
                if (action.equals(aliasHashMinus1039689911(intSlotFo, longSlotFp))) {
                    choice = intSlotFq;
                }
                break;
            case -934641255:
                if (action.equals(aliasHashMinus934641255(intSlotEy, longSlotEz ^ longSlotFa))) {
                    choice = intSlotFb;
                }
                break;
            case -838362136:
                if (action.equals(aliasHashMinus838362136(intSlotGk, longSlotGl ^ longSlotGm))) {
                    choice = intSlotGn;
                }
                break;
            case 100:
                if (action.equals(aliasHash100(intSlotGs, longSlotGt ^ longSlotGu))) {
                    choice = intSlotGv;
                }
                break;
            case 114:
                if (action.equals(aliasHash114(intSlotFc, longSlotFd ^ longSlotFe))) {
                    choice = intSlotFf;
                }
                break;
            case 3367:
                if (action.equals(aliasHash3367(intSlotGh, longSlotGi))) {
                    choice = intSlotGj;
                }
                break;
            case 3642:
                if (action.equals(aliasHash3642(intSlotEu & intSlotEv, longSlotEw))) {
                    choice = intSlotEx;
                }
                break;
            case 104477:
                if (action.equals(aliasHash104477(intSlotGd & intSlotGe, longSlotGf))) {
                    choice = intSlotGg;
                }
                break;
            case 3254426:
                if (action.equals(aliasHash3254426(intSlotFz, longSlotGa ^ longSlotGb))) {
                    choice = intSlotGc;
                }
                break;
            case 95458899:
                if (action.equals(aliasHash95458899(intSlotGo, longSlotGp ^ longSlotGq))) {
                    choice = intSlotGr;
                }
                break;
            case 111426262:
                if (action.equals(aliasHash111426262(intSlotFr, longSlotFs ^ longSlotFt))) {
                    choice = intSlotFu;
                }
                break;
            case 351107458:
                if (action.equals(aliasHash351107458(intSlotFg, longSlotFh ^ longSlotFi))) {
                    choice = intSlotFj;
                }
                break;
            case 1272354024:
                if (action.equals(aliasHash1272354024(intSlotFk & intSlotFl, longSlotFm))) {
                    choice = intSlotFn;
                }
                break;
            default:
                break;
        }

        // Several choice values share one branch, so more than one typed name reaches the same
        // action.
        switch (choice) {
            case 0:
            case 1:
            case 2:
                if (!sender.hasPermission(reloadPermission(intSlotGw & intSlotGx, longSlotGy))) {
                    MessageTemplates template = MessageTemplates.NO_PERMISSION;
                    Object[] params = new Object[intSlotGz];
                    params[intSlotHa] = reloadPermissionHint(intSlotHb & intSlotHc, longSlotHd);
                    sender.write(template.format(params));
                    return;
                }

                // A false return means the reload did not succeed. The sender then gets the
                // failure text instead of the reloaded message.
                if (!BotPunisher.reload(context, intSlotHe != 0)) {
                    sender.write(reloadFailedMessage(intSlotHf, longSlotHg));
                    return;
                }

                sender.write(MessageTemplates.RELOADED.format(new Object[intSlotHh]));
                return;
            case 3:
            case 4:
            case 5:
                if (BotPunisher.INSTANCE.requiresPermission()
                        && !sender.hasPermission(alertTogglePermission(intSlotHi, longSlotHj ^ longSlotHk))) {
                    MessageTemplates template = MessageTemplates.NO_PERMISSION;
                    Object[] params = new Object[intSlotHl];
                    params[intSlotHm] = alertTogglePermissionHint(intSlotHn, longSlotHo ^ longSlotHp);
                    sender.write(template.format(params));
                    return;
                }

                // Only player senders can toggle. Any other sender passes the permission check and
                // gets no reply at all.
                if (sender instanceof PlayerSender) {
                    PlayerSender p = (PlayerSender) sender;
                    MessageBroadcaster cs = context.getConfigStore();
                    // The set acts as an on/off toggle: a player already in it is removed and told
                    // so.
                    if (cs.contains(p)) {
                        cs.remove(p);
                        p.sendNotice(alertsDisabledMessage(intSlotHq & intSlotHr, longSlotHs));
                        return;
                    }
                    // Adding the player sends no confirmation from here; only the removal path
                    // writes a notice.
                    cs.add(p);
                }
                return;
            case 6: {
                if (!sender.hasPermission(resetPermission(intSlotHt, longSlotHu ^ longSlotHv))) {
                    MessageTemplates template = MessageTemplates.NO_PERMISSION;
                    Object[] params = new Object[intSlotHw];
                    params[intSlotHx] = resetPermissionHint(intSlotHy, longSlotHz ^ longSlotIa);
                    sender.write(template.format(params));
                    return;
                }

                // The usage line is the lowercased alias, then the separator, then the action as
                // typed (already lowercased), then the argument hint.
                if (args.length != intSlotIb) {
                    MessageTemplates template = MessageTemplates.USAGE;
                    Object[] params = new Object[intSlotIc];
                    params[intSlotId] = alias.toLowerCase(Locale.ENGLISH) + resetUsageSeparator(intSlotIe, longSlotIf)
                            + action + resetUsageArguments(intSlotIg, longSlotIh ^ longSlotIi);
                    sender.write(template.format(params));
                    return;
                }

                ConnectionCache cc = this.context.getCaptchaCache();
                String target = args[intSlotIj];
                // Checked before getOrCreateSession so that an unknown name gets the not-found
                // message instead of going on to that call.
                if (!cc.hasSession(target)) {
                    sender.write(MessageTemplates.SESSION_NOT_FOUND.format(new Object[intSlotIk]));
                    return;
                }

                // Order of the reset: return the session to its initial step, drop its listener,
                // then stop the scheduler tracking the name. The session itself stays in the
                // cache.
                ClientSession2 session = cc.getOrCreateSession(target);
                session.setState(DesStringDecoder.INITIAL);
                session.clearListener();
                this.context.getScheduler().untrack(target);

                // Each confirmation exists in two texts, picked by the language flag at send time.
                sender.write(MessageTemplates.isAlternateLanguage()
                        ? resetDoneAlternate(intSlotIl, longSlotIm ^ longSlotIn)
                        : resetDoneDefault(intSlotIo, longSlotIp ^ longSlotIq));
                return;
            }
            case 7: {
                if (!sender.hasPermission(primaryModePermission(intSlotIr, longSlotIs ^ longSlotIt))) {
                    MessageTemplates template = MessageTemplates.NO_PERMISSION;
                    Object[] params = new Object[intSlotIu];
                    params[intSlotIv] = primaryModePermissionHint(intSlotIw & intSlotIx, longSlotIy);
                    sender.write(template.format(params));
                    return;
                }

                BungeeContext ctx = this.context.getStatistics();
                // The same command both enables and disables this mode. Disabling sets the mode to
                // NONE, not back to any earlier value.
                if (ctx.getMode() == ChannelType.PRIMARY) {
                    // turn off
                    sender.write(MessageTemplates.isAlternateLanguage()
                            ? primaryModeOffAlternate(intSlotIz & intSlotJa, longSlotJb)
                            : primaryModeOffDefault(intSlotJc, longSlotJd));
                    ctx.setMode(ChannelType.NONE);
                    return;
                }

                // An active attack only blocks turning the mode on. Turning it off above is always
                // allowed.
                if (JoinGuard.isAttackActive()) {
                    sender.write(MessageTemplates.isAlternateLanguage()
                            ? attackActiveAlternate(intSlotJe, longSlotJf)
                            : attackActiveDefault(intSlotJg, longSlotJh ^ longSlotJi));
                    return;
                }

                // turn on
                sender.write(MessageTemplates.isAlternateLanguage()
                        ? primaryModeOnAlternate(intSlotJj, longSlotJk ^ longSlotJl)
                        : primaryModeOnDefault(intSlotJm & intSlotJn, longSlotJo));
                // The confirmation is written before the mode changes, so the message goes out
                // even if setMode throws.
                ctx.setMode(ChannelType.PRIMARY);
                return;
            }
            case 8: {
                if (!sender.hasPermission(secondaryModePermission(intSlotJp, longSlotJq ^ longSlotJr))) {
                    MessageTemplates template = MessageTemplates.NO_PERMISSION;
                    Object[] params = new Object[intSlotJs];
                    params[intSlotJt] = secondaryModePermissionHint(intSlotJu, longSlotJv ^ longSlotJw);
                    sender.write(template.format(params));
                    return;
                }

                BungeeContext ctx = this.context.getStatistics();
                // Unlike the primary mode, this one can be switched on while an attack is active.
                if (ctx.getMode() == ChannelType.SECONDARY) {
                    // turn off
                    sender.write(MessageTemplates.isAlternateLanguage()
                            ? secondaryModeOffAlternate(intSlotJx & intSlotJy, longSlotJz)
                            : secondaryModeOffDefault(intSlotKa, longSlotKb));
                    ctx.setMode(ChannelType.NONE);
                    return;
                }

                // turn on
                sender.write(MessageTemplates.isAlternateLanguage()
                        ? secondaryModeOnAlternate(intSlotKc & intSlotKd, longSlotKe)
                        : secondaryModeOnDefault(intSlotKf, longSlotKg));
                ctx.setMode(ChannelType.SECONDARY);
                return;
            }
            case 9:
            case 10: {
                // Both choice values share this branch. The only difference is the extra dump
                // printed when the typed action equals the verbose alias below.
                if (!sender.hasPermission(infoPermission(intSlotKk, longSlotKl ^ longSlotKm))) {
                    MessageTemplates template = MessageTemplates.NO_PERMISSION;
                    Object[] params = new Object[intSlotKn];
                    params[intSlotKo] = infoPermissionHint(intSlotKp, longSlotKq);
                    sender.write(template.format(params));
                    return;
                }

                if (args.length != intSlotKr) {
                    MessageTemplates template = MessageTemplates.USAGE;
                    Object[] params = new Object[intSlotKs];
                    params[intSlotKt] = alias.toLowerCase(Locale.ENGLISH) + infoUsageSeparator(intSlotKu, longSlotKv)
                            + action + infoUsageArguments(intSlotKw, longSlotKx ^ longSlotKy);
                    sender.write(template.format(params));
                    return;
                }

                ConnectionCache cc = this.context.getCaptchaCache();
                String target = args[intSlotKz];
                if (!cc.hasSession(target)) {
                    sender.write(MessageTemplates.SESSION_NOT_FOUND.format(new Object[intSlotLa]));
                    return;
                }

                ClientSession2 session = cc.getOrCreateSession(target);
                sender.write(infoHeader(intSlotLb & intSlotLc, longSlotLd));
                sender.write(infoTargetLabel(intSlotLe, longSlotLf) + target);
                sender.write(infoLineAfterTarget(intSlotLg, longSlotLh));
                sender.write(infoStateLabel(intSlotLi & intSlotLj, longSlotLk) + session.getState()
                        + infoStateSuffix(intSlotLl, longSlotLm ^ longSlotLn));

                // A null name and an empty name print different placeholders. A present name is
                // shown upper-cased with a fixed locale.
                String owner = session.getName();
                sender.write(infoNameLabel(intSlotLo, longSlotLp ^ longSlotLq) + (owner == null
                        ? infoNameMissing(intSlotLr, longSlotLs ^ longSlotLt)
                        : owner.isEmpty() ? infoNameEmpty(intSlotLu, longSlotLv) : owner.toUpperCase(Locale.ENGLISH))
                        + infoNameSuffix(intSlotLw & intSlotLx, longSlotLy));
                sender.write(infoLineAfterName(intSlotLz, longSlotMa));
                sender.write(infoTrackedLabel(intSlotMb, longSlotMc ^ longSlotMd)
                        + (context.getScheduler().isTracked(target)
                        ? infoTrackedYes(intSlotMe & intSlotMf, longSlotMg)
                        : infoTrackedNo(intSlotMh & intSlotMi, longSlotMj))
                        + infoTrackedSuffix(intSlotMk, longSlotMl ^ longSlotMm));
                sender.write(infoFlaggedLabel(intSlotMn, longSlotMo)
                        + (session.isFlagged() ? infoFlaggedYes(intSlotMp & intSlotMq, longSlotMr)
                        : infoFlaggedNo(intSlotMs, longSlotMt))
                        + infoFlaggedSuffix(intSlotMu, longSlotMv ^ longSlotMw));
                sender.write(infoLineAfterFlagged(intSlotMx, longSlotMy ^ longSlotMz));
                String label = session.getLabel();
                sender.write(infoLabelPrefix(intSlotNa, longSlotNb ^ longSlotNc)
                        + (label == null ? infoLabelMissing(intSlotNd & intSlotNe, longSlotNf) : label)
                        + infoLabelSuffix(intSlotNg, longSlotNh ^ longSlotNi));
                // The listener is read only when the session counts as expired at the current
                // time, so its listener name is printed only in that state.
                if (session.isExpired(System.currentTimeMillis())) {
                    sender.write(infoListenerLabel(intSlotNj, longSlotNk) + session.getListener().getName()
                            + infoListenerSuffix(intSlotNl, longSlotNm ^ longSlotNn));
                }

                // The verbose form appends the session itself, turned into text by string
                // concatenation.
                if (action.equals(verboseInfoAlias(intSlotNo & intSlotNp, longSlotNq))) {
                    sender.write(infoDumpHeader(intSlotNr, longSlotNs ^ longSlotNt));
                    sender.write(infoDumpLabel(intSlotNu, longSlotNv) + session);
                }

                sender.write(infoFooter(intSlotNw, longSlotNx ^ longSlotNy));
                return;
            }
            case 11: {
                // Elapsed time from the recorded start time up to now. This action has no
                // permission check.
                String diff = PacketFactory.formatDuration(System.currentTimeMillis(), context.getStartTime());
                sender.write(uptimeLabel(intSlotNz, longSlotOa ^ longSlotOb) + diff);
                return;
            }
            case 12:
            case 13:
                // With too few arguments, or an unmatched second name, control reaches the break
                // below and ends in the unknown-subcommand message.
                if (args.length >= intSlotOc) {
                    String subArg = args[intSlotOd].toLowerCase(Locale.ENGLISH);
                    // Kept when no second-level name matches; the same hash-then-equality rule as
                    // the first switch applies.
                    int subChoice = StringTable.intSlotOe;
                    // match the second-level subcommand name by its hash first, then by equality
                    switch (subArg.hashCode()) {
                        case -1954367394:
                            if (subArg.equals(subAliasHashMinus1954367394(intSlotOf & intSlotOg, longSlotOh))) {
                                subChoice = intSlotOi;
                            }
                            break;
                        case 3292:
                            if (subArg.equals(subAliasHash3292(intSlotOn, longSlotOo ^ longSlotOp))) {
                                subChoice = intSlotOq;
                            }
                            break;
                        case 3092207:
                            if (subArg.equals(subAliasHash3092207(intSlotOu, longSlotOv ^ longSlotOw))) {
                                subChoice = intSlotOx;
                            }
                            break;
                        case 3237038:
                            if (subArg.equals(subAliasHash3237038(intSlotOj, longSlotOk ^ longSlotOl))) {
                                subChoice = intSlotOm;
                            }
                            break;
                        case 94746189:
                            if (subArg.equals(subAliasHash94746189(intSlotOr, StringTable.longSlotOs))) {
                                subChoice = intSlotOt;
                            }
                            break;
                        default:
                            break;
                    }

                    switch (subChoice) {
                        case 0: {
                            // There may be no recorded connection yet. That case gets its own
                            // message instead of a null dereference.
                            ConnectionInfo last = this.context.getStatistics().getLastConnection();
                            if (last == null) {
                                sender.write(noLastConnectionMessage(intSlotOy, longSlotOz));
                                return;
                            }

                            String name = last.getTag().getDisplayName();
                            // Both size values are formatted with the current language flag, so
                            // units follow the chosen language.
                            String token = StringDecoder7.formatSize(last.getToken(), MessageTemplates.isAlternateLanguage());
                            String nonce = StringDecoder7.formatSize(last.getNonce(), MessageTemplates.isAlternateLanguage());
                            String timestamp = TextConstants.formatLong(last.getTimestamp());
                            String algorithm = ValueFormatter.formatValue(last.getAlgorithm());

                            MessageTemplates template = MessageTemplates.LAST_CONNECTION;
                            Object[] params = new Object[intSlotPa];
                            params[intSlotPb] = name;
                            params[intSlotPc] = token;
                            params[intSlotPd] = nonce;
                            params[intSlotPe] = timestamp;
                            params[intSlotPf] = algorithm;
                            // The template can span several lines, and each line is written as a
                            // separate message.
                            template.formatLines(params).forEach(sender::write);
                            return;
                        }
                        case 1: {
                            ConnectionCache cc = this.context.getCaptchaCache();
                            // The status view has no permission check, unlike the garbage
                            // collection, clear and remove actions beside it.
                            sender.write(statusHeader(intSlotPg, longSlotPh ^ longSlotPi));
                            sender.write(statusModeLabel(intSlotPj, longSlotPk)
                                    + this.context.getStatistics().getMode().getDisplayName());
                            sender.write(statusSessionsLabel(intSlotPl & intSlotPm, longSlotPn)
                                    + TextConstants.formatLong(cc.sessionCount()));
                            sender.write(statusFilterLabel(intSlotPo, longSlotPp ^ longSlotPq)
                                    + this.context.getFilter().getSummary());
                            sender.write(statusFooter(intSlotPr, longSlotPs ^ longSlotPt));
                            return;
                        }
                        case 2:
                            if (!sender.hasPermission(gcPermission(intSlotPu, longSlotPv))) {
                                MessageTemplates template = MessageTemplates.NO_PERMISSION;
                                Object[] params = new Object[intSlotPw];
                                params[intSlotPx] = gcPermissionHint(intSlotPy, longSlotPz ^ longSlotQa);
                                sender.write(template.format(params));
                                return;
                            }

                            sender.write(gcStartMessage(intSlotQb, longSlotQc));
                            // This runs on the calling thread between the two messages. The JVM
                            // may treat the request as a hint, so the second message does not
                            // prove memory was freed.
                            Runtime.getRuntime().gc();
                            sender.write(gcDoneMessage(intSlotQd, longSlotQe));
                            return;
                        case 3:
                            if (!sender.hasPermission(clearPermission(intSlotQf, longSlotQg ^ longSlotQh))) {
                                MessageTemplates template = MessageTemplates.NO_PERMISSION;
                                Object[] params = new Object[intSlotQi];
                                params[intSlotQj] = clearPermissionHint(intSlotQk & intSlotQl, longSlotQm);
                                sender.write(template.format(params));
                                return;
                            }

                            // Every cached session is removed at once, with no confirmation step.
                            this.context.getCaptchaCache().clearSessions();
                            sender.write(clearDoneMessage(intSlotQn & intSlotQo, longSlotQp));
                            return;
                        case 4: {
                            if (!sender.hasPermission(removePermission(intSlotQq & intSlotQr, longSlotQs))) {
                                MessageTemplates template = MessageTemplates.NO_PERMISSION;
                                Object[] params = new Object[intSlotQt];
                                params[intSlotQu] = removePermissionHint(intSlotQv & intSlotQw, longSlotQx);
                                sender.write(template.format(params));
                                return;
                            }

                            if (args.length != intSlotQy) {
                                MessageTemplates template = MessageTemplates.USAGE;
                                Object[] params = new Object[intSlotQz];
                                params[intSlotRa] = alias.toLowerCase(Locale.ENGLISH) + removeUsageSeparator(intSlotRb, longSlotRc)
                                        + action + removeUsageMiddle(intSlotRd, longSlotRe)
                                        + subArg + removeUsageArguments(intSlotRf, longSlotRg ^ longSlotRh);
                                sender.write(template.format(params));
                                return;
                            }

                            String target = args[intSlotRi];
                            // Nothing checks that the session exists first. The done message is
                            // sent whether or not anything was removed.
                            this.context.getCaptchaCache().removeSession(target);
                            sender.write(removeDonePrefix(intSlotRj & intSlotRk, longSlotRl) + target
                                    + removeDoneSuffix(intSlotRm, longSlotRn ^ longSlotRo));
                            return;
                        }
                        default:
                            break;
                    }
                }
                // Reaching here from the management branch falls through to the unknown-subcommand
                // message below.
                break;
            default:
                break;
        }

        // Sent for unmatched names, unmatched second-level names and too-short management
        // commands. Every handled action returns before this line.
        sender.write(unknownSubcommandMessage(intSlotRp, longSlotRq));
    }

}
