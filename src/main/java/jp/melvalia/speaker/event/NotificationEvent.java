/*
 * Event carrying one NotificationInfo to subscribers that display it; the reference is stored as
 * given, including null.
 */
package jp.melvalia.speaker.event;

import jp.melvalia.speaker.data.db.helper.NotificationInfo;

/**
 * Notification表示を行うイベントクラス
 */
public final class NotificationEvent {
    /**
     * 対象の通知情報
     */
    public final NotificationInfo info;

    /**
     * コンストラクタ
     *
     * @param notificationInfo 対象の通知情報
     */
    public NotificationEvent(NotificationInfo notificationInfo) {
        info = notificationInfo;
    }
}
