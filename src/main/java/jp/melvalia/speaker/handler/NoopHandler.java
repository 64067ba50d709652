package jp.melvalia.speaker.handler;

/**
 * Do nothing
 */
public final class NoopHandler extends Handler2 { }
