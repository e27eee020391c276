package com.seldaria.anwriter.editview;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.text.TextPaint;
import android.util.Log;
import android.view.View;
import android.view.textservice.SentenceSuggestionsInfo;
import android.view.textservice.SpellCheckerSession;
import android.view.textservice.SuggestionsInfo;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import com.seldaria.anwriter.EditorActivity;
import edit.EditAction;
import app.editor.Document;
import syntax.Candidate;
import syntax.Completion;
import syntax.Cursor2;
import syntax.SpellData;
import syntax.SyntaxParser;

public class SyntaxEditText extends View {

    protected int tabSize = 4;
    protected int baseLeftPadding = 13;
    protected int baseTopPadding = 13;


    protected float topOffset = 0;

    protected float lineHeight = 16;
    protected float charWidth = 16;

    protected int layoutHeight = 0;

    public SyntaxParser document;
    protected HashMap<String, SpellData> suggestionsByWord;
    protected HashMap<Integer, String> tokenTexts;

    int caretOffset;

    int selectionEnd;



    int editedPos;

    int autoScrollOffset;

    boolean dragging;
    boolean dirty;


    protected TextPaint paint;
    protected ArrayList<String> lines;
    protected ArrayList<Integer> lineNumbers;

    protected int bottomLine;

    protected int anchorLine2 = 0;
    protected int cursorPos = 0;
    protected int cursorVisualColumn = 0;

    protected StringBuffer text = new StringBuffer();
    protected int textColor = Color.BLACK;
    protected int cursorColor = Color.WHITE;
    protected int secondaryColor = Color.DKGRAY;

    protected boolean composing = false;

    protected boolean editable = true;


    protected int leftScroll = 0;
    protected int topScroll = 0;

    protected int scrollMargin = 3;

    protected float lastTouchX = 0;
    protected float downLeftScroll = 0;
    protected float downTopScroll = 0;

    protected int lineCountCache;
    protected float density;

    int composingStart;
    protected List<EditAction> commands;

    protected EditHandler completion;
    protected ComposingInputConnection inputConnection;


    boolean readOnly;

    public boolean autoIndent;
    public boolean readOnly2;

    public void drawCursor(Canvas canvas, int col, int line) {
        paint.setColor(cursorColor);
        float p = paint.getStrokeWidth();
        paint.setStrokeWidth(2.0f);
        // The caret sits at the bottom of the line, so pos1 is the lower edge of row line and the
        // stroke runs one lineHeight up from there.
        float x = col * charWidth - getLeftScroll() + getLeftPadding();

        float pos1 = lineHeight * (line + 1) + topOffset - getTopScroll();

        float pos2 = pos1;
        if (EditorActivity.getDocumentManager().cutButton) {

            try {
                // Expand tabs to spaces so the measured width matches the drawn text.
                String tmp = lines.get(line).substring(0, col);
                StringBuilder buf = new StringBuilder(tmp);
                int i1 = 0;
                for (int i = 0; i < buf.length(); i++) {
                    char c = buf.charAt(i);
                    if (c == 9) {
                        buf.setCharAt(i,' ');
                        while ((i1 + 1) % tabSize != 0) {
                            buf.insert(i, ' ');
                            ++i;
                            ++i1;
                        }
                    }
                    ++i1;
                }
                x = paint.measureText(buf.toString()) - getLeftScroll() + getLeftPadding();
            } catch (Exception ex) {
                Log.v("anWriter", "Error!!!!!!!!!! exception::" + ex.getMessage());
            }
        }

        // A caret scrolled left of the text area is not drawn.
        if (x < getLeftPadding()) return;
        canvas.drawLine(x, pos2 - lineHeight, x, pos1, paint);
        if (dragging||isSelecting()) {
            paint.setColor(editedPos);
            // While dragging or selecting, a handle of diameter autoScrollOffset hangs below the
            // caret.
            canvas.drawCircle(x, pos1+autoScrollOffset/2, autoScrollOffset/2, paint);
        }
        paint.setStrokeWidth(p);
    }

    public void drawScrollIcons(Canvas canvas) {
        if (document.insertions.size()>0) {
            canvas.save();
            // Density scales the sizes to dp: the clip is a 96dp square in the lower right corner,
            // and the two 48dp icons sit side by side inside it.
            canvas.clipRect(getWidth()-density*96, getHeight()-density*96, getWidth(), getHeight());

            Bitmap b1=BitmapFactory.decodeResource(getContext().getResources(), EditorActivity.getDocumentManager().searchVisible);
            Bitmap b2=BitmapFactory.decodeResource(getContext().getResources(), EditorActivity.getDocumentManager().searchPattern);

            canvas.drawBitmap(b1, getWidth()-density*48, getHeight()-density*48, paint);
            canvas.drawBitmap(b2, getWidth()-density*96, getHeight()-density*48, paint);
            canvas.restore();

        }
    }


    public void resetPendingCompletion() {
        composing = false;
    }

    public void setCommands(List<EditAction> commands) {
        this.commands = commands;
    }

    public void setCurrentLine(int line) {

        // The line is clamped to the range of lines. Callers keep lines non-empty, so the get
        // below has a line to read.
        if (line < 0) {
            line = 0;
        } else if (line >= lines.size() && !lines.isEmpty()) {
            line = lines.size() - 1;
        }
        // The text buffer always mirrors the current line. It is reloaded only after anchorLine2
        // has moved and commitPending has run.
        anchorLine2 = line;
        commitPending();
        setScrollByLine(anchorLine2);
        text.replace(0, text.length(), lines.get(anchorLine2));
        invalidate();
    }

    public void setCurrentLineOnly(int line) {

        if (line < 0) {
            line = 0;
        } else if (line >= lines.size() && !lines.isEmpty()) {
            line = lines.size() - 1;
        }
        anchorLine2 = line;
        text.replace(0, text.length(), lines.get(anchorLine2));
        invalidate();

    }

    public void setCurrentLineText(String line) {
        if (line != null && anchorLine2 < lines.size()) {
            lines.set(anchorLine2, line);
            text.replace(0, text.length(), line);
            EditorActivity.getDocumentManager().getHistory().recordEdit(this);
            invalidate();
        }
    }

    public void setCursorPos(int pos) {

        // The position is clamped to [0, line length]. The visual column is then recomputed
        // because tabs make it differ from the character index.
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

        // A limit of -1 keeps trailing empty strings, so text ending in a newline gets an empty
        // last line.
        String[] buffer = doc.getText().split("\\n", -1);
        lines = new ArrayList<String>();
        lineNumbers = new ArrayList<Integer>();

        loadLines(buffer);
        // There is always at least one line, because setCurrentLine and setCursorPos index into
        // lines.
        if (lines.size() == 0) {
            lines.add("");
            lineNumbers.add(new Integer(0));
        }
        if (lines.size() == 0) {
            lines.add("");
            lineNumbers.clear();
            lineNumbers.add(new Integer(0));
        }
        // The line must be set before the cursor position, since setCursorPos clamps against the
        // current line's length.
        setCurrentLine(getLineIndex(doc.cursorLine, doc.cursorOffset));
        setCursorPos(getCursorOffset(doc.cursorLine, doc.cursorOffset));
        // setCurrentLine scrolls to show its line, so the saved scroll offsets are applied
        // afterwards and take precedence.
        setLeftScroll(doc.leftScroll);
        setTopScroll(doc.topScroll);
        setCommands(doc.getCommands());
        if (doc.hasSelection()) {
            startSelection();
            scrollToSelection(doc.getSelectionStart(), doc.getSelectionEnd());
        }


        refreshLayout();
        invalidate();
    }

    public void setLeftScroll(int leftScroll) {


        // The scroll is capped so that the longest line plus scrollMargin columns just reaches the
        // right edge. With charWidth 16, a 80-column line, margin 3, width 800 and padding 13, the
        // cap is 83*16 - 787 = 541.
        if (leftScroll > ((getMaxLineLength() + scrollMargin) * charWidth - (getWidth() - getLeftPadding())) &&
                leftScroll > ((getMaxDrawLineLength() + scrollMargin) * charWidth - (getWidth() - getLeftPadding()))) {
            leftScroll = (int) ((getMaxDrawLineLength() + scrollMargin) * charWidth) - (getWidth() - getLeftPadding());
            this.leftScroll = leftScroll;
        }

        else if (leftScroll >= charWidth*0.5) {
            this.leftScroll = leftScroll;
        }
        // Any request below one character width snaps back to 0.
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
        // The scroll moves down when the bottom of the next row would fall below the view, which
        // keeps one extra row visible under the target.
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
        loadLines(buf);
        if (lines.size() == 0) {
            lines.add("");
        }
        EditorActivity.getDocumentManager().getHistory().recordEdit(this);
        refreshLayout();
        invalidate();
        if (inputConnection != null)
            restartInput();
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

        // The maximum lets the last line reach the top of the view, plus room for an open
        // completion popup. With 100 lines at lineHeight 16 and no popup, the maximum is 1584.
        if ((float) v >= ((float) lineCount - 1) * lineHeight + completionOffset)
            topScroll = (int) ((lineCount - 1) * lineHeight) + completionOffset;
        else if (v >= 0) topScroll = v;

        if (v < 0) topScroll = 0;
        if (topScroll < 0) topScroll = 0;
    }

    public void setTopScrollUnlimited(int v) {
        // Only negatives are clamped; there is no upper bound on the line count.
        topScroll = v < 0 ? 0 : v;
    }


    public boolean applyCompletion(String value) {
        Completion c = document.findForceCompletion(value, getCurrentLine(), getCursorPos());
        if (c != null) {
            Cursor2 res = document.findTokenAt(getTextOffset(getCurrentLineNum(), getCursorPos()));

            Candidate c2 = document.findOpenToken(res.size, c.source, c.pair, c.excludeBegin, c.excludeEnd);
            // The completion is rejected unless its scope check passes and an open token was
            // found; that token's value fills the "<[N]>" placeholder.
            if (!(c.label.equals("top") && res.parent == null || c.label.equals(res.parent.next.next)) || c2 == null) {
                return false;
            }
            // The pattern is matched on the text left of the cursor with the typed value appended.
            // The matched length is what the backspace edit removes.
            c.matcher.reset(getCurrentLine().substring(0, getCursorPos()) + value);
            if (c.matcher.find()) {
                inputConnection.resetComposition();
                // The removal and the insertion share one batch edit and one command group.
                inputConnection.beginBatchEdit();
                beginGroup();
                BackspaceEdit remove = new BackspaceEdit(getCurrentLineNum(), getCursorPos(), c.matcher.group().length());
                remove.redo();
                addCommand(remove);
                String value2 = c.text.replace("<[N]>", c2.value);
                AddText about = new AddText(getCurrentLineNum(), getCursorPos(), value2);
                about.apply();
                addCommand(about);
                if (completion.isShowing()) completion.reset();
                resetPendingCompletion();
                inputConnection.endBatchEdit();
                return true;
            }
        }

        return false;
    }


    public int clampPair(int col, int col_end) {
        // col is returned unchanged and col_end is ignored.
        return col;
    }

    public int identityColumn(int col) {
        return col;
    }


    // Converts a text offset into a column on its line.
    public int toLineOffset(int offset) {

        int line = 0;
        int rest = offset;
        // Each line costs its length plus bottomLine for the separator. With drawerToggle set,
        // consecutive lines that share a lineNumbers value count as one source line, so no
        // separator is subtracted between them.
        while (lines.size() > line && rest >= lines.get(line).length() + bottomLine) {
            rest -= lines.get(line).length();
            if (!EditorActivity.getDocumentManager().drawerToggle || line >= lines.size()-1 || lineNumbers.get(line).intValue() != lineNumbers.get(line+1).intValue())
                rest -= bottomLine;
            ++line;
        }
        // An offset that lands past the end of its line yields column 0.
        if (rest > lines.get(getLineOfOffset(offset)).length()) rest = 0;
        return rest;
    }



    /**
     * This returns the visual width in columns, counting from startCursor. A tab advances to the
     * next multiple of tabSize. With tabSize 4, "ab\tc" gives col 2, then 3 after the tab formula,
     * then 3 + 2 = 5. The final addition counts the tab itself.
     */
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

    /**
     * This returns the pixel width with tabs expanded to spaces. startCursor is the column the
     * text starts at, so tab stops line up with the text to its left.
     */
    protected int measureTabWidth(String line, int startCursor, TextPaint paint) {
        int i;
        int i1;

        StringBuilder s = new StringBuilder(line);

        i1 = startCursor;


        for (i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == 9) {
                s.setCharAt(i,' ');
                while ((i1 + 1) % tabSize != 0) {
                    s.insert(i, ' ');
                    ++i;
                    ++i1;
                }
            }
            ++i1;
        }

        return (int) paint.measureText(s.toString());
    }


    public int getVisualColumn(int col, int line) {
        if (col < 0) col = 0;
        // col is clamped to [0, line length], and only the prefix up to col is measured.
        if (col >= lines.get(line).length()) col = lines.get(line).length();
        String tmp = lines.get(line).substring(0, col);

        if (line < 0) line = 0;
        if (line >= lines.size() && lines.size() != 0) line = lines.size();


        int col1 = 0;
        int index = tmp.indexOf(9, 0);
        int prevIndex = 0;
        while (index != -1) {
            col1 += index - prevIndex;

            col1 = (int) Math.ceil((col1 + 1) / ((double) tabSize)) * tabSize - 1;
            prevIndex = index;
            index = tmp.indexOf(9, index + 1);
        }
        col1 += tmp.length() - prevIndex;
        return col1;
    }



    public class SpellCheckSuggestionListener implements SpellCheckerSession.SpellCheckerSessionListener {

        @Override
        public void onGetSuggestions(SuggestionsInfo[] results) {

            String line = "";
            for (int i = 0; i < results.length; i++) {
                int attr = results[i].getSuggestionsAttributes();
                Integer num = new Integer(results[i].getCookie());
                if (tokenTexts.containsKey(num)) {
                    String value = tokenTexts.get(num);
                    SpellData data = suggestionsByWord.get(value);
                    // A word already marked correct (count 1) is never changed to a typo. Typos
                    // get count 2, and their suggestions are appended to the word's list.
                    if ((attr & SuggestionsInfo.RESULT_ATTR_LOOKS_LIKE_TYPO) != 0 && data.count != 1) {
                        data.count = 2;
                        for (int j = 0; j < results[i].getSuggestionsCount(); j++) {
                            line += "|" + results[i].getSuggestionAt(j);

                            data.words.add(results[i].getSuggestionAt(j));
                        }

                    } else {
                        data.count = 1;
                    }
                }
                line += i + " " + results[i].getCookie() + " " + tokenTexts.get(new Integer(results[i].getCookie())) + " " + results[i].getSuggestionsAttributes() + " [";
                for (int j = 0; j < results[i].getSuggestionsCount(); j++) {
                    line += "|" + results[i].getSuggestionAt(j);
                }

            }


            // The view is redrawn so the updated spelling data is shown.
            invalidate();
        }

        @Override
        public void onGetSentenceSuggestions(SentenceSuggestionsInfo[] results) {


        }
    }

}
