/*
 * Answers WebView requests for bundled phone pages straight from APK assets. A request is served
 * only if it is an https GET to appassets.androidplatform.net and its path is in the current
 * route's file list or the model list. Everything else, including assets that fail to open, gets
 * an empty 404. The content type comes from the file extension, and text and JavaScript responses
 * are labelled UTF-8.
 */
package cn.garlerix.companion;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

/** Whitelisted APK-asset-only serving for bundled local phone pages. */
final class PhoneAssets {
  /**
   * Files for the home route; the inbox list also includes home-view.js, and the model files are
   * allowed on both routes.
   */
  private static final Pattern HOME = Pattern.compile(
      "/phone/(index\\.html|phone\\.css|home\\.css|tab-bar\\.css|home-view\\.js|"
          + "nav-water\\.js|voice-call\\.js|call-audio\\.js|call-math\\.js|qq-mark\\.png|phone\\.js)");
  private static final Pattern INBOX = Pattern.compile(
      "/phone/(inbox\\.html|inbox\\.css|inbox\\.js|home-view\\.js)");
  private static final Pattern MODEL = Pattern.compile(
      "/phone/(phone-model\\.js|engine\\.js|engine\\.wasm|model\\.gguf)");

  static WebResourceResponse serve(Context context, WebResourceRequest request,
                                   boolean inboxRoute) {
    Uri uri = request.getUrl();
    // Matching uses the encoded path, so a percent-escaped spelling of an allowed name does not
    // match the literal lists.
    String path = uri.getEncodedPath();
    if (!"https".equals(uri.getScheme()) || !"appassets.androidplatform.net".equals(uri.getAuthority())
        || !"GET".equals(request.getMethod()) || path == null
        || ((!(inboxRoute ? INBOX : HOME).matcher(path).matches())
            && !MODEL.matcher(path).matches())) {
      return denied();
    }
    // Drops the leading slash: "/phone/index.html" becomes the asset name "phone/index.html".
    String asset = path.substring(1);
    try {
      String type = asset.endsWith(".html") ? "text/html"
          : asset.endsWith(".css") ? "text/css"
              : asset.endsWith(".js") ? "application/javascript"
                  : asset.endsWith(".png") ? "image/png"
                      : asset.endsWith(".wasm") ? "application/wasm" : "application/octet-stream";
      Map<String, String> headers = new HashMap<>();
      headers.put("X-Content-Type-Options", "nosniff");
      if (asset.endsWith(".gguf")) {
        // If openFd throws, for example on a compressed asset, the catch below turns the whole
        // request into a 404.
        try (AssetFileDescriptor file = context.getAssets().openFd(asset)) {
          // Expose the bundled model's size to the page.
          headers.put("X-Garlerix-Model-Bytes", String.valueOf(file.getLength()));
        }
      }
      // The asset stream is handed to the WebView open, and a charset is set only for text and
      // JavaScript types.
      return new WebResourceResponse(type, type.startsWith("text/")
          || type.endsWith("javascript") ? "UTF-8" : null, 200, "OK", headers,
          context.getAssets().open(asset));
    } catch (IOException ignored) {
      return denied();
    }
  }

  /**
   * Used for every rejection: an empty body, no headers and status 404.
   */
  private static WebResourceResponse denied() {
    return new WebResourceResponse("text/plain", "UTF-8", 404, "Not Found",
        Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
  }
}
