/*
 * Abstract dialog that lists apps with check marks, filters them as the user types, and hands a
 * set of apps to the subclass when OK is pressed. Subclasses build the rows in loadItems and get
 * the same selectedApps set that onConfirm later receives; the OK button is enabled only while
 * that set is non-empty. createView runs inside onCreateDialog, so both adapters exist before
 * onStart fetches the button and before any change event reaches onItemsChange. The dialog
 * subscribes to the filter list's observers in createView and unsubscribes in onDestroy.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.quadero.tinylauncher.R;

import com.google.common.eventbus.Subscribe;
import app.launcher.AppInfo;
import app.launcher.LauncherModel;
import app.ui2.AppAdapter;
import app.ui2.SearchField;
import app.widget.AsyncFilterList;
import app.widget.MultiTypeAdapter;
import app.widget.SelectableBinder;
import app.widget.SelectableItem;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class AppSelectDialog extends DialogFragment {

    /**
     * Passed to loadItems and to onConfirm; its size alone decides whether OK is enabled.
     */
    private final Set<AppInfo> selectedApps = new HashSet<>();
    private MultiTypeAdapter<SelectableItem<AppInfo>, Object> itemAdapter;
    private AppListAdapter listAdapter;
    private Button okButton;
    private List<SelectableItem<AppInfo>> appItems;

    /**
     * okButton stays null until onStart looks it up, so the calls from createView before that
     * point do nothing.
     */
    private void updateOkButton() {
        if (okButton != null) {
            okButton.setEnabled(selectedApps.size() > 0);
        }
    }

    protected abstract ArrayList<SelectableItem<AppInfo>> loadItems(
            LauncherModel appRepository, Set<AppInfo> selectedApps);

    public View createView(LayoutInflater inflater, ViewGroup rootView) {
        // Inflated with attachToRoot false, because the AlertDialog places the view itself;
        // rootView is null when called from onCreateDialog.
        View view = inflater.inflate(R.layout.dialog_group, rootView, false);

        // The search field is not stored anywhere. Its callbacks forward each query to the filter
        // list, and clearing the field sets the query to null.
        new SearchField(view.findViewById(R.id.searchText),
                view.findViewById(R.id.clear), false) {

            @Override
            protected void onQueryChanged(String query) {
                listAdapter.setQuery(query);
            }

            @Override
            protected void onClear() {
                listAdapter.setQuery(null);
            }
        };

        ListView list = view.findViewById(R.id.list);
        AppComponents components = AppComponents.getInstance(inflater.getContext());
        // Must run before AppListAdapter is created and used, because that adapter's loadItems
        // simply returns this field.
        appItems = loadItems(components.getApps(), selectedApps);
        listAdapter = new AppListAdapter();

        // A raw list of binder pairs; its one entry draws every SelectableItem row with the
        // selectable app layout, using the view R.id.check for the mark.
        ArrayList binders = new ArrayList<>();
        binders.add(Pair.create(
                SelectableItem.class, new SelectableBinder<>(
                new AppAdapter(R.layout.app_item_select), R.id.check)));
        itemAdapter = new MultiTypeAdapter(binders, listAdapter);
        list.setAdapter(itemAdapter);

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // The position indexes the filtered list, not appItems, so the toggle hits the row
                // the user actually sees. The full refresh then redraws its mark, and the OK state
                // is checked again.
                SelectableItem<AppInfo> item = listAdapter.get(position);
                item.toggle();
                itemAdapter.notifyDataSetChanged();
                updateOkButton();
            }
        });
        updateOkButton();
        // Subscribes onItemsChange, so that new filter results redraw the list.
        listAdapter.getObservers().register(this);
        return view;
    }

    protected abstract void onConfirm(Set<AppInfo> selectedApps);

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Activity activity = getActivity();
        return new AlertDialog.Builder(activity)
                .setTitle(R.string.select_apps)
                .setView(createView(LayoutInflater.from(activity), null))
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Receives the live set held by the dialog, not a copy.
                        onConfirm(selectedApps);
                    }
                })
                .create();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Matches the registration made in createView; without it the filter list would keep
        // calling this fragment after it is destroyed.
        listAdapter.getObservers().unregister(this);
    }

    @Subscribe
    public void onItemsChange(AppListAdapter adapter) {
        itemAdapter.notifyDataSetChanged();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The dialog's buttons can only be fetched once it is shown, so the lookup happens here
        // rather than in onCreateDialog.
        okButton = ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE);
        updateOkButton();
    }

    /**
     * Asynchronous filter over the preloaded rows. Results reuse the same SelectableItem objects,
     * so check marks survive when the query changes.
     */
    protected class AppListAdapter extends AsyncFilterList<SelectableItem<AppInfo>> {

        @Override
        protected List<SelectableItem<AppInfo>> loadItems() {
            return appItems;
        }

        @Override
        protected List<SelectableItem<AppInfo>> filter(
                List<SelectableItem<AppInfo>> originalItems, String query) {
            ArrayList<SelectableItem<AppInfo>> items = new ArrayList<>();
            // first, select all items that start with query
            for (SelectableItem<AppInfo> item : originalItems) {
                // First pass is a case-insensitive prefix match: the query "ma" matches "Maps" but
                // not "Gmail".
                if (item.item.getLabel().toLowerCase().startsWith(query.toLowerCase())) {
                    items.add(item);
                }
            }

            // then, if there are no results, select all items that contain query
            if (items.isEmpty()) {
                for (SelectableItem<AppInfo> item : originalItems) {
                    if (item.item.getLabel().toLowerCase().contains(query.toLowerCase())) {
                        items.add(item);
                    }
                }
            }
            return items;
        }
    }
}
