package com.seldaria.anwriter.editview;

import actions.EditAction;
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

public class SyntaxEditText extends View {
    static int sharedCounter;
    public SyntaxParser document;
    int gutterWidth;
    protected TextPaint paint;
    protected float density;
    public boolean suppressCursorText;
    protected ComposingInputConnection inputConnection;
    protected int commandGroupId = 0;
    protected boolean composing = false;
    protected int tabSize = 4;
    protected int baseLeftPadding = 13;
    protected int baseTopPadding = 13;
    protected float topOffset = 0.0F;
    protected float lineHeight = 16.0F;
    protected float charWidth = 16.0F;
    protected int contentHeight = 0;
    protected int currentLine = 0;
    protected int cursorPos = 0;
    protected int cursorVisualColumn = 0;
    protected StringBuffer text = new StringBuffer();
    protected int textColor = -16777216;
    protected int cursorColor = -1;
    protected int hintColor = -12303292;
    protected boolean editable = true;
    protected int leftScroll = 0;
    protected int topScroll = 0;
    protected int scrollMargin = 3;
    protected float lastTouchX = 0.0F;
    protected float lastTouchY = 0.0F;
    protected float downTouchX = 0.0F;
    protected float downTouchY = 0.0F;
    protected float downLeftScroll = 0.0F;
    protected float downTopScroll = 0.0F;
    protected int batchDepth = 0;
    protected int anchorLine;
    protected int anchorColumn;
    protected boolean hasSelection;
    protected int scrollStep;
    protected int newlineLength;
    int caretOffset;
    boolean lineNumbersVisible;
    int baseMargin;
    int selectionEnd;
    int caretColor;
    int highlightColor;
    int visibleLines;
    int editedPos;
    int insertionCount;
    int autoScrollOffset;
    boolean selectionDragActive;
    boolean multiLineSelection;
    boolean autoScrollOnTapDown;
    int composingStart;
    int highlightLine;
    boolean composingInput;
    boolean pressHandled;
    protected boolean contextMenuShown;
    protected long historyLastChange;
    protected double scaleFactor;
    protected double velocityX;
    protected double velocityY;
    protected double startDistance;
    protected double startScaleFactor;
    protected double scrollVelocity;
    protected int verticalInertiaFrames;
    protected final Typeface typeface;
    protected final Typeface boldTypeface;
    public boolean focused;
    public boolean retryFocus;
    VelocityTracker velocityTracker;
    protected HashMap<String, SpellData> suggestionsByWord;
    protected HashMap<Integer, String> tokenTexts;
    protected int tokenCounter;
    protected Pattern tokenPattern;
    protected TokenMatch activeToken;
    protected HashSet<String> keywords;
    protected boolean deadKeyPending;
    protected int deadKeyChar;
    /**
     * Visual rows as drawn; with line wrap one logical line can span several rows.
     */
    protected ArrayList<String> lines;
    /**
     * Logical line index for each row in lines, filled only when line wrap is on; the readers here
     * check lineWrap before using it.
     */
    protected ArrayList<Integer> lineNumbers;
    protected ArrayList<EditRecord> blocks;
    protected ArrayList<EditRecord> editHistory;
    protected List<EditAction> commands;
    protected EditHandler completion;

    public SyntaxEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        System.currentTimeMillis();
        this.anchorLine = 0;
        this.anchorColumn = 0;
        this.hasSelection = false;
        this.scrollStep = 10;
        this.newlineLength = 1;
        this.caretOffset = 16;
        this.lineNumbersVisible = true;
        this.baseMargin = 5;
        this.selectionEnd = 5;
        this.caretColor = Color.argb(127, 127, 127, 127);
        this.highlightColor = Color.rgb(50, 50, 50);
        this.visibleLines = Color.rgb(30, 30, 30);
        this.editedPos = Color.argb(130, 190, 190, 190);
        Color.rgb(70, 70, 70);
        this.insertionCount = 30;
        this.autoScrollOffset = 20;
        this.selectionDragActive = false;
        this.multiLineSelection = false;
        this.autoScrollOnTapDown = false;
        this.composingStart = 5000;
        this.highlightLine = 1000;
        this.composingInput = false;
        this.pressHandled = false;
        this.contextMenuShown = false;
        this.historyLastChange = 0L;
        this.scaleFactor = 0.0;
        this.velocityX = 0.0;
        this.velocityY = 0.0;
        this.startDistance = 0.0;
        this.startScaleFactor = 0.0;
        this.scrollVelocity = 0.0;
        this.verticalInertiaFrames = 0;
        this.typeface = Typeface.MONOSPACE;
        this.boldTypeface = Typeface.create(this.typeface, 1);
        this.focused = false;
        this.retryFocus = false;
        this.velocityTracker = null;
        new SpellCheckSuggestionListener();
        this.suggestionsByWord = new HashMap<>();
        this.tokenTexts = new HashMap<>();
        this.tokenCounter = 0;
        // A word with one apostrophe part counts as one token, as in "don't".
        this.tokenPattern = Pattern.compile("[\\w]+('\\w+)?");
        this.activeToken = null;
        this.keywords = new HashSet<>();
        this.deadKeyPending = false;
        this.deadKeyChar = 0;
        this.lines = new ArrayList<>();
        this.lineNumbers = new ArrayList<>();
        this.blocks = new ArrayList<>();
        this.editHistory = new ArrayList<>();
        new ArrayList<>();
        this.commands = new ArrayList<>();
        this.completion = new EditHandler();
        // These read the theme from the document manager and overwrite the defaults set above, so
        // the manager must exist before this view is built.
        this.cursorColor = com.seldaria.anwriter.EditorActivity.getDocumentManager().getNoValue();
        this.textColor = com.seldaria.anwriter.EditorActivity.getDocumentManager().colorBackground;
        this.highlightColor = com.seldaria.anwriter.EditorActivity.getDocumentManager().colorPanel;
        this.visibleLines = com.seldaria.anwriter.EditorActivity.getDocumentManager().colorSurface;
        this.hintColor = com.seldaria.anwriter.EditorActivity.getDocumentManager().colorDefault;
        setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (v == SyntaxEditText.this) {
                    SyntaxEditText.this.focused = true;
                } else {
                    SyntaxEditText.this.focused = false;
                }
                // The context must be EditorActivity; the casts here fail otherwise.
                EditText replaceEditText = ((com.seldaria.anwriter.EditorActivity) SyntaxEditText.this.getContext()).searchEditText;
                // When focus arrives while the search bar is visible and retryFocus is set, focus
                // goes back to the search field. retryFocus is cleared after one try.
                if (hasFocus && SyntaxEditText.this.retryFocus && ((com.seldaria.anwriter.EditorActivity) SyntaxEditText.this.getContext()).searchVisible) {
                    Log.v("anWriter search", "Again try to get focus!");
                    SyntaxEditText.this.focused = false;
                    replaceEditText.requestFocus();
                }
                ComposingInputConnection connection = SyntaxEditText.this.inputConnection;
                SyntaxEditText.this.retryFocus = false;
                if (com.seldaria.anwriter.AppSettings.hideKeyboardOnFocus) {
                    SyntaxEditText.this.hideKeyboardFor(SyntaxEditText.this);
                    Log.v("anWriter search", "Try to hide keyboard");
                }
            }
        });
    }

    /**
     * Number of decimal digits; 0 and negative values give 1, and 1234 gives 4.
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
     * Splits one string into rows that fit the view width, the same way layoutLines does; it also
     * refreshes density.
     */
    private List<String> wrapLines(String content) {
        List<String> result = new ArrayList<>();
        TextPaint paint = this.paint;
        if (paint == null) {
            paint = new TextPaint();
        }
        DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();
        this.density = displayMetrics.density;
        // Also stores the unscaled font size in baseLeftPadding. Example: size 14 at density 2.75
        // gives 38.5 + 0.5, truncated to 39 px.
        int fontSize = (int) ((this.baseLeftPadding = com.seldaria.anwriter.EditorActivity.getDocumentManager().getFontSize()) * density + 0.5f);
        paint.setTextSize(fontSize);
        float charWidth2 = paint.measureText("a");
        // Usable columns: for example width 1080, gutter 60 and 20 px per character give 51 - 4 =
        // 47.
        int standartsymbolCount = (int) ((((float) getWidth()) - ((float) this.gutterWidth)) / charWidth2) - 4;
        int startCol = 0;
        int offset = 0;
        for (int i = 0; i < content.length(); i++) {
            offset += content.charAt(i) == '\t' ? this.tabSize : 1;
            // A chunk ends when it would exceed the column count or at the last character; tabs
            // count as tabSize columns.
            if (offset > standartsymbolCount || i >= content.length() - 1) {
                if (i < content.length() - 1) {
                    // break the line at the last non-letter within the previous 15 characters
                    int j = i;
                    while (true) {
                        // The search looks back at most 15 characters and never below index 16.
                        // The non-letter found stays at the end of the current chunk; if none is
                        // found the chunk is cut at the limit.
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
                result.add(content.substring(startCol, i + 1));
                startCol = i + 1;
                offset = 0;
            }
        }
        // Empty content yields one empty row, never an empty list.
        if (result.size() == 0) {
            result.add("");
        }
        return result;
    }

    /**
     * Rebuilds lines and lineNumbers from logical lines. It must run again after the width or font
     * size changes, since the column count comes from both.
     */
    private void layoutLines(String[] content) {
        TextPaint paint = this.paint;
        if (paint == null) {
            paint = new TextPaint();
        }
        DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();
        this.density = displayMetrics.density;
        int fontSize = (int) ((this.baseLeftPadding = com.seldaria.anwriter.EditorActivity.getDocumentManager().getFontSize()) * this.density + 0.5f);
        paint.setTextSize(fontSize);
        this.lines.clear();
        this.lines.clear();
        this.lineNumbers.clear();
        float charWidth2 = paint.measureText("a");
        int standartsymbolCount = (int) ((((float) getWidth()) - ((float) this.gutterWidth)) / charWidth2) - 4;
        // Narrow views get at least 16 columns so the 15-character break search below has room;
        // exactly 15 stays 15.
        if (standartsymbolCount < 15) {
            standartsymbolCount = 16;
        }
        if (com.seldaria.anwriter.EditorActivity.getDocumentManager().lineWrap) {

            for (int i = 0; i < content.length; i++) {
                Integer lineIndex = new Integer(i);
                // An empty logical line still gets one row so it keeps a line number.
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
            // Rows equal logical lines here, and lineNumbers stays empty.
            for (int k = 0; k < content.length; k++) {
                this.lines.add(content[k]);
            }
        }
    }

    /**
     * Converts a row and column to a character offset in the text. line is clamped to the row
     * count; column is not checked.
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
            for (int i2 = 0; i2 < line; i2++) {
                offset += this.lines.get(i2).length() + 1;
            }
        }
        return offset + column;
    }

    public String leadingWhitespace(String line) {
        StringBuilder builder = new StringBuilder("");
        int j = 0;
        while (j < line.length() && (line.charAt(j) == ' ' || line.charAt(j) == '\t')) {
            builder.append(line.charAt(j));
            j++;
        }
        return builder.toString();
    }

    public int lineAtOffset(int offset) {
        int datasize = 0;
        int j = 0;
        while (this.lines.size() > j) {
            // Each row is charged its length plus newlineLength, except rows that continue into
            // another row of the same logical line. The first row whose running total exceeds
            // offset is returned; an offset past all rows returns lines.size().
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
     * Rows are counted from topOffset. A y below the last row maps to the last row, and an empty
     * list maps to 0. Also refreshes contentHeight.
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
     * Maps a view x coordinate, with the scroll added, to a column in the given row. A negative
     * line is treated as row 0.
     */
    public int columnAtX(int x, int line, boolean withTabs) {
        if (this.lines.size() == 0) {
            return 0;
        }
        int line2 = line < 0 ? 0 : line;
        String toProcee = this.lines.get(line2);
        float xscrolled = (float) (x + getLeftScroll());
        // Clamps to the tab-expanded width of the row so taps past the end land at its end.
        int j = xscrolled > ((float) measureTabColumns(toProcee, 0)) * this.charWidth ? measureTabColumns(toProcee, 0) : (int) (xscrolled / this.charWidth);
        if (j < 0) {
            j = 0;
        }
        // updateMetrics sets monoSupport when "m" and " " measure differently, so this branch
        // measures every glyph instead of multiplying by charWidth.
        if (com.seldaria.anwriter.EditorActivity.getDocumentManager().monoSupport) {
            // expand each tab into a space followed by '\0' placeholders up to the next tab stop
            StringBuilder builder = new StringBuilder(toProcee);
            int visualColumn = 0;
            for (int i1 = 0; i1 < builder.length(); i1++) {
                if (builder.charAt(i1) == '\t') {
                    builder.setCharAt(i1, ' ');
                    // Example with tabSize 4: a tab at visual column 0 becomes three '\0' and then
                    // the space, filling columns 0 to 3.
                    while ((visualColumn + 1) % this.tabSize != 0) {
                        builder.insert(i1, '\0');
                        i1++;
                        visualColumn++;
                    }
                }
                visualColumn++;
            }
            String expanded = builder.toString();
            float charWidth2 = 0.0f;
            char[] cArr = new char[1];
            this.paint.setTypeface(this.typeface);
            this.paint.setTextSize((float) this.baseTopPadding);
            int j1 = 0;
            int i3 = 0;
            while (j1 < expanded.length()) {
                cArr[0] = expanded.charAt(j1);
                // Each '\0' is one charWidth wide and lowers i3 by one, so j1 + i3 maps the
                // expanded index back to an index in the unexpanded row.
                if (cArr[0] == 0) {
                    i3--;
                }
                float charWidth3 = this.paint.measureText(cArr, 0, 1);
                if (cArr[0] == 0) {
                    charWidth3 = this.charWidth;
                }
                if (xscrolled > charWidth2 && xscrolled <= charWidth2 + charWidth3) {
                    // A tap on the right half of a glyph places the caret after it.
                    if (!(xscrolled - charWidth2 < charWidth3 / 2.0f)) {
                        j1++;
                    }
                } else {
                    charWidth2 += charWidth3;
                    if (xscrolled > charWidth2) {
                        j1++;
                        continue;
                    }
                }
                return j1 + i3;
            }
            // Reached when x lies past the last glyph; j is already clamped to the tab-expanded
            // width.
            return j;
        }
        if (withTabs) {
            int i23 = 0;
            for (int j1 = 0; j1 < toProcee.length(); j1++) {
                if (toProcee.charAt(j1) == '\t') {
                    // A tab moves the visual column to the last column of its tab stop. With
                    // tabSize 4 and column 1 this gives 3, and the increment below makes the next
                    // character start at 4.
                    i23 = (int) Math.ceil((i23 + 1.0) / this.tabSize) * this.tabSize - 1;
                }
                // Returns the character whose visual span covers column j; past the end of the row
                // the result is the row length.
                if (j <= i23) {
                    return j1;
                }
                if (j1 >= toProcee.length() - 1 && j > i23) {
                    j = toProcee.length();
                }
                i23++;
            }
            return j;
        }

        return j;
    }

    /**
     * Same visual column to character index mapping as columnAtX with tabs, for column i on row i2
     * clamped into range. On an empty row i comes back unchanged.
     */
    public int columnForTabs(int i, int i2) {
        if (i2 < 0) {
            i2 = 0;
        }
        if (i2 >= this.lines.size() && this.lines.size() != 0) {
            i2 = this.lines.size() - 1;
        }
        String toProcess = this.lines.get(i2);
        int i3 = 0;
        for (int i1 = 0; i1 < toProcess.length(); i1++) {
            if (toProcess.charAt(i1) == '\t') {
                i3 = (int) Math.ceil((i3 + 1.0) / this.tabSize) * this.tabSize - 1;
            }
            if (i <= i3) {
                i = i1;
                break;
            }
            if (i1 >= toProcess.length() - 1 && i > i3) {
                i = toProcess.length();
            }
            i3++;
        }
        return i;
    }

    public int keepFirst(int oldPos, int newPos) {
        return oldPos;
    }

    public int keepSecond(int oldPos, int newPos) {
        return newPos;
    }

    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && imm.isActive()) {
            // The context must be an Activity to find the focused view.
            View focusedView = ((Activity) getContext()).getCurrentFocus();
            if (focusedView != null) {
                imm.hideSoftInputFromInputMethod(focusedView.getWindowToken(), 0);
            }
        }
    }

    public void hideKeyboardFor(View view) {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && imm.isActive() && view != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public void applyInsertionAt(int pos) {
        int p = 0;
        int i = 0;
        while (true) {
            if (i >= this.document.insertions.size()) {
                break;
            } else if (pos < p || pos > this.document.insertions.get(i).trigger.length() + p + 2) {
                p += this.document.insertions.get(i).trigger.length() + 2;
                i++;
            } else {
                resetInput();
                // resetInput drops any pending composition first so it is not merged into the
                // group started next.
                beginGroup();
                this.inputConnection.resetComposition();
                int line;
                int position;
                int line2;
                int position2;
                if (hasSelection) {
                    getCurrentLineNum();
                    getCursorPos();
                    if (anchorLine < getCurrentLineNum() || (anchorLine == getCurrentLineNum() && anchorColumn < getCursorPos())) {
                        line2 = anchorLine;
                        position2 = anchorColumn;
                        line = getCurrentLineNum();
                        position = getCursorPos();
                    } else {
                        line = anchorLine;
                        position = anchorColumn;
                        line2 = getCurrentLineNum();
                        position2 = getCursorPos();
                    }
                    clearSelection();
                    // The close text goes in at the later end first, so inserting the open text at
                    // the earlier end does not shift it.
                    AddText addCommand = new AddText(line, position, this.document.insertions.get(i).closeText);
                    addCommand.apply();
                    addCommand((EditAction) addCommand);
                    AddText addLineAction = new AddText(line2, position2, this.document.insertions.get(i).openText);
                    addLineAction.apply();
                    addCommand((EditAction) addLineAction);
                } else if (!this.document.insertions.get(i).closeText.equals("")) {
                    AddText addCommand2 = new AddText(getCurrentLineNum(), getCursorPos(), this.document.insertions.get(i).openText);
                    addCommand2.apply();
                    addCommand((EditAction) addCommand2);
                    // The caret is put back between the open and close text.
                    int position4 = getCursorPos();
                    AddText addCommand3 = new AddText(getCurrentLineNum(), getCursorPos(), this.document.insertions.get(i).closeText);
                    addCommand3.apply();
                    addCommand((EditAction) addCommand3);
                    setCursorPos(position4);
                } else {
                    AddText addCommand4 = new AddText(getCurrentLineNum(), getCursorPos(), this.document.insertions.get(i).openText);
                    addCommand4.apply();
                    addCommand((EditAction) addCommand4);
                    // The completion popup opens only when applyCompletion did not use the text
                    // and the insertion asks for it.
                    if (!applyCompletion(this.document.insertions.get(i).openText) && this.document.insertions.get(i).showCompletion) {
                        toggleCompletion();
                    }
                }
                resetInput();
                resetPendingCompletion();
                return;
            }
        }
    }

    public boolean isTouchingHandle(int x, int y, int position, int line) {
        float handleX = getVisualColumn(position, line) * this.charWidth - getLeftScroll() + getLeftPadding();
        float handleY = this.lineHeight * (line + 1) + this.topOffset - getTopScroll();
        int handleSize = this.autoScrollOffset;
        float centerY = handleY + handleSize / 2;
        float dx = handleX - x;
        float dy = centerY - y;
        // The handle is a circle of diameter autoScrollOffset centred half that size below the row
        // bottom; density 2 gives 60 px and a 30 px radius. Integer division rounds the squared
        // radius down.
        return dx * dx + dy * dy <= handleSize * handleSize / 4;
    }

    public boolean isSelecting() {
        return this.hasSelection;
    }

    protected void openNextDocument() {
        int index = com.seldaria.anwriter.EditorActivity.getDocumentManager().getCurrentIndex();

        // After the last document this wraps to the first.
        index = (index < com.seldaria.anwriter.EditorActivity.getDocumentManager().getDocuments().size() - 1) ? index + 1 : 0;
        ((com.seldaria.anwriter.EditorActivity) getContext()).openDocument(index);
        ((DocumentListAdapter) ((com.seldaria.anwriter.EditorActivity) getContext()).getFilesList().getAdapter()).notifyDataSetChanged();
    }

    /**
     * Вставляем данные из буфера (замещая если уже что то выделено)
     */
    public void pasteFromClipboard() {
        String text;
        this.inputConnection.resetComposition();
        // The batch bracket makes the IME see the delete and insert as one change; it is closed
        // even when the clipboard is empty.
        this.inputConnection.beginBatchEdit();
        ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        // No primary clip does nothing; a clip item without text shows a toast.
        if (clipboard.hasPrimaryClip()) {
            ClipData.Item item = clipboard.getPrimaryClip().getItemAt(0);
            if (item.getText() != null) {
                String caption = item.getText().toString();
                if (caption != null) {
                    // Clipboard CRLF pairs become the document's newline so pasted text matches
                    // the file's line endings; a lone CR is kept.
                    text = caption.replace("\r\n", com.seldaria.anwriter.EditorActivity.getDocumentManager().getNewLine());
                    beginGroup();
                    if (hasSelection) {
                        deleteSelection();
                    }
                    AddText action = new AddText(getCurrentLineNum(), getCursorPos(), text);
                    action.apply();
                    addCommand((EditAction) action);
                    resetPendingCompletion();
                }
            } else {
                Toast.makeText(getContext(), com.seldaria.anwriter.R.string.paste_err, Toast.LENGTH_SHORT).show();
            }
        }
        this.inputConnection.endBatchEdit();
    }

    /**
     * Пересчитывает ширину гуттера с номерами строк.
     */
    protected void updateGutterWidth() {
        com.seldaria.anwriter.EditorActivity.getDocumentManager();
        if (!com.seldaria.anwriter.AppSettings.showLineNumbers || !this.lineNumbersVisible) {
            this.gutterWidth = 0;
        } else {
            // One column per digit of the row count plus one spare; 250 rows give 4 * charWidth.
            // With wrapping, rows are counted, not logical lines.
            this.gutterWidth = ((int) ((((float) (digitCount(this.lines.size()) + 1)) * this.charWidth)));
        }
    }

    /**
     * Пересчет настроечных значений
     *
     */
    public void updateMetrics() {
        DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();
        this.density = displayMetrics.density;
        int fontSize = (int) ((this.baseLeftPadding = com.seldaria.anwriter.EditorActivity.getDocumentManager().getFontSize()) * this.density + 0.5f);
        this.paint = new TextPaint();
        this.paint.setColor(-65536);
        this.paint.setTypeface(this.typeface);
        this.paint.setTextSize(fontSize);
        this.charWidth = this.paint.measureText("a");
        Paint.FontMetrics fontMetrics = this.paint.getFontMetrics();
        // The font top is negative, so -top + bottom + leading is the full row height.
        this.lineHeight = (-fontMetrics.top) + fontMetrics.bottom + fontMetrics.leading;
        this.topOffset = fontMetrics.bottom;
        // Caret offset is 5 dp, selectionEnd is baseMargin dp and autoScrollOffset is
        // insertionCount dp, all converted to pixels.
        this.caretOffset = (int) (((float) 5) * this.density);
        this.selectionEnd = (int) (((float) this.baseMargin) * this.density);
        this.autoScrollOffset = (int) (((float) this.insertionCount) * this.density);

        // Runs once: monoFallback is set before measuring, so later calls keep the first result.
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
        int p1;
        int l1;
        int p2;
        int l2;

        // Orders anchor and caret so RemoveEdit receives the earlier position first.
        if (getCurrentLineNum() > getStartSelLine() || (getCurrentLineNum() == getStartSelLine() && getStartSelPos() < getCursorPos())) {
            p1 = anchorColumn;
            l1 = anchorLine;
            p2 = cursorPos;
            l2 = currentLine;
        } else {
            p1 = cursorPos;
            l1 = currentLine;
            p2 = anchorColumn;
            l2 = anchorLine;
        }

        EditAction action = new RemoveEdit(l1, p1, l2, p2);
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
        if (this.completion != null) {
            this.completion.inserting = false;
        }
        if (this.inputConnection != null) {
            if (this.inputConnection.recomposing) {
                this.inputConnection.recomposing = false;
            }
            // -1 marks no composing region.
            this.inputConnection.composingStart = -1;
            this.inputConnection.composingEnd = -1;
            this.inputConnection.composingStartPos = -1;
            this.inputConnection.composingEndPos = -1;
            this.inputConnection.editing = false;
            this.batchDepth = 0;
            // A pending IME edit is committed to history before input restarts so it is not lost.
            if (this.inputConnection.lastAction != null) {
                addCommand((EditAction) this.inputConnection.lastAction);
                this.inputConnection.lastAction = null;
            }
            if (manager.isActive()) {
                manager.restartInput(this);
            }
            this.inputConnection.selectionAnchor = -1;
            this.inputConnection.composingFlag = -1;
            this.inputConnection.batchDepth = -1;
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
            if (this.inputConnection.lastAction != null) {
                composingBegin = this.inputConnection.composingStart;
                composingFinish = this.inputConnection.composingEnd;
            } else {
                composingFinish = -1;
                composingBegin = -1;
            }
            // The position sent to the IME is the column within the logical line, plus one when
            // any line precedes it. Example: column 3 on the second row of a logical line whose
            // first row has 40 characters, with lines above, gives 44.
            int c = getCursorPos();
            if (getCurrentLineNum() > 0) {
                c++;
            }
            if (com.seldaria.anwriter.EditorActivity.getDocumentManager().lineWrap) {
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
            if (this.inputConnection.composingActive) {
                imm.updateExtractedText(this, this.inputConnection.pendingCount, this.inputConnection.buildExtractedText());
            }
            this.inputConnection.composingStartPos = -1;
            this.inputConnection.composingEndPos = -1;
            this.inputConnection.selectionAnchor = c;
            this.inputConnection.composingFlag = composingBegin;
            this.inputConnection.batchDepth = composingFinish;
        }
        this.focused = false;
        this.contextMenuShown = false;
    }

    public void moveCaretToEnd() {
        setCurrentLine(this.lines.size() - 1);
        setCursorPos(getCurrentLine().length());
        startSelection();
        scrollToSelection(0, 0);
    }

    public void disableEditing() {
        this.editable = false;
    }

    protected void clampCursorColumn() {
        if (this.currentLine >= 0) {
            // Converts the remembered visual column to a character index in the current row, so
            // moving up and down keeps the caret under the same visual column; the row length caps
            // it.
            this.cursorPos = columnForTabs(this.cursorVisualColumn, getCurrentLineNum());
            if (this.cursorPos > this.lines.get(this.currentLine).length()) {
                this.cursorPos = this.lines.get(this.currentLine).length();
            }
            scrollToColumn(getCurrentLineNum(), this.cursorPos);
        }
    }

}
