package net.evnotec.tback.view;

import android.content.Context;
import android.text.Layout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

/**
 * 可编辑的文本控件，可以获取指定行的信息偏移位置和长度等信息
 */
public class EditorView extends EditText {
    private List<LineInfo> lines;

    public EditorView(Context context) {
        super(context);
    }

    public EditorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EditorView(Context context, AttributeSet attrs, int style) {
        super(context, attrs, style);
    }

    /**
     * Returning false skips EditText's own touch handling, so taps neither move the cursor nor
     * open the keyboard, and the event goes back to the parent.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }

    /**
     * Must run after the view is laid out, because getLayout() is null before that. Call it again
     * after the text or width changes, since the list does not update on its own.
     */
    public void computeLines() {
        List<LineInfo> lines = new ArrayList<LineInfo>();

        int lineCount = getLineCount();

        Layout layout = getLayout();

        for (int i = 0; i < lineCount; i++) {
            LineInfo line = new LineInfo();
            line.lineNumber = i + 1;
            line.startOffset = layout.getLineStart(i);
            line.endOffset = layout.getLineEnd(i);
            line.length = line.endOffset - line.startOffset;
            lines.add(line);
        }

        // The old list is replaced only once the new one is complete.
        this.lines = lines;
    }

    /**
     * Get the line on the {@link #lines} specified by <code>line</code>
     * If <code>line</code> less than first line number, the first line info will return;
     * If <code>line</code> great than the last line number, the last line info will return.
     *
     * @param line Line number.
     * @return Line info.
     */
    public LineInfo getLineInfo(int line) {
        // lines must already have been filled by computeLines.
        int lineCount = lines.size();
        if (line < 1) {
            // Take the first line info
            return lines.get(0);
        } else if (line > lineCount) {
            // Take the last line info
            return lines.get(lineCount - 1);
        } else {
            return lines.get(line - 1);
        }
    }

    /**
     * Get the line where <code>offset</code> on {@link #lines}.
     * If <code>offset</code> == 0 or 1, the first line info will return;
     * If <code>offset</code> == text length, the last line info will return.
     *
     * @param offset Character offset
     * @return Line info
     */
    public LineInfo getLineInfoAt(int offset) {
        if (offset == 0 || offset == 1) {
            return getFirstLineInfo();
        } else if (offset == getText().length()) {
            return getLastLineInfo();
        }

        // The search starts at the middle line. A line matches when startOffset <= offset <
        // endOffset.
        return searchLine(offset, lines.size() / 2, lines.size());
    }

    /**
     * Use custom binary search to find the line <code>offset</code> specified on the {@link #lines}.
     *
     * @param offset Character offset
     * @param left   Start index
     * @param right  End index
     * @return Line info
     */
    private LineInfo searchLine(int offset, int left, int right) {
        LineInfo line = lines.get(left);
        if (line.startOffset > offset) {
            // Search for first half list of lines
            return searchLine(offset, left / 2, left);
        } else if (line.endOffset <= offset) {
            // Search for second half list of lines
            return searchLine(offset, (left + right) / 2, right);
        }
        return line;
    }

    private LineInfo getFirstLineInfo() {
        return lines.get(0);
    }

    private LineInfo getLastLineInfo() {
        return lines.get(lines.size() - 1);
    }

    public class LineInfo {
        /**
         * The line number(1 based.)
         */
        public int lineNumber;

        /**
         * The start offset of the line.
         */
        public int startOffset;

        /**
         * The end offset of the line.
         */
        public int endOffset;

        /**
         * The length of the line.
         */
        public int length;

        @Override
        public boolean equals(Object object) {
            if (object != null && object instanceof LineInfo) {
                LineInfo other = (LineInfo) object;
                return other.lineNumber == lineNumber &&
                        other.startOffset == startOffset &&
                                other.endOffset == endOffset ||
                        super.equals(object);
            }
            return false;
        }

    }

}
