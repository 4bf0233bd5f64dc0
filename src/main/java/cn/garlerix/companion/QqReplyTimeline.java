/*
 * Tracks one chat's bubbles across successive screen frames so that only new incoming messages are
 * queued for reply, and so that each reply is matched to its echo before the queue advances. pair
 * or pairFromUnanswered sets the baseline history and window. observe then places each later frame
 * against history at one unambiguous offset, appends the unseen tail and queues its incoming
 * texts. sent or sentOutreach records a tapped reply, observe reports when its echo shows, and
 * acknowledgeGroup removes the answered texts. State round-trips through checkpoint and restore,
 * and resume aligns a restored timeline with the live screen, throwing Uncertain wherever a guess
 * would be needed.
 */
package cn.garlerix.companion;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

final class QqReplyTimeline {
    /** Upper bound for kept history and for a single visible frame. */
    static final int MAX_HISTORY = 128;
    /**
     * Compared with the growing output after each text in checkpoint, and with the input length in
     * restore.
     */
    static final int MAX_CHECKPOINT_BYTES = 1024 * 1024;
    /**
     * Written as the first byte; restore rejects any other value.
     */
    private static final int CHECKPOINT_VERSION = 1;
    /**
     * Counted in chars and enforced on both write and read; writeUTF on its own would accept far
     * longer text.
     */
    private static final int MAX_BUBBLE_LENGTH = 2000;
    /**
     * checkpoint refuses to write a longer queue and restore refuses to read one.
     */
    private static final int MAX_PENDING = 2000;

    /**
     * Checked exception thrown in place of a guess whenever a frame cannot be placed or a send
     * cannot be verified.
     */
    static final class Uncertain extends Exception {
        Uncertain(String message) {
            super(message);
        }
    }

    /**
     * Value type for one bubble; incoming is false for every unclassified bubble, because only the
     * private constructor can set unclassified and both of its callers pass false or an exclusive
     * kind.
     */
    static final class Bubble {
        final boolean incoming;
        final String text;
        final boolean unclassified;

        Bubble(boolean incoming, String text) {
            this(incoming, text, false);
        }

        private Bubble(boolean incoming, String text, boolean unclassified) {
            this.incoming = incoming;
            this.text = text;
            this.unclassified = unclassified;
        }

        static Bubble unclassified(String text) {
            return new Bubble(false, text, true);
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof Bubble)) {
                return false;
            }
            Bubble item = (Bubble) o;
            return incoming == item.incoming
                    && unclassified == item.unclassified
                    && text.equals(item.text);
        }

        @Override
        public int hashCode() {
            // The 0/1/2 term is the same kind code that checkpoint writes, so bubbles that are
            // equal also hash equal.
            return text.hashCode() * 31
                    + (unclassified ? 2 : incoming ? 1 : 0);
        }
    }

    /**
     * Accepted bubbles, oldest first; observe trims it to the newest MAX_HISTORY, and every offset
     * refers to indices in it.
     */
    private final ArrayList<Bubble> history = new ArrayList<Bubble>();
    /**
     * Unanswered incoming texts in FIFO order; only acknowledgeGroup removes from it.
     */
    private final ArrayDeque<String> pending = new ArrayDeque<String>();
    /**
     * Latest outgoing bubble known to be ours, used by uniqueOffset as a direct anchor when it
     * shows exactly once.
     */
    private Bubble confirmedReply;
    /**
     * Tapped reply whose echo is not yet acknowledged; while non-null, further sends are refused.
     */
    private String clickedReply;
    /**
     * How many queued texts the tapped reply answers; zero for outreach.
     */
    private int clickedCount;
    /**
     * Last accepted frame; null after restore, so the first comparison there never matches.
     */
    private List<Bubble> previous;
    /**
     * Running count of queued incoming texts; acknowledgement never lowers it, so it stays at
     * least the queue length, which restore checks.
     */
    private long seen;
    /**
     * Set only by restore, from the flag saved by checkpoint.
     */
    private boolean interruptedSend;
    private int window;
    /**
     * -1 means no scroll position has been recorded yet, so the first call never flags movement.
     */
    private int scrollEnd = -1;
    private boolean visibleEndMoved;

    /**
     * Takes the frame as the first history and picks confirmedReply by scanning from the end for a
     * classified outgoing bubble with no earlier equal copy. For page [out A, in B, out A], index
     * 2 is skipped because indexOf gives 0, and out A at index 0 is chosen. Nothing is queued
     * here.
     */
    void pair(int pageWindow, List<Bubble> page) throws Uncertain {
        requireFrame(page);
        this.window = pageWindow;
        history.addAll(page);
        previous = new ArrayList<Bubble>(page);
        for (int i = page.size() - 1; i >= 0; i--) {
            Bubble bubble = page.get(i);
            if (!bubble.incoming && !bubble.unclassified
                    && page.indexOf(bubble) == i) {
                confirmedReply = bubble;
                break;
            }
        }
    }

    /**
     * Pairs starting from the first unanswered incoming bubble, which must be
     * unique on the page. The narrated replies must be exactly the outgoing
     * bubbles after it, in visible order; the incoming ones are queued.
     */
    void pairFromUnanswered(int pageWindow, List<Bubble> page, String newest,
                           List<String> narratedReplies) throws Uncertain {
        requireFrame(page);
        // The chosen start is always taken as incoming.
        Bubble start = new Bubble(true, newest);
        int startIndex = page.indexOf(start);
        // An absent or repeated start bubble cannot mark where the unanswered run begins.
        if (startIndex < 0 || startIndex != page.lastIndexOf(start)) {
            throw new Uncertain("请核对第一条漏回文字，它需要在当前私聊中唯一可见");
        }
        // The view starts at the chosen bubble, so that bubble is itself queued below.
        List<Bubble> tail = page.subList(startIndex, page.size());
        // Indices into the page copy are startIndex + index.
        ArrayList<Bubble> pageCopy = new ArrayList<Bubble>(page);
        int matched = 0;
        for (int index = 0; index < tail.size(); index++) {
            Bubble bubble = tail.get(index);
            if (bubble.incoming) {
                continue;
            }
            // Example: narrated [x, y] with tail [in N, out x, in M, out y] matches both; a third
            // outgoing or unclassified bubble would find matched equal to the size and throw.
            if (matched == narratedReplies.size()
                    || !narratedReplies.get(matched).equals(bubble.text)) {
                throw new Uncertain("选中的来信之后已有回信或未知气泡，"
                        + "请核对补回起点");
            }
            // Unclassified bubbles count as outgoing in this loop; this replacement turns one with
            // the narrated text into a known reply before pairing.
            pageCopy.set(startIndex + index,
                    new Bubble(false, bubble.text));
            matched++;
        }
        // The tail showed fewer outgoing bubbles than were narrated.
        if (matched != narratedReplies.size()) {
            throw new Uncertain("无法在原私聊核对已发出的回复");
        }
        // Pairing the rewritten copy lets confirmedReply land on a narrated reply.
        pair(pageWindow, pageCopy);
        for (Bubble bubble : tail) {
            if (bubble.incoming) {
                pending.addLast(bubble.text);
            }
        }
        // Assigned rather than added, so the count restarts at the queue length.
        seen = pending.size();
    }

    void verifyWindow(int expectedWindow, boolean stableBaseline)
            throws Uncertain {
        // Changes nothing; it only refuses to continue.
        if (expectedWindow != window || !stableBaseline) {
            throw new Uncertain("已离开核对过的主号私聊");
        }
    }

    void scrollTo(int end) {
        // Example: scrollTo(10), scrollTo(10), scrollTo(12) sets the flag only on the third call;
        // observe clears it.
        if (scrollEnd >= 0 && end != scrollEnd) {
            visibleEndMoved = true;
        }
        scrollEnd = end;
    }

    long seen() {
        return seen;
    }

    int pendingCount() {
        return pending.size();
    }

    String next() {
        // Returns null when the queue is empty.
        return pending.peekFirst();
    }

    /** Copy of up to {@code limit} pending texts in FIFO order. */
    List<String> upcoming(int limit) {
        ArrayList<String> out = new ArrayList<String>();
        for (String text : pending) {
            if (out.size() == limit) {
                break;
            }
            out.add(text);
        }
        return out;
    }

    boolean awaitingEcho() {
        return clickedReply != null;
    }

    boolean interruptedSend() {
        return interruptedSend;
    }

    boolean isKnownIncoming(String text) {
        // Only the kept history is searched, so texts trimmed from its front no longer count as
        // known.
        return history.contains(new Bubble(true, text));
    }

    /**
     * An unresolved echo or send is stored as an interrupted send, so a
     * restored timeline refuses to resume.
     */
    byte[] checkpoint() throws IOException {
        // restore requires at least one history bubble, so an empty history is not written.
        if (history.isEmpty() || pending.size() > MAX_PENDING) {
            throw new IOException("QQ checkpoint is out of bounds");
        }
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(buffer)) {
            out.writeByte(CHECKPOINT_VERSION);
            // One flag covers both an unacknowledged tap and an interruption restored earlier;
            // clickedCount, window, previous and the scroll state are not saved.
            out.writeBoolean(awaitingEcho() || interruptedSend);
            out.writeLong(seen);
            // Stores the first equal bubble's index, and -1 for none; restore reads it back as a
            // signed short.
            out.writeShort(confirmedReply == null
                    ? -1 : history.indexOf(confirmedReply));
            out.writeShort(history.size());
            for (Bubble bubble : history) {
                // 2 for unclassified, 1 for incoming, 0 for outgoing, matching the decoding in
                // restore.
                out.writeByte(bubble.unclassified ? 2
                        : bubble.incoming ? 1 : 0);
                writeCheckpointText(out, buffer, bubble.text);
            }
            out.writeShort(pending.size());
            for (String text : pending) {
                writeCheckpointText(out, buffer, text);
            }
        }
        return buffer.toByteArray();
    }

    private static void writeCheckpointText(DataOutputStream out,
            ByteArrayOutputStream buffer, String text)
            throws IOException {
        // Empty text is rejected on write and on read alike.
        if (text.isEmpty() || text.length() > MAX_BUBBLE_LENGTH) {
            throw new IOException("Invalid QQ checkpoint text");
        }
        out.writeUTF(text);
        // DataOutputStream writes straight through to the buffer, so its size is already current
        // here and the limit stops growth after the first text that crosses it.
        if (buffer.size() > MAX_CHECKPOINT_BYTES) {
            throw new IOException("QQ checkpoint is too large");
        }
    }

    static QqReplyTimeline restore(byte[] data) throws IOException {
        if (data.length > MAX_CHECKPOINT_BYTES) {
            throw new IOException("QQ checkpoint is too large");
        }
        try (DataInputStream in = new DataInputStream(
                new ByteArrayInputStream(data))) {
            // Truncated input makes the reads throw EOFException, which is also an IOException.
            if (in.readUnsignedByte() != CHECKPOINT_VERSION) {
                throw new IOException("Unknown QQ checkpoint version");
            }
            QqReplyTimeline timeline = new QqReplyTimeline();
            timeline.interruptedSend = in.readBoolean();
            timeline.seen = in.readLong();
            short confirmedIndex = in.readShort();
            int historySize = in.readUnsignedShort();
            // History count and anchor index are validated together before any bubble is read.
            if (historySize < 1 || historySize > MAX_HISTORY
                    || confirmedIndex < -1 || confirmedIndex >= historySize) {
                throw new IOException("Invalid QQ checkpoint history");
            }
            for (int index = 0; index < historySize; index++) {
                int kind = in.readUnsignedByte();
                if (kind > 2) {
                    throw new IOException("Invalid QQ checkpoint direction");
                }
                timeline.history.add(new Bubble(kind == 1,
                        readCheckpointText(in), kind == 2));
            }
            // The anchor must decode as a classified outgoing bubble, the only kind pair and
            // acknowledgeGroup ever store.
            if (confirmedIndex >= 0) {
                Bubble confirmed = timeline.history.get(confirmedIndex);
                if (confirmed.incoming || confirmed.unclassified) {
                    throw new IOException("Invalid QQ checkpoint reply");
                }
                timeline.confirmedReply = confirmed;
            }
            int pendingSize = in.readUnsignedShort();
            // The queue cannot be longer than the running count that produced it.
            if (pendingSize > MAX_PENDING || timeline.seen < pendingSize) {
                throw new IOException("Invalid QQ checkpoint queue");
            }
            for (int index = 0; index < pendingSize; index++) {
                timeline.pending.addLast(readCheckpointText(in));
            }
            // Trailing bytes reject the whole checkpoint.
            if (in.read() != -1) {
                throw new IOException("Extra data in QQ checkpoint");
            }
            return timeline;
        }
    }

    private static String readCheckpointText(DataInputStream in)
            throws IOException {
        String text = in.readUTF();
        if (text.isEmpty() || text.length() > MAX_BUBBLE_LENGTH) {
            throw new IOException("Invalid QQ checkpoint text");
        }
        return text;
    }

    void resume(int pageWindow, List<Bubble> page) throws Uncertain {
        // A send that may or may not have gone out must be confirmed by hand, never replayed.
        if (interruptedSend || awaitingEcho()) {
            throw new Uncertain("中断前有一次发送结果待核对，"
                    + "请在原私聊确认");
        }
        verifyResumeOverlap(page);
        // Scroll marks from before the restore must not make the first observe reject an unchanged
        // frame.
        scrollEnd = -1;
        visibleEndMoved = false;
        // Queues any incoming texts that arrived after the checkpoint; window is set only after
        // this succeeds, so a throw leaves the old window.
        observe(page);
        this.window = pageWindow;
    }

    /**
     * True when the page equals the last observed one, nothing scrolled, no
     * send awaits confirmation and the resume overlap holds. Changes no state.
     */
    boolean canResumeUnchanged(List<Bubble> page) {
        // After restore previous is null, so this is false until a frame has been observed.
        if (visibleEndMoved || !page.equals(previous)
                || interruptedSend || awaitingEcho()) {
            return false;
        }
        try {
            verifyResumeOverlap(page);
            return true;
        } catch (Uncertain blocked) {
            return false;
        }
    }

    /**
     * Read-only proof for resume: the overlap with history must contain at
     * least two different classified bubbles.
     */
    private void verifyResumeOverlap(List<Bubble> page) throws Uncertain {
        requireFrame(page);
        // uniqueOffset may throw on its own, for ties or for no overlap.
        int offset = uniqueOffset(page);
        boolean classifiedOverlap = false;
        Bubble firstClassified = null;
        // Overlap spans history indices from max(0, offset) up to min(history size, page size +
        // offset); with a history of 5, a page of 4 and offset 3, that is history 3 and 4 against
        // page 0 and 1.
        for (int index = Math.max(0, offset);
             index < Math.min(history.size(), page.size() + offset);
             index++) {
            Bubble bubble = page.get(index - offset);
            if (bubble.unclassified) {
                continue;
            }
            // [out A, out A] is not enough proof, but [in A, out A] is, because equality includes
            // direction.
            if (firstClassified == null) {
                firstClassified = bubble;
            } else if (!firstClassified.equals(bubble)) {
                classifiedOverlap = true;
                break;
            }
        }
        if (!classifiedOverlap) {
            throw new Uncertain("原私聊可核对的聊天记录不足，暂未恢复回复");
        }
    }

    /** True when the text is the clicked reply or a known outgoing bubble. */
    boolean isOwnReply(String text) {
        return text.equals(clickedReply) || history.contains(new Bubble(false, text));
    }

    void sent(String reply) {
        sent(reply, 1);
    }

    void sent(String reply, int incomingCount) {
        // The reply answers incomingCount texts from the front of the queue, so it needs one to
        // the current queue length and no earlier unacknowledged tap.
        if (clickedReply != null || incomingCount < 1
                || incomingCount > pending.size()) {
            throw new IllegalStateException();
        }
        clickedReply = reply;
        clickedCount = incomingCount;
    }

    void sentOutreach(String reply) {
        if (clickedReply != null) {
            throw new IllegalStateException();
        }
        clickedReply = reply;
        clickedCount = 0;
    }

    String acknowledge() {
        // Only for a reply recorded by sent; after sentOutreach the group is empty and get(0)
        // throws.
        return acknowledgeGroup().get(0);
    }

    List<String> acknowledgeGroup() {
        if (clickedReply == null) {
            throw new IllegalStateException();
        }
        // The echoed reply becomes the new anchor.
        confirmedReply = new Bubble(false, clickedReply);
        clickedReply = null;
        ArrayList<String> group = new ArrayList<String>(clickedCount);
        // sent checked the queue length, and nothing else removes texts before this, so
        // removeFirst does not run out.
        for (int index = 0; index < clickedCount; index++) {
            group.add(pending.removeFirst());
        }
        clickedCount = 0;
        return group;
    }

    private boolean showsConfirmedReply(List<Bubble> page) {
        // While the anchor has the same text as a fresh tap, its echo would duplicate it, so it
        // cannot anchor.
        if (confirmedReply == null || confirmedReply.text.equals(clickedReply)) {
            return false;
        }
        int pageIndex = page.indexOf(confirmedReply);
        if (pageIndex < 0 || pageIndex != page.lastIndexOf(confirmedReply)) {
            return false;
        }
        int historyIndex = history.indexOf(confirmedReply);
        return historyIndex >= 0
                && historyIndex == history.lastIndexOf(confirmedReply);
    }

    // ---- Recognition guards ---------------------------------------------

    private static void requireFrame(List<Bubble> page)
            throws Uncertain {
        // Also bounds the offsets that uniqueOffset tries.
        if (page.isEmpty() || page.size() > MAX_HISTORY) {
            throw new Uncertain("无法核对当前屏幕的消息顺序");
        }
    }

    /** True only when the tapped bubble appeared after observation. */
    boolean observe(List<Bubble> page) throws Uncertain {
        return observe(page, false);
    }

    /**
     * Patient mode returns false instead of failing for a frame that lags the
     * history by at most three bubbles, or for a scrolled unchanged frame that
     * shows a bubble known exactly once; no history or queue change is made.
     */
    boolean observe(List<Bubble> page, boolean patient) throws Uncertain {
        requireFrame(page);
        // The scroll flag is consumed even when this call throws.
        boolean moved = visibleEndMoved;
        visibleEndMoved = false;
        if (page.equals(previous)) {
            // A scrolled but identical frame may hide new bubbles that equal the old ones, so it
            // is accepted only with a unique anchor.
            if (moved && !showsConfirmedReply(page)
                    && (!patient || !hasUniqueVisibleBubble(page))) {
                throw new Uncertain("聊天记录已滚动，"
                        + "无法唯一判断相同气泡是否为新来信");
            }
            return false;
        }
        // Page index i lines up with history index i + offset.
        int offset = uniqueOffset(page);
        // Example: with 10 history bubbles and a 6-bubble page at offset 7, page 0..2 match
        // history 7..9 and newStart is 3.
        int newStart = history.size() - offset;
        // The page ends before history does; with 10 history bubbles and a 4-bubble page at offset
        // 3, the gap is 3, so patient mode returns false.
        if (newStart > page.size()) {
            if (patient && page.size() >= 2
                    && newStart - page.size() <= 3) {
                return false;
            }
            throw new Uncertain("已离开最近的聊天记录");
        }
        ArrayList<String> incoming = new ArrayList<String>();
        boolean clickedSeen = false;
        // New bubbles must be classified; the only outgoing one allowed is a single echo of the
        // tapped reply, and with no tap every outgoing bubble throws.
        for (int index = newStart; index < page.size(); index++) {
            Bubble bubble = page.get(index);
            if (bubble.unclassified) {
                throw new Uncertain("有一条新气泡无法核对类型或发送方");
            }
            if (bubble.incoming) {
                incoming.add(bubble.text);
            } else if (!clickedSeen && bubble.text.equals(clickedReply)) {
                clickedSeen = true;
            } else {
                throw new Uncertain("发现其他发出的消息，请重新核对会话");
            }
        }
        // State changes only after the whole tail passed, so a throw in the loop leaves queue and
        // history as they were.
        pending.addAll(incoming);
        seen += incoming.size();
        history.addAll(page.subList(newStart, page.size()));
        if (history.size() > MAX_HISTORY) {
            history.subList(0, history.size() - MAX_HISTORY).clear();
        }
        previous = new ArrayList<Bubble>(page);
        return clickedSeen;
    }

    /** True when some classified visible bubble occurs exactly once in history. */
    private boolean hasUniqueVisibleBubble(List<Bubble> page) {
        for (Bubble bubble : page) {
            if (bubble.unclassified) {
                continue;
            }
            int index = history.indexOf(bubble);
            if (index >= 0 && index == history.lastIndexOf(bubble)) {
                return true;
            }
        }
        return false;
    }

    /** Conflict-free plausible position; ties are a safety stop. */
    private int uniqueOffset(List<Bubble> page) throws Uncertain {
        // Example: anchor at history 8 and page 2 gives offset 6, which must still agree with
        // every overlapping neighbour.
        if (showsConfirmedReply(page)) {
            int offset = history.indexOf(confirmedReply)
                    - page.indexOf(confirmedReply);
            if (!overlapMatches(page, offset)) {
                throw new Uncertain("原会话的已确认回信与相邻消息顺序不一致");
            }
            return offset;
        }
        Integer found = null;
        // Tries every offset with some overlap, from only the last page bubble matching history 0
        // up to only the first matching the last history bubble; a second match throws rather than
        // preferring either.
        for (int offset = 1 - page.size(); offset < history.size();
                offset++) {
            if (!overlapMatches(page, offset)) {
                continue;
            }
            if (found != null) {
                throw new Uncertain("重复消息导致会话顺序无法唯一核对");
            }
            found = offset;
        }
        if (found == null) {
            throw new Uncertain("新旧消息没有可核对的重叠，已停止");
        }
        return found;
    }

    /**
     * An offset with no overlapping pair gives no proof and is rejected.
     */
    private boolean overlapMatches(List<Bubble> page, int offset) {
        boolean hasProof = false;
        for (int index = Math.max(0, offset);
                index < Math.min(history.size(),
                        page.size() + offset); index++) {
            Bubble existing = history.get(index);
            Bubble current = page.get(index - offset);
            if (!aligns(existing, current)) {
                return false;
            }
            hasProof = true;
        }
        return hasProof;
    }

    private boolean aligns(Bubble existing, Bubble current) {
        if (existing.equals(current)) {
            return true;
        }
        // A known outgoing bubble still aligns with an unclassified bubble of
        // the same text; never the other way round.
        return !existing.incoming && !existing.unclassified
                && current.unclassified
                && existing.text.equals(current.text);
    }
}
