/*
 * Stand-in for net.cachapa's ExpandableLayout, a library no registry serves: a FrameLayout that shows
 * its content when expanded and hides it when collapsed. It starts collapsed and changes at once,
 * without the library's animation; its listener hears each change with the fraction 1 or 0.
 */
package net.cachapa.expandablelayout;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ExpandableLayout extends FrameLayout {

    /**
     * The library also has COLLAPSING and EXPANDING, reported while it animates; this stub lacks
     * them, so the listener only ever gets COLLAPSED or EXPANDED.
     */
    public interface State {
        int COLLAPSED = 0;
        int EXPANDED = 3;
    }

    public interface OnExpansionUpdateListener {
        void onExpansionUpdate(float expansionFraction, int state);
    }

    private boolean expanded;
    private OnExpansionUpdateListener listener;

    public ExpandableLayout(Context context) {
        this(context, null);
    }

    public ExpandableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setVisibility(GONE);
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void expand() {
        setExpanded(true);
    }

    public void collapse() {
        setExpanded(false);
    }

    public void toggle() {
        setExpanded(!expanded);
    }

    public void setExpanded(boolean expand) {
        expanded = expand;
        setVisibility(expand ? VISIBLE : GONE);
        if (listener != null) {
            listener.onExpansionUpdate(expand ? 1f : 0f, expand ? State.EXPANDED : State.COLLAPSED);
        }
    }

    public void setOnExpansionUpdateListener(OnExpansionUpdateListener listener) {
        this.listener = listener;
    }
}
