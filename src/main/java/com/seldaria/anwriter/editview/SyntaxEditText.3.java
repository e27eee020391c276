package com.seldaria.anwriter.editview;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.Log;
import android.view.View;
import actions.EditAction;
import com.seldaria.anwriter.DocumentSettings;
import com.seldaria.anwriter.EditorActivity;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import app.editor.ErrorLogger;
import syntax.Candidate;
import syntax.Cursor2;
import syntax.SpellData;
import syntax.SyntaxParser;
import syntax.TokenMatch;

/**
 * Custom view that paints the document itself: line highlight, selection, coloured segments,
 * spell-check squiggles, cursors, scroll bars, gutter with line numbers and block bracket, and the
 * document title.
 */
public class SyntaxEditText extends View {

    protected float topOffset = 0.0F;
    public SyntaxParser document;
    protected float density;
    protected final Typeface typeface;
    protected int baseTopPadding = 13;
    protected int baseLeftPadding = 13;
    protected int tabSize = 4;
    protected float lineHeight = 16.0F;

    protected int contentHeight = 0;
    protected int contentWidth = 0;
    protected int scrollOffset = 0;
    protected float scrollSpeed = 0.0F;
    protected boolean drawEnabled = true;

    protected int anchorLine2 = 0;
    protected int anchorColumn;
    protected int anchorLine;
    protected TokenMatch activeToken;
    protected boolean hasSelection;
    protected int lineCountCache;
    protected int cursorPos = 0;
    protected int cursorColor = -1;
    protected int hintColor = Color.DKGRAY;
    protected ArrayList<String> lines;

    boolean lineNumbersVisible;
    int gutterWidth;
    int caretOffset;
    int selectionEnd;
    int caretColor;
    int highlightColor;
    int visibleLines;

    protected TextPaint paint;

    public boolean readOnly2;

    protected float charWidth = 16.0F;


    protected int tokenCounter;


    protected HashMap<String, SpellData> suggestionsByWord;
    protected HashMap<Integer, String> tokenTexts;
    protected Pattern tokenPattern;
    protected HashSet<String> keywords;
    protected ArrayList<Integer> lineNumbers;
    protected ArrayList<FoldBlock> blocks;
    protected ArrayList<FoldBlock> editHistory;
    protected EditHandler completion;
    protected List<EditAction> commands;



    @Override
    protected void onDraw(Canvas canvas) {
        System.currentTimeMillis();
        activeToken = null;//invalidate active token when drawing again
        super.onDraw(canvas);

        // Font size is taken in dp and converted to pixels, rounded to the nearest pixel: size 13
        // at density 1.5 gives 19.5 + 0.5 = 20. The raw size also overwrites baseLeftPadding.
        baseTopPadding = (int) ((baseLeftPadding = EditorActivity.getDocumentManager().getFontSize()) * density + 0.5F);


        paint.setTypeface(typeface);
        paint.setTextSize(baseTopPadding);
        paint.setAntiAlias(true);


        // Outside monoSupport, every x position is a tab-expanded column times this width, so text
        // is placed as if every glyph were as wide as "a".
        charWidth = paint.measureText("a");
        canvas.save();


        // Collects the blocks of every other token equal to the groupable token under the cursor,
        // so they are highlighted together.
        List<FoldBlock> virtualList = new ArrayList<FoldBlock>();



        Rect bounds = canvas.getClipBounds();


        int visibleStart = (int) ((bounds.top + getTopScroll()) / lineHeight - 1);
        int visibleEnd = (int) ((bounds.bottom + getTopScroll()) / lineHeight + 1);

        if (visibleEnd > lines.size() )
            visibleEnd = lines.size();

        if (visibleStart < 0 )
            visibleStart = 0;

        if (EditorActivity.getDocumentManager().showLineNumbers && lineNumbersVisible) {
            paint.setColor(highlightColor);//gutter background
            canvas.drawRect(0, 0, gutterWidth, getHeight(), paint);



        }


        // Paired with the restore after the line loop; the clip set here keeps text and highlights
        // out of the gutter.
        canvas.save();

        canvas.clipRect( getLeftPadding(), 0, getWidth(), getHeight());
        paint.setColor(visibleLines);//line highlight
        canvas.drawRect(getLeftPadding(), lineHeight * anchorLine2 + topOffset - getTopScroll(), getWidth(), lineHeight * (anchorLine2 + 1) + topOffset - getTopScroll(), paint);

        if (hasSelection) {

            paint.setColor(hintColor);//selection highlight

            int startSelectionLine;
            int endSelectionLine;
            int endSelection;
            int startSelection;
            // Orders anchor and cursor so that start always precedes end, whichever way the
            // selection was dragged.
            if (anchorLine2 > anchorLine || (anchorLine2 == anchorLine && anchorColumn < cursorPos)) {
                startSelectionLine = anchorLine;
                endSelectionLine = anchorLine2;
                startSelection = anchorColumn;
                endSelection = cursorPos;
            } else {
                startSelectionLine = anchorLine2;
                endSelectionLine = anchorLine;
                startSelection = cursorPos;
                endSelection = anchorColumn;
            }
            // The cursor column can exceed the line length; it is clamped because substring(0,
            // endSelection) below would throw otherwise.
            if (lines.get(endSelectionLine).length() < endSelection)
                endSelection = lines.get(endSelectionLine).length();

            int virtualStartSelection = getVisualColumn(startSelection, startSelectionLine);//convert to visual position because of tabCount
            int virtualEndSelection = getVisualColumn(endSelection, endSelectionLine);//convert to visual position because of tabCount
            if (startSelectionLine >= visibleStart  && startSelectionLine <= visibleEnd) {
                if (startSelectionLine != endSelectionLine) {
                    // On a multi-line selection, the first line is filled from the start column to
                    // the end of its text.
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
            // Middle lines are filled entirely and are not checked against the visible range; the
            // canvas clip discards rows off screen.
            for (int i = startSelectionLine + 1; i < endSelectionLine; i++) {
                canvas.drawRect((0 - getLeftScroll()) + getLeftPadding()
                        , lineHeight * i + topOffset - getTopScroll()
                        , measureTabColumns(lines.get(i),0) * charWidth - getLeftScroll() + getLeftPadding()
                        , lineHeight * (i + 1) + topOffset - getTopScroll()
                        , paint);
            }
            // On the last line of a multi-line selection, the fill runs from column 0 to the end
            // column.
            if (endSelectionLine >= visibleStart && endSelectionLine <= visibleEnd)
                if (startSelectionLine != endSelectionLine)
                    canvas.drawRect((0 - getLeftScroll()) + getLeftPadding()
                            , lineHeight * endSelectionLine + topOffset - getTopScroll()
                            , measureTabColumns(lines.get(endSelectionLine).substring(0, endSelection),0) * charWidth - getLeftScroll() + getLeftPadding()
                            , (lineHeight * (endSelectionLine + 1) + topOffset - getTopScroll())
                            , paint);

        }


        // Character offset of the first visible line in the document, built by summing the lengths
        // of the lines above it.
        int offset = 0;

        int length = lines.size();
        int maxLength = 0;
        //not the best place to count offset but this way we save next loop;

        for (int j = 0; length > j; j++) {
            String line = lines.get(j);
            if (j < visibleStart) {
                // Each line counts its newline, except with lineWrap when the next row carries the
                // same logical line number or it is the last row. For rows "abc" and "de" without
                // wrapping, row 1 starts at offset 4. The line loop below applies the same rule
                // and must stay in step.
                offset += EditorActivity.getDocumentManager().lineWrap && (j >= length - 1 || lineNumbers.get(j).intValue() == lineNumbers.get(j + 1).intValue()) ? line.length() : line.length() + 1;
            }
            // Longest row in characters; it sizes the horizontal scroll bar.
            if (line.length() > maxLength) {
                maxLength = line.length();
            }
        }

        FoldBlock currentBlock = null;
        FoldBlock targetBlock = null;
        FoldBlock sourceBlock = null;

        // Despite the name this is a character offset, matching how block start and end are used
        // in this method: they are compared with offset and passed through toLineNumber.
        int startLine = getCursorOffset(getCurrentLineNum(), getCursorPos());

        // If several blocks contain the position, the last one in list order is kept.
        for (int i = 0; i < blocks.size(); i++) {

            FoldBlock b = blocks.get(i);
            if (startLine >= b.getStartLine() && startLine <= b.getEndLine()) {


                currentBlock = b;
            }
        }

        if (currentBlock != null) {//search token
            Cursor2 cursor = document.findTokenAt(startLine);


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
            // A token with no current kind, or whose kind has an empty parentName, is treated as
            // the closing side. Otherwise its parentName names the closing kind to look for.
            if (cursor.current == null || cursor.current.kind.parentName.equals("")) {
                if (token != null) {
                    boolean found = false;
                    // The backward search runs only for kinds listed in document.elements.
                    for (int i = 0; i < document.elements.size(); i++)
                        if (document.elements.get(i).name.equals(token.kind.name)) {
                            found = true;
                            break;
                        }
                    if (found) {
                        // search backwards for the opening token
                        int countToken = 0;
                        for (int i = cursor.size; i >= 0; i--) {
                            Candidate token2 = tokens.get(i);
                            if (token2.kind.name.equals(token.kind.name) && token.value.equals(token2.value)) {
                                countToken++;
                            } else if (token.kind.name.equals(token2.kind.parentName) && token.value.equals(token2.value)) {
                                if (countToken <= 0) {
                                    sourceBlock = token2.editItem;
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
                Candidate token2 = null;
                for (int i = cursor.index; i < tokens.size(); i++)//search same name
                {
                    token2 = tokens.get(i);
                    if (token2.kind.name.equals(token.kind.name) && token.value.equals(token2.value)) {
                        countToken++;
                    } else if (token.kind.parentName.equals(token2.kind.name) && token.value.equals(token2.value)) {
                        if (countToken <= 0) {
                            sourceBlock = token.editItem;
                            targetBlock = token2.editItem;
                            break;
                        } else {
                            countToken--;
                        }
                    }


                }
            }
            // Tokens with an empty or null value are never grouped.
            if (token != null && token.kind.groupable && token.value != null && !token.value.equals("")) {//always highlight tokens with same name


                for (int i = 0; i < tokens.size(); i++) {
                    Candidate token2 = tokens.get(i);
                    if (token2 != token && token2.kind.name.equals(token.kind.name))
                        if (token2.value.equals(token.value)) {
                            virtualList.add(token2.editItem);

                        }
                }


            }
        }

        // Gutter bracket range from the cursor line to the line where the parent block starts,
        // swapped below so that startLine2 never exceeds endLine.
        int startLine2 = 0;
        int endLine = 0;
        if (currentBlock != null && currentBlock.getParent() != null) {
            startLine2 = getCurrentLineNum();
            endLine = toLineNumber(currentBlock.getParent().getStartLine());


            if (endLine < startLine2) {//invert
                int aux = endLine;
                endLine = startLine2;
                startLine2 = aux;
            }
        }

        // a matched token pair takes the place of the enclosing block
        if (sourceBlock != null && targetBlock.getParent() != null) {
            startLine2 = toLineNumber(sourceBlock.getStartLine());
            endLine = toLineNumber(targetBlock.getStartLine());


            if (endLine < startLine2) {//invert
                int aux = endLine;
                endLine = startLine2;
                startLine2 = aux;
            }
        }


        // Each visible row is split into coloured segments in editHistory, then drawn left to
        // right.
        for (int i = visibleStart; i < visibleEnd; i++) {

            String line = lines.get(i);

            FoldBlock block = null;

            // lineStart is the row's first character offset and acumOffset is one past its last
            // character. Segments hold inclusive start and end columns relative to lineStart.
            int acumOffset = offset + line.length();
            int lineStart = offset;
            // Scratch list reused for every row; nothing in it survives to the next row.
            editHistory.clear();


            {
                // Coarse binary search over blocks. It assumes blocks are sorted by start and
                // stops once the window is 50 blocks or fewer, leaving count at a block starting
                // before offset. With 51 or fewer blocks, the scan starts at 0.
                int bsize = blocks.size();
                int left = 0, right = bsize - 1;
                int count = 0;
                while (right - left > 50) {

                    int median = (right + left) / 2;
                    block = blocks.get(median);
                    if (block.getStartLine() < offset)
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

                    if (virtualList.contains(block))
                        highlight = true;


                    // Blocks ending at or before the current offset lie entirely on earlier rows.
                    if (block.getStartLine() < offset) {
                        if (offset >= block.getEndLine())
                            continue; //block already passed
                    }

                    if (block.getStartLine() > acumOffset && acumOffset >= block.getEndLine())
                        break;

                    // Block starts inside this row. Plain text before it gets the default colour;
                    // then either the whole block, or the rest of the row when the block continues
                    // onto the next row.
                    if (block.getStartLine() > offset && acumOffset >= block.getStartLine()) {



                        int size;
                        if (acumOffset >= block.getEndLine()) {
                            // Inclusive end column of the plain gap. With lineStart 100, offset
                            // 100 and a block at 104, the gap spans columns 0..3.
                            size = block.getStartLine() - lineStart - 1;

                            FoldBlock b = new FoldBlock(offset - lineStart, size, cursorColor, null, -1);
                            editHistory.add(b);
                            size = block.getEndLine() - block.getStartLine();

                            // Inclusive end column: start column + length − 1.
                            b = new FoldBlock(block.getStartLine() - lineStart, block.getStartLine() - lineStart + size - 1, block.getColor(), block.getParent(), block.getDepth());
                            editHistory.add(b);
                            offset = block.getEndLine();
                            b.setHighlighted(highlight);
                        }
                        // check middle interception
                        else {
                            size = block.getStartLine() - lineStart - 1;
                            FoldBlock b = new FoldBlock(offset - lineStart, size, cursorColor, null, -1);//important

                            editHistory.add(b);


                            size = acumOffset - lineStart - 1;
                            b = new FoldBlock(block.getStartLine() - lineStart, size, block.getColor(), block.getParent(), block.getDepth());


                            editHistory.add(b);
                            b.setHighlighted(highlight);

                            offset = acumOffset;

                        }

                    }//regular
                    else if (block.getEndLine() > offset && acumOffset >= block.getEndLine()) {

                        // Block that began on an earlier row and ends on this one.
                        int size = block.getEndLine() - lineStart - 1;

                        FoldBlock b = new FoldBlock(offset - lineStart, size, block.getColor(), block.getParent(), block.getDepth());


                        editHistory.add(b);
                        offset = block.getEndLine();

                        b.setHighlighted(highlight);


                    } else if (block.getStartLine() <= offset && acumOffset <= block.getEndLine()) {
                        FoldBlock b = new FoldBlock(offset - lineStart, acumOffset - lineStart - 1, block.getColor(), block.getParent(), block.getDepth());


                        editHistory.add(b);

                        b.setHighlighted(highlight);

                        acumOffset++;//line break
                        if (EditorActivity.getDocumentManager().lineWrap && i < lineNumbers.size() - 1 && lineNumbers.get(i).intValue() == lineNumbers.get(i + 1).intValue())
                            acumOffset--;//wrapped line has no line break
                        lineEnded = true;
                        break;
                    }//rest of the line without block
                    else if (block.getStartLine() > offset || acumOffset < block.getEndLine()) {

                        int cursor = offset - lineStart;
                        int size = acumOffset - lineStart - 1;//line only
                        if (cursor <= size) {

                            FoldBlock b = new FoldBlock(cursor, size, cursorColor, null, -1);


                            editHistory.add(b);
                        }

                        acumOffset++;//line break
                        if (EditorActivity.getDocumentManager().lineWrap && i < lineNumbers.size() - 1 && lineNumbers.get(i).intValue() == lineNumbers.get(i + 1).intValue())
                            acumOffset--;//wrapped line has no line break
                        lineEnded = true;
                        break;
                    }

                }
                // When the blocks run out without ending the row, the tail from offset is added by
                // the check below.
                if (!lineEnded)
                    acumOffset = offset;
            }





            // Fills any text after the last segment with the default colour.
            if (acumOffset < lineStart + line.length()) {
                FoldBlock b = new FoldBlock(acumOffset - lineStart, line.length() - 1, cursorColor, null, -1);
                editHistory.add(b);

            }



            // visualcolumn is the tab-expanded column. pos is the pixel x used in monoSupport
            // mode, where widths are measured rather than multiplied.
            int visualcolumn = 0;
            int pos = 0;


            for (int j = 0; j < editHistory.size(); j++) {
                FoldBlock b = editHistory.get(j);

                try {
                    // Stops the row once drawing has passed the right edge of the view.
                    if (EditorActivity.getDocumentManager().monoSupport && pos > getWidth() - getLeftPadding() + getLeftScroll()) {
                        break;
                    }
                    if (!EditorActivity.getDocumentManager().monoSupport && visualcolumn * charWidth > getWidth() - getLeftPadding() + getLeftScroll()) {
                        break;
                    } else if (getVisualColumn(visualcolumn - b.getStartLine() + b.getEndLine() + 1, i) * charWidth < getLeftScroll()) {
                        // scrolled out on the left: only advance the columns
                        String text = line.substring(b.getStartLine(), b.getEndLine() + 1);
                        visualcolumn = measureTabColumns(text, visualcolumn);
                        if (EditorActivity.getDocumentManager().monoSupport) {
                            pos += measureTextWidth(text, visualcolumn, paint);
                            visualcolumn = measureTabColumns(text, visualcolumn);
                        }
                    } else {
                        String text = line.substring(b.getStartLine(), b.getEndLine() + 1);


                        StringBuilder builder = new StringBuilder(text);


                        int tabcolumns = visualcolumn;
                        // A tab becomes spaces up to the next multiple of tabSize. With tabSize 4,
                        // a tab at column 1 becomes 3 spaces and the next character lands on
                        // column 4; a tab at column 3 becomes a single space.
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


                        // Spell checking applies only to segments in the default colour or
                        // COLOR_SLATE.
                        if (EditorActivity.getDocumentManager().spellCheck && (b.getColor() == EditorActivity.getDocumentManager().getNoValue() || b.getColor() == DocumentSettings.COLOR_SLATE)) {
                            ArrayList<TokenMatch> values = new ArrayList<TokenMatch>();

                            // The same pattern runs on the expanded string, for screen columns,
                            // and on the raw text, for document columns. The nth match of each is
                            // paired, which holds only while both strings yield the same matches
                            // in the same order.
                            Matcher matcher = tokenPattern.matcher(s);
                            Matcher matcher2 = tokenPattern.matcher(text);


                            while (matcher.find()) {
                                String term = matcher.group();
                                int start = matcher.start();
                                int end = matcher.end();
                                TokenMatch match = new TokenMatch(term, start, end);
                                values.add(match);
                                if (matcher2.find()) {
                                    // Adding the segment start turns match positions into columns
                                    // of line i, comparable with the cursor position.
                                    match.endPos = matcher2.end() + b.getStartLine();
                                    match.beginPos = matcher2.start() + b.getStartLine();
                                    if (getCurrentLineNum() == i) {

                                        if (getCursorPos() >= match.beginPos && getCursorPos() <= match.endPos) {
                                            activeToken = match;
                                        }
                                    }
                                }
                                tokenCounter++;
                                tokenTexts.put(new Integer(tokenCounter), term);
                                // The cache keeps the lookup result per word: 1 for a known word
                                // and 2 for one not in the list. Keywords are compared in lower
                                // case.
                                if (suggestionsByWord.containsKey(term)) {//use cache for speed
                                    SpellData current = suggestionsByWord.get(term);
                                    match.state = current.count;
                                    activeToken = null;
                                } else {

                                    SpellData current = new SpellData();
                                    current.count = 2;
                                    suggestionsByWord.put(term, current);
                                    System.currentTimeMillis();
                                    if (keywords.contains(term.toLowerCase())) {//known word
                                        match.state = 1;
                                        current.count = 1;
                                    }
                                }
                            }//end loop

                            {
                                paint.setColor(Color.RED);
                                float width = paint.getStrokeWidth();
                                // Squiggles are drawn 3 dp thick; the previous stroke width is
                                // restored afterwards so text drawing is unaffected.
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
                        // Underlined segments get a box: top edge, left and right sides, and a
                        // bottom line at the next row's top.
                        if (b.isUnderlined()) {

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
                            // In monoSupport mode x advances by the measured width; visualcolumn
                            // still advances by the expanded character count.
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
                        er.getLocalizedMessage();
                        Log.v("anWriter", "Error while drawing" + er);
                    }

                }

            }
            // The next row starts where this one ended, including its newline when one was
            // counted.
            offset = acumOffset;
        }


        // Drops the text clip so cursors and scroll bars can also be drawn over the gutter.
        canvas.restore();
        canvas.save();
        canvas.clipRect(0, 0, getWidth(), getHeight());

        paint.setColor(cursorColor);//cursor
        int startSelection2 = getVisualColumn(cursorPos, getCurrentLineNum());//check column visual

        int startSelection = startSelection2;

        if (hasAnchor()) {
            int virtualX2 = getVisualColumn(anchorColumn, anchorLine);
            // monoSupport takes the raw column; otherwise the tab-expanded column is used.
            drawCursor(canvas, EditorActivity.getDocumentManager().monoSupport ? anchorColumn : virtualX2, anchorLine);
        }
        drawCursor(canvas, EditorActivity.getDocumentManager().monoSupport ? getCursorPos() : startSelection, getCurrentLineNum());

        if (completion.isShowing()) {

            completion.draw(canvas);

        }



        //vertical scroll bar
        int scrollHeight = (int) (this.getHeight() * ((float) (visibleEnd - visibleStart) / (float) lines.size()));
        if (scrollHeight < selectionEnd * 5)
            scrollHeight = selectionEnd * 5;
        paint.setColor(caretColor);
        canvas.drawRect(getWidth() - (float) selectionEnd - (float) caretOffset
                , this.getHeight() * ((float) visibleStart / (float) lines.size()) + caretOffset
                , getWidth() - (float) caretOffset
                , this.getHeight() * ((float) visibleStart / (float) lines.size()) + (scrollHeight) - (float) caretOffset * 1.0f
                , paint);

        //horizontal scroll bar
        float justHeight2 = maxLength * charWidth;
        float justWidth2 = getWidth() - getLeftPadding();
        // Thumb width is viewport² / content width: 600 px of a 1200 px row gives 300. An empty
        // document gives a float infinity, which casts to Integer.MAX_VALUE and is then clamped to
        // the viewport.
        int scrollWidth = (int) (justWidth2 * (justWidth2 / justHeight2));

        // Below five times selectionEnd, the width is raised to six times.
        if (scrollWidth < selectionEnd * 5) {//minimum scroll
            scrollWidth = selectionEnd * 6;
        } else if (scrollWidth > getWidth() - getLeftPadding()) {
            scrollWidth = getWidth() - getLeftPadding();
        }


        if (EditorActivity.getDocumentManager().showLineNumbers) {
            canvas.drawRect(getLeftPadding() + justWidth2 * (getLeftScroll() / justHeight2) + selectionEnd
                    , (float) getHeight() - selectionEnd - caretOffset
                    , getLeftPadding() + justWidth2 * (getLeftScroll() / justHeight2) + scrollWidth - selectionEnd * 3
                    , (float) getHeight() - caretOffset
                    , paint);
            canvas.restore();
            canvas.save();
            // Restricts drawing to the gutter for line numbers and the block bracket.
            canvas.clipRect(0, 0, getLeftPadding(), getHeight());

            for (int i = visibleStart; i < visibleEnd; i++) {   //line numbers


                if (EditorActivity.getDocumentManager().lineWrap) {
                    // With wrapping, a number is drawn only on the first row of a logical line.
                    // Stored numbers are zero-based, so 1 is added.
                    if (lineNumbersVisible && lineNumbers.size() > i && (i < 1 || lineNumbers.get(i).intValue() != lineNumbers.get(i - 1).intValue())) {
                        paint.setColor(-1);//line numbers
                        canvas.drawText(String.valueOf(lineNumbers.get(i).intValue() + 1), 0, lineHeight * (i + 1) - getTopScroll(), paint);
                    }
                } else {
                    if (lineNumbersVisible) {
                        paint.setColor(-1);//line numbers
                        canvas.drawText(String.valueOf(1 + i), 0, lineHeight * (1 + i) - getTopScroll(), paint);
                    }
                }

            }
            // Bracket drawn 5 px left of the text area, from startLine2 to endLine, with short
            // ticks at both ends.
            if (currentBlock != null && currentBlock.getParent() != null && (endLine != startLine2)) {
                //left panel
                canvas.drawLine(this.getLeftPadding() - 5
                        , lineHeight * startLine2 - getTopScroll() + lineHeight / 2
                        , this.getLeftPadding() - 5
                        , lineHeight * endLine - getTopScroll() + lineHeight / 2
                        , paint);


                canvas.drawLine(this.getLeftPadding() - 5
                        , lineHeight * startLine2 - getTopScroll() + lineHeight / 2
                        , this.getLeftPadding()
                        , lineHeight * startLine2 - getTopScroll() + lineHeight / 2
                        , paint);


                canvas.drawLine(this.getLeftPadding() - 5
                        , lineHeight * endLine - getTopScroll() + lineHeight / 2
                        , this.getLeftPadding()
                        , lineHeight * endLine - getTopScroll() + lineHeight / 2
                        , paint);

            }


            canvas.restore();
        }

        paint.setColor(-1);

        drawScrollIcons(canvas);

        canvas.save();
        // Title box is 144 dp wide and 16 dp high at the bottom-right corner.
        canvas.clipRect(getWidth() - 16 * 9 * density, getHeight() - 16 * density, getWidth(), getHeight());

        String title = EditorActivity.getDocumentManager().getCurrentDocument().getTitle();
        paint.setTextSize(11 * density);
        if (EditorActivity.getDocumentManager().lightTheme)
            paint.setColor(Color.DKGRAY);
        canvas.drawText(title, getWidth() - 16 * 9 * density, getHeight() - 4 * density, paint);
        canvas.restore();
        System.currentTimeMillis();
    }


}
