/*
 * Event wrapping one NotificationInfo, stored as the constructor receives it, with no other state;
 * it has the same shape as NotificationEvent.
 */
package jp.melvalia.speaker.event;

import jp.melvalia.speaker.data.db.helper.NotificationInfo;

/**
 * NotificationInfoを保持するイベントクラス
 */
public final class NotificationHolder {
    /**
     * 対象の通知情報
     */
    public final NotificationInfo info;

    /**
     * コンストラクタ
     *
     * @param notificationInfo 対象の通知情報
     */
    public NotificationHolder(NotificationInfo notificationInfo) {
        info = notificationInfo;
    }
}
