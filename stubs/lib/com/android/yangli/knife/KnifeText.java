/*
 * Stand-in for Knife (the rich-text EditText com.android.yangli.knife.KnifeText), which Maven Central
 * doesn't serve: an EditText that sets and clears bold, italic, underline, strikethrough, bullet, quote
 * and link on the selection, keeps an undo/redo history of its text, and reads and writes HTML through
 * android.text.Html.
 */
package com.android.yangli.knife;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.BulletSpan;
import android.text.style.QuoteSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

public class KnifeText extends EditText implements TextWatcher {

    public static final int FORMAT_BOLD = 1;
    public static final int FORMAT_ITALIC = 2;
    public static final int FORMAT_UNDERLINED = 3;
    public static final int FORMAT_STRIKETHROUGH = 4;
    public static final int FORMAT_BULLET = 5;
    public static final int FORMAT_QUOTE = 6;
    public static final int FORMAT_LINK = 7;

    /**
     * The history length is fixed at 100 here and the AttributeSet only reaches EditText; Knife's
     * KnifeText reads its history setting and its bullet, quote and link looks from its own XML
     * attributes.
     */
    private static final int HISTORY_SIZE = 100;

    private final List<SpannableStringBuilder> history = new ArrayList<>();
    private int historyCursor;
    private boolean historyWorking;

    public KnifeText(Context context) {
        this(context, null);
    }

    public KnifeText(Context context, AttributeSet attrs) {
        super(context, attrs);
        addTextChangedListener(this);
        startHistory();
    }

    public void bold(boolean valid) {
        styleCharacters(FORMAT_BOLD, valid);
    }

    public void italic(boolean valid) {
        styleCharacters(FORMAT_ITALIC, valid);
    }

    public void underline(boolean valid) {
        styleCharacters(FORMAT_UNDERLINED, valid);
    }

    public void strikethrough(boolean valid) {
        styleCharacters(FORMAT_STRIKETHROUGH, valid);
    }

    public void bullet(boolean valid) {
        styleParagraphs(FORMAT_BULLET, valid);
    }

    public void quote(boolean valid) {
        styleParagraphs(FORMAT_QUOTE, valid);
    }

    /** Links the text from start to end to link, in place of any link it had. */
    public void link(String link, int start, int end) {
        Editable text = getEditableText();
        for (Object span : spans(FORMAT_LINK, start, end)) {
            text.removeSpan(span);
        }
        if (start < end) {
            text.setSpan(new URLSpan(link), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        recordHistory();
    }

    /**
     * Whether the selection has the format throughout: for a bare cursor, the character before it;
     * for bullet and quote, the paragraphs the selection touches.
     */
    public boolean contains(int format) {
        Editable text = getEditableText();
        int start = getSelectionStart();
        int end = getSelectionEnd();
        if (format == FORMAT_BULLET || format == FORMAT_QUOTE) {
            int paragraphStart = paragraphStart(start);
            int paragraphEnd = paragraphEnd(end);
            for (Object span : spans(format, paragraphStart, paragraphEnd)) {
                if (text.getSpanStart(span) <= paragraphStart && text.getSpanEnd(span) >= paragraphEnd) {
                    return true;
                }
            }
            return false;
        }
        if (start == end) {
            if (start == 0) {
                return false;
            }
            start--;
        }
        for (int i = start; i < end; i++) {
            boolean covered = false;
            for (Object span : spans(format, i, i + 1)) {
                if (text.getSpanStart(span) <= i && text.getSpanEnd(span) > i) {
                    covered = true;
                    break;
                }
            }
            if (!covered) {
                return false;
            }
        }
        return true;
    }

    public void undo() {
        if (historyCursor > 0) {
            historyCursor--;
            restore(history.get(historyCursor));
        }
    }

    public void redo() {
        if (historyCursor < history.size() - 1) {
            historyCursor++;
            restore(history.get(historyCursor));
        }
    }

    /** Removes every format from the whole text. */
    public void clearFormats() {
        Editable text = getEditableText();
        for (int format = FORMAT_BOLD; format <= FORMAT_LINK; format++) {
            for (Object span : spans(format, 0, text.length())) {
                text.removeSpan(span);
            }
        }
        recordHistory();
    }

    public void hideSoftInput() {
        clearFocus();
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getWindowToken(), 0);
    }

    public void showSoftInput() {
        requestFocus();
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT);
    }

    /** Shows the HTML as formatted text; the undo history starts again from it. */
    public void fromHtml(String source) {
        Spanned spanned = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                ? Html.fromHtml(source, Html.FROM_HTML_MODE_COMPACT) : Html.fromHtml(source);
        SpannableStringBuilder content = new SpannableStringBuilder(spanned);
        // Html ends block elements with a line break; without trimming, each save would add one.
        while (content.length() > 0 && content.charAt(content.length() - 1) == '\n') {
            content.delete(content.length() - 1, content.length());
        }
        historyWorking = true;
        setText(content);
        historyWorking = false;
        startHistory();
    }

    public String toHtml() {
        String html = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                ? Html.toHtml(getEditableText(), Html.TO_HTML_PARAGRAPH_LINES_INDIVIDUAL)
                : Html.toHtml(getEditableText());
        // Html writes a quote's closing line break as one more <br>, which would read back as an
        // empty line.
        return html.replace("<br>\n</blockquote>", "</blockquote>");
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (!historyWorking) {
            recordHistory();
        }
    }

    private void styleCharacters(int format, boolean valid) {
        int start = getSelectionStart();
        int end = getSelectionEnd();
        if (start >= end) {
            return;
        }
        restyle(format, valid, start, end, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
    }

    /** Bullet and quote cover whole paragraphs, each with its line break. */
    private void styleParagraphs(int format, boolean valid) {
        int start = paragraphStart(getSelectionStart());
        int end = paragraphEnd(getSelectionEnd());
        restyle(format, valid, start, end, Spanned.SPAN_PARAGRAPH);
    }

    /** Sets the format's span over start..end (or clears it there), keeping its parts outside. */
    private void restyle(int format, boolean valid, int start, int end, int flags) {
        Editable text = getEditableText();
        for (Object span : spans(format, start, end)) {
            int spanStart = text.getSpanStart(span);
            int spanEnd = text.getSpanEnd(span);
            text.removeSpan(span);
            if (spanStart < start) {
                text.setSpan(newSpan(format), spanStart, start, flags);
            }
            if (spanEnd > end) {
                text.setSpan(newSpan(format), end, spanEnd, flags);
            }
        }
        if (valid) {
            text.setSpan(newSpan(format), start, end, flags);
        }
        recordHistory();
    }

    private int paragraphStart(int offset) {
        return getEditableText().toString().lastIndexOf('\n', offset - 1) + 1;
    }

    private int paragraphEnd(int offset) {
        int lineBreak = getEditableText().toString().indexOf('\n', offset);
        return lineBreak < 0 ? getEditableText().length() : lineBreak + 1;
    }

    private static Object newSpan(int format) {
        switch (format) {
            case FORMAT_BOLD:
                return new StyleSpan(Typeface.BOLD);
            case FORMAT_ITALIC:
                return new StyleSpan(Typeface.ITALIC);
            case FORMAT_UNDERLINED:
                return new UnderlineSpan();
            case FORMAT_STRIKETHROUGH:
                return new StrikethroughSpan();
            case FORMAT_BULLET:
                return new BulletSpan();
            default:
                return new QuoteSpan();
        }
    }

    /** The spans of the format that touch start..end. */
    private List<Object> spans(int format, int start, int end) {
        Class<?> type;
        switch (format) {
            case FORMAT_BOLD:
            case FORMAT_ITALIC:
                type = StyleSpan.class;
                break;
            case FORMAT_UNDERLINED:
                type = UnderlineSpan.class;
                break;
            case FORMAT_STRIKETHROUGH:
                type = StrikethroughSpan.class;
                break;
            case FORMAT_BULLET:
                type = BulletSpan.class;
                break;
            case FORMAT_QUOTE:
                type = QuoteSpan.class;
                break;
            default:
                type = URLSpan.class;
        }
        List<Object> found = new ArrayList<>();
        for (Object span : getEditableText().getSpans(start, end, type)) {
            if (span instanceof StyleSpan
                    && ((StyleSpan) span).getStyle() != (format == FORMAT_BOLD ? Typeface.BOLD : Typeface.ITALIC)) {
                continue;
            }
            found.add(span);
        }
        return found;
    }

    private void startHistory() {
        history.clear();
        history.add(new SpannableStringBuilder(getText()));
        historyCursor = 0;
    }

    private void recordHistory() {
        while (history.size() > historyCursor + 1) {
            history.remove(history.size() - 1);
        }
        history.add(new SpannableStringBuilder(getText()));
        if (history.size() > HISTORY_SIZE) {
            history.remove(0);
        }
        historyCursor = history.size() - 1;
    }

    private void restore(SpannableStringBuilder snapshot) {
        historyWorking = true;
        setText(new SpannableStringBuilder(snapshot));
        setSelection(length());
        historyWorking = false;
    }
}
