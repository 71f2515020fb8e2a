/*
 * Builds and drives rows of ad cells in the vertical list. A PageMasterItem becomes one line per
 * layout-style entry, and each entry's value is that row's cell count. Each line's tag holds an
 * int array with one ad state per cell. updateUi moves the states forward: cells not yet requested
 * (or marked for refresh) are sent an ad request and set to loading. The onAdLoaded callback then
 * records success or failure and notifies the adapter, which leads to another updateUi. Rows grow
 * to fit the tallest loaded ad. heightFound is a single flag shared by every line of this
 * controller.
 */
package com.mirabex.tunekast3.verticalui;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.models.AdCellItem;
import com.mirabex.tunekast3.models.AdCellMaster;
import com.mirabex.tunekast3.models.PageMasterItem;
import com.mirabex.tunekast3.utils.ads.AdLoggerHelper;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;
import com.axhive.utils.RunnableWithParams;

import java.util.ArrayList;

public class AdBlockController extends BlockItemController {

	private AdLoggerHelper logger;

	private ArrayList<VerticalViewAdCell> allAdView = new ArrayList<VerticalViewAdCell>();

	@Override
	public void initialize(BlockFactory factory, int verticalUiId) {
		super.initialize(factory, verticalUiId);
		logger = new AdLoggerHelper(AdBlockController.class);
	}

	@Override
	protected VereticalUiBlockData newBlockDataData(PageMasterItem item) {
		AdBlockData result = new AdBlockData(this, item);
		registerBlock(result);
		return result;
	}

	@Override
	public void preloadData(VereticalUiBlockData data) {
		AdBlockData adData = (AdBlockData) data;
		// Preloading only starts polling on the block data; no ads are requested here.
		adData.startPolling();
	}

	@Override
	public VereticalUiBlockData createBlockData(PageMasterItem item) {

		VereticalUiBlockData data = newBlockDataData(item);
		data.pageItem = item;

		VerticalUiLine line;
		int dataIndex = 0;
		// dataIndex is a running sum of cell counts. Styles [2,3] make lines that start at items 0
		// and 2, so the second row shows items 2, 3 and 4.
		for (int i = 0; i < item.getParsedLayoutStyle().length; i++) {
			line = new VerticalUiLine();
			line.setController(this);
			line.setData(data);
			line.setViewHolder(null);

			int length = item.getParsedLayoutStyle()[i];

			line.setLineStyle(item.getParsedLayoutStyle()[i]);
			line.setDataIndex(dataIndex);
			line.setType(BlockFactory.getLocalId(true,
					item.getParsedLayoutStyle()[i],
					factory.getContentBlockTypeByName(item.getLayoutContent()),
					getLineType(item)));

			dataIndex += line.getLineStyle();

			// Cells start square: a screen width of 1080 and style 3 give 360.
			int h = factory.getUiCalculations().getScreenWidth()
					/ line.getLineStyle();
			line.setLineHeight(h);

			// One state per cell position, all starting at AD_NOT_REQUESTED; updateUi and
			// onAdLoaded read and write this array through line.tag.
			int[] adStates = new int[length];

			for (int k = 0; k < adStates.length; k++) {
				adStates[k] = AdBlockData.AD_NOT_REQUESTED;
			}

			line.tag = adStates;

			int height = this.factory.getUiCalculations().getScreenWidth()
					/ length;
			line.setLineHeight(height);

			data.getLines().add(line);
		}

		// Only the first line of the block is marked as its start.
		if (data.getLines().size() > 0) {
			((VerticalUiLine) data.getLines().get(0)).setBlockStart(true);
		}

		return data;

	}

	@Override
	public VerticalUiViewHolder createHolder(
			MainScreenRecyclerAdapter verticalRecyclerAdapter,
			ViewGroup parent, int layoutWidth, int lineType, int style,
			boolean adSync) {

		VerticalItemView result = null;

		// Only ad-cell lines get a view; any other line type yields a holder whose view is null.
		if (lineType == BlockFactory.LineTypes.TYPE_AD_CELL) {

			UiCalculations cal = factory.getUiCalculations();

			int w = cal.getScreenWidth() / style;
			int h = w;

			Pair<Integer, Integer> size = new Pair<Integer, Integer>(w, h);

			// MAIN CONTAINER
			result = new VerticalItemView(getFactory()
					.getContext());
			result.setTag(R.id.block_view_size_id_tag, size);
			result.setBackgroundColor(Color.WHITE);

			RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) this.factory
					.getLayoutManager().generateDefaultLayoutParams();
			params.width = RecyclerView.LayoutParams.MATCH_PARENT;
			params.height = h;

			result.setLayoutParams(params);
			result.initialize();

			LinearLayout linearLayout = new LinearLayout(getFactory()
					.getContext());
			linearLayout.setOrientation(LinearLayout.HORIZONTAL);
			result.addView(linearLayout);

			LinearLayout.LayoutParams adLayoutParams;

			// Weight 1 with MATCH_PARENT splits the row equally among the style cells. The
			// position tag lets onAdLoaded find the cell's slot in the state array.
			for (int i = 0; i < style; i++) {

				VerticalViewAdCell cell = (VerticalViewAdCell) this.factory
						.getInflater().inflate(
								R.layout.vertical_view_ad_cell, null);
				cell.setTag(R.id.block_view_cell_position_id_tag, i);

				adLayoutParams = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.MATCH_PARENT);
				adLayoutParams.weight = 1;
				cell.setLayoutParams(adLayoutParams);
				linearLayout.addView(cell);
				cell.initialize();

				allAdView.add(cell);
			}

		}

		VerticalUiViewHolder holder = new VerticalUiViewHolder(result);
		holder.setController(this);
		holder.setAdapter(verticalRecyclerAdapter);
		holder.setBlockView(result);

		return holder;
	}

	@Override
	public void updateUi(VerticalUiLine line) {
		VerticalItemView view = (VerticalItemView) line.getViewHolder()
				.getBlockView();

		int type = BlockFactory.getLineTypeFromLocalId(line.getType());

		// Data state 0 skips the update, state 1 shows loading placeholders, and state 2 binds ads
		// from the AdCellMaster model.
		if (line.getData() != null
				&& line.getData().getState() != 0) {
			if (line.getData().getState() == 1) {
				// display loading image

				if (type == BlockFactory.LineTypes.TYPE_AD_CELL && view != null) {
					LinearLayout linearLayout = (LinearLayout) view
							.getChildAt(0);

					for (int i = 0; i < linearLayout.getChildCount(); i++) {
						VerticalViewAdCell cell = (VerticalViewAdCell) linearLayout
								.getChildAt(i);

						cell.getAdMarvelView().setVisibility(View.VISIBLE);

						Boolean isView = (Boolean) cell.getAdMarvelView()
								.getTag(R.id.ad_marvel_view_has_ad_to_show);
						if (isView != null && isView) {
							cell.getAdLoadingImage().setVisibility(View.GONE);
						} else {
							cell.getAdLoadingImage().setVisibility(
									View.VISIBLE);
							factory.verticalUi().refreshImageBackground(
									cell.getAdLoadingImage());
						}
					}
				}

			} else if (line.getData().getState() == 2) {

				if (type == BlockFactory.LineTypes.TYPE_AD_CELL) {

					AdCellMaster cellsMaster = (AdCellMaster) line.getData()
							.getModel();

					if (cellsMaster != null) {

						int maxY = -1;

						int[] adStatusTag = (int[]) line.tag;

						LinearLayout linearLayout = (LinearLayout) view
								.getChildAt(0);

						// Cell i of this row shows model item dataIndex + i.
						int index = line.getDataIndex();

						if (adStatusTag != null && adStatusTag.length > 0) {

							for (int i = 0; i < line.getLineStyle(); i++) {

								VerticalViewAdCell cell = (VerticalViewAdCell) linearLayout
										.getChildAt(i);

								// This must happen before setupAndRequestAd, because onAdLoaded
								// reads the state array through cell.getData().
								cell.setData(line);

								AdCellItem dataItem = cellsMaster.getItem(index
										+ i);

								// NOT_REQUESTED and REFRESH both request an ad and switch to
								// LOADING, so later passes don't request again. A failed cell
								// stays in AD_LOAD_FAIL and only shows the placeholder.
								switch (adStatusTag[i]) {
								case AdBlockData.AD_LOAD_SUCCESS:
									displayAd(cell);

									// maxY tracks the tallest successfully loaded cell in the row
									// and stays -1 if none has loaded.
									int h = cell.getViewHeight();
									if (h > maxY) {
										maxY = h;
									}

									break;
								case AdBlockData.AD_LOADING:
									displayLoadingRequestAd(cell);
									break;
								case AdBlockData.AD_LOAD_FAIL:
									displayLoadingRequestAd(cell);
									break;
								case AdBlockData.AD_NOT_REQUESTED:

									setupAndRequestAd(cell, dataItem,
											"setup-view-state:not requested");
									adStatusTag[i] = AdBlockData.AD_LOADING;
									displayLoadingRequestAd(cell);

									break;
								case AdBlockData.AD_REFRESH:

									setupAndRequestAd(cell, dataItem,
											"setup-view-state:refrash");
									adStatusTag[i] = AdBlockData.AD_LOADING;

									break;
								default:
									displayLoadingRequestAd(cell);
									break;
								}

								cell.setViewJsutCreated(false);
							}
						}

						// newH is the tallest ad plus padding. With line height 360 and padding
						// 16, a 250 ad gives 266, which is below 360, so 360 is kept and
						// heightFound is set. A 400 ad gives 416, which is stored as 436. Once
						// heightFound is set, newH is applied directly.
						if (maxY > 0) {
							int padding = factory.getUiCalculations()
									.dimenInPixels(
											R.dimen.vertical_ui_cell_padding_width);
							int newH = maxY + padding;

							if (heightFound) {
								view.getLayoutParams().height = newH;
								line.setLineHeight(newH);
							} else {
								int lineHeight = line.getLineHeight();

								if (newH < lineHeight) {
									heightFound = true;
									view.getLayoutParams().height = lineHeight;
									line.setLineHeight(lineHeight);
									this.factory.notifyAdapterDataChanged();
								} else {
									newH = newH + 20;

									view.getLayoutParams().height = newH;
									line.setLineHeight(newH);
									this.factory.notifyAdapterDataChanged();
								}

							}
						}

						if (noVisibleAdCells) {
							noVisibleAdCells = false;
							factory.notifyAdapterDataChanged();
						}

					}
				}
			}
		}
	}

	private void displayAd(VerticalViewAdCell cell) {
		cell.getAdMarvelView().setVisibility(View.VISIBLE);
		cell.getAdLoadingImage().setVisibility(View.GONE);
	}

	private void hideAd(VerticalViewAdCell cell) {
		cell.getAdLoadingImage().setVisibility(View.GONE);
	}

	/**
	 * Unlike state 1, the placeholder here comes from the current master atlas cache rather than
	 * refreshImageBackground.
	 */
	private void displayLoadingRequestAd(VerticalViewAdCell cell) {
		cell.getAdMarvelView().setVisibility(View.VISIBLE);
		Boolean isViewForad = (Boolean) cell.getAdMarvelView().getTag(
				R.id.ad_marvel_view_has_ad_to_show);
		if (isViewForad != null && isViewForad) {
			cell.getAdLoadingImage().setVisibility(View.GONE);
		} else {
			cell.getAdLoadingImage().setVisibility(View.VISIBLE);
			factory.verticalUi().setImageNoCover(
					factory.verticalUi().getCurrentMasterAtlasCache(),
					cell.getAdLoadingImage());
		}
	}

	/**
	 * Wires the cell to its item, ad factory, sync controller and load callback, then requests the
	 * ad. Clearing heightFound makes the next pass recompute the row height.
	 */
	private void setupAndRequestAd(VerticalViewAdCell cell,
			AdCellItem dataItem, String log) {
		cell.setAdCellItem(dataItem);
		cell.getAdMarvelView().notifyAddedToListView();
		cell.setAdMarvelFactory(factory.getMainActivity().getAdMarvelFactory());
		cell.setAdSyncController(factory.getAdSyncController());
		cell.setOnAdLoaded(new RunnableWithParams<VerticalViewAdCell>() {

			@Override
			public void run() {

				VerticalViewAdCell cell = getParam();

				Boolean isAdSync = (Boolean) cell
						.getTag(R.id.block_view_cell_ad_sync_tag);
				if (isAdSync != null) {
					cell.setTag(R.id.block_view_cell_ad_sync_tag, null);
				}

				Integer pos = (Integer) cell
						.getTag(R.id.block_view_cell_position_id_tag);

				int[] adStatus = (int[])cell.getData().tag;

				// A missing position tag or state array leaves the states unchanged, but the
				// adapter is still notified.
				if (pos != null && adStatus != null) {
					if (cell.isAdLoaded()) {
						adStatus[pos] = AdBlockData.AD_LOAD_SUCCESS;
						
						displayAd(cell);
					} else {
						adStatus[pos] = AdBlockData.AD_LOAD_FAIL;
					}
				}

				heightFound = false;
				// Triggers another updateUi so the new state and row height are applied.
				factory.notifyAdapterDataChanged();
			}
		});

		heightFound = false;
		cell.requestAd(factory.getMainActivity(), false, log);
	}

	private boolean noVisibleAdCells = false;
	private boolean heightFound = false;

	public AdLoggerHelper getLogger() {
		return logger;
	}

	@Override
	protected int getLineType(PageMasterItem item) {
		return BlockFactory.LineTypes.TYPE_AD_CELL;
	}
}
