/*
 * Implements a syntax-highlighting text editor as a custom Android View. The text lives in lines,
 * one entry per display row, with lineNumbers giving each row's logical line when wrapping is on,
 * and text mirrors the caret row. Keys, touches and soft-keyboard calls through
 * ComposingInputConnection become AddText, RemoveEdit and BackspaceEdit actions. These rewrite
 * rows, move the caret, shift highlight offsets and notify the current document, and addCommand
 * files them under group ids that undo reverts together. onDraw paints rows split into coloured
 * parser blocks plus selection, caret, handles, gutter and scrollbars, and EditHandler runs the
 * completion popup.
 */
package com.seldaria.anwriter.editview;

import edit.EditAction;
import app.editor.DocumentListAdapter;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.VelocityTracker;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Pattern;
import syntax.SpellData;
import syntax.SyntaxParser;
import syntax.TokenMatch;
import android.text.InputType;
import android.text.TextUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import com.seldaria.anwriter.DocumentSettings;
import com.seldaria.anwriter.EditorActivity;
import com.seldaria.anwriter.R;
import app.editor.ConsoleLogger;
import app.editor.ErrorLogger;
import syntax.Cursor2;
import android.graphics.Canvas;
import android.graphics.Rect;
import java.util.regex.Matcher;
import syntax.Candidate;
import android.view.KeyEvent;
import android.view.KeyCharacterMap;
import android.view.MotionEvent;
import androidx.core.view.VelocityTrackerCompat;
import app.editor.Document;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.textservice.SentenceSuggestionsInfo;
import android.view.textservice.SpellCheckerSession;
import android.view.textservice.SuggestionsInfo;
import syntax.Completion;
import android.view.inputmethod.BaseInputConnection;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.TreeSet;
import syntax.MatchNode;
import syntax.Rule;
import android.text.Editable;
import android.view.inputmethod.CompletionInfo;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;

public class SyntaxEditText extends View {
    /**
     * Parser for the current document. Drawing, completion and undo ask it for tokens
     * (findTokenAt), insertion templates, completion rules and a fresh parse of all rows.
     */
    public SyntaxParser document;
    /**
     * Pixel width of the line-number gutter, recomputed by updateGutterWidth; 0 when numbers are
     * hidden. getLeftPadding adds edgeMargin to it to find where text starts.
     */
    int gutterWidth;
    protected TextPaint paint;
    protected float density;
    public boolean suppressCursorText;
    /**
     * Soft-keyboard bridge, built by onCreateInputConnection on the first request and returned
     * again on later requests.
     */
    protected ComposingInputConnection inputConnection;
    /**
     * Undo grouping: addCommand stamps each action with commandGroupId, and undo pops every
     * trailing action that shares the last id. While groupOpen is set the id stays fixed, so all
     * actions between beginGroup and endGroup undo together.
     */
    protected int commandGroupId = 0;
    protected boolean groupOpen = false;
    protected int tabSize = 4;
    protected int fontSizeDp = 13;
    protected int fontSizePx = 13;
    protected float topOffset = 0.0F;
    protected float lineHeight = 16.0F;
    protected float charWidth = 16.0F;
    protected int contentHeight = 0;
    /**
     * Caret position as a character index within row caretLine, not a tab-expanded column;
     * getCursorPos caps it at the row length when read.
     */
    protected int cursorPos = 0;
    /**
     * Tab-expanded column of the caret, saved by setCursorPos. clampCursorColumn turns it back
     * into a character index on a new row, so moving up or down keeps the caret at the same screen
     * column across rows with different tabs.
     */
    protected int cursorVisualColumn = 0;
    /**
     * Copy of the caret row's text. setCurrentLine, setCurrentLineOnly and setCurrentLineText
     * reload it; single-row edits change it in place and then write it back with
     * setCurrentLineText, so it has to match lines.get(caretLine) before such an edit.
     */
    protected StringBuffer text = new StringBuffer();
    protected int backgroundColor = Color.BLACK;
    protected int cursorColor = Color.WHITE;
    protected int selectionColor = Color.DKGRAY;
    protected boolean editable = true;
    protected int leftScroll = 0;
    protected int topScroll = 0;
    /**
     * Spare columns kept to the right of the caret when scrolling horizontally; onSizeChanged also
     * uses it as spare rows below the caret.
     */
    protected int scrollMargin = 3;
    protected float lastTouchX = 0.0F;
    protected float lastTouchY = 0.0F;
    protected float downTouchX = 0.0F;
    protected float downTouchY = 0.0F;
    protected float downLeftScroll = 0.0F;
    protected float downTopScroll = 0.0F;
    /**
     * Nesting depth of beginBatchEdit/endBatchEdit on the input connection; when it falls back to
     * zero, finishBatch reports the caret to the IME.
     */
    protected int batchDepth = 0;
    /**
     * Fixed end of the selection; the caret (caretLine, cursorPos) is the moving end. Either end
     * may come first in the text, so code that needs an order compares them first.
     */
    protected int anchorLine;
    protected int anchorColumn;
    protected boolean hasSelection;
    protected int scrollStep;
    /**
     * Characters counted for the break between rows that belong to different logical lines, in
     * lineAtOffset and toLineOffset.
     */
    protected int newlineLength;
    int edgeMargin;
    boolean lineNumbersVisible;
    int scrollbarWidthDp;
    int scrollbarWidth;
    int scrollbarColor;
    int gutterColor;
    int currentLineColor;
    int handleColor;
    int handleDiameterDp;
    int handleDiameter;
    /**
     * Set on ACTION_DOWN over a selection handle; while set, ACTION_MOVE drags the caret instead
     * of panning, and the next ACTION_UP clears it and does nothing else.
     */
    boolean selectionDragActive;
    boolean multiLineSelection;
    boolean autoScrollOnTapDown;
    /**
     * Milliseconds scheduleRedraw waits before its delayed invalidate; longPressDelay is the wait
     * before a held touch selects a word.
     */
    int redrawDelay;
    int longPressDelay;
    boolean composingInput;
    boolean pressHandled;
    protected boolean contextMenuShown;
    protected long historyLastChange;
    protected double verticalVelocity;
    protected double velocityX;
    protected double horizontalVelocity;
    protected double startDistance;
    protected double startScaleFactor;
    protected double scrollVelocity;
    protected int verticalInertiaFrames;
    /**
     * Monospaced face for the text, with a bold variant used for popup entries.
     */
    protected final Typeface typeface;
    protected final Typeface boldTypeface;
    /**
     * retryFocus asks the focus listener to pass focus on to the search field once, when the
     * search bar is showing.
     */
    public boolean focused;
    public boolean retryFocus;
    VelocityTracker velocityTracker;
    /**
     * Spell-check cache by word: count 1 marks a known word, 2 an unknown one that gets a red
     * underline. onDraw adds new words and the spell-check listener updates them.
     */
    protected HashMap<String, SpellData> suggestionsByWord;
    /**
     * Number-to-word map read by SpellCheckSuggestionListener, which looks up each result by its
     * cookie number; onDraw adds one entry per word drawn, numbered by tokenCounter.
     */
    protected HashMap<Integer, String> tokenTexts;
    protected int tokenCounter;
    /**
     * A word is a run of word characters, optionally followed by an apostrophe and more word
     * characters, so "don't" is one match.
     */
    protected Pattern tokenPattern;
    /**
     * Spell-check word under the caret, found while drawing plain-text segments. It is cleared at
     * the start of onDraw and read by the completion code.
     */
    protected TokenMatch activeToken;
    /**
     * Lower-cased words that onDraw treats as spelled correctly without a lookup.
     */
    protected HashSet<String> keywords;
    /**
     * A combining accent key seen by onKeyDown, held until the next key so the two can be merged
     * into one character.
     */
    protected boolean deadKeyPending;
    protected int deadKeyChar;
    /**
     * Display rows. Without wrapping each entry is one logical line; with wrapping a logical line
     * is split across several consecutive entries.
     */
    protected ArrayList<String> lines;
    /**
     * Logical line index for each entry of lines, filled by layoutLines only when wrapping is on.
     * Consecutive rows with equal values are pieces of one line and are joined without a line
     * break.
     */
    protected ArrayList<Integer> lineNumbers;
    /**
     * Highlight ranges as half-open character offsets [start, end) in the joined text, kept sorted
     * by start by addBlock and moved by shiftInsertions after edits.
     */
    protected ArrayList<EditRecord> blocks;
    /**
     * Scratch list that onDraw refills for each visible row with segments holding column ranges
     * and colours, drawn left to right.
     */
    protected ArrayList<EditRecord> rowSegments;
    /**
     * Undo history in the order the actions ran; each entry carries the group id given by
     * addCommand.
     */
    protected List<EditAction> commands;
    protected EditHandler completion;
    /**
     * Count of scheduleRedraw runnables still waiting. It is static, so every editor view shares
     * one count.
     */
    static int activeRedraws = 0;
    protected int caretLine = 0; //строка, где находится курсор
    /**
     * Whole rows that fit the view height, set in onSizeChanged; pageUp and pageDown move by this
     * many rows.
     */
    protected int linesPerPage;
    protected long lastMoveTime;
    int leftPadding;
    int rightPadding;
    /**
     * True from scheduleRedraw until its last pending runnable runs. While true, drawCursor draws
     * the selection handle and ACTION_DOWN lets the caret handle be grabbed even without a
     * selection.
     */
    boolean dragging;
    /**
     * When set, the next ACTION_UP clears it and returns before any tap or scroll handling.
     */
    boolean dirty;
    int composingEnd;
    /**
     * True between ACTION_DOWN and ACTION_UP; the delayed word selection runs only while it holds.
     */
    boolean fingerDown;
    /**
     * Set when a long press has selected a word, so the lifting ACTION_UP returns early instead of
     * being treated as a tap that clears the selection.
     */
    boolean wordSelected;
    public boolean autoIndent;
    public boolean readOnly2;
    protected int contentWidth = 0;
    protected int scrollOffset = 0;
    protected float scrollSpeed = 0.0F;
    protected boolean drawEnabled = true;
    int pendingLine;
    int firstVisibleLine;
    int firstVisibleColumn;
    int lastVisibleColumn;
    protected double prevVerticalVelocity;
    protected double flingVerticalVelocity;
    protected double prevHorizontalVelocity;
    protected double flingHorizontalVelocity;
    protected int touchSequence;
    /**
     * When set, the next touch event only requests focus and is dropped; onTouchEvent and
     * onKeyDown both clear it.
     */
    public boolean ignoreTouch;
    protected ArrayList<EditRecord> editHistory2;
    protected int layoutHeight = 0;
    protected int secondaryColor = Color.DKGRAY;
    int touchMode;
    protected boolean cursorVisible = false;
    protected int fontSize = 13;
    protected int baseFontSize = 13;
    protected int offsetX = 0;
    protected int offsetY = 0;
    protected int lineStartOffset = 0;
    protected int lineNumberColor = Color.DKGRAY;
    protected int textLeft = 0;
    protected int markLine;
    protected int markColumn;
    int scrollbarOffset;
    int scrollbarRange;
    boolean scrollbarVisible;
    int scrollbarAlpha;
    public boolean wordWrap;
    protected ArrayList<Integer> lineOffsets;
    protected int scrollLine = 0;
    protected boolean initialized = false;
    protected int selectionStart;
    int insertionLine;
    int insertionColumn;
    int composingAnchor;
    protected TextPaint textPaint;
    protected int topLine = 0;
    protected boolean selectionMode = false;
    protected int textSize = 13;
    int selStartLine;
    int selStartPos;
    int selEndLine;
    int selEndPos;
    boolean touching;
    protected List<EditAction> undoList;
    protected EditHandler editHandler;
    protected int columnWidthInt;
    public boolean modified;

    /**
     * Sets defaults, takes the editor colours from the document manager and installs a focus
     * listener. The context must be an EditorActivity, since the listener casts it.
     */
    public SyntaxEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.anchorLine = 0;
        this.anchorColumn = 0;
        this.hasSelection = false;
        this.scrollStep = 10;
        this.newlineLength = 1;
        this.edgeMargin = 16;
        this.lineNumbersVisible = true;
        this.scrollbarWidthDp = 5;
        this.scrollbarWidth = 5;
        this.scrollbarColor = Color.argb(127, 127, 127, 127);
        this.gutterColor = Color.rgb(50, 50, 50);
        this.currentLineColor = Color.rgb(30, 30, 30);
        this.handleColor = Color.argb(130, 190, 190, 190);
        this.handleDiameterDp = 30;
        this.handleDiameter = 20;
        this.selectionDragActive = false;
        this.multiLineSelection = false;
        this.autoScrollOnTapDown = false;
        this.redrawDelay = 5000;
        this.longPressDelay = 1000;
        this.composingInput = false;
        this.pressHandled = false;
        this.contextMenuShown = false;
        this.historyLastChange = 0L;
        this.verticalVelocity = 0.0;
        this.velocityX = 0.0;
        this.horizontalVelocity = 0.0;
        this.startDistance = 0.0;
        this.startScaleFactor = 0.0;
        this.scrollVelocity = 0.0;
        this.verticalInertiaFrames = 0;
        this.typeface = Typeface.MONOSPACE;
        this.boldTypeface = Typeface.create(this.typeface, Typeface.BOLD);
        this.focused = false;
        this.retryFocus = false;
        this.velocityTracker = null;
        this.suggestionsByWord = new HashMap<>();
        this.tokenTexts = new HashMap<>();
        this.tokenCounter = 0;
        this.tokenPattern = Pattern.compile("[\\w]+('\\w+)?");
        this.activeToken = null;
        this.keywords = new HashSet<>();
        this.deadKeyPending = false;
        this.deadKeyChar = 0;
        this.lines = new ArrayList<>();
        this.lineNumbers = new ArrayList<>();
        this.blocks = new ArrayList<>();
        this.rowSegments = new ArrayList<>();
        this.commands = new ArrayList<>();
        // The popup is built here while density still holds its initial 0;
        // EditHandler.updateLayout scales the paddings again once density is known.
        this.completion = new EditHandler();
        this.cursorColor = com.seldaria.anwriter.EditorActivity.getDocumentManager().getNoValue();
        this.backgroundColor = com.seldaria.anwriter.EditorActivity.getDocumentManager().colorBackground;
        this.gutterColor = com.seldaria.anwriter.EditorActivity.getDocumentManager().colorPanel;
        this.currentLineColor = com.seldaria.anwriter.EditorActivity.getDocumentManager().colorSurface;
        this.selectionColor = com.seldaria.anwriter.EditorActivity.getDocumentManager().colorDefault;
        setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // focused follows the view's focus state, but the retry branch below sets it back
                // to false when focus is handed to the search field.
                if (hasFocus) {
                    SyntaxEditText.this.focused = true;
                } else {
                    SyntaxEditText.this.focused = false;
                }
                EditText searchEditText = ((com.seldaria.anwriter.EditorActivity) SyntaxEditText.this.getContext()).searchEditText;
                // When focus arrives while retryFocus is set and the search bar is shown, focus
                // goes to the search field; retryFocus is then always cleared, so this happens
                // once per request.
                if (hasFocus && SyntaxEditText.this.retryFocus && ((com.seldaria.anwriter.EditorActivity) SyntaxEditText.this.getContext()).searchVisible) {
                    Log.v("anWriter search", "Again try to get focus!");
                    SyntaxEditText.this.focused = false;
                    searchEditText.requestFocus();
                }
                SyntaxEditText.this.retryFocus = false;
                // In view mode the soft keyboard is hidden on every focus change.
                if (DocumentSettings.viewMode) {
                    SyntaxEditText.this.hideKeyboardFor(SyntaxEditText.this);
                    Log.v("anWriter search", "Try to hide keyboard");
                }
            }
        });
    }

    /**
     * Counts decimal digits by dividing by 10 until the value reaches 0: 1234 gives 4. Zero and
     * negative values give 1.
     */
    private int digitCount(int value) {
        int digits = 1;
        while (true) {
            value /= 10;
            if (value <= 0) {
                return digits;
            }
            digits++;
        }
    }

    /**
     * Splits one logical line into display rows that fit the text width: view width minus gutter,
     * in widths of "a", minus 4 columns. A tab counts as tabSize columns. Unlike layoutLines there
     * is no lower limit on the width. Empty input gives one empty row. It also sets density and
     * fontSizeDp, and changes the text size of this.paint.
     */
    private List<String> wrapLines(String content) {
        List<String> result = new ArrayList<>();
        TextPaint paint = this.paint;
        if (paint == null) {
            paint = new TextPaint();
        }
        DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();
        this.density = displayMetrics.density;
        // Also stores the unscaled font size in fontSizeDp. Example: size 14 at density 2.75
        // gives 38.5 + 0.5, truncated to 39 px.
        int fontSize = (int) ((this.fontSizeDp = com.seldaria.anwriter.EditorActivity.getDocumentManager().getFontSize()) * density + 0.5f);
        paint.setTextSize(fontSize);
        float columnWidth = paint.measureText("a");
        // Row capacity in columns. Example: 1080 px view, 120 px gutter, "a" 24 px wide: 960 / 24
        // = 40, minus 4 gives 36.
        int standartsymbolCount = (int) ((((float) getWidth()) - ((float) this.gutterWidth)) / columnWidth) - 4;
        int startCol = 0;
        int offset = 0;
        for (int i = 0; i < content.length(); i++) {
            offset += content.charAt(i) == '\t' ? this.tabSize : 1;
            // A row ends when the column count passes the capacity, or at the last character so
            // the tail is flushed.
            if (offset > standartsymbolCount || i >= content.length() - 1) {
                if (i < content.length() - 1) {
                    // break the line at the last non-letter within the previous 15 characters
                    int j = i;
                    while (true) {
                        // j runs from i down to i - 14 but never to index 15 or below, so the
                        // first 16 characters of the line are never used as a break; without a
                        // non-letter the row breaks at i. Example with capacity 36 and a space at
                        // 30: the overflow happens at i = 36, the search stops at 30, and the row
                        // is characters 0 to 30, the space kept at its end.
                        if (j <= 15 || j <= i - 15) {
                            break;
                        }
                        if (!Character.isLetter(content.charAt(j))) {
                            i = j;
                            break;
                        }
                        j--;
                    }
                }
                // The substring end is i + 1, so the break character stays on the row it ends and
                // the next row starts after it.
                result.add(content.substring(startCol, i + 1));
                startCol = i + 1;
                offset = 0;
            }
        }
        if (result.size() == 0) {
            result.add("");
        }
        return result;
    }

    /**
     * Rebuilds lines and lineNumbers from logical lines. With wrapping, each line is cut as in
     * wrapLines, with the capacity raised to 16 when it is under 15, and every piece records its
     * logical index; an empty line still gets one empty row. Without wrapping, rows copy the input
     * one to one and lineNumbers is left empty.
     */
    private void layoutLines(String[] content) {
        TextPaint paint = this.paint;
        if (paint == null) {
            paint = new TextPaint();
        }
        DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();
        this.density = displayMetrics.density;
        int fontSize = (int) ((this.fontSizeDp = com.seldaria.anwriter.EditorActivity.getDocumentManager().getFontSize()) * this.density + 0.5f);
        paint.setTextSize(fontSize);
        this.lines.clear();
        this.lineNumbers.clear();
        float columnWidth = paint.measureText("a");
        int standartsymbolCount = (int) ((((float) getWidth()) - ((float) this.gutterWidth)) / columnWidth) - 4;
        // A capacity under 15 columns, which includes a view whose width is still 0, is raised to
        // 16.
        if (standartsymbolCount < 15) {
            standartsymbolCount = 16;
        }
        if (com.seldaria.anwriter.EditorActivity.getDocumentManager().lineWrap) {

            for (int i = 0; i < content.length; i++) {
                Integer lineIndex = new Integer(i);
                if (content[i].length() == 0) {
                    this.lines.add(content[i]);
                    this.lineNumbers.add(lineIndex);
                } else {
                    int startCol = 0;
                    int offset = 0;
                    for (int j = 0; j < content[i].length(); j++) {
                        offset += content[i].charAt(j) == '\t' ? this.tabSize : 1;
                        if (offset > standartsymbolCount  || j >= content[i].length() - 1) {
                            if (j < content[i].length() - 1) {
                                int k = j;
                                while (true) {
                                    if (k <= 15 || k <= j - 15) {
                                        break;
                                    }
                                    if (!Character.isLetter(content[i].charAt(k))) {
                                        j = k;
                                        break;
                                    }
                                    k--;
                                }
                            }
                            this.lines.add(content[i].substring(startCol, j + 1));
                            this.lineNumbers.add(lineIndex);
                            startCol = j + 1;
                            offset = 0;
                        }
                    }
                }
            }
        } else {
            // lineNumbers was cleared above and is not refilled in this branch.
            for (int k = 0; k < content.length; k++) {
                this.lines.add(content[k]);
            }
        }
    }

    /**
     * Converts a row and column into a character offset in the joined text. Without wrapping each
     * earlier row adds its length plus 1; with wrapping the 1 is added only when the next row
     * starts a new logical line. Example: rows "ab" and "cd" (logical 0) then "ef" (logical 1):
     * offsetOf(2, 1) = 2 + 3 + 1 = 6, the 'f' in "abcd\nef". line is capped at the row count;
     * column is not checked.
     */
    public int offsetOf(int line, int column) {
        int offset = 0;
        boolean lineWrap = com.seldaria.anwriter.EditorActivity.getDocumentManager().lineWrap;
        int linesSize = this.lines.size();
        if (line > linesSize) {
            line = linesSize;
        }
        if (lineWrap) {
            for (int i = 0; i < line; i++) {
                if (i < linesSize - 1 && this.lineNumbers.get(i).intValue() != this.lineNumbers.get(i + 1).intValue()) {
                    offset += this.lines.get(i).length() + 1;
                } else {
                    offset += this.lines.get(i).length();
                }
            }
        } else {
            for (int i = 0; i < line; i++) {
                offset += this.lines.get(i).length() + 1;
            }
        }
        return offset + column;
    }

    /**
     * Returns the run of spaces and tabs that starts the string, or an empty string. AddText uses
     * it to carry the caret row's indentation into inserted lines.
     */
    public String leadingWhitespace(String line) {
        StringBuilder builder = new StringBuilder("");
        int j = 0;
        while (j < line.length() && (line.charAt(j) == ' ' || line.charAt(j) == '\t')) {
            builder.append(line.charAt(j));
            j++;
        }
        return builder.toString();
    }

    /**
     * Inverse of offsetOf: adds each row's length and, unless the row continues into the same
     * logical line under wrapping, newlineLength, and returns the first row whose running total
     * passes offset. Example with rows "ab", "cd" (one line) and "ef": offset 2 gives row 1 (total
     * 5), offset 5 gives row 2. An offset past the end returns lines.size(), one past the last
     * row.
     */
    public int lineAtOffset(int offset) {
        int datasize = 0;
        int j = 0;
        while (this.lines.size() > j) {
            if (!(com.seldaria.anwriter.EditorActivity.getDocumentManager().lineWrap && j < this.lines.size() - 1 && this.lineNumbers.get(j).intValue() == this.lineNumbers.get(j + 1).intValue())) {
                datasize += this.newlineLength;
            }
            datasize += this.lines.get(j).length();
            if (offset < datasize) {
                return j;
            }
            j = j + 1;
        }
        return j;
    }

    /**
     * Maps a y in content coordinates (screen y plus topScroll) to a row: (y - topOffset) /
     * lineHeight, truncated. Example: lineHeight 40, topOffset 10, y 95 gives row 2. A y below the
     * last row gives the last row, and no rows gives 0. It also refreshes contentHeight.
     */
    public int lineAtY(int y) {
        this.contentHeight = (int) (((float) this.lines.size()) * this.lineHeight);
        if (y < this.contentHeight) {
            return (int) ((((float) y) - this.topOffset) / this.lineHeight);
        }
        if (this.lines.size() > 0) {
            return this.lines.size() - 1;
        }
        return 0;
    }

    /**
     * Maps an x measured from the text area start to a character index in row line. j is the
     * tab-expanded column under x, capped at the row's drawn width; one branch then measures
     * glyphs for proportional fonts, the other walks tab stops. A negative line is treated as 0.
     */
    public int columnAtX(int x, int line, boolean withTabs) {
        if (this.lines.size() == 0) {
            return 0;
        }
        int row = line < 0 ? 0 : line;
        String rowText = this.lines.get(row);
        float xscrolled = x + getLeftScroll();
        // x plus the horizontal scroll is compared with the row's drawn width, so a tap past the
        // end lands at the end.
        int j = xscrolled > ((float) measureTabColumns(rowText, 0)) * this.charWidth ? measureTabColumns(rowText, 0) : (int) (xscrolled / this.charWidth);
        if (j < 0) {
            j = 0;
        }
        if (com.seldaria.anwriter.EditorActivity.getDocumentManager().monoSupport) {
            // expand each tab into a space followed by '\0' placeholders up to the next tab stop
            StringBuilder builder = new StringBuilder(rowText);
            int visualColumn = 0;
            for (int i = 0; i < builder.length(); i++) {
                if (builder.charAt(i) == '\t') {
                    builder.setCharAt(i, ' ');
                    while ((visualColumn + 1) % this.tabSize != 0) {
                        builder.insert(i, '\0');
                        i++;
                        visualColumn++;
                    }
                }
                visualColumn++;
            }
            String expanded = builder.toString();
            // Walks the expanded glyphs adding widths to glyphLeft. When x falls inside a glyph,
            // its left half returns that glyph's index and its right half the next; an x at or
            // left of the next edge returns the current index. Past the last glyph j is returned.
            float glyphLeft = 0.0f;
            char[] glyph = new char[1];
            this.paint.setTypeface(this.typeface);
            this.paint.setTextSize(this.fontSizePx);
            int index = 0;
            int shift = 0;
            while (index < expanded.length()) {
                glyph[0] = expanded.charAt(index);
                // Each '\0' is one charWidth wide and lowers shift by one, so index + shift maps the
                // expanded index back to an index in the unexpanded row.
                if (glyph[0] == 0) {
                    shift--;
                }
                float glyphWidth = this.paint.measureText(glyph, 0, 1);
                if (glyph[0] == 0) {
                    glyphWidth = this.charWidth;
                }
                if (xscrolled > glyphLeft && xscrolled <= glyphLeft + glyphWidth) {
                    if (!(xscrolled - glyphLeft < glyphWidth / 2.0f)) {
                        index++;
                    }
                } else {
                    glyphLeft += glyphWidth;
                    if (xscrolled > glyphLeft) {
                        index++;
                        continue;
                    }
                }
                return index + shift;
            }
            return j;
        }
        // Without proportional measuring, walks the row keeping each character's tab-expanded
        // column and returns the first index whose column reaches j. Example, tabSize 4, row
        // "\tab": the tab covers columns 0-3, 'a' is at 4 and 'b' at 5, so j = 2 gives index 0 and
        // j = 5 gives index 2. A j past the row gives the row length.
        if (withTabs) {
            int visualColumn = 0;
            for (int index = 0; index < rowText.length(); index++) {
                if (rowText.charAt(index) == '\t') {
                    // Moves visualColumn to the last column the tab covers: ceil((column + 1) /
                    // tabSize) * tabSize - 1. At column 5 with tabSize 4 that is ceil(6/4) * 4 - 1
                    // = 7, so the next character sits at column 8.
                    visualColumn = (int) Math.ceil((visualColumn + 1.0) / this.tabSize) * this.tabSize - 1;
                }
                if (j <= visualColumn) {
                    return index;
                }
                if (index >= rowText.length() - 1 && j > visualColumn) {
                    j = rowText.length();
                }
                visualColumn++;
            }
            return j;
        }

        // With withTabs false and no proportional font, the raw column j is returned as the index.
        return j;
    }

    /**
     * Same visual column to character index mapping as columnAtX with tabs, for column on row
     * clamped into range. On an empty row column comes back unchanged.
     */
    public int columnForTabs(int column, int row) {
        if (row < 0) {
            row = 0;
        }
        if (row >= this.lines.size() && this.lines.size() != 0) {
            row = this.lines.size() - 1;
        }
        String toProcess = this.lines.get(row);
        int visualColumn = 0;
        for (int index = 0; index < toProcess.length(); index++) {
            if (toProcess.charAt(index) == '\t') {
                visualColumn = (int) Math.ceil((visualColumn + 1.0) / this.tabSize) * this.tabSize - 1;
            }
            if (column <= visualColumn) {
                column = index;
                break;
            }
            if (index >= toProcess.length() - 1 && column > visualColumn) {
                column = toProcess.length();
            }
            visualColumn++;
        }
        return column;
    }

    /**
     * Returns line unchanged and ignores pos; setDataFromDoc and onSizeChanged pass the saved
     * caret line through it.
     */
    public int keepFirst(int line, int pos) {
        return line;
    }

    /**
     * Returns pos unchanged and ignores line; the column counterpart of keepFirst.
     */
    public int keepSecond(int line, int pos) {
        return pos;
    }

    /**
     * Hides the soft keyboard for whichever view has focus in the activity; does nothing if the
     * input method is inactive or nothing has focus. The context must be an Activity.
     */
    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && imm.isActive()) {
            View focusedView = ((Activity) getContext()).getCurrentFocus();
            if (focusedView != null) {
                imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
            }
        }
    }

    /**
     * Hides the soft keyboard for the window of the given view, if the input method is active.
     */
    public void hideKeyboardFor(View view) {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && imm.isActive() && view != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Applies the insertion template whose label spans pos in getInsertionsText's string, where
     * each label takes its length plus 2 for the padding spaces. Example with labels "b" and "i":
     * spans [0, 3] and [3, 6], so pos 4 picks "i"; span ends are inclusive, so pos 3 picks "b".
     * With a selection the template wraps it; otherwise the begin text goes in, with the end text
     * after it and the caret between. All edits share one undo group.
     */
    public void applyInsertionAt(int pos) {
        int p = 0;
        int i = 0;
        while (true) {
            if (i >= this.document.insertions.size()) {
                break;
            } else if (pos < p || pos > this.document.insertions.get(i).label.length() + p + 2) {
                p += this.document.insertions.get(i).label.length() + 2;
                i++;
            } else {
                resetInput();
                beginGroup();
                this.inputConnection.resetComposition();
                int endLine;
                int endPos;
                int startLine;
                int startPos;
                if (hasSelection) {
                    getCursorPos();
                    if (anchorLine < getCurrentLineNum() || (anchorLine == getCurrentLineNum() && anchorColumn < getCursorPos())) {
                        startLine = anchorLine;
                        startPos = anchorColumn;
                        endLine = getCurrentLineNum();
                        endPos = getCursorPos();
                    } else {
                        endLine = anchorLine;
                        endPos = anchorColumn;
                        startLine = getCurrentLineNum();
                        startPos = getCursorPos();
                    }
                    // The end text is inserted first so the start position, which comes earlier in
                    // the text, is still valid when the begin text goes in.
                    clearSelection();
                    AddText closeAction = new AddText(endLine, endPos, this.document.insertions.get(i).end);
                    closeAction.apply();
                    addCommand(closeAction);
                    AddText openAction = new AddText(startLine, startPos, this.document.insertions.get(i).begin);
                    openAction.apply();
                    addCommand(openAction);
                } else if (!this.document.insertions.get(i).end.equals("")) {
                    AddText openAction = new AddText(getCurrentLineNum(), getCursorPos(), this.document.insertions.get(i).begin);
                    openAction.apply();
                    addCommand(openAction);
                    // Remembers the caret after the begin text so it can return there once the end
                    // text has been added.
                    int caretPos = getCursorPos();
                    AddText closeAction = new AddText(getCurrentLineNum(), getCursorPos(), this.document.insertions.get(i).end);
                    closeAction.apply();
                    addCommand(closeAction);
                    setCursorPos(caretPos);
                } else {
                    AddText action = new AddText(getCurrentLineNum(), getCursorPos(), this.document.insertions.get(i).begin);
                    action.apply();
                    addCommand(action);
                    // When no forced completion fires for the begin text and the template is
                    // marked auto, the completion popup opens.
                    if (!applyCompletion(this.document.insertions.get(i).begin) && this.document.insertions.get(i).auto) {
                        toggleCompletion();
                    }
                }
                resetInput();
                endGroup();
                return;
            }
        }
    }

    /**
     * Tests whether (x, y) in view coordinates falls on the round handle under the caret at column
     * position of row line. The handle's x is the tab-expanded column in pixels, less horizontal
     * scroll, plus the left padding.
     */
    public boolean isTouchingHandle(int x, int y, int position, int line) {
        float handleX = getVisualColumn(position, line) * this.charWidth - getLeftScroll() + getLeftPadding();
        float handleY = this.lineHeight * (line + 1) + this.topOffset - getTopScroll();
        int handleSize = this.handleDiameter;
        float centerY = handleY + handleSize / 2;
        float dx = handleX - x;
        float dy = centerY - y;
        // The handle is a circle of diameter handleDiameter centred half that size below the row
        // bottom; density 2 gives 60 px and a 30 px radius. Integer division rounds the squared
        // radius down.
        return dx * dx + dy * dy <= handleSize * handleSize / 4;
    }

    public boolean isSelecting() {
        return this.hasSelection;
    }

    protected void openNextDocument() {
        // Cycles to the next open document, wrapping from the last to index 0, then refreshes the
        // file list so it shows the new current document.
        int index = com.seldaria.anwriter.EditorActivity.getDocumentManager().getCurrentIndex();

        index = (index < com.seldaria.anwriter.EditorActivity.getDocumentManager().getDocuments().size() - 1) ? index + 1 : 0;
        ((com.seldaria.anwriter.EditorActivity) getContext()).openDocument(index);
        ((DocumentListAdapter) ((com.seldaria.anwriter.EditorActivity) getContext()).getFilesList().getAdapter()).notifyDataSetChanged();
    }

    /**
     * Вставляем данные из буфера (замещая если уже что то выделено)
     */
    public void pasteFromClipboard() {
        String text;
        // Drops any composition and opens a batch so the IME hears about the caret only once, at
        // endBatchEdit.
        this.inputConnection.resetComposition();
        this.inputConnection.beginBatchEdit();
        ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard.hasPrimaryClip()) {
            // Only the first item of the primary clip is used. Windows line breaks become the
            // document's newline; other line breaks are kept as they are.
            ClipData.Item item = clipboard.getPrimaryClip().getItemAt(0);
            if (item.getText() != null) {
                String clipText = item.getText().toString();
                if (clipText != null) {
                    text = clipText.replace("\r\n", com.seldaria.anwriter.EditorActivity.getDocumentManager().getNewLine());
                    // The selection delete and the insert share one undo group, so one undo
                    // restores the replaced text.
                    beginGroup();
                    if (hasSelection) {
                        deleteSelection();
                    }
                    AddText action = new AddText(getCurrentLineNum(), getCursorPos(), text);
                    action.apply();
                    addCommand(action);
                    endGroup();
                }
            } else {
                // An item without text shows an error toast; an empty clipboard does nothing.
                Toast.makeText(getContext(), com.seldaria.anwriter.R.string.paste_err, Toast.LENGTH_SHORT).show();
            }
        }
        this.inputConnection.endBatchEdit();
    }

    /**
     * Пересчитывает ширину гуттера с номерами строк.
     */
    protected void updateGutterWidth() {
        if (!DocumentSettings.showLineNumbers || !this.lineNumbersVisible) {
            this.gutterWidth = 0;
        } else {
            // One spare column beyond the digits of the row count. Example: 250 rows gives 3
            // digits + 1 = 4 columns of charWidth. With wrapping the count is of display rows, not
            // logical lines.
            this.gutterWidth = ((int) ((((float) (digitCount(this.lines.size()) + 1)) * this.charWidth)));
        }
    }

    /**
     * Пересчет настроечных значений
     *
     */
    public void updateMetrics() {
        // Recomputes pixel sizes from the font size and screen density and builds a new paint.
        // Example: font size 13 at density 2 gives 26 + 0.5, truncated to 26 px.
        DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();
        this.density = displayMetrics.density;
        int fontSize = (int) ((this.fontSizeDp = com.seldaria.anwriter.EditorActivity.getDocumentManager().getFontSize()) * this.density + 0.5f);
        this.paint = new TextPaint();
        this.paint.setColor(Color.RED);
        this.paint.setTypeface(this.typeface);
        this.paint.setTextSize(fontSize);
        this.charWidth = this.paint.measureText("a");
        Paint.FontMetrics fontMetrics = this.paint.getFontMetrics();
        // Row height spans the font's top to bottom plus leading; topOffset is the descent below
        // the baseline, used to push highlight bands down so descenders stay inside them.
        this.lineHeight = (-fontMetrics.top) + fontMetrics.bottom + fontMetrics.leading;
        this.topOffset = fontMetrics.bottom;
        // edgeMargin is 5 dp, scrollbarWidth is scrollbarWidthDp dp and handleDiameter is
        // handleDiameterDp dp, all converted to pixels.
        this.edgeMargin = (int) (5 * this.density);
        this.scrollbarWidth = (int) (this.scrollbarWidthDp * this.density);
        this.handleDiameter = (int) (this.handleDiameterDp * this.density);

        // The width test runs only while neither flag is set; monoFallback marks it done.
        // monoSupport is set when "m" and a space differ in width, and drawing then measures text
        // with the paint instead of multiplying columns by charWidth.
        if (!com.seldaria.anwriter.EditorActivity.getDocumentManager().monoSupport && !com.seldaria.anwriter.EditorActivity.getDocumentManager().monoFallback) {
            com.seldaria.anwriter.EditorActivity.getDocumentManager().monoFallback = true;
            float spaceWidth = this.paint.measureText(" ");
            // the font is treated as proportional when "m" and " " differ by more than 5%
            if (Math.abs(this.paint.measureText("m") - spaceWidth) > Math.abs(((double) spaceWidth) * 0.05d)) {
                com.seldaria.anwriter.EditorActivity.getDocumentManager().monoSupport = true;
            }
        }
    }

    /**
     * Удаляет выделенный блок текста.
     */
    public void deleteSelection() {
        int startPos;
        int startLine;
        int endPos;
        int endLine;

        // Orders the two ends so the RemoveEdit always runs from the earlier position to the later
        // one, whichever end the caret is at.
        if (getCurrentLineNum() > getStartSelLine() || (getCurrentLineNum() == getStartSelLine() && getStartSelPos() < getCursorPos())) {
            startPos = anchorColumn;
            startLine = anchorLine;
            endPos = cursorPos;
            endLine = caretLine;
        } else {
            startPos = cursorPos;
            startLine = caretLine;
            endPos = anchorColumn;
            endLine = anchorLine;
        }

        EditAction action = new RemoveEdit(startLine, startPos, endLine, endPos);
        action.apply();
        addCommand(action);
        clearSelection();
    }

    /**
     * Зачищает обработчики и форму ввода.
     */
    public void resetInput() {
        InputMethodManager manager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null) {
            this.contextMenuShown = false;
        }
        // Clears completion.inserting so popup refreshes are no longer held back.
        if (this.completion != null) {
            this.completion.inserting = false;
        }
        if (this.inputConnection != null) {
            if (this.inputConnection.active) {
                this.inputConnection.active = false;
            }
            // Forgets the composing range in both forms; -1 means none.
            this.inputConnection.composingStart = -1;
            this.inputConnection.composingEnd = -1;
            this.inputConnection.composingStartPos = -1;
            this.inputConnection.composingEndPos = -1;
            this.inputConnection.editing = false;
            this.batchDepth = 0;
            // A composition still pending is filed into undo history before the IME restarts, so
            // it is kept rather than dropped.
            if (this.inputConnection.lastAction != null) {
                addCommand(this.inputConnection.lastAction);
                this.inputConnection.lastAction = null;
            }
            if (manager.isActive()) {
                manager.restartInput(this);
            }
            // Forgets the values last sent to the IME.
            this.inputConnection.sentSelection = -1;
            this.inputConnection.sentComposingStart = -1;
            this.inputConnection.sentComposingEnd = -1;
        }
        this.focused = false;
    }

    /**
     * Сообщает IME положение курсора и композиции.
     */
    public void updateSelectionInfo() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && imm.isActive()) {
            int composingBegin;
            int composingFinish;
            // The composing range is reported only while a composition is pending in lastAction;
            // otherwise -1, -1 tells the IME there is none.
            if (this.inputConnection.lastAction != null) {
                composingBegin = this.inputConnection.composingStart;
                composingFinish = this.inputConnection.composingEnd;
            } else {
                composingFinish = -1;
                composingBegin = -1;
            }
            int c = getCursorPos();
            // IME offsets count a leading newline before any row after the first, so the caret
            // column is shifted by 1. Example without wrapping: column 3 on row 5 is reported as
            // 4.
            if (getCurrentLineNum() > 0) {
                c++;
            }
            if (com.seldaria.anwriter.EditorActivity.getDocumentManager().lineWrap) {
                // With wrapping, the offset is within the logical line: the caret column plus the
                // lengths of its earlier rows, plus 1 when an earlier logical line exists.
                // Example: rows "hello " and "world" of one line, caret at column 2 of the second,
                // gives 2 + 6 + 1 = 9.
                int line = getCurrentLineNum();
                int iter = getCurrentLineNum();
                c = getCursorPos();
                int lc;
                // add the lengths of the preceding wrapped parts of the same logical line
                for (lc = iter - 1; lc >= 0 && this.lineNumbers.get(lc).intValue() == this.lineNumbers.get(line).intValue(); lc--) {
                    c += this.lines.get(lc).length();
                }
                if (lc >= 0) {
                    c++;
                }
            }
            imm.updateSelection(this, c, c, composingBegin, composingFinish);
            // When the IME asked to monitor extracted text, it also receives the new text around
            // the caret.
            if (this.inputConnection.extractedTextMonitored) {
                imm.updateExtractedText(this, this.inputConnection.extractedTextToken, this.inputConnection.buildExtractedText());
            }
            this.inputConnection.composingStartPos = -1;
            this.inputConnection.composingEndPos = -1;
            this.inputConnection.sentSelection = c;
            this.inputConnection.sentComposingStart = composingBegin;
            this.inputConnection.sentComposingEnd = composingFinish;
        }
        this.focused = false;
        this.contextMenuShown = false;
    }

    /**
     * Puts the caret at the end of the last row; startSelection and scrollToSelection(0, 0) then
     * set the anchor to row 0, column 0, so the whole text is selected.
     */
    public void selectAll() {
        setCurrentLine(this.lines.size() - 1);
        setCursorPos(getCurrentLine().length());
        startSelection();
        scrollToSelection(0, 0);
    }

    public void disableEditing() {
        this.editable = false;
    }

    /**
     * Restores the caret's remembered screen column on the row it has just moved to, capped at the
     * row length, and scrolls horizontally to it. The vertical moves call it after setCurrentLine.
     */
    protected void clampCursorColumn() {
        if (this.caretLine >= 0) {
            this.cursorPos = columnForTabs(this.cursorVisualColumn, getCurrentLineNum());
            if (this.cursorPos > this.lines.get(this.caretLine).length()) {
                this.cursorPos = this.lines.get(this.caretLine).length();
            }
            scrollToColumn(getCurrentLineNum(), this.cursorPos);
        }
    }


    /**
     * Scrolls horizontally so column pos of row line is visible. If the column plus scrollMargin
     * passes the right edge, the view scrolls so it sits scrollMargin columns from the edge.
     * Example: charWidth 10, text area 300 px, scroll 0, visual column 29: (29 + 3) * 10 = 320 >
     * 300, so leftScroll becomes 20. If the column before pos is left of the view, pos is put at
     * the left edge.
     */
    protected void scrollToColumn(int line, int pos){
        if((getVisualColumn(pos,line) + scrollMargin) * charWidth - getLeftScroll() > getWidth()  - getLeftPadding()) {
            setLeftScroll((int) ((getVisualColumn(pos, line) + scrollMargin) * charWidth - getWidth() + getLeftPadding()));
        }else if(getVisualColumn(pos-1,line) * charWidth - getLeftScroll() < 0){
            setLeftScroll((int)(getVisualColumn(pos,line) * charWidth));
        }
    }

    /**
     * Sets the anchor to (sLine, sPos) and scrolls so the selection shows. If the two columns
     * differ by less than a screen width, each end that is off screen is scrolled to; otherwise
     * the left edge goes to the smaller column. The width test uses character counts, not
     * tab-expanded columns.
     */
    public void scrollToSelection(int sLine, int sPos){

        anchorLine = sLine;
        anchorColumn = sPos;

        if(java.lang.Math.abs(anchorColumn - getCursorPos()) * charWidth < getWidth()  - getLeftPadding()){
            if(anchorColumn < getCursorPos()) {
                if(getVisualColumn(anchorColumn, anchorLine) * charWidth < getLeftScroll()){
                    scrollToColumn(anchorLine, anchorColumn);
                }
                if(getVisualColumn(getCursorPos(), getCurrentLineNum()) * charWidth > getLeftScroll() + getWidth()  - getLeftPadding()) {
                    scrollToColumn(getCurrentLineNum(), getCursorPos());
                }
            }else{
                if(getVisualColumn(getCursorPos(), getCurrentLineNum()) * charWidth <getLeftScroll()){
                    scrollToColumn(getCurrentLineNum(), getCursorPos());
                }
                if(getVisualColumn(anchorColumn, anchorLine) * charWidth > getLeftScroll() + getWidth()  - getLeftPadding()) {
                    scrollToColumn(anchorLine, anchorColumn);
                }
            }
        }else{
            if(anchorColumn > getCursorPos()){
                setLeftScroll((int)(getVisualColumn(getCursorPos(),getCurrentLineNum()) * charWidth));
            }else{
                setLeftScroll((int)(getVisualColumn(anchorColumn,anchorLine) * charWidth));
            }
        }
    }

    /**
     * Removes one indentation level from the caret row, or from every row between the selection
     * ends: up to tabSize leading spaces, or spaces up to and including the first tab. Example
     * with tabSize 4: "      x" loses 4 spaces and "  \tx" loses "  \t". Each removal is its own
     * undo entry unless the caller opened a group. The caret keeps its row and moves left by what
     * its row lost.
     */
    public void unindentLines(){
        int oldLine = getCurrentLineNum();
        int oldPos = getCursorPos();

        int spaceNum = 0;

        if(isSelecting()) {
            int startLine = getStartSelLine();
            int endLine = getCurrentLineNum();

            if (getStartSelLine() > getCurrentLineNum()) {
                startLine = getCurrentLineNum();
                endLine = getStartSelLine();
            }

            // The caret row is one end of the range, so the loop always reaches it and sets
            // spaceNum.
            for (int i = startLine; i <= endLine; i++) {
                int spaces = 0;

                for (int k = 0; k < getTextLines().get(i).length(); k++) {
                    // k < tabSize caps the count at tabSize characters; a tab ends the count after
                    // being included.
                    if (k < tabSize && (getTextLines().get(i).charAt(k) == ' ' || getTextLines().get(i).charAt(k) == '\t')) {
                        spaces++;
                        if (getTextLines().get(i).charAt(k) == '\t') break;
                    } else {
                        break;
                    }
                }

                // Only the cursor's line decides how far the cursor moves. If the cursor was inside
                // the removed indent, it lands on column 0 instead of moving by the full amount.
                if(i == oldLine){
                    if(oldPos > spaces){
                        spaceNum = spaces;
                    }else{
                        spaceNum = oldPos;
                    }
                }

                if (spaces != 0) {
                    // RemoveEdit.redo applies the removal directly, then the action is recorded.
                    RemoveEdit rctemp = new RemoveEdit(i, 0, i, spaces);
                    rctemp.redo();
                    addCommand(rctemp);
                }
            }
        }else{
            int spaces = 0;
            int currentLine = getCurrentLineNum();

            for(int k = 0; k < getTextLines().get(currentLine).length(); k++){
                if(k < tabSize && (getTextLines().get(currentLine).charAt(k) == ' ' || getTextLines().get(currentLine).charAt(k) == '\t')){
                    spaces ++;
                    if(getTextLines().get(currentLine).charAt(k) == '\t') break;
                }else{
                    break;
                }
            }

            if(oldPos > spaces){
                spaceNum = spaces;
            }else{
                spaceNum = oldPos;
            }

            if(spaces != 0) {
                RemoveEdit rctemp = new RemoveEdit(currentLine, 0, currentLine, spaces);
                rctemp.redo();
                addCommand(rctemp);
            }
        }

        // Restores the caret, since each RemoveEdit moved it to the start of its removal.
        setCurrentLine(oldLine);
        setCursorPos(oldPos - spaceNum);

    }

    /**
     * Inserts a tab at column 0 of the caret row, or of each row in the selection, each as its own
     * undo entry unless a group is open. The caret returns to its row, one character to the right
     * unless it was at column 0.
     */
    public void indentLines(){
        int oldLine = getCurrentLineNum();
        int oldPos = getCursorPos();

        int spaceNum = 0;

        if(isSelecting()){
            int startLine = getStartSelLine();
            int endLine = getCurrentLineNum();

            if(getStartSelLine() > getCurrentLineNum()){
                startLine = getCurrentLineNum();
                endLine = getStartSelLine();
            }

            for(int i=startLine; i<=endLine; i++){
                AddText atemp = new AddText(i, 0, "\t");
                atemp.redo();
                addCommand(atemp);
            }

        }else {
            int currentLine = getCurrentLineNum();
            AddText atemp = new AddText(currentLine, 0, "\t");
            atemp.redo();
            addCommand(atemp);
        }

        // A caret at column 0 stays there, since the tab goes in before it.
        if(oldPos > 0) spaceNum = 1;
        setCurrentLine(oldLine);
        setCursorPos(oldPos + spaceNum);
    }

    /**
     * Records an executed action for undo. Outside a group each action gets a new id; inside one
     * it shares the group's id. Example: beginGroup moves the id to 5, three actions all get 5,
     * endGroup closes it and the next action gets 6.
     */
    public void addCommand(EditAction action){
        if(!groupOpen) commandGroupId++;
        action.groupId = commandGroupId;

        commands.add(action);
    }

    /**
     * Adjusts parser tokens and highlight blocks after by characters were added (positive) or
     * removed (negative) at the caret. pos is the caret offset with the change undone: by
     * characters before the caret for an insertion, -by after it for a removal.
     */
    public void shiftInsertions(int by) {
        int pos = offsetOf(getCurrentLineNum(), getCursorPos() - by);

        Cursor2 cur = document.findTokenAt(pos);

        // The token holding pos and its parent grow or shrink by by, and the following token's
        // distance changes by the same amount.
        if (cur.current != null) {

            cur.current.beginLength += by;
            cur.current.length += by;
        }
        if (cur.parent != null) {
            cur.parent.length += by;
        }
        if (cur.next != null) {
            cur.next.distance += by;
        }

        // Block starts and ends at or after pos move by by. Example: block [10, 15), 3 characters
        // inserted at offset 12: the start 10 stays and the end becomes 18.
        for (int i = 0; i < blocks.size(); i++) {
            if(blocks.get(i).getStart() >= pos){
                blocks.get(i).setStart(blocks.get(i).getStart() + by);
            }
            if(blocks.get(i).getEnd() >= pos){
                blocks.get(i).setEnd(blocks.get(i).getEnd() + by);
            }
        }

    }

    /**
     * Creates a highlight block and inserts it so blocks stay sorted by start; scanning from the
     * end makes appends in text order cheap. Among equal starts the new block goes first: with
     * starts 0, 5, 5, 9, a new block starting at 5 lands at index 1.
     */
    public EditRecord addBlock(int startPos, int endPos, int color, EditRecord parent, int level) {
        // Blocks are kept sorted by start position
        int index = blocks.size() - 1;

        boolean before = false;

        while (index >= 0) {
            int blockStart = blocks.get(index).getStart();

            if(blockStart < startPos){
                before = true;
                break;
            }

            index--;
        }

        EditRecord fb = new EditRecord(startPos, endPos, color, parent, level);
        if (before) {
            blocks.add(index + 1, fb);
        } else {
            blocks.add(0, fb);
        }

        return fb;
    }

    /**
     * The x position uses the tab-expanded column, not the character index.
     */
    public void showCursorPopup() {
        String s = getCurrentLine().substring(0, cursorPos);
        int visualColumn = measureTabColumns(s, 0);
        int cursorX = visualColumn * (int) charWidth;

        int x = cursorX - getLeftScroll() + getLeftPadding();
        // y is the bottom of the caret row plus topOffset, so the popup opens just below the
        // caret.
        int y = (int) (lineHeight * (getCurrentLineNum() + 1)) + (int) topOffset - getTopScroll();

        // show refills the list and may leave the popup hidden when nothing matches.
        completion.show(x, y);
    }

    public void insertText(String substring, int pos, int line){
        AddText atemp = new AddText(line, pos, substring, false);
        atemp.redo();
        addCommand(atemp);
    }

    /**
     * The redraw runs redrawDelay milliseconds later. Earlier calls only decrement the counter,
     * and the view is invalidated just once, after the last pending call, unless a selection drag
     * is still active.
     */
    public void scheduleRedraw(){
        dragging = true;
        activeRedraws++;
        postDelayed(new Runnable() {
            @Override
            public void run() {
                if (--activeRedraws <= 0 && !selectionDragActive){
                    dragging = false;
                    invalidate();
                }
            }
        }, redrawDelay);
    }
    protected boolean onTouchButtons(float eventX, float eventY){


        if (eventX < getWidth() && eventX > getWidth() - density * 48.0f &&
                eventY < getHeight() && eventY > getHeight() - density * 48.0f) {

            EditorActivity activity = (EditorActivity) this.getContext();

            activity.toggleFullscreen();

            return true;
        }

        if (EditorActivity.getDocumentManager().showPreview && eventX > getWidth() - density * 96.0f && eventX < getWidth() - density * 48.0f &&
                eventY < getHeight() && eventY > getHeight() - density * 48.0f) {

            if (document.syntaxIndex == 1) EditorActivity.getDocumentManager().setCurrentDocument(EditorActivity.getDocumentManager().getCurrentDocument());

            previewHtml();
            return true;
        }

        if (EditorActivity.getDocumentManager().showSwitch && DocumentSettings.switchButtonEnabled && eventX > getWidth() - density * 48.0f &&
                eventX < getWidth() - density * 0 &&
                eventY < getHeight() - density * 48.0f && eventY > getHeight() - density * 96.0f){

            resetInput();

            openNextDocument();
            return true;
        }

        return false;
    }

    protected void previewHtml(){
        EditorActivity activity = (EditorActivity) this.getContext();

        activity.onPreviewHtml();
    }

    public void showKeyboard(){
        requestFocus();

        if (DocumentSettings.viewMode) return;

        InputMethodManager m = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

        m.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT);

        m.restartInput(this);

        if(completion.isShowing()){
            completion.reset();
        }
    }

    public void clearBlocks(){
        for(int i=0; i<blocks.size(); i++){
            blocks.get(i).setParent(null);
        }
        blocks.clear();
    }

    public void toggleKeyboard(){
        requestFocus();

        if (DocumentSettings.viewMode) return;

        InputMethodManager m = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

        m.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_IMPLICIT_ONLY);

        m.restartInput(this);
        if(completion.isShowing()){
            completion.reset();
        }
    }

    public void startSelection() {
        if (!hasSelection) {
            anchorLine = caretLine;
            anchorColumn = cursorPos;

            hasSelection = true;
        }

        EditorActivity activity = (EditorActivity) this.getContext();

        activity.highlightSelectButton();

    }

    public void clearSelection() {
        anchorLine = 0;
        anchorColumn = 0;

        hasSelection = false;

        EditorActivity activity = (EditorActivity) this.getContext();

        activity.resetSelectButtonColor();
    }

    public void copySelection() {
        StringBuffer stringBufferToCopy = new StringBuffer();


        int firstLine;
        int firstPos;
        int lastLine;
        int lastPos;

        if(getCurrentLineNum() > getStartSelLine() || (getCurrentLineNum() == getStartSelLine() && getStartSelPos() < getCursorPos())){
            firstLine = anchorLine;
            firstPos = anchorColumn;
            lastLine = caretLine;
            lastPos = cursorPos;
        }else{
            firstLine = caretLine;
            firstPos = cursorPos;
            lastLine = anchorLine;
            lastPos = anchorColumn;
        }

        if (firstLine != lastLine) {
            stringBufferToCopy.append(lines.get(firstLine).substring(firstPos));
            for (int i = firstLine + 1; i < lastLine; i++) {
                if(!EditorActivity.getDocumentManager().lineWrap || lineNumbers.get(i).intValue() != lineNumbers.get(i-1).intValue()){
                    stringBufferToCopy.append("\n");
                }
                stringBufferToCopy.append(lines.get(i));

            }
            if(!EditorActivity.getDocumentManager().lineWrap || lineNumbers.get(lastLine).intValue() != lineNumbers.get(lastLine-1).intValue()){
                stringBufferToCopy.append("\n");
            }
            stringBufferToCopy.append(lines.get(lastLine).substring(0, lastPos));
        } else {
            stringBufferToCopy.append(lines.get(firstLine).substring(firstPos, lastPos));
        }


        try {
            ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("copiedtext", stringBufferToCopy);
            clipboard.setPrimaryClip(clip);

        } catch (Exception ex) {
            Toast warn = Toast.makeText(getContext(), R.string.clip_error, Toast.LENGTH_LONG);
            warn.show();
            return;
        }

        Toast msg = Toast.makeText(getContext(), R.string.copied, Toast.LENGTH_SHORT);
        msg.show();
    }

    public void beginGroup(){
        if(!groupOpen){
            commandGroupId++;
        }
        groupOpen = true;
    }

    public ArrayList<EditRecord> getBlocks(){
        return blocks;
    }

    public boolean isEditable() {
        return editable;
    }

    public List<EditAction> getCommands(){
        return commands;
    }

    public String getCurrentLine() {
        if (getCurrentLineNum() < lines.size()) {
            return lines.get(getCurrentLineNum());
        } else {
            ErrorLogger.getInstance().log("Current line ERROR! " + getCurrentLineNum() + " " + lines.size() + " ");
            return lines.get(0);
        }
    }

    public int getCurrentLineNum() {
        return caretLine;
    }

    public int getCursorPos() {
        if (getCurrentLine().length() < cursorPos) {
            cursorPos = getCurrentLine().length();
        }

        return cursorPos;
    }

    public String getInsertionsText(){
        StringBuilder sb = new StringBuilder("");

        for(int i=0; i<document.insertions.size(); i++){
            sb.append(" ");
            sb.append(document.insertions.get(i).label);
            sb.append(" ");
        }

        return sb.toString();
    }

    public int getLeftPadding() {
        return gutterWidth + edgeMargin;
    }

    public int getLeftScroll() { return leftScroll; }

    public int getLinesCount(){
        return lines.size();
    }

    public int getMaxDrawLineLength() {
        int maxLineLength = 0;
        for (int i = 0; i < lines.size(); i++) {
            int lineLength = measureTabColumns(lines.get(i), 0);
            if (maxLineLength < lineLength) {
                maxLineLength = lineLength;
            }
        }
        return maxLineLength;
    }

    public int getMaxLineLength() {
        int maxLineLength = 0;
        for (int i = 0; i < lines.size(); i++) {
            if (maxLineLength < lines.get(i).length()) {
                maxLineLength = lines.get(i).length();
            }
        }
        return maxLineLength;
    }

    protected int getPrevCursorPos(){
            return cursorVisualColumn;
    }

    public int getStartSelLine(){
        return anchorLine;
    }

    public int getStartSelPos(){
        return anchorColumn;
    }

    public String getText() {
        if(lines.size() == 0) return "";

        StringBuffer sb = new StringBuffer(EditorActivity.getDocumentManager().getCurrentDocument().getText().length() + 1000);

        sb.append(lines.get(0));

        // Wrapped lines share a line number and are joined without a separator
        for(int i=1; i<lines.size(); i++){
            if(!EditorActivity.getDocumentManager().lineWrap || lineNumbers.get(i-1).intValue() != lineNumbers.get(i).intValue()){
                sb.append(EditorActivity.getDocumentManager().getNewLine());
            }
            sb.append(lines.get(i));
        }

        document.detectVersion(sb.toString());

        return sb.toString();
    }

    public ArrayList<Integer> getTextLineNums(){
        return lineNumbers;
    }

    public ArrayList<String> getTextLines(){
        return lines;
    }

    public String[] getTextLinesArray(){
        return lines.toArray(new String[lines.size()]);
    }

    public Integer[] getTextNumbersArray(){
        return lineNumbers.toArray(new Integer[lineNumbers.size()]);
    }

    public int getTopScroll(){
        return topScroll;
    }

    public int moveDown(){
        if (completion.showing) {
            completion.inserting = false;
            completion.selectNext();
        } else {
            resetInput();
            inputConnection.beginBatchEdit();

            if (caretLine < lines.size() - 1) {
                endGroup();

                setCurrentLine(getCurrentLineNum() + 1);

                clampCursorColumn();

                text.replace(0, text.length(), lines.get(caretLine));

            }
            inputConnection.endBatchEdit();
        }
        return caretLine;
    }

    public int moveLeft(){
        resetInput();
        inputConnection.beginBatchEdit();

        if(completion.isShowing()){
            completion.reset();
        }

        if (cursorPos > 0) {
            setCursorPos(cursorPos - 1);
        } else if (caretLine > 0) {
            endGroup();

            setCurrentLine(getCurrentLineNum() - 1);
            setCursorPos(lines.get(caretLine).length());

            text.replace(0, text.length(), lines.get(caretLine));
        }

        inputConnection.endBatchEdit();
        return caretLine;
    }

    public void toggleCompletion() {
        if (completion.isShowing()) {
            completion.reset();
            invalidate();
        } else {
            completion.showing = true;

            completion.refresh();

            if (!completion.showing)
                return;

            int y = (int) (lineHeight * (getCurrentLineNum() + 1)) - getTopScroll();
            int popupHeight = completion.computeHeight(getHeight() - y, (int) (charWidth * 20), getHeight());

            if (popupHeight < y) {
                setTopScroll(getTopScroll() + popupHeight);
            } else {
                int newTopScroll = (int) (getCurrentLineNum() * lineHeight);
                setTopScroll(newTopScroll);
            }

            y = (int) (lineHeight * (getCurrentLineNum() + 1)) - getTopScroll();
            completion.computeHeight(getHeight() - y, (int) (charWidth * 20), getHeight());

            invalidate();

            showCursorPopup();
        }
    }

    /**
     * Moves by linesPerPage rows and clamps to the last row. For example, with 100 rows,
     * linesPerPage 20 and the cursor on row 85, 85 is not below 80, so the cursor goes to row
     * 99.
     */
    public int pageDown() {

        resetInput();
        inputConnection.beginBatchEdit();

        if (completion.showing)
            completion.reset();

        int maxLineNum = lines.size() - linesPerPage;
        if (caretLine < maxLineNum) {
            endGroup();
            setCurrentLine(getCurrentLineNum() + linesPerPage);

        } else {
            endGroup();
            setCurrentLine(lines.size() - 1);
        }

        clampCursorColumn();

            text.replace(0, text.length(), lines.get(caretLine));

        inputConnection.endBatchEdit();
        return caretLine;
    }

    /**
     * Moves up by linesPerPage rows. If that would go past the top, the cursor goes to row 0.
     */
    public int pageUp() {

        resetInput();
        inputConnection.beginBatchEdit();

        if (completion.showing)
            completion.reset();

        if (caretLine > linesPerPage) {
            endGroup();
            setCurrentLine(getCurrentLineNum() - linesPerPage);
        } else {
            endGroup();
            setCurrentLine(0);
        }

        clampCursorColumn();

            text.replace(0, text.length(), lines.get(caretLine));

        inputConnection.endBatchEdit();
        return caretLine;
    }

    protected void toggleFullscreen(){

        EditorActivity activity = (EditorActivity) this.getContext();


        activity.toggleFullscreen();

    }

    public void undo() {
        if(inputConnection == null) return;

        if (isSelecting()) {
            clearSelection();
        }

        if(inputConnection.lastAction != null){
            inputConnection.lastAction.undo();
            inputConnection.lastAction = null;

            inputConnection.resetComposition();
            return;
        }

        inputConnection.resetComposition();

        inputConnection.beginBatchEdit();

        int groupId = 0;

        if(commands.size() <= 0) return;

        int index = commands.size() - 1;

        EditAction action = commands.remove(index);
        action.undo();

        groupId = action.groupId;

        index--;

        // Undo the rest of the same command group
        while(index >= 0 && index < commands.size() && commands.get(index).groupId == groupId) {
            action = commands.remove(index);
            action.undo();

            index--;
        }


        document.parseLines(getTextLinesArray(), this);


        inputConnection.endBatchEdit();
    }

    public int moveRight(){
        if(completion.showing){
            completion.inserting = false;
            completion.applySelected();
        }else {
            resetInput();
            inputConnection.beginBatchEdit();

            if (completion.isShowing()) {
                completion.reset();
            }

            if (cursorPos < lines.get(caretLine).length()) {
                setCursorPos(cursorPos + 1);
            } else {
                if (caretLine < lines.size() - 1) {
                    endGroup();

                    setCurrentLine(getCurrentLineNum() + 1);
                    setCursorPos(0);

                    text.replace(0, text.length(), lines.get(caretLine));
                }
            }

            inputConnection.endBatchEdit();
        }

        return caretLine;
    }

    public int moveUp() {
        if (completion.showing) {
            completion.inserting = false;
            completion.selectPrevious();
        } else {
            resetInput();
            inputConnection.beginBatchEdit();

                if (caretLine > 0) {
                    endGroup();

                    setCurrentLine(getCurrentLineNum() - 1);

                    clampCursorColumn();

                    text.replace(0, text.length(), lines.get(caretLine));
                }

            inputConnection.endBatchEdit();
        }

        return caretLine;
    }

    @Override
    public boolean onCheckIsTextEditor() {
        return !DocumentSettings.viewMode;
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        if (EditorActivity.getDocumentManager().dummyKeyboard)  {
            ConsoleLogger.getInstance().log("Dummy keyboard created");
            Log.v("anWriter kb", "Dummy keyboard created!!!!");
        }
        // android:inputType="none" android:imeOptions="flagNoExtractUi"
        outAttrs.inputType = InputType.TYPE_NULL;
        outAttrs.imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI;

        outAttrs.initialSelStart = getCursorPos();
        outAttrs.initialSelEnd = getCursorPos();

        outAttrs.fieldId = getId();
        outAttrs.fieldName = "SyntaxEditor";

        outAttrs.initialCapsMode = TextUtils.CAP_MODE_SENTENCES;

        if(!onCheckIsTextEditor()){
            return null;
        }

        if(inputConnection == null) inputConnection = new ComposingInputConnection(this, true);

        return inputConnection;
    }



    @Override
    protected void onDraw(Canvas canvas) {
        activeToken = null;//invalidate active token when drawing again
        super.onDraw(canvas);

        // Font size is taken in dp and converted to pixels, rounded to the nearest pixel: size 13
        // at density 1.5 gives 19.5 + 0.5 = 20. The raw size also overwrites fontSizeDp.
        fontSizePx = (int) ((fontSizeDp = EditorActivity.getDocumentManager().getFontSize()) * density + 0.5F);


        paint.setTypeface(typeface);
        paint.setTextSize(fontSizePx);
        paint.setAntiAlias(true);


        charWidth = paint.measureText("a");
        canvas.save();


        List<EditRecord> sameTokenBlocks = new ArrayList<EditRecord>();



        Rect bounds = canvas.getClipBounds();


        int visibleStart = (int) ((bounds.top + getTopScroll()) / lineHeight - 1);
        int visibleEnd = (int) ((bounds.bottom + getTopScroll()) / lineHeight + 1);

        if (visibleEnd > lines.size() )
            visibleEnd = lines.size();

        if (visibleStart < 0 )
            visibleStart = 0;

        if (EditorActivity.getDocumentManager().showLineNumbers && lineNumbersVisible) {
            paint.setColor(gutterColor);//gutter background
            canvas.drawRect(0, 0, gutterWidth, getHeight(), paint);



        }


        canvas.save();

        canvas.clipRect( getLeftPadding(), 0, getWidth(), getHeight());
        paint.setColor(currentLineColor);//line highlight
        canvas.drawRect(getLeftPadding(), lineHeight * caretLine + topOffset - getTopScroll(), getWidth(), lineHeight * (caretLine + 1) + topOffset - getTopScroll(), paint);

        if (hasSelection) {

            paint.setColor(selectionColor);//selection highlight

            int startSelectionLine;
            int endSelectionLine;
            int endSelection;
            int startSelection;
            if (caretLine > anchorLine || (caretLine == anchorLine && anchorColumn < cursorPos)) {
                startSelectionLine = anchorLine;
                endSelectionLine = caretLine;
                startSelection = anchorColumn;
                endSelection = cursorPos;
            } else {
                startSelectionLine = caretLine;
                endSelectionLine = anchorLine;
                startSelection = cursorPos;
                endSelection = anchorColumn;
            }
            if (lines.get(endSelectionLine).length() < endSelection)
                endSelection = lines.get(endSelectionLine).length();

            int virtualStartSelection = getVisualColumn(startSelection, startSelectionLine);//convert to visual position because of tabCount
            int virtualEndSelection = getVisualColumn(endSelection, endSelectionLine);//convert to visual position because of tabCount
            if (startSelectionLine >= visibleStart  && startSelectionLine <= visibleEnd) {
                if (startSelectionLine != endSelectionLine) {
                    canvas.drawRect( (virtualStartSelection * charWidth - getLeftScroll()) + getLeftPadding(),
                            lineHeight * startSelectionLine + topOffset - getTopScroll()
                            , measureTabColumns(lines.get(startSelectionLine),0) * charWidth - getLeftScroll() + getLeftPadding()
                            , lineHeight * (startSelectionLine + 1) + topOffset - getTopScroll()
                            , paint);


                } else {
                    canvas.drawRect((virtualStartSelection * charWidth - getLeftScroll()) + getLeftPadding()
                            , lineHeight * startSelectionLine + topOffset - getTopScroll()
                            , (virtualEndSelection ) * charWidth - getLeftScroll() + getLeftPadding()
                            , lineHeight * (startSelectionLine + 1) + topOffset - getTopScroll()
                            , paint);


                }
            }
            for (int i = startSelectionLine + 1; i < endSelectionLine; i++) {
                canvas.drawRect((0 - getLeftScroll()) + getLeftPadding()
                        , lineHeight * i + topOffset - getTopScroll()
                        , measureTabColumns(lines.get(i),0) * charWidth - getLeftScroll() + getLeftPadding()
                        , lineHeight * (i + 1) + topOffset - getTopScroll()
                        , paint);
            }
            if (endSelectionLine >= visibleStart && endSelectionLine <= visibleEnd)
                if (startSelectionLine != endSelectionLine)
                    canvas.drawRect((0 - getLeftScroll()) + getLeftPadding()
                            , lineHeight * endSelectionLine + topOffset - getTopScroll()
                            , measureTabColumns(lines.get(endSelectionLine).substring(0, endSelection),0) * charWidth - getLeftScroll() + getLeftPadding()
                            , (lineHeight * (endSelectionLine + 1) + topOffset - getTopScroll())
                            , paint);

        }


        int offset = 0;

        int length = lines.size();
        int maxLength = 0;
        //not the best place to count offset but this way we save next loop;

        for (int j = 0; length > j; j++) {
            String line = lines.get(j);
            if (j < visibleStart) {
                offset += EditorActivity.getDocumentManager().lineWrap && (j >= length - 1 || lineNumbers.get(j).intValue() == lineNumbers.get(j + 1).intValue()) ? line.length() : line.length() + 1;
            }
            if (line.length() > maxLength) {
                maxLength = line.length();
            }
        }

        EditRecord currentBlock = null;
        EditRecord targetBlock = null;
        EditRecord sourceBlock = null;

        // This is a character offset, matching how block start and end are used
        // in this method: they are compared with offset and passed through lineAtOffset.
        int cursorOffset = offsetOf(getCurrentLineNum(), getCursorPos());

        for (int i = 0; i < blocks.size(); i++) {

            EditRecord b = blocks.get(i);
            if (cursorOffset >= b.getStart() && cursorOffset <= b.getEnd()) {


                currentBlock = b;
            }
        }

        if (currentBlock != null) {//search token
            Cursor2 cursor = document.findTokenAt(cursorOffset);


            Candidate token = cursor.current;
            if (token == null)
            {
                token = cursor.parent;
            }

            if (token != null) {
                // fails for a token kind without a registered type
                int type = EditorActivity.getDocumentManager().getTokenTypes().get(token.kind.name);
            }

            List<Candidate> tokens = document.getTokens();
            // A token with no current kind, or whose kind has an empty pair, is treated as
            // the closing side. Otherwise its pair names the closing kind to look for.
            if (cursor.current == null || cursor.current.kind.pair.equals("")) {
                if (token != null) {
                    boolean found = false;
                    for (int i = 0; i < document.elements.size(); i++)
                        if (document.elements.get(i).name.equals(token.kind.name)) {
                            found = true;
                            break;
                        }
                    if (found) {
                        // search backwards for the opening token
                        int countToken = 0;
                        for (int i = cursor.previousIndex; i >= 0; i--) {
                            Candidate otherToken = tokens.get(i);
                            if (otherToken.kind.name.equals(token.kind.name) && token.value.equals(otherToken.value)) {
                                countToken++;
                            } else if (token.kind.name.equals(otherToken.kind.pair) && token.value.equals(otherToken.value)) {
                                if (countToken <= 0) {
                                    sourceBlock = otherToken.editItem;
                                    targetBlock = token.editItem;
                                    break;
                                } else {
                                    countToken--;
                                }
                            }


                        }
                    }
                }
            } else {
                // search forwards for the closing token
                int countToken = 0;
                Candidate otherToken = null;
                for (int i = cursor.nextIndex; i < tokens.size(); i++)//search same name
                {
                    otherToken = tokens.get(i);
                    if (otherToken.kind.name.equals(token.kind.name) && token.value.equals(otherToken.value)) {
                        countToken++;
                    } else if (token.kind.pair.equals(otherToken.kind.name) && token.value.equals(otherToken.value)) {
                        if (countToken <= 0) {
                            sourceBlock = token.editItem;
                            targetBlock = otherToken.editItem;
                            break;
                        } else {
                            countToken--;
                        }
                    }


                }
            }
            if (token != null && token.kind.showRepeats && token.value != null && !token.value.equals("")) {//always highlight tokens with same name


                for (int i = 0; i < tokens.size(); i++) {
                    Candidate otherToken = tokens.get(i);
                    if (otherToken != token && otherToken.kind.name.equals(token.kind.name))
                        if (otherToken.value.equals(token.value)) {
                            sameTokenBlocks.add(otherToken.editItem);

                        }
                }


            }
        }

        // Gutter bracket range from the cursor line to the line where the parent block starts,
        // swapped below so that bracketStartLine never exceeds bracketEndLine.
        int bracketStartLine = 0;
        int bracketEndLine = 0;
        if (currentBlock != null && currentBlock.getParent() != null) {
            bracketStartLine = getCurrentLineNum();
            bracketEndLine = lineAtOffset(currentBlock.getParent().getStart());


            if (bracketEndLine < bracketStartLine) {//invert
                int aux = bracketEndLine;
                bracketEndLine = bracketStartLine;
                bracketStartLine = aux;
            }
        }

        // a matched token pair takes the place of the enclosing block
        if (sourceBlock != null && targetBlock.getParent() != null) {
            bracketStartLine = lineAtOffset(sourceBlock.getStart());
            bracketEndLine = lineAtOffset(targetBlock.getStart());


            if (bracketEndLine < bracketStartLine) {//invert
                int aux = bracketEndLine;
                bracketEndLine = bracketStartLine;
                bracketStartLine = aux;
            }
        }


        // Each visible row is split into coloured segments in rowSegments, then drawn left to
        // right.
        for (int i = visibleStart; i < visibleEnd; i++) {

            String line = lines.get(i);

            EditRecord block = null;

            int acumOffset = offset + line.length();
            int lineStart = offset;
            rowSegments.clear();


            {
                int bsize = blocks.size();
                int left = 0, right = bsize - 1;
                int count = 0;
                while (right - left > 50) {

                    int median = (right + left) / 2;
                    block = blocks.get(median);
                    if (block.getStart() < offset)
                        left = median;
                    else
                        right = median;
                    count = left;
                }


                boolean lineEnded = false;
                for (int j = count; j < bsize; j++) {
                    block = blocks.get(j);
                    boolean highlight = false;

                    if (currentBlock != null && currentBlock.getParent() != null && (block == currentBlock || block == currentBlock.getParent()))
                        highlight = true;

                    if (sourceBlock != null && targetBlock != null && (block == sourceBlock || block == targetBlock))
                        highlight = true;

                    if (sameTokenBlocks.contains(block))
                        highlight = true;


                    if (block.getStart() < offset) {
                        if (offset >= block.getEnd())
                            continue; //block already passed
                    }

                    if (block.getStart() > acumOffset && acumOffset >= block.getEnd())
                        break;

                    if (block.getStart() > offset && acumOffset >= block.getStart()) {



                        int size;
                        if (acumOffset >= block.getEnd()) {
                            size = block.getStart() - lineStart - 1;

                            EditRecord b = new EditRecord(offset - lineStart, size, cursorColor, null, -1);
                            rowSegments.add(b);
                            size = block.getEnd() - block.getStart();

                            b = new EditRecord(block.getStart() - lineStart, block.getStart() - lineStart + size - 1, block.getColor(), block.getParent(), block.getTokenType());
                            rowSegments.add(b);
                            offset = block.getEnd();
                            b.setHighlighted(highlight);
                        }
                        // check middle interception
                        else {
                            size = block.getStart() - lineStart - 1;
                            EditRecord b = new EditRecord(offset - lineStart, size, cursorColor, null, -1);//important

                            rowSegments.add(b);


                            size = acumOffset - lineStart - 1;
                            b = new EditRecord(block.getStart() - lineStart, size, block.getColor(), block.getParent(), block.getTokenType());


                            rowSegments.add(b);
                            b.setHighlighted(highlight);

                            offset = acumOffset;

                        }

                    }//regular
                    else if (block.getEnd() > offset && acumOffset >= block.getEnd()) {

                        int size = block.getEnd() - lineStart - 1;

                        EditRecord b = new EditRecord(offset - lineStart, size, block.getColor(), block.getParent(), block.getTokenType());


                        rowSegments.add(b);
                        offset = block.getEnd();

                        b.setHighlighted(highlight);


                    } else if (block.getStart() <= offset && acumOffset <= block.getEnd()) {
                        EditRecord b = new EditRecord(offset - lineStart, acumOffset - lineStart - 1, block.getColor(), block.getParent(), block.getTokenType());


                        rowSegments.add(b);

                        b.setHighlighted(highlight);

                        acumOffset++;//line break
                        if (EditorActivity.getDocumentManager().lineWrap && i < lineNumbers.size() - 1 && lineNumbers.get(i).intValue() == lineNumbers.get(i + 1).intValue())
                            acumOffset--;//wrapped line has no line break
                        lineEnded = true;
                        break;
                    }//rest of the line without block
                    else if (block.getStart() > offset || acumOffset < block.getEnd()) {

                        int cursor = offset - lineStart;
                        int size = acumOffset - lineStart - 1;//line only
                        if (cursor <= size) {

                            EditRecord b = new EditRecord(cursor, size, cursorColor, null, -1);


                            rowSegments.add(b);
                        }

                        acumOffset++;//line break
                        if (EditorActivity.getDocumentManager().lineWrap && i < lineNumbers.size() - 1 && lineNumbers.get(i).intValue() == lineNumbers.get(i + 1).intValue())
                            acumOffset--;//wrapped line has no line break
                        lineEnded = true;
                        break;
                    }

                }
                if (!lineEnded)
                    acumOffset = offset;
            }





            if (acumOffset < lineStart + line.length()) {
                EditRecord b = new EditRecord(acumOffset - lineStart, line.length() - 1, cursorColor, null, -1);
                rowSegments.add(b);

            }



            int visualcolumn = 0;
            int pos = 0;


            for (int j = 0; j < rowSegments.size(); j++) {
                EditRecord b = rowSegments.get(j);

                try {
                    if (EditorActivity.getDocumentManager().monoSupport && pos > getWidth() - getLeftPadding() + getLeftScroll()) {
                        break;
                    }
                    if (!EditorActivity.getDocumentManager().monoSupport && visualcolumn * charWidth > getWidth() - getLeftPadding() + getLeftScroll()) {
                        break;
                    } else if (getVisualColumn(visualcolumn - b.getStart() + b.getEnd() + 1, i) * charWidth < getLeftScroll()) {
                        // scrolled out on the left: only advance the columns
                        String text = line.substring(b.getStart(), b.getEnd() + 1);
                        if (EditorActivity.getDocumentManager().monoSupport) {
                            pos += measureTabWidth(text, visualcolumn, paint);
                        }
                        visualcolumn = measureTabColumns(text, visualcolumn);
                    } else {
                        String text = line.substring(b.getStart(), b.getEnd() + 1);


                        StringBuilder builder = new StringBuilder(text);


                        int tabcolumns = visualcolumn;
                        for (int k = 0; k < builder.length(); k++) {
                            if (builder.charAt(k) == 9) {

                                builder.setCharAt(k, ' ');
                                while (true) {
                                    int column = tabcolumns + 1;
                                    if (column % tabSize == 0)
                                        break;
                                    builder.insert(k, ' ');//accepts char

                                    k++;
                                    tabcolumns = column;

                                }
                            }
                            tabcolumns++;
                        }
                        String s = builder.toString();//tabs expanded to spaces


                        if (EditorActivity.getDocumentManager().spellCheck && (b.getColor() == EditorActivity.getDocumentManager().getNoValue() || b.getColor() == DocumentSettings.COLOR_SLATE)) {
                            ArrayList<TokenMatch> values = new ArrayList<TokenMatch>();

                            Matcher matcher = tokenPattern.matcher(s);
                            Matcher rawMatcher = tokenPattern.matcher(text);


                            while (matcher.find()) {
                                String term = matcher.group();
                                int start = matcher.start();
                                int end = matcher.end();
                                TokenMatch match = new TokenMatch(term, start, end);
                                values.add(match);
                                if (rawMatcher.find()) {
                                    match.endPos = rawMatcher.end() + b.getStart();
                                    match.beginPos = rawMatcher.start() + b.getStart();
                                    if (getCurrentLineNum() == i) {

                                        if (getCursorPos() >= match.beginPos && getCursorPos() <= match.endPos) {
                                            activeToken = match;
                                        }
                                    }
                                }
                                tokenCounter++;
                                tokenTexts.put(new Integer(tokenCounter), term);
                                if (suggestionsByWord.containsKey(term)) {//use cache for speed
                                    SpellData current = suggestionsByWord.get(term);
                                    match.state = current.count;
                                } else {

                                    SpellData current = new SpellData();
                                    current.count = 2;
                                    suggestionsByWord.put(term, current);
                                    if (keywords.contains(term.toLowerCase())) {//known word
                                        match.state = 1;
                                        current.count = 1;
                                    }
                                }
                            }//end loop

                            {
                                paint.setColor(Color.RED);
                                float width = paint.getStrokeWidth();
                                paint.setStrokeWidth(3 * density);
                                for (int k = 0; k < values.size(); k++) {
                                    TokenMatch token = values.get(k);
                                    if (token.state == 2) {//word not in the dictionary
                                        if (EditorActivity.getDocumentManager().monoSupport)
                                            canvas.drawLine(pos - getLeftScroll() + getLeftPadding() + token.startColumn * charWidth
                                                    , lineHeight * (i + 1) + topOffset - getTopScroll()//only 1 line
                                                    , pos - getLeftScroll() + getLeftPadding() + token.endColumn * charWidth
                                                    , lineHeight * (i + 1) + topOffset - getTopScroll()//only 1 line
                                                    , paint);
                                        else {
                                            canvas.drawLine((token.startColumn + visualcolumn) * charWidth - getLeftScroll() + getLeftPadding()
                                                    , lineHeight * (i + 1) + topOffset - getTopScroll()//only 1 line
                                                    , (token.endColumn + visualcolumn) * charWidth - getLeftScroll() + getLeftPadding()
                                                    , lineHeight * (i + 1) + topOffset - getTopScroll()//only 1 line
                                                    , paint);
                                        }
                                    }


                                }
                                paint.setStrokeWidth(width);
                            }


                        }


                        paint.setUnderlineText(false);
                        if (b.isHighlighted()) {

                            paint.setColor(b.getColor());
                            float x1 = 0, y1 = 0, x2 = 0, y2 = 0;

                            if (EditorActivity.getDocumentManager().monoSupport) {
                                canvas.drawLine(pos - getLeftScroll() + getLeftPadding()
                                        , lineHeight * (i) + topOffset - getTopScroll()
                                        , pos + s.length() * charWidth - getLeftScroll() + getLeftPadding()
                                        , lineHeight * (i) + topOffset - getTopScroll()
                                        , paint);
                                canvas.drawLine(pos - getLeftScroll() + getLeftPadding()
                                        , lineHeight * (i) + topOffset - getTopScroll()
                                        , pos - getLeftScroll() + getLeftPadding()
                                        , lineHeight * (i + 1) + topOffset - getTopScroll()
                                        , paint);
                                canvas.drawLine(pos + s.length() * charWidth - getLeftScroll() + getLeftPadding()
                                        , lineHeight * (i) + topOffset - getTopScroll()
                                        , pos + s.length() * charWidth - getLeftScroll() + getLeftPadding()
                                        , lineHeight * (i + 1) + topOffset - getTopScroll()
                                        , paint);
                                x1 = pos - getLeftScroll() + getLeftPadding();
                                y1 = lineHeight * (i + 1) + topOffset - getTopScroll();
                                x2 = pos + s.length() * charWidth - getLeftScroll() + getLeftPadding();
                                y2 = lineHeight * (i + 1) + topOffset - getTopScroll();
                            } else {
                                canvas.drawLine(visualcolumn * charWidth - getLeftScroll() + getLeftPadding()
                                        , lineHeight * (i) + topOffset - getTopScroll()
                                        , (visualcolumn + s.length()) * charWidth - getLeftScroll() + getLeftPadding()
                                        , lineHeight * (i) + topOffset - getTopScroll()
                                        , paint);
                                canvas.drawLine(visualcolumn * charWidth - getLeftScroll() + getLeftPadding()
                                        , lineHeight * (i) + topOffset - getTopScroll()
                                        , visualcolumn * charWidth - getLeftScroll() + getLeftPadding()
                                        , lineHeight * (i + 1) + topOffset - getTopScroll()
                                        , paint);
                                canvas.drawLine((visualcolumn + s.length()) * charWidth - getLeftScroll() + getLeftPadding()
                                        , lineHeight * (i) + topOffset - getTopScroll()
                                        , (visualcolumn + s.length()) * charWidth - getLeftScroll() + getLeftPadding()
                                        , lineHeight * (i + 1) + topOffset - getTopScroll()
                                        , paint);
                                x1 = visualcolumn * charWidth - getLeftScroll() + getLeftPadding();
                                y1 = lineHeight * (i + 1) + topOffset - getTopScroll();
                                x2 = (visualcolumn + s.length()) * charWidth - getLeftScroll() + getLeftPadding();
                                y2 = lineHeight * (i + 1) + topOffset - getTopScroll();
                            }
                            canvas.drawLine(x1
                                    , y1
                                    , x2
                                    , y2
                                    , paint);
                        }

                        paint.setColor(b.getColor());

                        if (EditorActivity.getDocumentManager().monoSupport) {
                            canvas.drawText(s, pos - getLeftScroll() + getLeftPadding()
                                    , lineHeight * (i + 1) - getTopScroll()
                                    , paint);
                            pos += paint.measureText(s);
                        } else {
                            canvas.drawText(s, visualcolumn * charWidth - getLeftScroll() + getLeftPadding()
                                    , lineHeight * (i + 1) - getTopScroll()
                                    , paint);
                        }
                        visualcolumn += builder.length();


                    }
                } catch (Exception er) {


                    if (EditorActivity.getDocumentManager().debugEnabled) {

                        ErrorLogger.getInstance().log("Exception while drawing:" + er.getLocalizedMessage());
                        Log.v("anWriter", "Error while drawing" + er);
                    }

                }

            }
            offset = acumOffset;
        }


        canvas.restore();
        canvas.save();
        canvas.clipRect(0, 0, getWidth(), getHeight());

        paint.setColor(cursorColor);//cursor
        int cursorColumn = getVisualColumn(cursorPos, getCurrentLineNum());//check column visual

        if (isSelecting()) {
            int anchorVisualColumn = getVisualColumn(anchorColumn, anchorLine);
            drawCursor(canvas, EditorActivity.getDocumentManager().monoSupport ? anchorColumn : anchorVisualColumn, anchorLine);
        }
        drawCursor(canvas, EditorActivity.getDocumentManager().monoSupport ? getCursorPos() : cursorColumn, getCurrentLineNum());

        if (completion.isShowing()) {

            completion.draw(canvas);

        }



        //vertical scroll bar
        int scrollHeight = (int) (this.getHeight() * ((float) (visibleEnd - visibleStart) / (float) lines.size()));
        if (scrollHeight < scrollbarWidth * 5)
            scrollHeight = scrollbarWidth * 5;
        paint.setColor(scrollbarColor);
        canvas.drawRect(getWidth() - (float) scrollbarWidth - (float) edgeMargin
                , this.getHeight() * ((float) visibleStart / (float) lines.size()) + edgeMargin
                , getWidth() - (float) edgeMargin
                , this.getHeight() * ((float) visibleStart / (float) lines.size()) + (scrollHeight) - (float) edgeMargin * 1.0f
                , paint);

        //horizontal scroll bar
        float maxRowWidth = maxLength * charWidth;
        float viewportWidth = getWidth() - getLeftPadding();
        int scrollWidth = (int) (viewportWidth * (viewportWidth / maxRowWidth));

        // Below five times scrollbarWidth, the width is raised to six times.
        if (scrollWidth < scrollbarWidth * 5) {//minimum scroll
            scrollWidth = scrollbarWidth * 6;
        } else if (scrollWidth > getWidth() - getLeftPadding()) {
            scrollWidth = getWidth() - getLeftPadding();
        }


        canvas.drawRect(getLeftPadding() + viewportWidth * (getLeftScroll() / maxRowWidth) + scrollbarWidth
                , (float) getHeight() - scrollbarWidth - edgeMargin
                , getLeftPadding() + viewportWidth * (getLeftScroll() / maxRowWidth) + scrollWidth - scrollbarWidth * 3
                , (float) getHeight() - edgeMargin
                , paint);
        canvas.restore();
        if (EditorActivity.getDocumentManager().showLineNumbers) {
            canvas.save();
            canvas.clipRect(0, 0, getLeftPadding(), getHeight());

            for (int i = visibleStart; i < visibleEnd; i++) {   //line numbers


                if (EditorActivity.getDocumentManager().lineWrap) {
                    if (lineNumbersVisible && lineNumbers.size() > i && (i < 1 || lineNumbers.get(i).intValue() != lineNumbers.get(i - 1).intValue())) {
                        paint.setColor(Color.WHITE);//line numbers
                        canvas.drawText(String.valueOf(lineNumbers.get(i).intValue() + 1), 0, lineHeight * (i + 1) - getTopScroll(), paint);
                    }
                } else {
                    if (lineNumbersVisible) {
                        paint.setColor(Color.WHITE);//line numbers
                        canvas.drawText(String.valueOf(1 + i), 0, lineHeight * (1 + i) - getTopScroll(), paint);
                    }
                }

            }
            // Bracket drawn 5 px left of the text area, from bracketStartLine to bracketEndLine, with short
            // ticks at both ends.
            if (currentBlock != null && currentBlock.getParent() != null && (bracketEndLine != bracketStartLine)) {
                //left panel
                canvas.drawLine(this.getLeftPadding() - 5
                        , lineHeight * bracketStartLine - getTopScroll() + lineHeight / 2
                        , this.getLeftPadding() - 5
                        , lineHeight * bracketEndLine - getTopScroll() + lineHeight / 2
                        , paint);


                canvas.drawLine(this.getLeftPadding() - 5
                        , lineHeight * bracketStartLine - getTopScroll() + lineHeight / 2
                        , this.getLeftPadding()
                        , lineHeight * bracketStartLine - getTopScroll() + lineHeight / 2
                        , paint);


                canvas.drawLine(this.getLeftPadding() - 5
                        , lineHeight * bracketEndLine - getTopScroll() + lineHeight / 2
                        , this.getLeftPadding()
                        , lineHeight * bracketEndLine - getTopScroll() + lineHeight / 2
                        , paint);

            }


            canvas.restore();
        }

        paint.setColor(Color.WHITE);

        drawButtonIcons(canvas);

        canvas.save();
        canvas.clipRect(getWidth() - 16 * 9 * density, getHeight() - 16 * density, getWidth(), getHeight());

        String title = EditorActivity.getDocumentManager().getCurrentDocument().getFileName();
        paint.setTextSize(11 * density);
        if (EditorActivity.getDocumentManager().lightTheme)
            paint.setColor(Color.DKGRAY);
        canvas.drawText(title, getWidth() - 16 * 9 * density, getHeight() - 4 * density, paint);
        canvas.restore();
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        if (MotionEvent.ACTION_SCROLL == event.getAction()) {
            float vScroll = event.getAxisValue(MotionEvent.AXIS_VSCROLL);

            if (completion.isShowing() && completion.getBounds().contains((int) event.getX() + gutterWidth, (int) event.getY())) {
                if (vScroll < 0)
                    completion.scrollByPixels(-Math.round(vScroll * completion.getItemHeight()));
                else completion.scrollByItems(-Math.round(vScroll * completion.getItemHeight()));
            } else {
                completion.reset();
                setTopScroll(getTopScroll() - (int) (vScroll * lineHeight));
            }

            invalidate();
        }

        return super.onGenericMotionEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        ignoreTouch = false;
        if (null != inputConnection) {
            inputConnection.beginBatchEdit();
        }
        int uchar = event.getUnicodeChar(event.getMetaState());
        // Combining accents are a special case, since in a single event they
        // modify the NEXT character to add the accent
        int dead_char = uchar & KeyCharacterMap.COMBINING_ACCENT;
        if (dead_char != 0) {
                deadKeyPending = true;
                deadKeyChar = uchar & KeyCharacterMap.COMBINING_ACCENT_MASK;
                if (null != inputConnection) {
                    inputConnection.endBatchEdit();
                }
                return false;
        } else {
                if (deadKeyPending) {
                        int composed_char = KeyEvent.getDeadChar(deadKeyChar, uchar);
                        uchar = (composed_char != 0) ? composed_char : uchar;
                        deadKeyPending = false;
                        deadKeyChar = 0;
                }
        }

        if (KeyEvent.KEYCODE_INSERT == keyCode) {
            String s = "";
            for (int i = 0; i < EditorActivity.getDocumentManager().getDocuments().size(); i++) {
                s = s + EditorActivity.getDocumentManager().getDocuments().get(i).getFileName() + " ";
            }
        }

        if (keyCode == KeyEvent.KEYCODE_C && event.isCtrlPressed() && isSelecting()) {
            copySelection();
            Toast.makeText(getContext(), getContext().getString(R.string.copied), Toast.LENGTH_SHORT).show();
        } else if (keyCode == KeyEvent.KEYCODE_X && event.isCtrlPressed() && isSelecting()) {
            copySelection();
            deleteSelection();
            Toast.makeText(getContext(), getContext().getString(R.string.cutted), Toast.LENGTH_SHORT).show();
        }

        if (hasSelection) {
            /* Selection in progress: plain navigation ends it */
            if (!event.isShiftPressed() && !completion.isShowing()
                    && ((keyCode >= KeyEvent.KEYCODE_DPAD_UP && keyCode <= KeyEvent.KEYCODE_DPAD_RIGHT)
                    || KeyEvent.KEYCODE_MOVE_END == keyCode || KeyEvent.KEYCODE_MOVE_HOME == keyCode
                    || KeyEvent.KEYCODE_PAGE_UP == keyCode || KeyEvent.KEYCODE_PAGE_DOWN == keyCode)) {
                clearSelection();
            }
        } else {
            /* No selection: shift + navigation starts one */
            if (event.isShiftPressed()
                    && ((keyCode >= KeyEvent.KEYCODE_DPAD_UP && keyCode <= KeyEvent.KEYCODE_DPAD_RIGHT)
                    || KeyEvent.KEYCODE_MOVE_END == keyCode
                    || KeyEvent.KEYCODE_MOVE_HOME == keyCode
                    || KeyEvent.KEYCODE_PAGE_UP == keyCode
                    || KeyEvent.KEYCODE_PAGE_DOWN == keyCode)) {
                startSelection();
            }
        }
        if (KeyEvent.KEYCODE_DPAD_UP == keyCode) {
            moveUp();
            invalidate();
            if (null != inputConnection) {
                inputConnection.endBatchEdit();
            }
            return true;

        }

        if (KeyEvent.KEYCODE_DPAD_DOWN == keyCode) {
            moveDown();
            invalidate();
            if (null != inputConnection) {
                inputConnection.endBatchEdit();
            }
            return true;
        }

        if (KeyEvent.KEYCODE_DPAD_LEFT == keyCode) {
            moveLeft();
            invalidate();
            if (null != inputConnection) {
                inputConnection.endBatchEdit();
            }
            return true;
        }

        if (KeyEvent.KEYCODE_DPAD_RIGHT == keyCode) {
            moveRight();
            invalidate();
            if (null != inputConnection) {
                inputConnection.endBatchEdit();
            }
            return true;
        }

        if (KeyEvent.KEYCODE_PAGE_UP == keyCode) {
            pageUp();
            invalidate();
            if (null != inputConnection) {
                inputConnection.endBatchEdit();
            }
            return true;
        }


        if (KeyEvent.KEYCODE_PAGE_DOWN == keyCode) {
            pageDown();
            invalidate();
            if (null != inputConnection) {
                inputConnection.endBatchEdit();
            }
            return true;
        }

        if (KeyEvent.KEYCODE_MOVE_HOME == keyCode && event.isCtrlPressed()) {
            updateSelectionInfo();
            setCursorPos(0);
            setCurrentLine(0);
            if(completion.isShowing()) completion.reset();
            invalidate();
            if (null != inputConnection) {
                inputConnection.endBatchEdit();
            }
            return true;
        }
        if (KeyEvent.KEYCODE_MOVE_HOME == keyCode) {
            updateSelectionInfo();

            setCursorPos(0);
            if(completion.isShowing()) completion.reset();
            invalidate();
            if (null != inputConnection) {
                inputConnection.endBatchEdit();
            }
            return true;
        }

        if (KeyEvent.KEYCODE_MOVE_END == keyCode && event.isCtrlPressed()) {
            updateSelectionInfo();
            setCurrentLine(
                    this.getLinesCount() - 1);
            setCursorPos(0);
            if(completion.isShowing()) completion.reset();
            invalidate();
        }
        else if (KeyEvent.KEYCODE_MOVE_END == keyCode) {
            updateSelectionInfo();
            setCursorPos(
                    getCurrentLine().length());
            if(completion.isShowing()) completion.reset();
            invalidate();
        }
        else if (KeyEvent.KEYCODE_DEL == keyCode) {
            beginGroup();
            if (hasSelection) {
                deleteSelection();
                if (null != inputConnection) {
                    inputConnection.endBatchEdit();
                }
                return true;
            }

            BackspaceEdit r = new BackspaceEdit(getCurrentLineNum(), getCursorPos(), 1);
            r.apply();
            addCommand(r);
            endGroup();
            if(completion.isShowing()) completion.refresh();
        }  else if (KeyEvent.KEYCODE_FORWARD_DEL == keyCode) {
            beginGroup();
            if (hasSelection) {
                deleteSelection();
            } else {
                if (!(getCursorPos() < (getCurrentLine().length()))) {
                    if (getCurrentLineNum() < (getLinesCount() - 1)) {
                        RemoveEdit r = new RemoveEdit(
                                getCurrentLineNum(), getCursorPos(),
                                getCurrentLineNum() + 1, 0);
                        r.apply();
                        addCommand(r);
                    }
                } else {
                    RemoveEdit r = new RemoveEdit(
                            getCurrentLineNum(), getCursorPos(),
                            getCurrentLineNum(), getCursorPos() + 1);
                    r.apply();
                    addCommand(r);
                }
            }
            endGroup();
        } else if (KeyEvent.KEYCODE_ENTER == keyCode) {
            if (completion.showing) {
                completion.applySelected();
                if (null != inputConnection) {
                    inputConnection.endBatchEdit();
                }
                return true;
            }
            beginGroup();
            if (hasSelection) {
                deleteSelection();
            }
            AddText a;
            a = new AddText(getCurrentLineNum(), getCursorPos(), "" + (char) uchar);
            a.apply();
            addCommand(a);

            endGroup();
        }
        else if  (KeyEvent.KEYCODE_SPACE == keyCode && event.isCtrlPressed() ) {
            if (null != inputConnection) {
                inputConnection.endBatchEdit();
            }
            return false;
        }
        else if  ((KeyEvent.KEYCODE_V == keyCode) && event.isCtrlPressed() ) {
            beginGroup();
            if (hasSelection) {
                deleteSelection();
            }
            pasteFromClipboard();
            endGroup();
        }
        else if  (KeyEvent.KEYCODE_Z == keyCode && event.isCtrlPressed() ) {
            if(hasSelection) clearSelection();
            undo();
        }  else if  (KeyEvent.KEYCODE_P == keyCode && event.isCtrlPressed() && event.isShiftPressed()) {
            Document d = EditorActivity.getDocumentManager().getCurrentDocument();
            if (d.getFileName().endsWith(".html") || d.getFileName().endsWith(".htm"))
                previewHtml();
        }
        else if  (KeyEvent.KEYCODE_P == keyCode && event.isCtrlPressed()) {

            ((EditorActivity) getContext()).onSettings();
        }

        else if  (KeyEvent.KEYCODE_S == keyCode && event.isCtrlPressed() && !event.isShiftPressed()) {
            ((EditorActivity) getContext()).saveDocument();
        }
        else if  (KeyEvent.KEYCODE_T == keyCode && event.isCtrlPressed()) {
            toggleFullscreen();
        }

        else if  (KeyEvent.KEYCODE_O == keyCode && event.isCtrlPressed()) {
            ((EditorActivity) getContext()).onOpenFile();
        }
        else if  (KeyEvent.KEYCODE_N == keyCode && event.isCtrlPressed()) {
            EditorActivity activity = (EditorActivity) getContext();
            activity.saveState();
            activity.openNewDocument();
        }

        else if  (KeyEvent.KEYCODE_S == keyCode && event.isCtrlPressed() && event.isShiftPressed()) {
            Document d = EditorActivity.getDocumentManager().getCurrentDocument();
            ((EditorActivity) getContext()).saveDocumentAs(d);
        }
        else if  ((KeyEvent.KEYCODE_D == keyCode) && event.isCtrlPressed() ) {
            ((EditorActivity) getContext()).toggleDrawer();
        }
        else if  ((KeyEvent.KEYCODE_W == keyCode) && event.isCtrlPressed() ) {
            ((EditorActivity) getContext()).closeDocument(EditorActivity.getDocumentManager().getCurrentDocument(),
                    EditorActivity.getDocumentManager().getCurrentDocument());
        }
        else if  ((KeyEvent.KEYCODE_F == keyCode) && event.isCtrlPressed() ) {
            ((EditorActivity) getContext()).toggleSearchBar();
        }
        else if  ((KeyEvent.KEYCODE_A == keyCode) && event.isCtrlPressed() ) {
            selectAll();
    }
    else if (event.isShiftPressed() && keyCode == KeyEvent.KEYCODE_TAB) {
        Log.v("anWriter kb", "Trying to call context menu");
        if (null != inputConnection) {
            inputConnection.endBatchEdit();
        }
        completion.inserting = false;
        toggleCompletion();
        return true;
    } else if (event.isCtrlPressed() && keyCode == KeyEvent.KEYCODE_TAB) {

            openNextDocument();
        }
        else {
            // Insert input characters directly
            int character = event.getUnicodeChar();
            if (character != 0) {
                beginGroup();
                if (hasSelection) {
                    deleteSelection();
                }

                AddText a;
                a = new AddText(getCurrentLineNum(), getCursorPos(), (char)uchar + "");
                a.apply();
                addCommand(a);
                endGroup();
                if(applyCompletion((char)uchar +"")) {
                    if (null != inputConnection) {
                        inputConnection.endBatchEdit();
                    }
                    return super.onKeyDown(keyCode, event);
                }
                   if(completion.showing) completion.refresh();
                   if (KeyEvent.KEYCODE_TAB == keyCode) {
                       if (null != inputConnection) {
                           inputConnection.endBatchEdit();
                       }
                       return true;
                   }
            }
        }
        if (null != inputConnection) {
            inputConnection.endBatchEdit();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (KeyEvent.KEYCODE_DPAD_UP == keyCode
                || KeyEvent.KEYCODE_DPAD_DOWN == keyCode
                || KeyEvent.KEYCODE_DPAD_LEFT == keyCode
                || KeyEvent.KEYCODE_DPAD_RIGHT == keyCode
                || KeyEvent.KEYCODE_ENTER == keyCode
                || KeyEvent.KEYCODE_DEL == keyCode
                || KeyEvent.KEYCODE_TAB == keyCode) {

            return true;
        }

        return super.onKeyUp(keyCode, event);
    }

    /**
     * Callback function: given size specs passed by the parent View,
     * determine our desired width and height.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int wrapWidth = 0;
        int wrapHeight = 0;
        // Determine desired size from size spec passed to us
        int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);

        this.updateMetrics();

        for (int i = 0; i < lines.size(); i++) {
            if (lines.get(i).length() > wrapWidth) {
                wrapWidth = lines.get(i).length();
            }
        }
        wrapWidth *= charWidth;
        wrapHeight = (int) ((lines.size()) * lineHeight);

        this.contentHeight = wrapHeight;

        // Width policy
        if (widthSpecMode == MeasureSpec.EXACTLY) {
            wrapWidth = widthSpecSize;
        } else if (widthSpecMode == MeasureSpec.AT_MOST) {
            wrapWidth = Math.min(widthSpecSize, wrapWidth);
        }
        // Height policy
        if (heightSpecMode == MeasureSpec.EXACTLY) {
            wrapHeight = heightSpecSize;
        } else if (heightSpecMode == MeasureSpec.AT_MOST) {
            wrapHeight = Math.min(heightSpecSize, wrapHeight);
        }
        // Required call: set width and height
        setMeasuredDimension(wrapWidth, wrapHeight);
    }


    /**
     * callback function: when resizing the editor view,
     * ensure that the cursor is still visible.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        if (completion.isShowing()) {
            // calculate completion height to avoid cursor overlap
           int topMargin = (int)
                    (lineHeight*(getCurrentLineNum()+1) ) - getTopScroll();
            int completionHeight=completion.computeHeight(h - topMargin,
                    (int)(charWidth*20f), h);
            if(completionHeight<topMargin) setTopScroll(getTopScroll()+completionHeight);
                else {
                int scroll =
                        (int) ((getCurrentLineNum()) * lineHeight);
                setTopScroll(scroll);
            } int topMarginNew = (int) (lineHeight*(getCurrentLineNum()+1) ) - getTopScroll();
            completion.computeHeight(h - topMarginNew,
                    (int)(charWidth*20f), h);
            invalidate();
            showCursorPopup();

        }
 		// The view's text is written back into the document and reloaded. The cursor is read
 		// before setText and setDataFromDoc replace the view data, then mapped back through
 		// keepFirst/keepSecond.
		((EditorActivity) getContext()).saveState();
    	Document doc = EditorActivity.getDocumentManager().getCurrentDocument();
    	int l = doc.currentLine;
    	int pos = doc.cursorPos;
		doc.setText(getText());
    	this.setDataFromDoc(EditorActivity.getDocumentManager().getCurrentDocument());

        setCurrentLine(
                keepFirst(
                        l, pos));
        setCursorPos(
                keepSecond(
                        l, pos));
    	doc.updateEditor(this);

        if ((lineHeight*(getCurrentLineNum()+1)) -  getTopScroll()>h) {
            int scroll = (int) ((getCurrentLineNum() + scrollMargin + 1) * lineHeight) - h;
            setTopScroll(scroll);
        }
        linesPerPage = (int)(h/lineHeight);
        // Update our idea of what part of the text is displayed
        updateGutterWidth();
        // Now we can call our superclass
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        if (((EditorActivity)getContext()).isDrawerOpen()) {
            return false;
        }
        boolean ignored = ignoreTouch;
        readOnly2 = false;
        ignoreTouch = false;
        if (ignored) {
            requestFocus();
            return false;
        }
        int action = event.getAction();

        // A selection drag, the dirty flag or a word selection end the gesture here, so the lift
        // neither moves the cursor nor scrolls.
        if (MotionEvent.ACTION_UP == action) {

            this.velocityTracker.recycle();
            velocityTracker = null;
            fingerDown=false;
            if (selectionDragActive) {
                selectionDragActive = false;

                return false;
            }
            if (dirty ) {
                dirty = false;
                return false;
            }
            if (wordSelected) {
                wordSelected = false;
                return false;
            }

            float upX = event.getX() - getLeftPadding();
            float upY = event.getY();
            if (completion.isShowing()
                    && completion.getBounds().
                    contains(
                            (int)downTouchX + gutterWidth,
                            (int)downTouchY)) {
                completion.scrollByItems((int)
                        (lastTouchY-upY));
                if (Math.abs(downTouchX-upX)<charWidth/2
                    && Math.abs(downTouchY-upY)<lineHeight/2) {
                    // With insertOnTap set, a tap picks and inserts the item; otherwise it only
                    // picks it.
                    if (completion.insertOnTap) {
                        completion.pickIndexAt((int) upY);
                        completion.applySelected();
                        return false;
                    }
                    completion.pickIndexAt((int) upY);
                    return false;
                }
            } else {
                if (onTouchButtons(event.getX(), event.getY())) return false;

                // Non-selecting tap: move cursor
                if (Math.abs(downTouchX-upX)<charWidth/2
                        && Math.abs(downTouchY-upY)<lineHeight/2) {
                    if (hasSelection) {
                        clearSelection();
                    }

                    int line = lineAtY((int) event.getY() + getTopScroll());

                    setCurrentLineOnly(line);
                    scheduleRedraw();
                    int col = columnAtX((int)upX,
                            line, true);
                    setCursorPos(col);
                    if (edgeMargin+upX<0) {
                        startSelection();
                        scrollToSelection(caretLine, getCurrentLine().length());

                    }

                    updateSelectionInfo();
                    showKeyboard();
                }
                setLeftScroll(

                                getLeftScroll() +
                                        (int) (
                                                (lastTouchX - upX)
                                        ));
                setTopScroll(
                                getTopScroll() +
                                        (int) (
                                                (lastTouchY - upY)
                                        ));
            }
            // fling speed: mean of the last two sampled velocities
            flingVerticalVelocity = (verticalVelocity+prevVerticalVelocity)/2;
            flingHorizontalVelocity = (horizontalVelocity+prevHorizontalVelocity)/2;
            if (Math.abs(flingVerticalVelocity) > 1 || Math.abs(flingHorizontalVelocity) > 1)
                postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        flingVerticalVelocity = flingVerticalVelocity * 0.91;
                        flingHorizontalVelocity = flingHorizontalVelocity * 0.91;
                        if (Math.abs(flingVerticalVelocity) > Math.abs(flingHorizontalVelocity)) {
                            if (Math.abs(flingVerticalVelocity) > 0.5) {
                                setTopScroll((int) (getTopScroll() + flingVerticalVelocity * 50));
                            } else
                                return;
                        } else
                            if (Math.abs(flingHorizontalVelocity) > 0.5) {
                                setLeftScroll((int) (getLeftScroll() + flingHorizontalVelocity * 50));
                            } else return;
                        invalidate();
                        postDelayed(this, 50);
                    }
                }, 50);
            lastMoveTime = 0;
            verticalVelocity = 0;
            prevVerticalVelocity = 0;
            horizontalVelocity = 0;
            lastTouchX = 0;
            lastTouchY = 0;
            downTouchX = 0;
            downTouchY = 0;
            invalidate();
            return false;
        } else if (MotionEvent.ACTION_MOVE == action) {
            velocityTracker.addMovement(event);
            velocityTracker.computeCurrentVelocity(1000);
            float xPos = event.getX() - getLeftPadding();
            float yPos = event.getY();
            if (this.completion.isShowing() && this.completion.getBounds().
                    contains((int)downTouchX + gutterWidth, (int)downTouchY)) {
                // store distance
                if (0!=completion.scrollByItems((int) (lastTouchY - yPos))) {
                lastTouchX = xPos;
                lastTouchY = yPos;
                }
            } else if (selectionDragActive) {

                if (null != inputConnection) {
                    inputConnection.resetComposition();
                }
                updateSelectionInfo();
                if (null != inputConnection) {
                    inputConnection.beginBatchEdit();
                }
                // The caret line is taken one line height, plus half of handleDiameter, above
                // the finger so the caret is not hidden under it.
                int line = lineAtY((int) (event.getY() + getTopScroll() -lineHeight - handleDiameter/2)
                );
                setCurrentLine(line);
                int newPos= columnAtX(
                        (int) xPos,
                        line, true);
                setCursorPos(newPos);
                scheduleRedraw();
                if (null != inputConnection) {
                    inputConnection.endBatchEdit();
                }
            } else {
            if (Math.abs(lastTouchX - xPos)
                    > Math.abs(lastTouchY - yPos)) {
                setLeftScroll((int) (downLeftScroll
                        + downTouchX - xPos));
            } else {
                setTopScroll((int) (downTopScroll
                        + downTouchY - yPos));
            }
            prevVerticalVelocity = verticalVelocity;
            verticalVelocity = -VelocityTrackerCompat.getYVelocity(velocityTracker, event.getPointerId(event.getActionIndex())) / 1000;
            prevHorizontalVelocity = horizontalVelocity;
            horizontalVelocity= -VelocityTrackerCompat.getXVelocity(velocityTracker, event.getPointerId(event.getActionIndex())) / 1000;
            lastTouchX = xPos;
            lastTouchY = yPos;
            lastMoveTime = System.currentTimeMillis();
            }
            invalidate();
            return true;
        } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // touchSequence is bumped on every ACTION_DOWN and works as a gesture sequence number.
            // WordSelectTask captures it and acts only if no newer touch has started since it was
            // posted.
            ++touchSequence;
            // fingerDown stays true from ACTION_DOWN until ACTION_UP, so the delayed word selection
            // fires only while the finger is still down.
            fingerDown = true;
            wordSelected = false;
            flingVerticalVelocity = 0;
            prevVerticalVelocity = 0;
            flingHorizontalVelocity = 0;
            prevHorizontalVelocity = 0;
            if (velocityTracker == null) {
                velocityTracker = VelocityTracker.obtain();
            } else {
                velocityTracker.clear();
            }
            lastTouchX = event.getX() - getLeftPadding();
            lastTouchY = event.getY();
            downTouchX = lastTouchX;
            downTouchY = lastTouchY;
            downLeftScroll
                    = getLeftScroll();
            downTopScroll
                    = getTopScroll();

            if (completion.isShowing() && completion.getBounds().contains((int)downTouchX + gutterWidth, (int)downTouchY)) {
                return true;
            } else if (completion.isShowing() && !completion.getBounds().contains((int)downTouchX + gutterWidth, (int)downTouchY)) {
                completion.reset();
            }
            else if (
                    (dragging || isSelecting()) &&
                    isTouchingHandle(
                            (int) event.getX(),
                            (int) lastTouchY,
                            getCursorPos(),
                            getCurrentLineNum())
                    ) {

                completion.reset();
            selectionDragActive = true;
            }

            else if (isSelecting() &&
                    isTouchingHandle(
                            (int) event.getX(),
                            (int) lastTouchY,
                            anchorColumn,
                            anchorLine)) {

                // grabbed the anchor end: swap cursor and anchor
                completion.reset();
            int cpos = this.cursorPos;
            int aline = getCurrentLineNum();
            setCurrentLine(anchorLine);
            anchorLine = aline;
            cursorPos = anchorColumn;
            anchorColumn = cpos;
            selectionDragActive = true;
            } else {
                // long press without moving selects the word under the finger
                class WordSelectTask implements Runnable {
                    int startSequence;

                    WordSelectTask() {
                        startSequence = touchSequence;
                    }

                    @Override
                    public void run() {
                        if (((EditorActivity)getContext()).isDrawerOpen()) {
                            return;
                        }
                        if (fingerDown && startSequence == touchSequence
                                && Math.abs(downTouchX - lastTouchX) < charWidth
                                && Math.abs(downTouchY - lastTouchY) < lineHeight) {
                            if(null!=inputConnection) {
                                inputConnection.resetComposition();
                                inputConnection.beginBatchEdit();
                            }
                            int l =lineAtY((int) lastTouchY + getTopScroll());
                            int cPos= columnAtX((int)lastTouchX, l, true);
                            setCurrentLine(l);
                            // auto word selection
                            int start = text.lastIndexOf(" ",cPos)!=-1? text.lastIndexOf(" ",cPos):text.lastIndexOf("\t",cPos);
                            int end = text.indexOf(" ",cPos)!=-1? text.indexOf(" ",cPos): text.length();

                            if(start == -1) start = 0; else start++;

                            startSelection();
                            anchorColumn = end;
                            setCursorPos(start);
                            anchorLine=getCurrentLineNum();
                            invalidate();
                            // wordSelected makes the ACTION_UP that ends this long press return
                            // early, so the word selection is not cleared by the
                            // tap-to-move-cursor branch.
                            wordSelected = true;
                            if(null!=inputConnection) {
                                inputConnection.endBatchEdit();
                            }
                        }
                    }
                }
                // Runs after longPressDelay milliseconds; a new down, a lift or a move of one
                // character or line cancels it in effect.
                postDelayed(new WordSelectTask(), longPressDelay);
            }
            return true;
        }
        else if (MotionEvent.ACTION_SCROLL == action) {
            // A mouse wheel was spun
            int scroll = (int) (event.getAxisValue(MotionEvent.AXIS_VSCROLL));
            if (getTopScroll() + scroll < 0 ) setTopScroll(0);
            else setTopScroll(getTopScroll() + scroll);
        }
        return true;
    }

    public void drawCursor(Canvas canvas, int col, int line) {
        paint.setColor(cursorColor);
        float p = paint.getStrokeWidth();
        paint.setStrokeWidth(2.0f);
        // The caret sits at the bottom of the line, so caretBottom is the lower edge of row line and the
        // stroke runs one lineHeight up from there.
        float x = col * charWidth - getLeftScroll() + getLeftPadding();

        float caretBottom = lineHeight * (line + 1) + topOffset - getTopScroll();

        if (EditorActivity.getDocumentManager().monoSupport) {

            try {
                // Expand tabs to spaces so the measured width matches the drawn text.
                String tmp = lines.get(line).substring(0, col);
                StringBuilder buf = new StringBuilder(tmp);
                int column = 0;
                for (int i = 0; i < buf.length(); i++) {
                    char c = buf.charAt(i);
                    if (c == 9) {
                        buf.setCharAt(i,' ');
                        while ((column + 1) % tabSize != 0) {
                            buf.insert(i, ' ');
                            ++i;
                            ++column;
                        }
                    }
                    ++column;
                }
                x = paint.measureText(buf.toString()) - getLeftScroll() + getLeftPadding();
            } catch (Exception ex) {
                Log.v("anWriter", "Error!!!!!!!!!! exception::" + ex.getMessage());
            }
        }

        if (x < getLeftPadding()) {
            paint.setStrokeWidth(p);
            return;
        }
        canvas.drawLine(x, caretBottom - lineHeight, x, caretBottom, paint);
        if (dragging||isSelecting()) {
            paint.setColor(handleColor);
            // While dragging or selecting, a handle of diameter handleDiameter hangs below the
            // caret.
            canvas.drawCircle(x, caretBottom+handleDiameter/2, handleDiameter/2, paint);
        }
        paint.setStrokeWidth(p);
    }

    public void drawButtonIcons(Canvas canvas) {
        if (document.insertions.size()>0) {
            canvas.save();
            canvas.clipRect(getWidth()-density*96, getHeight()-density*96, getWidth(), getHeight());

            Bitmap overflowBitmap=BitmapFactory.decodeResource(getContext().getResources(), EditorActivity.getDocumentManager().overflowIcon);
            Bitmap playBitmap=BitmapFactory.decodeResource(getContext().getResources(), EditorActivity.getDocumentManager().playIcon);

            canvas.drawBitmap(overflowBitmap, getWidth()-density*48, getHeight()-density*48, paint);
            canvas.drawBitmap(playBitmap, getWidth()-density*96, getHeight()-density*48, paint);
            canvas.restore();

        }
    }


    public void endGroup() {
        groupOpen = false;
    }

    public void setCommands(List<EditAction> commands) {
        this.commands = commands;
    }

    public void setCurrentLine(int line) {

        if (line < 0) {
            line = 0;
        } else if (line >= lines.size() && !lines.isEmpty()) {
            line = lines.size() - 1;
        }
        // The text buffer always mirrors the current line. It is reloaded only after caretLine
        // has moved and updateGutterWidth has run.
        caretLine = line;
        updateGutterWidth();
        setScrollByLine(caretLine);
        text.replace(0, text.length(), lines.get(caretLine));
        invalidate();
    }

    public void setCurrentLineOnly(int line) {

        if (line < 0) {
            line = 0;
        } else if (line >= lines.size() && !lines.isEmpty()) {
            line = lines.size() - 1;
        }
        caretLine = line;
        text.replace(0, text.length(), lines.get(caretLine));
        invalidate();

    }

    public void setCurrentLineText(String line) {
        if (line != null && caretLine < lines.size()) {
            lines.set(caretLine, line);
            text.replace(0, text.length(), line);
            EditorActivity.getDocumentManager().getCurrentDocument().updateEditor(this);
            invalidate();
        }
    }

    public void setCursorPos(int pos) {

        if (pos <= lines.get(getCurrentLineNum()).length())
            cursorPos = pos;
        else {
            cursorPos = lines.get(getCurrentLineNum()).length();
            Log.v("anWriter cursor", "CURSOR!!!!!!!: position out of limits!!!!!!!!!!\n");
        }
        if (cursorPos < 0)
            cursorPos = 0;
        cursorVisualColumn = getVisualColumn(cursorPos, getCurrentLineNum());


        scrollToColumn(getCurrentLineNum(), getCursorPos());

        invalidate();
    }


    public void setDataFromDoc(Document doc) {
        if (completion.isShowing()) {
            completion.reset();
        }
        document.detectVersion(doc.getText());

        String[] buffer = doc.getText().split("\\n", -1);
        lines = new ArrayList<String>();
        lineNumbers = new ArrayList<Integer>();

        layoutLines(buffer);
        if (lines.size() == 0) {
            lines.add("");
            lineNumbers.add(new Integer(0));
        }
        if (lines.size() == 0) {
            lines.add("");
            lineNumbers.clear();
            lineNumbers.add(new Integer(0));
        }
        setCurrentLine(keepFirst(doc.currentLine, doc.cursorPos));
        setCursorPos(keepSecond(doc.currentLine, doc.cursorPos));
        setLeftScroll(doc.leftScroll);
        setTopScroll(doc.topScroll);
        setCommands(doc.getCommands());
        if (doc.hasSelection()) {
            startSelection();
            scrollToSelection(doc.getSelectionStartLine(), doc.getSelectionStartPos());
        }


        updateGutterWidth();
        invalidate();
    }

    public void setLeftScroll(int leftScroll) {


        if (leftScroll > ((getMaxLineLength() + scrollMargin) * charWidth - (getWidth() - getLeftPadding())) &&
                leftScroll > ((getMaxDrawLineLength() + scrollMargin) * charWidth - (getWidth() - getLeftPadding()))) {
            leftScroll = (int) ((getMaxDrawLineLength() + scrollMargin) * charWidth) - (getWidth() - getLeftPadding());
            this.leftScroll = leftScroll;
        }

        else if (leftScroll >= charWidth*0.5) {
            this.leftScroll = leftScroll;
        }
        if (this.leftScroll<charWidth||leftScroll<charWidth) this.leftScroll = 0;

    }

    public void setParser(SyntaxParser document) {
        this.document = document;
        this.document.applyHighlighting(this);
    }

    public void setScrollByLine(int row) {
        int pos = (int) (lineHeight * row);
        if (pos < getTopScroll()) {
            setTopScroll(pos);
        }
        pos = (int) (lineHeight * (row + 2));
        if (pos > (getTopScroll() + getHeight())) {
            setTopScroll(pos - getHeight());
        }
    }

    public void setText(String buffer) {

        if (inputConnection != null)
            inputConnection.resetComposition();
        if (completion.isShowing()) {
            completion.reset();
        }
        document.detectVersion(buffer);
        String buf[] = buffer.split("\\n", -1);
        lines = new ArrayList<String>();
        layoutLines(buf);
        if (lines.size() == 0) {
            lines.add("");
        }
        EditorActivity.getDocumentManager().getCurrentDocument().updateEditor(this);
        updateGutterWidth();
        invalidate();
        if (inputConnection != null)
            resetInput();
    }

    public void setTextLineNums(ArrayList<Integer> lineNumbers) {
        this.lineNumbers = lineNumbers;
    }

    public void setTextLines(ArrayList<String> lines) {
        this.lines = lines;
    }

    public void setTopScroll(int v) {

        int lineCount = getLinesCount();

        int completionOffset = completion.isShowing() ? completion.contentHeight : 0;

        if ((float) v >= ((float) lineCount - 1) * lineHeight + completionOffset)
            topScroll = (int) ((lineCount - 1) * lineHeight) + completionOffset;
        else if (v >= 0) topScroll = v;

        if (v < 0) topScroll = 0;
        if (topScroll < 0) topScroll = 0;
    }

    public void setTopScrollUnlimited(int v) {
        topScroll = v < 0 ? 0 : v;
    }


    public boolean applyCompletion(String value) {
        Completion c = document.findForceCompletion(value, getCurrentLine(), getCursorPos());
        if (c != null) {
            Cursor2 res = document.findTokenAt(offsetOf(getCurrentLineNum(), getCursorPos()));

            Candidate openToken = document.findOpenToken(res.previousIndex, c.source, c.pair, c.excludeBegin, c.excludeEnd);
            if (!(c.level.equals("top") && res.parent == null || res.parent != null && c.level.equals(res.parent.kind.name)) || openToken == null) {
                return false;
            }
            c.matcher.reset(getCurrentLine().substring(0, getCursorPos()) + value);
            if (c.matcher.find()) {
                inputConnection.resetComposition();
                inputConnection.beginBatchEdit();
                beginGroup();
                BackspaceEdit remove = new BackspaceEdit(getCurrentLineNum(), getCursorPos(), c.matcher.group().length());
                remove.redo();
                addCommand(remove);
                String completionText = c.text.replace("<[N]>", openToken.value);
                AddText insertEdit = new AddText(getCurrentLineNum(), getCursorPos(), completionText);
                insertEdit.apply();
                addCommand(insertEdit);
                if (completion.isShowing()) completion.reset();
                endGroup();
                inputConnection.endBatchEdit();
                return true;
            }
        }

        return false;
    }


    public int identityColumn(int col, int line) {
        // col is returned unchanged and line is ignored.
        return col;
    }

    public int identityLine(int line) {
        return line;
    }


    // Converts a text offset into a column on its line.
    public int toLineOffset(int offset) {

        int line = 0;
        int rest = offset;
        // Each line costs its length plus newlineLength for the separator. With lineWrap set,
        // consecutive lines that share a lineNumbers value count as one source line, so no
        // separator is subtracted between them.
        while (lines.size() > line && rest >= lines.get(line).length() + newlineLength) {
            rest -= lines.get(line).length();
            if (!EditorActivity.getDocumentManager().lineWrap || line >= lines.size()-1 || lineNumbers.get(line).intValue() != lineNumbers.get(line+1).intValue())
                rest -= newlineLength;
            ++line;
        }
        if (rest > lines.get(lineAtOffset(offset)).length()) rest = 0;
        return rest;
    }



    protected int measureTabColumns(String line, int startCursor) {
        int col = startCursor;
        int index = line.indexOf("\t", 0);
        int prevIndex = 0;
        while (index != -1) {
            col += index - prevIndex;

            col = (int) Math.ceil((col + 1) / ((double) tabSize)) * tabSize - 1;
            prevIndex = index;
            index = line.indexOf("\t", index + 1);

        }
        col += line.length() - prevIndex;
        return col;
    }

    protected int measureTabWidth(String line, int startCursor, TextPaint paint) {
        int i;
        int column;

        StringBuilder s = new StringBuilder(line);

        column = startCursor;


        for (i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == 9) {
                s.setCharAt(i,' ');
                while ((column + 1) % tabSize != 0) {
                    s.insert(i, ' ');
                    ++i;
                    ++column;
                }
            }
            ++column;
        }

        return (int) paint.measureText(s.toString());
    }


    public int getVisualColumn(int col, int line) {
        if (col < 0) col = 0;
        if (col >= lines.get(line).length()) col = lines.get(line).length();
        String tmp = lines.get(line).substring(0, col);

        if (line < 0) line = 0;
        if (line >= lines.size() && lines.size() != 0) line = lines.size();


        int visualCol = 0;
        int index = tmp.indexOf(9, 0);
        int prevIndex = 0;
        while (index != -1) {
            visualCol += index - prevIndex;

            visualCol = (int) Math.ceil((visualCol + 1) / ((double) tabSize)) * tabSize - 1;
            prevIndex = index;
            index = tmp.indexOf(9, index + 1);
        }
        visualCol += tmp.length() - prevIndex;
        return visualCol;
    }



    public class SpellCheckSuggestionListener implements SpellCheckerSession.SpellCheckerSessionListener {

        @Override
        public void onGetSuggestions(SuggestionsInfo[] results) {

            String debugText = "";
            for (int i = 0; i < results.length; i++) {
                int attr = results[i].getSuggestionsAttributes();
                Integer num = new Integer(results[i].getCookie());
                if (tokenTexts.containsKey(num)) {
                    String value = tokenTexts.get(num);
                    SpellData data = suggestionsByWord.get(value);
                    if ((attr & SuggestionsInfo.RESULT_ATTR_LOOKS_LIKE_TYPO) != 0 && data.count != 1) {
                        data.count = 2;
                        for (int j = 0; j < results[i].getSuggestionsCount(); j++) {
                            debugText += "|" + results[i].getSuggestionAt(j);

                            data.words.add(results[i].getSuggestionAt(j));
                        }

                    } else {
                        data.count = 1;
                    }
                }
                debugText += i + " " + results[i].getCookie() + " " + tokenTexts.get(new Integer(results[i].getCookie())) + " " + results[i].getSuggestionsAttributes() + " [";
                for (int j = 0; j < results[i].getSuggestionsCount(); j++) {
                    debugText += "|" + results[i].getSuggestionAt(j);
                }

            }


            invalidate();
        }

        @Override
        public void onGetSentenceSuggestions(SentenceSuggestionsInfo[] results) {


        }
    }

    /**
     * Inner class for managing the completion menu.
     */
    protected class EditHandler {
        public EditHandler(){
            textOffset = (int)(baseTextOffset*density);
            horizontalPadding = (int)(baseHorizontalPadding*density);
            verticalPadding = (int)(baseVerticalPadding*density);
        }

        public void clear() {
            items.clear();
            selectedIndex = 0;
            firstIndex = 0;
        }

        public void draw(Canvas canvas){
            paint.setColor(backgroundColor);
            canvas.drawRect(left, top, left + contentWidth + horizontalPadding * 2, top + contentHeight + verticalPadding * 2, paint);
            paint.setColor(cursorColor);
            canvas.drawLine(left, top, left + contentWidth + horizontalPadding * 2, top, paint);
            canvas.drawLine(left + contentWidth + horizontalPadding * 2, top, left + contentWidth + horizontalPadding * 2, top + contentHeight + verticalPadding * 2, paint);
            canvas.drawLine(left, top + contentHeight + verticalPadding * 2, left + contentWidth + horizontalPadding * 2, top + contentHeight + verticalPadding * 2, paint);
            canvas.drawLine(left, top, left, top + contentHeight + verticalPadding * 2, paint);

            for (int i = firstIndex; i < (firstIndex + visibleCount); i++) {
                if(items.get(i).expanded){
                    paint.setTypeface(typeface);
                    paint.setColor(Color.GRAY);
                }else {
                    paint.setTypeface(boldTypeface);
                    paint.setColor(cursorColor);
                }

                if (i == selectedIndex) {
                    paint.setColor(cursorColor);
                    canvas.drawRect(left, verticalPadding + top + getItemHeight() * (i - firstIndex)+topOffset,
                            left + contentWidth + horizontalPadding * 2,
                            verticalPadding + top + getItemHeight() * (i - firstIndex + 1)+topOffset, paint);
                    paint.setColor(backgroundColor);
                }
                canvas.drawText(items.get(i).label, left + horizontalPadding, verticalPadding + top + getItemHeight() * (i - firstIndex + 1) - textOffset, paint);
            }
            try {
                int slideHeight = (int)((contentHeight - horizontalPadding) / (float)(items.size() - (visibleCount - 1)));
                paint.setColor(scrollbarColor);
                canvas.drawRect(left + contentWidth + horizontalPadding * 2 - scrollbarWidth*2 ,
                        top + slideHeight * firstIndex + horizontalPadding,
                        left + contentWidth + horizontalPadding * 2 - scrollbarWidth,
                        top + slideHeight * (firstIndex + 1) + horizontalPadding, paint);
            }catch (Exception e){
            }
            paint.setColor(cursorColor);
            paint.setTypeface(typeface);
        }

        /**
         * Returns the cursor advance desired after accepting this suggestion.
         */
        public int getSelectedCursorAdvance() {
            return items.get(selectedIndex).position;
        }

        /**
         * Returns the replacement text for the selected suggestion.
         */
        public String getSelectedText() {
            return items.get(selectedIndex).insertText;
        }

        /**
         * Returns the total height of one line including its padding.
         */
        public int getItemHeight() {
            return (int) lineHeight + textOffset * 2;
        }

        /**
         * Returns the length of the prefix that the selected suggestion will replace.
         */
        public int getPrefixLength() {
            String prefix = text.substring(0,cursorPos);
            Matcher m = items.get(selectedIndex).rule.pattern.matcher(prefix);
            if (m.find())
                return m.group().length();
            else
                return 0;
        }

        /**
         * Returns the on-screen bounds of this popup.
         */
        public Rect getBounds(){
            Rect r = new Rect();
            r.top = top;
            r.left = left;
            r.bottom = top + contentHeight + horizontalPadding * 2;
            r.right = left + contentWidth + horizontalPadding * 2;
            return r;
        }

        /**
         * Hides the popup and clears internal state.
         */
        public void reset() {
            showing = false;
            dismissed = false;
            firstIndex = 0;
            selectedIndex = 0;
            invalidate();
        }

        /**
         * Inserts the text of the currently selected suggestion into the document.
         * When text is selected, the closing text of the selected entry is inserted after
         * the selection and its opening text before it.
         */
        public void applySelected(){
                beginGroup();
                if (null != inputConnection) {
                    inputConnection.resetComposition();
                }
                if(isSelecting()&&dismissed==false){
                    int anchorLine = SyntaxEditText.this.anchorLine;
                    int anchorCol = SyntaxEditText.this.anchorColumn;
                    int bracketLine = getCurrentLineNum();
                    int bracketCol = getCursorPos();

                    // anchorLine/anchorCol end up at the later of the two selection ends
                    if(anchorLine < getCurrentLineNum()||(anchorLine == getCurrentLineNum()&&anchorCol<getCursorPos())){
                        anchorLine = getCurrentLineNum();
                        anchorCol = getCursorPos();
                        bracketLine = SyntaxEditText.this.anchorLine;
                        bracketCol = SyntaxEditText.this.anchorColumn;
                    } else {
                        anchorLine = SyntaxEditText.this.anchorLine;
                        anchorCol = SyntaxEditText.this.anchorColumn;
                        bracketLine = getCurrentLineNum();
                        bracketCol = getCursorPos();
                    }

                    clearSelection();

                    AddText editCloseText = new AddText(anchorLine, anchorCol, document.menuInsertions.get(selectedIndex).end);
                    editCloseText.apply();
                    addCommand(editCloseText);

                    AddText editAddText = new AddText(bracketLine, bracketCol, document.menuInsertions.get(selectedIndex).begin);
                    editAddText.apply();
                    addCommand(editAddText);

                    reset();
                    endGroup();
                    updateSelectionInfo();
                    return;
                }
                if(dismissed&&activeToken!=null){
                    beginGroup();
                    if(isSelecting())
                        deleteSelection();
                    AddText editAddText = new AddText(getCurrentLineNum(),getCursorPos(), completion.getSelectedText());
                    editAddText.apply();
                    addCommand(editAddText);
                    reset();
                    endGroup();
                    updateSelectionInfo();
                    return;
                }
                try{
                    inserting = true;
                    BackspaceEdit removeCmd = new BackspaceEdit(getCurrentLineNum(),getCursorPos(), completion.getPrefixLength());
                    removeCmd.apply();
                    addCommand(removeCmd);
                    inserting = false;
                    int pos = getCursorPos();
                    int line = getCurrentLineNum();
                    AddText editAddText = new AddText(getCurrentLineNum(),getCursorPos(), completion.getSelectedText());
                    editAddText.apply();
                    addCommand(editAddText);
                    setCurrentLine(line);
                    setCursorPos(pos + completion.getSelectedCursorAdvance());
                }catch (Exception e){
                    if(DocumentSettings.debugMode)
                    ErrorLogger.getInstance().log("Error in completion insert:" + e.getLocalizedMessage()+ Arrays.toString(e.getStackTrace()));
                }
            reset();
            updateSelectionInfo();
            endGroup();

        }

        /**
         * Returns whether the completion popup is visible.
         */
        public boolean isShowing(){
            return showing;
        }

        protected int left;
        protected int top;

        /**
         * Selects the next suggestion, wrapping around to the beginning of the list.
         */
        public void selectNext() {
            if(items.size()>0) {
                if (selectedIndex >= items.size() - 1)
                    selectedIndex = 0;
                else
                    selectedIndex++;
                clampScroll();
            }
        }

        /**
         * Selects the previous suggestion, wrapping around to the end of the list.
         */
        public void selectPrevious() {
            if(items.size()>0) {
                if (selectedIndex <= 0)
                    selectedIndex = items.size();
                selectedIndex--;
                clampScroll();
            }
        }

        protected int horizontalPadding = 30;
        protected int baseHorizontalPadding = 16;
        protected int verticalPadding = 8;
        protected int baseVerticalPadding = 8;
        protected int textOffset = 30;
        protected int baseTextOffset = 16;
        protected int firstIndex;
        protected int contentHeight;
        protected int contentWidth;
        protected int selectedIndex;
        protected int maxHeight;
        protected int visibleCount;
        protected int minVisibleCount = 2;
        protected int maxVisibleCount = 5;
        protected boolean insertOnTap = true;
        protected int baseItemHeight = 16;
        protected boolean inserting = false;
        protected boolean dismissed = false;
        protected boolean showing = false;

        // Re-evaluates the visible completion rows and layout after the text around the cursor changed.
        public void refresh(){
            if(inserting)
                return;
            clear();
            if(isSelecting()&&dismissed==false){
                for (int i = 0; i < SyntaxEditText.this.document.menuInsertions.size(); i++) {
                    InsertTemplate insertion = SyntaxEditText.this.document.menuInsertions.get(i);
                    MatchNode node = new MatchNode();
                    node.label = insertion.label;
                    node.insertText = insertion.begin;
                    completion.items.add(node);
                }
                updateLayout();
                updateWidth();
                return;
            }
            if(document.insertions.size()<=0
                    &&((EditorActivity)getContext()).getContextMenuButton().getVisibility()==View.VISIBLE){
                ((EditorActivity)getContext()).onAbout();
                ((EditorActivity)getContext()).getContextMenuButton().setVisibility(View.INVISIBLE);
            }

            Cursor2 cursorToken;
            cursorToken = document.findTokenAt(offsetOf(getCurrentLineNum(),getCursorPos()));
            String tok = "top";
            if(cursorToken.parent!=null)
                tok = cursorToken.parent.kind.name;
            String textBeforeCursor;
            textBeforeCursor = text.substring(0,cursorPos);

            wordCandidates.clear();
            symbolCandidates.clear();
            otherCandidates.clear();

            for (int k = 0; k < document.getAutoCompletions().size(); k++) {
                Rule rule = document.getAutoCompletions().get(k);
                String syntaxValue = document.getSyntaxValue(rule.id);
                Candidate openToken = null;
                // An open token is looked up only for rules with a non-empty syntax value; openToken stays
                // null otherwise.
                if(!syntaxValue.equals("")){
                    openToken =  document.findOpenToken(cursorToken.previousIndex, rule.id, syntaxValue, "", "");
                }

                if(rule.level.contains(tok)){
                ArrayList<MatchNode> elements  = rule.elements;
                    Matcher m = rule.pattern.matcher(textBeforeCursor);

                if (m.find()) {
                    String lastToken = m.group(m.groupCount());

                    MatchNode currentTokenRef = null;
                    if(cursorToken.parent !=null){
                        currentTokenRef = document.findCompletion(cursorToken.parent.value, cursorToken.parent.kind.name);
                    }
                    if(currentTokenRef !=null) {
                        for (int i = 0; i < currentTokenRef.children.length; i++) {
                            if (currentTokenRef.children[i].charAt(0) == '@') {
                                String ruleName = currentTokenRef.children[i].substring(1);
                                java.util.TreeSet<String> names = new TreeSet<String>();
                                names.addAll(document.getNameValues(ruleName));
                                List<Document> docs = EditorActivity.getInstance().getOpenDocuments();
                                for (int i2 = 0; i2 < docs.size(); i2++) {
                                    names.addAll(docs.get(i2).parser.getNameValues(ruleName));
                                }
                                for (String name : names) {
                                    if (name.toLowerCase().startsWith(lastToken.toLowerCase())) {
                                        MatchNode node = new MatchNode();
                                        node.label = name;
                                        node.insertText = name;
                                        node.position = name.length()+1;
                                        node.isLeaf = true;
                                        node.rule = rule;
                                        node.expanded = true;
                                        wordCandidates.add(node);
                                    }
                                }
                            }
                        }
                    }
                    for (int j = 0; j < elements.size(); j++) {

                        if (elements.get(j).label.charAt(0) == '@') {
                            String ruleName = elements.get(j).label.substring(1);
                            java.util.TreeSet<String> names = new TreeSet<String>();
                            names.addAll(document.getNameValues(ruleName));
                            List<Document> docs = EditorActivity.getInstance().getOpenDocuments();
                            for (int i = 0; i < docs.size(); i++) {
                                names.addAll(docs.get(i).parser.getNameValues(ruleName));
                            }
                            for (String name : names) {
                                if (name!=null && lastToken!=null && name.toLowerCase().startsWith(lastToken.toLowerCase())) {
                                    MatchNode node = new MatchNode();
                                    node.label = name;
                                    node.position = (node.insertText = elements.get(j).insertText.replace(elements.get(j).label, name)).length();
                                    node.isLeaf = true;
                                    node.expanded = true;
                                    node.rule = elements.get(j).rule;
                                    wordCandidates.add(node);
                                }
                            }
                        }else if (elements.get(j).label.charAt(0) == '%') {
                            String ruleName = elements.get(j).label.substring(1);
                            java.util.TreeSet<String> names = new TreeSet<String>();
                            names.addAll(Arrays.asList(document.getStringList(ruleName)));
                            for (String name : names) {
                                if (name.toLowerCase().startsWith(lastToken.toLowerCase())) {
                                    MatchNode node = new MatchNode();
                                    node.label = name;
                                    node.position = (node.insertText = elements.get(j).insertText.replace(elements.get(j).label, name)).length();
                                    node.isLeaf = true;
                                    node.rule = elements.get(j).rule;
                                    symbolCandidates.add(node);
                                }
                            }
                        }else if(elements.get(j).label.toLowerCase().startsWith(lastToken.toLowerCase())){
                            if (cursorToken.parent !=null&&currentTokenRef != null) {
                                // An entry counts as a symbol only when the enclosing completion
                                // lists it as a child and its version is 0 or equals the document
                                // version; otherwise it is kept only if its rule is enabled.
                                if((Arrays.asList(currentTokenRef.children).contains(elements.get(j).label)
                                        &&(currentTokenRef.version == document.getVersion()||currentTokenRef.version == 0))){
                                    symbolCandidates.add(elements.get(j));
                                }else {
                                    if (elements.get(j).rule.enabled) {
                                        otherCandidates.add(elements.get(j));
                                    }
                                }
                            } else {
                                if(openToken!=null){
                                    currentTokenRef = document.findCompletion(openToken.value, openToken.kind.name);
                                    if((currentTokenRef !=null&&Arrays.asList(currentTokenRef.inners).contains(elements.get(j).label)&&(currentTokenRef.version == document.getVersion()||currentTokenRef.version == 0))){

                                        symbolCandidates.add(elements.get(j));
                                    }else {
                                        if(currentTokenRef ==null||currentTokenRef.rule.enabled)
                                            otherCandidates.add(elements.get(j));
                                    }
                                }else{
                                    if (elements.get(j).rule.enabled) {
                                        otherCandidates.add(elements.get(j));
                                    }
                                }
                            }
                        }
                    }
                }

                }
            }

            Comparator<MatchNode> compare = new Comparator<MatchNode>() {
                @Override
                public int compare(MatchNode item, MatchNode item2) {
                    return item.label.compareTo(item2.label);
                }
            };

            Collections.sort(wordCandidates, compare);
            Collections.sort(symbolCandidates, compare);
            Collections.sort(otherCandidates, compare);

            completion.items.addAll(wordCandidates);
            completion.items.addAll(symbolCandidates);
            completion.items.addAll(otherCandidates);
            for (int i = completion.items.size()-1; i >=0 ; i--) {
                for (int j =  i-1; j >=0 ; j--) {
                    if(completion.items.get(i).label.equals(completion.items.get(j).label)){
                        completion.items.remove(j);
                        break;
                    }
                }
            }

            updateLayout();
            updateWidth();
            if(items.isEmpty()){
                Toast.makeText(getContext(), getContext().getString(R.string.menu_empty),Toast.LENGTH_SHORT).show();
                reset();
            }else if(items.size()==1){
                applySelected();
                items.clear();
                reset();
            }
            invalidate();
        }

        protected ArrayList<MatchNode> items = new ArrayList<MatchNode>();
        protected ArrayList<MatchNode> wordCandidates = new ArrayList<MatchNode>();
        protected ArrayList<MatchNode> symbolCandidates = new ArrayList<MatchNode>();
        protected ArrayList<MatchNode> otherCandidates = new ArrayList<MatchNode>();

        /**
         * Scrolls the menu by the given pixel distance and returns the number of items moved.
         */
        public int scrollByItems(int py) {
            int deltaY = py/getItemHeight();
            firstIndex = (firstIndex + deltaY <= 0 )? 0: (firstIndex + deltaY >= items.size()-visibleCount)? items.size()-visibleCount: firstIndex + deltaY;
            return deltaY;
        }

        /**
         * Scrolls the popup by a pixel amount, converting that delta into item rows.
         */
        public void scrollByPixels(int deltaHeight) {
            int deltaY = deltaHeight/(getItemHeight()+verticalPadding);
            firstIndex = (firstIndex + deltaY <= 0)? 0: (firstIndex + deltaY >= items.size()-visibleCount)?items.size()-visibleCount:firstIndex + deltaY;
        }

        /**
         * Converts a screen Y position into an item index and selects it.
         */
        public int pickIndexAt(int fy) {
            int deltaY = (int)(((fy-top- horizontalPadding -topOffset)/getItemHeight()));
            selectedIndex  = deltaY + firstIndex;
            return selectedIndex;
        }

        /**
         * Sizes the popup for the available height; returns how many more pixels it needs,
         * or 0 when it fits.
         */
        public int computeHeight(int available, int contentwidth, int height) {
            contentWidth = contentwidth;
            // When maxVisibleCount rows plus padding and one text line exceed `available`, the row
            // count is fitted to `height` with a floor of minVisibleCount. The return value is the
            // shortfall in pixels; otherwise `available` becomes the height limit and 0 is returned.
            if(maxVisibleCount*getItemHeight()+ horizontalPadding *2+lineHeight>available){
                visibleCount = Math.min((int)((height - horizontalPadding *2 - lineHeight)/getItemHeight()), maxVisibleCount);
                if(visibleCount<= minVisibleCount)
                    visibleCount = minVisibleCount;
                maxHeight = getItemHeight()* visibleCount + horizontalPadding *2;
                return (int)(visibleCount*getItemHeight()+horizontalPadding*2+lineHeight-available);
            }
            maxHeight = available;
            updateLayout();
            clampScroll();
            return 0;
        }

        /**
         * Recomputes padding, visible row count, and content height after scrolling or refreshing.
         */
        protected void updateLayout() {
            textOffset = (int)(baseTextOffset*density);
            horizontalPadding = (int)(baseHorizontalPadding*density);
            verticalPadding = (int)(baseVerticalPadding*density);
            visibleCount = (maxHeight - verticalPadding * 2) / getItemHeight();
            if(visibleCount > maxVisibleCount)
                visibleCount = maxVisibleCount;
            if (items.size() < visibleCount)
                visibleCount = items.size();
            contentHeight = (visibleCount) * getItemHeight() + (verticalPadding * 2);
        }

        /**
         * Keeps selected index within the visible scroll window.
         */
        protected void clampScroll() {
            if (selectedIndex >= firstIndex + visibleCount)
                firstIndex = selectedIndex - visibleCount + 1;
            if (selectedIndex < firstIndex)
                firstIndex = (selectedIndex);
        }

        /**
         * Updates popup width from the longest visible suggestion label.
         */
        protected void updateWidth() {
            int maxchar = 20;
            for (int i = 0; i < items.size(); i++) {
                if(maxchar<items.get(i).label.length())
                    maxchar = items.get(i).label.length();

            }
            contentWidth = (int)(maxchar*charWidth);
            if (contentWidth > (getWidth()-getLeftPadding() - horizontalPadding * 2))
                contentWidth = getWidth()-getLeftPadding() - horizontalPadding * 2;

        }

        /**
         * Fills the list and places the popup at the given point; returns whether it is shown.
         */
        protected boolean show(int left, int top) {
            refresh();
            if( items.size() == 0) {
                showing = false;
                return false;
            }
            this.left = left;
            if(contentWidth + left > getWidth()-getLeftPadding()) {
                this.left = getWidth() - contentWidth -  horizontalPadding * 2;
            }
            this.top = top;
            showing = true;
            return true;
        }
    }

	protected class ComposingInputConnection extends BaseInputConnection {
		protected int sentComposingEnd;
		protected int composingStart = 0, composingEnd = 0;

		protected int composingLength = 0;

		protected EditAction lastAction;
		protected int composingStartPos = -1, composingEndPos = -1;
		protected boolean extractedTextMonitored = false;
		protected int extractedTextToken = 0;
		protected boolean active = false;
		protected boolean firstEdit = false;
		protected boolean composingBeyondCursor = false;

		protected int sentComposingStart;
		protected boolean editing;
		protected int sentSelection;

		public ComposingInputConnection(View targetView, boolean fullEditor) {
			super(targetView, fullEditor);
		}

		/** Reset composing state(end batch, reset flags, apply pending actions) */
		public void resetComposition() {
			completion.inserting = false;
			batchDepth = 0;
			active = false;
			firstEdit = false;

			composingEnd = composingStart = -1;

			// if a pending Action exists, register
			if (lastAction != null) {
				addCommand(lastAction);
				lastAction = null;
			}

			updateSelectionInfo();
		}

		/**
		 * Ends the batch edit and refreshes the completion list if it is showing.
		 */
		public void finishBatch() {
			batchDepth = 0;
			active = false;

			updateSelectionInfo();

			// if have completion open, refresh it's display
			if (completion.showing && completion.inserting) {
				completion.inserting = false;
				completion.refresh();
			}
			completion.inserting = false;
		}

		@Override
		public boolean beginBatchEdit() {
			batchDepth++;
			completion.inserting = true;
			active = true;
			return true;
		}

		public ExtractedText buildExtractedText() {
			ExtractedText et = new ExtractedText();
			int offset;
			int lineNum = getCurrentLineNum();
			int currentLineNum = getCurrentLineNum();
			if (getCurrentLineNum() > 0) {
				et.text = "\n" + getCurrentLine().substring(0, getCursorPos());
				offset = getCursorPos() + 1;
			} else {
				et.text = getCurrentLine().substring(0, getCursorPos());
				offset = getCursorPos();
			}

			if (EditorActivity.getDocumentManager().lineWrap) {
				int cln = lineNum;
				offset = getCursorPos();
				et.text = getCurrentLine().substring(0, getCursorPos());
				// prepend the previous rows of the same wrapped line
				while (--cln >= 0 && lineNumbers.get(cln).intValue() == lineNumbers.get(currentLineNum).intValue()) {
					et.text = lines.get(cln) + et.text;
					offset += lines.get(cln).length();
				}
				if (cln >= 0) {
					et.text = "\n" + et.text;
					offset += 1;
				}
			}
			et.startOffset = 0;
			et.partialEndOffset = offset;
			et.partialStartOffset = 0;
			et.selectionStart = offset;
			return et;
		}

		@Override
		public boolean commitCompletion(CompletionInfo text) {
			return super.commitCompletion(text);
		}

		@Override
		public boolean commitText(CharSequence text, int newCursorPosition) {
			beginBatchEdit();
			beginGroup();
			clearComposingText();
			if (hasSelection) {
				resetComposition();
				endGroup();
				clearSelection();
				updateSelectionInfo();
				return true;
			} else {
				contextMenuShown = false;
			}

			if (getCurrentLineNum() > 0) {
				if (composingStart > 0) {
					composingStart--;
				}
				if (composingEnd > 0) {
					composingEnd--;
				}
			}
			if (composingEnd - composingStart > 0) {
				int currentLineNum = getCurrentLineNum();
				EditAction removeCommand;
				if (EditorActivity.getDocumentManager().lineWrap) {
					int remainingStart = composingStart;
					int remainingEnd = composingEnd;
					// Recherche ligne de début
					int cln = currentLineNum;
					while (cln > 0 && lineNumbers.get(cln - 1).intValue() == lineNumbers.get(getCurrentLineNum()).intValue()) {
						cln--;
					}

					int startLine = cln;
					// Décalage si remainingStart dépasse la longueur de la ligne de début
					while (startLine <= getCurrentLineNum() && remainingStart > lines.get(startLine).length()) {
						remainingStart -= lines.get(startLine).length();
						startLine++;
					}

					// Recherche ligne de fin
					while (cln <= getCurrentLineNum() && remainingEnd > lines.get(cln).length()) {
						remainingEnd -= lines.get(cln).length();
						cln++;

					}
					int endLine = cln;

					// Création de RemoveEdit
					removeCommand = new RemoveEdit(startLine, remainingStart, endLine,
							remainingEnd);
				} else {
					removeCommand = new RemoveEdit(getCurrentLineNum(), composingStart,
							getCurrentLineNum(), composingEnd);
				}

				removeCommand.apply();
				if (firstEdit) {
					addCommand(removeCommand);
					firstEdit = false;
				}
			}

			composingStart = composingEnd = 0;
			lastAction = null;
			// check if in completion mode. If so, the newline means that we have to send the selectedEntry
			if (completion.showing && text.toString().equals("\n")) {
				resetComposition();
				endGroup();
				completion.applySelected();
				return true;
			} else {
				if (text.toString().equals("")) {
					endGroup();
					endBatchEdit();
					return true;
				} else {
					// create the command
					EditAction addEdit = new AddText(getCurrentLineNum(), getCursorPos(), text.toString());
					addEdit.apply();
					addCommand(addEdit);
					this.composingStartPos = getCursorPos();
					this.composingEndPos = getCursorPos() + text.length();

					if (getCurrentLineNum() > 0) {
						this.composingStartPos++;
						this.composingEndPos++;
					}
					if (applyCompletion(text.toString())) {
						endGroup();
						return true;
					} else {
						endGroup();
						if (completion.showing) {
							completion.refresh();
						}
						endBatchEdit();
						return true;
					}
				}
			}
		}

		protected void clearComposingText() {
			if (composingLength > 0) {
				text.delete(getCursorPos() - composingLength, getCursorPos());
				setCursorPos(getCursorPos() - composingLength);
				shiftInsertions(-composingLength);
			}
			composingLength = 0;
		}

		@Override
		public boolean deleteSurroundingText(int leftLength, int rightLength) {
			beginBatchEdit();
			// select case
			if (hasSelection) {
				resetComposition();
				clearSelection();
				updateSelectionInfo();
				return true;
			} else {
				if (contextMenuShown) {
					undo();
				}
			}

			if (leftLength > 0) {
				if (isSelecting()) {
					clearSelection();
				}
				if (EditorActivity.getDocumentManager().lineWrap && leftLength > getCursorPos()) {
					// traiter les différentes cas pour avoir le nombre caractères à supprimer au
					// début de la visual line
					int currentLineNum = getCurrentLineNum();
					int remainingStart = leftLength - getCursorPos();
					int startLine = currentLineNum;
					int cleanStart = 0;

					while (startLine > 0 && lineNumbers.get(startLine - 1).intValue() == lineNumbers.get(getCurrentLineNum()).intValue()) {
						startLine--;
						if (remainingStart > lines.get(startLine).length()) {
							remainingStart -= lines.get(startLine).length();
							continue;
						} else {// deletion start line is found
							cleanStart = lines.get(startLine).length() - remainingStart;
							break;
						}
					}
					if (startLine == getCurrentLineNum() && getCursorPos() == 0) { // le cas le plus simple
						BackspaceEdit removeCommand = new BackspaceEdit(getCurrentLineNum(), getCursorPos(), leftLength);
						removeCommand.apply();
						addCommand(removeCommand);
					} else { // on a donc une altération de la suppression
						RemoveEdit removeCommand = new RemoveEdit(startLine, cleanStart, getCurrentLineNum(), getCursorPos());
						removeCommand.apply();
						addCommand(removeCommand);
					}
				} else {
					BackspaceEdit removeCommand = new BackspaceEdit(getCurrentLineNum(), getCursorPos(), leftLength);
					removeCommand.apply();
					addCommand(removeCommand);
				}
			}

			if (rightLength > 0) {
				if (getCursorPos() + rightLength > lines.get(getCurrentLineNum()).length()) {
					rightLength = lines.get(getCurrentLineNum()).length() - getCursorPos();
				}
				RemoveEdit removeCommand = new RemoveEdit(getCurrentLineNum(), getCursorPos(), getCurrentLineNum(),
						getCursorPos() + rightLength);
				removeCommand.apply();
				addCommand(removeCommand);
			}
			endBatchEdit();
			return true;
		}

		@Override
		public boolean deleteSurroundingTextInCodePoints(int beforeLength, int afterLength) {
			return false;
		}

		@Override
		public boolean endBatchEdit() {
			if (batchDepth > 0) {
				batchDepth--;
			}
			if (batchDepth > 0) {
				active = true;
			} else {
				finishBatch();
			}

			return true;
		}

		@Override
		public boolean finishComposingText() {
			beginBatchEdit();
			composingStart = composingEnd = -1;
			firstEdit = false;
			composingBeyondCursor = false;
			if (lastAction != null) {
				addCommand(lastAction);
				lastAction = null;
			}
			if (contextMenuShown) {
				contextMenuShown = false;
				return true;
			}
			endBatchEdit();
			return true;
		}

		@Override
		public int getCursorCapsMode(int reqModes) {
			return 0;
		}

		@Override
		public Editable getEditable() {

			Editable editable;
			String s = "";
			if (getCurrentLineNum() > 0) {
				s = "\n" + getCurrentLine().substring(0, getCursorPos());
			} else {
				s = getCurrentLine().substring(0, getCursorPos());
			}

			if (EditorActivity.getDocumentManager().lineWrap) {

				int cln = getCurrentLineNum();

				String lineBuffer = getCurrentLine().substring(0, getCursorPos());
				while (--cln >= 0 && lineNumbers.get(cln).intValue() == lineNumbers.get(getCurrentLineNum()).intValue()) {
					lineBuffer = lines.get(cln) + lineBuffer;
				}
				if (cln >= 0) {
					lineBuffer = "\n" + lineBuffer;
				}
				s = lineBuffer;
			}

			editable = Editable.Factory.getInstance().newEditable(s);
			return editable;
		}

		@Override
		public ExtractedText getExtractedText(ExtractedTextRequest request, int flags) {

			if ((flags & InputConnection.GET_EXTRACTED_TEXT_MONITOR) != 0) {
				extractedTextMonitored = true;
			}

			ExtractedText et = new ExtractedText();
			int offset;
			extractedTextToken = request.token;

			if (getCurrentLineNum() > 0) {
				offset = getCursorPos() + 1;
				et.text = "\n" + getCurrentLine();
			} else {
				offset = getCursorPos();
				et.text = getCurrentLine();
			}

			if (EditorActivity.getDocumentManager().lineWrap) {
				int currentLineNum = getCurrentLineNum();
				int cln = getCurrentLineNum();

				offset = getCursorPos();

				et.text = getCurrentLine();
				while (--cln >= 0 && lineNumbers.get(cln).intValue() == lineNumbers.get(currentLineNum).intValue()) {
					et.text = lines.get(cln) + et.text;
					offset += lines.get(cln).length();
				}
				if (cln >= 0) {
					et.text = "\n" + et.text;
					offset += 1;
				}
			}

			et.startOffset = 0;
			et.partialEndOffset = composingEnd;
			et.partialStartOffset = composingStart;
			et.selectionStart = offset;
			et.selectionEnd = offset;
			return et;

		}

		@Override
		public CharSequence getSelectedText(int flags) {
			return null;
		}

		@Override
		public CharSequence getTextAfterCursor(int n, int flags) {
			if (EditorActivity.getDocumentManager().lineWrap) {
				Log.v("anWriter", "Text after cursor: returning emty string bc isLineWrap activated");
				return "";
			}


			suppressCursorText = false;

			String str = "";
			try {
				String text = lines.get(getCurrentLineNum()).substring(getCursorPos());
				if (text.length() > n) {
					str = text.substring(0, n);
				} else {
					str = text;
				}
			} catch (Exception e) {
				ConsoleLogger.getInstance().log("text before cursor exception");

			}
			return str;

		}

		@Override
		public CharSequence getTextBeforeCursor(int length, int flags) {

			String str = "";
			suppressCursorText = false;

			try {
				if (getCursorPos() > lines.get(getCurrentLineNum()).length()) {
					setCursorPos(lines.get(getCurrentLineNum()).length());
					return "";
				}
				if (getCursorPos() - length >= 0) {
					str = lines.get(getCurrentLineNum()).substring(getCursorPos() - length, getCursorPos());
				} else {

					String lineBuffer;

					if (EditorActivity.getDocumentManager().lineWrap) {
						int currentLineNum = getCurrentLineNum();

						int remainingStart = length - getCursorPos();
						lineBuffer = lines.get(getCurrentLineNum()).substring(0, getCursorPos());

						while (currentLineNum > 0 && lineNumbers.get(currentLineNum - 1).intValue() == lineNumbers.get(getCurrentLineNum()).intValue()) {
							currentLineNum--;
							if (remainingStart > lines.get(currentLineNum).length()) {
								remainingStart -= lines.get(currentLineNum).length();
								lineBuffer = lines.get(currentLineNum) + lineBuffer;
								continue;
							} else {
								int cleanStart = lines.get(currentLineNum).length() - remainingStart;
								lineBuffer = lines.get(currentLineNum).substring(cleanStart) + lineBuffer;
								break;
							}
						}

						if (currentLineNum > 0) {
							lineBuffer = "\n" + lineBuffer;
						}
					} else {
						if (getCurrentLineNum() > 0) {
							lineBuffer = "\n" + lines.get(getCurrentLineNum()).substring(0, getCursorPos());
						} else {
							lineBuffer = lines.get(getCurrentLineNum()).substring(0, getCursorPos());
						}
					}

					if (length > lineBuffer.length()) {
						length = lineBuffer.length();
					}
					str = lineBuffer.substring(lineBuffer.length() - length, lineBuffer.length());
				}

			} catch (Exception e) {
				ConsoleLogger.getInstance().log("text before cursor exception");
			}

			return str;

		}

		@Override
		public boolean performEditorAction(int actionCode) {
			resetComposition();
			beginBatchEdit();
			boolean result = super.performEditorAction(actionCode);
			endBatchEdit();
			return result;
		}

		@Override
		public boolean requestCursorUpdates(int cursorUpdateMode) {
			return super.requestCursorUpdates(cursorUpdateMode);
		}

		@Override
		public boolean setComposingRegion(int start, int end) {
			beginBatchEdit();
			if (start >= 0 && end >= 0) {
				int currentLineNum = getCurrentLineNum();
				int cursorAdjustement = 0;

				if (EditorActivity.getDocumentManager().lineWrap) {
					while (currentLineNum > 0 && lineNumbers.get(currentLineNum - 1).intValue() == lineNumbers.get(getCurrentLineNum()).intValue()) {
						currentLineNum--;
						cursorAdjustement += lines.get(currentLineNum).length();
					}
				}

				if (getCurrentLineNum() > 0 && ((start - 1) > (getCursorPos() + cursorAdjustement) || (end - 1) > (getCursorPos() + cursorAdjustement))
						|| (getCurrentLineNum() == 0 && (start > getCursorPos() || end > getCursorPos()))) {
					composingBeyondCursor = true;
				} else {
					composingBeyondCursor = false;
				}

				if (start < 0) {
					start = 0;
				}
				if (end < 0) {
					end = 0;
				}
				// first register the pending edit, if there is one
				if (this.lastAction != null) {
					addCommand(lastAction);
					lastAction = null;
				}
				composingStart = start;
				composingEnd = end;
				if (end < start) {
					composingStart = end;
					composingEnd = start;
				}

				// one extra position for the leading "\n"
				if (!EditorActivity.getDocumentManager().lineWrap && composingEnd > lines.get(getCurrentLineNum()).length() + 1) {
					composingEnd = lines.get(getCurrentLineNum()).length() + 1;
				}
				if (start == end) {
					firstEdit = false;
				} else {
					firstEdit = true;
				}
				endBatchEdit();
				if (getCurrentLineNum() > 0 && composingStart == 0 && composingEnd == 1
						&& getCursorPos() == 0) {
					if (EditorActivity.getDocumentManager().lineWrap && lineNumbers.get(getCurrentLineNum() - 1).intValue() == lineNumbers.get(getCurrentLineNum()).intValue()) {
						return true;
					}
					EditAction removeCommand = new BackspaceEdit(getCurrentLineNum(), composingStart, composingEnd);
					removeCommand.apply();
					addCommand(removeCommand);
				} else {
					return true;
				}
			}
			resetComposition();
			updateSelectionInfo();
			return true;
		}

		@Override
		public boolean setComposingText (CharSequence text, int newCursorPosition) {
			beginBatchEdit();

			int cursorPos=getCursorPos();
			int currLineNo=getCurrentLineNum();

			if(hasSelection) {
				resetComposition();
				clearSelection();
				invalidate();
				return true;
			}

			// When the identity line is positive, both composing offsets move back by one, but
			// never below zero.
			if(identityLine(getCurrentLineNum())>0 ) {
				if(composingStart>0)composingStart--;
				if(composingEnd >0)composingEnd --;
			}

			// deletes the word inside the edit buffer

			if(composingEnd -composingStart >0) {
				EditAction command= null;

				if(EditorActivity.getDocumentManager().lineWrap) {

					int xStart=composingStart;
					int yStart=getCurrentLineNum();
					int yEnd=getCurrentLineNum();					
					int yStartLine=getCurrentLineNum();
					int xEnd=composingEnd;

					// go back to the first wrapped line of the current logical line
					while(yStart>0 && lineNumbers.get(yStart-1).intValue()==lineNumbers.get(getCurrentLineNum()).intValue()){
						yStart--;
					}
					yEnd=yStart;
					yStartLine=yStart;

					while(yStart<=getCurrentLineNum() && xStart> lines.get(yStart).length()) {
						xStart-=lines.get(yStart).length();
						yStart++;
						yStartLine++;
					}

					while(yEnd<=getCurrentLineNum() && xEnd> lines.get(yEnd).length()) {
						xEnd-=lines.get(yEnd).length();
						yEnd++;
					}


					command = new RemoveEdit(yStart, xStart, yEnd, xEnd);
					if(text.toString().equals("") && xStart==0 && xEnd==0) {
						command=new BackspaceEdit(yStart, xStart, 1);	
					}

					command.apply();
					if (firstEdit) {
						addCommand(command);
						firstEdit = false;
					}

				}
				else {
					if(getCurrentLine().length()<composingEnd && composingStart ==0) {
						command=new BackspaceEdit(getCurrentLineNum(), composingStart, composingEnd);
						if(composingStart ==0 && composingEnd ==0 && text.toString().equals("")) {
							command=new BackspaceEdit(getCurrentLineNum(), composingStart, 1);	
						}
						command.apply();
						if (firstEdit) {
							addCommand(command);
							firstEdit = false;
						}
					}
					else {
						command = new RemoveEdit(getCurrentLineNum(), composingStart,
								getCurrentLineNum(), composingEnd);
						command.apply();
						if (firstEdit) {
							addCommand(command);
							firstEdit = false;
						}
					}
				}
			}

			// adds the word (from the edit buffer)
			composingStart =getCursorPos();
			composingEnd = getCursorPos()+text.length();
			if(EditorActivity.getDocumentManager().lineWrap) {
				int yLine=getCurrentLineNum();
				// offsets are relative to the first wrapped line of the current logical line
				while(yLine>0) {
					if(lineNumbers.get(yLine-1).intValue()!=lineNumbers.get(getCurrentLineNum()).intValue()) {
						break;
					}
					yLine--;
					composingStart+=lines.get(yLine).length();
					composingEnd+=lines.get(yLine).length();
				}
				Log.v("anWriter", "composing coords:"+composingStart+" "+composingEnd);
				if(yLine>0) {
					composingStart++;
					composingEnd++;
				}
			}
			else if(getCurrentLineNum()>0) {
				composingStart++;
				composingEnd++;
			}


			composingStartPos=composingStart;
			composingEndPos=composingEnd;
			if (!text.toString().equals("")) {

				EditAction command= new AddText(getCurrentLineNum(), getCursorPos(), text.toString());
				command.apply();

				lastAction=command;

				if(composingBeyondCursor && !EditorActivity.getDocumentManager().lineWrap) {
					setCursorPos(cursorPos+newCursorPosition);
					composingBeyondCursor=false;
				}

				if ( EditorActivity.getDocumentManager().lineWrap) {
					if(currLineNo<getCurrentLineNum()) {
						int offset=cursorPos-lines.get(currLineNo).length();
						setCursorPos(offset+newCursorPosition);	
					}
				}

			}
			else {// deletion
				composingStart=-1;
				composingEnd =-1;
				lastAction=null;
			}

			if(completion.showing) {
				completion.refresh();
			}
			endBatchEdit();
			return true;
		}


		@Override
		public boolean setSelection (int start, int end) {
			if(start==end) {
				finishComposingText();
				if (!EditorActivity.getDocumentManager().lineWrap) {
					if(getCurrentLineNum()>0) setCursorPos(start-1); 
					else  setCursorPos(start); 
				}
				else {
					int yLineStart=getCurrentLineNum();
					int rowOffset=0;
					int idBlock=lineNumbers.get(yLineStart);

					while(yLineStart>=0 && lineNumbers.get(yLineStart).intValue()==lineNumbers.get(getCurrentLineNum()).intValue()){
						if(yLineStart!=getCurrentLineNum()) rowOffset+=lines.get(yLineStart).length();
						yLineStart--;
					}

					if(idBlock>0)start-=1;
					start-=rowOffset;
					setCursorPos(start); 	
				}

				return true;
			}
			else return super.setSelection(start, end);
		}
	}

	
	// Inserts text at a position and remembers the inserted range so that it can be removed again.
	public class AddText extends EditAction{
				
		protected String text;
		protected boolean autoIndent = false;

		public AddText( int line , int offset , String text ) {
			this.line = line;
			pos = offset;
			this.text = text;
			autoIndent = true;
		}

		public AddText( int line , int offset , String text , boolean autoIndent ) {
			this.line = line;
			pos = offset;
			this.text = text;
			this.autoIndent = autoIndent;
		}

		public AddText( int line , int offset , String text , boolean autoIndent , boolean logicalPositions){
			
			this( line , offset , text , autoIndent );
			if( !logicalPositions || !EditorActivity.getDocumentManager().lineWrap )
				return;
			// first display row of the real line
			int lineIdx = line;
			for (int i=0; i<lineNumbers.size(); i++) {
				if( lineNumbers.get(i) == line){
					lineIdx = i;
					break;
				}
			}
			// move on through the rows of that line until the offset fits in a row
			int idx = lineIdx;
			int prevIdx = idx;
			while (true) {
				if (idx >= lineNumbers.size()) {
					idx = prevIdx;
					break;
				}
				if (offset <= lines.get(idx).length())
					break;
				if (line != lineNumbers.get(idx+1))
					break;
				offset -= lines.get(idx).length();
				prevIdx = idx;
				idx++;
			}
			this.line = idx;
			pos = offset;
		}

		@Override
		public void redo() {
		    long startTime = System.currentTimeMillis();
		    long notifyEndTime = System.currentTimeMillis();
		    long notifyStartTime = System.currentTimeMillis();
			final long shiftAndHighlightStartTime = System.currentTimeMillis();
			final boolean blockMode = EditorActivity.getDocumentManager().lineWrap;
		    setCurrentLine(line);
			setCursorPos(pos);						

			int diff = text.length();
			text = text.replace("\u200b", " ");
			
			if (pos <= SyntaxEditText.this.text.length() && text != null) {

				if( text.indexOf("\n") != -1 ){
					// *****************
					// ***** BLOCK *****
					// *****************
					try {
					    String[] pieces = text.split("\\n", -1);
						String tab;
						String firstTab;
						boolean removeEachIndent;
						boolean removeCommonIndent;
						if( !autoIndent ){
							firstTab = "";
							tab = "";
							removeEachIndent = false;
							removeCommonIndent = false;
						}else{
							tab = leadingWhitespace( getCurrentLine() );
							if( pos < tab.length() )
								setCursorPos(pos = tab.length() );
							removeEachIndent = !pieces[0].startsWith(tab);
							firstTab = leadingWhitespace( pieces[0] );
							removeCommonIndent = firstTab.startsWith(tab) && firstTab.length()>=tab.length();
						}
						// the inserted lines take the indentation of the current line
						if( removeEachIndent ){
							for ( int i=0 ; i<pieces.length ; i++) {
								String oldTab = leadingWhitespace( pieces[i] );
								pieces[i] = pieces[i].substring(oldTab.length());
								diff -= oldTab.length();
							}
						}else if( removeCommonIndent ){
							for ( int i=0 ; i<pieces.length ; i++) {								
								if( pieces[i].startsWith(firstTab) ){
									pieces[i] = pieces[i].substring(firstTab.length());
									diff -= firstTab.length();
								}
							}
						}

						int insertedChars;
						if( blockMode ){
							// s = whole real line, joined from all its display rows
							String s = "";
							int lastRow=line , offset=pos , realLineNum = lineNumbers.get( lastRow );
							int firstRow = lastRow;
							for ( int row=line ; row>=0 && lineNumbers.get(row).intValue()==lineNumbers.get(line).intValue() ; row-- ){
								s = lines.get(row) + s;
								if( row != line ){
									offset += lines.get(row).length();
									firstRow--;
								}
							}
							for ( int row=line+1 ; row<lineNumbers.size() && lineNumbers.get(row).intValue()==lineNumbers.get(line).intValue() ; row++ ){
								s = s + lines.get(row);
								lastRow++;
							}
							
							String firstPart = s.substring(0,offset)+pieces[0];
							String lastPart = tab + pieces[pieces.length-1]+s.substring(offset);
							insertedChars = diff + tab.length();
							
							// *****************Now remove all lines between firstline and lastline
							for ( ; lastRow>=firstRow ; lastRow-- ){
								lines.remove(lastRow);
								lineNumbers.remove(lastRow);
							}
							
							// **************Now add all line from text
							List<String> newItems = wrapLines(firstPart);
							for ( int i=0 ; i<newItems.size() ; i++ ){
								lines.add(firstRow+i, newItems.get(i));
								lineNumbers.add(firstRow+i, new Integer( realLineNum ) );
							}
							realLineNum++;
							int lineIdx = firstRow + newItems.size();
							
							for ( int t=1 ; t<pieces.length-1 ; t++ ) {
								newItems = wrapLines(tab+pieces[t]);
								for ( int i=0 ; i<newItems.size() ; i++ ){
									lines.add(lineIdx+i, newItems.get(i));
									lineNumbers.add(lineIdx+i, new Integer( realLineNum ) );
								}
								realLineNum++;
								lineIdx += newItems.size();
							}
							
							int endCol = (tab+pieces[pieces.length-1]).length();
							newItems = wrapLines(lastPart);
							for ( int i=0 ; i<newItems.size() ; i++ ){
								lines.add(lineIdx+i, newItems.get(i));
								lineNumbers.add(lineIdx+i, new Integer( realLineNum ) );
							}
							// the following real lines move down by the number of inserted line breaks
							for ( int i=lineIdx+newItems.size() ; i<lineNumbers.size() ; i++ )
								lineNumbers.set(i, new Integer( lineNumbers.get(i) + pieces.length-1 ));
							setCurrentLine(lineIdx);
							setCursorPos(endCol);
							newLine = getCurrentLineNum();
							newPos = getCursorPos();
							undoLine = lineNumbers.get(line);
							undoPos = offset;
							undoEndLine = lineNumbers.get(getCurrentLineNum());
							undoEndPos = (tab+pieces[pieces.length-1]).length();
							
						}else {
							String firstPart = getCurrentLine().substring(0, getCursorPos()) + pieces[0];
							String lastPart = tab + pieces[pieces.length - 1]+ getCurrentLine().substring(getCursorPos());
							insertedChars = diff;
							for (int j = pieces.length-1 ; j > 0; j--) {
								lines.add(getCurrentLineNum() + 1, tab + pieces[j]);
								insertedChars += tab.length();
							}
							lines.set(getCurrentLineNum(), firstPart);
							lines.set(getCurrentLineNum()+pieces.length-1, lastPart);
							setCurrentLine(getCurrentLineNum() + pieces.length - 1);
							setCursorPos((tab + pieces[pieces.length - 1]).length());
							newLine = getCurrentLineNum();
							newPos = getCursorPos();
							undoLine = line;
							undoPos = pos;
							undoEndLine = newLine;
							undoEndPos = newPos;
						}
						notifyStartTime = System.currentTimeMillis();
						final Document currentDocument = EditorActivity.getDocumentManager().getCurrentDocument();
						currentDocument.updateEditor(SyntaxEditText.this);
						updateGutterWidth();
						notifyEndTime = System.currentTimeMillis();
						try{
							shiftInsertions(insertedChars - 1);
						}catch(Exception e){}
					}catch(Exception exc){
					}
					invalidate();
				}else{
					// *****************************************
					// ***** SIMPLE INSERTION - ONE LINE  *****
					// *****************************************

					try {
						if (blockMode) {
							int firstRow=line , lastRow=line , offset=0; 
							StringBuilder s = new StringBuilder("");
							int realLineNum = lineNumbers.get( line );
							for ( int row=line ; row>=0 && lineNumbers.get(row).intValue()==lineNumbers.get(line).intValue() ; row-- ){
								s.insert( 0 , lines.get(row) );
								if( row != line ){
									offset += lines.get(row).length();
									firstRow--;
								}
							}
							for ( int row=line+1 ; row<lineNumbers.size() && lineNumbers.get(row).intValue()==lineNumbers.get(line).intValue() ; row++ ){
								s.append( lines.get(row) );
								lastRow++;
							}
													
							int newCursorPos = pos + (text.length() + offset);
							s.insert(pos+offset, text);
							// *****************Now remove all lines between firstline and lastline
							for ( ; lastRow>=firstRow ; lastRow-- ){
								lines.remove(lastRow);
								lineNumbers.remove(lastRow);
							}
							List<String> newItems = wrapLines(s.toString());
							int cursorRow = line;
							// the cursor goes to the first row that its offset fits in
							boolean searching = true;
							for ( int i=0 ; i<newItems.size() ; i++ ){
								lines.add(firstRow+i, newItems.get(i));
								lineNumbers.add(firstRow+i, new Integer( realLineNum ) );
								if( searching ){
									if( newCursorPos > newItems.get(i).length() ){
										newCursorPos -= newItems.get(i).length();
									}else{
										cursorRow = firstRow + i;
										searching = false;
									}		
								}
							}
							setCurrentLineOnly( cursorRow );
							setCursorPos( newCursorPos );

							notifyStartTime = System.currentTimeMillis();
							
							shiftInsertions(text.length());
							newLine = getCurrentLineNum();
							newPos = getCursorPos();
							undoLine = lineNumbers.get(line);
							undoPos = offset + pos;
							undoEndLine = undoLine;
							undoEndPos = undoPos + text.length();
						} else {
							SyntaxEditText.this.text.insert(pos, text);
							setCurrentLineText( SyntaxEditText.this.text.toString() );
							Log.v( "anWriter" , "start shift time:" + (System.currentTimeMillis()-shiftAndHighlightStartTime) );
							Log.v( "anWriter" , "start highlight:" + (System.currentTimeMillis()-shiftAndHighlightStartTime) );
							setCursorPos(getCursorPos() + text.length());
							notifyStartTime = System.currentTimeMillis();
							shiftInsertions(text.length());
							newLine = getCurrentLineNum();
							newPos = getCursorPos();
							undoLine = line;
							undoPos = pos;
							undoEndLine = newLine;
							undoEndPos = newPos;
						}
						final Document currentDocument = EditorActivity.getDocumentManager().getCurrentDocument();
						notifyEndTime = System.currentTimeMillis();
						currentDocument.updateEditor(SyntaxEditText.this);
						((EditorActivity) getContext()).notifyFilesChanged();
					}catch(NumberFormatException e){}
				}
				
				
			}
			((EditorActivity) getContext()).clearSearch();											
			EditorActivity.getDocumentManager().getCurrentDocument().setSaved(false);
			((EditorActivity) getContext()).notifyFilesChanged();											
            Log.v( "anWriter" , "AddText perf:" + (notifyStartTime-startTime) + " " + (notifyEndTime-notifyStartTime)  + " " + (System.currentTimeMillis()-notifyEndTime));
		}

		@Override
		public void undo() {
			new RemoveEdit( undoLine,undoPos,undoEndLine,undoEndPos,true ).apply();

		}
		@Override
		public String toString() {
			return "\naddtext spos:"+pos+" sline:"+line+"text:\""+text+"\"" + " real pos:" + undoPos + " line:" + undoLine;
		}

	}

	public class RemoveEdit extends EditAction {
		protected StringBuffer removedText;

		public RemoveEdit(int startLine, int startPos, int endLine, int endPos) {
			this.startLine = startLine;
			this.startPos = startPos;
			this.endLine = endLine;
			this.endPos = endPos;
			removedText = new StringBuffer();
		}

		/**
		 * With logicalPositions set in block mode, the given positions are read as a logical line number and an
		 * offset in it, and are turned into a display line index and an offset within that
		 * segment.
		 */
		public RemoveEdit(int startLine, int startPos, int endLine, int endPos, boolean logicalPositions) {
			this(startLine, startPos, endLine, endPos);
			if (logicalPositions && EditorActivity.getDocumentManager().lineWrap) {
				// map the logical start position onto the wrapped display line holding it
				int lineNum = 0;
				while (true) {
					if (lineNum >= lineNumbers.size()) {
						lineNum = startLine;
						break;
					}
					if (lineNumbers.get(lineNum).intValue() == startLine) {
						break;
					}
					lineNum++;
				}
				int lastLineNum = lineNum;
				while (true) {
					if (lineNum >= lineNumbers.size()) {
						lineNum = lastLineNum;
						break;
					}
					if (startPos <= lines.get(lineNum).length()) {
						break;
					}
					if (startLine != lineNumbers.get(lineNum + 1).intValue()) {
						break;
					}
					startPos -= lines.get(lineNum).length();
					lastLineNum = lineNum;
					lineNum++;
				}
				this.startLine = lineNum;
				this.startPos = startPos;

				// same for the end position
				lineNum = 0;
				while (true) {
					if (lineNum >= lineNumbers.size()) {
						lineNum = endLine;
						break;
					}
					if (lineNumbers.get(lineNum).intValue() == endLine) {
						break;
					}
					lineNum++;
				}
				int prevENum = lineNum;
				while (true) {
					if (lineNum >= lineNumbers.size()) {
						lineNum = prevENum;
						break;
					}
					if (endPos <= lines.get(lineNum).length()) {
						break;
					}
					if (endLine != lineNumbers.get(lineNum + 1).intValue()) {
						break;
					}
					endPos -= lines.get(lineNum).length();
					prevENum = lineNum;
					lineNum++;
				}
				this.endLine = lineNum;
				this.endPos = endPos;
			}
		}

		@Override
		public void redo() {
			try {
				int comp = startPos - endPos;
				if(startLine!=endLine){
					comp = startPos - lines.get(startLine).length() - endPos;
				}
				removedText.setLength(0);

				Document currentDocument;
				boolean blockMode = EditorActivity.getDocumentManager().lineWrap;
				int locStartPos = startPos;
				int locStartLine = startLine;
				absPos = locStartPos;
				this.absLine = locStartLine;
				absEndPos = endPos;
				absEndLine = endLine;
				if(blockMode){

					//save memento-text
					ArrayList<String> newlines = new ArrayList<>();
					int startLineTextIndex = startLine;
					int endLineTextIndex = endLine;
					locStartPos = startPos;
					int locEndPos = endPos;
					int startLineNum = lineNumbers.get(startLineTextIndex);
					int endLineNum = lineNumbers.get(endLine);

					while (startLineTextIndex > 0 && lineNumbers.get(startLineTextIndex - 1).intValue() == lineNumbers.get(startLine).intValue()) {
						startLineTextIndex--;
						locStartPos += lines.get(startLineTextIndex).length();
					}

					for (int j = endLine - 1; j >= 0 && lineNumbers.get(j).intValue() == lineNumbers.get(endLine).intValue(); j--) {
						locEndPos += lines.get(j).length();
					}

					while (endLineTextIndex < lineNumbers.size() - 1 && lineNumbers.get(endLineTextIndex + 1).intValue() == lineNumbers.get(endLine).intValue()) {
						endLineTextIndex++;
					}

					this.absLine = startLineNum;
					this.absEndLine = endLineNum;
					this.absPos = locStartPos;
					this.absEndPos = locEndPos;
					//fill state
					String l = lines.get(startLineTextIndex);
					for (int i = startLineTextIndex; i < endLineTextIndex; i++) {
						if (lineNumbers.get(i).intValue() == lineNumbers.get(i + 1).intValue()) {
							l += lines.get(i + 1);
						} else {
							newlines.add(l);
							l = lines.get(i + 1);
						}
					}
					newlines.add(l);

					//save removedText and changes buffers
					if (startLine == endLine) {
						removedText.append(lines.get(startLine).substring(startPos, endPos));
					} else {
						removedText.append(lines.get(startLine).substring(startPos));
						for (int j = startLine + 1; j < endLine; j++) {
							if (lineNumbers.get(j).intValue() != lineNumbers.get(j - 1).intValue()) removedText.append(EditorActivity.getDocumentManager().getNewLine());
							removedText.append(lines.get(j));
						}
						if (lineNumbers.get(endLine).intValue() != lineNumbers.get(endLine - 1).intValue()) removedText.append(EditorActivity.getDocumentManager().getNewLine());
						removedText.append(lines.get(endLine).substring(0, endPos));
					}

					//delete to linesnumbers

					String newRegStart = newlines.get(0).substring(0, locStartPos);
					String newRegEnd = newlines.get(newlines.size() - 1).substring(locEndPos);
					String newReg = newRegStart + newRegEnd;

					for (int i = endLineTextIndex; i >= startLineTextIndex; i--) {

						lines.remove(i);
						lineNumbers.remove(i);
					}
					//add to linesnumbers
					List<String> strings = wrapLines(newReg);

					boolean setCursor = false;
					for (int i = 0; i < strings.size(); i++) {
						String line = strings.get(i);
						lines.add(startLineTextIndex + i, line);
						lineNumbers.add(startLineTextIndex + i, new Integer(startLineNum));
						if(!setCursor){
							if(strings.get(i).length()<locStartPos){
								locStartPos-=strings.get(i).length();
							}else{
								setCursor=true;
								locStartLine=startLineTextIndex + i;

							}
						}
					}
					//set insert postions
					for(int i = startLineTextIndex+strings.size(); i < lineNumbers.size();i++){

						lineNumbers.set( i,new Integer( lineNumbers.get(i) - (endLineNum - startLineNum)));


					}
				}else{





					if (startLine != endLine) {
						try{
							int startLen = lines.get(startLine).substring(startPos).length();
							removedText.append(lines.get(startLine).substring(startPos));
							removedText.append("\n");
							removedText.append(lines.get(endLine).substring(0, endPos));
							lines.set(startLine, lines.get(startLine).substring(0, startPos)
									+ lines.get(endLine).substring(endPos));
							for (int i = endLine; i > startLine; i--) {
								if (i != endLine) {
									removedText.insert(startLen+1, "\n");
									removedText.insert(startLen+1, lines.get(i));
								}
								lines.remove(i);
							}
						}catch (StringIndexOutOfBoundsException e){
							throw new IllegalStateException("st:" + startPos  + " end:" + endPos + " stLen: stLine:"
									+ startLine + " enLine:" + endLine);
						}

					} else {
						if (startPos < 0 || endPos < 0){
							throw new IllegalStateException("st:" + startPos + " end:" + endPos + " stLen: stLine:"
									+ startLine + " enLine:" + endLine + " linetext:"+lines.get(startLine));
						}
						// A reversed range on one line is swapped into order. This rewrites the
						// stored fields, so later redos see it ordered, and retakes the shift, the
						// undo point and the cursor that were taken above from the unordered ends.
						if(startPos>endPos){
							int t = startPos;
							startPos=endPos;
							endPos = t;
							comp = startPos - endPos;
							absPos = locStartPos = startPos;
							absEndPos = endPos;
						}
						if (endPos > lines.get(startLine).length())
							throw new UnsupportedOperationException("st:" + startPos + " end:" + endPos + " stLen: stLine:"
									+ startLine +  " linetext:"+lines.get(startLine));
						if(startPos > lines.get(startLine).length() || endPos > lines.get(startLine).length()) {
							throw new UnsupportedOperationException("st:" + startPos + " end:" + endPos + " stLen: stLine:"
									+ startLine + " linetext:" + lines.get(startLine));

						}

						removedText.append(lines.get(startLine)
								.substring(startPos, endPos));
						lines.set(startLine,
								lines.get(startLine).substring(0, startPos)
										+ lines.get(startLine).substring(endPos));
					}
				}


				currentDocument = EditorActivity.getDocumentManager().getCurrentDocument();
				currentDocument.setSaved(false);
				((EditorActivity) getContext()).notifyFilesChanged();
				currentDocument.updateEditor(SyntaxEditText.this);
				SyntaxEditText.this.setCurrentLine(locStartLine);
				SyntaxEditText.this.setCursorPos(locStartPos);
				((EditorActivity) SyntaxEditText.this.getContext()).clearSearch();
				SyntaxEditText.this.shiftInsertions(comp);
			} catch (NumberFormatException e) {
				ErrorLogger.getInstance().log("Text remove ERROR! " + removedText + " "
						+ startLine + " " + startPos + " " + endLine + " " + endPos);
			}
		}

		@Override
		public void undo() {
			new AddText(absLine, absPos, removedText.toString(), false, true).redo();
		}

		@Override
		public String toString() {
			return "\nremove spos:" + startPos + " sline:" + startLine
					+ " epos:" + endPos + " eline:" + endLine + 
					"text:\"" +removedText + "\""+
					" absline:"+absLine + 
					" abspos:"+absPos;
		}
	}
	protected class BackspaceEdit extends EditAction {
		protected int pos, num, line;
		protected String removedText;

		public BackspaceEdit(int line, int pos, int num) {
			this.pos = pos;
			this.num = num;
			this.line = line;
		}

		@Override
		public void redo() {
			setCurrentLine(line);
			boolean blockMode = EditorActivity.getDocumentManager().lineWrap;
			if (blockMode) {
				int st = line;
				int posInLine = this.pos;
				int stBlock = st;
				while (stBlock > 0 && lineNumbers.get(stBlock- 1).intValue() == lineNumbers.get(line).intValue()) {
					stBlock--;
					posInLine += lines.get(stBlock).length();
				}
				int endBlock = st;
				while (endBlock < lineNumbers.size() -1 && lineNumbers.get(endBlock + 1).intValue() == lineNumbers.get(line).intValue()) {
					endBlock++;
				}
				//save memento-text
				String str = lines.get(stBlock);
				for (int i = stBlock; i < endBlock; i++) {
					str += lines.get(i + 1);
				}
				if (posInLine == 0 && stBlock > 0) {
					// backspace at the start of a logical line joins it with the previous one
					int newCursorPos = posInLine;
					int cursorLine = stBlock - 1;
					int cursorLineNum = lineNumbers.get(cursorLine);
					String s = lines.get(cursorLine);
					newCursorPos += s.length();
					int j = stBlock - 2;
					while (j > 0 && lineNumbers.get(cursorLine).intValue() == lineNumbers.get(j).intValue()) {
						s = lines.get(j) + s;
						newCursorPos += lines.get(j).length();
						j--;
						cursorLine--;
					}
					s += str;
					for (int i = endBlock; i >= cursorLine; i--) {
						lines.remove(cursorLine);
						lineNumbers.remove(cursorLine);
					}
					//add to linesnumbers
					List<String> strings = wrapLines(s);
					boolean setCursor = false;
					int newLine = cursorLine;
					for (int i = 0; i < strings.size(); i++) {
						String line = strings.get(i);
						lines.add(cursorLine + i, line);
						lineNumbers.add(cursorLine + i, new Integer(cursorLineNum));
						if (!setCursor) {
							if (strings.get(i).length() < newCursorPos) {
								newCursorPos -= strings.get(i).length();
							} else {
								setCursor = true;
								newLine = cursorLine + i;
							}
						}
					}
					{//set insert postions
						for (int i = cursorLine + strings.size(); i < lineNumbers.size(); i++) {
							lineNumbers.set(i, new Integer(lineNumbers.get(i) - 1));
						}
					}
					caretLine = newLine;
					setCurrentLineText(lines.get(caretLine));
					setCursorPos(newCursorPos);
					startLine = caretLine;
					startPos = newCursorPos;
					removedText = "\n";
					updateGutterWidth();
				} else {
					if (posInLine <= str.length()) {
						if (posInLine - num < 0)
							this.num = posInLine;
						int newCursorPos = posInLine - num;


						int logicalLine = lineNumbers.get(stBlock);
						StringBuilder stringBuilder = new StringBuilder(str);
						removedText = stringBuilder.substring(newCursorPos, newCursorPos + num);
						stringBuilder.delete(newCursorPos, newCursorPos+num);
						for (int i = endBlock; i >= stBlock; i--) {
							lines.remove(stBlock);
							lineNumbers.remove(stBlock);
						}
						//add to linesnumbers
						List<String> strings = wrapLines(stringBuilder.toString());
						boolean setCursor = false;
						int newLine = stBlock;
						for (int i = 0; i < strings.size(); i++) {
							String line = strings.get(i);
							lines.add(i + stBlock, line);
							lineNumbers.add(i + stBlock, new Integer(logicalLine));
							if (!setCursor) {

								if (strings.get(i).length() < newCursorPos) {
									newCursorPos -= strings.get(i).length();
								} else {
									setCursor = true;
									newLine = stBlock + i;
								}
							}
						}
						caretLine = newLine;
						setCurrentLineText(lines.get(newLine));
						setCursorPos(newCursorPos);
						startLine = caretLine;
						startPos = newCursorPos;
					}
				}
			} else if (pos == 0 && getCurrentLineNum() > 0 && num > 0) {
				text.insert(0, lines.get(getCurrentLineNum() - 1));
				int tPos = lines.get(getCurrentLineNum() - 1).length();
				lines.remove(getCurrentLineNum() - 1);
				caretLine--;
				setCurrentLineText(text.toString());
				setCursorPos(tPos);
				startLine = caretLine;
				startPos = tPos;
				removedText = "\n";
				updateGutterWidth();
			} else if (pos <= text.length()) {
				int pos = this.pos;
				if (pos - num < 0)
					num = pos;
				pos -= num;
				removedText = text.substring(pos, pos + num);
				text.delete(pos, pos + num);
				setCursorPos(pos);
				setCurrentLineText(text.toString());
				startLine = getCurrentLineNum();
				startPos = pos;
				shiftInsertions(-num);
			}
			((EditorActivity) getContext()).clearSearch();
			Document currentDocument = EditorActivity.getDocumentManager().getCurrentDocument();
			currentDocument.setSaved(false);
			
			((EditorActivity) getContext()).notifyFilesChanged();
			currentDocument.updateEditor(SyntaxEditText.this);

			absLine = startLine;
			absPos = startPos;
			if (blockMode) {
				//find out absline,abspos
				int index = absLine;
				int pos = absPos;
				while (index > 0) {
					if (lineNumbers.get(index - 1).intValue() == lineNumbers.get(caretLine).intValue()) {
						index--;
						pos += lines.get(index).length();
					} else {
						break;
					}
				}
				absLine = lineNumbers.get(startLine);
				absPos = pos;
			}
		}
		@Override
		public void undo() {
			new AddText(absLine, absPos, removedText, false, true).redo();
		}
		@Override
		public String toString() {
			return "\nback pos:" + pos + " num:" + num + " line:" + line +
					"text:\"" +removedText + "\"";
		}
	}
}
