/*
 * Stand-in for com.futuremind.recyclerviewfastscroll.FastScroller, written for this project's
 * build. A strip along the list's edge: a bubble (shown only while dragging) beside a handle.
 * Dragging the handle scrolls the list to the matching position and the bubble shows the
 * adapter's section title; scrolling the list moves the handle.
 */
package com.futuremind.recyclerviewfastscroll;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public class FastScroller extends LinearLayout {

    private final View handle;
    private final TextView bubble;
    private RecyclerView recyclerView;
    private boolean dragging;

    public FastScroller(Context context) {
        this(context, null);
    }

    public FastScroller(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Colors and sizes are fixed here, and attrs only reach LinearLayout. The library's
     * FastScroller reads its own fastscroll__ attributes from them: bubble color, handle color and
     * bubble text appearance.
     */
    public FastScroller(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(HORIZONTAL);
        setClipChildren(false);
        float dp = getResources().getDisplayMetrics().density;

        bubble = new TextView(context);
        bubble.setGravity(Gravity.CENTER);
        bubble.setTextSize(24);
        bubble.setTextColor(Color.WHITE);
        bubble.setBackgroundColor(Color.parseColor("#3F51B5"));
        bubble.setVisibility(INVISIBLE);
        addView(bubble, new LayoutParams((int) (48 * dp), (int) (48 * dp)));

        handle = new View(context);
        handle.setBackgroundColor(Color.parseColor("#757575"));
        LayoutParams handleParams = new LayoutParams((int) (8 * dp), (int) (48 * dp));
        handleParams.leftMargin = (int) (4 * dp);
        addView(handle, handleParams);
    }

    public void setRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView rv, int dx, int dy) {
                if (dragging) return;
                // Only vertical scrolling is followed here. The library's FastScroller also serves
                // horizontal lists.
                int range = rv.computeVerticalScrollRange() - rv.computeVerticalScrollExtent();
                moveTo(range <= 0 ? 0 : (float) rv.computeVerticalScrollOffset() / range);
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            // Only a touch near the handle's column starts a drag; the rest goes to the list below.
            float fromHandle = Math.abs(event.getX() - (handle.getLeft() + handle.getRight()) / 2f);
            if (fromHandle > handle.getWidth() * 1.5f || recyclerView == null) return false;
            dragging = true;
        }
        if (!dragging) return false;
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            dragging = false;
            bubble.setVisibility(INVISIBLE);
            return true;
        }
        float track = getHeight() - handle.getHeight();
        float proportion = track <= 0 ? 0 : Math.max(0, Math.min(1, (event.getY() - handle.getHeight() / 2f) / track));
        moveTo(proportion);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        int count = adapter == null ? 0 : adapter.getItemCount();
        if (count > 0 && recyclerView.getLayoutManager() != null) {
            int position = Math.round(proportion * (count - 1));
            recyclerView.getLayoutManager().scrollToPosition(position);
            if (adapter instanceof SectionTitleProvider) {
                bubble.setText(((SectionTitleProvider) adapter).getSectionTitle(position));
                bubble.setVisibility(VISIBLE);
            }
        }
        return true;
    }

    private void moveTo(float proportion) {
        float y = proportion * (getHeight() - handle.getHeight());
        handle.setTranslationY(y);
        bubble.setTranslationY(y);
    }
}
