/*
 * Bottom sheet that shows a list of strings and reports the tapped index. The choices and the
 * centering flag travel in the fragment arguments via newInstance, while the selection listener is
 * set separately with setItemListener. onCreateView reads the arguments, builds the list adapter
 * and dismisses the sheet after a selection. The sheet opens fully expanded.
 */
package io.github.renmezo.easynews.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import io.github.renmezo.easynews.R;
import io.github.renmezo.easynews.adapter.DialogItemListeners;
import io.github.renmezo.easynews.api.message.UiUtils;

import java.util.ArrayList;
import java.util.List;

public class StringListDialog extends BottomSheetDialogFragment {
    private Context context;

    private RecyclerView recyclerView;
    private DialogItemListeners adapter;

    private List<String> choices;
    private boolean centerItems;

    private DialogItemListeners.ItemSelectListener itemListener;

    /**
     * Arguments survive fragment recreation, so the list can be rebuilt from them. The listener is
     * not stored there and stays null on a recreated instance until set again.
     */
    public static StringListDialog newInstance(ArrayList<String> choices, boolean centerItems) {
        StringListDialog fragment = new StringListDialog();
        Bundle args = new Bundle();
        args.putStringArrayList("choices", choices);
        args.putBoolean("is_item_gravity_center", centerItems);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        BottomSheetDialog dialog = (BottomSheetDialog) super.onCreateDialog(savedInstanceState);
        // Once the dialog is shown, the peek height is set to the full display height and the
        // state is forced to expanded, so the sheet does not stop at a partial height.
        dialog.setOnShowListener((di) -> {
            BottomSheetDialog d = (BottomSheetDialog) di;

            // stretch the sheet to the screen height once it is shown
            FrameLayout bottomSheet = (FrameLayout) d.findViewById(R.id.design_bottom_sheet);
            BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);

            behavior.setPeekHeight(Resources.getSystem().getDisplayMetrics().heightPixels);
            behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        });

        return dialog;
    }

    public void setItemListener(DialogItemListeners.ItemSelectListener itemListener) {
        this.itemListener = itemListener;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflating through a theme wrapper gives the list the app's chosen theme instead of the
        // dialog's default.
        Context themedInflaterContext = new ContextThemeWrapper(getActivity(),
                UiUtils.getThemeResourceId());
        View root = inflater.cloneInContext(themedInflaterContext).inflate(R.layout.bottom_sheet_string_list, container, false);

        // Arguments exist only when the fragment was created through newInstance; any other
        // construction leaves getArguments null here.
        choices = getArguments().getStringArrayList("choices");
        centerItems = getArguments().getBoolean("is_item_gravity_center");

        recyclerView = root.findViewById(R.id.list);
        adapter = new DialogItemListeners(context, choices, centerItems, new DialogItemListeners.ItemSelectListener() {
            @Override
            public void onItemSelected(int position) {
                // A missing listener is tolerated, and the sheet still dismisses after a tap.
                if (itemListener != null) {
                    itemListener.onItemSelected(position);
                }
                StringListDialog.this.dismiss();
            }
        });

        recyclerView.setAdapter(adapter);
        LinearLayoutManager layoutManager = new LinearLayoutManager(recyclerView.getContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);

        return root;
    }


}
