package jp.melvalia.speaker.event;

/**
 * 空のイベントクラス
 */
public final class HeadsetConnectFailedEvent {
}
