/*
 * Shows a list owned by another class, or a filtered copy of it while a filter is active. The
 * Filter builds the matches from a snapshot of the live list, and publishResults swaps them in and
 * refreshes the list. An empty constraint or clearFilter sets the copy back to null, so getCount,
 * getItem and getView read the live list again. Subclasses decide matching through matchesFilter,
 * pick a layout per position through getItemViewType, and bind the views that getView returns.
 */
package callenia.core;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter over a list that its owner keeps changing, with one view type per layout. While a filter
 * is set, only the items that matched it are shown.
 */
public class FilterableAdapter<T> extends BaseAdapter implements Filterable {

    private final Context context;
    private final LayoutInflater inflater;
    private final List<T> items;
    private final int[] layoutIds;
    /**
     * Null while no filter is set, so the live list is shown.
     */
    private List<T> filteredItems;

    /**
     * performFiltering runs on the Filter's worker thread, so it iterates over a copy of items
     * rather than the list its owner may be changing. The filtered list does not follow later
     * changes to items until the filter runs again.
     */
    private final Filter filter = new Filter() {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            final FilterResults results = new FilterResults();
            if (constraint == null || constraint.length() == 0) {
                // No values are set here, so publishResults stores null and the whole live list is
                // shown again.
                return results;
            }
            final List<T> matches = new ArrayList<T>();
            for (T item : new ArrayList<T>(items)) {
                if (matchesFilter(item, constraint)) {
                    matches.add(item);
                }
            }
            results.values = matches;
            results.count = matches.size();
            return results;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            filteredItems = (List<T>) results.values;
            notifyDataSetChanged();
        }
    };

    public FilterableAdapter(Context context, LayoutInflater inflater, List<T> items, int... layoutIds) {
        this.context = context;
        this.inflater = inflater;
        this.items = items;
        this.layoutIds = layoutIds;
    }

    private List<T> getShownItems() {
        return filteredItems != null ? filteredItems : items;
    }

    /**
     * By default every item matches, so any non-empty constraint still shows all items.
     */
    protected boolean matchesFilter(T item, CharSequence constraint) {
        return true;
    }

    public Context getContext() {
        return context;
    }

    @Override
    public int getCount() {
        return getShownItems().size();
    }

    @Override
    public T getItem(int position) {
        return getShownItems().get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions in the shown list, so they change when a filter is set or cleared.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return layoutIds.length;
    }

    /**
     * A given view is returned as it is; binding it is left to subclasses.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView != null) {
            return convertView;
        }
        return inflater.inflate(layoutIds[getItemViewType(position)], parent, false);
    }

    @Override
    public Filter getFilter() {
        return filter;
    }

    public void clearFilter() {
        filteredItems = null;
        notifyDataSetChanged();
    }
}
