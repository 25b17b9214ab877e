/*
 * ListView that measures to the full height of all its rows, so it can sit inside a scrolling
 * parent and show every row without scrolling itself.
 */
package mobileApp.codegreen.app;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ListView;

public class nonScrollableListView extends ListView {
    public nonScrollableListView(Context context) {
        super(context);
    }

    public nonScrollableListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public nonScrollableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measure with an effectively unbounded height so every row is laid out
        int heightSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,
                MeasureSpec.AT_MOST);
        // MAX_VALUE >> 2 keeps the size within the bits a measure spec leaves beside its two mode
        // bits. AT_MOST lets the rows decide the height.
        super.onMeasure(widthMeasureSpec, heightSpec);
        ViewGroup.LayoutParams params = getLayoutParams();

        params.height = getMeasuredHeight();
    }
}
