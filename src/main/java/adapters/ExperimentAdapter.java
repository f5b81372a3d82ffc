/*
 * Lists experiments in an AdapterView, each row a name above a spinner of its variant names, and
 * records the user's picks as overrides. The constructor copies the given collection, so later
 * changes to it do not show. Only picks that differ from the experiment's own selected name stay
 * in the selected map, and getSelectedBuckets hands out a copy of that map.
 */
package adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.yahoo.android.yconfig.internal.Experiment;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One row per experiment: its name and a choice of its buckets, starting at the selected one.
 */
public class ExperimentAdapter extends BaseAdapter {
    private final List<Experiment> experiments;
    private final Map<Experiment, String> selected = new HashMap<>();

    public ExperimentAdapter(Collection<Experiment> experiments) {
        // A null collection gives an empty list, so getCount returns 0.
        this.experiments = experiments == null ? new ArrayList<Experiment>() : new ArrayList<>(experiments);
    }

    /** The buckets the user changed, by experiment. */
    public Map<Experiment, String> getSelectedBuckets() {
        return new HashMap<>(selected);
    }

    @Override
    public int getCount() {
        return experiments.size();
    }

    @Override
    public Experiment getItem(int position) {
        return experiments.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Experiment experiment = getItem(position);
        // convertView is not reused; each call builds a fresh row, so no listener or spinner
        // selection carries over from a recycled view.
        LinearLayout row = new LinearLayout(parent.getContext());
        row.setOrientation(LinearLayout.VERTICAL);
        TextView name = new TextView(parent.getContext());
        name.setText(experiment.getName());
        row.addView(name);
        // Spinner entries follow the key order of getVariants, and the listener maps index i back
        // through this same list.
        final List<String> buckets = new ArrayList<>(experiment.getVariants().keySet());
        Spinner spinner = new Spinner(parent.getContext());
        spinner.setAdapter(new ArrayAdapter<>(parent.getContext(), android.R.layout.simple_spinner_item, buckets));
        // A stored override wins over the experiment's own selection, so a row rebuilt after
        // scrolling still shows the user's pick.
        String current = selected.containsKey(experiment) ? selected.get(experiment) : experiment.getSelectedName();
        int index = buckets.indexOf(current);
        // A name not among the buckets leaves the spinner at its default position.
        if (index >= 0) spinner.setSelection(index);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                String bucket = buckets.get(i);
                // Example: with selected name "control", picking "B" stores B as the override;
                // picking "control" again removes the entry.
                if (!bucket.equals(experiment.getSelectedName())) {
                    selected.put(experiment, bucket);
                } else {
                    selected.remove(experiment);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        row.addView(spinner);
        return row;
    }
}
