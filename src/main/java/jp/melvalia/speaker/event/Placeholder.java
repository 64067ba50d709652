package jp.melvalia.speaker.event;

/**
 * Placeholder event
 */
public final class Placeholder {
}
