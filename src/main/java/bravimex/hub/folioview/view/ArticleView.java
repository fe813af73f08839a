package bravimex.hub.folioview.view;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * The view of one article in the folio scroll view. It holds either the article's placeholder
 * (ArticleInfoView) or the scroll view of its content.
 */
public class ArticleView extends FrameLayout {

    public ArticleView(Context context) {
        super(context);
    }
}
