/*
 * Runs one speech-recognition attempt at a time and reduces its outcome to one of three subclass
 * callbacks: a recognized text, no result, or a request to restart. startListening clears the
 * per-attempt state and creates a fresh recognizer with this service as its listener.
 * onReadyForSpeech sets a 5 s stop deadline on a main-looper handler, and each new partial result
 * moves the deadline to 3.5 s after that result. When the deadline fires, stopListening cancels
 * the recognizer and reports the latest partial text, while final results and errors report
 * through onResults and onError. onCreate must run before startListening, because the handler is
 * created there.
 */
package jp.melvalia.speaker.service;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.text.TextUtils;

import java.util.ArrayList;

import jp.melvalia.speaker.util.AppLog;

public abstract class SpeechRecognitionService extends Service implements RecognitionListener {
    private static final String LOG_TAG = AppLog.getTag(SpeechRecognitionService.class);

    private SpeechRecognizer recognizer;

    private Handler handler;

    /**
     * Latest distinct non-empty partial text of the current attempt, or null if none has arrived.
     * stopListening and the ERROR_CLIENT branch report it in place of a final result.
     */
    private String lastPartialResult;
    
    /**
     * Set only by onReadyForSpeech. While it is false, an ERROR_NO_MATCH produces no callback at
     * all.
     */
    private boolean readyForSpeech = false;
    
    /**
     * Time at which speech began in this attempt, or 0 if speech has not begun. With 0, the
     * NO_MATCH age check never passes, because the current time minus 0 is far above 2000.
     */
    long speechStartMillis = 0;

    /**
     * Returns the first recognition candidate. Returns null when the list is absent or empty, or
     * when its first entry is null or empty, so callers only test for null.
     */
    private static String extractFirstResult(Bundle results) {
        ArrayList<String> resultList = results
            .getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        if (resultList != null && !resultList.isEmpty()) {
            String result = resultList.get(0);
            return !TextUtils.isEmpty(result) ? result : null;
        } else {
            return null;
        }
    }

    private void scheduleStopListening(long timeInMillis) {
        // Drops any earlier deadline so only one stop is pending at a time. This also clears
        // anything else posted to this handler.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                stopListening();
            }
        }, timeInMillis);
    }

    protected abstract void onResult(String result);

    protected abstract void onNoResult();

    protected abstract void onRestartRequired();

    /**
     * Callers must not reach this before onCreate, since the handler it clears is created there.
     */
    protected final void startListening() {

        if (!SpeechRecognizer.isRecognitionAvailable(this)) {
            AppLog.logWarning(LOG_TAG, "Recognition not available");
            // When no recognizer is available on the device, the attempt ends at once with no
            // result, and nothing is created.
            onNoResult();
            return;
        }

        // Cancels and destroys any recognizer left from an earlier attempt before creating the
        // next one, so at most one instance is held.
        if (recognizer != null) {
            recognizer.cancel();
            recognizer.destroy();
            recognizer = null;
        }

        // Reset per attempt so the NO_MATCH check and stopListening only see state from this
        // attempt, and no stop deadline of an earlier attempt is left.
        readyForSpeech = false;
        lastPartialResult = null;
        speechStartMillis = 0;
        handler.removeCallbacksAndMessages(null);

        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
            RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, getPackageName());
        // Partial results drive both lastPartialResult and the moving stop deadline, so without
        // this flag stopListening could only report no result.
        intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);

        recognizer = SpeechRecognizer.createSpeechRecognizer(this);
        recognizer.setRecognitionListener(this);

        recognizer.startListening(intent);
    }

    /**
     * Reports the last partial result if one arrived, otherwise no result, and cancels the
     * recognizer so that it reports nothing more for this attempt. Does nothing once onDestroy has
     * cleared the recognizer.
     */
    protected final void stopListening() {
        if (recognizer != null) {
            recognizer.cancel();
            if (lastPartialResult != null) {
                onResult(lastPartialResult);
            } else {
                onNoResult();
            }
        }
    }

    @Override
    public void onBeginningOfSpeech() {
        // Feeds the NO_MATCH check in onError. For example, speech that begins at 10,000 ms and
        // gets NO_MATCH at 11,500 ms is 1,500 ms old, below 2,000, so a restart is requested.
        speechStartMillis = System.currentTimeMillis();
    }

    @Override
    public void onBufferReceived(byte[] bytes) {
    }

    @Override
    public void onCreate() {
        handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void onDestroy() {
        if (recognizer != null) {
            recognizer.destroy();
            recognizer = null;
        }
    }

    @Override
    public void onEndOfSpeech() {
    }

    @Override
    public void onError(int errorCode) {
        switch (errorCode) {
            case SpeechRecognizer.ERROR_AUDIO:
                AppLog.logError(LOG_TAG, "ERROR_AUDIO");
                break;
            case SpeechRecognizer.ERROR_CLIENT: {
                AppLog.logError(LOG_TAG, "ERROR_CLIENT");

                // With a partial result on hand, the partial text is reported instead of no
                // result, and the method returns before the onNoResult call at the end.
                if (lastPartialResult != null) {
                    onResult(lastPartialResult);
                    return;
                }
            }
            break;
            case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
                AppLog.logError(LOG_TAG, "ERROR_INSUFFICIENT_PERMISSIONS");
                break;
            case SpeechRecognizer.ERROR_NETWORK:
                AppLog.logError(LOG_TAG, "ERROR_NETWORK");
                break;
            case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
                AppLog.logError(LOG_TAG, "ERROR_NETWORK_TIMEOUT");
                break;
            case SpeechRecognizer.ERROR_NO_MATCH:
                // Errors of this kind that arrive before the recognizer was ready end the attempt
                // silently, with no subclass callback.
                if (!readyForSpeech) {
                    return;
                }
                long delta = 2 * 1000;
                if (System.currentTimeMillis() - speechStartMillis < delta) {
                    AppLog.logWarning(LOG_TAG, "開始直後なのでリトライ");
                    onRestartRequired();
                    return;
                }
                break;
            case SpeechRecognizer.ERROR_RECOGNIZER_BUSY: {
                AppLog.logError(LOG_TAG, "ERROR_RECOGNIZER_BUSY");

                // A busy recognizer always leads to a restart request and never to onNoResult.
                onRestartRequired();
                return;
            }
            case SpeechRecognizer.ERROR_SERVER:
                AppLog.logError(LOG_TAG, "ERROR_SERVER");
                break;
            case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
                AppLog.logError(LOG_TAG, "ERROR_SPEECH_TIMEOUT");
                break;
            default:
                AppLog.logError(LOG_TAG, "Unknown error code (" + errorCode + ")");
                break;
        }
        // Each case that breaks out of the switch ends here, so only the NO_MATCH, CLIENT and BUSY
        // cases can skip the no-result report.
        onNoResult();
    }

    @Override
    public void onEvent(int i, Bundle bundle) {
    }

    @Override
    public void onPartialResults(Bundle results) {

        final String result = extractFirstResult(results);
        // Null text and a repeat of the last text are ignored, so identical partials do not push
        // the deadline further out.
        if (result != null && !TextUtils.equals(result, lastPartialResult)) {
            lastPartialResult = result;
            // 前回の結果取得から一定時間後に停止
            scheduleStopListening(3500);
        }
    }

    @Override
    public void onReadyForSpeech(Bundle bundle) {
        readyForSpeech = true;

        // 取得開始から一定時間後に停止
        scheduleStopListening(5000);
    }

    @Override
    public void onResults(Bundle results) {
        final String result = extractFirstResult(results);
        // The attempt is over, so its stop deadline is dropped. The result may be null here and
        // is passed on as is.
        handler.removeCallbacksAndMessages(null);
        onResult(result);
    }

    @Override
    public void onRmsChanged(float v) {
    }
}
