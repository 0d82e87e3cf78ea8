package com.prisarel.antibot;

/**
 * مزوّد نتيجة من نوع {@link Marker9}.
 */
@FunctionalInterface
public interface ResultSupplier5 {

    /**
     * يُعيد النتيجة.
     */
    Marker9 result();

    /**
     * يُستدعى عند الانتهاء؛ لا يفعل شيئاً افتراضياً.
     */
    default void finish() {}
}
