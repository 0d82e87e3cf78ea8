/*
 * Holds captcha settings and turns a CaptchaLayer into a three-level CompoundTag tree for a given
 * protocol. The final fields width, height, scale and enabled are read through plain getters, and
 * a public static field holds a shared instance. createChallenge passes pairs of static values to
 * siteString helpers to get each tag key. It then nests extra2 inside extra, extra inside inner,
 * and inner inside root. Some entries are left out depending on protocol support, a null font or a
 * default style.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.captcha.nbt.CaptchaCode2;
import com.prisarel.antibot.captcha.nbt.CompoundTag;
import com.prisarel.antibot.captcha.nbt.FloatValue;
import com.prisarel.antibot.captcha.nbt.NbtByteTag;
import com.prisarel.antibot.captcha.nbt.NbtCaptcha;
import com.prisarel.antibot.captcha.nbt.NumericAnswer;

public class CaptchaSettings {
    /**
     * Static indices, masks and salts used in pairs by createChallenge. Each key call pairs an
     * index with a long that is either a mask alone or a mask XOR its salt. For sites 52, 54 and
     * 58, the index is first ANDed with its index mask.
     */
    private static int site38Index;
    private static long site49Mask;
    private static int site48Index;
    private static int site40Index;
    private static long site57Mask;
    private static int site60Index;
    private static int site46Index;
    private static long site52Mask;
    private static long site53Mask;
    private static long site47Salt;
    private static int site50Index;
    private static long site54Mask;
    private static int site49Index;
    private static int site59Index;
    private static int site44Index;
    private static long site43Mask;
    private static int site58Index;
    private static int site43Index;
    private static long site46Salt;
    private static long site55Mask;
    private static int site57Index;
    private static int site56Index;
    private static long site49Salt;
    private final boolean showFilter;
    private static long site40Salt;
    private static int site58IndexMask;
    private static int site55Index;
    private static long site50Salt;
    private static int site54Index;
    /**
     * Byte value written under the flag entry when the layer type matches the looked-up string;
     * flagUnmatched is written otherwise.
     */
    private static int flagMatched;
    private static int site45Index;
    private static int site52Index;
    /**
     * Public mutable static reference to a CaptchaSettings object, shared by any code that reads
     * it.
     */
    public static CaptchaSettings instance;
    private static long site40Mask;
    private static long site47Mask;
    private static int site53Index;
    private static long site55Salt;
    private static long site44Salt;
    private static long site59Mask;
    private static String[] stringCache;
    private static int site39Index;
    private final boolean enabled;
    private static long site38Salt;
    private static int site54IndexMask;
    private static long site51Mask;
    private static long site58Mask;
    private static int site47Index;
    private static long site39Salt;
    private static long site45Mask;
    private static long site48Mask;
    private static long site41Mask;
    private static long baseKey;
    private static int site52IndexMask;
    private static long site48Salt;
    private final int width;
    private static int site51Index;
    private static long site43Salt;
    private final int height;
    /**
     * Sentinel style value: a layer whose style equals it gets no style entry in extra.
     */
    private static int noStyle;
    private final float scale;
    private static long site60Salt;
    private static int site41Index;
    private static long site60Mask;
    private static long site42Salt;
    private static long site56Mask;
    private static long site44Mask;
    private static long site50Mask;
    private static long site42Mask;
    private static int flagUnmatched;
    private static long site38Mask;
    private static int site42Index;
    private static long site57Salt;
    private static long site39Mask;
    private static long site51Salt;
    private static long site46Mask;

    public int getWidth() {
        return width;
    }

    public float getScale() {
        return scale;
    }

    /**
     * Returns the same height field that the constructor-set final value holds, paired with
     * getWidth.
     */
    public int getHeight2() {
        return height;
    }

    // Builds the nested tag tree that describes the given layer.
    private CompoundTag createChallenge(ProtocolFeature protocol, CaptchaLayer layer) {
        CompoundTag root = new CompoundTag();
        root.put(siteString38(site38Index, site38Mask ^ site38Salt),
                new NbtCaptcha(layer.name));
        root.put(siteString39(site39Index, site39Mask ^ site39Salt),
                new CaptchaCode2(layer.version));
        CompoundTag inner = new CompoundTag();
        inner.put(siteString40(site40Index, site40Mask ^ site40Salt),
                new NbtCaptcha(layer.type));
        // The flag byte is written only when the protocol reports FLAG_ENTRY support, so protocols
        // without that feature get the same tree minus this entry.
        if (protocol.supports(ProtocolFeature.FLAG_ENTRY)) {
            // Compares with equals on layer.type, so a null type would throw here, but only when
            // the flag branch runs.
            int i = layer.type.equals(siteString41(site41Index, site41Mask)) ? flagMatched : flagUnmatched;
            inner.put(siteString42(site42Index, site42Mask ^ site42Salt),
                    new NbtByteTag(i));
        }
        inner.put(siteString43(site43Index, site43Mask ^ site43Salt),
                new FloatValue(layer.x));
        inner.put(siteString44(site44Index, site44Mask ^ site44Salt),
                new FloatValue(layer.y));
        inner.put(siteString45(site45Index, site45Mask),
                new FloatValue(layer.width));
        inner.put(siteString46(site46Index, site46Mask ^ site46Salt),
                new FloatValue(layer.height));
        inner.put(siteString47(site47Index, site47Mask ^ site47Salt),
                new NbtCaptcha(layer.text));
        CompoundTag extra = new CompoundTag();
        extra.put(siteString48(site48Index, site48Mask ^ site48Salt),
                new CaptchaCode2(layer.red));
        extra.put(siteString49(site49Index, site49Mask ^ site49Salt),
                new CaptchaCode2(layer.green));
        extra.put(siteString50(site50Index, site50Mask ^ site50Salt),
                new CaptchaCode2(layer.blue));
        extra.put(siteString51(site51Index, site51Mask ^ site51Salt),
                new CaptchaCode2(layer.alpha));
        // A null font leaves the font key out of extra entirely rather than storing an empty
        // value.
        if (layer.font != null) {
            extra.put(siteString52(site52Index & site52IndexMask, site52Mask),
                    new NbtCaptcha(layer.font));
        }
        // Style is written only when it differs from noStyle; for example, if style equals
        // noStyle, extra gets just the four colour entries plus extra2.
        if (layer.style != noStyle) {
            extra.put(siteString53(site53Index, site53Mask),
                    new CaptchaCode2(layer.style));
        }
        CompoundTag extra2 = new CompoundTag();
        extra2.put(siteString54(site54Index & site54IndexMask, site54Mask),
                new CaptchaCode2(layer.size));
        extra2.put(siteString55(site55Index, site55Mask ^ site55Salt),
                new NumericAnswer(layer.weight));
        extra2.put(siteString56(site56Index, site56Mask),
                new CaptchaCode2(layer.spacing));
        extra2.put(siteString57(site57Index, site57Mask ^ site57Salt),
                new NbtCaptcha(layer.alignment));
        // Extra2 is attached to extra only after its four entries are filled.
        extra.put(siteString58(site58Index & site58IndexMask, site58Mask),
                extra2);
        inner.put(siteString59(site59Index, site59Mask),
                extra);
        // Inner is placed in root last, after the color and font data beneath it are built.
        root.put(siteString60(site60Index, site60Mask ^ site60Salt),
                inner);
        return root;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
