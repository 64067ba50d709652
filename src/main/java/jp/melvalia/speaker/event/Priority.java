package jp.melvalia.speaker.event;

/**
 * 優先順位を持つイベントクラス
 */
public final class Priority {
    /**
     * 優先順位
     */
    private final int priority;

    /**
     * コンストラクタ
     *
     * @param priority 対象の優先順位
     */
    public Priority(int priority) {
        // Stored as given; no range check is applied to the value.
        this.priority = priority;
    }
}
