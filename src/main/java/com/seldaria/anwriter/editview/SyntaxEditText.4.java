package com.seldaria.anwriter.editview;

import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.widget.Toast;

import androidx.core.view.VelocityTrackerCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import com.seldaria.anwriter.EditorActivity;
import com.seldaria.anwriter.R;
import edit.EditAction;
import app.editor.Document;

public class SyntaxEditText extends View {
    static int sharedCounter;
    int gutterWidth;
    protected TextPaint paint;
    protected float density;
    protected ComposingInputConnection inputConnection;
    protected int commandGroupId = 0;
    protected boolean composing = false;
    protected int tabSize = 4;
    protected int baseLeftPadding = 13;
    protected int baseTopPadding = 13;
    protected float topOffset = 0f;
    protected float lineHeight = 16f;
    protected float charWidth = 16f;
    protected int contentHeight = 0;
    protected int anchorLine2 = 0;
    protected int cursorPos = 0;
    protected int cursorVisualColumn = 0;
    protected StringBuffer text = new StringBuffer();
    protected int textColor = Color.BLACK;
    protected boolean editable = true;
    protected int scrollMargin = 3;
    protected float lastTouchX = 0;
    protected float lastTouchY = 0;
    protected float downTouchX = 0;
    protected float downTouchY = 0;
    protected float downLeftScroll = 0;
    protected float downTopScroll = 0;
    protected int anchorLine;
    protected int anchorColumn;
    protected boolean hasSelection;
    protected int lineCountCache;
    protected int selectionEnd;
    int caretOffset;
    boolean lineNumbersVisible;
    int bottomLine;
    int pendingLine;
    int firstVisibleLine;
    int firstVisibleColumn;
    int lastVisibleColumn;
    int autoScrollOffset;
    boolean dragging;
    boolean selectionDragActive;
    boolean dirty;
    int composingStart;
    int highlightLine;
    boolean readOnly;
    boolean needsRedraw;
    protected boolean contextMenuShown;
    protected long lastMoveTime;
    protected double scaleFactor;
    protected double prevVelocityX;
    protected double flingVelocityXAccum;
    protected double velocityY;
    protected double prevVelocityY;
    protected double flingVelocityYAccum;
    protected int maxWidth;
    protected final Typeface typeface;
    public boolean ignoreTouch;
    public boolean readOnly2;
    VelocityTracker velocityTracker;
    protected boolean deadKeyPending;
    protected int deadKeyChar;
    protected ArrayList<String> lines;
    protected ArrayList<Integer> lineNumbers;
    protected ArrayList<EditRecord> editHistory2;
    protected List<EditAction> commands;
    protected PopupPanel completion;

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        // A wheel over the popup scrolls the popup. Elsewhere the popup closes and the text
        // scrolls by vScroll lines; a positive vScroll (wheel up) lowers topScroll, e.g. 1 × 16
        // px.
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
        // Every branch below that returns true calls endBatchEdit first; keep that pairing when
        // adding branches.
        if (null != inputConnection) {
            inputConnection.beginBatchEdit();
        }
        int uchar = event.getUnicodeChar(event.getMetaState());
        // Combining accents are a special case, since in a single event they
        // modify the NEXT character to add the accent
        int dead_char = uchar & KeyEvent.COMBINING_ACCENT;
        // A dead key only records its accent and returns false, so the next key event is composed
        // with it.
        if (dead_char != 0) {
                deadKeyPending = true;
                deadKeyChar = uchar & KeyEvent.COMBINING_ACCENT_MASK;
                return false;
        } else {
                if (deadKeyPending) {
                        // getDeadChar returns 0 when the pair has no composed form; the plain
                        // character is kept then.
                        int composed_char = KeyEvent.getDeadChar(deadKeyChar, uchar);
                        uchar = (composed_char != 0) ? composed_char : uchar;
                        deadKeyPending = false;
                        deadKeyChar = 0;
                }
        }

        if (KeyEvent.KEYCODE_INSERT == keyCode) {
            File.listRoots();
            System.currentTimeMillis();
            String s = "";
            for (int i1 = 0; i1 < EditorActivity.getDocumentManager().getDocuments().size(); i1++) {
                s = s + ((Document) EditorActivity.getDocumentManager().getDocuments().get(i1)).getName() + " ";
            }
        }

        if (keyCode == KeyEvent.KEYCODE_C && event.isCtrlPressed() && hasSelectionContent()) {
            copySelection();
            Toast.makeText(getContext(), getContext().getString(R.string.copied), Toast.LENGTH_SHORT).show();
        } else if (keyCode == KeyEvent.KEYCODE_X && event.isCtrlPressed() && hasSelectionContent()) {
            copySelection();
            deleteSelection();
            Toast.makeText(getContext(), getContext().getString(R.string.cutted), Toast.LENGTH_SHORT).show();
        }

        // Selection state is settled before the movement below. Plain navigation (with no popup
        // open) drops the selection, while shift plus navigation anchors it at the old caret so
        // the move extends it.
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

        // Ctrl+Home must be tested before plain Home, which would match as well.
        if (KeyEvent.KEYCODE_MOVE_HOME == keyCode && event.isCtrlPressed()) {
            updateSelectionEnd();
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
            updateSelectionEnd();

            setCursorPos(0);
            if(completion.isShowing()) completion.reset();
            invalidate();
            if (null != inputConnection) {
                inputConnection.endBatchEdit();
            }
            return true;
        }

        // Ctrl+End goes to column 0 of the last line.
        if (KeyEvent.KEYCODE_MOVE_END == keyCode && event.isCtrlPressed()) {
            updateSelectionEnd();
            setCurrentLine(
                    this.getLinesCount() - 1);
            setCursorPos(0);
            if(completion.isShowing()) completion.reset();
            invalidate();
        }
        else if (KeyEvent.KEYCODE_MOVE_END == keyCode) {
            updateSelectionEnd();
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
            resetPendingCompletion();
            if(completion.isShowing()) completion.refresh();
        }  else if (KeyEvent.KEYCODE_FORWARD_DEL == keyCode) {
            beginGroup();
            if (hasSelection) {
                deleteSelection();
            } else {
                // At end of line, forward delete removes from the cursor to the start of the next
                // line, joining the two lines. On the last line it does nothing.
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
            resetPendingCompletion();
        } else if (KeyEvent.KEYCODE_ENTER == keyCode) {
            // With the popup open, Enter accepts the suggestion instead of inserting a line break.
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

            resetPendingCompletion();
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
            paste();
            resetPendingCompletion();
        }
        else if  (KeyEvent.KEYCODE_Z == keyCode && event.isCtrlPressed() ) {
            if(hasSelection) clearSelection();
            undo();
        }  else if  (KeyEvent.KEYCODE_P == keyCode && event.isCtrlPressed() && event.isShiftPressed()) {
            Document d = EditorActivity.getDocumentManager().getCurrentDocument();
            if (d.getFileName().endsWith(".html") || d.getFileName().endsWith(".htm"))
                showMenu();
        }
        else if  (KeyEvent.KEYCODE_P == keyCode && event.isCtrlPressed()) {

            ((EditorActivity) getContext()).onSettings();
        }

        else if  (KeyEvent.KEYCODE_S == keyCode && event.isCtrlPressed() && !event.isShiftPressed()) {
            ((EditorActivity) getContext()).saveDocument();
        }
        else if  (KeyEvent.KEYCODE_T == keyCode && event.isCtrlPressed()) {
            showHelp();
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
            ((EditorActivity) getContext()).closeDocument(EditorActivity.getDocumentManager().getActiveDocument(),
                    EditorActivity.getDocumentManager().getActiveDocument());
        }
        else if  ((KeyEvent.KEYCODE_F == keyCode) && event.isCtrlPressed() ) {
            ((EditorActivity) getContext()).toggleSearchBar();
        }
        else if  ((KeyEvent.KEYCODE_A == keyCode) && event.isCtrlPressed() ) {
            selectAll();
    }
    else if (event.isShiftPressed() && keyCode == KeyEvent.KEYCODE_TAB) {
        Log.v("anWriter kb", "Trying to call context menu");
        inputConnection.endBatchEdit();
        completion.inserting = false;
        toggleCompletion();
        return true;
    } else if (event.isCtrlPressed() && keyCode == KeyEvent.KEYCODE_TAB) {

            onCtrlTab();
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
                resetPendingCompletion();
                // If the typed character completed a suggestion, the popup refresh below is
                // skipped.
                if(applyCompletion((char)uchar +"")) {
                    if (null != inputConnection) {
                        inputConnection.endBatchEdit();
                    }
                    return super.onKeyDown(keyCode, event);
                }
                   if(completion.showing) completion.refresh();
                   // Consuming Tab after inserting it keeps the framework from using it for focus
                   // navigation.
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
        // Up events of keys handled in onKeyDown are consumed as well.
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

        // Lines are rebuilt first, since the size is derived from them.
        this.updateLines();

        for (int i = 0; i < lines.size(); i++) {
            if (lines.get(i).length() > wrapWidth) {
                wrapWidth = lines.get(i).length();
            }
        }
        // The width is the longest line times charWidth, e.g. 40 chars × 16 = 640 px. The compound
        // assignment truncates to int.
        wrapWidth *= charWidth;
        // The height is the line count times lineHeight, e.g. 100 × 16 = 1600 px.
        wrapHeight = (int) ((lines.size()) * lineHeight);

        // contentHeight keeps the full text height before the spec clips it.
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
        // When the popup is open, the view height changed. topMargin is the caret line's bottom in
        // view pixels, e.g. (9+1)×16 − 40 = 120.
        if (completion.isShowing()) {
            // calculate completion height to avoid cursor overlap
           int topMargin = (int)
                    (lineHeight*(getCurrentLineNum()+1) ) - getTopScroll();
            int completionHeight=completion.computeHeight(h - topMargin,
                    (int)(charWidth*20f), h);
            // If the popup is shorter than the space above the caret, the text scrolls by its
            // height; otherwise the caret line is scrolled to the top.
            if(completionHeight<topMargin) setTopScroll((int) (getTopScroll()+completionHeight));
                else {
                int scroll =
                        (int) ((getCurrentLineNum()) * lineHeight);
                setTopScroll(scroll);
            } int topMarginNew = (int) (lineHeight*(getCurrentLineNum()+1) ) - getTopScroll();
            completion.computeHeight(h - topMarginNew,
                    (int)(charWidth*20f), h);
            invalidate();
            updateCompletionPosition();

        }
 		// The view's text is written back into the document and reloaded. The cursor is read
 		// before setContent and setDataFromDoc replace the view data, then mapped back through
 		// viewLineOf/viewColumnOf.
 		EditorActivity a = ((EditorActivity) getContext());
		a.saveState();
    	Document doc = EditorActivity.getDocumentManager().getCurrentDocument();
    	int l = doc.cursorLine;
    	int pos = doc.cursorColumn;
		doc.setContent(getText());
    	this.setDataFromDoc(EditorActivity.getDocumentManager().getCurrentDocument());

        setCurrentLine(
                viewLineOf(
                        l, pos));
        setCursorPos(
                viewColumnOf(
                        l, pos));
    	doc.attachEditor(this);

        if ((lineHeight*(getCurrentLineNum()+1)) -  getTopScroll()>h) {
            int scroll = (int) ((getCurrentLineNum() + scrollMargin + 1) * lineHeight) - h;
            setTopScroll(scroll);
        }
        // Only whole lines count, e.g. 400/16 = 25.
        lineCountCache = (int)(h/lineHeight);
        // Update our idea of what part of the text is displayed
        updateVisibleRange();
        // Now we can call our superclass
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        // Touches are left to the drawer while it is open.
        if (((EditorActivity)getContext()).isDrawerOpen()) {
            return false;
        }
        // ignoreTouch is one-shot. The next touch only requests focus and clears it, and any key
        // press clears it too.
        boolean ignored = ignoreTouch;
        readOnly2 = false;
        ignoreTouch = false;
        if (ignored) {
            requestFocus();
            return false;
        }
        int action = event.getAction();

        // A selection drag, a pending redraw or the dirty flag end the gesture here, so the lift
        // neither moves the cursor nor scrolls.
        if (MotionEvent.ACTION_UP == action) {

            this.velocityTracker.recycle();
            velocityTracker = null;
            readOnly=false;
            if (selectionDragActive) {
                selectionDragActive = false;

                return false;
            }
            if (dirty ) {
                dirty = false;
                return false;
            }
            if (needsRedraw) {
                needsRedraw = false;
                return false;
            }

            float x2 = event.getX() - getLeftPadding();
            float y2 = event.getY();
            if (completion.isShowing()
                    && completion.getBounds().
                    contains(
                            (int)downTouchX + gutterWidth,
                            (int)downTouchY)) {
                completion.scrollByItems((int)
                        (lastTouchY-y2));
                // A tap means the finger moved under half a character and half a line. With
                // charWidth 16, that is under 8 px horizontally.
                if (Math.abs(downTouchX-x2)<charWidth/2
                    && Math.abs(downTouchY-y2)<lineHeight/2) {
                    // With sortedFlag set, a tap picks and inserts the item; otherwise it only
                    // picks it.
                    if (completion.sortedFlag) {
                        completion.pickIndexAt((int) y2);
                        completion.applySelected();
                        return false;
                    }
                    completion.pickIndexAt((int) y2);
                    return false;
                }
            } else {
                if (onTouchButtons(event.getX(), event.getY())) return false;

                // Non-selecting tap: move cursor
                if (Math.abs(downTouchX-x2)<charWidth/2
                        && Math.abs(downTouchY-y2)<lineHeight/2) {
                    if (hasSelection) {
                        clearSelection();
                    }

                    // The view y plus topScroll gives the document pixel row.
                    int line = lineAt((int) event.getY() + getTopScroll());

                    setCurrentLineOnly(line);
                    scheduleRedraw();
                    int col = columnAt((int)x2,
                            line, true);
                    setCursorPos(col);
                    if (caretOffset+x2<0) {
                        startSelection();
                        scrollToSelection(anchorLine2, getCurrentLine().length());

                    }

                    updateSelectionEnd();
                    showKeyboard();
                }
                // The finger movement since the last ACTION_MOVE is applied so the content ends
                // where the finger lifted.
                setLeftScroll(

                                getLeftScroll() +
                                        (int) (
                                                (lastTouchX - x2)
                                        ));
                setTopScroll(
                                getTopScroll() +
                                        (int) (
                                                (lastTouchY - y2)
                                        ));
            }
            // fling speed: mean of the last two sampled velocities
            flingVelocityXAccum = (scaleFactor+prevVelocityX)/2;
            flingVelocityYAccum = (velocityY+prevVelocityY)/2;
            // A fling starts only above 1 and decays by 0.91 every 50 ms until below 0.5. For
            // example, 2.0 needs about 15 ticks, roughly 750 ms.
            if (Math.abs(flingVelocityXAccum) > 1 || Math.abs(flingVelocityYAccum) > 1)
                postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        flingVelocityXAccum = flingVelocityXAccum * 0.91;
                        flingVelocityYAccum = flingVelocityYAccum * 0.91;
                        if (Math.abs(flingVelocityXAccum) > Math.abs(flingVelocityYAccum)) {
                            if (Math.abs(flingVelocityXAccum) > 0.5) {
                                setTopScroll((int) (getTopScroll() + flingVelocityXAccum * 50));
                            } else
                                return;
                        } else
                            if (Math.abs(flingVelocityYAccum) > 0.5) {
                                setLeftScroll((int) (getLeftScroll() + flingVelocityYAccum * 50));
                            } else return;
                        invalidate();
                        postDelayed(this, 50);
                    }
                }, 50);
            // Tracking state is reset so the next gesture starts from zero.
            lastMoveTime = 0;
            scaleFactor = 0;
            prevVelocityX = 0;
            lastTouchX = 0;
            lastTouchY = 0;
            downTouchX = 0;
            downTouchY = 0;
            System.currentTimeMillis();
            invalidate();
            return false;
        } else if (MotionEvent.ACTION_MOVE == action) {
            velocityTracker.addMovement(event);
            velocityTracker.computeCurrentVelocity(1000);
            float xPos = event.getX() - getLeftPadding();
            float yPos = event.getY();
            // A drag that began inside the popup scrolls the popup. lastTouch is updated only when
            // the popup actually moved, so small finger moves add up until they reach a whole
            // item.
            if (this.completion.isShowing() && this.completion.getBounds().
                    contains((int)downTouchX + gutterWidth, (int)downTouchY)) {
                // store distance
                if (0!=completion.scrollByItems((int) (lastTouchY - yPos))) {
                lastTouchX = xPos;
                lastTouchY = yPos;
                }
            } else if (selectionDragActive) {

                inputConnection.resetComposition();
                updateSelectionEnd();
                inputConnection.beginBatchEdit();
                // The caret line is taken one line height, plus half of autoScrollOffset, above
                // the finger so the caret is not hidden under it.
                int line = lineAt((int) (event.getY() + getTopScroll() -lineHeight - autoScrollOffset/2)
                );
                setCurrentLine(line);
                int newPos= columnAt(
                        (int) xPos,
                        line, true);
                setCursorPos(newPos);
                scheduleRedraw();
                inputConnection.endBatchEdit();
            } else {
            // Each move scrolls along the axis the finger moved most on since the last sample. The
            // offset is measured from the scroll position at ACTION_DOWN, not added step by step.
            if (Math.abs(lastTouchX - xPos)
                    > Math.abs(lastTouchY - yPos)) {
                setLeftScroll((int) (downLeftScroll
                        + downTouchX - xPos));
            } else {
                setTopScroll((int) (downTopScroll
                        + downTouchY - yPos));
            }
            // The previous sample is kept so the fling on ACTION_UP can average the last two.
            prevVelocityX = scaleFactor;
            scaleFactor = -VelocityTrackerCompat.b(velocityTracker, event.getPointerId(event.getActionIndex())) / 1000;
            prevVelocityY = velocityY;
            velocityY= -VelocityTrackerCompat.a(velocityTracker, event.getPointerId(event.getActionIndex())) / 1000;
            lastTouchX = xPos;
            lastTouchY = yPos;
            lastMoveTime = System.currentTimeMillis();
            }
            invalidate();
            return true;
        } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // maxWidth is bumped on every ACTION_DOWN and works as a gesture sequence number.
            // WordSelectTask captures it and acts only if no newer touch has started since it was
            // posted.
            ++maxWidth;
            // readOnly stays true from ACTION_DOWN until ACTION_UP, so the delayed word selection
            // fires only while the finger is still down.
            readOnly = true;
            needsRedraw = false;
            flingVelocityXAccum = 0;
            prevVelocityX = 0;
            flingVelocityYAccum = 0;
            prevVelocityY = 0;
            // One tracker is reused across gestures and cleared on each down.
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

            // A down inside the popup is consumed for popup scrolling; a down outside closes it.
            if (completion.isShowing() && completion.getBounds().contains((int)downTouchX + gutterWidth, (int)downTouchY)) {
                return true;
            } else if (completion.isShowing() && !completion.getBounds().contains((int)downTouchX + gutterWidth, (int)downTouchY)) {
                completion.reset();
            }
            else if (
                    (dragging || hasSelectionContent()) &&
                    isWithinSelection(
                            (int) event.getX(),
                            (int) lastTouchY,
                            getCursorPos(),
                            getCurrentLineNum())
                    ) {

                completion.reset();
            selectionDragActive = true;
            }

            else if (hasSelectionContent() &&
                    isWithinSelection(
                            (int) event.getX(),
                            (int) lastTouchY,
                            anchorColumn,
                            anchorLine)) {

                // grabbed the anchor end: swap cursor and anchor
                completion.reset();
            // Grabbing the anchor end swaps cursor and anchor, so the dragged end is always the
            // cursor.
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
                        startSequence = maxWidth;
                    }

                    @Override
                    public void run() {
                        if (((EditorActivity)getContext()).isDrawerOpen()) {
                            return;
                        }
                        if (readOnly && startSequence == maxWidth
                                && Math.abs(downTouchX - lastTouchX) < charWidth
                                && Math.abs(downTouchY - lastTouchY) < lineHeight) {
                            if(null!=inputConnection) {
                                inputConnection.resetComposition();
                                inputConnection.beginBatchEdit();
                            }
                            int l =lineAt((int) lastTouchY + getTopScroll());
                            int cPos= columnAt((int)lastTouchX, l, true);
                            setCurrentLine(l);
                            // auto word selection
                            int start = text.lastIndexOf(" ",cPos)!=-1? text.lastIndexOf(" ",cPos):text.lastIndexOf("\t",cPos);
                            int end = text.indexOf(" ",cPos)!=-1? text.indexOf(" ",cPos): text.length();

                            if(start == -1) start = 0; else start++;

                            // startSelection runs before the anchor and cursor are set, so the
                            // anchor sits at the word end and the cursor at its start.
                            startSelection();
                            anchorColumn = end;
                            setCursorPos(start);
                            anchorLine=getCurrentLineNum();
                            invalidate();
                            // needsRedraw makes the ACTION_UP that ends this long press return
                            // early, so the word selection is not cleared by the
                            // tap-to-move-cursor branch.
                            needsRedraw = true;
                            if(null!=inputConnection) {
                                inputConnection.endBatchEdit();
                            }
                        }
                    }
                }
                // Runs after highlightLine milliseconds; a new down, a lift or a move of one
                // character or line cancels it in effect.
                postDelayed(new WordSelectTask(), highlightLine);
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


}
