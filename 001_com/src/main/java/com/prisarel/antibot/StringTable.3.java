/*
 * Builds and sends a multi-line status report to a MessageSender, picking one of two parallel line
 * sets from Messages.isDefaultVariant(). The fixed text of each line comes from a segmentN call
 * that takes one int argument and one long argument. Those arguments are read from the static
 * fields below, sometimes combined with & or ^. Between these pieces the code splices in live
 * values: the owner's name, the executor's permission limit, a notifier flag that picks one of two
 * segments, the BotGuard version and the lowercased player name. Both branches send the same lines
 * in the same order and differ only in which segments and fields they pass.
 */
package com.prisarel.antibot;

import java.util.Locale;

/**
 * sendStatus reads owner to get the name, the executor and the notifier that fill the header line.
 */
public class StringTable extends AbstractCheck<ByteArrayTag> {
   /**
    * The static int and long fields below are read only as arguments to the segmentN calls in
    * sendStatus, and none of them is assigned in this code. They are reached through this, but
    * Java resolves a static field through an instance to the single class-wide value, so every
    * instance passes the same arguments.
    */
   private static int intKey01;
   private static int intKey02;
   private static int intKey03;
   private static long longKey01;
   private static int intKey04;
   private static int intKey05;
   private static long longKey02;
   private static long longKey03;
   private static long longKey04;
   private static int intKey06;
   private static long longKey05;
   private static int intKey07;
   private static long longKey06;
   private static long longKey07;
   private static int intKey08;
   private static long longKey08;
   private static long longKey09;
   private static int intKey09;
   private static long longKey10;
   private static long longKey11;
   private static int intKey10;
   private static long longKey12;
   /**
    * Like the other int fields, bufferSize is used here only as an operand of & in the argument to
    * segment22.
    */
   private static int bufferSize;
   private static long longKey13;
   private static long longKey14;
   private static long longKey15;
   private static long longKey16;
   private static long longKey17;
   private static int intKey12;
   private static long longKey18;
   private static long longKey19;
   private static int intKey13;
   private static long longKey20;
   private static long longKey21;
   private static long longKey22;
   private static int intKey14;
   private static long longKey23;
   private static int intKey15;
   private static long longKey24;
   private static long longKey25;
   private static int intKey16;
   private static int intKey17;
   private static long longKey26;
   private static long longKey27;
   private static long longKey28;
   private static long longKey29;
   private static int intKey18;
   private static long longKey30;
   private static long longKey31;
   private static int intKey19;
   private static int intKey20;
   private static int intKey21;
   private static int intKey22;
   private static int intKey23;
   private static long longKey32;
   private static int intKey24;
   private static long longKey33;
   private static long longKey34;
   private static int intKey25;
   private static long longKey35;
   private static int intKey26;
   private static long longKey36;
   private static long longKey37;
   private static long longKey38;
   private static int intKey27;
   private static long longKey39;
   private static long longKey40;
   private static int intKey28;
   private static int intKey29;
   private static int intKey30;
   private static int intKey31;
   private static int intKey32;
   private static long longKey41;
   private static int intKey33;
   private static int intKey34;
   private static long longKey42;
   private static int intKey35;
   private static long longKey43;
   private static long longKey44;
   private static long longKey45;
   private static long longKey46;
   private static long longKey47;
   private static long longKey48;
   private static int intKey36;
   private static long longKey49;
   private static int intKey37;
   private static long longKey50;
   private static long longKey51;
   private static int intKey38;
   private static long longKey52;
   private static long longKey53;
   private static long longKey54;
   private static int intKey39;
   private static long longKey55;
   private static int intKey40;
   private static long longKey56;
   private static int intKey41;
   private static int intKey42;
   private static int intKey43;
   private static long longKey57;
   private static long longKey58;
   private static int intKey44;
   private static int intKey45;
   private static int intKey46;
   private static long longKey59;
   private static int intKey47;
   private static long longKey60;
   private static int intKey48;
   private static int intKey49;
   private static int intKey50;
   private static int intKey51;
   private static int intKey52;
   private static long longKey61;
   private static int intKey53;
   private static long longKey62;
   private static long longKey63;
   private static long longKey64;
   private static long longKey65;
   private static int intKey54;
   private static long longKey66;
   private static long longKey67;
   private static long longKey68;
   private static int intKey55;
   private static long longKey69;
   private static int intKey56;
   private static long longKey70;
   private static long longKey71;
   private static long longKey72;
   private static long longKey73;
   private static int intKey57;
   private static int intKey58;
   private static long longKey74;

   // Writes the status lines in one of two variants; the lowercased name is embedded in several lines,
   // and one extra line is only sent to player senders.
   private void sendStatus(MessageSender sender, String playerName) {
      // The default variant uses segment7 through segment29 and the other branch uses segment30
      // through segment52. To keep the two reports parallel, a line added, removed or moved in one
      // branch must be changed in the other as well.
      if (Messages.isDefaultVariant()) {
         // Combined arguments such as intKey27 & intKey25 are computed at each call from the
         // fields' current values.
         sender.writeLine(segment7(this.intKey27 & this.intKey25, this.longKey26));
         // Concatenation runs left to right, so the name, limit, flag segment and version appear
         // in that order. The parentheses around the ternary are required: without them, the whole
         // + chain before the ? would become the condition, and a String cannot be a boolean
         // condition. When getHostAddress2() is true the line gets segment11, otherwise segment12.
         sender.writeLine(segment8(this.intKey17, this.longKey36 ^ this.longKey63) + this.owner.getName2() + segment9(this.intKey01, this.longKey31 ^ this.longKey47) + this.owner.getExecutor().getPermissions().getLimit() + segment10(this.intKey41, this.longKey67 ^ this.longKey28) + (this.owner.getNotifier().getPermissions().getHostAddress2() ? segment11(this.intKey16, this.longKey69) : segment12(this.intKey15 & this.intKey05, this.longKey38)) + segment13(this.intKey49, this.longKey06 ^ this.longKey03) + BotGuard.getVersion() + segment14(this.intKey56 & this.intKey55, this.longKey56));
         sender.writeLine(segment15(this.intKey46, this.longKey37));
         sender.writeLine(segment16(this.intKey45, this.longKey66));
         // Locale.ENGLISH keeps the lowercasing independent of the default locale. For example,
         // "TITLE" becomes "title" even under a Turkish default, where the default rules would
         // give a dotless i. A null playerName throws NullPointerException here, after four lines
         // have already been sent, so the sender receives a partial report.
         sender.writeLine(segment17(this.intKey22, this.longKey27 ^ this.longKey33) + playerName.toLowerCase(Locale.ENGLISH) + segment18(this.intKey03, this.longKey35 ^ this.longKey49));
         // Only a PlayerHandle sender gets this line, so a player receives eleven lines and any
         // other MessageSender receives ten.
         if (sender instanceof PlayerHandle) {
            sender.writeLine(segment19(this.intKey09, this.longKey39 ^ this.longKey12) + playerName.toLowerCase(Locale.ENGLISH) + segment20(this.intKey18 & this.intKey52, this.longKey50));
         }

         // The name is lowercased again on every line. Since playerName is never reassigned, each
         // call yields the same text.
         sender.writeLine(segment21(this.intKey26, this.longKey73 ^ this.longKey16) + playerName.toLowerCase(Locale.ENGLISH) + segment22(this.bufferSize & this.intKey57, this.longKey51));
         sender.writeLine(segment23(this.intKey02, this.longKey22 ^ this.longKey24) + playerName.toLowerCase(Locale.ENGLISH) + segment24(this.intKey40, this.longKey74 ^ this.longKey11));
         sender.writeLine(segment25(this.intKey47, this.longKey71 ^ this.longKey09) + playerName.toLowerCase(Locale.ENGLISH) + segment26(this.intKey08, this.longKey44 ^ this.longKey57));
         sender.writeLine(segment27(this.intKey39, this.longKey10 ^ this.longKey21) + playerName.toLowerCase(Locale.ENGLISH) + segment28(this.intKey48, this.longKey48));
         // The closing line of the default variant has no live value in it.
         sender.writeLine(segment29(this.intKey54, this.longKey19));
      } else {
         // This branch mirrors the default one line for line, with the same live values in the
         // same positions.
         sender.writeLine(segment30(this.intKey36 & this.intKey30, this.longKey14));
         // The header has the same structure as the default header, but the flag from
         // getHostAddress2() chooses between segment34 (true) and segment35 (false).
         sender.writeLine(segment31(this.intKey13 & this.intKey38, this.longKey13) + this.owner.getName2() + segment32(this.intKey34, this.longKey01 ^ this.longKey40) + this.owner.getExecutor().getPermissions().getLimit() + segment33(this.intKey06, this.longKey30 ^ this.longKey45) + (this.owner.getNotifier().getPermissions().getHostAddress2() ? segment34(this.intKey31, this.longKey20 ^ this.longKey05) : segment35(this.intKey51, this.longKey53 ^ this.longKey08)) + segment36(this.intKey37, this.longKey34 ^ this.longKey41) + BotGuard.getVersion() + segment37(this.intKey35, this.longKey64 ^ this.longKey60));
         sender.writeLine(segment38(this.intKey23 & this.intKey12, this.longKey02));
         sender.writeLine(segment39(this.intKey28, this.longKey52 ^ this.longKey23));
         // This is the first line in this branch that embeds the lowercased player name, matching
         // the default branch's fifth line.
         sender.writeLine(segment40(this.intKey42, this.longKey72 ^ this.longKey46) + playerName.toLowerCase(Locale.ENGLISH) + segment41(this.intKey04 & this.intKey07, this.longKey25));
         // Same player-only condition as in the default branch, so the line counts match across
         // variants.
         if (sender instanceof PlayerHandle) {
            sender.writeLine(segment42(this.intKey14, this.longKey07 ^ this.longKey04) + playerName.toLowerCase(Locale.ENGLISH) + segment43(this.intKey29, this.longKey18 ^ this.longKey70));
         }

         sender.writeLine(segment44(this.intKey10 & this.intKey24, this.longKey61) + playerName.toLowerCase(Locale.ENGLISH) + segment45(this.intKey58, this.longKey32 ^ this.longKey59));
         sender.writeLine(segment46(this.intKey33 & this.intKey53, this.longKey65) + playerName.toLowerCase(Locale.ENGLISH) + segment47(this.intKey20, this.longKey54 ^ this.longKey62));
         sender.writeLine(segment48(this.intKey44, this.longKey29 ^ this.longKey55) + playerName.toLowerCase(Locale.ENGLISH) + segment49(this.intKey32, this.longKey17 ^ this.longKey15));
         sender.writeLine(segment50(this.intKey50, this.longKey42 ^ this.longKey68) + playerName.toLowerCase(Locale.ENGLISH) + segment51(this.intKey19, this.longKey43));
         // The closing line of this variant also has no live value, matching the default branch's
         // last line.
         sender.writeLine(segment52(this.intKey43 & this.intKey21, this.longKey58));
      }

   }

}
