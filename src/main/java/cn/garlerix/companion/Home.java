/*
 * Hosts one WebView home page and links it to the phone's native features. The page is either the
 * built-in assets origin, served through PhoneAssets, or an online service origin held in base;
 * sameOrigin against base gates navigation, microphone access and most bridge calls. Inputs from
 * outside the page, such as questions from Companion, shared text and avatar taps, are parked in
 * fields and pushed into the page with evaluateJavascript; each push is retried on page finish,
 * window focus, new intents and the page's own "ready" bridge calls. Bridge, exposed as
 * "Garlerix", is called on a WebView background thread, and most of its methods hop to the UI
 * thread; system screens report back through request codes in onActivityResult and
 * onRequestPermissionsResult. Settings and device-binding keys live in the private "app"
 * SharedPreferences.
 */
package cn.garlerix.companion;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONObject;

public class Home extends Activity {
    /**
     * Origin of the built-in page. When base equals it the bundled phone page is shown, and
     * several bridge calls act only in that state.
     */
    static final String DEFAULT="https://appassets.androidplatform.net";
    /**
     * Request code for the overlay permission screen, matched in onActivityResult; the other
     * request codes (4, 5, 6, 22, 30, 31, 32) are written as literals.
     */
    private static final int OVERLAY_PERMISSION_REQUEST=33;
    private String defaultOrigin(){
        try(InputStream input=getAssets().open("default_origin.txt")){
            String value=new String(read(input),"UTF-8").trim();
            return value.startsWith("https://")?value:DEFAULT;
        }catch(Exception error){
            return DEFAULT;
        }
    }
    /**
     * Current home origin, compared by sameOrigin. It is written by connect, and on start it comes
     * from the "base" preference or defaultOrigin.
     */
    String base;
    WebView web;
    /**
     * Page microphone request parked while the runtime RECORD_AUDIO permission is asked with code
     * 6. While it is non-null, further page requests are denied, so at most one waits.
     */
    PermissionRequest webMic;
    /**
     * Channel waiting for the return from accessibility settings (code 32). It is kept across
     * recreation through instance state.
     */
    String pendingApp;
    /**
     * Static so that openQuestion, which has no Home instance, can hand the question to whichever
     * Home is created or brought to the front. A newer question replaces an undelivered one.
     */
    private static PageQuestion pendingQuestion;
    /**
     * Set by openFromAvatar and consumed once by promptAvatarCall.
     */
    private static boolean avatarTapped;
    /**
     * overlayCallPending means the user accepted the call but the page has not yet confirmed it.
     * deliveringOverlayCall blocks a second evaluateJavascript while one is still waiting for its
     * result.
     */
    private boolean overlayCallPending;
    private boolean deliveringOverlayCall;
    private AlertDialog avatarPrompt;
    /**
     * One-time token for a user tap on the base + "/.garlerix/home/qq" link. It travels with the
     * origin it was issued for, an elapsedRealtime deadline, and whether the page has already
     * received it.
     */
    private String homeQqTap;
    private String homeQqOrigin;
    private long homeQqDeadline;
    private boolean homeQqDelivered;
    /**
     * Avatar held while the overlay permission screen is open. A null avatar is stored as "" so
     * that null can keep meaning nothing is pending.
     */
    private String pendingOverlayAvatar;
    /**
     * NEW_TASK lets the start come from a non-activity context. CLEAR_TOP with SINGLE_TOP reuses
     * an existing Home at the top, which then gets onNewIntent instead of a new instance being
     * made.
     */
    static void openQuestion(Companion companion,String question,String context,String scene,boolean automatic){
        pendingQuestion=new PageQuestion(question,context,scene,automatic);
        companion.startActivity(new Intent(companion,Home.class)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP));
    }
    /**
     * Acts only when the built-in page is loaded and the WebView's URL is on the base origin. If
     * the phoneControl preference (default true) is off, the question is dropped rather than kept.
     * When the page function is absent, the typeof guard yields "false", so the question stays
     * pending for the next onPageFinished or pageQuestionReady.
     */
    void deliverQuestion(){
        final PageQuestion question;
        if(pendingQuestion==null||!DEFAULT.equals(base)||web.getUrl()==null||!sameOrigin(Uri.parse(web.getUrl())))return;
        if(!getSharedPreferences("app",MODE_PRIVATE).getBoolean("phoneControl",true)){
            pendingQuestion=null;return;
        }
        // Captured so the async callback clears pendingQuestion only if it is still this object; a
        // newer question that arrived during the call survives.
        question=pendingQuestion;
        web.evaluateJavascript(
            "typeof window.garlerixPageQuestion==='function' && window.garlerixPageQuestion("
                +JSONObject.quote(question.question)+","
                +JSONObject.quote(question.context)+","
                +JSONObject.quote(question.scene)+","
                +JSONObject.quote(question.id)+","
                +question.automatic+")",
            result->{if("true".equals(result)&&pendingQuestion==question)pendingQuestion=null;});
    }
    /**
     * The random excerptId lets the page acknowledge one exact excerpt. A later share gets a new
     * id, so an old acknowledgement cannot clear it.
     */
    private String pendingExcerpt,excerptId;
    private boolean excerptTruncated;
    /**
     * Accepts only ACTION_SEND with a type of exactly "text/plain". It uses EXTRA_TEXT and falls
     * back to the first ClipData item. On blank text it shows a toast and leaves any earlier
     * pending excerpt untouched.
     */
    private void receiveSharedExcerpt(Intent intent){
        if(intent==null||!Intent.ACTION_SEND.equals(intent.getAction())||!"text/plain".equals(intent.getType()))return;
        CharSequence shared=intent.getCharSequenceExtra(Intent.EXTRA_TEXT);
        if(shared==null&&intent.getClipData()!=null&&intent.getClipData().getItemCount()>0)
            shared=intent.getClipData().getItemAt(0).getText();
        if(shared==null||shared.length()==0){
            info("分享内容中没有可用的文字");return;
        }
        // Storage is bounded in UTF-16 code units without splitting a surrogate pair.
        int stored=Math.min(6000,shared.length());
        // Example: with 6010 chars and a high surrogate at index 5999, stored drops to 5999, so
        // the pair is left out whole.
        if(stored<shared.length()&&Character.isHighSurrogate(shared.charAt(stored-1)))--stored;
        String excerpt=shared.subSequence(0,stored).toString().trim();
        if(excerpt.isEmpty()){
            info("分享内容中没有可用的文字");return;
        }
        pendingExcerpt=excerpt;excerptId=UUID.randomUUID().toString();
        // Compares against the untrimmed length, so trimming whitespace alone never marks the
        // excerpt truncated.
        excerptTruncated=stored<shared.length();
    }
    /**
     * Unlike deliverQuestion, this works on any base origin. It does not clear the excerpt; that
     * waits for sharedExcerptHandled, so the same excerpt is pushed again on every page finish or
     * ready call until acknowledged.
     */
    private void deliverSharedExcerpt(){
        if(pendingExcerpt==null||web.getUrl()==null||!sameOrigin(Uri.parse(web.getUrl())))return;
        web.evaluateJavascript(
            "if(typeof window.garlerixSharedExcerpt==='function')window.garlerixSharedExcerpt("
                +JSONObject.quote(excerptId)+","
                +JSONObject.quote(pendingExcerpt)+","
                +excerptTruncated+")",null);
    }
    /**
     * The flag is set before the start so that onNewIntent or the focus callback of the launched
     * Home can see it. It is reset if the launch throws.
     */
    static void openFromAvatar(Context context){
        avatarTapped=true;
        try{
            context.startActivity(new Intent(context,Home.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP));
        }catch(RuntimeException launchBlocked){
            avatarTapped=false;
        }
    }
    /**
     * The flag is consumed even when a prompt is already showing, so repeated taps do not stack
     * dialogs.
     */
    private void promptAvatarCall(){
        if(!avatarTapped)return;
        avatarTapped=false;
        if(avatarPrompt!=null&&avatarPrompt.isShowing())return;
        avatarPrompt=new AlertDialog.Builder(this)
            .setTitle("开始语音陪聊？")
            .setNegativeButton("暂不开启",null)
            .setPositiveButton("开始通话",(dialog,button)->{
                // If the window lacks focus at this moment, the focus regained after the dialog
                // closes triggers deliverOverlayCall again.
                overlayCallPending=true;deliverOverlayCall();})
            .show();
    }
    /**
     * Needs window focus and the page on the base origin. overlayCallPending is cleared only when
     * the page function returns true; otherwise it waits for avatarCallReady, onPageFinished or
     * the next focus gain.
     */
    private void deliverOverlayCall(){
        if(!overlayCallPending||deliveringOverlayCall||!hasWindowFocus()
                ||web.getUrl()==null||!sameOrigin(Uri.parse(web.getUrl())))return;
        deliveringOverlayCall=true;
        web.evaluateJavascript("typeof window.garlerixAvatarCall==='function' && window.garlerixAvatarCall()",
            result->{deliveringOverlayCall=false;if("true".equals(result))overlayCallPending=false;});
    }
    /**
     * The prompt runs before delivery, so a fresh tap shows its dialog and any already accepted
     * call is also retried.
     */
    @Override public void onWindowFocusChanged(boolean focused){
        super.onWindowFocusChanged(focused);
        if(focused&&web!=null){promptAvatarCall();deliverOverlayCall();}
    }
    /**
     * setIntent keeps getIntent current. The excerpt is received before the deliveries so the new
     * share is pushed right away when the page is ready.
     */
    @Override protected void onNewIntent(Intent intent){
        super.onNewIntent(intent);
        setIntent(intent);
        receiveSharedExcerpt(intent);deliverQuestion();deliverSharedExcerpt();
        if(hasWindowFocus())promptAvatarCall();
    }
    /**
     * File chooser callback, at most one outstanding. A new chooser first resolves the old one
     * with null.
     */
    ValueCallback<Uri[]> upload;
    TextToSpeech voice;
    /**
     * True only when the engine initialised and accepted simplified Chinese; setLanguage returns a
     * negative code for missing or unsupported data.
     */
    boolean speechReady;
    CallAudio call;
    @SuppressLint("SetJavaScriptEnabled")
    @Override public void onCreate(Bundle saved){
        super.onCreate(saved);
        // On recreation the pending app and excerpt come back from the bundle instead of being
        // re-read from the intent.
        if(saved!=null){pendingApp=saved.getString("pendingApp");pendingExcerpt=saved.getString("pendingExcerpt");excerptId=saved.getString("excerptId");excerptTruncated=saved.getBoolean("excerptTruncated");}
        // Recreation restores the pending excerpt from instance state; a launch from
        // recents does not take the retained share intent again.
        else if((getIntent().getFlags()&Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY)==0)receiveSharedExcerpt(getIntent());
        // base comes from the "base" preference, falling back to the asset origin on first run.
        SharedPreferences settings=getSharedPreferences("app",MODE_PRIVATE);
        base=settings.getString("base",defaultOrigin());
        LinearLayout root=new LinearLayout(this);root.setOrientation(LinearLayout.VERTICAL);root.setFitsSystemWindows(true);
        Button menu=new Button(this);menu.setText("小白设置");menu.setOnClickListener(v->settings());
        root.addView(menu,ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        // Height 0 with weight 1 lets the WebView fill all the space below the menu button.
        web=new WebView(this);root.addView(web,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0,1));setContentView(root);
        call=new CallAudio(this);
        // The init callback may run after onCreate returns. Until then speechReady stays false and
        // the speak bridge call does nothing.
        voice=new TextToSpeech(this,status->{
            speechReady=status==TextToSpeech.SUCCESS;
            if(speechReady){
                speechReady=voice.setLanguage(Locale.SIMPLIFIED_CHINESE)>=0;
                // Each finished or failed utterance is reported to the call.
                voice.setOnUtteranceProgressListener(new UtteranceProgressListener(){
                    @Override public void onStart(String id){}
                    @Override public void onDone(String id){call.spoken(id,true);}
                    @Override public void onError(String id){call.spoken(id,false);}
                });
            }
        });
        // JavaScript and DOM storage are on for the page, while file and content URL access are
        // turned off.
        final WebSettings controls=web.getSettings();controls.setJavaScriptEnabled(true);controls.setDomStorageEnabled(true);
        controls.setAllowFileAccess(false);controls.setAllowContentAccess(false);controls.setAllowFileAccessFromFileURLs(false);
        web.setWebViewClient(new WebViewClient(){
            // Only a tap already handed to a page is dropped at the next navigation. An
            // undelivered tap survives the load that connect starts in beginHomeQqTap.
            @Override public void onPageStarted(WebView view,String url,android.graphics.Bitmap icon){
                if(homeQqDelivered)homeQqTap=null;
            }
            // Each finished load retries all three pushes, since each one is skipped until the
            // page is on the base origin.
            @Override public void onPageFinished(WebView view,String url){deliverQuestion();deliverSharedExcerpt();deliverOverlayCall();}
            // Only main-frame failures of an online origin fall back to the built-in page. Errors
            // on the built-in page do nothing, so the fallback cannot loop.
            @Override public void onReceivedError(WebView view,WebResourceRequest request,WebResourceError error){
                if(request.isForMainFrame()&&!DEFAULT.equals(base)&&sameOrigin(request.getUrl())){
                    info("在线服务暂时无法连接，已回到手机聊天");connect(DEFAULT);
                }
            }
            // Runs on a background thread. That host gets an empty 403 response, the assets host
            // is served by PhoneAssets, and any other host returns null so the WebView fetches it
            // normally.
            @Override public WebResourceResponse shouldInterceptRequest(WebView view,WebResourceRequest request){
                Uri uri=request.getUrl();
                // The cloud phone console is never loaded inside this WebView.
                if(GuiyuanLogin.HOST.equalsIgnoreCase(uri.getHost())){
                    return new WebResourceResponse("text/plain","UTF-8",403,"Forbidden",
                        Collections.<String,String>emptyMap(),new ByteArrayInputStream(new byte[0]));
                }
                if(!"appassets.androidplatform.net".equals(uri.getHost()))return null;
                return PhoneAssets.serve(Home.this,request,false);
            }
            // Returning true cancels the navigation. Each branch below returns true after
            // optionally handing the URL elsewhere.
            @Override public boolean shouldOverrideUrlLoading(WebView view,WebResourceRequest request){
                Uri uri=request.getUrl();
                // The URL must match exactly. The navigation is cancelled even when the gesture,
                // focus or origin checks fail, in which case no tap begins.
                if((base+"/.garlerix/home/qq").equals(uri.toString())){
                    if(request.isForMainFrame()&&request.hasGesture()&&hasWindowFocus()
                            &&view.getUrl()!=null&&sameOrigin(Uri.parse(view.getUrl())))
                        beginHomeQqTap();
                    return true;
                }
                // Navigation to this host is always cancelled. It is only opened when it is a user
                // gesture from a same-origin page and GuiyuanLogin.allows the URL.
                if(GuiyuanLogin.HOST.equalsIgnoreCase(uri.getHost())){
                    if(request.isForMainFrame()&&request.hasGesture()&&view.getUrl()!=null
                            &&sameOrigin(Uri.parse(view.getUrl()))
                            &&GuiyuanLogin.allows(uri.toString())){
                        // The phone list opens in the browser; other allowed pages open in the viewer.
                        if(GuiyuanLogin.CONSOLE.equals(uri.toString())) openGuiyuanPage(uri);
                        else GuiyuanViewer.open(Home.this,uri.toString());
                    }
                    return true;
                }
                // The payment scheme is handed to an installed app; if none can take it, a toast
                // appears and the load is still cancelled.
                if(request.isForMainFrame()&&request.hasGesture()&&"alipays".equals(uri.getScheme())){
                    try{startActivity(new Intent(Intent.ACTION_VIEW,uri));}
                    catch(Exception error){info("未检测到支付宝客户端，请扫码支付");}
                    return true;
                }
                // The search host counts only for the exact "/search" path; other paths on that
                // host fall through to the origin check.
                boolean browserTask="openlibrary.org".equals(uri.getHost())
                    ||"wya.wuying.aliyun.com".equals(uri.getHost())
                    ||"ros.console.aliyun.com".equals(uri.getHost())
                    ||"billing-cost.console.aliyun.com".equals(uri.getHost())
                    ||"platform.deepseek.com".equals(uri.getHost())
                    ||"qr.alipay.com".equals(uri.getHost())
                    ||("www.bing.com".equals(uri.getHost())&&"/search".equals(uri.getPath()));
                // These hosts open in the external browser; other pages stay only
                // when they share the current origin.
                if(request.isForMainFrame()&&request.hasGesture()&&"https".equals(uri.getScheme())&&browserTask){
                    try{startActivity(new Intent(Intent.ACTION_VIEW,uri));}
                    catch(Exception error){info("没有可用的浏览器");}
                    return true;
                }
                // Pages on the base origin load in the WebView. Anything else, such as a
                // non-gesture load or a host outside the list, is cancelled without being opened.
                return !sameOrigin(request.getUrl());
            }
        });
        web.setWebChromeClient(new WebChromeClient(){
            // Denies a request from another origin, a request while another waits, or one without
            // audio capture. Only audio capture is granted: a request for audio plus video gets
            // audio alone.
            @Override public void onPermissionRequest(PermissionRequest request){
                if(!sameOrigin(request.getOrigin())||webMic!=null||!Arrays.asList(request.getResources()).contains(PermissionRequest.RESOURCE_AUDIO_CAPTURE)){
                    request.deny();return;
                }
                if(checkSelfPermission(Manifest.permission.RECORD_AUDIO)==PackageManager.PERMISSION_GRANTED)request.grant(new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE});
                else{webMic=request;requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO},6);}
            }
            // Clears the parked request so a later page request is not denied as a duplicate.
            @Override public void onPermissionRequestCanceled(PermissionRequest request){if(webMic==request)webMic=null;}
            @Override public boolean onShowFileChooser(WebView view,
                    ValueCallback<Uri[]> callback,FileChooserParams params){
                // The earlier callback must be answered, since the WebView expects a value for
                // each chooser it opened.
                if(upload!=null)upload.onReceiveValue(null);upload=callback;
                // Use the platform's own chooser intent.
                try{startActivityForResult(params.createIntent(),30);return true;}
                catch(Exception unavailable){callback.onReceiveValue(null);upload=null;return true;}
            }
            // Logs only prefixed lines from the built-in page. Returning true suppresses default
            // console logging for every message.
            @Override public boolean onConsoleMessage(ConsoleMessage message){
                if(DEFAULT.equals(base)&&message.message().startsWith("GarlerixModel:"))
                    Log.w("GarlerixModel",message.message());
                return true;
            }
        });
        // The bridge is registered before the first load so the initial page already sees it.
        web.addJavascriptInterface(new Bridge(),"Garlerix");loadHome();
    }
    /**
     * Methods run on a WebView background thread. Work that touches views, dialogs or Activity
     * fields is posted with runOnUiThread. hearCall ignores its text argument.
     */
    public class Bridge{
        @JavascriptInterface public void hearCall(String id,String text){
            runOnUiThread(()->call.hear(id));
        }
        @JavascriptInterface public void speakCall(String id,String text){
            runOnUiThread(()->call.speak(id,text));
        }
        @JavascriptInterface public void offerCall(String id,String sdp){
            runOnUiThread(()->call.offer(id,sdp));
        }
        @JavascriptInterface public void cancelCallTurn(String id){runOnUiThread(()->call.cancel(id));}
        /**
         * The setting persists even when no Companion is running, and deliverQuestion reads it.
         */
        @JavascriptInterface public void phoneControl(boolean enabled){
            runOnUiThread(()->{
                getSharedPreferences("app",MODE_PRIVATE).edit().putBoolean("phoneControl",enabled).apply();
                if(Companion.current!=null)Companion.current.setControl(enabled);
            });
        }
        /**
         * The return value is computed at once on the bridge thread, before the posted work runs.
         * It is true when disabling or when overlay permission is already granted; otherwise the
         * settings screen opens, and onActivityResult shows the avatar if permission was given.
         */
        @JavascriptInterface public boolean setOverlayCompanion(boolean enabled,String avatar){
            runOnUiThread(()->{
                pendingOverlayAvatar=null;
                if(!enabled){FloatingAvatarOverlay.hide();return;}
                if(!Settings.canDrawOverlays(Home.this)){
                    info("请开启「小白」的悬浮窗权限，返回后即显示陪伴头像球");
                    pendingOverlayAvatar=avatar==null?"":avatar;
                    try{
                        startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:"+getPackageName())),OVERLAY_PERMISSION_REQUEST);
                    }catch(Exception unavailable){
                        pendingOverlayAvatar=null;info("请在系统设置中为小白开启悬浮窗权限");
                    }
                    return;
                }
                FloatingAvatarOverlay.show(Home.this,avatar);
                info("陪伴悬浮球已开启（拖动移位，轻点选择是否通话，长按收起）");
            });
            return !enabled||Settings.canDrawOverlays(Home.this);
        }
        @JavascriptInterface public void searchWeb(String query){
            runOnUiThread(()->{
                // Only from the built-in page. The 180-char limit is checked on the untrimmed
                // query, so "  a  " passes and searches for "a".
                if(!DEFAULT.equals(base)||query.trim().isEmpty()||query.length()>180)return;
                try{
                    startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://www.bing.com/search").buildUpon()
                            .appendQueryParameter("q",query.trim()).build()));
                }catch(Exception noBrowser){info("此设备未安装浏览器");}
            });
        }
        @JavascriptInterface public void chooseService(){runOnUiThread(()->{if(DEFAULT.equals(base))online();});}
        /**
         * Answers synchronously on the bridge thread from preferences and the current base.
         */
        @JavascriptInterface public boolean hasOnlineService(){return !lastAddress().isEmpty();}
        @JavascriptInterface public boolean supportsGuiyuanLogin(){return true;}
        @JavascriptInterface public void homeQqReady(){runOnUiThread(Home.this::deliverHomeQqTap);}
        /**
         * The token must be live, already delivered and equal to tap, and it is used up even when
         * the URL is then refused. The console URL and URLs that GuiyuanLogin does not allow are
         * ignored; others open in GuiyuanViewer.
         */
        @JavascriptInterface public void finishHomeQq(String tap,String url){
            runOnUiThread(()->{
                if(!liveHomeQqTap()||!homeQqDelivered||!homeQqTap.equals(tap))return;
                homeQqTap=null;
                if(GuiyuanLogin.CONSOLE.equals(url)||!GuiyuanLogin.allows(url))return;
                GuiyuanViewer.open(Home.this,url);
            });
        }
        @JavascriptInterface public void openHall(){runOnUiThread(()->{if(DEFAULT.equals(base))online("/#hall");});}
        @JavascriptInterface public void openCloudCenter(String channel){
            runOnUiThread(()->{
                // Same focus and origin checks as a tap, and only from the built-in page.
                if(!DEFAULT.equals(base)||!hasWindowFocus()||web.getUrl()==null
                        ||!sameOrigin(Uri.parse(web.getUrl())))return;
                openCloud(channel);
            });
        }
        @JavascriptInterface public void openChannelInbox(String channel,String accountHint){
            runOnUiThread(()->{
                if(hasWindowFocus()&&web.getUrl()!=null&&sameOrigin(Uri.parse(web.getUrl()))
                        &&("wechat".equals(channel)||"qq".equals(channel)))
                    openInbox(channel,accountHint);
            });
        }
        /**
         * Returns synchronously. It maps the summary's status to a short label and checks
         * notification permission before connection for paired channels; unknown channels and
         * statuses give "".
         */
        @JavascriptInterface public String channelBadge(String channel){
            if(!"wechat".equals(channel)&&!"qq".equals(channel))return "";
            JSONObject state=ChannelNotifications.summary(Home.this,channel);
            switch(state.optString("status")){
                case "paused":return "已暂停";
                case "pairing":return "等待配对";
                case "paired":
                    if(!state.optBoolean("permission"))return "通知未开启";
                    return state.optBoolean("connected")?"已配对":"等待通知连接";
                default:return "";
            }
        }
        @JavascriptInterface public void pageQuestionReady(){runOnUiThread(Home.this::deliverQuestion);}
        @JavascriptInterface public void avatarCallReady(){runOnUiThread(Home.this::deliverOverlayCall);}
        @JavascriptInterface public void sharedExcerptReady(){runOnUiThread(Home.this::deliverSharedExcerpt);}
        /**
         * Clears the excerpt only when the id matches the current one and the page is still on the
         * base origin.
         */
        @JavascriptInterface public void sharedExcerptHandled(String id){
            runOnUiThread(()->{
                if(id!=null&&id.equals(excerptId)&&web.getUrl()!=null
                        &&sameOrigin(Uri.parse(web.getUrl()))){
                    pendingExcerpt=null;excerptId=null;
                }
            });
        }
        @JavascriptInterface public void startCompanionApp(String channel){
            runOnUiThread(()->{if(channel!=null&&web.getUrl()!=null&&sameOrigin(Uri.parse(web.getUrl())))
                Home.this.startCompanionApp(channel,true);});
        }
        @JavascriptInterface public void exportBackup(String content){
            runOnUiThread(()->{
                // The content is capped at 7,000,000 chars and held in backupData until the
                // document picker returns with code 31.
                if(content.length()>7_000_000||!sameOrigin(Uri.parse(web.getUrl())))return;
                backupData=content;
                Intent save=new Intent(Intent.ACTION_CREATE_DOCUMENT);
                save.addCategory(Intent.CATEGORY_OPENABLE).setType("application/octet-stream")
                    .putExtra(Intent.EXTRA_TITLE,"小白记忆.xb");
                try{startActivityForResult(save,31);}
                catch(Exception unavailable){backupData=null;info("设备没有可用的文件选择器");}
            });
        }
        /**
         * Only an online page can bind. The token must be 32 to 80 chars of letters, digits, '_'
         * or '-'. The origin is captured now, so saveBinding ignores a choice made after base has
         * changed.
         */
        @JavascriptInterface public void permitDevice(String token){
            runOnUiThread(()->{
                if(DEFAULT.equals(base)||web.getUrl()==null||!sameOrigin(Uri.parse(web.getUrl()))
                        ||!token.matches("[a-zA-Z0-9_-]{32,80}"))return;
                final String origin=base;
                SharedPreferences saved=getSharedPreferences("app",MODE_PRIVATE);
                DeviceBinding previous=new DeviceBinding(saved.getAll());
                // The warning is shown only when an existing token belongs to a different origin.
                String notice=previous.token==null||previous.forOrigin(origin)?"":
                    "此操作会替换原服务的设备绑定。";
                new AlertDialog.Builder(Home.this).setTitle("这台安卓要执行什么？")
                    .setMessage(notice+"绑定服务 "+origin+"。选择「仅专用号」后，可分别配对微信和 QQ 并决定是否同步私聊。远程阅读还允许同一账号读取支持应用的当前页面或翻页。")
                    .setPositiveButton("仅专用号",(d,w)->saveBinding(origin,token,false))
                    .setNeutralButton("同时启用远程阅读",(d,w)->saveBinding(origin,token,true))
                    .setNegativeButton("取消",null).show();
            });
        }
        @JavascriptInterface public void forgetDevice(){
            runOnUiThread(()->{if(web.getUrl()!=null&&sameOrigin(Uri.parse(web.getUrl())))disconnectDevice();});
        }
        /**
         * The binding is read once to open the dialog and again under the DeviceBinding lock on
         * confirm. If the credential changed or base moved meanwhile, remote reading is not
         * re-enabled.
         */
        @JavascriptInterface public void resumeDevice(){
            runOnUiThread(()->{
                SharedPreferences saved=getSharedPreferences("app",MODE_PRIVATE);
                DeviceBinding capturedBinding=new DeviceBinding(saved.getAll());
                if(!capturedBinding.forOrigin(base)){info("请先在当前服务绑定此设备");return;}
                new AlertDialog.Builder(Home.this).setTitle("恢复本机的远程阅读操作？")
                    .setPositiveButton("恢复",(d,w)->{
                        synchronized(DeviceBinding.class){
                            DeviceBinding current=new DeviceBinding(saved.getAll());
                            if(!capturedBinding.forOrigin(base)||!capturedBinding.sameCredential(current))return;
                            saved.edit().putBoolean("deviceEnabled",true).apply();
                        }
                        // Without a running Companion, the accessibility explanation follows so
                        // the service can be turned on.
                        if(Companion.current==null)overlay();
                    }).setNegativeButton("取消",null).show();
            });
        }
        @JavascriptInterface public void openSettings(){runOnUiThread(()->overlay());}
        @JavascriptInterface public void listen(){runOnUiThread(()->Home.this.listen());}
        /**
         * QUEUE_FLUSH replaces any reply still being spoken, and each reply uses the utterance id
         * "reply".
         */
        @JavascriptInterface public void speak(String text){
            runOnUiThread(()->{if(speechReady)voice.speak(text,TextToSpeech.QUEUE_FLUSH,null,"reply");});
        }
        @JavascriptInterface public void stopSpeech(){runOnUiThread(()->{if(voice!=null)voice.stop();});}
    }
    // Exposed only while the built-in phone page is the home origin.
    public class PhoneCallVault{
        /**
         * An unset workspace reads as "".
         */
        @JavascriptInterface public String workspace(){return call.prefs().getString("workspace","");}
        @JavascriptInterface public boolean save(String workspace,String secret){return call.save(workspace,secret);}
    }
    boolean sameOrigin(Uri uri){
        Uri origin=Uri.parse(base);
        return origin.getScheme().equals(uri.getScheme())&&origin.getAuthority().equals(uri.getAuthority());
    }
    void loadHome(){loadHome("");}
    void loadHome(String fragment){
        // Online services never get the phone call vault.
        if(DEFAULT.equals(base))web.addJavascriptInterface(new PhoneCallVault(),"PhoneCallVault");
        else web.removeJavascriptInterface("PhoneCallVault");
        web.loadUrl(DEFAULT.equals(base)?DEFAULT+"/phone/index.html":base+fragment);
    }
    void connect(String address){connect(address,"");}
    /**
     * The binding selection is updated for the new address before base changes and the page loads.
     */
    void connect(String address,String fragment){
        DeviceBinding.selectHome(getSharedPreferences("app",MODE_PRIVATE),address);
        base=address;loadHome(fragment);
    }
    /**
     * First line of the service.txt asset, or "" when the asset is missing or empty.
     */
    String publicAddress(){
        try(BufferedReader reader=new BufferedReader(new InputStreamReader(
                getAssets().open("service.txt"),"UTF-8"))){
            String value=reader.readLine();return value==null?"":value;
        }catch(IOException missing){return "";}
    }
    void settings(){
        new AlertDialog.Builder(this).setTitle("小白设置")
            .setItems(new String[]{"手机离线聊天","在线服务与分享大厅","陪伴悬浮窗","更改在线服务地址","本设备专用号"},(d,w)->{
                if(w==0)connect(DEFAULT);else if(w==1)online();else if(w==2)overlay();
                else if(w==3)addressDialog();else deviceInboxMenu();
            }).show();
    }
    void deviceInboxMenu(){
        new AlertDialog.Builder(this).setTitle("在这台安卓上接收私聊")
            .setItems(new String[]{"微信专用号","QQ 专用号"},
                (dialog,which)->openInbox(which==0?"wechat":"qq","")).show();
    }
    void openInbox(String channel,String accountHint){
        Intent inbox=new Intent(this,ChannelInboxActivity.class).putExtra("channel",channel);
        // An account hint longer than 80 chars is silently dropped.
        if(accountHint!=null&&accountHint.length()<=80)inbox.putExtra("accountHint",accountHint);
        startActivity(inbox);
    }
    /**
     * The saved onlineAddress wins. Without it the fallback depends on mode: the bundled service
     * address when offline, or the current base when online.
     */
    String lastAddress(){
        return getSharedPreferences("app",MODE_PRIVATE).getString("onlineAddress",
            DEFAULT.equals(base)?publicAddress():base);
    }
    void online(){online("");}
    /**
     * With no known address the user is asked for one, and the fragment is carried into that
     * dialog.
     */
    void online(final String fragment){
        String address=lastAddress();
        if(address.isEmpty())addressDialog(fragment);else connect(address,fragment);
    }
    private void openGuiyuanPage(Uri uri){
        Intent open=new Intent(Intent.ACTION_VIEW,uri).addCategory(Intent.CATEGORY_BROWSABLE);
        try{startActivity(open);}
        catch(ActivityNotFoundException|SecurityException unavailable){
            info("请先安装可用的浏览器，再打开云手机");
        }
    }
    /**
     * Offline, the tap targets the last known online address; with none, it falls back to the
     * cloud dialog for "qq". The token is valid for 60000 ms of elapsed realtime.
     */
    private void beginHomeQqTap(){
        boolean offline=DEFAULT.equals(base);
        String server=offline?lastAddress():base;
        if(server.isEmpty()){openCloud("qq");return;}
        homeQqOrigin=server;homeQqTap=UUID.randomUUID().toString();
        homeQqDeadline=SystemClock.elapsedRealtime()+60000L;
        homeQqDelivered=false;
        // When offline, the online page's homeQqReady call delivers the tap after connecting.
        if(offline)connect(server);else deliverHomeQqTap();
    }
    /**
     * Live means unexpired, the window focused, base unchanged since issue, and the page on that
     * origin.
     */
    private boolean liveHomeQqTap(){
        return homeQqTap!=null&&SystemClock.elapsedRealtime()<homeQqDeadline
            &&hasWindowFocus()&&base.equals(homeQqOrigin)
            &&web.getUrl()!=null&&sameOrigin(Uri.parse(web.getUrl()));
    }
    /**
     * Each token is pushed once. The optional call does nothing when the page lacks the function,
     * yet the token still counts as delivered.
     */
    private void deliverHomeQqTap(){
        if(homeQqDelivered||!liveHomeQqTap())return;
        homeQqDelivered=true;
        web.evaluateJavascript("window.garlerixOpenTappedQq?.("+JSONObject.quote(homeQqTap)+")",null);
    }
    /**
     * The fragment is "/#cloud-qq" or "/#cloud-wechat" for inbox channels, otherwise "/#cloud". A
     * known online address goes straight there; otherwise a dialog offers the console or the
     * address dialog.
     */
    private void openCloud(String channel){
        final boolean deviceInbox="qq".equals(channel)||"wechat".equals(channel);
        final String fragment=deviceInbox?"/#cloud-"+channel:"/#cloud";
        if(!lastAddress().isEmpty()){online(fragment);return;}
        String channelName="qq".equals(channel)?"QQ":"微信";
        String message=deviceInbox
            ?"进入归源后打开自己的云手机，在云手机里的"+channelName+"中登录专用号并完成验证。"
            :"进入归源后打开自己的云手机，即可在云手机里使用 QQ 和微信。";
        new AlertDialog.Builder(this).setTitle(deviceInbox?"登录云端"+channelName:"我的云手机")
            .setMessage(message)
            .setPositiveButton("打开归源云手机",(d,w)->openGuiyuanPage(
                Uri.parse(GuiyuanLogin.CONSOLE)))
            .setNeutralButton("连接小白服务",(d,w)->addressDialog(fragment))
            .setNegativeButton("取消",null).show();
    }
    void addressDialog(){addressDialog("");}
    void addressDialog(final String fragment){
        final EditText input=new EditText(this);input.setSingleLine(true);input.setHint("https://");input.setText(lastAddress());
        new AlertDialog.Builder(this).setTitle("在线服务与分享大厅").setView(input)
            .setMessage("填写小白服务提供方给你的 HTTPS 地址，即可登录账号、使用分享大厅和云端模型。")
            .setPositiveButton("连接",(d,w)->{
                Uri uri=Uri.parse(input.getText().toString().trim());
                boolean loopback="http".equals(uri.getScheme())
                    &&("127.0.0.1".equals(uri.getHost())||"localhost".equals(uri.getHost()));
                if(uri.getHost()==null||uri.getUserInfo()!=null||!(loopback||"https".equals(uri.getScheme())))info("地址无效");
                else connect(uri.getScheme()+"://"+uri.getAuthority(),fragment);
            }).setNegativeButton("关闭",null).show();
    }
    /**
     * The neutral button can only show the overlay when Companion is already running.
     */
    void overlay(){
        new AlertDialog.Builder(this).setTitle("在其他 App 中使用小白")
            .setMessage("开启小白辅助服务后，点悬浮窗可在支持的抖音、番茄小说或微信读书页面读取可见文字或翻页。只有你点“问小白”或发出对应语音指令时，页面文字才会送到已配置的服务。")
            .setPositiveButton("打开系统设置",(d,w)->startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)))
            .setNeutralButton("显示已授权悬浮窗",(d,w)->{if(Companion.current!=null)Companion.current.show(false);else info("服务尚未开启");})
            .setNegativeButton("取消",null).show();
    }
    /**
     * Backup text waiting for the CREATE_DOCUMENT result (code 31); it is cleared whether or not
     * saving succeeds.
     */
    String backupData;
    @Override protected void onSaveInstanceState(Bundle state){
        super.onSaveInstanceState(state);
        // Excerpt fields are saved together so that restoring keeps the id paired with its text.
        if(pendingApp!=null)state.putString("pendingApp",pendingApp);
        if(pendingExcerpt!=null){
            state.putString("pendingExcerpt",pendingExcerpt);
            state.putString("excerptId",excerptId);
            state.putBoolean("excerptTruncated",excerptTruncated);
        }
    }
    /**
     * Needs phoneControl. Unknown channels return silently, and a missing launch intent shows a
     * toast. Page calls pass true; the settings return and the neutral button pass false, which
     * skips the dialog and launches directly.
     */
    void startCompanionApp(String channel,boolean allowEnableAndLaunch){
        SharedPreferences saved=getSharedPreferences("app",MODE_PRIVATE);
        if(!saved.getBoolean("phoneControl",true)){info("请先在首页开启控制手机");return;}
        String packageName,label;
        switch(channel){
            case "douyin":packageName="com.ss.android.ugc.aweme";label="抖音";break;
            case "tomato":packageName="com.dragon.read";label="番茄小说";break;
            case "weread":packageName="com.tencent.weread";label="微信读书";break;
            default:return;
        }
        // Web-initiated launches offer to enable the accessibility service first.
        Intent launch=getPackageManager().getLaunchIntentForPackage(packageName);
        if(launch==null){info("这部手机还没有安装或启用"+label);return;}
        if(Companion.current==null&&allowEnableAndLaunch){
            new AlertDialog.Builder(this).setTitle("使用小白悬浮窗")
                .setMessage("开启系统里的小白辅助服务后，可以在"+label+"上用语音翻页、切换内容或提问。")
                .setPositiveButton("去开启",(d,w)->{
                    // Set before leaving for settings so that onActivityResult code 32 can resume
                    // the launch.
                    pendingApp=channel;
                    try{startActivityForResult(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS),32);}
                    catch(ActivityNotFoundException serviceSettingsMissing){
                        pendingApp=null;info("请在系统设置中搜索无障碍");
                    }
                }).setNeutralButton("先打开"+label,(d,w)->startCompanionApp(channel,false))
                .setNegativeButton("取消",null).show();
        }else{
            if(Companion.current!=null)Companion.current.show(false);
            try{startActivity(launch);}
            catch(ActivityNotFoundException|SecurityException unavailable){
                info(label+" 暂时无法打开");
            }
        }
    }
    /**
     * Code 4 comes from listen, 5 from a call turn waiting on call.pendingMic, and 6 from a page
     * microphone request.
     */
    @Override public void onRequestPermissionsResult(int code,String[] permissions,int[] results){
        super.onRequestPermissionsResult(code,permissions,results);
        // Speech recognition resumes only once the microphone is granted.
        if(code==4&&results.length>0&&results[0]==PackageManager.PERMISSION_GRANTED)listen();
        if(code==5&&!call.pendingMic.isEmpty()){
            if(results.length>0&&results[0]==PackageManager.PERMISSION_GRANTED)
                call.listen(call.pendingMic);
            else call.result(call.pendingMic,false,"需要允许麦克风权限才能通话。");
        }
        // webMic is cleared before deciding. The origin is checked again because base may have
        // changed while the permission dialog was open.
        if(code==6&&webMic!=null){PermissionRequest request=webMic;webMic=null;
            if(results.length>0&&results[0]==PackageManager.PERMISSION_GRANTED&&sameOrigin(request.getOrigin()))
                request.grant(new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE});
            else request.deny();
        }
    }
    /**
     * Several codes are handled independently, and each branch clears its pending state before
     * using it.
     */
    @Override protected void onActivityResult(int code,int result,Intent data){
        super.onActivityResult(code,result,data);
        if(code==OVERLAY_PERMISSION_REQUEST){
            String avatar=pendingOverlayAvatar;pendingOverlayAvatar=null;
            if(avatar!=null&&Settings.canDrawOverlays(this))FloatingAvatarOverlay.show(this,avatar);
        }
        if(code==32&&pendingApp!=null){
            String channel=pendingApp;pendingApp=null;
            if(Companion.current==null)info("可在目标应用打开后，从系统无障碍设置启用小白");
            startCompanionApp(channel,false);
        }
        if(code==31){
            String pending=backupData;backupData=null;
            if(result==RESULT_OK&&data!=null&&data.getData()!=null&&pending!=null){
                try(OutputStream output=getContentResolver().openOutputStream(data.getData(),"w")){
                    // The bytes are written as US-ASCII, so any non-ASCII char in the backup
                    // becomes '?'.
                    output.write(pending.getBytes(StandardCharsets.US_ASCII));
                    info("加密备份已保存");
                }catch(Exception error){info("无法写入此位置");}
            }
        }
        if(code==30&&upload!=null){
            // parseResult turns a cancelled chooser into null, which still answers the callback.
            upload.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(result,data));
            upload=null;
        }
        if(code==22&&result==RESULT_OK&&data!=null){
            ArrayList<String> results=data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            // Only the first, most likely recognition result is sent to the page.
            if(results!=null&&!results.isEmpty())web.evaluateJavascript("window.garlerixTranscript("+JSONObject.quote(results.get(0))+")",null);
        }
    }
    void listen(){
        // Without the microphone permission, the permission is asked with code 4 and listen runs
        // again from onRequestPermissionsResult.
        if(checkSelfPermission(Manifest.permission.RECORD_AUDIO)!=PackageManager.PERMISSION_GRANTED){
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO},4);return;
        }
        try{
            Intent recognize=new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            recognize.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
             .putExtra(RecognizerIntent.EXTRA_LANGUAGE,"zh-CN");startActivityForResult(recognize,22);
        }
        catch(Exception e){info("此设备没有可用的系统语音识别");}
    }
    /**
     * Copies the stream in 256-byte chunks until read returns -1, and returns all the bytes.
     */
    byte[] read(InputStream stream)throws IOException{
        ByteArrayOutputStream output=new ByteArrayOutputStream();byte[] buffer=new byte[256];int count;
        while((count=stream.read(buffer))>0)output.write(buffer,0,count);
        return output.toByteArray();
    }
    void info(String text){Toast.makeText(this,text,Toast.LENGTH_LONG).show();}
    void disconnectDevice(){
        SharedPreferences saved=getSharedPreferences("app",MODE_PRIVATE);
        // Clears the binding only when it belongs to the current base. Reading and editing happen
        // under the same lock as saveBinding and resumeDevice.
        synchronized(DeviceBinding.class){
            DeviceBinding captured=new DeviceBinding(saved.getAll());
            if(!captured.forOrigin(base))return;
            saved.edit().remove("deviceToken").remove("deviceOrigin").remove("wuyingManaged")
                .putBoolean("deviceEnabled",false).remove("inboxDeviceEnabled").apply();
            CloudInboxLink.forget(this);
        }
    }
    void saveBinding(String origin,String token,boolean remoteEnabled){
        // The origin captured when the dialog opened must still be base, and the page must still
        // be on it.
        if(!origin.equals(base)||web.getUrl()==null||!sameOrigin(Uri.parse(web.getUrl())))return;
        synchronized(DeviceBinding.class){
            // A local private-account binding supersedes any prior cloud relay.
            CloudInboxLink.forget(this);
            getSharedPreferences("app",MODE_PRIVATE).edit().putString("deviceOrigin",origin)
                .putString("deviceToken",token).remove("wuyingManaged")
                .putBoolean("deviceEnabled",remoteEnabled).putBoolean("inboxDeviceEnabled",true).apply();
        }
        // A binding without remote reading leads to the inbox menu. With it, the accessibility
        // explanation follows unless Companion already runs.
        if(!remoteEnabled)deviceInboxMenu();
        else if(Companion.current==null)overlay();else info("设备已启用");
    }
    @Override protected void onPause(){
        // Leaving the foreground drops any tap token, so a tap never outlives the screen it came
        // from.
        homeQqTap=null;
        super.onPause();
    }
    @Override protected void onStop(){
        // An accepted but unconfirmed avatar call is not delivered after the activity returns.
        overlayCallPending=false;
        super.onStop();
        call.cancel(call.current);
    }
    @Override protected void onDestroy(){
        // Call audio and speech are released and both bridges removed before the WebView is
        // destroyed.
        call.close();
        if(voice!=null)voice.shutdown();web.removeJavascriptInterface("Garlerix");
        web.removeJavascriptInterface("PhoneCallVault");web.destroy();super.onDestroy();
    }
    /**
     * Each question gets its own random id when built. Question and context are capped at 900 and
     * 720 chars; scene is passed unchanged.
     */
    private static final class PageQuestion{
        final String id=UUID.randomUUID().toString(),question,context,scene;
        final boolean automatic;
        PageQuestion(String question,String context,String scene,boolean automatic){
            this.question=limit(question,900);this.context=limit(context,720);
            this.scene=scene;this.automatic=automatic;
        }
        /**
         * Example: maximum 900 with a high surrogate at index 899 cuts to 899 chars, so no half
         * pair is kept; otherwise exactly 900 are kept.
         */
        private static String limit(String value,int maximum){
            if(value.length()<=maximum)return value;
            int cut=maximum-1;
            return value.substring(0,Character.isHighSurrogate(value.charAt(cut))?cut:maximum);
        }
    }
}
