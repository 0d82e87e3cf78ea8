package com.prisarel.antibot;

import java.util.List;
import java.util.Locale;

/**
 * Command handler that offers the shared completions list on tab completion and writes a
 * multi-line report built from decoded text and the given command name.
 */
public class StringTable extends AbstractCheck<AntiBotPlugin> {

    // keys passed to the string decoders
    static long longSlotEj;
    static long longSlotEa;
    static int byteBuffer;
    static long longSlotDh;
    static int intSlotBh;
    static int intSlotAc;
    static int intSlotCg;
    static int intSlotBq;
    static long longSlotAe;
    static long longSlotDv;
    static int intSlotDo;
    static int intSlotDa;
    static int intSlotCb;
    static int intSlotCo;
    static long longSlotAq;
    static long longSlotAv;
    static int intSlotEh;
    static long longSlotBz;
    static long longSlotCk;
    static int intSlotBe;
    static long longSlotAt;
    static long longSlotCx;
    static long longSlotBk;
    static long longSlotBn;
    static int intSlotAj;
    static long longSlotBl;
    static int intSlotBb;
    static long longSlotAk;
    static int intSlotDu;
    static int intSlotCr;
    static long longSlotBf;
    static long longSlotDy;
    static int intSlotDc;
    static long longSlotDp;
    static int intSlotBv;
    static int intSlotBj;
    static int intSlotAu;
    static int intSlotEc;
    static int intSlotDt;
    static long longSlotCh;
    static int intSlotBm;
    static long longSlotEi;
    static long longSlotDr;
    static long longSlotBd;
    static long longSlotCu;
    static int intSlotDk;
    static int intSlotCt;
    static long longSlotDs;
    static long longSlotCf;
    static long longSlotDe;
    static long longSlotBr;
    static long longSlotCc;
    static int intSlotCv;
    static long longSlotCe;
    static long longSlotDd;
    static int intSlotDz;
    static int intSlotEe;
    static long longSlotDj;
    static long longSlotDm;
    static long longSlotAx;
    static int intSlotBp;
    static long longSlotBo;
    static int intSlotDi;
    static int intSlotDg;
    static long longSlotBu;
    static int intSlotBg;
    static int intSlotEb;
    static long longSlotDb;
    static long longSlotDl;
    static int intSlotRr;
    static long longSlotAl;
    static int intSlotAm;
    static long longSlotEd;
    static int intSlotCq;
    static long longSlotBc;
    static long longSlotBx;
    static long longSlotCz;
    static int intSlotDf;
    static int intSlotSs;
    static long longSlotCp;
    static long longSlotAh;
    static long longSlotDx;
    static long longSlotBw;
    static long longSlotCs;
    static long longSlotBa;
    static int intSlotEf;
    static int intSlotCy;
    static long longSlotAp;
    static final List<String> completions;
    static long longSlotAn;
    static int intSlotCd;
    static long longSlotCm;
    static long longSlotBi;
    static int intSlotCl;
    static long longSlotAs;
    static long longSlotCw;
    static int intSlotAo;
    static int intSlotBt;
    static int intSlotAw;
    static int intSlotBy;
    static int intSlotCa;
    static long longSlotEg;
    static int intSlotDn;
    static int intSlotDw;
    static long longSlotAz;
    static long longSlotCj;
    static long longSlotCn;
    static int intSlotAr;
    static int intSlotCi;
    static int intSlotDq;
    static int intSlotAy;

    @Override
    protected List<String> tabComplete(MessageSink sender, String name, String[] args) {
        // Completions are offered only when there are no arguments or exactly intSlotRr of them;
        // any other count falls through to null.
        if (args.length == 0 || args.length == intSlotRr) {
            return PrefixFilter.filterByPrefix(completions, args);
        }
        return null;
    }

    /**
     * Writes a fixed sequence of lines to sink, and recipients see them in call order.
     * MessageTemplates.getPermission() chooses between two branches with the same layout.
     */
    private void sendReport(MessageSink sink, String name) {
        if (MessageTemplates.getPermission()) {
            // Each decode call gets its own int and long. Some are combined from two slots with ^
            // or &, and these pairings must stay as written, since any other combination produces
            // a different key.
            sink.write(decodeSite7(intSlotAc, longSlotAe ^ longSlotAh));
            sink.write(decodeSite8(intSlotAj, longSlotAk ^ longSlotAl) + PluginProvider.getName() + decodeSite9(intSlotAm, longSlotAn)
                    + PluginProvider.getInstance().getInfo().getValue() + decodeSite10(intSlotAo, longSlotAp ^ longSlotAq) + VersionChecker.getVersion()
                    + decodeSite11(intSlotAr, longSlotAs ^ longSlotAt));
            sink.write(decodeSite12(intSlotAu, longSlotAv));
            sink.write(decodeSite13(intSlotAw, longSlotAx));
            sink.write(decodeSite14(intSlotAy, longSlotAz ^ longSlotBa) + name.toLowerCase(Locale.ENGLISH)
                    + decodeSite15(intSlotBb, longSlotBc ^ longSlotBd));
            // Sent only when the sink is a PlayerSender, so other senders receive one line fewer.
            if (sink instanceof PlayerSender) {
                sink.write(decodeSite16(intSlotBe, longSlotBf) + name.toLowerCase(Locale.ENGLISH)
                        + decodeSite17(intSlotBg & intSlotBh, longSlotBi));
            }
            sink.write(decodeSite18(intSlotBj, longSlotBk ^ longSlotBl) + name.toLowerCase(Locale.ENGLISH)
                    + decodeSite19(intSlotBm, longSlotBn ^ longSlotBo));
            sink.write(decodeSite20(intSlotBp & intSlotBq, longSlotBr) + name.toLowerCase(Locale.ENGLISH)
                    + decodeSite21(byteBuffer & intSlotBt, longSlotBu));
            sink.write(decodeSite22(intSlotBv, longSlotBw ^ longSlotBx) + name.toLowerCase(Locale.ENGLISH)
                    + decodeSite23(intSlotBy, longSlotBz));
            sink.write(decodeSite24(intSlotCa & intSlotCb, longSlotCc) + name.toLowerCase(Locale.ENGLISH)
                    + decodeSite25(intSlotCd, longSlotCe ^ longSlotCf));
            sink.write(decodeSite26(intSlotCg, longSlotCh));
        } else {
            sink.write(decodeSite27(intSlotCi, longSlotCj ^ longSlotCk));
            sink.write(decodeSite28(intSlotCl, longSlotCm ^ longSlotCn) + PluginProvider.getName() + decodeSite29(intSlotCo, longSlotCp)
                    + PluginProvider.getInstance().getInfo().getValue() + decodeSite30(intSlotCq & intSlotCr, longSlotCs) + VersionChecker.getVersion() + decodeSite31(intSlotCt, longSlotCu));
            sink.write(decodeSite32(intSlotCv, longSlotCw ^ longSlotCx));
            sink.write(decodeSite33(intSlotCy, longSlotCz));
            sink.write(decodeSite34(intSlotDa, longSlotDb) + name.toLowerCase(Locale.ENGLISH)
                    + decodeSite35(intSlotDc, longSlotDd ^ longSlotDe));
            // Matches the PlayerSender-only line in the other branch. When lines are added,
            // removed or reordered, keep both branches in step.
            if (sink instanceof PlayerSender) {
                sink.write(decodeSite36(intSlotDf & intSlotDg, longSlotDh) + name.toLowerCase(Locale.ENGLISH)
                        + decodeSite37(intSlotDi, longSlotDj));
            }
            sink.write(decodeSite38(intSlotDk, longSlotDl ^ longSlotDm) + name.toLowerCase(Locale.ENGLISH)
                    + decodeSite39(intSlotDn & intSlotDo, longSlotDp));
            sink.write(decodeSite40(intSlotDq, longSlotDr ^ longSlotDs) + name.toLowerCase(Locale.ENGLISH)
                    + decodeSite41(intSlotDt & intSlotDu, longSlotDv));
            sink.write(decodeSite42(intSlotDw, longSlotDx ^ longSlotDy) + name.toLowerCase(Locale.ENGLISH)
                    + decodeSite43(intSlotDz, longSlotEa));
            sink.write(decodeSite44(intSlotEb & intSlotEc, longSlotEd) + name.toLowerCase(Locale.ENGLISH)
                    + decodeSite45(intSlotEe & intSlotEf, longSlotEg));
            sink.write(decodeSite46(intSlotEh, longSlotEi ^ longSlotEj));
        }
    }
}
