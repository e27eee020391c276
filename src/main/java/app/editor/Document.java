package app.editor;

import android.content.Context;

import com.seldaria.anwriter.editview.SyntaxEditText;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import edit.EditAction;
import syntax.SyntaxParser;

/**
 * One open document: its file, codepage, line break, text, the editor position kept while another
 * document is shown, its undo list and the syntax parser chosen by the file extension.
 */
public class Document {
    private String path;
    private String codepage;
    private String text;
    private boolean isNew;
    private boolean saved;

    public String lineBreak = "\n";
    public int currentLine;
    public int cursorPos;
    public int leftScroll;
    public int topScroll;
    public SyntaxParser parser;

    private boolean selection;
    private int selectionStartLine;
    private int selectionStartPos;
    private List<EditAction> commands = new ArrayList<EditAction>();

    public Document(String path, String codepage, String text, boolean isNew, Context ctx) {
        this.path = path;
        this.codepage = codepage;
        this.text = text;
        this.isNew = isNew;
        parser = new SyntaxParser(ctx, path);
    }

    public Document(String path, String codepage, String text, Context ctx) {
        this(path, codepage, text, false, ctx);
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getFileName() {
        return new File(path).getName();
    }

    public String getCodepage() {
        return codepage;
    }

    public void setCodepage(String codepage) {
        this.codepage = codepage;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public boolean isNew() {
        return isNew;
    }

    public void setNew(boolean isNew) {
        this.isNew = isNew;
    }

    public boolean isSaved() {
        return saved;
    }

    public void setSaved(boolean saved) {
        this.saved = saved;
    }

    public boolean hasSelection() {
        return selection;
    }

    public void setSelection(boolean selection) {
        this.selection = selection;
    }

    /** Line where the selection starts. */
    public int getSelectionStartLine() {
        return selectionStartLine;
    }

    public void setSelectionStartLine(int line) {
        selectionStartLine = line;
    }

    /** Position in that line where the selection starts. */
    public int getSelectionStartPos() {
        return selectionStartPos;
    }

    public void setSelectionStartPos(int pos) {
        selectionStartPos = pos;
    }

    /** The undo list; the editor works on it directly while this document is shown. */
    public List<EditAction> getCommands() {
        return commands;
    }

    /** After an edit: parses the editor's lines again so the highlighting follows the text. */
    public void updateEditor(SyntaxEditText editor) {
        parser.parseLines(editor.getTextLinesArray(), editor);
    }
}
