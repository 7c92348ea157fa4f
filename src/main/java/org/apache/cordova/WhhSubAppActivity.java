/*
 * Configures a Cordova activity for a sub-app: it strips four named native plugins from the loaded
 * plugin list, then reads intent extras to optionally send the task to the background, show or
 * hide the title bar, and load either a passed URL or the configured launch URL.
 */
package org.apache.cordova;

import android.os.Bundle;

public class WhhSubAppActivity extends CordovaActivity {
    @Override
    protected void loadConfig() {
        super.loadConfig();

        //移除每个子应用不需要的插件（原生）
        for (int i = pluginEntries.size() - 1; i >= 0; i--) {
            if (pluginEntries.get(i).service.equals("JPushPlugin")
                    || pluginEntries.get(i).service.equals("LocationChecker")
                    || pluginEntries
                    .get(i).service.equals("StatusBar")
                    || pluginEntries.get(i).service
                    .equals("SplashScreen")) {
                // Walking the list from the end means removing an entry never shifts the indices
                // still to be checked.
                pluginEntries.remove(i);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.getBoolean("cdvStartInBackground", false)) {
            moveTaskToBack(true);
        }
        // Started without extras: no nav bar, and config.xml's start page
        if (extras == null) {
            extras = new Bundle();
        }

        String loadUrl = extras.getString("loadUrl");
        String showNavBar = extras.getString("showNavBar");
        String title = extras.getString("title");
        // Comparing from the literal tolerates a null extra; any value other than "yes" hides the
        // action bar.
        if ("yes".equals(showNavBar)) {
            super.preferences.set("ShowTitle", true);
            this.setTitle(title);
        } else {
            getSupportActionBar().hide();
        }
        // With no "loadUrl" extra, getString returns null and the configured launchUrl is loaded
        // instead.
        super.loadUrl(loadUrl != null ? loadUrl : launchUrl);
    }
}
