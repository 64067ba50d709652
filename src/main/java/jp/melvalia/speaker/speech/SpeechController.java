/*
 * Declares what a speech controller offers: starting to read aloud, stop, pause and resume,
 * reloading changed settings passed in an Intent, and releasing resources in shutdown.
 */
package jp.melvalia.speaker.speech;

import android.content.Intent;

import common.base.controller.BaseController;

/**
 * 読み上げの制御を行う
 *
 */
public interface SpeechController extends BaseController
{
	/**
	 * 読み上げを開始する
	 */
	abstract void start();
	
	abstract void stop();
	abstract void pause();
	abstract void resume();
	
	/**
	 * 設定変更などの状態変化をリロードさせる
	 */
	abstract void configure(Intent i);
	
	/**
	 * リソースを解放する。
	 */
	abstract void shutdown();
}
