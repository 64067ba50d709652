package jp.melvalia.speaker.event;

/**
 * 制限値を保持したイベントクラス
 */
public final class Limit {
    /**
     * 制限を持った値
     */
    public final int limit;

    /**
     * コンストラクタ
     *
     * @param limit 対象の制限値
     */
    public Limit(int limit) {
        // Stored as given; no range check is applied to the value.
        this.limit = limit;
    }
}
