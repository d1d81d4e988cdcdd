package com.solrovio.app1.toolsPackage;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.Arrays;
import java.util.List;

//a spinner whose tap opens a multi-choice list; it shows the checked items joined by ", ", or the
//allText when none is checked
public class MultiSpinner extends Spinner implements DialogInterface.OnMultiChoiceClickListener,
        DialogInterface.OnCancelListener {

    private List<String> items;
    private boolean[] selected;
    private boolean[] selectable;
    private String allText;
    private MultiSpinnerListener listener;

    public MultiSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public interface MultiSpinnerListener {
        void onItemsSelected(boolean[] selected);
    }

    public void setItems(List<String> items, List<String> ids, String[] selectedIds, String allText,
                         String[] unselectableIds, MultiSpinnerListener listener) {
        this.items = items;
        this.allText = allText;
        this.listener = listener;
        List<String> checked = Arrays.asList(selectedIds == null ? new String[0] : selectedIds);
        List<String> unselectable = Arrays.asList(unselectableIds == null ? new String[0] : unselectableIds);
        selected = new boolean[items.size()];
        selectable = new boolean[items.size()];
        for (int i = 0; i < items.size(); i++) {
            selectable[i] = !unselectable.contains(ids.get(i));
            selected[i] = selectable[i] && checked.contains(ids.get(i));
        }
        showSelection();
    }

    @Override
    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
        //an item of a plan that doesn't include it can't be checked
        if (isChecked && !selectable[which]) {
            ((AlertDialog) dialog).getListView().setItemChecked(which, false);
            isChecked = false;
        }
        selected[which] = isChecked;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        showSelection();
        listener.onItemsSelected(selected);
    }

    @Override
    public boolean performClick() {
        new AlertDialog.Builder(getContext())
                .setMultiChoiceItems(items.toArray(new CharSequence[0]), selected, this)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .setOnCancelListener(this)
                .show();
        return true;
    }

    private void showSelection() {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < items.size(); i++) {
            if (selected[i]) {
                text.append(text.length() > 0 ? ", " : "").append(items.get(i));
            }
        }
        setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item,
                new String[]{text.length() > 0 ? text.toString() : allText}));
    }
}
