package com.mirabex.tunekast3.ui.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.models.MenuItem;
import com.mirabex.tunekast3.ui.MenuController;
import com.axhive.cache.atlas.ImageLoader;
import com.axhive.logging.LogFactory;

import java.util.HashMap;

/**
 * Menu icons by item name. A missing icon is downloaded from the item's enabled_url through the
 * menu's image loader; when it arrives it is kept and shown on the row that asked for it, if that
 * row still shows the same item in the same bind.
 */
public class MenuImagesDownloader {

	private Context context;
	private MenuController menuController;
	private HashMap<String, Drawable> drawables = new HashMap<String, Drawable>();
	private Drawable defaultDrawable;
	private int counter = 0;

	public MenuImagesDownloader(Context context, MenuController menuController) {
		this.context = context;
		this.menuController = menuController;
	}

	public synchronized int getNextCounter() {
		return ++counter;
	}

	public Drawable getByName(String itemName) {
		return drawables.get(itemName);
	}

	public void putDrawable(String name, Drawable drawable) {
		drawables.put(name, drawable);
	}

	public Drawable getDefaultDrawable() {
		if (defaultDrawable == null) {
			defaultDrawable = context.getResources().getDrawable(R.drawable.menu_item_default_image);
		}
		return defaultDrawable;
	}

	/**
	 * An item without an icon URL keeps the default image. The result comes back on the menu's
	 * handler.
	 */
	public void addRequest(final MenuDownloadImageHelper row, final MenuItem item, final int requestId) {
		if (TextUtils.isEmpty(item.getEnableUrl())) {
			return;
		}
		menuController.getImageLoader().asyncLoadImage(item.getEnableUrl(), "menu_" + item.getName(), item.getEnableMd5(), true,
				new ImageLoader.LoadedCallback() {
					@Override
					public void loaded(ImageLoader.ImageLoaderResult result) {
						if (result == null) {
							LogFactory.get().i(MenuImagesDownloader.class, "Fail to load menu image " + item.getName());
							return;
						}
						Bitmap bitmap = menuController.getImageDecoder().decode(result.getRawImage(), false, false, Bitmap.Config.ARGB_8888);
						if (bitmap != null) {
							Drawable drawable = new BitmapDrawable(context.getResources(), bitmap);
							drawables.put(item.getName(), drawable);
							if (row.version == requestId && row.item == item) {
								row.image.setImageDrawable(drawable);
							}
						}
					}
				}, menuController.getHandler());
	}
}
