package cn.garlerix.companion;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host's part that Robolectric 4.18.1 leaves to a WebView provider it does not have:
 * FileChooserParams.parseResult, the chosen document of a successful result. Registered in
 * robolectric.properties.
 */
@Implements(WebChromeClient.FileChooserParams.class)
public class FileChooserHost {
    @Implementation public static Uri[] parseResult(int resultCode, Intent data) {
        return resultCode == Activity.RESULT_OK && data != null && data.getData() != null
                ? new Uri[]{data.getData()} : null;
    }
}
