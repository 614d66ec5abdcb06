/*
 * Turns caption text marked up with brace tags ({\r1}…{\r2}…{\r0} ruby, {\c…} colour, {\i1}/{\i0}
 * italics) plus the \N and \D sequences into either an HTML fragment, a plain string with a
 * separate ruby list, or an Android string with shrunken 【…】 runs. makeHTML escapes the text,
 * expands the special sequences, splits it with sepalate, moves colour and italic tags out of ruby
 * spans, rewrites each complete ruby as HTML ruby markup, then renders the remaining tags and can
 * fill an HTML template. makeRawText runs a similar ruby scan but records each ruby in the given
 * array and strips the tags instead of rendering them. All methods are static and share no state,
 * so calls need no order.
 */
package jp.renranex.utils;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Class OxkConverter
 * oxkファイルのcaption要素からHTMLタグ付き字幕テキストを生成するユーティリティ
 */
public class OxkConverter {

	/**
	 * テンプレートを使わずにHTMLタグ付き字幕テキストを生成する
	 * @param text oxk caption要素
	 * @return HTMLタグ付き字幕テキスト
	 */
	static public String makeHTML(final String text){
		// The five nulls are never read: with a null template the long overload returns the bare
		// HTML fragment.
		return makeHTML(text, null, null, null, null, null);
	}

    /**
     * oxkのcaption要素の字幕テキストからHTMLタグ付き字幕テキストを生成する
     * templateが指定された場合は、その中のプレースホルダを各パラメータで置き換えた文字列を返す
     * @param text oxk caption要素
     * @param paramArrangement {$arrangement} に入れる文字列
     * @param paramAlignment   {$alignment} に入れる文字列
     * @param paramFontSize    {$fontSize} に入れる文字列
     * @param paramWidth       {$width} に入れる文字列
     * @param template         HTMLテンプレート文字列
     * @return HTMLタグ付き字幕テキスト
     */
	static public String makeHTML(
            final String text,
            final String paramArrangement,
            final String paramAlignment,
            final String  paramFontSize,
            final String paramWidth,
            final String template) {

        // Stays empty when text is null or "", so a template still gets {$subtitle} replaced with
        // an empty string.
        StringBuilder html = new StringBuilder();

        if (null != text && !text.equals("")) {

            // Escaping runs before any markup is generated, so the <ruby>, <br />, <i> and <font>
            // markup added later is not escaped; braces and backslashes pass through, keeping the
            // tags parseable.
            StringBuilder srcText = new StringBuilder(escapeMarkup(text));

            // 特殊文字列の解釈
            srcText = new StringBuilder(srcText.toString().replace(" ", "&nbsp"));
            // Wrapping \N in braces makes the line break its own tag piece, which the rendering
            // loop turns into <br />.
            srcText = new StringBuilder(srcText.toString().replace("\\N", "{\\N}"));
            srcText = new StringBuilder(srcText.toString().replace("\\D", "ー"));

            // Joining the pieces in order gives back srcText exactly; tags and text runs alternate
            // as sepalate finds them.
            ArrayList<String> pieces = OxkConverter.sepalate(srcText.toString());

            // ルビがきの中に挟まれたタグ移動処理
            // ruby中の色・イタリックタグを{\r1}の前に移す
            ArrayList<String> reorderedPieces = new ArrayList<String>();
            // Index in reorderedPieces of the open {\r1}, or -1 when outside a ruby.
            int rubyStartIndex = -1;
            // Example: [{\r1}, 漢, {\i1}, 字, {\r2}, かんじ, {\r0}] becomes [{\i1}, {\r1}, 漢, 字, {\r2},
            // かんじ, {\r0}], so the italic state applies to the whole ruby. Several such tags inside
            // one ruby are all inserted at the same index and so end up in reverse order.
            for (String str : pieces) {

                if (str.startsWith("{\\c")) {
                    if (rubyStartIndex >= 0) {
                        // ruby中付け替え
                        reorderedPieces.add(rubyStartIndex, str);
                    }
                    else {
                        reorderedPieces.add(str);
                    }
                }
                else if (str.startsWith("{\\i1")) {
                    if (rubyStartIndex >= 0) {
                        // ruby中に付け替え
                        reorderedPieces.add(rubyStartIndex, str);
                    }
                    else {
                        reorderedPieces.add(str);
                    }
                }
                else if (str.startsWith("{\\r1")) {
                    // The index is taken before the add, so it points at the {\r1} itself and each
                    // later insert pushes that tag right and lands in front of it.
                    rubyStartIndex = reorderedPieces.size();
                    reorderedPieces.add(str);
                }
                else if (str.startsWith("{\\r0")) {
                    // ruby終了
                    reorderedPieces.add(str);
                    // Reset so tags after the ruby stay in place; an {\r1} with no {\r0} keeps
                    // moving tags to its front for the rest of the text.
                    rubyStartIndex = -1;
                }
                else {
                    reorderedPieces.add(str);
                }
            }

            // 配列からテキストに戻す
            StringBuilder markupText = new StringBuilder();
            for (String str : reorderedPieces) {
                markupText.append(str);
            }

            // ruby変換処理
            Range searchRange = Range.makeRange(0, markupText.length());
            // Each pass consumes one {\r1} and searchRange only moves forward, so the loop ends
            // once no further {\r1} is found.
            while (true) {

                Range rubyTag1pos = Range.rangeOf(markupText.toString(), "{\\r1}", searchRange);
                if (rubyTag1pos.location == Range.NotFound) {
                    // \r1無く、ruby解釈処理は無い
                    break;
                }

                // 位置更新と、範囲に収める
                searchRange.location = rubyTag1pos.location + rubyTag1pos.length;
                searchRange.length = markupText.length() - searchRange.location;

                // 次の\r2をサーチ
                Range rubyTag2pos = Range.rangeOf(markupText.toString(), "{\\r2}", searchRange);
                // Only this {\r1} is given up: the search already resumes just past it, so a later
                // complete ruby is still converted and the stray tag reaches the rendering loop as
                // an ordinary piece.
                if (rubyTag2pos.location == Range.NotFound) {
                    // 中途半端な\r2無しruby表現
                    // 無視
                    continue;
                }
                // 位置更新と、範囲に収める
                searchRange.location = rubyTag2pos.location + rubyTag2pos.length;
                searchRange.length = markupText.length() - searchRange.location;

                // 次の\r0をサーチ
                Range rubyTag0pos = Range.rangeOf(markupText.toString(), "{\\r0}", searchRange);
                // Without {\r0} the next pass searches from just after the {\r2}, so an {\r1} that
                // appears later is still found.
                if (rubyTag0pos.location == Range.NotFound) {
                    // 中途半端な\r0無しruby表現
                    // 無視
                    continue;
                }

                // The base text runs from the end of {\r1} to the start of {\r2}, the reading from
                // the end of {\r2} to the start of {\r0}; any tags still inside them are copied
                // verbatim.
                String ruby_rb = markupText.substring(rubyTag1pos.location + rubyTag1pos.length, rubyTag2pos.location);
                String ruby_rt = markupText.substring(rubyTag2pos.location + rubyTag2pos.length, rubyTag0pos.location);
                String ruby_replace = String.format("<ruby><rb>%s</rb><rt>%s</rt></ruby>", ruby_rb, ruby_rt);

                // The replaced span runs from the start of {\r1} to the end of {\r0}: with {\r1}
                // at 3 and {\r0} at 20, length is 20 - 3 + 5 = 22, covering indices 3 to 24.
                markupText = new StringBuilder(
                        Range.replaceRange(
                                markupText.toString(),
                                Range.makeRange(
                                        rubyTag1pos.location,            // 開始位置
                                        rubyTag0pos.location - rubyTag1pos.location + rubyTag0pos.length  // 範囲(\\r1から\r0のend位置まで)
                                ),
                                ruby_replace
                        )
                );

                // 置き換え後の位置から再スキャン
                searchRange.location = rubyTag1pos.location + ruby_replace.length();
                // Resuming after the inserted HTML skips rescanning it; that markup has no braces,
                // so it also stays inside text pieces in the split below.
                searchRange.length   = markupText.length() - searchRange.location;
            }

            // {\\} で分割
            String pattern = "\\{.+?\\}";
            // Same split as sepalate: non-greedy, so each {…} is one tag; "{}" is not matched and
            // '.' does not cross a newline.
            Pattern p = Pattern.compile(pattern, Pattern.MULTILINE);
            Matcher m = p.matcher(markupText.toString());
            ArrayList<String> sep = new ArrayList<>();
            int lastPosition = 0;
            while (m.find()) {
                Range tagRange = Range.makeRange(m.start(), m.end() - m.start());

                // タグ前のテキスト
                if (tagRange.location - lastPosition > 0) {
                    sep.add(markupText.substring(lastPosition, tagRange.location));
                }

                // タグ
                sep.add(markupText.substring(tagRange.location, tagRange.location + tagRange.length));

                lastPosition = tagRange.location + tagRange.length;
            }

            // 最後のテキスト
            if (markupText.length() - lastPosition > 0) {
                sep.add(markupText.substring(lastPosition, markupText.length()));
            }

            // タグをHTMLに変換
            StringBuilder translated = new StringBuilder();

            String textColor = null;
            boolean textItalic = false;

            // Italic and colour persist across pieces until changed; colour has no reset tag, so
            // once set it wraps every later text piece. Italic sits inside the font element, e.g.
            // italic with colour S renders "abc" as <font color="#S"><i>abc</i></font>.
            for (String tag : sep) {
                if (tag.startsWith("{\\i1")) {
                    // イタリック
                    textItalic = true;
                }
                else if (tag.startsWith("{\\i0")) {
                    // イタリック解除
                    textItalic = false;
                }
                else if (tag.startsWith("{\\c")) {
                    // テキスト色
                    textColor = tag.substring(7, 13);
                }
                else if (tag.startsWith("{\\N")) {
                    translated.append("<br />");
                }
                else {
                    // Reached by text, ruby HTML and any tag not matched above, such as a stray
                    // {\r1} or {\r2}, which is output with the current styling.
                    if (textItalic) {
                        tag = String.format("<i>%s</i>", tag);
                    }
                    if (null != textColor) {
                        tag = String.format("<font color=\"#%s\">%s</font>", textColor, tag);
                    }
                    translated.append(tag);
                }
            }
            html = new StringBuilder(translated.toString());
        }

        if (null != template) {
            // Every occurrence of each placeholder is replaced; String.replace throws
            // NullPointerException for a null replacement, so a template needs all four
            // parameters. Because {$subtitle} is filled before {$width}, {$arrangement} and
            // {$alignment}, those placeholders appearing in the subtitle text are replaced too.
            return template.replace("{$fontSize}", paramFontSize)
                    .replace("{$subtitle}", html.toString())
                    .replace("{$width}", paramWidth)
                    .replace("{$arrangement}", paramArrangement)
                    .replace("{$alignment}", paramAlignment);
        }
        return html.toString();
	}

    /**
     * 字幕テキスト中のHTML特殊文字を文字参照に置き換える
     * @param str 字幕テキスト
     * @return 置き換え後のテキスト
     */
    private static String escapeMarkup(final String str) {
        // Every occurrence of the four characters becomes its character reference.
        return str.replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&#39;");
    }

    /**
     * ルビ・色・イタリックのタグを除いたテキストを生成し、ルビ情報をrubiesArrayに追加する
     * @param srcText oxk caption要素
     * @param rubiesArray ルビ情報(writtenForm, spokenForm)の追加先
     * @return タグを除いたテキスト
    */
	public static String makeRawText(final String srcText, SRLJSONArray rubiesArray) {

        // No escaping here, and \N becomes <br /> directly rather than a tag, so it survives tag
        // stripping and ends up as "\n".
        String text = srcText
            .replace(" ", "&nbsp")
            .replace("\\N", "<br />")
            .replace("\\D", "ー");

        // タグ抽出
        Range searchRange = Range.makeRange(0, text.length());
        // Same scan as in makeHTML, but colour and italic tags inside a ruby are not moved out
        // first, so they remain in the base text.
        while (true) {

            Range rubyTag1pos = Range.rangeOf(text, "{\\r1}", searchRange);
            if (rubyTag1pos.location == Range.NotFound) {
                // \r1無く、ruby解釈処理は無い
                break;
            }

            // 位置更新と、範囲に収める
            searchRange.location = rubyTag1pos.location + rubyTag1pos.length;
            searchRange.length = text.length() - searchRange.location;

            // 次の\r2をサーチ
            Range rubyTag2pos = Range.rangeOf(text, "{\\r2}", searchRange);
            if (rubyTag2pos.location == Range.NotFound) {
                // 中途半端な\r2無しruby表現
                // 無視
                continue;
            }
            // 位置更新と、範囲に収める
            searchRange.location = rubyTag2pos.location + rubyTag2pos.length;
            searchRange.length = text.length() - searchRange.location;

            // 次の\r0をサーチ
            Range rubyTag0pos = Range.rangeOf(text, "{\\r0}", searchRange);
            if (rubyTag0pos.location == Range.NotFound) {
                // 中途半端な\r0無しruby表現
                // 無視
                continue;
            }

            // ruby成立
            // 追加情報更新
            String ruby_rb = text.substring(rubyTag1pos.location + rubyTag1pos.length, rubyTag2pos.location);
            String ruby_rt = text.substring(rubyTag2pos.location + rubyTag2pos.length, rubyTag0pos.location);

            SRLJSONObject rubyObject = new SRLJSONObject();
            // Origin
            ArrayList<String> rb = OxkConverter.sepalate(ruby_rb);
            // The second piece is taken when the base splits into two or more: "{\i1}漢字" gives
            // ["{\i1}", "漢字"] and writtenForm "漢字", while plain "漢字" is used whole. If the base
            // starts with text followed by a tag, the second piece is that tag.
            if (2 <= rb.size()) {
                rubyObject.put("writtenForm", rb.get(1));
            } else {
                rubyObject.put("writtenForm", ruby_rb);
            }

            // The reading is stored as found, including any tags inside it.
            rubyObject.put("spokenForm", ruby_rt);

            // One entry per complete ruby, in order of appearance; incomplete rubies add nothing.
            rubiesArray.put(rubyObject);

            // 置き換え
            String ruby_replace = String.format("%s", ruby_rb);

            // The whole ruby is replaced by its base text only, so the reading disappears from the
            // text; tags in the base are removed by the stripping below.
            text = Range.replaceRange(
                    text,
                    Range.makeRange(
                            rubyTag1pos.location,            // 開始位置
                            rubyTag0pos.location - rubyTag1pos.location + rubyTag0pos.length  // 範囲(\\r1から\r0のend位置まで)
                    ),
                    ruby_replace
            );

            // 置き換え後の位置から再スキャン
            searchRange.location = rubyTag1pos.location + ruby_replace.length();
            searchRange.length = text.length() - searchRange.location;
        }

        // {\\} で分割
        ArrayList<String> sep = OxkConverter.sepalate(text);

        // 2つ以上のタグ検出時
        if (1 < sep.size()) {
            // タグが有るので解析

            /**
             * テキスト部分を分ける
             */

            // イタリック分ブロックと、それ以外を分ける
            ArrayList<StringBuilder> splitted = new ArrayList<>();

            StringBuilder currentText = null;
            for (String tagOrText : sep) {

                // Both branches end with a fresh empty block, so every {\i1} starts a new block.
                if (tagOrText.startsWith("{\\i1")) {
                    // イタリック
                    if (null != currentText) {
                        // 一度区切りを入れる
                        currentText = new StringBuilder();
                        splitted.add(currentText);
                    }

                    // 新しくここからのテキスト開始とする
                    if (null == currentText) {
                        currentText = new StringBuilder();
                        splitted.add(currentText);
                    }
                }
                else if (tagOrText.startsWith("{\\i0")) {
                    // イタリック解除
                    // ここまでで区切りを入れる
                    if (null != currentText) {
                        // i0 ということで一度区切り
                        currentText = new StringBuilder();
                        splitted.add(currentText);
                    }
                }
                else if (tagOrText.startsWith("{\\c")) {
                    // color tag
                    StringBuilder currentTextColor = new StringBuilder(tagOrText);

                    // <i>直後の場合入れ替え
                    if (0 < splitted.size()) {
                        StringBuilder prevSplitted = splitted.get(splitted.size() - 1);
                        String prevSplittedTagText = prevSplitted.toString();
                        if (prevSplittedTagText.equals("<i>")) {
                            // インサートに入れ替え
                            splitted.add(splitted.size() - 1, currentTextColor);
                        }
                        else {
                            splitted.add(currentTextColor);
                        }
                    }
                    else {
                        // 最後に追加でOK
                        splitted.add(currentTextColor);
                    }
                }
                else {
                    // テキスト
                    if (null == currentText) {
                        currentText = new StringBuilder();
                        splitted.add(currentText);
                    }

                    // Text and any tag not matched above, such as a stray {\r1}, are appended to
                    // the current block as text.
                    currentText.append(tagOrText);
                }
            }

            // ここまでに分けられたテキストブロックを結合する
            StringBuilder normal = new StringBuilder();
            for (StringBuilder split : splitted) {
                String chunk = split.toString();
                // Only colour blocks are dropped; italic tags were never stored, so joining the
                // rest leaves the text without colour or italic tags.
                if (chunk.startsWith("{\\c")) {
                    // 色は除外
                    continue;
                }

                normal.append(chunk);
            }

            text = normal.toString();

        }
        else if (sep.size() == 0) {
            // ない場合
            text = "";
        }
        else {
            text = sep.get(0);
        }

        // 改行は\nで
        text = text.replace("<br />", "\n");
        text = text.replace("&nbsp", " ");

        return text;
    }


    /**
     * strの{}区間を分割
     * @param str 分割するテキスト
     * @return タグとテキストに分けたリスト
    */
	static ArrayList<String> sepalate(final String str) {

        // {\\} で分割
        String pattern = "\\{.+?\\}";
        // Non-greedy: "{a}{b}" yields two tags, not one; "{}" is not a tag.
        Pattern p = Pattern.compile(pattern, Pattern.MULTILINE);
        Matcher m = p.matcher(str);
        ArrayList<String> sep = new ArrayList<>();
        int lastPosition = 0;
        while (m.find()) {
            Range tagRange = Range.makeRange(m.start(), m.end() - m.start());
            // Empty runs between adjacent tags are skipped, so "a{\i1}b" gives ["a", "{\i1}", "b"]
            // and "{\i1}{\i0}" gives two tags with nothing between.
            if (tagRange.location - lastPosition > 0) {
                sep.add(str.substring(lastPosition, tagRange.location));
            }
            // タグ
            sep.add(str.substring(tagRange.location, tagRange.location + tagRange.length));

            lastPosition = tagRange.location + tagRange.length;
        }// 最後のテキスト
        // Text after the last tag, or the whole string when there is no tag; an empty string
        // yields an empty list.
        if (str.length() - lastPosition > 0) {
            sep.add(str.substring(lastPosition, str.length()));
        }
        return sep;
    }

    /**
     * 【】で囲まれた部分を小さい文字にする
     * @param src 元テキスト
     * @return サイズ指定付きテキスト
     */
    static public SpannableString makeRuby(final String src) {

        SpannableString styledText = new SpannableString(src);
        // Non-greedy, so each bracket pair is styled separately; the brackets themselves are
        // included in the span, and "【】" with nothing inside is not matched.
        String pattern = "【.+?】";
        Pattern p = Pattern.compile(pattern, Pattern.MULTILINE);
        Matcher m = p.matcher(src);
        while (m.find()) {

            // A new span object per match, since setting an existing span again moves it instead
            // of adding a second one; EXCLUSIVE_EXCLUSIVE keeps text later inserted at either edge
            // unshrunk.
            RelativeSizeSpan sizeSpan = new RelativeSizeSpan(0.6f);
            styledText.setSpan(
                    sizeSpan, m.start(), m.end(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        return styledText;
    }

}
