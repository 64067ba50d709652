package jp.melvalia.speaker.event;

/**
 * フラグ操作を行うイベントクラス
 */
public final class Flag {
    /**
     * 対象フラグのステータス
     */
    public final boolean enabled;

    /**
     * コンストラクタ
     *
     * @param isEnabled 対象フラグのステータス
     */
    public Flag(boolean isEnabled) {
        // Set once here; the event cannot change after it is built.
        enabled = isEnabled;
    }
}
