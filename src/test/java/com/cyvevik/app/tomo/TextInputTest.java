/*
 * Robolectric tests of TextInput, the text entry screen. open builds the activity from an intent
 * and caches its edit box, counter and maximum length, and clickNext taps the next button and
 * takes any activity it started. The tests cover the prefilled sample and its selection, the
 * remaining-length counter and its warning colour, and how whitespace is collapsed. They also
 * cover what each way out does: with and without initial text, the my list button and back.
 */
package com.cyvevik.app.tomo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.cyvevik.app.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TextInputTest {
    private TextInput activity;
    private EditText edit;
    private TextView count;
    private int max;

    @Before
    public void setUp() {
        Host.setUp(RuntimeEnvironment.getApplication());
    }

    private void open(Intent intent) {
        // setup() runs create, start and resume, so the views exist. Each call replaces every
        // cached field, so a later open in the same test works on a fresh activity.
        activity = Robolectric.buildActivity(TextInput.class, intent).setup().get();
        edit = activity.findViewById(R.id.edittext);
        count = activity.findViewById(R.id.textview_count);
        max = activity.getResources().getInteger(R.integer.text_input_max_length);
    }

    private Intent clickNext() {
        activity.findViewById(R.id.button_next).performClick();
        // getNextStartedActivity removes the intent it returns, so a second call gives null unless
        // something new was started; the double-tap check relies on this.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void writesTheTextAndOpensPreviewWithItTrimmed() {
        open(new Intent());
        List<String> samples = Arrays.asList(activity.getString(R.string.text_input_sample1),
                activity.getString(R.string.text_input_sample2), activity.getString(R.string.text_input_sample3),
                activity.getString(R.string.text_input_sample4), activity.getString(R.string.text_input_sample5));
        String sample = edit.getText().toString();
        assertTrue(samples.contains(sample));
        // The sample is selected whole, so typing replaces it, and the counter shows max minus its
        // length.
        assertEquals(0, edit.getSelectionStart());
        assertEquals(sample.length(), edit.getSelectionEnd());
        assertEquals(String.valueOf(max - sample.length()), count.getText().toString());

        edit.setText("  Hello   there \n\n\n world ");
        Intent preview = clickNext();
        assertEquals(Preview.class.getName(), preview.getComponent().getClassName());
        // Leading and trailing blanks are dropped, runs of spaces become one, and runs of newlines
        // become one. So "  Hello   there \n\n\n world " becomes "Hello there \n world", keeping
        // the space before the newline.
        assertEquals("Hello there \n world", preview.getStringExtra("text_src"));
        assertTrue(activity.isFinishing());
        // A second tap right after the first opens nothing more.
        assertNull(clickNext());
    }

    @Test
    public void counterTurnsToTheWarningColourAtTenLeft() {
        open(new Intent());
        int normal = activity.getColor(R.color.text_input_edittext_text_color);
        int warning = activity.getColor(R.color.text_input_edittext_text_color_warning);

        // max - 11 characters leave 11, still in the normal colour. One more leaves 10 and
        // switches to the warning colour, so the warning starts at 10 left inclusive.
        edit.setText(repeat(max - 11));
        assertEquals("11", count.getText().toString());
        assertEquals(normal, count.getCurrentTextColor());
        edit.append("x");
        assertEquals("10", count.getText().toString());
        assertEquals(warning, count.getCurrentTextColor());
        // Text past the maximum shows 0 left rather than a negative count.
        edit.setText(repeat(max + 5));
        assertEquals("0", count.getText().toString());
        // With more than 10 left, the colour returns to normal.
        edit.setText("x");
        assertEquals(normal, count.getCurrentTextColor());
    }

    @Test
    public void emptyTextSendsTheSample() {
        open(new Intent());
        String sample = edit.getText().toString();
        // Whitespace-only text trims to empty, so the sample shown is sent instead.
        edit.setText("   ");
        assertEquals(sample, clickNext().getStringExtra("text_src"));
    }

    @Test
    public void editModeReturnsTheTextAndTheOtherWaysOutSetTheirResults() {
        // With INTENT_KEY_INIT_TEXT given, next starts nothing. It sets RESULT_OK with the
        // collapsed text under "text_src" and returns to the caller.
        open(new Intent().putExtra(TextInput.INTENT_KEY_INIT_TEXT, "Old text"));
        assertEquals("Old text", edit.getText().toString());
        edit.setText("New  text");
        assertNull(clickNext());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("New text", shadowOf(activity).getResultIntent().getStringExtra("text_src"));

        open(new Intent().putExtra(TextInput.INTENT_KEY_INIT_TEXT, "Old text"));
        // The my list button opens MovieList and sets RESULT_KILL_ACTIVITY before finishing.
        activity.findViewById(R.id.button_my_list).performClick();
        assertEquals(MovieList.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(TextInput.RESULT_KILL_ACTIVITY, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());

        open(new Intent());
        // Back sets RESULT_TERMINATE_APP and finishes.
        activity.onBackPressed();
        assertEquals(TextInput.RESULT_TERMINATE_APP, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    /**
     * Builds n copies of 'a'; n of zero or less gives an empty string.
     */
    private static String repeat(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            sb.append('a');
        }
        return sb.toString();
    }
}
