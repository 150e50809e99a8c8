/*
 * Feeds detectLinks a text with a full URL, a bare www host, an email address and an HTML anchor,
 * then checks the plain text and, for each URLSpan, its target and the text it covers. The
 * anchor's markup disappears and only its label stays.
 */
package com.elbetec.praxis_app.utils;

import static org.junit.Assert.assertEquals;

import android.text.Spanned;
import android.text.style.URLSpan;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import app.form.layout.LayoutTestRunner;

/** Links in message and news texts. */
@RunWith(LayoutTestRunner.class)
public class StringHelperTest {

    @Test
    public void detectLinksWrapsUrlsWwwAndEmailsAndLeavesAnchorsAlone() {
        Spanned text = StringHelper.detectLinks("Termine: https://praxis.de/termine oder www.praxis.de\n"
                + "Fragen an info@praxis.de, <a href=\"https://praxis.de/news\">Neuigkeiten</a>");

        assertEquals("Termine: https://praxis.de/termine oder www.praxis.de\n"
                + "Fragen an info@praxis.de, Neuigkeiten", text.toString());
        List<String> links = new ArrayList<>();
        // The expected list assumes the spans come back in text order.
        for (URLSpan span : text.getSpans(0, text.length(), URLSpan.class)) {
            links.add(span.getURL() + " " + text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)));
        }
        assertEquals(Arrays.asList(
                "https://praxis.de/termine https://praxis.de/termine",
                "http://www.praxis.de www.praxis.de",
                "mailto:info@praxis.de info@praxis.de",
                "https://praxis.de/news Neuigkeiten"), links);
    }
}
