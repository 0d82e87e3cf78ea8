package com.prisarel.antibot;

/**
 * واجهة لإرسال رسائل نصية.
 */
public interface MessageSender8 extends Supplier2 {

    /**
     * يفحص النص المعطى.
     *
     * @param filter النص المراد فحصه
     * @return نتيجة الفحص
     */
    boolean matchesFilter(String filter);

    /**
     * يُعيد تسمية هذا المرسل.
     *
     * @return التسمية
     */
    String getLabel();

    /**
     * يُعيد نوع هذا المرسل.
     *
     * @return {@link ConnectionType#PROXY} إذا كان المرسل {@link PlayerSender}، وإلا {@link ConnectionType#DIRECT}
     */
    default ConnectionType getSenderType() {
        // Decided only by runtime type; every implementation that is not PlayerSender reports
        // DIRECT.
        return this instanceof PlayerSender ? ConnectionType.PROXY : ConnectionType.DIRECT;
    }

    /**
     * يُرسل رسالة واحدة.
     *
     * @param message نص الرسالة
     */
    void sendMessage(String message);

    /**
     * يُرسل عدة رسائل بالترتيب.
     *
     * @param message الرسالة الأولى
     * @param additional الرسائل الإضافية
     */
    default void sendMessages(String message, String... additional) {
        // message is always sent first; an empty additional sends only it, and a null one throws
        // NullPointerException after that first send.
        sendMessage(message);
        for (String m : additional) sendMessage(m);
    }
}
