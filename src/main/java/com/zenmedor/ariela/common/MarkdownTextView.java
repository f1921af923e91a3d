package com.zenmedor.ariela.common;

import android.content.Context;
import android.os.Build;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A TextView that shows Markdown text. The Markdown is turned into simple HTML and shown through
 * Html.fromHtml. Understood: headings (# to ######), **bold** / __bold__, *italic* / _italic_,
 * ~~strike~~, `code` and ``` blocks, [links](url), &lt;url&gt; and bare http(s) URLs, images (shown as
 * a link), "-", "*", "+" and numbered list items, task boxes, &gt; quotes, rules and backslash
 * escapes. Every line break is kept; a blank line leaves an empty line. HTML in the text is shown
 * as typed. Links open on tap.
 */
public class MarkdownTextView extends AppCompatTextView {

    private static final char TOKEN_MARK = '\u0000';
    private static final Pattern TOKEN = Pattern.compile(TOKEN_MARK + "(\\d+)" + TOKEN_MARK);

    private static final Pattern HEADING = Pattern.compile("^\\s{0,3}(#{1,6})\\s+(.*?)(?:\\s+#+)?\\s*$");
    private static final Pattern RULE = Pattern.compile("^\\s{0,3}([-*_])(?:\\s*\\1){2,}\\s*$");
    private static final Pattern BULLET = Pattern.compile("^(\\s*)[-*+]\\s+(.*)$");
    private static final Pattern TASK = Pattern.compile("^\\[([ xX])]\\s+(.*)$");
    private static final Pattern NUMBERED = Pattern.compile("^(\\s*)(\\d{1,9})[.)]\\s+(.*)$");
    private static final Pattern QUOTE = Pattern.compile("^\\s{0,3}>\\s?(.*)$");
    private static final Pattern FENCE = Pattern.compile("^\\s{0,3}(```|~~~).*$");

    private static final Pattern ESCAPED_CHAR = Pattern.compile("\\\\([\\\\`*_{}\\[\\]()#+\\-.!~>|])");
    private static final Pattern CODE_SPAN = Pattern.compile("(`+)(.+?)\\1");
    private static final Pattern IMAGE = Pattern.compile("!\\[([^\\]]*)]\\(\\s*([^)\\s]+)(?:\\s+\"[^\"]*\")?\\s*\\)");
    private static final Pattern LINK = Pattern.compile("\\[([^\\]]+)]\\(\\s*([^)\\s]+)(?:\\s+\"[^\"]*\")?\\s*\\)");
    private static final Pattern AUTO_LINK = Pattern.compile("<((?:https?|mailto):[^>\\s]+)>");
    private static final Pattern BARE_URL = Pattern.compile("https?://[^\\s<>\"" + TOKEN_MARK + "]+");

    private static final Pattern BOLD_STARS = Pattern.compile("\\*\\*(?=\\S)(.+?)(?<=\\S)\\*\\*");
    private static final Pattern BOLD_UNDERSCORES = Pattern.compile("(?<![\\w])__(?=\\S)(.+?)(?<=\\S)__(?![\\w])");
    private static final Pattern STRIKE = Pattern.compile("~~(?=\\S)(.+?)(?<=\\S)~~");
    private static final Pattern ITALIC_STAR = Pattern.compile("\\*(?=\\S)(.+?)(?<=\\S)\\*");
    private static final Pattern ITALIC_UNDERSCORE = Pattern.compile("(?<![\\w])_(?=\\S)(.+?)(?<=\\S)_(?![\\w])");

    private static final String INDENT = "&nbsp;&nbsp;&nbsp;&nbsp;";

    /**
     * What the previous line produced, for the line breaks between lines.
     */
    private enum Last {
        NOTHING, TEXT, BLANK_AFTER_TEXT, BLOCK
    }

    private final boolean mDefaultClickable;
    private final boolean mDefaultLongClickable;
    private final boolean mDefaultFocusable;

    public MarkdownTextView(Context context) {
        this(context, null);
    }

    public MarkdownTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDefaultClickable = isClickable();
        mDefaultLongClickable = isLongClickable();
        mDefaultFocusable = isFocusable();
    }

    /**
     * Shows the Markdown text; null shows nothing. Links become tappable; a text without links
     * leaves touches to the views around (the view gets back the clickable and focusable state it
     * was inflated with).
     */
    public void setMarkdownText(String markdown) {
        CharSequence text = markdownToSpanned(markdown);
        setText(text);
        boolean hasLinks = text instanceof Spanned
                && ((Spanned) text).getSpans(0, text.length(), URLSpan.class).length > 0;
        if (hasLinks) {
            setMovementMethod(LinkMovementMethod.getInstance());
        } else {
            setMovementMethod(null);
            setClickable(mDefaultClickable);
            setLongClickable(mDefaultLongClickable);
            setFocusable(mDefaultFocusable);
        }
    }

    private static CharSequence markdownToSpanned(String markdown) {
        if (markdown == null || markdown.isEmpty()) {
            return "";
        }
        String html = markdownToHtml(markdown);
        Spanned spanned;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            spanned = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        } else {
            spanned = fromHtmlLegacy(html);
        }
        // Block elements (headings) leave line breaks at the end.
        SpannableStringBuilder builder = new SpannableStringBuilder(spanned);
        int end = builder.length();
        while (end > 0 && Character.isWhitespace(builder.charAt(end - 1))) {
            end--;
        }
        builder.delete(end, builder.length());
        return builder;
    }

    @SuppressWarnings("deprecation")
    private static Spanned fromHtmlLegacy(String html) {
        return Html.fromHtml(html);
    }

    static String markdownToHtml(String markdown) {
        String[] lines = markdown.replace(String.valueOf(TOKEN_MARK), "")
                .replace("\r\n", "\n").replace('\r', '\n').split("\n", -1);
        StringBuilder html = new StringBuilder();
        Last last = Last.NOTHING;
        boolean inCode = false;
        Matcher m;
        for (String line : lines) {
            if (FENCE.matcher(line).matches()) {
                inCode = !inCode;
                continue;
            }
            if (inCode) {
                last = appendText(html, last, "<tt>" + escapeHtml(line).replace(" ", "&nbsp;") + "</tt>");
                continue;
            }
            if (line.trim().isEmpty()) {
                if (last == Last.TEXT) {
                    last = Last.BLANK_AFTER_TEXT;
                }
                continue;
            }
            if ((m = HEADING.matcher(line)).matches()) {
                int level = m.group(1).length();
                html.append("<h").append(level).append('>').append(inline(m.group(2)))
                        .append("</h").append(level).append('>');
                last = Last.BLOCK;
            } else if (RULE.matcher(line).matches()) {
                last = appendText(html, last, "&#8213;&#8213;&#8213;&#8213;&#8213;&#8213;&#8213;&#8213;");
            } else if ((m = BULLET.matcher(line)).matches()) {
                String item = m.group(2);
                String marker = "&#8226; ";
                Matcher task = TASK.matcher(item);
                if (task.matches()) {
                    marker = " ".equals(task.group(1)) ? "&#9744; " : "&#9745; ";
                    item = task.group(2);
                }
                last = appendText(html, last, indent(m.group(1)) + marker + inline(item));
            } else if ((m = NUMBERED.matcher(line)).matches()) {
                last = appendText(html, last, indent(m.group(1)) + m.group(2) + ". " + inline(m.group(3)));
            } else if ((m = QUOTE.matcher(line)).matches()) {
                last = appendText(html, last, "&#9474; <i>" + inline(m.group(1)) + "</i>");
            } else {
                last = appendText(html, last, inline(line.trim()));
            }
        }
        return html.toString();
    }

    /**
     * One text line: a line break after a text line, an empty line after a blank line, nothing
     * after a heading (it ends its own block).
     */
    private static Last appendText(StringBuilder html, Last last, String text) {
        if (last == Last.TEXT) {
            html.append("<br>");
        } else if (last == Last.BLANK_AFTER_TEXT) {
            // Html.fromHtml turns "<br><br>" into a single line break; the space keeps the
            // empty line.
            html.append("<br>&nbsp;<br>");
        }
        html.append(text);
        return Last.TEXT;
    }

    /**
     * Two leading spaces (or a tab) per nesting level.
     */
    private static String indent(String leading) {
        int spaces = 0;
        for (int i = 0; i < leading.length(); i++) {
            spaces += leading.charAt(i) == '\t' ? 4 : 1;
        }
        StringBuilder sb = new StringBuilder();
        for (int level = spaces / 2; level > 0; level--) {
            sb.append(INDENT);
        }
        return sb.toString();
    }

    /**
     * Inline Markdown of one line to HTML. Parts that must not be read as Markdown again (code,
     * links, escaped characters) are swapped for numbered tokens first and put back at the end.
     */
    private static String inline(String text) {
        List<String> tokens = new ArrayList<>();
        StringBuffer sb;
        Matcher m;

        m = ESCAPED_CHAR.matcher(text);
        sb = new StringBuffer();
        while (m.find()) {
            m.appendReplacement(sb, Matcher.quoteReplacement(token(tokens, escapeHtml(m.group(1)))));
        }
        m.appendTail(sb);
        text = sb.toString();

        m = CODE_SPAN.matcher(text);
        sb = new StringBuffer();
        while (m.find()) {
            String code = "<tt>" + escapeHtml(m.group(2).trim()) + "</tt>";
            m.appendReplacement(sb, Matcher.quoteReplacement(token(tokens, code)));
        }
        m.appendTail(sb);
        text = sb.toString();

        m = IMAGE.matcher(text);
        sb = new StringBuffer();
        while (m.find()) {
            String label = m.group(1).isEmpty() ? m.group(2) : m.group(1);
            m.appendReplacement(sb, Matcher.quoteReplacement(token(tokens, link(m.group(2), escapeHtml(label)))));
        }
        m.appendTail(sb);
        text = sb.toString();

        m = LINK.matcher(text);
        sb = new StringBuffer();
        while (m.find()) {
            String label = emphasis(escapeHtml(m.group(1)));
            m.appendReplacement(sb, Matcher.quoteReplacement(token(tokens, link(m.group(2), label))));
        }
        m.appendTail(sb);
        text = sb.toString();

        m = AUTO_LINK.matcher(text);
        sb = new StringBuffer();
        while (m.find()) {
            m.appendReplacement(sb, Matcher.quoteReplacement(token(tokens, link(m.group(1), escapeHtml(m.group(1))))));
        }
        m.appendTail(sb);
        text = sb.toString();

        m = BARE_URL.matcher(text);
        sb = new StringBuffer();
        while (m.find()) {
            String url = m.group();
            // Punctuation that closes a sentence is not part of the address.
            int end = url.length();
            while (end > 0 && ".,;:!?)]'*_~".indexOf(url.charAt(end - 1)) >= 0) {
                end--;
            }
            String tail = url.substring(end);
            url = url.substring(0, end);
            m.appendReplacement(sb, Matcher.quoteReplacement(token(tokens, link(url, escapeHtml(url))) + tail));
        }
        m.appendTail(sb);
        text = sb.toString();

        text = emphasis(escapeHtml(text));

        do {
            m = TOKEN.matcher(text);
            sb = new StringBuffer();
            while (m.find()) {
                m.appendReplacement(sb, Matcher.quoteReplacement(tokens.get(Integer.parseInt(m.group(1)))));
            }
            m.appendTail(sb);
            text = sb.toString();
        } while (TOKEN.matcher(text).find());
        return text;
    }

    private static String emphasis(String html) {
        html = BOLD_STARS.matcher(html).replaceAll("<b>$1</b>");
        html = BOLD_UNDERSCORES.matcher(html).replaceAll("<b>$1</b>");
        html = STRIKE.matcher(html).replaceAll("<strike>$1</strike>");
        html = ITALIC_STAR.matcher(html).replaceAll("<i>$1</i>");
        html = ITALIC_UNDERSCORE.matcher(html).replaceAll("<i>$1</i>");
        return html;
    }

    private static String token(List<String> tokens, String html) {
        tokens.add(html);
        return TOKEN_MARK + String.valueOf(tokens.size() - 1) + TOKEN_MARK;
    }

    private static String link(String url, String labelHtml) {
        return "<a href=\"" + escapeHtml(url) + "\">" + labelHtml + "</a>";
    }

    private static String escapeHtml(String text) {
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&':
                    sb.append("&amp;");
                    break;
                case '<':
                    sb.append("&lt;");
                    break;
                case '>':
                    sb.append("&gt;");
                    break;
                case '"':
                    sb.append("&quot;");
                    break;
                default:
                    sb.append(c);
            }
        }
        return sb.toString();
    }
}
