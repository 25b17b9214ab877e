package mobileApp.codegreen.app;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ExpandableListView;

import java.util.ArrayList;
import java.util.List;

/**
 * An ExpandableListView whose groups fade their child rows in on expand and out on collapse.
 */
public class AnimatedExpandableList extends ExpandableListView {
    public AnimatedExpandableList(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Expands at once, like expandGroup, and fades the child rows in once they are laid out.
     */
    public boolean expandGroupWithAnimation(final int groupPos) {
        boolean expanded = expandGroup(groupPos);
        post(new Runnable() {
            @Override
            public void run() {
                for (View child : visibleChildren(groupPos)) {
                    child.startAnimation(fade(0f, 1f));
                }
            }
        });
        return expanded;
    }

    /**
     * Fades the visible child rows out and collapses the group when the fade is over, or at once
     * when none of its rows are on screen. Returns true if the group was expanded.
     */
    public boolean collapseGroupWithAnimation(final int groupPos) {
        final List<View> children = visibleChildren(groupPos);
        if (children.isEmpty()) {
            return collapseGroup(groupPos);
        }
        for (View child : children) {
            child.startAnimation(fade(1f, 0f));
        }
        // Timed rather than tied to the animation's end, which never comes for a row that is not
        // drawn again.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                // The faded-out state is cleared before the rows are recycled for other items.
                for (View child : children) {
                    child.clearAnimation();
                }
                collapseGroup(groupPos);
            }
        }, duration());
        return isGroupExpanded(groupPos);
    }

    private Animation fade(float from, float to) {
        Animation animation = new AlphaAnimation(from, to);
        animation.setDuration(duration());
        animation.setFillAfter(true);
        return animation;
    }

    private long duration() {
        return getResources().getInteger(android.R.integer.config_shortAnimTime);
    }

    /**
     * The on-screen row views that belong to the group's children.
     */
    private List<View> visibleChildren(int groupPos) {
        List<View> views = new ArrayList<>();
        for (int i = 0; i < getChildCount(); i++) {
            long packed = getExpandableListPosition(getFirstVisiblePosition() + i);
            if (getPackedPositionType(packed) == PACKED_POSITION_TYPE_CHILD && getPackedPositionGroup(packed) == groupPos) {
                views.add(getChildAt(i));
            }
        }
        return views;
    }
}
