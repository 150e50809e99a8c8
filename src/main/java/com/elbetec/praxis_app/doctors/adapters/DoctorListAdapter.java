/*
 * List adapter for doctor search results. It keeps the full list and a filtered list and shows
 * only the filtered one. A search string is split into words, and a doctor matches when every word
 * begins a word in that doctor's name keywords. `addAll` replaces the full list and reruns the
 * last search text, so an active search survives a reload. A slow search posts "busy" and then
 * "not_busy" events of type "doctors_list", and a saved scroll state is applied after the next
 * results are published.
 */
package com.elbetec.praxis_app.doctors.adapters;

import android.os.Build;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ListView;

import com.elbetec.praxis_app.core.events.AppMessageEvent;
import com.elbetec.praxis_app.core.lists.ui.CellWithMargin;
import com.elbetec.praxis_app.doctors.DoctorShortInfo;
import com.elbetec.praxis_app.doctors.views.DoctorCell;
import com.elbetec.praxis_app.utils.AppMessageService;

import de.elbetec.libs.common.ServiceLocator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class DoctorListAdapter extends ArrayAdapter<DoctorShortInfo>
{
    private static final String TAG = "doc:";

    /**
     * `list` is the full source that `addAll` replaces; `filteredList` is what `getCount`,
     * `getItem` and `getView` read.
     */
    private List<DoctorShortInfo> list;
    private List<DoctorShortInfo> filteredList;
    /**
     * Remembered by each filter run and reapplied by `addAll`.
     */
    private String filteredText = "";
    private ListView listView;
    private Filter filter;

    public DoctorListAdapter(ListView listView) {
        // Resource 0 is passed because `getView` builds DoctorCell itself. `getCount` and
        // `getItem` read `filteredList`, not the items held by ArrayAdapter.
        super(listView.getContext(), 0);

        this.listView = listView;
        this.list = new ArrayList<>();
        this.filteredList = new ArrayList<>();
        this.listView.setAdapter(this);
    }

    /**
     * The copy keeps later changes to the caller's list out of the adapter. The Filter runs
     * asynchronously, so `filteredList` updates some time after this call returns.
     */
    public void addAll(List<DoctorShortInfo> items) {
        list = new ArrayList<>(items);
        getFilter().filter(this.filteredText);
    }

    /**
     * Empties both lists at once without filtering; `filteredText` is kept so the next `addAll`
     * applies the same search.
     */
    public void clear() {
        list = new ArrayList<>();
        filteredList.clear();
        super.clear();
    }

    @Override
    public int getCount() {
        return filteredList.size();
    }

    @Override
    public DoctorShortInfo getItem(int position) {
        return filteredList.get(position);
    }

    @Override
    public Filter getFilter() {
        if (filter == null) filter = new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                // Holding the reference up front means a concurrent `addAll`, which swaps `list`,
                // does not change the list being iterated.
                final List<DoctorShortInfo> source = list;
                Log.i(TAG, "in filter: " + charSequence + " total: " + source.size());
                filteredText = charSequence.toString();
                FilterResults results = new FilterResults();
                List<DoctorShortInfo> searchedItems = new ArrayList<>();
                // Lowercases the text and turns each run of characters other than letters and
                // digits into one space. Each word then gets a leading space, so it must match at
                // the start of a keyword word. For example, "Dr. Anna" becomes [" dr", " anna"]
                // and matches the name "Dr. Anna Berg" (keywords " dr  anna berg"); "nna" becomes
                // " nna" and does not match.
                String text = charSequence.toString().toLowerCase(Locale.GERMANY).replaceAll("[^\\p{L}\\d]+", " ");
                List<String> searchWords = Arrays.asList(text.split("\\s+"));

                List<String> tmp = new ArrayList<>();
                for (String word : searchWords) if (!word.isEmpty()) tmp.add(" " + word);
                searchWords = tmp;
                final int wordcount = searchWords.size();

                Log.d(TAG, "start filtering: " + wordcount + " words...");

                // No words, as with empty text or text of punctuation only, shows every doctor.
                if (wordcount == 0)
                    searchedItems.addAll(source);
                else
                {
                    boolean waiting = false;
                    long start = System.currentTimeMillis();
                    long time = 0;
                    for (int i = 0; i < source.size(); ++i)
                    {
                        DoctorShortInfo info = source.get(i);

                        // Built once and cached on the doctor: a leading space plus the lowercased
                        // name, with '.', '(' and ')' turned into spaces. Other punctuation such
                        // as '-' stays, so " schmidt" does not match "müller-schmidt".
                        if (info.keywords == null) info.keywords = " " + info.name.toLowerCase(Locale.GERMANY).replace('.', ' ').replace('(', ' ').replace(')', ' ');
                        int cnt = 0;
                        for (String work : searchWords) if (info.keywords.contains(work)) cnt++;
                        // Every search word must be found. A repeated word counts once per
                        // occurrence in both cnt and wordcount, so it still matches.
                        if (cnt == wordcount) searchedItems.add(info);

                        time = System.currentTimeMillis() - start;
                        // "busy" is posted at most once, after the scan passes 300 ms. "not_busy"
                        // is posted after every search that has words, even if "busy" was never
                        // sent.
                        if (time > 300 && !waiting)
                        {
                            Log.d(TAG, "requesting indicator");
                            ServiceLocator.getInstance().getService(AppMessageService.class).post(new AppMessageEvent("busy").type("doctors_list"));
                            waiting = true;
                        }
                    }

                    Log.i(TAG, "filtering done in " + time + "ms");
                    ServiceLocator.getInstance().getService(AppMessageService.class).post(new AppMessageEvent("not_busy").type("doctors_list"));
                }

                results.count = searchedItems.size();
                results.values = searchedItems;
                Log.i(TAG, "count filtered: " + results.count);
                return results;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults)
            {
                // Runs on the UI thread. A scroll state that is waiting is applied once, after the
                // new rows are known, and then cleared.
                filteredList.clear();
                filteredList.addAll((List<DoctorShortInfo>) filterResults.values);
                notifyDataSetChanged();
                if (state != null && listView != null)
                {
                    listView.onRestoreInstanceState(state);
                    state = null;
                }
            }
        };
        return filter;
    }

    /**
     * Set through `setRestoreState` and used up by the next `publishResults`.
     */
    private Parcelable state;

    public void setRestoreState(Parcelable state)
    {
        this.state = state;
    }

    /**
     * Reuses convertView as a DoctorCell. On API level KitKat and below, a new cell gets
     * AbsListView.LayoutParams with the parent's width and height 0. Each call binds the doctor
     * and resizes the cell to the parent's width.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        final DoctorShortInfo info = getItem(position);

        if (convertView == null)
        {
            convertView = new DoctorCell(parent.getContext());
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT)
            {
                Log.d(TAG, "using AbsListView.LayoutParams");
                AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(parent.getWidth(), 0);
                convertView.setLayoutParams(layoutParams);
            }
        }

        ((DoctorCell) convertView).setDoctor(info);
        ((CellWithMargin) convertView).calcSize(parent.getWidth());

        return convertView;
    }
}
