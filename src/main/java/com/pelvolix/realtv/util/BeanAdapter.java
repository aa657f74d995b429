package com.pelvolix.realtv.util;

import android.content.Context;
import android.widget.Filter;
import android.widget.Filterable;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class BeanAdapter extends BeanAdapterList implements Filterable {

    private final List<Bean> all;
    private boolean byID = false;

    /**
     * The same rows as the channel list. The filter narrows what is shown; getItem returns the
     * Bean given, so a shown row can be found again in the list given.
     */
    public BeanAdapter(Context context, List<Bean> beans) {
        super(context, beans);
        this.all = beans;
    }

    /**
     * When true, the filter text is matched against a row's number (its position in the list
     * given) instead of its name.
     */
    public void SearchByID(boolean byID) {
        this.byID = byID;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                String text = constraint == null ? "" : constraint.toString().toLowerCase(Locale.ROOT);
                List<Bean> kept = new ArrayList<>();
                for (int i = 0; i < all.size(); i++) {
                    String field = byID ? String.valueOf(i) : all.get(i).getName().toLowerCase(Locale.ROOT);
                    if (field.contains(text)) {
                        kept.add(all.get(i));
                    }
                }
                FilterResults results = new FilterResults();
                results.values = kept;
                results.count = kept.size();
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                shown = (List<Bean>) results.values;
                notifyDataSetChanged();
            }
        };
    }
}
