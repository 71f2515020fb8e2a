/*
 * Builds a list-view menu from the navigation control's menu items. It keeps only items that have
 * no base menu position, are not ads, and either have an app reference name that resolves to a
 * known item type or have a "web" view type. setupView binds the views, filters the items and
 * installs the adapter. A row click hands the chosen item to the MenuController's sendClick. Each
 * row's inner layout also gets the controller's own menu-item click listener. Row images come from
 * the shared images downloader's name-keyed cache, with a default placeholder shown while a
 * download is queued.
 */
package com.mirabex.tunekast3.ui.controls;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.activities.utils.MenuBroadcastReceiver;
import com.mirabex.tunekast3.models.MenuItem;
import com.mirabex.tunekast3.ui.MenuController;
import com.mirabex.tunekast3.ui.UiControl;
import com.mirabex.tunekast3.ui.UiController;
import com.mirabex.tunekast3.ui.utils.MenuDownloadImageHelper;
import com.mirabex.tunekast3.ui.utils.MenuImagesDownloader;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;
import com.axhive.logging.LogFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MenuItemsControl extends UiControl
{
    /**
     * Filtered subset of the navigation items and the adapter's backing list; rebuilt from scratch
     * on every setupView call.
     */
    private ArrayList<MenuItem> items;
    private ViewGroup layout;
    private ListView list;
    private MenuItemsAdapter adapter;

    public MenuItemsControl(UiController player, int ui_subiteM_id)
    {
        super(player, ui_subiteM_id);
    }

    @Override
    public void setupView(UiCalculations calculations, View uiRoot)
    {
        super.setupView(calculations, uiRoot);
        layout = (ViewGroup) uiRoot.findViewById(R.id.menu_elements);
        list = (ListView) uiRoot.findViewById(R.id.menu_items_list);

        // The listener reads adapter at click time; adapter is assigned further down this method,
        // before any row exists to be clicked. The player must be a MenuController or the cast
        // throws ClassCastException.
        list.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                MenuItem item = adapter.getItem(position);
                ((MenuController) player).sendClick(view.getContext(), item);
            }
        });

        MenuController menu = (MenuController)player;
        ArrayList<MenuItem> navigationItems = menu.getNavigationControl().getMenuItems();

        // Pre-sized to the full navigation count, an upper bound because filtering only ever drops
        // items.
        items = new ArrayList<MenuItem>(navigationItems.size());
        for (MenuItem item : navigationItems)
        {
            // Only top-level items (empty base menu position) that are not ads are considered; the
            // rest are skipped silently, while unknown-type items below are logged.
            if (android.text.TextUtils.isEmpty(item.getBaseMenuPosition()) && !item.isAd()) {
                // add item to menu only with known action or web view type

                Integer action = MenuBroadcastReceiver.extractItemType(null, item.getAppRefName(), false);
                // A non-null type from extractItemType means the app reference name is a known
                // action; this branch wins even when the view type is also "web".
                if (action != null) {
                    items.add(item);
                }
                else if (!android.text.TextUtils.isEmpty(item.getViewType()) && "web".equalsIgnoreCase(item.getViewType()))
                {
                    // The view-type check ignores case, so "WEB" or "Web" also qualify.
                    items.add(item);
                }
                else {
                    LogFactory.get().w("Fail to add menu item, unknown type and not web, item : " + item.toSimpleString());
                }
            }
        }

        // The adapter wraps the same items list built above, so later changes to items show in the
        // list after a data-set notification.
        adapter = new MenuItemsAdapter(uiRoot.getContext(), items, menu);
        list.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    @Override
    public String getName()
    {
        return "Menu Items";
    }

    @Override
    public HashMap<String, View> listUsedViews()
    {
        // Maps a label to each view this control owns; both entries are null until setupView has
        // run.
        HashMap<String, View> result = new HashMap<String, View>();
        result.put("layout", this.layout);
        result.put("list", this.list);
        return result;
    }


    /**
     * Adapter that inflates menu_item rows once, keeps a holder in the row's tag for reuse, and
     * fills each row's label and image on every bind.
     */
    private static class MenuItemsAdapter extends ArrayAdapter<MenuItem>
    {
        private LayoutInflater inflater;
        private MenuController menu;

        public MenuItemsAdapter(Context context, List<MenuItem> objects, MenuController menu)
        {
            super(context, R.layout.menu_item, objects);
            inflater = LayoutInflater.class.cast(context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
            this.menu = menu;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            MenuItem item = getItem(position);

            LocalView view;
            // New rows are inflated, sized and given listeners once; recycled rows skip all of
            // that and only take their holder back from the tag.
            if (convertView == null)
            {
                // Inflating with a null parent drops the root's XML layout params, so width fill
                // and height wrap are set explicitly just below.
                convertView = inflater.inflate(R.layout.menu_item, null);
                view = new LocalView();
                view.layout = (ViewGroup) convertView.findViewById(R.id.menu_item_layout);
                view.image = (ImageView) convertView.findViewById(R.id.menu_item_image);
                view.text = (TextView) convertView.findViewById(R.id.menu_item_label);

                convertView.setTag(view);

                convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));

                // Sizing runs only when a row is created, because recycled rows keep the sizes
                // already applied.
                UiCalculations calculations = menu.getUiCalculations();
                calculations.setup(R.id.ui_menu_item, view.layout);
                calculations.setup(R.id.ui_menu_item_image, view.image);

                // attach on click listener
                view.layout.setOnClickListener(menu.getOnMenuItemClickListener());
                // save view in tag of item
                view.layout.setTag(view);
            }
            else
            {
                // The tag is always set at creation, so the cast holds for every row this adapter
                // produced.
                view = (LocalView) convertView.getTag();
            }

            setParameters(view, item);

            return convertView;
        }

        /**
         * Each bind draws a fresh counter from the downloader and stores it with the item in the
         * holder; the same id goes with any download request queued for this bind.
         */
        private void setParameters(LocalView view, MenuItem item)
        {
            MenuImagesDownloader downloader = this.menu.getImagesDownloader();
            
            int requestId = downloader.getNextCounter();
            
            view.item = item;
            view.version = requestId;
            view.text.setText(item.getName());

            // set correct drawable - from cache or download image

            Drawable drawable = downloader.getByName(item.getName());
            // A cache miss means no row with this name has been bound yet.
            if (drawable == null)
            {
                // if we will not find drawable, then add it as list for download

                // first put the default drawable in the map, so other items with the same name do not request this image again
                downloader.putDrawable(item.getName(), downloader.getDefaultDrawable());
                // The holder, item and id are queued so the downloaded image can be matched to
                // this bind.
                downloader.addRequest(view, item, requestId);

                // The placeholder stays until the queued download delivers an image.
                view.image.setImageDrawable(downloader.getDefaultDrawable());
            }
            else
            {
                // The cached drawable may itself be the default placeholder, when another row with
                // the same name already queued the download.
                view.image.setImageDrawable(drawable);
            }
        }

        /**
         * Holder stored in the tag of both the row and its inner layout; it fills the image, item
         * and version fields inherited from the download helper.
         */
        private static class LocalView extends MenuDownloadImageHelper
        {
            public ViewGroup layout;
            public TextView text;
        }
    }
}
