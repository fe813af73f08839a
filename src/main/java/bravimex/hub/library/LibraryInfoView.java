package bravimex.hub.library;

import bravimex.hub.R;

import android.content.Context;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class LibraryInfoView extends LinearLayout {

    private TextView _signInTextView;
    private TextView _learnMoreTextView;

    private OnLinkClickListener _onLinkClickListener;

    /******************
     * C O N S T R U C T O R S
     ******************/

    public LibraryInfoView(Context context) {
        super(context);
    }

    public LibraryInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LibraryInfoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /********************
     * P U B L I C     M E T H O D S
     ********************/

    public void setOnLinkClickListener(OnLinkClickListener onLinkClickListener) {
        _onLinkClickListener = onLinkClickListener;
    }

    /********************
     * O V E R R I D E N     M E T H O D S
     ********************/

    @Override
    protected void onFinishInflate() {
        _signInTextView = (TextView)findViewById(R.id.empty_library_sign_in_text);
        if (_signInTextView != null) {
            _signInTextView.setMovementMethod(LinkMovementMethod.getInstance());

            String signInText = getResources().getString(R.string.empty_library_sign_in_text);
            setTextViewHTML(_signInTextView, signInText);
        }

        _learnMoreTextView = (TextView)findViewById(R.id.empty_library_learn_more_text);
        if (_learnMoreTextView != null) {
            _learnMoreTextView.setMovementMethod(LinkMovementMethod.getInstance());

            String learnMoreText = getResources().getString(R.string.empty_library_learn_more_text);
            setTextViewHTML(_learnMoreTextView, learnMoreText);
        }
    }

    /********************
     * P R O T E C T E D     M E T H O D S
     ********************/

    protected void setTextViewHTML(TextView text, String html)
    {
        CharSequence sequence = Html.fromHtml(html);
        SpannableStringBuilder strBuilder = new SpannableStringBuilder(sequence);
        URLSpan[] urls = strBuilder.getSpans(0, sequence.length(), URLSpan.class);
        for(final URLSpan span : urls) {
            makeLinkClickable(strBuilder, span);
        }
        text.setText(strBuilder);
    }

    protected void makeLinkClickable(SpannableStringBuilder strBuilder, final URLSpan span)
    {
        int start = strBuilder.getSpanStart(span);
        int end = strBuilder.getSpanEnd(span);
        int flags = strBuilder.getSpanFlags(span);
        ClickableSpan clickable = new ClickableSpan() {

            @Override
            public void onClick(View view) {
                if (_onLinkClickListener != null) {
                    _onLinkClickListener.onClick(span.getURL());
                }
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false);
            }
        };
        strBuilder.setSpan(clickable, start, end, flags);
        strBuilder.removeSpan(span);
    }

    /********************
     * I N T E R F A C E S
     ********************/

    public interface OnLinkClickListener {
        public void onClick(String url);
    }
}
