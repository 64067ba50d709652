package jp.melvalia.speaker.event;

/**
 * スキャンのオプションを保持したイベントクラス
 */
public final class ScanKey {


    /**
     * スキャン対象の文字列
     */
    public final String text;

    /**
     * スキャンのモード
     */
    public final int mode;

    /**
     * コンストラクタ
     * <p>
     * テキストがある場合はモード0、null の場合はモード1となる
     *
     * @param texts 対象とするテキスト
     */
    public ScanKey(String texts) {
        // A null text selects mode 1, the same mode as ScanKey(false).
        this(texts, texts != null ? 0 : 1);
    }

    /**
     * コンストラクタ
     *
     * @param popup trueの場合はモード2、falseの場合はモード1となる
     */
    public ScanKey(boolean popup) {
        this(null, popup
                ? 2
                : 1);
    }

    /**
     * Mode 3 with no text; no other constructor yields mode 3.
     */
    public ScanKey() {
        this(null, 3);
    }

    /**
     * 内部で使用されるコンストラクタ
     *
     * @param texts 対象とするテキスト
     * @param mode  スキャンのモード
     */
    private ScanKey(String texts, int mode) {
        // text is non-null only in mode 0.
        this.text = texts;
        this.mode = mode;
    }
}
