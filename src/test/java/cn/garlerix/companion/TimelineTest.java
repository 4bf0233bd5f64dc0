package cn.garlerix.companion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/** QqReplyTimeline: what it refuses rather than guess. */
public class TimelineTest {
    /** "<text" incoming, ">text" outgoing, "?text" unclassified. */
    private static List<QqReplyTimeline.Bubble> frame(String... bubbles) {
        List<QqReplyTimeline.Bubble> out = new ArrayList<>();
        for (String b : bubbles)
            out.add(b.startsWith("?") ? QqReplyTimeline.Bubble.unclassified(b.substring(1))
                    : new QqReplyTimeline.Bubble(b.startsWith("<"), b.substring(1)));
        return out;
    }

    private static QqReplyTimeline paired(String... bubbles) throws Exception {
        QqReplyTimeline timeline = new QqReplyTimeline();
        timeline.pair(1, frame(bubbles));
        return timeline;
    }

    private interface Step { void run() throws Exception; }

    private static void refused(String message, Step step) throws Exception {
        try { step.run(); fail(message); }
        catch (QqReplyTimeline.Uncertain uncertain) { assertEquals(message, uncertain.getMessage()); }
    }

    @Test public void pairingRefusesWhatItCannotLocate() throws Exception {
        refused("无法核对当前屏幕的消息顺序", () -> new QqReplyTimeline().pair(1, frame()));
        refused("请核对第一条漏回文字，它需要在当前私聊中唯一可见", () -> new QqReplyTimeline()
                .pairFromUnanswered(1, frame("<在吗", ">在", "<在吗"), "在吗", Collections.emptyList()));
        refused("选中的来信之后已有回信或未知气泡，请核对补回起点", () -> new QqReplyTimeline()
                .pairFromUnanswered(1, frame("<吃了吗", ">吃了"), "吃了吗", Collections.emptyList()));
        refused("无法在原私聊核对已发出的回复", () -> new QqReplyTimeline()
                .pairFromUnanswered(1, frame("<吃了吗"), "吃了吗", Arrays.asList("吃了")));
        QqReplyTimeline caughtUp = new QqReplyTimeline();
        caughtUp.pairFromUnanswered(1, frame(">早", "<吃了吗", "?吃了", "<几点回"), "吃了吗", Arrays.asList("吃了"));
        assertEquals(Arrays.asList("吃了吗", "几点回"), caughtUp.upcoming(5));
        refused("已离开核对过的主号私聊", () -> caughtUp.verifyWindow(2, true));
    }

    @Test public void observingNewBubbles() throws Exception {
        QqReplyTimeline timeline = paired("<在吗", ">在的");
        assertFalse(timeline.observe(frame("<在吗", ">在的", "<吃饭吗")));
        assertEquals(Arrays.asList("吃饭吗"), timeline.upcoming(5));
        timeline.sent("吃", 1);
        assertTrue(timeline.awaitingEcho());
        assertTrue(timeline.observe(frame("<在吗", ">在的", "<吃饭吗", ">吃")));
        assertEquals(Arrays.asList("吃饭吗"), timeline.acknowledgeGroup());
        assertEquals(0, timeline.pendingCount());
        refused("发现其他发出的消息，请重新核对会话", () -> timeline.observe(frame(">在的", "<吃饭吗", ">吃", ">别人发的")));
        refused("有一条新气泡无法核对类型或发送方", () -> paired("<在吗", ">在的").observe(frame("<在吗", ">在的", "?图片")));
    }

    @Test public void scrolledAndLaggingFrames() throws Exception {
        QqReplyTimeline timeline = paired("<一", "<二", "<三", "<四", "<五");
        timeline.scrollTo(4);
        timeline.scrollTo(3);
        refused("聊天记录已滚动，无法唯一判断相同气泡是否为新来信", () -> timeline.observe(frame("<一", "<二", "<三", "<四", "<五")));
        timeline.scrollTo(2);
        assertFalse(timeline.observe(frame("<一", "<二", "<三", "<四", "<五"), true));
        assertFalse(timeline.observe(frame("<一", "<二", "<三"), true));
        refused("已离开最近的聊天记录", () -> timeline.observe(frame("<一", "<二", "<三")));
        refused("重复消息导致会话顺序无法唯一核对", () -> paired("<好", ">好", "<好", ">好").observe(frame("<好", ">好")));
    }

    @Test public void checkpointsRestoreWithinBounds() throws Exception {
        QqReplyTimeline timeline = paired("<在吗", ">在的");
        timeline.observe(frame("<在吗", ">在的", "<吃饭吗"));
        byte[] saved = timeline.checkpoint();
        QqReplyTimeline restored = QqReplyTimeline.restore(saved);
        assertEquals(Arrays.asList("吃饭吗"), restored.upcoming(5));
        restored.resume(3, frame("<在吗", ">在的", "<吃饭吗"));
        for (byte[] broken : new byte[][] {Arrays.copyOf(saved, saved.length + 1), Arrays.copyOf(saved, saved.length - 1),
                new byte[QqReplyTimeline.MAX_CHECKPOINT_BYTES + 1], {2}}) {
            try { QqReplyTimeline.restore(broken); fail(); } catch (IOException refusedData) { /* refused */ }
        }
        timeline.sent("吃", 1);
        refused("中断前有一次发送结果待核对，请在原私聊确认",
                () -> QqReplyTimeline.restore(timeline.checkpoint()).resume(1, frame("<在吗", ">在的", "<吃饭吗")));
        refused("原私聊可核对的聊天记录不足，暂未恢复回复",
                () -> QqReplyTimeline.restore(paired("<一", ">二").checkpoint()).resume(1, frame("<一")));
    }
}
