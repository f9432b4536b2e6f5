/*
 * Shows the text passed in the "grabText" intent extra in an EditorView and lets the user move
 * through it by gesture while TalkBack's speech controller reads it aloud. Single-finger flings go
 * to handleSwipeDirection, which moves the shared cursor by one character, or by lines or
 * paragraphs according to the reading mode, and then speaks the character or line range reached. A
 * double tap anchors or ends a selection, a long press opens the read menu, and a multi-finger
 * vertical swipe cycles the reading mode. Menu buttons carry action constants as view ids, and all
 * of them land in onClick, which closes idle dialogs afterwards.
 */
package net.evnotec.tback.activity.Editor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.talkback.CharacterNames;
import com.android.talkback.SpeechController;
import com.android.talkback.FeedbackController;
import com.android.talkback.feedback.CharacterDescriber;
import com.android.tback.R;
import com.google.android.marvin.talkback.TalkBackService;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.ShareContent;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.evnotec.tback.Agency;
import net.evnotec.tback.user.util.StringUtil;
import net.evnotec.tback.util.FullScreenTextReader;
import net.evnotec.tback.util.VipManager;
import net.evnotec.tback.view.EditorView;

/**
 * Reading state lives in fields shared by the gesture handlers and menus: the text, the cursor,
 * the selection anchor and the reading mode. The cursor sits just after the last character spoken,
 * so speakCharacter(cursor - 1) names the character before it.
 */
public class FullScreenTextActivity extends Activity implements View.OnClickListener {
    /**
     * Directions passed to switchReadingMode by TouchTracker after a multi-finger vertical swipe.
     */
    private static final int SWIPE_UP = 0x00000010;
    private static final int SWIPE_DOWN = 0x00000020;
    /** The user is reading line by line */
    private static final int MODE_LINE = 0x00000060;
    /** The user is reading paragraph by paragraph */
    private static final int MODE_SENTENCE = 0x00000061;
    /** The user is reading by 10 lines */
    private static final int MODE_10_LINES = 0x00000062;
    /** The user is reading 20 lines */
    private static final int MODE_20_LINES = MODE_10_LINES + 1;
    /**
     * replaceAll with this pattern deletes every space, tab and line break, so "a b\nc" becomes
     * "abc". The \s* branch also matches empty strings, which are replaced with nothing.
     */
    private static final String WHITESPACE_PATTERN = "\\s*|\\t|\\r|\\n| +";
    /**
     * Set true in onResume and false in onPause, and speakText also sets it according to the SDK
     * level. Being public and static, it is shared by every instance.
     */
    public static boolean isActive = false;
    private static final String TAG = "FullScreenTextActivity";

    /**
     * Action ids numbered upward from 1001. showButtonMenu sets them as button view ids, and
     * onClick switches on them.
     */
    private static final int COPY_SELECTION = 1001;
    private static final int APPEND_TO_CLIPBOARD = COPY_SELECTION + 1;
    private static final int SHARE_MENU = APPEND_TO_CLIPBOARD + 1;
    private static final int CLEAR_SELECTION = SHARE_MENU + 1;
    private static final int READ_ALL = CLEAR_SELECTION + 1;
    private static final int GO_TO_FIRST_LINE = READ_ALL + 1;
    private static final int GO_TO_END = GO_TO_FIRST_LINE + 1;
    private static final int READ_LINE_INFO = GO_TO_END + 1;
    private static final int COPY_ALL = READ_LINE_INFO + 1;
    private static final int NEXT_LINE = COPY_ALL + 1;
    private static final int PREVIOUS_LINE = NEXT_LINE + 1;
    private static final int URL_MENU = PREVIOUS_LINE + 1;
    private static final int PHONE_MENU = URL_MENU + 1;
    private static final int CLOSE = PHONE_MENU + 1;
    /**
     * A button with this id matches no case in onClick, so pressing it only closes idle dialogs.
     */
    private static final int NONE = -1;
    /**
     * Share platform ids, offered in the share menu and mapped to SHARE_MEDIA values in onClick.
     */
    private static final int SHARE_WEIXIN = CLOSE + 1;
    private static final int SHARE_QZONE = SHARE_WEIXIN + 1;
    private static final int SHARE_SINA = SHARE_QZONE + 1;
    // Link Url regex
    private static final String URL_PATTERN = "(([a-zA-z]+://)|(www+\\.))[^\u4E00-\u9FA5\\s]*?\\.(com|net|cn|me|tw|fr|org)[^\u4E00-\u9FA5\\s]*";
    /**
     * These select what showListMenu does with a tapped item: open the dialer with a tel: URI, or
     * view the link.
     */
    private static final int DIAL_ACTION = 100;
    private static final int VIEW_ACTION = DIAL_ACTION + 1;
    /**
     * Directions for handleSwipeDirection, chosen in GestureListener.onFling from the fling's
     * larger axis.
     */
    private static final int MOVE_PREVIOUS_CHAR = 0x00000001;
    private static final int MOVE_NEXT_CHAR = 0x00000002;
    private static final int MOVE_UP = 0x00000004;
    private static final int MOVE_DOWN = 0x00000008;

    /**
     * Taken from the running TalkBackService in initServices. They stay null when no instance
     * exists, and in that case the activity finishes.
     */
    private TalkBackService talkBackService;
    private FeedbackController feedbackController;
    private VipManager speechHelper;
    /**
     * The text being read, replaced from the intent extra on each resume. Cursor and selection
     * offsets index into it.
     */
    private StringBuffer text;
    private GestureDetector gestureDetector;
    private TouchTracker touchTracker;
    /**
     * Selection anchor and end, held as cursor positions. getSelectedText widens the lower one by
     * one character to the left.
     */
    private int selectionStart, selectionEnd;
    /**
     * While either flag is set, dismissIdleDialogs keeps the matching dialog open and holds off
     * resumeSpeech.
     */
    private boolean shareDialogActive, linkDialogActive;
    private CharacterDescriber characterDescriber;
    private EditorView editorView;
    /**
     * A copy of the text that carries highlightSpan. refreshSelection and highlightRange put it
     * into the editor, so highlighting replaces the view's text.
     */
    private SpannableStringBuilder highlightedText;
    private BackgroundColorSpan highlightSpan;
    /**
     * menuDialog holds the latest button menu and linkDialog the latest link or phone list. Each
     * is set to null when it is dismissed.
     */
    private AlertDialog menuDialog, linkDialog;
    private SpeechController speechOutput;

    private Agency evnotecConfig;
    /**
     * Spoken names for each reading mode, keyed by the MODE_ constants and filled in initServices.
     */
    private final SparseArray<String> modeNames = new SparseArray<>();
    /** The current reading mode */
    private int readingMode = MODE_LINE;
    /** The position of cursor */
    private int cursor = 0;
    /**
     * True from the first double tap until an action ends the selection. While it is set, each
     * move widens the highlight.
     */
    private boolean selecting = false;
    /** All lines */
    private List<String> lines = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        // requestFeature has to come before setContentView, or the window throws.
        window.requestFeature(Window.FEATURE_NO_TITLE);
        // Keeps the soft keyboard hidden while the editor has focus, so the editor is driven by
        // gestures.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(R.layout.a6);
        initServices();
        initEditor();
    }

    private void initServices() {
        talkBackService = TalkBackService.getInstance();
        // With no running TalkBack instance nothing can be spoken, so the activity closes and the
        // remaining fields stay null.
        if (talkBackService == null) {
            finish();
            return;
        }
        feedbackController = talkBackService.getFeedbackController();
        speechOutput = talkBackService.getSpeechController();
        speechHelper = VipManager.getInstance(talkBackService);
        // Gives speakCharacter the spoken description of a single character.
        characterDescriber = new CharacterDescriber(talkBackService, talkBackService.getSpeechController());
        // GestureListener gets single-finger gestures and TouchTracker gets multi-finger ones, as
        // routed in onTouchEvent.
        gestureDetector = new GestureDetector(getApplicationContext(), new GestureListener());
        touchTracker = new TouchTracker();
        evnotecConfig = Agency.getInstance();
        // switchReadingMode speaks one of these names each time the mode changes.
        modeNames.put(MODE_LINE, getString(R.string.wu));
        modeNames.put(MODE_SENTENCE, getString(R.string.wv));
        modeNames.put(MODE_10_LINES, getString(R.string.ww));
        modeNames.put(MODE_20_LINES, getString(R.string.wx));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The extra is read on every resume, so returning to the activity reloads the text while
        // the cursor and reading mode keep their values.
        String grabText = getIntent().getStringExtra("grabText");
        // A missing or empty extra leaves nothing to read, so the activity closes.
        if (TextUtils.isEmpty(grabText)) {
            finish();
        } else {
            text = new StringBuffer(grabText);
            // Splits on the platform line separator, the same separator that marks paragraph ends
            // in the paragraph reading mode.
            lines = Arrays.asList(grabText.split(System.getProperty("line.separator")));
            editorView.setText(text);
            // Rebuilt from the new text so that highlight offsets match it.
            highlightedText = new SpannableStringBuilder(grabText);
            highlightSpan = new BackgroundColorSpan(Color.GREEN);
            // Menus call pauseSpeech and dismissIdleDialogs calls resumeSpeech, so this starts the
            // activity in the same state as having no dialog open.
            resumeSpeech();
            setTitle(R.string.a0h);
            isActive = true;
        }
    }

    /**
     * pauseSpeech makes the matching calls in reverse order.
     */
    private void resumeSpeech() {
        evnotecConfig.setActive(false);
        speechHelper.onTalkBackPaused(false);
    }

    /**
     * Called from onPause and after each button menu is shown.
     */
    private void pauseSpeech() {
        speechHelper.onTalkBackResumed(false);
        evnotecConfig.setActive(true);
    }

    private void initEditor() {
        editorView = findViewById(R.id.dl);
        editorView.setCursorVisible(true);
        editorView.requestFocus();
        // cursor is still 0 here, so the caret starts at the beginning of the text.
        editorView.setSelection(cursor);
        // Line offsets depend on layout, so EditorView recomputes its lines after every global
        // layout pass. The line lookups used for navigation rely on this.
        editorView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                editorView.computeLines();
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Speech state is switched back on pause, and FullScreenTextReader is told the text is no
        // longer ready.
        pauseSpeech();
        FullScreenTextReader.setTextReady(false);
        isActive = false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes results of activities started for sharing on to the share SDK, so its callbacks
        // reach shareListener.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // While a multi-finger touch is in progress, every event is consumed here. The
        // GestureDetector never sees it, so a two-finger swipe is not also treated as a fling. It
        // saw the first finger come down, so it is told of a cancel then, dropping its long press.
        boolean tracked = touchTracker.handleTouchEvent(event);
        if (tracked || touchTracker.isTouching()) {
            if (event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) {
                gestureDetector.onTouchEvent(MotionEvent.obtain(event.getDownTime(),
                        event.getEventTime(), MotionEvent.ACTION_CANCEL, event.getX(), event.getY(), 0));
            }
            return true;
        }
        return gestureDetector.onTouchEvent(event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Lets the share SDK release what it holds for this activity.
        UMShareAPI.get(this).release();
    }

    /**
     * Edit menu, opened by the second double tap. Labels come from the resource array in the same
     * order as the ids.
     */
    private void showEditMenu() {
        showButtonMenu(getResources().getStringArray(R.array.h), new int[]
                {COPY_SELECTION, APPEND_TO_CLIPBOARD, SHARE_MENU, CLEAR_SELECTION}, getString(R.string.abh));
    }

    /**
     * Read menu, opened by a long press. The last id, NONE, gives a button that only closes the
     * menu.
     */
    private void showReadMenu() {
        showButtonMenu(getResources().getStringArray(R.array.aj), new int[]
                {READ_ALL, GO_TO_FIRST_LINE, GO_TO_END, READ_LINE_INFO, COPY_ALL, URL_MENU,
                        PHONE_MENU, CLOSE, NONE}, getString(R.string.abi));
    }

    /**
     * Opened from the edit menu's share button. CLEAR_SELECTION here ends sharing without posting
     * anything.
     */
    private void showShareMenu() {
        showButtonMenu(getResources().getStringArray(R.array.ac), new int[]
                {SHARE_SINA, SHARE_QZONE, SHARE_WEIXIN, CLEAR_SELECTION}, getString(R.string.abj));
    }

    /**
     * The flag keeps the list open through the dismissIdleDialogs call that follows in onClick.
     */
    private void showPhoneMenu(String[] phoneNumbers) {
        linkDialogActive = true;
        showListMenu(phoneNumbers, DIAL_ACTION);
    }

    private void showLinkMenu(String[] links) {
        linkDialogActive = true;
        showListMenu(links, VIEW_ACTION);
    }

    /**
     * Builds and shows a button click menu.
     *
     * @param labels The labels for the buttons
     * @param ids  The ids associated with each button.
     * @param title The title to show at the top of the dialog.
     */
    private void showButtonMenu(String[] labels, int[] ids, String title) {
        // Not cancelable, so within this code the dialog closes only through dismissIdleDialogs
        // after a button press or a share callback.
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setCancelable(false);
        TextView titleView = new TextView(this);
        titleView.setPadding(30, 10, 0, 0);
        titleView.setText(title);
        titleView.setTextColor(Color.WHITE);
        titleView.setTextSize(20);
        titleView.setBackgroundColor(Color.BLACK);
        dialogBuilder.setCustomTitle(titleView);
        int length = labels.length;
        // The buttons sit in a ScrollView so a long menu stays reachable.
        ScrollView scrollView = new ScrollView(this);
        LinearLayout buttonLayout = new LinearLayout(this);
        scrollView.addView(buttonLayout);
        buttonLayout.setOrientation(LinearLayout.VERTICAL);
        buttonLayout.setBackgroundColor(Color.BLACK);
        buttonLayout.setGravity(Gravity.RIGHT);
        LinearLayout.LayoutParams lastButtonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Labels and ids are paired by index, so labels must not outnumber ids.
        for (int i = 0; i < length; i++) {
            Button button = new Button(this);
            button.setText(labels[i]);
            button.setTextColor(Color.WHITE);
            button.setTextSize(16);
            // Every button reports to onClick, which tells them apart by the id set next.
            button.setOnClickListener(this);
            button.setId(ids[i]);
            // Only the last button gets wrap-content size and right gravity, which sets it apart
            // from the others.
            if (i == length - 1) {
                button.setLayoutParams(lastButtonParams);
                button.setGravity(Gravity.RIGHT);
            }
            button.setBackground(null);
            buttonLayout.addView(button);
        }
        dialogBuilder.setView(scrollView);
        menuDialog = dialogBuilder.create();
        menuDialog.show();
        // Speech state is switched while a menu is up, and dismissIdleDialogs switches it back.
        pauseSpeech();
    }

    private void showListMenu(final String[] items, final int action) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setCancelable(false);
        // The last item is always the closing label appended by showLinks or showPhoneNumbers.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(
                getApplicationContext(), R.layout.b2,
                R.id.gy, items);
        ListView listView = new ListView(this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String item = items[position];
                // The closing label ends the list without any action. Clearing the flag first lets
                // dismissIdleDialogs close the list and resume speech.
                if (item.equals(getString(R.string.vo))) {
                    linkDialogActive = false;
                    dismissIdleDialogs();
                    return;
                }
                if (action == DIAL_ACTION) {
                    // ACTION_DIAL fills in the dialer without placing the call.
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse("tel:" + item));
                    startActivity(intent);
                    linkDialogActive = false;
                    dismissIdleDialogs();
                    return;
                }
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                // A link found by its www prefix has no scheme, and a browser opens it as http.
                intent.setData(Uri.parse(item.contains("://") ? item : "http://" + item));
                startActivity(intent);
                linkDialogActive = false;
                dismissIdleDialogs();
            }
        });
        dialogBuilder.setView(listView);
        linkDialog = dialogBuilder.create();
        // Unlike showButtonMenu, this leaves speech state as it is. The read menu that led here
        // already switched it, and its dismissal does not resume speech while linkDialogActive is
        // set.
        linkDialog.show();
    }

    @Override
    public void onClick(View view) {
        // Each case runs first, then the shared dismissIdleDialogs call at the end closes every
        // dialog that is no longer flagged active.
        switch (view.getId()) {
            case COPY_SELECTION:
                // getSelectedText also ends the selection and clears its highlight.
                copyToClipboard(getSelectedText());
                break;
            case APPEND_TO_CLIPBOARD:
                appendToClipboard();
                break;
            case SHARE_MENU:
                // Closes the edit menu before the flag is set. Once the flag is set, the final
                // dismissIdleDialogs leaves the share menu open.
                dismissIdleDialogs();
                shareDialogActive = true;
                showShareMenu();
                break;
            case CLEAR_SELECTION:
                // Drops the selection without copying anything and removes its highlight.
                selecting = false;
                shareDialogActive = false;
                selectionStart = 0;
                selectionEnd = 0;
                refreshSelection();
                break;
            case READ_ALL:
                // Passes flush false, so the whole text is queued with speakText's
                // non-interrupting queue mode.
                speakText(text.toString(), false);
                break;
            case GO_TO_FIRST_LINE:
                // Position 1 puts the cursor after the first character, which speakCharacter(0)
                // then names.
                cursor = 1;
                editorView.setSelection(cursor);
                speakCharacter(cursor - 1);
                break;
            case GO_TO_END:
                // Moves the cursor after the last character and speaks that character.
                cursor = text.length();
                editorView.setSelection(cursor);
                speakCharacter(cursor - 1);
                break;
            case READ_LINE_INFO:
                // Whitespace is stripped before counting, so "a b\nc" reports 3 characters. The
                // line count comes from editorView, not from the lines list.
                String compactText = text.toString().replaceAll(WHITESPACE_PATTERN, "");
                int charCount = compactText.length();
                speakText("共" + editorView.getLineCount() + "行，" + charCount + "个字符", false);
                break;
            case COPY_ALL:
                copyToClipboard(text.toString());
                break;
            case NEXT_LINE:
                EditorView.LineInfo lineInfo = editorView.getLineInfoAt(cursor);
                int lineNumber = lineInfo.lineNumber;
                lineNumber += 10;
                int size = editorView.getLineCount();
                lineNumber = lineNumber <= size ? lineNumber : size;
                EditorView.LineInfo targetLineInfo = editorView.getLineInfo(lineNumber);
                moveCursorForwardTo(lineInfo, targetLineInfo);
                break;
            case PREVIOUS_LINE:
                lineInfo = editorView.getLineInfoAt(cursor);
                lineNumber = lineInfo.lineNumber;
                lineNumber -= 10;
                lineNumber = lineNumber <= 0 ? 1 : lineNumber;
                targetLineInfo = editorView.getLineInfo(lineNumber);
                moveCursorBackTo(lineInfo, targetLineInfo);
                break;
            case URL_MENU:
                // Each opens a list dialog when something is found, or speaks a notice when
                // nothing is.
                showLinks();
                break;
            case PHONE_MENU:
                showPhoneNumbers();
                break;
            case CLOSE:
                // finish leads to onPause, which switches speech state back.
                finish();
                break;
            case SHARE_WEIXIN:
                shareTo(SHARE_MEDIA.WEIXIN);
                break;
            case SHARE_QZONE:
                shareTo(SHARE_MEDIA.QZONE);
                break;
            case SHARE_SINA:
                shareTo(SHARE_MEDIA.SINA);
                break;
        }
        dismissIdleDialogs();
    }

    /**
     * Handles a swipe
     *
     * @param direction one of {@link #MOVE_PREVIOUS_CHAR}, {@link #MOVE_NEXT_CHAR}, {@link #MOVE_UP}, or
     * {@link #MOVE_DOWN}.
     * @return the success of the handling.
     */
    private boolean handleSwipeDirection(int direction) {
        // Direction 0, from a fling of 20 pixels or less on its main axis, matches no case and
        // still reports success.
        boolean success = true;
        switch (direction) {
            case MOVE_PREVIOUS_CHAR:
                // The cursor stays at 1 or more because speakCharacter(cursor - 1) reads the
                // character before it. For example, cursor 3 becomes 2 and text[1] is spoken.
                if (cursor > 1) {
                    --cursor;
                    speakCharacter(cursor - 1);
                } else {
                    success = false;
                }
                break;
            case MOVE_NEXT_CHAR:
                // Speaks the character at the cursor, then steps past it. With "abc", cursor 0
                // speaks a and becomes 1. At cursor 3 nothing is left, so the move fails.
                if (cursor < text.length()) {
                    speakCharacter(cursor);
                    ++cursor;
                    editorView.setSelection(cursor);
                } else {
                    success = false;
                }
                break;
            case MOVE_DOWN: {
                EditorView.LineInfo lineInfo = editorView.getLineInfoAt(cursor);
                int lineNumber = lineInfo.lineNumber;
                if (lineNumber < editorView.getLineCount()) {
                    moveForwardByMode(lineInfo, lineNumber);
                } else {
                    success = false;
                }
                break;
            }
            case MOVE_UP: {
                EditorView.LineInfo lineInfo = editorView.getLineInfoAt(cursor);
                int lineNumber = lineInfo.lineNumber;
                if (lineNumber > 1) {
                    moveBackwardByMode(lineInfo, lineNumber);
                } else {
                    success = false;
                }
                break;
            }
        }
        return success;
    }

    /**
     * Moves forward by the current reading mode, which is switched with a multi-finger vertical swipe.
     *
     * @param currentLineInfo Info for current line
     * @param lineNumber Number of current line
     */
    private void moveForwardByMode(EditorView.LineInfo currentLineInfo, int lineNumber) {
        EditorView.LineInfo lineInfo;
        switch (readingMode) {
            // Line by line mode
            case MODE_LINE:
                // The caller already checked that a next line exists.
                lineInfo = editorView.getLineInfo(lineNumber + 1);
                moveCursorForwardTo(currentLineInfo, lineInfo);
                break;
            // Paragraph by paragraph mode
            case MODE_SENTENCE:
                // A line whose text contains the line separator counts as the end of a paragraph.
                lineNumber++;
                lineInfo = editorView.getLineInfo(lineNumber);
                String currentLineText = text.substring(currentLineInfo.startOffset, currentLineInfo.endOffset);
                // The current line already ends its paragraph, so the next paragraph starts on the
                // next line and is spoken through to its end.
                if (currentLineText.contains(System.getProperty("line.separator"))) {
                    moveCursorForwardToSpeakOption(currentLineInfo, lineInfo, false);
                } else {
                    int linesCount = editorView.getLineCount();
                    String lineText = text.substring(lineInfo.startOffset, lineInfo.endOffset);
                    // Scans ahead for the end of the current paragraph and stops at the last line.
                    while (!lineText.contains(System.getProperty("line.separator")) && lineNumber < linesCount) {
                        lineNumber++;
                        lineInfo = editorView.getLineInfo(lineNumber);
                        lineText = text.substring(lineInfo.startOffset, lineInfo.endOffset);
                    }
                    moveCursorForwardToSpeakOption(currentLineInfo, lineNumber < linesCount ? editorView.getLineInfo(lineNumber + 1) : lineInfo, false);
                }
                break;
            // Read 10/20 lines one time
            case MODE_10_LINES:
            case MODE_20_LINES:
                lineNumber += readingMode == MODE_10_LINES ? 10 : 20;
                int size = editorView.getLineCount();
                lineNumber = lineNumber <= size ? lineNumber : size;
                lineInfo = editorView.getLineInfo(lineNumber);
                moveCursorForwardTo(currentLineInfo, lineInfo);
                break;
        }
    }

    /**
     * Moves backward by the current reading mode, which is switched with a multi-finger vertical swipe.
     *
     * @param currentLineInfo Info for the current line
     * @param lineNumber Number of the current line
     */
    private void moveBackwardByMode(EditorView.LineInfo currentLineInfo, int lineNumber) {
        EditorView.LineInfo lineInfo;
        switch (readingMode) {
            // Line by Line mode
            case MODE_LINE:
                lineInfo = editorView.getLineInfo(lineNumber - 1);
                moveCursorBackTo(currentLineInfo, lineInfo);
                break;
            // Paragraph by Paragraph mode
            case MODE_SENTENCE:
                lineInfo = findParagraphEndBackFrom(lineNumber - 1);
                moveCursorBackToSpeakOption(currentLineInfo, lineInfo, false);
                break;
            // Read 10/20 lines one time
            case MODE_10_LINES:
            case MODE_20_LINES:
                lineNumber -= readingMode == MODE_10_LINES ? 10 : 20;
                lineNumber = lineNumber <= 0 ? 1 : lineNumber;
                lineInfo = editorView.getLineInfo(lineNumber);
                moveCursorBackTo(currentLineInfo, lineInfo);
                break;
        }
    }

    @NonNull
    private EditorView.LineInfo findParagraphEndBackFrom(int lineNumber) {
        EditorView.LineInfo lineInfo;
        lineInfo = editorView.getLineInfo(lineNumber);
        String lineText = text.substring(lineInfo.startOffset, lineInfo.endOffset);
        while (!lineText.contains(System.getProperty("line.separator")) && lineNumber > 1) {
            lineNumber--;
            lineInfo = editorView.getLineInfo(lineNumber);
            lineText = text.substring(lineInfo.startOffset, lineInfo.endOffset);
        }
        return lineInfo;
    }

    /**
     * Starts a selection at the cursor, or opens the edit menu if a selection is already in progress.
     *
     * @return always true.
     */
    private boolean toggleSelection() {
        // The first double tap anchors the selection at the cursor and highlights the character
        // before it, the last one spoken. At cursor 0 the highlight is empty.
        if (!selecting) {
            selectionStart = cursor;
            selecting = true;
            speakResource(R.string.aau);
            highlightRange(selectionStart == 0 ? 0 : (selectionStart - 1), selectionStart);
        } else {
            // The selection stays active while the edit menu is up, and the action chosen there
            // ends it.
            speakResource(R.string.wl);
            showEditMenu();
        }
        return true;
    }

    private void showReadMenuIfClosed() {
        // Keeps a long press from stacking a second menu on one that is still showing.
        if (menuDialog == null || !menuDialog.isShowing()) {
            showReadMenu();
        }
    }

    /** Shares the selected text to the given platform. */
    private void shareTo(SHARE_MEDIA shareMedia) {
        ShareContent shareContent = new ShareContent();
        // getSelectedText ends the selection. The shared text is empty when the anchor equals the
        // cursor.
        shareContent.mText = getSelectedText();
        new ShareAction(this).setShareContent(shareContent)
                .setPlatform(shareMedia)
                .setCallback(shareListener)
                .share();
        // Clearing the flag lets onClick's closing dismissIdleDialogs drop the share menu and
        // resume speech.
        shareDialogActive = false;
    }

    private void showPhoneNumbers() {
        // Whitespace is removed first, so digits split by spaces or line breaks are searched as
        // one run.
        String compactText = text.toString().replaceAll(WHITESPACE_PATTERN, "");
        // extractPhoneNumbers gives null when it finds no number.
        String found = StringUtil.extractPhoneNumbers(compactText);
        StringBuilder phones = new StringBuilder(found == null ? "" : found);
        // The closing label is always the last entry, so the list has a way out.
        phones.append(getString(R.string.vo));
        String[] phoneNumbers = phones.toString().split(",");
        // When only the closing label is left, no number was found, so a notice is spoken instead
        // of showing a list.
        if (phoneNumbers.length == 1) {
            speakResource(R.string.a1q);
        } else {
            showPhoneMenu(phoneNumbers);
        }
    }

    private void showLinks() {
        String content = text.toString();

        Pattern urlPattern = Pattern.compile(URL_PATTERN);
        Matcher matcher = urlPattern.matcher(content);
        StringBuffer linksBuffer = new StringBuffer();
        while (matcher.find()) {
            String link = matcher.group(0);
            linksBuffer.append(link + ",");
        }
        String[] links = linksBuffer.append(getString(R.string.vo)).toString().split(",");
        // A length of 1 means only the label is present, so no link was found.
        if (links.length == 1) {
            speakResource(R.string.a1r);
        } else {
            showLinkMenu(links);
        }
    }

    private String getSelectedText() {
        // Ends selection mode and removes the highlight before reading the range.
        selecting = false;
        refreshSelection();
        selectionEnd = cursor;
        String selectedText = "";
        if (selectionStart != selectionEnd) {
            // The lower end moves one to the left because positions are cursor values, one past
            // the character spoken. Example: anchor 3 and cursor 7 give text[2, 7), and anchor 7
            // with cursor 3 gives the same range.
            int start = selectionStart < selectionEnd ? selectionStart : selectionEnd;
            start = start == 0 ? 0 : (start - 1);
            int end = selectionStart > selectionEnd ? selectionStart : selectionEnd;
            // The anchor is reset only when something was selected.
            selectionStart = selectionEnd = 0;
            selectedText = text.substring(start, end);
        }
        return selectedText;
    }

    /**
     * Syncs selection removal to the activity's UI.
     */
    private void refreshSelection() {
        // Resetting the span-free text drops the highlight, and the caret goes back to the cursor.
        highlightedText.removeSpan(highlightSpan);
        editorView.setText(highlightedText);
        editorView.setSelection(cursor);
    }

    /**
     * Updates the selection on the user interface.
     *
     * @param start The start boundary of the selection
     * @param end   the end boundary of the selection
     */
    private void highlightRange(int start, int end) {
        // A single span object is reused, so only one range is highlighted at a time.
        highlightedText.removeSpan(highlightSpan);
        highlightedText.setSpan(highlightSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        editorView.setText(highlightedText);
        // The caret goes to the end of the highlight. speakCharacter and speakRange then move it
        // to the cursor.
        editorView.setSelection(end);
    }

    /**
     * Moves the cursor back to the correct offset
     *
     * @param currentLineInfo Information about the line the cursor is on
     * @param targetLineInfo Information about the target line
     */
    private void moveCursorBackTo(EditorView.LineInfo currentLineInfo, EditorView.LineInfo targetLineInfo) {
        moveCursorBackToSpeakOption(currentLineInfo, targetLineInfo, true);
    }

    /**
     * Moves the cursor back to the correct offset
     *
     * @param currentLineInfo Information about the line the cursor is on
     * @param targetLineInfo Information about the target line
     */
    private void moveCursorBackToSpeakOption(EditorView.LineInfo currentLineInfo, EditorView.LineInfo targetLineInfo,
                                             boolean speak) {
        // Nothing moves or is spoken when the target is the current line.
        if (!currentLineInfo.equals(targetLineInfo)) {
            // Keeps the column: the offset within the current line is carried over to the target
            // line, cut to that line's length. Example: cursor 25 on a line starting at 20 gives
            // offset 5, and a target starting at 40 with length 3 puts the cursor at 43.
            int offset = cursor - currentLineInfo.startOffset;
            offset = offset > targetLineInfo.length ? targetLineInfo.length : offset;
            cursor = offset + targetLineInfo.startOffset;
            // The lower bound of 1 keeps speakCharacter(cursor - 1) in range for a later character
            // move.
            cursor = cursor < 1 ? 1 : cursor;
            if (speak) {
                speakRange(targetLineInfo, null);
            } else {
                // In paragraph mode, speaks from the line after the previous paragraph's end
                // through the target line. With no earlier paragraph end (the target is line 1, or
                // the search stops at line 1 without one) the paragraph starts at line 1.
                EditorView.LineInfo previousParagraphEnd = findParagraphEndBackFrom(Math.max(targetLineInfo.lineNumber - 1, 1));
                boolean ended = targetLineInfo.lineNumber > 1 && text.substring(previousParagraphEnd.startOffset,
                        previousParagraphEnd.endOffset).contains(System.getProperty("line.separator"));
                EditorView.LineInfo paragraphStart = editorView.getLineInfo(ended ? previousParagraphEnd.lineNumber + 1 : 1);
                speakRange(paragraphStart, targetLineInfo);
            }
        }
    }

    /**
     * Moves the cursor forward to the correct offset
     *
     * @param currentLineInfo Info about the current line
     * @param targetLineInfo The target line
     */
    private void moveCursorForwardTo(EditorView.LineInfo currentLineInfo, EditorView.LineInfo targetLineInfo) {
        moveCursorForwardToSpeakOption(currentLineInfo, targetLineInfo, true);
    }

    /**
     * Moves the cursor forward to the correct offset
     *
     * @param currentLineInfo Info about the current line
     * @param targetLineInfo The target line
     */
    private void moveCursorForwardToSpeakOption(EditorView.LineInfo currentLineInfo,
                                                EditorView.LineInfo targetLineInfo, boolean speak) {
        // Same column rule as the backward move, but the cursor is capped at the text length
        // instead of raised to 1.
        if (!currentLineInfo.equals(targetLineInfo)) {
            int offset = cursor - currentLineInfo.startOffset;
            offset = offset > targetLineInfo.length ? targetLineInfo.length : offset;
            cursor = offset + targetLineInfo.startOffset;
            cursor = cursor > text.length() ? text.length() : cursor;
            if (speak) {
                speakRange(targetLineInfo, null);
            } else {
                // In paragraph mode, speech runs from the target line to the end of its paragraph
                // or to the last line.
                EditorView.LineInfo paragraphEnd = findParagraphEndFrom(
                        targetLineInfo, targetLineInfo.lineNumber);
                speakRange(targetLineInfo, paragraphEnd);
            }
        }
    }

    /**
     * Walks forward from lineInfo to the first line containing the line separator, or stops at the
     * last line. lineNumber must be lineInfo's own number.
     */
    @NonNull
    private EditorView.LineInfo findParagraphEndFrom(EditorView.LineInfo lineInfo, int lineNumber) {
        String lineText = text.substring(lineInfo.startOffset, lineInfo.endOffset);
        int linesCount = editorView.getLineCount();
        while (!lineText.contains(System.getProperty("line.separator")) && lineNumber < linesCount) {
            lineNumber++;
            lineInfo = editorView.getLineInfo(lineNumber);
            lineText = text.substring(lineInfo.startOffset, lineInfo.endOffset);
        }
        return lineInfo;
    }

    /**
     * Replaces the clip with plain text under an empty label and confirms by speech.
     */
    private void copyToClipboard(String text) {
        ClipboardManager manager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        manager.setPrimaryClip(ClipData.newPlainText("", text));
        speakResource(R.string.vx);
    }

    private void appendToClipboard() {
        ClipboardManager manager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        ClipData clipData = manager.getPrimaryClip();
        // With no clip yet, this is a plain copy of the selection.
        if (clipData == null) {
            copyToClipboard(getSelectedText());
        } else {
            // Only the first item of the existing clip is kept, with the selection added after it.
            // An item without text (a URI or an intent) adds nothing before the selection.
            CharSequence clipText = clipData.getItemAt(0).getText();
            String compositeText = (clipText == null ? "" : clipText) + getSelectedText();
            manager.setPrimaryClip(ClipData.newPlainText("", compositeText));
            speakResource(R.string.vx);
        }
    }

    /**
     * Closes each dialog whose flag is clear and forgets it. Speech resumes only when neither flag
     * is set, so a share or link dialog that is still showing keeps speech paused.
     */
    private void dismissIdleDialogs() {
        if (menuDialog != null && !shareDialogActive) {
            menuDialog.dismiss();
            menuDialog = null;
        }
        if (linkDialog != null && !linkDialogActive) {
            linkDialog.dismiss();
            linkDialog = null;
        }
        if (!shareDialogActive && !linkDialogActive) {
            resumeSpeech();
        }
    }

    private void speak(String text) {
        // Interrupts whatever is being spoken, so each move cuts off the speech of the one before.
        speechOutput.speak(text, SpeechController.QUEUE_MODE_INTERRUPT, 2, null);
    }

    private void speakText(String text, boolean flush) {
        // isActive is set false on KitKat and true otherwise before speaking. With flush false,
        // the literal queue mode 2 is passed instead of QUEUE_MODE_INTERRUPT.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
            isActive = false;
        } else {
            isActive = true;
        }
        if (!flush) {
            speechOutput.speak(text, 2, 2, null);
        } else {
            speechOutput.speak(text, SpeechController.QUEUE_MODE_INTERRUPT, 2, null);
        }
    }

    private void speakResource(int id) {
        speak(getString(id));
    }

    private void speakCharacter(int position) {
        if (selecting) {
            int afterPosition = position + 1;
            // Highlights from the anchor through the character just spoken, widened one to the
            // left. Example: anchor 5 at position 8 gives afterPosition 9 and highlight [4, 9).
            int start = selectionStart <= afterPosition ? selectionStart : position;
            start = start == 0 ? 0 : (start - 1);
            int end = selectionStart >= afterPosition ? selectionStart : afterPosition;
            highlightRange(start, end);
        }
        // position must lie within the text. Callers pass cursor - 1 with the cursor at 1 or more,
        // or the cursor itself when it is below the length.
        char currentCharacter = text.charAt(position);
        editorView.setSelection(cursor);
        // Speaks the character, a comma, then its description.
        String description = currentCharacter + "," + characterDescriber.describe("" + currentCharacter);
        // A describer result containing "null" is replaced by the name from CharacterNames.
        if (description.contains("null")) {
            description = CharacterNames.getName(this, currentCharacter);
        }
        speak(description);
    }

    private void speakRange(EditorView.LineInfo firstLineInfo, EditorView.LineInfo lastLineInfo) {
        if (selecting) {
            // While selecting, highlights from the anchor to the cursor, whichever comes first.
            int start = selectionStart <= cursor ? selectionStart : cursor;
            int end = selectionStart < cursor ? cursor : selectionStart;
            highlightRange(start, end);
        }
        editorView.setSelection(cursor);
        int start = firstLineInfo.startOffset;
        // With no second line given, only firstLineInfo is spoken.
        int end = lastLineInfo == null ? firstLineInfo.endOffset : lastLineInfo.endOffset;
        speak(text.substring(start, end));
    }

    private void playFeedbackSound(int id) {
        // Plays the given raw sound resource through TalkBack's feedback controller.
        feedbackController.playSound(id);
    }

    /** This class processes multi-finger vertical swiping */
    private class TouchTracker {
        // Disregard swipe gestures longer than this many milliseconds
        private static final long SWIPE_TIMEOUT_MS = 1000;
        /**
         * True from an extra finger going down until the last finger lifts. While it is set,
         * onTouchEvent keeps events from the gesture detector.
         */
        private boolean touching = false;
        /**
         * Position and time of the extra finger going down, compared on pointer up.
         */
        private int downX;
        private int downY;
        private long downTime;

        /**
         * Processes the given {@link MotionEvent} object
         *
         * @param event MotionEvent to be processed
         * @return true if the event was handled or a multi-finger touch is in progress
         */
        public boolean handleTouchEvent(MotionEvent event) {
            // Only extra fingers going down and up are measured. ACTION_UP ends the multi-finger
            // touch.
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_POINTER_DOWN:
                    // The id of pointer 0 is used as a pointer index, guarded by the pointer
                    // count.
                    int downPointerId = event.getPointerId(0);
                    if (downPointerId < event.getPointerCount()) {
                        downX = (int) event.getX(downPointerId);
                        downY = (int) event.getY(downPointerId);
                        downTime = event.getDownTime();
                        touching = true;
                        return true;
                    }
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                    int upPointerId = event.getPointerId(0);
                    if (upPointerId < event.getPointerCount()) {
                        int upX = (int) event.getX(upPointerId);
                        int upY = (int) event.getY(upPointerId);
                        boolean isVertical = isVerticalMove(downX, downY, upX, upY);
                        long duration = event.getEventTime() - downTime;
                        // Test criteria: short duration, more vertical than horizontal movement
                        if (isVertical && duration < SWIPE_TIMEOUT_MS) {
                            if (upY - downY > 20) {
                                switchReadingMode(SWIPE_DOWN);
                            } else if (downY - upY > 20) {
                                switchReadingMode(SWIPE_UP);
                            }
                        }
                        // The event is consumed whether or not the mode switched.
                        return true;
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    touching = false;
                    break;
            }
            // Other actions report whether a multi-finger touch is still in progress.
            return touching;
        }

        /**
         * Helper method that tests for vertical movement.
         *
         * @param downX X coordinate of pointer down event
         * @param downY Y coordinate of pointer down event
         * @param upX X coordinate of pointer up event
         * @param upY Y coordinate of pointer up event
         * @return true if movement was detected on the Y (vertical) axis more than the X (horizontal) axis.
         */
        private boolean isVerticalMove(int downX, int downY, int upX, int upY) {
            // Ties count as horizontal: equal absolute changes on both axes return false.
            int changeInX = upX - downX;
            int changeInY = upY - downY;
            return Math.abs(changeInY) > Math.abs(changeInX);
        }

        public boolean isTouching() {
            return touching;
        }
    }

    /**
     * Tracks touch gestures
     */
    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            return toggleSelection();
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            boolean success;
            int direction = 0;
            // The larger axis decides, and ties count as vertical here, unlike in TouchTracker.
            boolean isVertical = Math.abs((e1.getX() - e2.getX())) - Math.abs((e1.getY() - e2.getY())) <= 0;
            if (isVertical) {
                // A finger moving up gives MOVE_UP, which goes to an earlier line.
                if (e1.getY() - e2.getY() > 20) {
                    direction = MOVE_UP;
                } else if (e1.getY() - e2.getY() < -20) {
                    direction = MOVE_DOWN;
                }
            } else {
                // A finger moving left gives MOVE_PREVIOUS_CHAR, and one moving right gives
                // MOVE_NEXT_CHAR.
                if (e1.getX() - e2.getX() > 20) {
                    direction = MOVE_PREVIOUS_CHAR;
                } else if (e1.getX() - e2.getX() < -20) {
                    direction = MOVE_NEXT_CHAR;
                }
            }
            success = handleSwipeDirection(direction);
            // One sound confirms a move and another marks a boundary. A failed fling returns the
            // base listener's result, which is false.
            if (success) {
                playFeedbackSound(R.raw.focus_actionable);
            } else {
                playFeedbackSound(R.raw.i);
                success = super.onFling(e1, e2, velocityX, velocityY);
            }
            return success;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            showReadMenuIfClosed();
        }
    }

    /** Share listener to get the result after shared. */
    private UMShareListener shareListener = new UMShareListener() {
        @Override
        public void onStart(SHARE_MEDIA share_media) {
        }

        @Override
        public void onResult(SHARE_MEDIA share_media) {
            // shareTo already cleared the flag, so dismissIdleDialogs closes whatever remains and
            // resumes speech.
            dismissIdleDialogs();
            shareDialogActive = false;
        }

        @Override
        public void onError(SHARE_MEDIA share_media, Throwable throwable) {
            String unsupport = getString(R.string.va);
            // Speaks the va message only when the error text contains it. Other errors close
            // silently.
            if (throwable.getMessage().contains(unsupport)) {
                speak(unsupport);
            }
            dismissIdleDialogs();
            shareDialogActive = false;
        }

        @Override
        public void onCancel(SHARE_MEDIA share_media) {
            dismissIdleDialogs();
            shareDialogActive = false;
            // Announces the cancellation after the dialogs close.
            speakResource(R.string.a_p);
        }
    };

    private void switchReadingMode(int swipeDirection) {
        // The modes are consecutive ints from MODE_LINE to MODE_20_LINES, so ++ and -- step
        // between them and the ends wrap around. Example: swiping up from MODE_SENTENCE gives
        // MODE_LINE, and swiping up again gives MODE_20_LINES.
        switch (swipeDirection) {
            case SWIPE_UP:
                if (readingMode == MODE_LINE) {
                    readingMode = MODE_20_LINES;
                } else {
                    readingMode--;
                }
                speak(modeNames.get(readingMode));
                break;
            case SWIPE_DOWN:
                if (readingMode == MODE_20_LINES) {
                    readingMode = MODE_LINE;
                } else {
                    readingMode++;
                }
                speak(modeNames.get(readingMode));
                break;
        }
    }
}
