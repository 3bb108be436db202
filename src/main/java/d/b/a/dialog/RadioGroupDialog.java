/*
 * Single-choice dialog with a title, an optional description and one RadioButton per list item.
 * Each button's id is its list index, so the checkedId given to the listener is the chosen item's
 * index. An outside tap dismisses it.
 */
package d.b.a.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.quarero.mkd.R;

import java.util.List;

public class RadioGroupDialog extends Dialog {
    private TextView titleText;
    private TextView descText;
    private View descContainer;
    private RadioGroup radioGroup;

    private RadioGroupDialog(Context context) {
        super(context, R.style.DialogTheme);
        setContentView(R.layout.layout_radiogroup_dialog);
        titleText = findViewById(R.id.tvTitle);
        descText = findViewById(R.id.tvDesc);
        descContainer = findViewById(R.id.des_container);
        radioGroup = findViewById(R.id.radioGroup);
        setCanceledOnTouchOutside(true);
    }

    public void setOnCheckedChangeListener(RadioGroup.OnCheckedChangeListener listener) {
        radioGroup.setOnCheckedChangeListener(listener);
    }

    public RadioGroupDialog(Context context, String title, List<String> items, int checkedIdx,int descriptionStrID) {
        this(context);
        titleText.setText(title);
        // 0 means no description and hides its container. Any other value is used as a string
        // resource id.
        if (descriptionStrID == 0) {
            descContainer.setVisibility(View.GONE);
        } else {
            descContainer.setVisibility(View.VISIBLE);
            descText.setText(descriptionStrID);
        }

        for (int i = 0; i < items.size(); i++) {
            // Each button is inflated inside a wrapper, then detached with removeView. A view that
            // still has a parent can't be added to the RadioGroup.
            ViewGroup parent = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.item_radiobutton, null);
            RadioButton rb = parent.findViewById(R.id.rb_item);
            parent.removeView(rb);
            rb.setId(i);
            rb.setText(items.get(i));
            // Example: items [A, B, C] with checkedIdx 1 checks B. An index outside 0..size-1,
            // such as -1, leaves none checked.
            if (i == checkedIdx) {
                rb.setChecked(true);
            }
            radioGroup.addView(rb);
        }
    }
}
