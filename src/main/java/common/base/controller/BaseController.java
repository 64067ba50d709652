package common.base.controller;

import android.content.Intent;

/**
 * A controller driven by the intents it is given.
 */
public interface BaseController {
    void handleIntent(Intent intent);
}
