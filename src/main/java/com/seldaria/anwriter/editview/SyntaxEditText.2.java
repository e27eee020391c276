package com.seldaria.anwriter.editview;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;
import com.seldaria.anwriter.DocumentSettings;
import com.seldaria.anwriter.EditorActivity;
import com.seldaria.anwriter.R;
import edits.EditAction;
import java.util.ArrayList;
import java.util.List;
import app.editor.ConsoleLogger;
import app.editor.ErrorLogger;
import syntax.Cursor2;
import syntax.SyntaxParser;

/**
 * Custom-drawn text editor view. Text is held as display rows in lines, and lineNumbers gives each
 * row's source line number. With line wrap on, consecutive rows with the same number are pieces of
 * one source line.
 */
public class SyntaxEditText extends View {
    /**
     * Shared by every instance. It counts pending scheduleRedraw callbacks, so only the last one
     * to run clears dragging.
     */
    static int activeRedraws = 0;

    protected ArrayList<FoldBlock> blocks;
    protected ArrayList<FoldBlock> editHistory;

    protected ArrayList<String> lines;
    protected ArrayList<Integer> lineNumbers;

    protected List<EditAction> commands;
    protected int commandGroupId = 0;
    protected boolean composing = false;

    protected double scaleFactor;

    protected int tabSize = 4;

    protected int baseLeftPadding = 13;
    protected int baseTopPadding = 13;

    protected float topOffset = 0;

    protected float lineHeight = 16.0f;
    protected float charWidth = 16.0f;

    protected float density; //scale

    protected int anchorLine2 = 0; //строка, где находится курсор

    /**
     * Selection anchor. The other end of the selection is always the cursor at anchorLine2 and
     * cursorPos.
     */
    protected int anchorLine;
    protected int anchorColumn;

    protected int cursorPos = 0;

    protected int cursorVisualColumn = 0;

    protected boolean hasSelection;

    protected StringBuffer text = new StringBuffer();

    protected int textColor = Color.BLACK;

    protected int hintColor = Color.DKGRAY;

    protected boolean editable = true;

    protected int leftScroll = 0;
    protected int topScroll = 0;

    protected int scrollMargin = 3;

    protected int lineCountCache;
    protected long lastMoveTime;

    protected int bottomLine;

    int visibleLines;
    int caretOffset;
    int gutterWidth;
    int leftPadding;
    int rightPadding;

    int selectionEnd;

    int editedPos;

    int insertionCount;

    protected EditHandler completion;

    boolean dragging;
    boolean selectionDragActive;

    boolean dirty;

    int composingStart;
    int composingEnd;

    boolean readOnly;
    boolean needsRedraw;
    protected boolean contextMenuShown;
    public boolean autoIndent;
    public boolean readOnly2;

    public SyntaxParser document;

    protected SyntaxInputConnection inputConnection;

    /**
     * Scrolls horizontally so the column at pos stays visible with scrollMargin columns to spare
     * on the right. For example, visual column 50, margin 3, charWidth 10 and 400 px of text area
     * give 530 px, so leftScroll becomes 130.
     */
    protected void scrollToColumn(int line, int pos){
        if((getVisualColumn(pos,line) + scrollMargin) * charWidth - getLeftScroll() > getWidth()  - getLeftPadding()) {
            setLeftScroll((int) ((getVisualColumn(pos, line) + scrollMargin) * charWidth - getWidth() + getLeftPadding()));
        }else if(getVisualColumn(pos-1,line) * charWidth - getLeftScroll() < 0){
            setLeftScroll((int)(getVisualColumn(pos,line) * charWidth));
        }
    }

    /**
     * When both selection ends fit in one screen width, it scrolls only as far as needed to show
     * both. Otherwise the left end is put at the left edge.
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
     * Removes one indent step from the current line, or from every line the selection touches. A
     * step is at most tabSize leading blanks and stops right after the first tab, so "  \tx" with
     * tabSize 4 loses 3 characters.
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

            for (int i = startLine; i <= endLine; i++) {
                int spaces = 0;

                for (int k = 0; k < getTextLines().get(i).length(); k++) {
                    if (k < tabSize && (getTextLines().get(i).charAt(k) == ' ' || getTextLines().get(i).charAt(k) == '\t')) {
                        spaces++;
                        if (getTextLines().get(i).charAt(k) == '\t') break;
                    } else {
                        break;
                    }
                }

                // If the cursor was inside the removed indent, it lands on column 0 instead of
                // moving by the full amount.
                if(i == oldLine && oldPos > spaces){
                    spaceNum = spaces;
                }else{
                    spaceNum = oldPos;
                }

                if (spaces != 0) {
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

        setCurrentLine(oldLine);
        // With no selection the cursor keeps its place relative to the text. For example, column 6
        // with 4 blanks removed becomes column 2.
        setCursorPos(oldPos - spaceNum);

    }

    /**
     * Inserts a tab at column 0 of each affected line, each as its own undo command.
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

        // A cursor at column 0 stays in front of the new tab, so it does not move.
        if(oldPos > 0) spaceNum = 1;
        setCurrentLine(oldLine);
        setCursorPos(oldPos + spaceNum);
    }

    /**
     * Outside beginGroup each action gets a fresh group id. Inside it, all actions share the
     * current id, so undo reverts them together.
     */
    public void addCommand(EditAction action){
        if(!composing) commandGroupId++;
        action.groupId = commandGroupId;

        commands.add(action);
    }

    /**
     * Call this after by characters were inserted at the cursor. pos is the offset where the
     * insertion began. The token there grows by by, and every fold block start or end at or after
     * pos moves right by by.
     */
    public void shiftInsertions(int by) {
        int pos = toOffset(getCurrentLineNum(), getCursorPos() - by);

        Cursor2 cur = document.findTokenAt(pos);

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

        for (int i = 0; i < blocks.size(); i++) {
            if(blocks.get(i).getStartPos() >= pos){
                blocks.get(i).setStartPos(blocks.get(i).getStartPos() + by);
            }
            if(blocks.get(i).getEndPos() >= pos){
                blocks.get(i).setEndPos(blocks.get(i).getEndPos() + by);
            }
        }

    }

    /**
     * Inserts after the last block whose start is strictly less than startPos. A new block
     * therefore goes before existing blocks with an equal start. For starts [2,5,9] and a new
     * start of 5, it goes at index 1.
     */
    public FoldBlock addBlock(int startPos, int endPos, int startLine, FoldBlock block, int level) {
        // Blocks are kept sorted by start position
        int index = blocks.size() - 1;

        boolean before = false;

        while (index >= 0) {
            int curIndex = blocks.get(index).getStartPos();

            if(curIndex < startPos){
                before = true;
                break;
            }

            index--;
        }

        FoldBlock fb = new FoldBlock(startPos, endPos, startLine, block, level);
        if (before) {
            blocks.add(index + 1, fb);
        } else {
            blocks.add(0, fb);
        }

        return fb;
    }

    /**
     * The x position uses the tab-expanded column, not the character index. This local cursorPos
     * hides the field of the same name.
     */
    public void showCursorPopup() {
        String s = getCurrentLine().substring(0, cursorPos);
        int cursorOffset = measureTabColumns(s, 0);
        int cursorPos = cursorOffset * (int) charWidth;

        int x = cursorPos - getLeftScroll() + getLeftPadding();
        int y = (int) (lineHeight * (getCurrentLineNum() + 1)) + (int) topOffset - getTopScroll();

        completion.show2(x, y);
    }

    public void insertText(String substring, int start, int end){
        AddText atemp = new AddText(end, start, substring, false);
        atemp.redo();
        addCommand(atemp);
    }

    /**
     * The redraw runs composingStart milliseconds later. Earlier calls only decrement the counter,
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
        }, composingStart);
    }
    /**
     * Hit-tests 48dp squares in the bottom-right corner: the corner square first, then the one to
     * its left, then the one above. The first match wins and consumes the touch.
     */
    protected boolean onTouchButtons(float eventX, float eventY){


        if (eventX < getWidth() && eventX > getWidth() - density * 48.0f &&
                eventY < getHeight() && eventY > getHeight() - density * 48.0f) {

            EditorActivity dummyContext = (EditorActivity) this.getContext();

            dummyContext.toggleFullscreen();

            return true;
        }

        if (EditorActivity.getDocumentManager().showPreview && eventX > getWidth() - density * 96.0f && eventX < getWidth() - density * 48.0f &&
                eventY < getHeight() && eventY > getHeight() - density * 48.0f) {

            if (document.syntaxIndex == 1) EditorActivity.getDocumentManager().setCurrentDocument(EditorActivity.getDocumentManager().getCurrentDocument());

            showMenu();
            return true;
        }

        if (EditorActivity.getDocumentManager().showSwitch && DocumentSettings.dummyFlag && eventX > getWidth() - density * 48.0f &&
                eventX < getWidth() - density * 0 &&
                eventY < getHeight() - density * 48.0f && eventY > getHeight() - density * 96.0f){

            // The document is switched and the listeners told.
            prepareEdit();

            notifyChange();
            return true;
        }

        return false;
    }

    protected void showMenu(){
        EditorActivity dummyContext = (EditorActivity) this.getContext();

        dummyContext.onSettingsChanged();
    }

    /**
     * restartInput makes the input method pick up the current cursor state. The completion popup
     * is closed because its candidates refer to the old input state.
     */
    public void showKeyboard(){
        requestFocus();

        if (DocumentSettings.unusedFlagE) return;

        InputMethodManager m = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

        m.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT);

        m.restartInput(this);

        if(completion.isShowing()){
            completion.reset();
        }
    }

    /**
     * Parent links are cleared before the list is emptied, so blocks that are still referenced
     * elsewhere drop their parents.
     */
    public void clearBlocks(){
        for(int i=0; i<blocks.size(); i++){
            blocks.get(i).setParent(null);
        }
        blocks.clear();
    }

    public void toggleKeyboard(){
        requestFocus();

        if (DocumentSettings.unusedFlagE) return;

        InputMethodManager m = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

        m.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_IMPLICIT_ONLY);

        m.restartInput(this);
        if(completion.isShowing()){
            completion.reset();
        }
    }

    /**
     * The anchor is taken only when a selection starts. Repeated calls keep the original anchor.
     */
    public void startSelection() {
        if (!hasSelection) {
            anchorLine = anchorLine2;
            anchorColumn = cursorPos;

            hasSelection = true;
        }

        EditorActivity dummy = (EditorActivity) this.getContext();

        dummy.highlightSelectButton();

    }

    public void clearSelection() {
        anchorLine = 0;
        anchorColumn = 0;

        hasSelection = false;

        EditorActivity dummy = (EditorActivity) this.getContext();

        dummy.resetSelectButtonColor();
    }

    /**
     * Orders the two selection ends before copying. Wrapped rows of one source line are joined
     * directly, and other rows are joined with "\n". If the clipboard call fails, only the error
     * toast is shown.
     */
    public void copySelection() {
        StringBuffer stringBufferToCopy = new StringBuffer();


        int firstLine;
        int firstPos;
        int lastLine;
        int lastPos;

        if(getCurrentLineNum() > getStartSelLine() || (getCurrentLineNum() == getStartSelLine() && getStartSelPos() < getCursorPos())){
            firstLine = anchorLine;
            firstPos = anchorColumn;
            lastLine = anchorLine2;
            lastPos = cursorPos;
        }else{
            firstLine = anchorLine2;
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

    /**
     * Opens a group that later addCommand calls share. Calling it again while a group is open does
     * not start a new group.
     */
    public void beginGroup(){
        if(!composing){
            commandGroupId++;
        }
        composing = true;
    }

    public ArrayList<FoldBlock> getBlocks(){
        return blocks;
    }

    public boolean getChanged() {
        return editable;
    }

    public List<EditAction> getCommands(){
        return commands;
    }

    /**
     * An out-of-range line is logged and row 0 is returned instead. This still needs lines to be
     * non-empty.
     */
    public String getCurrentLine() {
        if (getCurrentLineNum() < lines.size()) {
            return lines.get(getCurrentLineNum());
        } else {
            ErrorLogger.getInstance().log("Current line ERROR! " + getCurrentLineNum() + " " + lines.size() + " ");
            return lines.get(0);
        }
    }

    public int getCurrentLineNum() {
        return anchorLine2;
    }

    /**
     * This getter clamps the stored cursorPos to the current line length.
     */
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
            sb.append(document.insertions.get(i).name);
            sb.append(" ");
        }

        return sb.toString();
    }

    public int getLeftPadding() {
        return gutterWidth + caretOffset;
    }

    public int getLeftScroll() { return leftScroll; }

    public int getLinesCount(){
        return lines.size();
    }

    /**
     * Width in tab-expanded columns, unlike getMaxLineLength, which counts characters.
     */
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

    /**
     * Rejoins the rows using the document's newline sequence. It also runs detectVersion on the
     * full text on every call.
     */
    public String getText() {
        if(lines.size() == 0) return "";

        // Capacity hint only, sized from the stored document content plus some slack.
        StringBuffer sb = new StringBuffer(EditorActivity.getDocumentManager().getCurrentDocument().getContent().length() + 1000);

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
        return (String[])lines.toArray(new String[lines.size()]);
    }

    public Integer[] getTextNumbersArray(){
        return (Integer[])lineNumbers.toArray(new Integer[lineNumbers.size()]);
    }

    public int getTopScroll(){
        return topScroll;
    }

    /**
     * While completion is showing, up and down move through the list instead of moving the cursor.
     */
    public int moveDown(){
        if (completion.showing) {
            completion.inserting = false;
            completion.selectNext();
        } else {
            prepareEdit();
            inputConnection.beginBatchEdit();

            if (anchorLine2 < lines.size() - 1) {
                beforeMove();

                setCurrentLine(getCurrentLineNum() + 1);

                afterMove();

                // text mirrors the current row, so it is reloaded after every line change.
                text.replace(0, text.length(), lines.get(anchorLine2));

            }
            inputConnection.endBatchEdit();
        }
        return anchorLine2;
    }

    public int moveLeft(){
        prepareEdit();
        inputConnection.beginBatchEdit();

        if(completion.isShowing()){
            completion.reset();
        }

        // At column 0, the cursor wraps to the end of the previous row.
        if (cursorPos > 0) {
            setCursorPos(cursorPos - 1);
        } else if (anchorLine2 > 0) {
            beforeMove();

            setCurrentLine(getCurrentLineNum() - 1);
            setCursorPos(lines.get(anchorLine2).length());

            text.replace(0, text.length(), lines.get(anchorLine2));
        }

        inputConnection.endBatchEdit();
        return anchorLine2;
    }

    public void toggleCompletion() {
        if (completion.isShowing()) {
            completion.reset();
            invalidate();
        } else {
            completion.showing = true;

            // refresh can clear showing, for example when there are no candidates. In that case
            // nothing is shown.
            completion.refresh();

            if (!completion.showing)
                return;

            int y = (int) (lineHeight * (getCurrentLineNum() + 1)) - getTopScroll();
            int ip = completion.computeHeight(getHeight() - y, (int) (charWidth * 20), getHeight());

            // The view is scrolled so the popup fits below the cursor line. The height is then
            // computed again for the new scroll position.
            if (ip < y) {
                setTopScroll(getTopScroll() + ip);
            } else {
                int nts = (int) (getCurrentLineNum() * lineHeight);
                setTopScroll(nts);
            }

            y = (int) (lineHeight * (getCurrentLineNum() + 1)) - getTopScroll();
            completion.computeHeight(getHeight() - y, (int) (charWidth * 20), getHeight());

            invalidate();

            showCursorPopup();
        }
    }

    /**
     * Moves by lineCountCache rows and clamps to the last row. For example, with 100 rows,
     * lineCountCache 20 and the cursor on row 85, 85 is not below 80, so the cursor goes to row
     * 99.
     */
    public int pageDown() {

        prepareEdit();
        inputConnection.beginBatchEdit();

        if (completion.showing)
            completion.reset();

        int maxLineNum = lines.size() - lineCountCache;
        if (anchorLine2 < maxLineNum) {
            beforeMove();
            setCurrentLine(getCurrentLineNum() + lineCountCache);

        } else {
            beforeMove();
            setCurrentLine(lines.size() - 1);
        }

        afterMove();

            text.replace(0, text.length(), lines.get(anchorLine2));

        inputConnection.endBatchEdit();
        return anchorLine2;
    }

    /**
     * Moves up by lineCountCache rows. If that would go past the top, the cursor goes to row 0.
     */
    public int pageUp() {

        prepareEdit();
        inputConnection.beginBatchEdit();

        if (completion.showing)
            completion.reset();

        if (anchorLine2 > lineCountCache) {
            beforeMove();
            setCurrentLine(getCurrentLineNum() - lineCountCache);
        } else {
            beforeMove();
            setCurrentLine(0);
        }

        afterMove();

            text.replace(0, text.length(), lines.get(anchorLine2));

        inputConnection.endBatchEdit();
        return anchorLine2;
    }

    protected void showHelp(){

        EditorActivity dummy = (EditorActivity) this.getContext();


        dummy.toggleFullscreen();

    }

    /**
     * A pending action on the input connection is undone alone first. Otherwise the newest command
     * is undone along with the run of earlier commands that share its group id, and the document
     * is then parsed again.
     */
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

    /**
     * While completion is showing, right applies the selected candidate. Otherwise, at the end of
     * a row the cursor wraps to the start of the next one.
     */
    public int moveRight(){
        if(completion.showing){
            completion.inserting = false;
            completion.applySelected();
        }else {
            prepareEdit();
            inputConnection.beginBatchEdit();

            if (completion.isShowing()) {
                completion.reset();
            }

            if (cursorPos < lines.get(anchorLine2).length()) {
                setCursorPos(cursorPos + 1);
            } else {
                if (anchorLine2 < lines.size() - 1) {
                    beforeMove();

                    setCurrentLine(getCurrentLineNum() + 1);
                    setCursorPos(0);

                    text.replace(0, text.length(), lines.get(anchorLine2));
                }
            }

            inputConnection.endBatchEdit();
        }

        return anchorLine2;
    }

    public int moveUp() {
        if (completion.showing) {
            completion.inserting = false;
            completion.selectPrevious();
        } else {
            prepareEdit();
            inputConnection.beginBatchEdit();

                if (anchorLine2 > 0) {
                    beforeMove();

                    setCurrentLine(getCurrentLineNum() - 1);

                    afterMove();

                    text.replace(0, text.length(), lines.get(anchorLine2));
                }

            inputConnection.endBatchEdit();
        }

        return anchorLine2;
    }

    @Override
    public boolean onCheckIsTextEditor() {
        return !DocumentSettings.unusedFlagE;
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        if (EditorActivity.getDocumentManager().keyboardDebug)  {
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

        // The attributes are filled before this check, but no connection is given while the editor
        // reports it is not a text editor.
        if(!onCheckIsTextEditor()){
            return null;
        }

        // One connection is created and reused for the life of the view.
        if(inputConnection == null) inputConnection = new SyntaxInputConnection(this, true);

        return inputConnection;
    }

}
