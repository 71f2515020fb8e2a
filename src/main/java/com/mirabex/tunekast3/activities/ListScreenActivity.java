package com.mirabex.tunekast3.activities;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.utils.DataCallback;
import com.axhive.logging.LogFactory;
import com.axhive.utils.CustomToast;
import com.axhive.utils.RunnableWithParams;

import java.net.SocketTimeoutException;
import java.util.ArrayList;

/**
 * The list screens opened from the menu (playlist, podcasts, schedule, traffic, RSS, downloads,
 * YouTube channel): a header with the title and back, a status line, and a list of two-line rows.
 * Each screen loads its model, hands its rows to showItems and says what a tap does.
 */
public abstract class ListScreenActivity<T> extends BaseActivity {

    protected ListView listView;
    protected TextView statusTextView;
    protected ArrayAdapter<T> listAdapter;

    @Override
    protected void onLoad() {

    }

    @Override
    protected void onRestore() {

    }

    @Override
    protected void onSave() {

    }

    /** First line of a row. */
    protected abstract String getItemTitle(T item);

    /** Second line of a row. */
    protected abstract String getItemDescription(T item);

    protected abstract void onItemClick(T item);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screens_list_activity);

        setupBackButton();
        statusTextView = (TextView) findViewById(R.id.screens_status_text);
        listView = (ListView) findViewById(R.id.screens_list);

        listAdapter = new ArrayAdapter<T>(this, R.layout.screens_list_item, new ArrayList<T>()) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = convertView;
                if (view == null) {
                    view = getLayoutInflater().inflate(R.layout.screens_list_item, parent, false);
                }
                T item = getItem(position);
                ((TextView) view.findViewById(R.id.screens_item_title)).setText(getItemTitle(item));
                ((TextView) view.findViewById(R.id.screens_item_desc)).setText(getItemDescription(item));
                onRowShown(position);
                return view;
            }
        };
        listView.setAdapter(listAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ListScreenActivity.this.onItemClick(listAdapter.getItem(position));
            }
        });
    }

    /**
     * Called as each row is drawn; a paged list loads its next page when its last row shows.
     */
    protected void onRowShown(int position) {
    }

    /**
     * Replaces (clear) or extends the rows. An empty list says so in the status line.
     */
    protected void showItems(Iterable<T> items, boolean clear) {
        if (clear) {
            listAdapter.clear();
        }
        if (items != null) {
            for (T item : items) {
                listAdapter.add(item);
            }
        }
        listAdapter.notifyDataSetChanged();
        if (listAdapter.getCount() == 0) {
            statusTextView.setText(R.string.screens_no_items);
            statusTextView.setVisibility(View.VISIBLE);
        } else {
            statusTextView.setVisibility(View.GONE);
        }
    }

    /**
     * A callback that runs onReady on the UI thread and shows the connection error otherwise.
     */
    protected <M> DataCallback<M> createCallback(final RunnableWithParams<M> onReady) {
        return new DataCallback<M>() {
            @Override
            public void onReady(M data) {
                if (isClosed()) {
                    return;
                }
                // A parser gives null for an answer it cannot read.
                if (data == null) {
                    showError();
                    return;
                }
                onReady.setParam(data);
                onReady.run();
            }

            @Override
            public void onError(Exception e) {
                LogFactory.get().e(ListScreenActivity.this.getClass(), "fail to load data", e);
                showError();
            }

            @Override
            public void onTimeout(SocketTimeoutException e) {
                LogFactory.get().e(ListScreenActivity.this.getClass(), "timeout on load data", e);
                showError();
            }
        };
    }

    private void showError() {
        if (isClosed()) {
            return;
        }
        statusTextView.setText(R.string.connection_error);
        statusTextView.setVisibility(View.VISIBLE);
        CustomToast.showToast(this, R.string.connection_error);
    }
}
