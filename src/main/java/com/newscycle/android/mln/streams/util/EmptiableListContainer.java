package com.newscycle.android.mln.streams.util;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.obdaro.android.mln.R;

/**
 * Holds a list's content view and, while the list is empty, a status message or an error in its
 * place.
 */
public class EmptiableListContainer extends FrameLayout {

    /**
     * Each type pairs a platform icon with its message string resource.
     */
    public enum ErrorType {
        CONTENT(android.R.drawable.ic_dialog_info, R.string.stream_error_content),
        INTERNET(android.R.drawable.stat_notify_error, R.string.stream_error_internet);

        final int icon;
        final int message;

        ErrorType(int icon, int message) {
            this.icon = icon;
            this.message = message;
        }
    }

    private final TextView emptyView;
    private View content;

    public EmptiableListContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Created once and spans the whole container; content views go beneath it.
        emptyView = new TextView(context);
        emptyView.setGravity(Gravity.CENTER);
        addView(emptyView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setContentView(View view) {
        if (content != null) {
            removeView(content);
        }
        content = view;
        // Index 0 draws the content under the empty view; the previous content is removed first,
        // so there is only ever one.
        addView(view, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void onEmpty(boolean empty) {
        // Until the first call both the empty view and the content are visible.
        emptyView.setVisibility(empty ? VISIBLE : GONE);
        if (content != null) {
            content.setVisibility(empty ? GONE : VISIBLE);
        }
    }

    public void setMessage(String message) {
        // Clears any icon left by setError.
        emptyView.setCompoundDrawables(null, null, null, null);
        emptyView.setText(message);
    }

    /** Shows the error's icon in the given colour, with its message unless hideMessage is set. */
    public void setError(ErrorType type, int color, Boolean hideMessage) {
        // The icon sits above the text, as the top compound drawable.
        emptyView.setCompoundDrawablesWithIntrinsicBounds(0, type.icon, 0, 0);
        // Index 1 is the top drawable; mutate keeps the tint off other users of the same icon.
        emptyView.getCompoundDrawables()[1].mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
        // hideMessage is boxed: null shows the message, as false does.
        emptyView.setText(Boolean.TRUE.equals(hideMessage) ? null : getContext().getString(type.message));
    }

    /** Lets a surrounding SwipeRefreshLayout see whether the content can still scroll up. */
    @Override public boolean canScrollVertically(int direction) {
        // Hidden content reports no scroll, so a pull to refresh still works over the empty state.
        return content != null && content.getVisibility() == VISIBLE && content.canScrollVertically(direction);
    }
}
