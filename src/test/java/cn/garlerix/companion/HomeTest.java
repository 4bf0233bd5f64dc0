package cn.garlerix.companion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.PermissionRequest;
import android.webkit.WebView;
import android.widget.EditText;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    private static final String ONLINE = "https://xb.example";
    private final android.app.Application app = RuntimeEnvironment.getApplication();
    private ActivityController<Home> screen;
    private Home home;
    private Home.Bridge page;

    @Before public void noServiceYet() { Companion.current = null; }

    private Home launch(Intent intent) {
        screen = Robolectric.buildActivity(Home.class, intent).setup().windowFocusChanged(true);
        home = screen.get();
        page = (Home.Bridge) shadowOf(home.web).getJavascriptInterface("Garlerix");
        return home;
    }

    private Home launch() { return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)); }

    private Home launchOnline() {
        prefs().edit().putString("base", ONLINE).apply();
        return launch();
    }

    private android.content.SharedPreferences prefs() { return app.getSharedPreferences("app", Context.MODE_PRIVATE); }

    private String evaluated() { return shadowOf(home.web).getLastEvaluatedJavascript(); }

    private Intent started() { return shadowOf(home).getNextStartedActivity(); }

    private ShadowActivity.IntentForResult startedForResult() { return shadowOf(home).getNextStartedActivityForResult(); }

    /** The first quoted argument of the last evaluated call. */
    private String firstArgument() {
        String js = evaluated();
        int open = js.indexOf('"', js.indexOf('('));
        return js.substring(open + 1, js.indexOf('"', open + 1));
    }

    private static void install(String pkg) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = pkg;
        info.activityInfo.name = pkg + ".Main";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg), info);
    }

    private void withVoice() {
        ShadowTextToSpeech.addLanguageAvailability(Locale.SIMPLIFIED_CHINESE);
        shadowOf(home.voice).getOnInitListener().onInit(TextToSpeech.SUCCESS);
    }

    /** The phone page by default, the saved online service otherwise. */
    @Test public void opensThePhonePageOrTheSavedService() {
        launch();
        assertEquals("小白设置", Host.button(home.getWindow().getDecorView(), "小白设置").getText().toString());
        assertEquals(Home.DEFAULT + "/phone/index.html", Host.loaded(home));
        launchOnline();
        assertEquals(ONLINE, Host.loaded(home));
    }

    /** The settings menu and its items. */
    @Test public void settingsMenu() {
        launch();
        Host.menu(home, 2);
        assertEquals("在其他 App 中使用小白", shadowOf(Host.dialog()).getTitle().toString());
        Host.menu(home, 3);
        ((EditText) shadowOf(Host.dialog()).getView()).setText("http://xb.example");
        Host.press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("地址无效", ShadowToast.getTextOfLatestToast());
        Host.menu(home, 4);
        assertEquals(Arrays.asList("微信专用号", "QQ 专用号"), Arrays.asList(shadowOf(Host.dialog()).getItems()));
        shadowOf(Host.dialog()).clickOnItem(1);
        assertEquals("qq", started().getStringExtra("channel"));
    }

    /** A shared text, trimmed and capped without splitting a pair, waits for the page. */
    @Test public void sharedTextWaitsForThePage() {
        String text = "  " + "文".repeat(5997) + "😀" + "尾".repeat(1000);
        launch(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text));
        page.sharedExcerptReady();
        String id = firstArgument();
        assertTrue(evaluated().contains("\"" + "文".repeat(5997) + "\",true)"));
        screen.recreate();
        home = screen.get();
        page = (Home.Bridge) shadowOf(home.web).getJavascriptInterface("Garlerix");
        page.sharedExcerptReady();
        assertEquals(id, firstArgument());
        page.sharedExcerptHandled(id);
        screen.recreate();
        home = screen.get();
        ((Home.Bridge) shadowOf(home.web).getJavascriptInterface("Garlerix")).sharedExcerptReady();
        assertNull(evaluated());
    }

    /** The overlay's question reaches the phone page, capped; with phone control off it is dropped. */
    @Test public void pageQuestionsFromTheOverlay() {
        Companion companion = Host.bindCompanion();
        Home.openQuestion(companion, "问".repeat(899) + "😀", "页".repeat(800), "reading", false);
        launch();
        page.pageQuestionReady();
        assertTrue(evaluated().contains("(\"" + "问".repeat(899) + "\",\"" + "页".repeat(720) + "\",\"reading\""));
        shadowOf(home.web).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        prefs().edit().putBoolean("phoneControl", false).apply();
        Home.openQuestion(companion, "再问", "", "chat", true);
        launch();
        page.pageQuestionReady();
        prefs().edit().putBoolean("phoneControl", true).apply();
        page.pageQuestionReady();
        assertNull(evaluated());
    }

    /** The bubble after the overlay permission round trip; a tap offers a call; a long press hides. */
    @Test public void companionBubble() throws Exception {
        launch();
        assertFalse(page.setOverlayCompanion(true, null));
        ShadowActivity.IntentForResult request = startedForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, request.intent.getAction());
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(home).receiveResult(request.intent, Activity.RESULT_OK, null);
        Host.idle();
        assertTrue(FloatingAvatarOverlay.isShowing());
        View bubble = ((org.robolectric.shadows.ShadowWindowManagerImpl) org.robolectric.shadow.api.Shadow.extract(
                app.getSystemService(Context.WINDOW_SERVICE))).getViews().stream()
                .filter(view -> "小白陪伴悬浮球".contentEquals(String.valueOf(view.getContentDescription()))).findFirst().get();
        bubble.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        bubble.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
        screen.newIntent(shadowOf(app).getNextStartedActivity());
        assertEquals("开始语音陪聊？", shadowOf(Host.dialog()).getTitle().toString());
        Host.press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(evaluated().contains("garlerixAvatarCall()"));
        bubble.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        Thread.sleep(700);
        bubble.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
        assertFalse(FloatingAvatarOverlay.isShowing());
    }

    /** Call turns: the system recogniser falls back to the bundled one; one result per turn. */
    @Test public void voiceCallTurns() throws Exception {
        launchOnline();
        withVoice();
        Host.say("下一页");
        page.hearCall("7", "");
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnError(SpeechRecognizer.ERROR_NETWORK);
        Host.await(() -> evaluated().contains("garlerixCallResult"));
        assertTrue(evaluated().endsWith("(\"7\",true,\"下一页\")"));
        page.speakCall("8", "你好");
        assertEquals("你好", shadowOf(home.voice).getLastSpokenText());
        shadowOf(home.voice).getUtteranceProgressListener().onDone("call-8");
        Host.idle();
        assertTrue(evaluated().endsWith("(\"8\",true,\"\")"));
        shadowOf(home.voice).getUtteranceProgressListener().onError("call-8");
        Host.idle();
        assertTrue(evaluated().endsWith("(\"8\",true,\"\")"));
        page.speakCall("x9", "不是轮次");
        assertEquals("你好", shadowOf(home.voice).getLastSpokenText());
        page.speakCall("10", "说到一半");
        page.cancelCallTurn("10");
        assertTrue(shadowOf(home.voice).isStopped());
        page.offerCall("11", "v=0\r\nm=audio 9 UDP/TLS/RTP/SAVPF 111\r\n");
        assertTrue(evaluated().endsWith("(\"11\",false,\"请先配置百炼北京业务空间和密钥。\")"));
    }

    /** The call secret is sealed with AES-GCM under the platform key store. */
    @Test public void callSecretVault() throws Exception {
        standin.AndroidKeyStoreProvider.install();
        launch();
        Home.PhoneCallVault vault = (Home.PhoneCallVault) shadowOf(home.web).getJavascriptInterface("PhoneCallVault");
        assertTrue(vault.save("ws-1", "s3cret"));
        assertEquals("ws-1", vault.workspace());
        android.content.SharedPreferences call = app.getSharedPreferences("call", Context.MODE_PRIVATE);
        javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding");
        java.security.KeyStore store = java.security.KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        cipher.init(javax.crypto.Cipher.DECRYPT_MODE, store.getKey("garlerix-call-bailian", null),
                new javax.crypto.spec.GCMParameterSpec(128, android.util.Base64.decode(call.getString("iv", ""), 0)));
        assertEquals("s3cret", new String(cipher.doFinal(android.util.Base64.decode(call.getString("secret", ""), 0)), "UTF-8"));
        assertTrue(vault.save("ws-1", ""));
        assertFalse(vault.save("ws-2", ""));
        assertFalse(vault.save("WS 1", "x"));
        assertFalse(vault.save("ws-1", "s".repeat(601)));
        page.offerCall("3", "v=0\r\nm=audio 9 RTP 0\r\nm=video 9 RTP 96\r\n");
        assertTrue(evaluated().endsWith("(\"3\",false,\"请先配置百炼北京业务空间和密钥。\")"));
        launchOnline();
        assertNull(shadowOf(home.web).getJavascriptInterface("PhoneCallVault"));
    }

    /** Phone control is stored and shows or removes the overlay panel. */
    @Test public void phoneControlSwitch() {
        Companion companion = Host.bindCompanion();
        launch();
        page.phoneControl(false);
        assertFalse(prefs().getBoolean("phoneControl", true));
        assertNull(companion.panel);
        page.phoneControl(true);
        assertTrue(companion.panel != null);
    }

    /** A web search from the phone page, 1 to 180 characters. */
    @Test public void webSearch() {
        launch();
        page.searchWeb(" 天气 ");
        assertEquals("https://www.bing.com/search?q=%E5%A4%A9%E6%B0%94", started().getDataString());
        page.searchWeb("字".repeat(181));
        page.searchWeb("   ");
        assertNull(started());
    }

    /** The cloud dialog without a service; the QQ tap opens the viewer through the service. */
    @Test public void cloudPhone() {
        launch();
        page.openCloudCenter("qq");
        assertEquals("登录云端QQ", shadowOf(Host.dialog()).getTitle().toString());
        prefs().edit().putString("onlineAddress", ONLINE).apply();
        page.openCloudCenter("wechat");
        assertEquals(ONLINE + "/#cloud-wechat", Host.loaded(home));
        page.chooseService();
        Host.menu(home, 0);
        assertTrue(shadowOf(home.web).getWebViewClient().shouldOverrideUrlLoading(home.web,
                Host.request(Home.DEFAULT + "/.garlerix/home/qq", true, true)));
        assertEquals(ONLINE, Host.loaded(home));
        page.homeQqReady();
        String session = "https://console.chinac.com/front/#/CloudMobile/Single?Code=abc";
        page.finishHomeQq(firstArgument(), session);
        Intent viewer = started();
        assertEquals(GuiyuanViewer.class.getName(), viewer.getComponent().getClassName());
        assertEquals(session, viewer.getStringExtra("panel"));
    }

    /** The private inbox and its badge from home. */
    @Test public void privateInboxFromHome() {
        Chats chats = new Chats();
        launch();
        assertEquals("", page.channelBadge("wechat"));
        page.openChannelInbox("wechat", "主号");
        Intent inbox = started();
        assertEquals("主号", inbox.getStringExtra("accountHint"));
        chats.openInbox();
        chats.inbox.startPair("主号");
        Host.idle();
        assertEquals("等待配对", page.channelBadge("wechat"));
        assertEquals("", page.channelBadge("weibo"));
    }

    /** A supported app opens, after offering the accessibility service. */
    @Test public void supportedApps() {
        launch();
        page.startCompanionApp("weread");
        assertEquals("这部手机还没有安装或启用微信读书", ShadowToast.getTextOfLatestToast());
        install("com.tencent.weread");
        page.startCompanionApp("weread");
        Host.press(AlertDialog.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult settings = startedForResult();
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, settings.intent.getAction());
        shadowOf(home).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertEquals("com.tencent.weread", started().getPackage());
        page.phoneControl(false);
        page.startCompanionApp("weread");
        assertEquals("请先在首页开启控制手机", ShadowToast.getTextOfLatestToast());
    }

    /** The memory backup is written as ASCII where the person saves it. */
    @Test public void memoryBackup() {
        launch();
        page.exportBackup("密abc");
        ShadowActivity.IntentForResult picker = startedForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.getAction());
        Uri document = Uri.parse("content://documents/1");
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        shadowOf(home.getContentResolver()).registerOutputStream(document, written);
        shadowOf(home).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(document));
        assertEquals("?abc", written.toString());
        assertEquals("加密备份已保存", ShadowToast.getTextOfLatestToast());
        Uri[][] chosen = {null};
        shadowOf(home.web).getWebChromeClient().onShowFileChooser(home.web, files -> chosen[0] = files,
                new android.webkit.WebChromeClient.FileChooserParams() {
                    public int getMode() { return MODE_OPEN; }
                    public String[] getAcceptTypes() { return new String[]{".xb"}; }
                    public boolean isCaptureEnabled() { return false; }
                    public CharSequence getTitle() { return null; }
                    public String getFilenameHint() { return null; }
                    public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"); }
                });
        ShadowActivity.IntentForResult chooser = startedForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.intent.getAction());
        shadowOf(home).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(document));
        assertEquals(document, chosen[0][0]);
    }

    /** Forgetting the device removes the binding; resuming needs one for this service. */
    @Test public void forgetAndResumeDevice() {
        prefs().edit().putString("deviceOrigin", ONLINE).putString("deviceToken", "t".repeat(40))
                .putBoolean("deviceEnabled", true).apply();
        launchOnline();
        page.forgetDevice();
        assertFalse(prefs().contains("deviceToken"));
        assertFalse(prefs().getBoolean("deviceEnabled", true));
        page.resumeDevice();
        assertEquals("请先在当前服务绑定此设备", ShadowToast.getTextOfLatestToast());
        prefs().edit().putString("deviceOrigin", ONLINE).putString("deviceToken", "t".repeat(40)).apply();
        page.resumeDevice();
        Host.press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(prefs().getBoolean("deviceEnabled", false));
    }

    /** Speech input after the microphone grant, and speech output for the page. */
    @Test public void speechForThePage() {
        launch();
        page.listen();
        assertEquals(4, shadowOf(home).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        home.onRequestPermissionsResult(4, new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_GRANTED});
        ShadowActivity.IntentForResult recognizer = startedForResult();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, recognizer.intent.getAction());
        shadowOf(home).receiveResult(recognizer.intent, Activity.RESULT_OK, new Intent()
                .putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("你好", "泥嚎"))));
        assertEquals("window.garlerixTranscript(\"你好\")", evaluated());
        withVoice();
        page.speak("读这句");
        assertEquals("读这句", shadowOf(home.voice).getLastSpokenText());
        page.stopSpeech();
        assertTrue(shadowOf(home.voice).isStopped());
    }

    private static PermissionRequest microphone(String origin, boolean[] granted) {
        return new PermissionRequest() {
            public Uri getOrigin() { return Uri.parse(origin); }
            public String[] getResources() { return new String[]{RESOURCE_AUDIO_CAPTURE, RESOURCE_VIDEO_CAPTURE}; }
            public void grant(String[] resources) { granted[0] = Arrays.equals(resources, new String[]{RESOURCE_AUDIO_CAPTURE}); }
            public void deny() { granted[0] = false; }
        };
    }

    /** The microphone for the page's own origin only; outside links; blocked navigation. */
    @Test public void pagePolicy() {
        launch();
        boolean[] granted = {true};
        shadowOf(home.web).getWebChromeClient().onPermissionRequest(microphone(Home.DEFAULT, granted));
        assertEquals(6, shadowOf(home).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        home.onRequestPermissionsResult(6, new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(granted[0]);
        shadowOf(home.web).getWebChromeClient().onPermissionRequest(microphone("https://other.example", granted));
        assertFalse(granted[0]);
        shadowOf(home).clearNextStartedActivities();
        android.webkit.WebViewClient client = shadowOf(home.web).getWebViewClient();
        WebView web = home.web;
        assertTrue(client.shouldOverrideUrlLoading(web, Host.request("alipays://platformapi/startapp", true, true)));
        assertEquals("alipays", started().getScheme());
        assertTrue(client.shouldOverrideUrlLoading(web, Host.request("https://www.bing.com/search?q=1", true, true)));
        assertEquals("www.bing.com", started().getData().getHost());
        assertTrue(client.shouldOverrideUrlLoading(web, Host.request("https://other.example/", true, true)));
        assertNull(started());
        assertFalse(client.shouldOverrideUrlLoading(web, Host.request(Home.DEFAULT + "/phone/index.html", true, true)));
        assertEquals(403, client.shouldInterceptRequest(web, Host.request("https://console.chinac.com/front/", true, false)).getStatusCode());
    }

    /** The bridge's guards: binding only from an online service's page, inbox only with focus. */
    @Test public void bridgeGuards() {
        launch();
        page.permitDevice("t".repeat(40));
        assertNull(Host.dialog());
        launchOnline();
        page.permitDevice("short");
        assertNull(Host.dialog());
        page.permitDevice("t".repeat(40));
        assertTrue(Host.dialog().isShowing());
        screen.windowFocusChanged(false);
        page.openChannelInbox("qq", "");
        assertNull(started());
    }
}
