/*
 * Adapts a list of BlockLine rows to a ListView, giving each distinct row shape its own local view
 * type so that recycled views are reused only for rows of the same shape. updateViewTypesCount
 * maps each row's content type, item count and text visibility to a stable integer and stores it
 * on the row; getItemViewType and getView read that id back. Change notifications are batched:
 * unless immediate update is on, notifyDataSetChanged only sets a flag, and a one-second timer
 * turns it into a real refresh on the handler. Each real refresh hides the ad views in the list
 * while the list rebinds and then shows them. resume starts the timer and pause stops it.
 */
package com.mirabex.tunekast3.verticalui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.admarvel.android.ads.AdMarvelView;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.activities.MainActivity;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.axhive.logging.LogFactory;

import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class VerticalViewAdapter extends ArrayAdapter<BlockLine> {
    /**
     * View tag key under which getView records the local type id of the row a view was built for.
     */
    public static final int TAG_LOCAL_ID = R.id.block_local_id_tag;
    public static final int INVALID_LOCAL_ITEM_TYPE = -1;
    public static final int TAG_ITEM = 0;
    public static final int TAG_VIEW_BLOCK = 1;
    private HandlerWrapper handlerWrapper;
    private VerticalViewFactory viewFactory;
    /**
     * Maps a row shape to its local type id; ids are handed out in order of first appearance and
     * are never removed.
     */
    private HashMap<LineIdentifier, Integer> itemTypes;
    private Timer updateTimer;
    private boolean needUpdate = false;
    /**
     * Returned by getItem for any out-of-range position so callers get a row instead of null;
     * isValidItem rejects it.
     */
    private BlockLine errorFakeBlockLine;
    /**
     * Next id to hand out, equal to the number of distinct shapes seen so far.
     */
    private int lastLocalType = 0;
    /**
     * Zero until getViewTypeCount first runs, then fixed.
     */
    private int attachedViewTypeCount = 0;
    private ListView listView;
    private boolean updateNow = false;
    /**
     * Scratch key reused for lookups, so a new key object is allocated only when a new shape is
     * stored.
     */
    private LineIdentifier lineIdentifier = new LineIdentifier();

    public VerticalViewAdapter(MainActivity context, int resource, List<BlockLine> objects,
            VerticalViewFactory viewFactory, BlockLine errorFakeBlockLine, ListView listView) {
        super(context, resource, objects);
        this.handlerWrapper = context.getHandlerWrapper();
        this.viewFactory = viewFactory;
        this.itemTypes = new HashMap<LineIdentifier, Integer>();
        this.errorFakeBlockLine = errorFakeBlockLine;
        this.listView = listView;
        // Assigns type ids before the list first asks getViewTypeCount, so the fixed count covers
        // the initial rows.
        updateViewTypesCount();
    }

    @Override
    public void notifyDataSetChanged() {
        // With updateNow set the list rebinds at once; otherwise the call is only recorded, and
        // the timer performs it within about a second, so many calls in one window become a single
        // refresh.
        if (updateNow) {
            // This sets VISIBLE afterwards on every ad view it finds, whatever its visibility was
            // before.
            hideAdMarvelViewsRecursive(listView, View.INVISIBLE);
            super.notifyDataSetChanged();
            hideAdMarvelViewsRecursive(listView, View.VISIBLE);
        } else {
            needUpdate = true;
            // The timer starts on the first deferred notify and keeps running until pause.
            if (updateTimer == null) {
                startUpdateTimer();
            }
        }
    }

    public void setNeedUpdateNow(boolean needUpdateNow) {
        this.updateNow = needUpdateNow;
    }

    public boolean getNeedUpdateNow() {
        return updateNow;
    }

    private void startUpdateTimer() {
        //schedule update timer
        cancelUpdateTimer();
        updateTimer = new Timer();
        // Fires after 1000 ms and then every 1000 ms on the Timer's own thread, which is why the
        // refresh is posted to the handler instead of touching views here.
        updateTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (needUpdate) {
                    // Cleared before posting, so a notify that arrives while the post is pending
                    // triggers another refresh at the next tick.
                    needUpdate = false;
                    handlerWrapper.post(new Runnable() {
                        @Override public void run() {
                            hideAdMarvelViewsRecursive(listView, View.INVISIBLE);
                            // Calls ArrayAdapter's version directly so the refresh does not go
                            // back through this class's deferral.
                            VerticalViewAdapter.super.notifyDataSetChanged();
                            hideAdMarvelViewsRecursive(listView, View.VISIBLE);
                        }
                    });
                }
            }
        }, 1000, 1000);
    }

    /**
     * Sets the visibility of every AdMarvelView found inside the given group.
     */
    private void hideAdMarvelViewsRecursive(ViewGroup viewGroup, int visibility) {
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            View child = viewGroup.getChildAt(i);
            // Stops at an ad view, so the visibility of its own children is left unchanged.
            if (child instanceof AdMarvelView) {
                child.setVisibility(visibility);
            } else if (child instanceof ViewGroup) {
                hideAdMarvelViewsRecursive((ViewGroup) child, visibility);
            }
        }
    }

    private void cancelUpdateTimer() {
        if (updateTimer != null) {
            updateTimer.cancel();
            updateTimer = null;
        }
    }

    public void resume() {
        // Restarts the timer and requests a refresh, which the timer delivers unless updateNow is
        // set.
        startUpdateTimer();
        notifyDataSetChanged();
    }

    public void pause() {
        cancelUpdateTimer();
    }

    /**
     * Example: rows with shapes A, B, A get ids 0, 1, 0, and lastLocalType becomes 2. The element
     * count is narrowed to a byte for the key.
     */
    public synchronized void updateViewTypesCount() {
        for (int i = 0; i < getCount(); i++) {
            BlockLine block = getItem(i);
            lineIdentifier.contentType = block.getViewContentType();
            lineIdentifier.itemsCount = (byte) block.getElementsInView();
            lineIdentifier.textVisibility = block.getTextVisibility();

            Integer localType = itemTypes.get(lineIdentifier);
            if (localType == null) {
                localType = lastLocalType;
                // A copy is stored because lineIdentifier is overwritten on the next pass; storing
                // the scratch object itself would change the key inside the map.
                itemTypes.put(new LineIdentifier(lineIdentifier), localType);
                lastLocalType++;
            }

            block.setLocalViewId(localType);
        }
    }

    @Override public int getViewTypeCount() {
        // The list reads this once when attached, so the first answer is kept and is at least 1.
        if (attachedViewTypeCount == 0) {
            attachedViewTypeCount = Math.max(1, itemTypes != null ? itemTypes.size() : 0);
        }
        return attachedViewTypeCount;
    }

    @Override public BlockLine getItem(int position) {
        return position < getCount() && position >= 0 ? super.getItem(position) : errorFakeBlockLine;
    }

    @Override public int getItemViewType(int position) {
        BlockLine block = getItem(position);
        int localId = block.getLocalViewId();
        // Ids assigned after the count was fixed fall outside it. Example: fixed count 3, row id 4
        // gives IGNORE_ITEM_VIEW_TYPE, so the list does not recycle that row's view.
        return localId < getViewTypeCount() ? localId : IGNORE_ITEM_VIEW_TYPE;
    }

    @Override public View getView(int position, View convertView, ViewGroup parent) {
        // An out-of-range position is only logged; getItem then returns the fallback row, which is
        // bound as usual.
        if (position >= getCount()) {
            LogFactory.get().e(VerticalViewAdapter.class,
                    "GetView Index is out of bound! Get view pos=" + position + ", count=" +
                            getCount());
        }
        boolean needCreate = false;
        BlockLine blockLine = getItem(position);
        // A new view is built when there is no recycled view, when it carries no id tag, or when
        // its tag differs from the row's id; otherwise the recycled view is cleared and rebound.
        if (convertView == null) {
            LogFactory.get().i(VerticalViewAdapter.class, "no view, need create");
            needCreate = true;
        } else {
            Object localIdObject = convertView.getTag(TAG_LOCAL_ID);
            if (localIdObject != null && localIdObject instanceof Integer) {
                int localId = (Integer) localIdObject;
                if (blockLine.getLocalViewId() != localId) {
                    needCreate = true;
                    LogFactory.get().i(VerticalViewAdapter.class,
                            "Have view and id, but not equals: view=" + localId + ", line=" +
                                    blockLine.getLocalViewId());
                } else {
                    LogFactory.get().i(VerticalViewAdapter.class,
                            "View and line are equals: view=" + localId + ", line=" +
                                    blockLine.getLocalViewId());
                }
            } else {
                LogFactory.get().i(VerticalViewAdapter.class, "Have view, but no local id, need create");
                needCreate = true;
            }
        }

        View result;
        VerticalItemView view;
        if (needCreate) {
            // The block builds the view through the factory; if it returns null, convertView is
            // returned unchanged.
            view = blockLine.getBlock().getView(viewFactory, blockLine);
            disableDrawingCaches(view);
            LogFactory.get().i(VerticalViewAdapter.class, "Create view = " + VerticalItemView.logViewTypes(view));
        } else {
            view = (VerticalItemView) convertView;
            LogFactory.get().i(VerticalViewAdapter.class, "Set view = " + VerticalItemView.logViewTypes(view));
            view.clearBlockData();
        }
        if (view != null) {
            blockLine.getBlock().setupView(blockLine, view);
            // The tag lets the next getView decide whether this view can be reused.
            view.setTag(TAG_LOCAL_ID, blockLine.getLocalViewId());
            result = view;
        } else {
            result = convertView;
        }

        return result;
    }

    /**
     * Disables the drawing cache of the view and all of its children.
     */
    public static void disableDrawingCaches(View view) {
        view.setDrawingCacheEnabled(false);
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                disableDrawingCaches(viewGroup.getChildAt(i));
            }
        }
    }

    public boolean isValidItem(BlockLine item) {
        return item != null && item != errorFakeBlockLine;
    }

    /**
     * Value key for a row shape; equals and hashCode use all three fields, so rows alike in all
     * three share one view type.
     */
    public static class LineIdentifier {
        public short contentType;
        public byte textVisibility;
        public byte itemsCount;

        public LineIdentifier() {}

        public LineIdentifier(short contentType, byte textVisibility, byte itemsCount) {
            this.contentType = contentType;
            this.textVisibility = textVisibility;
            this.itemsCount = itemsCount;
        }

        public LineIdentifier(LineIdentifier src) {
            this.contentType = src.contentType;
            this.textVisibility = src.textVisibility;
            this.itemsCount = src.itemsCount;
        }

        @Override public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            LineIdentifier that = (LineIdentifier) o;

            if (contentType != that.contentType) return false;
            if (textVisibility != that.textVisibility) return false;
            if (itemsCount != that.itemsCount) return false;

            return true;
        }

        @Override public int hashCode() {
            // Combines the three fields with the usual multiplier of 31, in the same order equals
            // compares them.
            int result = (int) contentType;
            result = 31 * result + (int) textVisibility;
            result = 31 * result + (int) itemsCount;
            return result;
        }
    }
}
