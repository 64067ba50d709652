/*
 * Event whose size is always 16, the only value its constructor sets.
 */
package jp.melvalia.speaker.event;

/**
 * 残りのバッファサイズを保持したイベントクラス
 */
public final class BufferSize {

    /**
     * バッファサイズ
     */
    public final int size;

    /**
     * コンストラクタ
     */
    public BufferSize() {
        size = 16;
    }
}
