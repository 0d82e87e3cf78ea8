package com.prisarel.antibot;

/**
 * خطّاف يُركَّب عليه {@link ByteWriter}.
 */
public interface ChannelInitializerHook {

    /**
     * يضبط الـ {@link ByteWriter} المستخدم.
     *
     * @param writer المعالج المراد تركيبه
     */
    void setWriter(ByteWriter writer);

    /**
     * Does nothing unless an implementation overrides it.
     */
    default void reset() {}

    /**
     * يُعيد قيمة {@link BotPhase}.
     *
     * @return القيمة الحالية
     */
    BotPhase getWriter();
}
