package cn.garlerix.companion;

import android.webkit.WebResourceResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.AndroidKeyStoreProvider;

/**
 * The start: under Robolectric, the host's part and no more. Launches Home as the launcher does,
 * binds Companion and ChannelNotifications as the system does, and prints what they show.
 * Run it with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test public void start() {
        AndroidKeyStoreProvider.install();
        Home home = Host.launchHome();
        android.widget.Button menu = (android.widget.Button) ((android.widget.LinearLayout) home.web.getParent()).getChildAt(0);
        String page = Host.loaded(home);
        WebResourceResponse served = Host.fetch(home.web, page);
        Companion companion = Host.bindCompanion();
        Host.bindNotifications();
        System.out.println("Home button: " + menu.getText());
        System.out.println("Home page: " + page + " -> " + served.getStatusCode() + " " + served.getMimeType());
        System.out.println("Overlay panel button: " + ((android.widget.Button) companion.panel.getChildAt(0)).getText());
    }
}
