/*
 * Builds a nested tag tree describing a scene for the packet context it is given, and holds the
 * scene's fixed settings behind plain getters. buildScene stores one text tag, then calls
 * buildElement once per entry of elements and gathers the results into a single ListTag.
 * buildElement nests three compounds per element: name and id at the top, then weather and numeric
 * attributes, then colours with an inner group of timing, offset, extent and sound values. Every
 * key comes from a decryptValueNN call that reads this class's static index, mask and seed fields.
 * bootstrap links call sites to a static method of this class.
 */
package com.prisarel.antibot;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class AntiBotState {
    private static long keySeed61;
    /**
     * Public and static, so it is shared by all instances and can be replaced from outside this
     * class.
     */
    public static com.prisarel.antibot.captcha.nbt.ListTag2 cachedTag;
    private static long keySeed65;
    private static long keySeed69;
    private static int keyIndexMask75;
    private static long keySeed55;
    private static long keySeed59;
    private static String[] stringCache;
    private static long keySeed77;
    private static long keySeed73;
    private static long keySeed56;
    private static long keySeed57;
    private final boolean active;
    private static int keyIndex56;
    private static long keySeedMask79;
    private final int minY;
    public static com.prisarel.antibot.captcha.nbt.ListTag2 alternateTag;
    private static int keyIndex70;
    private static long keySeedMask69;
    private static int keyIndex62;
    private static long keySeed66;
    /**
     * Sentinel colour; buildElement writes an element's foliage colour only when it differs from
     * this value.
     */
    private static int unsetColor;
    private static int keyIndex57;
    private static int keyIndex61;
    private static int keyIndexMask76;
    /**
     * Element type passed to the ListTag that holds the per-element compounds in buildScene.
     */
    private static int listElementType;
    private final String name;
    private static long keySeed74;
    private static int keyIndex55;
    private final int id;
    private static int keyIndex66;
    private static int keyIndex69;
    private static long keySeedMask72;
    /**
     * Byte written for an element whose precipitation does not match the value compared against in
     * buildElement.
     */
    private static int insideFlag;
    private static int keyIndex73;
    private static long keySeed75;
    private static long keySeed54;
    private static long keySeedMask62;
    /**
     * Walked in list order by buildScene, so the output list has one compound per element, in the
     * same order.
     */
    private final List<SceneElement> elements;
    private static long keySeed62;
    private static long keySeedMask67;
    private static int keyIndexMask55;
    private static int keyIndexMask58;
    private static long keySeed78;
    private static long keySeed79;
    private static long keySeedMask63;
    private static long keySeed70;
    private static long keySeedMask54;
    private static long keySeed76;
    private final boolean dashed;
    private static long keySeed71;
    private static long keySeed58;
    private static int keyIndex58;
    private static int keyIndex60;
    private static int keyIndex72;
    private final int index;
    private static int keyIndex59;
    private static long keySeed72;
    private static long keySeed68;
    /**
     * Byte written when an element's precipitation equals the compared value.
     */
    private static int outsideFlag;
    private static long keySeed64;
    private static long keySeedMask77;
    private static int keyIndex65;
    private static int keyIndex54;
    private static int keyIndexMask60;
    private static int keyIndex68;
    private static int keyIndex79;
    private static int keyIndexMask61;
    private final boolean enabled;
    private static int keyIndex67;
    private static int keyIndex71;
    private static int keyIndexMask66;
    private static long keySeed63;
    private static int keyIndex76;
    private static long keySeed60;
    private static int keyIndex64;
    private static int keyIndex77;
    private static int keyIndexMask73;
    private static long keySeedMask64;
    private final int height;
    private final boolean hidden;
    private static int keyIndex78;
    private static int keyIndexMask57;
    private static long keySeed67;
    private static int keyIndexMask56;
    private static int keyIndex63;
    private static int keyIndex75;
    private static int keyIndex74;
    /**
     * Scene-wide scale returned by getScale; it is separate from each element's own scale written
     * in buildElement.
     */
    private final float scale;

    public com.prisarel.antibot.captcha.nbt.ListTag2 buildScene(PacketContext c) {
        com.prisarel.antibot.captcha.nbt.ListTag2 listTag2 = new com.prisarel.antibot.captcha.nbt.ListTag2();
        // comparison result is not used
        if (!c.isBefore(PacketContext.COMPACT)) {}
        // Each decryptValueNN call gets its own index and seed pair, built with a mask AND, a seed
        // XOR or neither, so changing one field changes only that key.
        listTag2.putTag(decryptValue54(keyIndex54, keySeed54 ^ keySeedMask54),
                new com.prisarel.antibot.captcha.nbt.TextCaptcha(decryptValue55(keyIndex55 & keyIndexMask55, keySeed55)));
        List<com.prisarel.antibot.captcha.nbt.ListTag2> listTag2s = new ArrayList<>();
        // An empty elements list still produces a ListTag under the second key, just with no
        // entries.
        for (SceneElement entity : elements) {
            listTag2s.add(buildElement(c, entity));
        }
        listTag2.putTag(decryptValue56(keyIndex56 & keyIndexMask56, keySeed56),
                new com.prisarel.antibot.captcha.nbt.ListTag(listElementType, listTag2s));
        return listTag2;
    }

    public float getScale() {
        return scale;
    }

    // Binds call sites to the class's static dispatcher method.
    private static Object bootstrap(MethodHandles.Lookup lookup, String s, MethodType type) {
        try {
            // The target's name comes from a byte array and its signature from DescriptorDecoder,
            // resolved with this class's loader; asType then adapts the handle to the type
            // requested by the call site.
            return new MutableCallSite(lookup.findStatic(AntiBotState.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorDecoder.decode("",
                    (byte) 103, 65), AntiBotState.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            // Any lookup or conversion failure is rethrown unchecked, with the site name s and the
            // requested type in the message.
            throw new RuntimeException(ErrorTextDecoder.decode("",
                    (byte) 103, 70) + s + ErrorDetailDecoder.decode("", (byte) 103, 70)
                    + type.toString(), e);
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    public int getHeight() {
        return height;
    }

    public int getMinY() {
        return minY;
    }

    private com.prisarel.antibot.captcha.nbt.ListTag2 buildElement(PacketContext c, SceneElement element) {
        com.prisarel.antibot.captcha.nbt.ListTag2 listTag2 = new com.prisarel.antibot.captcha.nbt.ListTag2();
        // Top level of an element compound: its name as text and its id as a selectable value,
        // followed later by the nested attribute compound.
        listTag2.putTag(decryptValue57(keyIndex57 & keyIndexMask57, keySeed57), new com.prisarel.antibot.captcha.nbt.TextCaptcha(element.name));
        listTag2.putTag(decryptValue58(keyIndex58 & keyIndexMask58, keySeed58), new com.prisarel.antibot.captcha.nbt.SelectableCaptcha(element.id));
        com.prisarel.antibot.captcha.nbt.ListTag2 listTag2layer2 = new com.prisarel.antibot.captcha.nbt.ListTag2();
        listTag2layer2.putTag(decryptValue59(keyIndex59, keySeed59), new com.prisarel.antibot.captcha.nbt.TextCaptcha(element.precipitation));
        // Contexts older than FLAG_VERSION get no flag byte, so the attribute compound has one key
        // fewer for them.
        if (c.isAtLeast(PacketContext.FLAG_VERSION)) {
            // The flag follows from a string comparison: a precipitation equal to the decrypted
            // value gives outsideFlag, and any other value gives insideFlag.
            boolean outside = element.precipitation.equals(decryptValue60(keyIndex60 & keyIndexMask60, keySeed60));
            int outsideValue = outside ? outsideFlag : insideFlag;
            listTag2layer2.putTag(decryptValue61(keyIndex61 & keyIndexMask61, keySeed61), new com.prisarel.antibot.captcha.nbt.ByteTag(outsideValue));
        }
        // depth, temperature, scale and downfall are each written as a float, while category is
        // written as text.
        listTag2layer2.putTag(decryptValue62(keyIndex62, keySeed62 ^ keySeedMask62), new com.prisarel.antibot.captcha.nbt.FloatCaptcha(element.depth));
        listTag2layer2.putTag(decryptValue63(keyIndex63, keySeed63 ^ keySeedMask63), new com.prisarel.antibot.captcha.nbt.FloatCaptcha(element.temperature));
        listTag2layer2.putTag(decryptValue64(keyIndex64, keySeed64 ^ keySeedMask64), new com.prisarel.antibot.captcha.nbt.FloatCaptcha(element.scale));
        listTag2layer2.putTag(decryptValue65(keyIndex65, keySeed65), new com.prisarel.antibot.captcha.nbt.FloatCaptcha(element.downfall));
        listTag2layer2.putTag(decryptValue66(keyIndex66 & keyIndexMask66, keySeed66), new com.prisarel.antibot.captcha.nbt.TextCaptcha(element.category));
        // Third level holds the colour values; sky, water fog, fog and water colour are always
        // written.
        com.prisarel.antibot.captcha.nbt.ListTag2 listTag2layer3 = new com.prisarel.antibot.captcha.nbt.ListTag2();
        listTag2layer3.putTag(decryptValue67(keyIndex67, keySeed67 ^ keySeedMask67), new com.prisarel.antibot.captcha.nbt.SelectableCaptcha(element.skyColor));
        listTag2layer3.putTag(decryptValue68(keyIndex68, keySeed68), new com.prisarel.antibot.captcha.nbt.SelectableCaptcha(element.waterFogColor));
        listTag2layer3.putTag(decryptValue69(keyIndex69, keySeed69 ^ keySeedMask69), new com.prisarel.antibot.captcha.nbt.SelectableCaptcha(element.fogColor));
        listTag2layer3.putTag(decryptValue70(keyIndex70, keySeed70), new com.prisarel.antibot.captcha.nbt.SelectableCaptcha(element.waterColor));
        // A null grass colour modifier is left out instead of being written as an empty value.
        if (element.grassColorModifier != null) {
            listTag2layer3.putTag(decryptValue71(keyIndex71, keySeed71), new com.prisarel.antibot.captcha.nbt.TextCaptcha(element.grassColorModifier));
        }
        // For example, if foliageColor equals unsetColor the key is skipped entirely, so readers
        // must treat a missing foliage colour as unset.
        if (element.foliageColor != unsetColor) {
            listTag2layer3.putTag(decryptValue72(keyIndex72, keySeed72 ^ keySeedMask72), new com.prisarel.antibot.captcha.nbt.SelectableCaptcha(element.foliageColor));
        }
        // Innermost group: tick delay and block search extent as selectable values, offset as a
        // double and sound as text.
        com.prisarel.antibot.captcha.nbt.ListTag2 listTag2leaves = new com.prisarel.antibot.captcha.nbt.ListTag2();
        listTag2leaves.putTag(decryptValue73(keyIndex73 & keyIndexMask73, keySeed73), new com.prisarel.antibot.captcha.nbt.SelectableCaptcha(element.tickDelay));
        listTag2leaves.putTag(decryptValue74(keyIndex74, keySeed74), new com.prisarel.antibot.captcha.nbt.DoubleTag(element.offset));
        listTag2leaves.putTag(decryptValue75(keyIndex75 & keyIndexMask75, keySeed75), new com.prisarel.antibot.captcha.nbt.SelectableCaptcha(element.blockSearchExtent));
        listTag2leaves.putTag(decryptValue76(keyIndex76 & keyIndexMask76, keySeed76), new com.prisarel.antibot.captcha.nbt.TextCaptcha(element.sound));
        // Inner compounds are attached to their parents only after they are filled, working from
        // the innermost group out to the element compound.
        listTag2layer3.putTag(decryptValue77(keyIndex77, keySeed77 ^ keySeedMask77), listTag2leaves);
        listTag2layer2.putTag(decryptValue78(keyIndex78, keySeed78), listTag2layer3);
        listTag2.putTag(decryptValue79(keyIndex79, keySeed79 ^ keySeedMask79), listTag2layer2);
        return listTag2;
    }

    public boolean isHidden() {
        return hidden;
    }

    public boolean isDashed() {
        return dashed;
    }
}
