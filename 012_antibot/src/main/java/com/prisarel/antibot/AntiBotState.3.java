/*
 * Builds tree-shaped tag structures describing one captcha setup from this object's final fields,
 * shaping each tree by a ProtocolDirection. buildDefaults puts text, rotation and the full
 * buildSettings result into one entry, then places that entry in a one-element list under a named
 * compound. buildLayout turns each element of parts into a compound through createPacket and lists
 * them in order. All map keys, the byte values chosen for flags and the list arguments come from
 * static int and long fields, some passed through key helper methods, so every result depends on
 * that shared static state as well as on the instance.
 */
package com.prisarel.antibot;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.prisarel.antibot.captcha.nbt.ByteTag;
import com.prisarel.antibot.captcha.nbt.CaptchaMode;
import com.prisarel.antibot.captcha.nbt.CaptchaTextAnswer;
import com.prisarel.antibot.captcha.nbt.CompoundTag;
import com.prisarel.antibot.captcha.nbt.FloatTag;
import com.prisarel.antibot.captcha.nbt.ListTag;
import com.prisarel.antibot.captcha.nbt.LongTag;
import lombok.Getter;

public class AntiBotState {
    /**
     * The static ints and longs below are read only by the builders, often joined in pairs by XOR
     * or AND before use, so a pair such as longValue54 and longValue44 has meaning only as the
     * combined value.
     */
    private static long longValue1;
    private static long longValue2;
    public static AntiBotState emptyCaptcha;
    private static int intValue1;
    @Getter private final int width;
    private static long longValue3;
    private static long longValue4;
    public static AntiBotState instance;
    private final float hashValue;
    private static int intValue2;
    private static long longValue5;
    private static long longValue6;
    private static long longValue7;
    private static int intValue3;
    private static int intValue4;
    private static int intValue5;
    private static int intValue6;
    private static long longValue8;
    private static int intValue7;
    private static long longValue9;
    private final String text;
    private static int intValue8;
    private static long longValue10;
    private static int intValue9;
    private static int intValue10;
    private static long longValue11;
    private final int frames;
    private static int intValue11;
    private static int intValue12;
    private static int intValue13;
    private static int intValue14;
    @Getter private final boolean flipX;
    private static int intValue15;
    private static int intValue16;
    private static long longValue12;
    private static long longValue13;
    private static int intValue17;
    private static int bitShift;
    private static long longValue14;
    private static int intValue18;
    @Getter private final String description;
    private static int intValue19;
    public static CompoundTag fontOne;
    private static long longValue15;
    private final boolean flagA;
    private static long longValue16;
    private static long longValue17;
    private static int intValue20;
    private static long longValue18;
    private static int intValue21;
    private static long longValue19;
    private static int intValue22;
    private static int intValue23;
    private static int intValue24;
    private static int intValue25;
    private final boolean flagB;
    private static int intValue26;
    private static int intValue27;
    private static int intValue28;
    private static long longValue20;
    private static long longValue21;
    private static long longValue22;
    private static int intValue29;
    private static long longValue23;
    private static long longValue24;
    private static long longValue25;
    private static int intValue30;
    private static int intValue31;
    private static int intValue32;
    private static int intValue33;
    private static long longValue26;
    private static long longValue27;
    private static int intValue34;
    private static long longValue28;
    private static int intValue35;
    private static long longValue29;
    @Getter private final int lineCount;
    private static int intValue36;
    private static long longValue30;
    private static long longValue31;
    private static int intValue37;
    @Getter private final int columns;
    private static int intValue38;
    private static int intValue39;
    private static long longValue32;
    private static int intValue40;
    private static int intValue41;
    private static int intValue42;
    private static int intValue43;
    private static int intValue44;
    private static long longValue33;
    @Getter private final boolean hasBorder;
    private static long longValue34;
    @Getter private final int sizeIndex;
    private static int intValue45;
    private static long longValue35;
    private final boolean flipped;
    private static int intValue46;
    private final String label;
    private static int intValue47;
    private static int intValue48;
    private static int intValue49;
    /**
     * Read by buildLayout in list order, so the order of this list is the order of the part tags
     * it emits.
     */
    @Getter private final List<CaptchaChallenge> parts;
    private static long longValue36;
    private static long longValue37;
    private static long longValue38;
    private static int intValue50;
    private static long longValue39;
    private final boolean animated;
    private static long longValue40;
    private static long longValue41;
    private static long longValue42;
    private static int intValue51;
    private static int intValue52;
    private static int intValue53;
    private static int intValue54;
    private static long longValue43;
    private static int intValue55;
    private static int intValue56;
    @Getter private final int rows;
    private static long longValue44;
    private static long longValue45;
    private static long longValue46;
    private static int intValue57;
    private static long longValue47;
    @Getter private final boolean bordered;
    private static int intValue58;
    private static int intValue59;
    private static long longValue48;
    private static long longValue49;
    private static long longValue50;
    private static int intValue60;
    private static long longValue51;
    private static long longValue52;
    private final int rotation;
    private static int intValue61;
    @Getter private final float spacing;
    private static long longValue53;
    private static long longValue54;
    @Getter private final boolean lineCoded;
    private static int intValue62;

    // Binds a call site to the static dispatcher method named "a".
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        // The method name comes from a one-byte array and the descriptor is decoded at run time
        // and resolved with this class's loader; asType then adapts the handle to the call site's
        // type, so a mismatched descriptor fails here rather than at a later call.
        try {
            return new MutableCallSite(lookup.findStatic(AntiBotState.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoder.decode("\u0467\u0489\u048b\u046b\u048f\u04ae\u04a6\u04bc\u04a8\u0477\u04b5\u04ab\u04b9\u04b3\u047c\u04a1\u04c3\u04c2\u04ba\u04c0\u04ba\u048f", (byte) 46, 67)
                    , AntiBotState.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // Any failure in lookup, decoding or type adaptation is rethrown unchecked with the
            // requested name and type appended, so a bad link shows up on the first use of the
            // call site.
            throw new RuntimeException(ByteStringDecoder.decode("\u013e\u014b\u014a\u010d\u014d\u0149\u0144\u014d\u0158\u0147\u0114\u0147\u0155\u015c\u0152\u014c\u015a\u0160\u011c\u04ac\u04b1\u04a3\u048c\u04bb\u04b3\u04a9\u0495\u04bf\u04aa\u04b8\u04c0\u0134", (byte) 46, 66)
                    + name + StringDecoder06.decode("\u0479", (byte) 46, 68) + type.toString(), e);
        }
    }

    /**
     * Gathers entries in a map first so that newer directions can drop or replace keys before
     * anything is copied into the returned compound.
     */
    public CompoundTag buildSettings(ProtocolDirection direction) {
        // A HashMap keeps one value per key, so if two helpers ever return the same key the later
        // put wins, and iteration order is not the insertion order.
        Map<String, com.prisarel.antibot.captcha.nbt.NbtTag> content = new HashMap<>();
        content.put(textKey(intValue9, longValue54 ^ longValue44), new CaptchaTextAnswer(text));
        // Each boolean field selects one of two byte values held in static ints; for example flagA
        // true writes intValue12 and false writes intValue14, so the stored bytes are whatever
        // those statics hold.
        content.put(flagAKey(intValue25, longValue39 ^ longValue47), new ByteTag(flagA ? intValue12 : intValue14));
        content.put(flippedKey(intValue40, longValue27 ^ longValue14), new ByteTag(flipped ? intValue58 : intValue61));
        content.put(hasBorderKey(intValue53, longValue6), new ByteTag(hasBorder ? intValue47 : intValue41));
        // These two entries take their values from static fields rather than from the instance, so
        // they are the same for every object of this class.
        content.put(longSettingKey(intValue33 & intValue45, longValue52), new LongTag(longValue7));
        content.put(byteSettingKey(intValue42 & intValue49, longValue18), new ByteTag(intValue29));
        content.put(hashValueKey(intValue37, longValue36 ^ longValue49), new FloatTag(hashValue));
        content.put(flipXKey(intValue34, longValue43 ^ longValue19), new ByteTag(flipX ? bitShift : intValue44));
        content.put(lineCodedKey(intValue20, longValue2 ^ longValue21), new ByteTag(lineCoded ? intValue54 : intValue57));
        content.put(animatedKey(intValue24, longValue31 ^ longValue12), new ByteTag(animated ? intValue60 : intValue27));
        content.put(flagBKey(intValue51 & intValue7, longValue17), new ByteTag(flagB ? intValue30 : intValue17));
        content.put(borderedKey(intValue43 & intValue46, longValue37), new ByteTag(bordered ? intValue2 : intValue38));
        content.put(descriptionKey(intValue15, longValue13 ^ longValue30), new CaptchaTextAnswer(description));
        content.put(framesKey(intValue11, longValue25), new ByteTag(frames));
        // For directions at or past SETTINGS_REVISION, three keys are removed before label and
        // spacing are added; a removal only changes the result if its helper returns a key that
        // was put above.
        if (direction.isAtLeast(ProtocolDirection.SETTINGS_REVISION)) {
            content.remove(firstLegacyKey(intValue23, longValue10 ^ longValue5));
            content.remove(secondLegacyKey(intValue52, longValue23 ^ longValue32));
            content.remove(thirdLegacyKey(intValue22 & intValue5, longValue1));
            content.put(labelKey(intValue8, longValue4 ^ longValue48), new CaptchaTextAnswer(label));
            content.put(spacingKey(intValue39 & intValue48, longValue26), new FloatTag(spacing));
        }
        // These puts come after the revision block, so lineCount and rows are written for every
        // direction and would replace any earlier value under the same key.
        content.put(lineCountKey(intValue1 & intValue10, longValue28), new CaptchaMode(lineCount));
        content.put(rowsKey(intValue36, longValue40 ^ longValue16), new CaptchaMode(rows));
        if (direction.isAtLeast(ProtocolDirection.PREFIXED_DESCRIPTION)) {
            // The prefix helper's result is joined in front of description; with a prefix of "x"
            // and a description of "y" the stored text is "xy".
            content.put(prefixedDescriptionKey(intValue32, longValue29), new CaptchaTextAnswer(descriptionPrefix(intValue31 & intValue19, longValue33) + description));
        }
        // Only directions at or past EXTENDED_LIMITS get columns and sizeIndex, so older
        // directions receive a settings compound without those two keys.
        if (direction.isAtLeast(ProtocolDirection.EXTENDED_LIMITS)) {
            content.put(columnsKey(intValue4, longValue35), new CaptchaMode(columns));
            content.put(sizeIndexKey(intValue26 & intValue55, longValue20), new CaptchaMode(sizeIndex));
        }
        CompoundTag settings = new CompoundTag();
        // Copies every surviving map entry into the compound, so the compound holds exactly the
        // keys left after the removals above.
        for (Map.Entry<String, com.prisarel.antibot.captcha.nbt.NbtTag> entry : content.entrySet()) {
            settings.put(entry.getKey(), entry.getValue());
        }
        return settings;
    }

    /**
     * Produces a compound holding a name entry and a list with one tag per element of parts.
     */
    public CompoundTag buildLayout(ProtocolDirection direction) {
        CompoundTag layout = new CompoundTag();
        if (!direction.isOlderThan(ProtocolDirection.LAYOUT_REVISION)) {}
        layout.put(layoutNameKey(intValue35, longValue51), new CaptchaTextAnswer(layoutNameValue(intValue59, longValue53 ^ longValue41)));
        List<CompoundTag> partTags = new ArrayList<>();
        // Each part is converted with the same direction, so all parts follow the same protocol
        // rules; an empty parts list yields an empty list tag rather than a missing key.
        for (CaptchaChallenge part : parts) {
            partTags.add(createPacket(direction, part));
        }
        // The list tag's first argument comes from static state and is fixed for every call,
        // whatever the parts contain.
        layout.put(layoutPartsKey(intValue3 & intValue16, longValue50), new ListTag(intValue56, partTags));
        return layout;
    }

    /**
     * Wraps this object's text, rotation and settings into the single entry of a named list, so a
     * caller gets the complete setup in one compound.
     */
    public CompoundTag buildDefaults(ProtocolDirection direction) {
        CompoundTag entry = new CompoundTag();
        // The same text field also goes into buildSettings, so the text appears both in this entry
        // and in its nested settings.
        entry.put(entryTextKey(intValue28, longValue46 ^ longValue42), new CaptchaTextAnswer(text));
        entry.put(rotationKey(intValue62, longValue3 ^ longValue15), new CaptchaMode(rotation));
        // Nesting the full settings here means every direction rule of buildSettings, its removals
        // and its optional keys, applies inside the defaults as well.
        entry.put(settingsKey(intValue21, longValue24 ^ longValue34), buildSettings(direction));
        CompoundTag defaults = new CompoundTag();
        if (!direction.isOlderThan(ProtocolDirection.LAYOUT_REVISION)) {}
        defaults.put(defaultsNameKey(intValue18, longValue9 ^ longValue11), new CaptchaTextAnswer(defaultsNameValue(intValue13, longValue22 ^ longValue38)));
        // singletonList makes the list hold exactly this one entry, so the defaults always
        // describe one setup however many objects exist.
        defaults.put(defaultsEntriesKey(intValue50, longValue8 ^ longValue45), new ListTag(intValue6, Collections.singletonList(entry)));
        return defaults;
    }

}
