/*
 * Test helpers that drive Robolectric screens by hand. The actions run the main looper until idle,
 * so posted work such as fragment transactions and click handlers finishes before the caller
 * asserts; pick also idles before it starts. pick finds the StringListDialog among the activity's
 * fragments, lays out its list at a fixed size so the rows exist, and clicks the row whose text
 * matches. The read helpers text, shown and snackbar only look views up by id.
 */
package io.github.renmezo.easynews.tools;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import io.github.renmezo.easynews.R;
import io.github.renmezo.easynews.dialog.StringListDialog;

/** Screens driven by hand: the list picker, their texts, buttons, what shows and the snackbar. */
public final class Screens {
    private Screens() {
    }

    /** Picks the entry with this text in the list picker that is showing. */
    public static void pick(FragmentActivity activity, String choice) {
        // Idles first so that a picker shown by an earlier click is attached before the fragments
        // are searched.
        shadowOf(Looper.getMainLooper()).idle();
        StringListDialog dialog = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            // If more than one is attached, the last one in the manager's list is used.
            if (f instanceof StringListDialog) dialog = (StringListDialog) f;
        }
        assertTrue("list picker showing", dialog != null);
        RecyclerView list = dialog.getView().findViewById(R.id.list);
        // A RecyclerView has no child rows until it is measured and laid out. Exactly 1080 wide
        // and at most 20000 tall binds every row of a short list, so the loop below sees them all.
        // Rows below that height are never created and so cannot be picked.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, list.getMeasuredHeight());
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView button = row.findViewById(R.id.choice);
            if (button.getText().toString().equals(choice)) {
                button.performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Reached when no bound row's text equals the choice, and also when the list has no rows.
        throw new AssertionError("no entry " + choice);
    }

    public static String text(View root, int id) {
        // Throws ClassCastException if the id names a view that is not a TextView, and
        // NullPointerException if no view in root has that id.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    public static void click(View root, int id) {
        root.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static boolean shown(View root, int id) {
        // INVISIBLE and GONE both count as not shown.
        return root.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The text of the snackbar showing over the activity, or null while none shows. */
    public static String snackbar(Activity activity) {
        // Searches the whole decor view for the Material snackbar text id, so a snackbar attached
        // anywhere in the window is found.
        TextView view = activity.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_text);
        return view == null ? null : view.getText().toString();
    }
}
