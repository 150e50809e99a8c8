/*
 * Static string helpers for display and input: turning plain text with line breaks and links into
 * a styled Spanned, decoding HTML and entities, containment checks, padding, reading a stream into
 * text and capitalising. detectLinks passes nl2br's output through the autolink library and then
 * through htmlDecode.
 */
package com.elbetec.praxis_app.utils;

import android.os.Build;
import android.text.Html;
import android.text.Spanned;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.EnumSet;

import org.nibor.autolink.Autolink;
import org.nibor.autolink.LinkExtractor;
import org.nibor.autolink.LinkRenderer;
import org.nibor.autolink.LinkSpan;
import org.nibor.autolink.LinkType;

public class StringHelper {

    private static final String TAG = "StringHelper";

    public static Spanned detectLinks(String stringToCheck) {
        // Newlines become <br> first because fromHtml treats raw line breaks as plain whitespace.
        String mashedText = nl2br(stringToCheck);
        LinkExtractor.Builder builder = LinkExtractor.builder();
        builder.linkTypes(EnumSet.of(LinkType.URL, LinkType.WWW, LinkType.EMAIL));
        return StringHelper.htmlDecode(Autolink.renderLinks(mashedText, builder
                .build()
                .extractLinks(mashedText), new LinkRenderer() {

            @Override
            public void render(LinkSpan lnk, CharSequence text, StringBuilder out) {
                CharSequence link = text.subSequence(lnk.getBeginIndex(), lnk.getEndIndex());
                String leadBit = "";
                int start = lnk.getBeginIndex();
                // A link already inside an href attribute is copied unchanged, so existing anchors
                // in the input are not wrapped twice; the check looks only at the six characters
                // before the link.
                if (start - 6 >= 0) { // are we including href=" or href='?
                    leadBit = text.subSequence(start - 6, start).toString();
                }
                if (leadBit.equals("href=\"") || leadBit.equals("href='")) {
                    out.append(link);
                } else {
                    out.append("<a href=\"");
                    if (lnk.getType() == LinkType.EMAIL) {
                        out.append("mailto:");
                    }
                    if (lnk.getType() == LinkType.WWW) {
                        out.append("http://");
                    }
                    out.append(link);
                    out.append("\">");
                    out.append(link);
                    out.append("</a>");
                }
            }
        }));
    }

    public static Spanned htmlDecode(String in) {
        // On API 24+ FROM_HTML_MODE_LEGACY gives the same result as the one-argument form used on
        // older versions.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(in, Html.FROM_HTML_MODE_LEGACY);
        } else {
            return Html.fromHtml(in);
        }
    }

    /**
     * True only if stringToMatch contains every entry; an empty array gives 0 == 0 and so true.
     */
    public static Boolean matchAllOccurences(String stringToMatch, String[] allOccurences) {
        int matchedCount = 0;
        for (String each : allOccurences) {
            if (stringToMatch.contains(each)) {
                matchedCount++;
            }
        }
        return matchedCount == allOccurences.length ? true : false;
    }

    public static String nl2br(String stringToConvert) {
        // Only \n is replaced, so \r\n becomes \r<br>.
        return stringToConvert.replace("\n", "<br>");
    }

    /**
     * Example: padLeft("7", '0', 3) gives "007"; input already at or over len comes back unchanged
     * and is never cut.
     */
    public static String padLeft(String in, char padValue, int len) {
        StringBuffer out = new StringBuffer();
        if (in.length() < len) {
            for (int i = in.length(); i < len; i++) {
                out.append(padValue);
            }
        }
        out.append(in);
        return out.toString();
    }

    public static String readString(InputStreamReader inputStreamReader) throws IOException {

        BufferedReader reader = new BufferedReader(inputStreamReader);
        StringBuilder sb = new StringBuilder();

        String line;
        String NL = System.getProperty("line.separator");
        try {
            // readLine drops each line ending, and the loop appends the system line separator
            // after every line, including the last, so endings come out in the platform form.
            while ((line = reader.readLine()) != null) {
                sb.append(line).append(NL);
            }
        } finally {
            // Runs even when reading throws, so the reader is passed to Utils.close in every case.
            Utils.close(reader, TAG);
        }

        return sb.toString();
    }

    public static String ucfirst(String in) {
        // Null and empty input come back unchanged; only the first character is upper-cased, with
        // the default locale, e.g. "hallo" becomes "Hallo".
        if (in != null && in.length() > 0) {
            return in.subSequence(0, 1).toString().toUpperCase() + in.subSequence(1, in.length());
        }
        return in;
    }

    /**
     * &amp; is replaced last, so only one level is decoded: "&amp;lt;" becomes
     * "&lt;", not "<".
     */
    public static String unescapeEntities(String in) {
        // Only these four named entities are handled; numeric character references stay as they
        // are.
        return in.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&");
    }

}
