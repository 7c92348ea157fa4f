package com.welrira.cordova.whhmobileplatform.amapService;

import android.content.Intent;

public class Utils {
    /** The broadcast that tells LocationService to stop locating. */
    public static final String CLOSE_BRODECAST_INTENT_ACTION_NAME = "com.welrira.cordova.whhmobileplatform.amapService.CloseService";

    public static Intent getCloseBrodecastIntent() {
        return new Intent(CLOSE_BRODECAST_INTENT_ACTION_NAME);
    }
}
