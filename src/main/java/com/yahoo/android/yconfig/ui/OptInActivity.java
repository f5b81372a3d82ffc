/*
 * Shows the experiments known to the config manager and lets the user pick a bucket for each as an
 * override. onCreate builds the screen, shows a progress dialog and starts loader 0. That loader's
 * background load applies pending config changes and returns the experiment results.
 * onLoadFinished dismisses the dialog and wraps the results in a new adapter. Save writes each
 * selected bucket as an override keyed by experiment name, and Cancel finishes the activity; the
 * adapter field is assigned only once loading has finished.
 */
package com.yahoo.android.yconfig.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;

import adapters.ExperimentAdapter;

import com.yahoo.android.yconfig.internal.Experiment;
import com.yahoo.android.yconfig.internal.YConfigManager;

import java.util.Collection;
import java.util.Map;

import config.ConfigProvider;
import yconfig.Ids;
import yconfig.Layouts;

public class OptInActivity extends FragmentActivity implements
        LoaderManager.LoaderCallbacks<Collection<Experiment>> {

    private ListView listView;
    private ProgressDialog progressDialog;
    private ExperimentAdapter adapter;

    @Override
    public void onLoadFinished(final Loader<Collection<Experiment>> loader,
            final Collection<Experiment> results) {
        // Clears the title-bar spinner that onCreate turned on, together with the modal dialog.
        setProgressBarIndeterminateVisibility(false);
        this.progressDialog.dismiss();
        // Each finished load builds a fresh adapter, which replaces whatever adapter the list held
        // before.
        adapter = new ExperimentAdapter(results);
        this.listView.setAdapter(adapter);
    }

    @Override
    public void onLoaderReset(final Loader<Collection<Experiment>> arg0) {
    }

    @Override
    protected void onDestroy() {
        // The isShowing check leaves alone a dialog that onLoadFinished has already dismissed.
        if (this.progressDialog != null && this.progressDialog.isShowing()) {
            this.progressDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires window features to be requested before setContentView adds content, so
        // this call must stay first.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(Layouts.activity_opt_in);
        listView = (ListView) findViewById(Ids.list);
        final Button save = (Button) findViewById(Ids.save);
        save.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                // Maps each experiment to its chosen bucket name, and each entry becomes one
                // override.
                Map<Experiment, String> selected = adapter.getSelectedBuckets();
                for (Map.Entry<Experiment, String> entry : selected.entrySet()) {
                    YConfigManager configService = (YConfigManager)
                            ConfigProvider.getInstance(getApplicationContext());
                    configService.setOverride(entry.getKey().getName(), entry.getValue());
                }
            }
        });

        final Button cancel = (Button) findViewById(Ids.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                OptInActivity.this.finish();
            }
        });
        // The spinner and the modal dialog both stay up until onLoadFinished hides them.
        setProgressBarIndeterminateVisibility(true);
        this.progressDialog = ProgressDialog.show(this, "Loading",
                "Loading possible experiments and buckets...");

        // initLoader reuses an existing loader with id 0 if there is one; otherwise
        // onCreateLoader, which ignores the id and the null bundle, builds a new
        // ExperimentsLoader.
        getSupportLoaderManager().initLoader(0, null, this);
    }

    @Override
    public Loader<Collection<Experiment>> onCreateLoader(final int arg0,
            final Bundle arg1) {
        return new ExperimentsLoader(this);
    }

    /**
     * Static, so it holds no reference to the activity; it keeps only the application context
     * taken in the constructor.
     */
    private static class ExperimentsLoader extends 
            AsyncTaskLoader<Collection<Experiment>> {

        private Context context;

        public ExperimentsLoader(final Context context) {
            super(context);
            this.context = context.getApplicationContext();
        }

        @Override
        public Collection<Experiment> loadInBackground() {
            YConfigManager configService = (YConfigManager)
                    ConfigProvider.getInstance(context);
            // Applies pending changes first, so the returned results reflect them.
            configService.applyConfigChanges();
            Map<String, Experiment> experiments = configService.getConfigResults();
            return experiments.values();
        }

        @Override
        protected void onStartLoading() {
            super.onStartLoading();
            // Forces a load every time the loader starts, because no earlier result is kept to
            // deliver.
            forceLoad();
        }

    }

}
