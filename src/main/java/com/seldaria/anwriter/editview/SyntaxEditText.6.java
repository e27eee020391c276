package com.seldaria.anwriter.editview;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.widget.Toast;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.TreeSet;
import java.util.regex.Matcher;

import com.seldaria.anwriter.EditorActivity;
import com.seldaria.anwriter.R;

import edit.EditAction;
import app.editor.Document;
import app.editor.ErrorLogger;
import syntax.MatchNode;
import syntax.Rule;
import syntax.SyntaxParser;
import syntax.Token;
import syntax.TokenMatch;
import syntax.TokenPosition;

public class SyntaxEditText extends View {

    public SyntaxParser document;
    int touchMode;
    protected TextPaint paint;
    protected float density;
    protected ComposingInputConnection inputConnection;
    protected int currentLine = 0;
    protected boolean cursorVisible = false;
    protected int fontSize = 13;
    protected int baseFontSize = 13;
    protected float lineHeight = 16.0F;
    protected float charWidth = 16.0F;
    protected int offsetX = 0;
    protected int offsetY = 0;
    protected int cursorPos = 0;
    protected int lineStartOffset = 0;
    protected StringBuffer text = new StringBuffer();
    protected int textColor = -16777216;
    protected int cursorColor = -1;
    protected int lineNumberColor = -12303292;
    protected int gutterWidth = 0;
    protected int textLeft = 0;
    protected int anchorLine;
    protected int anchorColumn;
    protected int markLine;
    protected int markColumn;
    int scrollbarOffset;
    int selectionEnd;
    int caretColor;
    int scrollbarRange;
    boolean scrollbarVisible;
    int scrollbarAlpha;
    boolean dragging;
    protected final Typeface typeface;
    protected final Typeface boldTypeface;
    public boolean readOnly;
    public boolean wordWrap;
    protected Token activeToken;
    protected ArrayList<String> lines;
    protected ArrayList<Integer> lineOffsets;
    protected ArrayList<TextRange> highlightRanges;
    protected ArrayList<TextRange> searchRanges;
    protected List<EditAction> editHistory;
    protected EditHandler completion;

    /**
     * Inner class for managing the completion menu.
     */
    protected class EditHandler {
        public EditHandler(){
            // Paddings are scaled by density at creation; updateLayout rescales them later.
            textOffset = (int)(baseTextSize*density);
            horizontalPadding = (int)(baseHorizontalPadding*density);
            verticalPadding = (int)(baseVerticalPadding*density);
        }

        public void clear() {
            items.clear();
            selectedIndex = 0;
            firstIndex = 0;
        }

        public void draw(Canvas canvas){
            paint.setColor(textColor);
            canvas.drawRect(left, top, left + contentWidth + horizontalPadding * 2, top + contentHeight + verticalPadding * 2, paint);
            paint.setColor(cursorColor);
            canvas.drawLine(left, top, left + contentWidth + horizontalPadding * 2, top, paint);
            canvas.drawLine(left + contentWidth + horizontalPadding * 2, top, left + contentWidth + horizontalPadding * 2, top + contentHeight + verticalPadding * 2, paint);
            canvas.drawLine(left, top + contentHeight + verticalPadding * 2, left + contentWidth + horizontalPadding * 2, top + contentHeight + verticalPadding * 2, paint);
            canvas.drawLine(left, top, left, top + contentHeight + verticalPadding * 2, paint);

            // The loop reads rows firstIndex through firstIndex + visibleCount - 1, so those
            // indexes must exist in items.
            for (int i = firstIndex; i < (firstIndex + visibleCount); i++) {
                // Expanded (name) entries are drawn in gray with the regular face; the rest are
                // drawn bold.
                if(items.get(i).expanded){
                    paint.setTypeface(typeface);
                    paint.setColor(Color.GRAY);
                }else {
                    paint.setTypeface(boldTypeface);
                    paint.setColor(cursorColor);
                }

                // The highlight is painted before the label, so the label shows on top in the text
                // color.
                if (i == selectedIndex) {
                    paint.setColor(cursorColor);
                    canvas.drawRect((float)left, (float) (verticalPadding + top + getItemHeight() * (i - firstIndex)+topOffset),
                            (float)(left + contentWidth + horizontalPadding * 2),
                            (float) (verticalPadding + top + getItemHeight() * (i - firstIndex + 1)+topOffset), paint);
                    paint.setColor(textColor);
                }
                canvas.drawText(items.get(i).label, left + horizontalPadding, verticalPadding + top + getItemHeight() * (i - firstIndex + 1) - textOffset, paint);
            }
            try {
                // The scrollbar thumb height is the content height split by the number of distinct
                // scroll positions (items minus visible rows plus one); with contentHeight 200,
                // horizontalPadding 30, 10 items and 5 visible rows this gives 170 / 6 = 28 px per
                // step of firstIndex. Any exception thrown while drawing the thumb is swallowed,
                // so the popup's paint state is still restored below.
                int slideHeight = (int)((contentHeight - horizontalPadding) / (float)(items.size() - (visibleCount - 1)));
                paint.setColor(caretColor);
                canvas.drawRect(left + contentWidth + horizontalPadding * 2 - selectionEnd*2 ,
                        top + slideHeight * firstIndex + horizontalPadding,
                        left + contentWidth + horizontalPadding * 2 - selectionEnd,
                        top + slideHeight * (firstIndex + 1) + horizontalPadding, paint);
            }catch (Exception e){
            }
            // The paint is shared with the editor, so its color and typeface are restored after
            // drawing.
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
        public String getSelectedText2() {
            return items.get(selectedIndex).insertText;
        }

        /**
         * Returns the total height of one line including its padding.
         */
        public int getItemHeight() {
            // The text offset pads above and below each row; with lineHeight 16 and textOffset 32,
            // a row is 80 px.
            return (int) lineHeight + textOffset * 2;
        }

        /**
         * Returns the length of the prefix that the selected suggestion will replace.
         */
        public int getPrefixLength() {
            // The rule pattern runs on the text before the cursor and the first match's length is
            // taken; when nothing matches, nothing is removed.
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
                inputConnection.resetComposition();
                // Wraps the selection only when the popup was not dismissed; the dismissed path
                // below inserts the chosen text at the cursor instead.
                if(hasSelection()&&dismissed==false){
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

                    // The selection is cleared before inserting, so the new text is not treated as
                    // replacing it.
                    clearSelection();

                    // The closing text goes in at the later selection end first, so the earlier
                    // end's line and column stay valid for the second insertion. The entry comes
                    // from document.menuInsertions by selectedIndex; that lookup works because
                    // refresh fills items in the same order in selection mode.
                    AddText editHighLightText = new AddText(anchorLine, anchorCol, document.menuInsertions.get(selectedIndex).closingText);
                    editHighLightText.apply();
                    addCommand(editHighLightText);

                    AddText editAddText = new AddText(bracketLine, bracketCol, document.menuInsertions.get(selectedIndex).insertText);
                    editAddText.apply();
                    addCommand(editAddText);

                    reset();
                    resetPendingCompletion();
                    notifyTextChanged();
                    return;
                }
                if(dismissed&&activeToken!=null){
                    beginGroup();
                    if(hasSelection())
                        deleteSelection();
                    AddText editAddText = new AddText(getCurrentLineNum(),getCursorPos(), completion.getSelectedText2());
                    editAddText.apply();
                    addCommand(editAddText);
                    reset();
                    resetPendingCompletion();
                    notifyTextChanged();
                    return;
                }
                try{
                    // refresh returns early while this flag is set, so deleting the typed prefix
                    // does not rebuild the list mid-insert.
                    inserting = true;
                    BackspaceEdit removeCmd = new BackspaceEdit(getCurrentLineNum(),getCursorPos(), completion.getPrefixLength());
                    removeCmd.apply();
                    addCommand(removeCmd);
                    inserting = false;
                    // The position is captured after the prefix is removed, so the final cursor is
                    // the prefix start plus the entry's advance. With the cursor at column 10
                    // after typing "pri", the prefix removal leaves column 7, and "print" with
                    // advance 6 puts the cursor at 13.
                    int posi = getCursorPos();
                    int linei = getCurrentLineNum();
                    AddText editAddText = new AddText(getCurrentLineNum(),getCursorPos(), completion.getSelectedText2());
                    editAddText.apply();
                    addCommand(editAddText);
                    setCurrentLine(linei);
                    setCursorPos(posi + completion.getSelectedCursorAdvance());
                }catch (Exception e){
                    if(EditorActivity.getInstance().debugMode)
                    ErrorLogger.getInstance().log("Error in completion insert:" + e.getLocalizedMessage()+ Arrays.toString(e.getStackTrace()));
                }
            reset();
            notifyTextChanged();
            resetPendingCompletion();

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
                // Past the last entry, the selection wraps to 0.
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

        protected int horizontalPadding = (int)(30);
        protected int baseHorizontalPadding = 16;
        protected int verticalPadding = (int)(8);
        protected int baseVerticalPadding = (int)(8);
        protected int textOffset = (int)(30);
        protected int baseTextSize = (int)(16);
        protected int firstIndex;
        protected int contentHeight;
        protected int contentWidth;
        protected int selectedIndex;
        protected int maxHeight;
        protected int visibleCount;
        protected int minVisibleCount = 2;
        protected int maxVisibleCount = 5;
        protected boolean sortedFlag = true;
        protected int baseItemHeight = 16;
        protected boolean inserting = false;
        protected boolean dismissed = false;
        protected boolean showing = false;

        // Re-evaluates the visible completion rows and layout after the text around the cursor changed.
        public void refresh(){
            if(inserting)
                return;
            clear();
            // With an active selection, every menu insertion is listed unfiltered and unsorted, so
            // its index matches document.menuInsertions for applySelected.
            if(hasSelection()&&dismissed==false){
                for (int i = 0; i < SyntaxEditText.this.document.menuInsertions.size(); i++) {
                    MenuInsertion insertion = SyntaxEditText.this.document.menuInsertions.get(i);
                    MatchNode node = new MatchNode();
                    node.label = insertion.label;
                    node.insertText = insertion.insertText;
                    completion.items.add(node);
                }
                updateLayout();
                updateWidth();
                return;
            }
            // With no insertions defined, a refresh while the context menu button is visible calls
            // onAbout once and hides the button, so later refreshes skip this until the button is
            // shown again.
            if(document.insertions.size()<=0
                    &&((EditorActivity)getContext()).getContextMenuButton().getVisibility()==View.VISIBLE){
                ((EditorActivity)getContext()).onAbout();
                ((EditorActivity)getContext()).getContextMenuButton().setVisibility(View.INVISIBLE);
            }

            TokenPosition cString;
            cString = document.findTokenAt(toOffset(getCurrentLineNum(),getCursorPos()));
            // Rules apply only when their level contains the enclosing token's regex, or "top"
            // when the cursor has no parent token.
            String tok = "top";
            if(cString.parent!=null)
                tok = cString.parent.kind.regex;
            String textBeforeCursor;
            textBeforeCursor = text.substring(0,cursorPos);

            wordCandidates.clear();
            symbolCandidates.clear();
            otherCandidates.clear();

            for (int k = 0; k < document.getAutoCompletions().size(); k++) {
                Rule c = (Rule) document.getAutoCompletions().get(k);
                String st = document.getSyntaxValue(c.id);
                TokenMatch b = null;
                // An open token is looked up only for rules with a non-empty syntax value; b stays
                // null otherwise.
                if(!st.equals("")){
                    b =  document.findOpenToken(cString.size, c.id, st, "", "");
                }

                if(c.level.contains(tok)){
                ArrayList<MatchNode> items  = c.elements;
                    Matcher m = c.pattern.matcher(textBeforeCursor);

                if (m.find()) {
                    // The last capture group is the partial word before the cursor; every
                    // candidate below is matched against it as a case-insensitive prefix.
                    String lastToken = m.group(m.groupCount());

                    MatchNode currentTokenRef = null;
                    if(cString.parent !=null){
                        currentTokenRef = document.findCompletion(cString.parent.value, cString.parent.kind.regex);
                    }
                    if(currentTokenRef !=null) {
                        for (int i = 0; i < currentTokenRef.children.length; i++) {
                            // A child starting with '@' names a rule whose name values are
                            // gathered from this document and from every open document; the
                            // TreeSet sorts them and drops duplicates.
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
                                        MatchNode b2 = new MatchNode();
                                        b2.label = name;
                                        b2.insertText = name;
                                        // The advance puts the cursor one character past the
                                        // inserted name.
                                        b2.position = name.length()+1;
                                        b2.isLeaf = true;
                                        b2.rule = c;
                                        b2.expanded = true;
                                        wordCandidates.add(b2);
                                    }
                                }
                            }
                        }
                    }
                    for (int j = 0; j < items.size(); j++) {

                        if (items.get(j).label.charAt(0) == '@') {
                            String ruleName = items.get(j).label.substring(1);
                            java.util.TreeSet<String> names = new TreeSet<String>();
                            names.addAll(document.getNameValues(ruleName));
                            EditorActivity activity;
                            activity = (EditorActivity)getContext();
                            List<Document> docs = EditorActivity.getInstance().getOpenDocuments();
                            for (int i = 0; i < docs.size(); i++) {
                                names.addAll(docs.get(i).parser.getNameValues(ruleName));
                            }
                            for (String name : names) {
                                if (name!=null && lastToken!=null && name.toLowerCase().startsWith(lastToken.toLowerCase())) {
                                    MatchNode b2 = new MatchNode();
                                    b2.label = name;
                                    // The label is replaced inside the template to build the
                                    // inserted text, and the cursor advance is that text's full
                                    // length. With label "@v", template "x(@v)" and name "count",
                                    // the insert is "x(count)" with advance 8.
                                    b2.position = (b2.insertText = items.get(j).insertText.replace(items.get(j).label, name)).length();
                                    b2.isLeaf = true;
                                    b2.expanded = true;
                                    b2.rule = items.get(j).rule;
                                    wordCandidates.add(b2);
                                }
                            }
                        }else if (items.get(j).label.charAt(0) == '%') {
                            String ruleName = items.get(j).label.substring(1);
                            java.util.TreeSet<String> names = new TreeSet<String>();
                            names.addAll(Arrays.asList(document.getStringList(ruleName)));
                            for (String name : names) {
                                if (name.toLowerCase().startsWith(lastToken.toLowerCase())) {
                                    MatchNode b2 = new MatchNode();
                                    b2.label = name;
                                    b2.position = (b2.insertText = items.get(j).insertText.replace(items.get(j).label, name)).length();
                                    b2.isLeaf = true;
                                    b2.rule = items.get(j).rule;
                                    symbolCandidates.add(b2);
                                }
                            }
                        }else if(items.get(j).label.toLowerCase().startsWith(lastToken.toLowerCase())){
                            if (cString.parent !=null&&currentTokenRef != null) {
                                // An entry counts as a symbol only when the enclosing completion
                                // lists it as a child and its depth is 0 or equals the document
                                // version; otherwise it is kept only if its rule is enabled.
                                if((Arrays.asList(currentTokenRef.children).contains(items.get(j).label)
                                        &&(currentTokenRef.depth == document.getVersion()||currentTokenRef.depth == 0))){
                                    symbolCandidates.add(items.get(j));
                                }else {
                                    if (items.get(j).rule.enabled) {
                                        otherCandidates.add(items.get(j));
                                    }
                                }
                            } else {
                                // Outside any parent token, the open token found earlier decides
                                // the grouping, using its inners list in place of children.
                                if(b!=null){
                                    currentTokenRef = document.findCompletion(b.value, b.kind.regex);
                                    if((currentTokenRef !=null&&Arrays.asList(currentTokenRef.inners).contains(items.get(j).label)&&(currentTokenRef.depth == document.getVersion()||currentTokenRef.depth == 0))){

                                        symbolCandidates.add(items.get(j));
                                    }else {
                                        if(currentTokenRef ==null||currentTokenRef.rule.enabled)
                                            otherCandidates.add(items.get(j));
                                    }
                                }else{
                                    if (items.get(j).rule.enabled) {
                                        otherCandidates.add(items.get(j));
                                    }
                                }
                            }
                        }
                    }
                }

                }
            }

            // Labels are ordered by String.compareTo, so the order is case-sensitive and uppercase
            // sorts before lowercase.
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
            // Removes duplicate labels while keeping the last occurrence. Because words, symbols
            // and others were appended in that order, the later group's entry wins; [a, b, a]
            // becomes [b, a].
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
            // An empty result shows a toast and hides the popup; a single candidate is inserted at
            // once without showing the menu.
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
            // Integer division drops partial rows, and firstIndex is kept within
            // 0..size-visibleCount. With an item height of 80, py 250 scrolls 3 rows.
            firstIndex = (firstIndex + deltaY <= 0 )? 0: (firstIndex + deltaY >= items.size()-visibleCount)? items.size()-visibleCount: firstIndex + deltaY;
            return deltaY;
        }

        /**
         * Scrolls the popup by a pixel amount, converting that delta into item rows.
         */
        public void scrollByPixels(int deltaHeight) {
            int deltaY = deltaHeight/(getItemHeight()+verticalPadding);
            firstIndex = (firstIndex + deltaY >= items.size()-visibleCount)?items.size()-visibleCount:firstIndex + deltaY;
        }

        /**
         * Converts a screen Y position into an item index and selects it.
         */
        public int pickIndexAt(int fy) {
            // The row is measured from the top padding and topOffset. With top 100, padding 30,
            // offset 0 and row height 80, fy 300 selects row 2 past firstIndex.
            int deltaY = (int)(((fy-top- horizontalPadding -topOffset)/getItemHeight()));
            selectedIndex  = deltaY + firstIndex;
            return selectedIndex;
        }

        /**
         * Sizes the popup for the available height; returns how many more pixels it needs,
         * or 0 when it fits.
         */
        public int computeHeight(int left, int contentwidth, int height) {
            contentWidth = contentwidth;
            // When maxVisibleCount rows plus padding and one text line exceed `left`, the row
            // count is fitted to `height` with a floor of minVisibleCount. The return value is the
            // shortfall in pixels; otherwise `left` becomes the height limit and 0 is returned.
            if(maxVisibleCount*getItemHeight()+ horizontalPadding *2+lineHeight>left){
                visibleCount = Math.min((int)((height - horizontalPadding *2 - lineHeight)/getItemHeight()), maxVisibleCount);
                if(visibleCount<= minVisibleCount)
                    visibleCount = minVisibleCount;
                maxHeight = getItemHeight()* visibleCount + horizontalPadding *2;
                return (int)(visibleCount*getItemHeight()+horizontalPadding*2+lineHeight-left);
            }
            maxHeight = left;
            updateLayout();
            clampScroll();
            return 0;
        }

        /**
         * Recomputes padding, visible row count, and content height after scrolling or refreshing.
         */
        protected void updateLayout() {
            // Paddings are rebuilt from base values times density on every layout, so density
            // changes take effect; at density 2 they become 32, 32 and 16.
            textOffset = (int)(baseTextSize*density);
            horizontalPadding = (int)(baseHorizontalPadding*density);
            verticalPadding = (int)(baseVerticalPadding*density);
            // With maxHeight 500, vertical padding 16 and item height 80, (500 - 32) / 80 gives 4
            // rows. The result is then capped by maxVisibleCount and by the item count.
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
            // Scrolls just enough to show the selection; with 5 visible rows, selectedIndex 7 sets
            // firstIndex to 3.
            if (selectedIndex >= firstIndex + visibleCount)
                firstIndex = selectedIndex - visibleCount + 1;
            if (selectedIndex < firstIndex)
                firstIndex = (selectedIndex);
        }

        /**
         * Updates popup width from the longest visible suggestion label.
         */
        protected void updateWidth() {
            // The width never drops below 20 characters.
            int maxchar = 20;
            for (int i = 0; i < items.size(); i++) {
                if(maxchar<items.get(i).label.length())
                    maxchar = items.get(i).label.length();

            }
            contentWidth = (int)(maxchar*charWidth);
            // The width is capped to the view width minus the left padding and the popup's side
            // padding.
            if (contentWidth > (getWidth()-getLeftPadding() - horizontalPadding * 2))
                contentWidth = getWidth()-getLeftPadding() - horizontalPadding * 2;

        }

        /**
         * Fills the list and places the popup at the given point; returns whether it is shown.
         */
        protected boolean show2(int left, int top) {
            // refresh may insert a lone candidate and clear the list, in which case the popup is
            // not shown.
            refresh();
            if( items.size() == 0) {
                showing = false;
                return false;
            }
            this.left = left;
            // A popup that would run past the right edge is shifted left so it ends at the view's
            // right edge.
            if(contentWidth + left > getWidth()-getLeftPadding()) {
                this.left = getWidth() - contentWidth -  horizontalPadding * 2;
            }
            this.top = top;
            showing = true;
            return true;
        }
    }

    /**
     * A vertical shift shared by row highlighting and touch-to-row mapping.
     */
    protected float topOffset = 0f;

    protected class ComposingInputConnection extends BaseInputConnection {
        public ComposingInputConnection(SyntaxEditText targetView, boolean fullEditor) {
            super(targetView, fullEditor);
        }

        protected boolean active = false;
        protected boolean composingActive = false;
        protected int composingLength = 0;
        protected int composingStartIndex = 0;
        protected int composingEnd = 0;
        protected int composingStartPos = -1;
        protected int composingEndPos = -1;
        protected boolean firstEdit = false;
        protected int pendingCount = 0;
        protected boolean composingBeyondCursor = false;
        protected EditAction lastAction;
        protected int composingFlag;
        protected int batchDepth;
        protected boolean editing;
        protected int selectionAnchor;
    }

}
