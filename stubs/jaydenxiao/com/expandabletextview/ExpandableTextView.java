/*
 * A small working replacement for ExpandableTextView (jaydenxiao.com.expandabletextview), which no
 * registry serves: a text view that shows its whole text, without the fold.
 */
package jaydenxiao.com.expandabletextview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class ExpandableTextView extends TextView {

    public ExpandableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
