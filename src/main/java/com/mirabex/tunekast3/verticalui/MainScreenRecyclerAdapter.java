/*
 * RecyclerView adapter over one shared list of VerticalUiLine objects from all blocks. Each line's
 * type is a packed id: onCreateViewHolder decodes it and has the matching block controller build
 * the holder. onBindViewHolder stores the holder and position on the line before calling that
 * controller's updateUi. Line ids are assigned lazily from a counter.
 */
package com.mirabex.tunekast3.verticalui;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import roboguice.RoboGuice;

public class MainScreenRecyclerAdapter extends RecyclerView.Adapter<VerticalUiViewHolder> {
  private BlockFactory factory;
  private LayoutInflater layoutInflater;
  /**
   * Held by reference, so changes the caller makes to this list are what the adapter shows after a
   * notify call.
   */
  private ArrayList<VerticalUiLine> allLines;
  /**
   * Incremented before use, so the first generated id is 2 and 0 stays free to mean unassigned.
   */
  private AtomicInteger idGenerator = new AtomicInteger(1);
  private VerticalUiLine errorFakeBlockLine;
  private Context context;

  public MainScreenRecyclerAdapter(Context context, ArrayList<VerticalUiLine> allLines, BlockFactory factory) {
    this.layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    this.context = context;
    this.factory = factory;
    this.allLines = allLines;
    RoboGuice.injectMembers(context, this);
  }

  public ArrayList<VerticalUiLine> getAllLines() {
    return allLines;
  }

  @Override
  public int getItemViewType(int position) {
    // Positions outside the list report -1 instead of throwing.
    return position >= 0 && position < allLines.size() ? allLines.get(position).getType() : -1;
  }

  @Override
  public VerticalUiViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

    // The count decoded from the type is passed to createHolder as its lineStyle argument.
    int blockType = BlockFactory.getItemTypeFromLocalId(viewType);
    int count = BlockFactory.getItemsCountFromLocalId(viewType);
    boolean textEnabled = BlockFactory.getTextVisibilityFromLocalId(viewType);
    int lineType = BlockFactory.getLineTypeFromLocalId(viewType);

    BlockItemController controller = factory.getOrCreateBlockControllerForType(blockType);
    return controller.createHolder(this, parent, blockType, lineType, count, textEnabled);
  }

  @Override
  public void onBindViewHolder(VerticalUiViewHolder holder, int position) {
    VerticalUiLine line = allLines.get(position);
    // The holder and position are kept on the line because CurrentPlayingBlockData.notifyUpdate
    // uses them to refresh only its own rows.
    line.setViewHolder(holder);
    line.setPosition(position);
    holder.getController().updateUi(line);
  }

  @Override
  public int getItemCount() {
    return allLines.size();
  }

  @Override
  public long getItemId(int position) {
    VerticalUiLine line = allLines.get(position);
    int id = line.getId();
    // An id is assigned on first request and then kept, so a line's id stays the same on later
    // calls.
    if (id == 0) {
      id = idGenerator.incrementAndGet();
      line.setId(id);
    }
    return line.getId();
  }

  public void setErrorFakeBlockLine(VerticalUiLine errorFakeBlockLine) {
    this.errorFakeBlockLine = errorFakeBlockLine;
  }

  public boolean isValidItem(VerticalUiLine line) {
    // Null and the line set with setErrorFakeBlockLine both count as invalid.
    return line != null && line != errorFakeBlockLine;
  }

  public LayoutInflater getLayoutInflater() {
    return layoutInflater;
  }

  public Context getContext() {
    return context;
  }
}
