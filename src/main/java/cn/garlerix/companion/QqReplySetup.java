package cn.garlerix.companion;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts or stops foreground replies for the paired chat of one platform, in the persona and
 * style that the inbox page passed.
 */
public final class QqReplySetup extends Activity {
    private TextView status;

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        String channel = getIntent().getStringExtra("channel");
        String persona = getIntent().getStringExtra("persona"), style = getIntent().getStringExtra("style");
        if (!"qq".equals(channel) && !"wechat".equals(channel) || persona == null || style == null) {
            finish();
            return;
        }
        ChatPlatform platform = ChatPlatform.of(channel);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setFitsSystemWindows(true);
        TextView about = new TextView(this);
        about.setText(platform.label + " 前台私聊回复\n人设：" + persona + "\n风格：" + style);
        root.addView(about);
        EditText newest = new EditText(this);
        newest.setHint("第一条漏回的来信（留空则从现在开始）");
        root.addView(newest);
        EditText replies = new EditText(this);
        replies.setHint("这条来信之后已发出的回复，一行一条");
        root.addView(replies);
        status = new TextView(this);
        root.addView(status);
        Button start = new Button(this);
        start.setText("开始回复");
        start.setOnClickListener(view -> {
            QqChatReplies service = QqChatReplies.service;
            if (service == null) {
                status.setText("请在系统无障碍设置中开启小白私聊回复");
                try { startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)); }
                catch (ActivityNotFoundException missing) { status.setText("请在系统设置中搜索无障碍"); }
                return;
            }
            DeviceBinding binding = new DeviceBinding(getSharedPreferences("app", MODE_PRIVATE).getAll());
            if (!binding.bound()) {
                status.setText("请先将这台安卓绑定到你的小白服务");
                return;
            }
            // QQ's automatic cloud replies would answer the same message again.
            if ("qq".equals(channel) && ChannelNotifications.state(this, channel).optBoolean("autoEnabled")) {
                status.setText("请先关闭 QQ 主号私聊自动回复");
                return;
            }
            String first = newest.getText().toString().trim();
            List<String> sent = new ArrayList<>();
            for (String line : replies.getText().toString().split("\n"))
                if (!line.trim().isEmpty()) sent.add(line.trim());
            status.setText(service.start(channel, persona, style, first.isEmpty() ? null : first, sent));
            Intent app = getPackageManager().getLaunchIntentForPackage(platform.pkg);
            if (app != null) try { startActivity(app); } catch (ActivityNotFoundException | SecurityException ignored) { }
        });
        root.addView(start);
        Button stop = new Button(this);
        stop.setText("停止回复");
        stop.setOnClickListener(view -> {
            QqChatReplies service = QqChatReplies.service;
            if (service != null) { service.stop(); status.setText(service.status()); }
        });
        root.addView(stop);
        setContentView(root);
    }

    @Override protected void onResume() {
        super.onResume();
        QqChatReplies service = QqChatReplies.service;
        if (status != null && service != null) status.setText(service.status());
    }
}
