package jp.melvalia.speaker.event;

/**
 * 除外ワードを保持するイベントクラス
 */
public final class ExclusionWord {

    /**
     * 除外ワード
     */
    public final String word;

    /**
     * コンストラクタ
     *
     * @param exclusionWord 対象の除外ワード
     */
    public ExclusionWord(String exclusionWord) {
        // Stored as given; null is not rejected here.
        word = exclusionWord;
    }
}
