/*
 * Provides the base state shared by vertical list blocks. It holds the rows built for the block,
 * the page item, the owning controller and the polling controller with its model and UI adapters.
 * An integer state decides what the UI shows and whether pause and resume touch polling. getModel
 * exposes the polling controller's current model to cells, and clear() releases all references and
 * stops polling.
 */
package com.mirabex.tunekast3.verticalui;

import com.mirabex.tunekast3.models.PageMasterItem;
import com.mirabex.tunekast3.polling.ModelAdapter;
import com.mirabex.tunekast3.polling.PollingController;
import com.mirabex.tunekast3.polling.UIAdapter;

import java.util.ArrayList;

public class VereticalUiBlockData {

    public static final int STATE_NOT_INITIALIZED = 0;
    public static final int STATE_LOAD_DATA = 1;
    public static final int STATE_READY = 2;
    public static final int STATE_CLEARED = 3;
    protected PollingController pollingController;

    protected ModelAdapter modelAdapter;
    protected UIAdapter uiAdapter;
    /**
     * Takes one of the STATE_ constants; subclasses and their polling callbacks advance it.
     */
    protected int state = STATE_NOT_INITIALIZED;
    protected BlockItemController controller;
    protected PageMasterItem pageItem;

    protected ArrayList<VerticalUiLine> lines;
    public VereticalUiBlockData(BlockItemController controller, PageMasterItem pageItem) {
        this.controller = controller;
        this.pageItem = pageItem;
        lines = new ArrayList<VerticalUiLine>();
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public ArrayList<VerticalUiLine> getLines() {
        return lines;
    }

    public Object getModel() {
        // Returns null when no polling controller was set, for example in a block type that does
        // not poll.
        return pollingController != null ? pollingController.getModel() : null;
    }

    public ModelAdapter getModelAdapter() {
        return modelAdapter;
    }

    public PageMasterItem getPageItem() {
        return pageItem;
    }

    private int id;

    public void setId(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    /**
     * Polling restarts for blocks that are loading or ready.
     */
    public void resume() {
        if (state == STATE_READY || state == STATE_LOAD_DATA) {
            pollingController.start(modelAdapter, uiAdapter, true, controller.getFactory().getMainActivity().getBroadcastGroupAdapter());
        }
    }

    /**
     * Stops polling only for blocks that were loading or ready; a block that never started is left
     * alone.
     */
    public void pause() {
        if (state == STATE_READY || state == STATE_LOAD_DATA) {
            pollingController.finish();
        }
    }

    /**
     * Drops the page item, rows, controller and adapters, then stops polling. Callbacks that check
     * for a null controller, such as the UI refresh in TextRssBlockData, become no-ops afterwards.
     */
    public void clear() {
        pageItem = null;
        this.state = STATE_NOT_INITIALIZED;
        lines.clear();
        controller = null;
        modelAdapter = null;
        uiAdapter = null;
        pollingController.finish();
        id = 0;
    }
}
