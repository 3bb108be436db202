/*
 * Robolectric tests that build the dialogs on a freshly set-up Activity and inspect them through
 * their views by resource id. They check which rows of a MsgDialog show, what its buttons report,
 * which radio index RadioGroupDialog starts on and reports back, and how WifiSettingDialog filters
 * and returns typed text. Only the activity from setUp is shared; each test makes and drives its
 * own dialog.
 */
package d.b.a.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.SpannableStringBuilder;
import android.text.method.NumberKeyListener;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.quarero.mkd.R;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {
    private Activity activity;

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume, so a dialog attached to it
        // can actually show.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void msgDialogShowsOnlyTheRowsThatWereSet() {
        MsgDialog.Builder builder = new MsgDialog.Builder(activity);
        builder.setMessage("Delete?");
        // An empty sub message still counts as set: the test expects its row to be visible while
        // the button row, with no button set, stays gone.
        builder.setSubMessage("");
        // No show() call follows, so create() is expected to show the dialog itself.
        MsgDialog dialog = builder.create();
        assertTrue(dialog.isShowing());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.llSubMsg).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.llBtnLayout).getVisibility());

        MsgDialog.Builder confirmOnly = new MsgDialog.Builder(activity);
        confirmOnly.setConfirmButton("OK", null);
        MsgDialog second = confirmOnly.create();
        assertEquals(View.GONE, second.findViewById(R.id.llCancel).getVisibility());
        assertEquals(View.VISIBLE, second.findViewById(R.id.llConfirm).getVisibility());
        assertEquals(View.GONE, second.findViewById(R.id.llNormal).getVisibility());
    }

    @Test
    public void msgDialogButtonsReportTheirIndexOrDismiss() {
        // A one-element array lets the anonymous listener write a result; -1 means it was never
        // called.
        final int[] which = {-1};
        MsgDialog.Builder builder = new MsgDialog.Builder(activity);
        builder.setCancelButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int w) {
                which[0] = w;
            }
        });
        builder.setConfirmButton("OK", null);
        MsgDialog dialog = builder.create();
        dialog.findViewById(R.id.tvCancel).performClick();
        // The cancel button reports index 0 to its listener, and the dialog is expected to stay
        // open afterwards.
        assertEquals(0, which[0]);
        assertTrue(dialog.isShowing());
        // The confirm button was given a null listener, and a click is then expected to dismiss
        // the dialog.
        dialog.findViewById(R.id.tvConfirm).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void radioGroupDialogReportsTheChosenIndex() {
        // Options with a checked index of 2; the test reads that back as the checked radio id, so
        // ids are expected to equal list indices.
        RadioGroupDialog dialog = new RadioGroupDialog(activity, "Limit", Arrays.asList("close", "2GB", "5GB"), 2, 0);
        final int[] chosen = {-1};
        dialog.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                chosen[0] = checkedId;
            }
        });
        dialog.show();
        RadioGroup group = dialog.findViewById(R.id.radioGroup);
        assertEquals(2, group.getCheckedRadioButtonId());
        assertEquals(View.GONE, dialog.findViewById(R.id.des_container).getVisibility());
        ((RadioButton) group.getChildAt(1)).performClick();
        // Clicking the second button reports checkedId 1, again its index in the list.
        assertEquals(1, chosen[0]);
        assertEquals("Limit", ((TextView) dialog.findViewById(R.id.tvTitle)).getText().toString());
    }

    @Test
    public void wifiDialogPassesTypedTextAndRestrictsCharacters() {
        final String[] typed = new String[2];
        WifiSettingDialog dialog = new WifiSettingDialog(activity, "CAM_01", "12345678", "Cancel", null, "OK",
                new WifiSettingDialog.OnConfirmListener() {
                    @Override
                    public void onConfirm(DialogInterface d, String ssid, String password) {
                        typed[0] = ssid;
                        typed[1] = password;
                    }
                });
        // Must run before the key listener is read, because the test casts the SSID field's
        // listener to NumberKeyListener.
        dialog.restrictInputChars();
        EditText ssid = dialog.findViewById(R.id.etSSID);
        NumberKeyListener listener = (NumberKeyListener) ssid.getKeyListener();
        // Filtering all 10 chars of "my cam@1_-" drops the space and '@' and keeps letters,
        // digits, '_' and '-', leaving "mycam1_-".
        CharSequence kept = listener.filter("my cam@1_-", 0, 10, new SpannableStringBuilder(), 0, 0);
        assertEquals("mycam1_-", kept.toString());

        ssid.setText("NEW_CAM");
        // The password field is left untouched, so the listener receives the constructor's initial
        // password with the edited SSID.
        dialog.findViewById(R.id.tvConfirm).performClick();
        assertEquals("NEW_CAM", typed[0]);
        assertEquals("12345678", typed[1]);
    }
}
