/*
 * Inflates the library info layout with no parent and registers a listener that records each URL
 * it receives. It then finds the clickable spans in the sign-in text and invokes the single span
 * directly. The test passes only if the listener saw exactly that one URL.
 */
package bravimex.hub.library;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.widget.TextView;

import bravimex.hub.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LibraryInfoViewTest {

    private final Context _context = RuntimeEnvironment.getApplication();

    /** The empty library's sign-in link hands "acv:signIn" on, the URL that opens the sign-in. */
    @Test
    public void signInLinkReachesTheListener() {
        LibraryInfoView view = (LibraryInfoView) LayoutInflater.from(_context).inflate(R.layout.library_info_view, null);
        final List<String> clicked = new ArrayList<String>();
        view.setOnLinkClickListener(new LibraryInfoView.OnLinkClickListener() {
            @Override
            public void onClick(String url) {
                clicked.add(url);
            }
        });

        TextView signIn = (TextView) view.findViewById(R.id.empty_library_sign_in_text);
        // getSpans over the whole text returns every ClickableSpan in it, so a second link in the
        // string fails the count before anything is clicked.
        ClickableSpan[] links = ((Spanned) signIn.getText()).getSpans(0, signIn.getText().length(), ClickableSpan.class);
        assertEquals(1, links.length);
        links[0].onClick(signIn);

        // Comparing the list's text checks the URL and also that exactly one click was recorded.
        assertEquals("[acv:signIn]", clicked.toString());
    }
}
