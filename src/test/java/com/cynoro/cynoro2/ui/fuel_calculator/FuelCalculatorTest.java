/*
 * Robolectric tests for the fuel calculator. FuelCalculatorActivity walks through three visible
 * stages: car fields, a first odometer reading, then a second reading with the fuel used. It
 * stores each calculation in a JSON array under the calculatorArr preference.
 * CalculatorListActivity reads that array back to show, continue, mail or delete entries, and
 * opens the tips page. The helpers type into fields and idle the main looper after each click, so
 * toasts, dialogs, stored data and started intents can be checked right away.
 */
package com.cynoro.cynoro2.ui.fuel_calculator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.cynoro.cynoro2.R;
import com.cynoro.cynoro2.ui.base.BaseActivity;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FuelCalculatorTest {

    static void type(View screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    static void click(View screen, int id) {
        screen.findViewById(id).performClick();
        // Idling after the click lets posted work finish before the test reads toasts or intents.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static int visible(View screen, int id) {
        return screen.findViewById(id).getVisibility();
    }

    static JSONArray stored() throws Exception {
        // Parses the array the calculator screens keep under calculatorArr.
        return new JSONArray(BaseActivity.getDefaults("calculatorArr", RuntimeEnvironment.getApplication()));
    }

    static String mailText(Intent chooser) {
        // The chooser wraps the real mail intent in EXTRA_INTENT; its mailto data must name the
        // garage address checked on the next line.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("garage@mail.example", mail.getData().getSchemeSpecificPart());
        return mail.getStringExtra(Intent.EXTRA_TEXT);
    }

    static FuelCalculatorActivity newCalculationAtStage3(String firstReading) {
        FuelCalculatorActivity calculator = Robolectric.buildActivity(FuelCalculatorActivity.class).setup().get();
        View screen = calculator.getWindow().getDecorView();
        assertEquals(View.VISIBLE, visible(screen, R.id.stage1));
        type(screen, R.id.modelET, "מאזדה 3");
        type(screen, R.id.typeET, "האצ'בק");
        type(screen, R.id.engineET, "2000");
        click(screen, R.id.stage1NextBtn);
        // Stage 2 with an empty reading shows the fill-all-fields toast and stays on stage 2.
        click(screen, R.id.stage2NextBtn);
        assertEquals("יש למלא את כל השדות", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, visible(screen, R.id.stage2));
        type(screen, R.id.stage2kilometrajET, firstReading);
        click(screen, R.id.stage2NextBtn);
        assertEquals(View.VISIBLE, visible(screen, R.id.stage3));
        return calculator;
    }

    @Test
    public void aNewCalculationRefusesBadFiguresThenGivesKilometresPerLitre() throws Exception {
        FuelCalculatorActivity calculator = newCalculationAtStage3("12000");
        View screen = calculator.getWindow().getDecorView();
        // Each row holds a second reading, a fuel amount and the expected toast: an empty fuel
        // field, a reading with a fraction, and a fuel amount of 0.5 are each refused.
        String[][] refusals = {{"12450", "", "יש למלא את כל השדות"}, {"12000.5", "30", "נתון הק״מ שמוזן שגוי"}, {"12450", "0.5", "נתון הדלק שמוזן שגוי"}};
        for (String[] refusal : refusals) {
            type(screen, R.id.stage3KilometrajET, refusal[0]);
            type(screen, R.id.stage3FuelET, refusal[1]);
            click(screen, R.id.stage3CalculateBtn);
            assertEquals(refusal[2], ShadowToast.getTextOfLatestToast());
        }
        // The reading field still holds 12450 from the last refusal, so (12450 - 12000) / 30 =
        // 15.00 km per litre, with two decimals.
        type(screen, R.id.stage3FuelET, "30");
        click(screen, R.id.stage3CalculateBtn);

        AlertDialog result = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(result).getMessage().toString().endsWith("15.00 ק״מ לליטר 1 "));
        // The result is stored with the entry as the same two-decimal text.
        assertEquals("15.00", stored().getJSONObject(0).getString("result"));
        // The result dialog's positive button opens a mail chooser that starts with the same
        // figure.
        result.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(mailText(shadowOf(calculator).getNextStartedActivityForResult().intent).startsWith("צריכת הדלק 15.00 ק״מ לליטר 1"));
    }

    @Test
    public void savingPartWayKeepsTheFirstReadingForLater() throws Exception {
        FuelCalculatorActivity calculator = newCalculationAtStage3("5000");
        // Saving at stage 3 keeps the first reading with an empty result, opens the list and
        // finishes.
        click(calculator.getWindow().getDecorView(), R.id.stage3SaveBtn);

        assertEquals("5000", stored().getJSONObject(0).getString("firstKilometraj"));
        assertEquals("", stored().getJSONObject(0).getString("result"));
        assertEquals(CalculatorListActivity.class.getName(), shadowOf(calculator).getNextStartedActivity().getComponent().getClassName());
        assertTrue(calculator.isFinishing());
    }

    @Test
    public void theListShowsTheNewestFirstAndContinuesDeletesAndMails() throws Exception {
        // Two entries: an unfinished one with only a first reading, and a finished one, (500 -
        // 100) / 20 = 20.00.
        BaseActivity.setDefaults("calculatorArr", "[{\"id\":\"1\",\"currentDate\":\"01-12-2026\",\"model\":\"מאזדה\",\"type\":\"\",\"engine\":\"\","
                + "\"firstKilometraj\":\"5000\",\"seccendKilometraj\":\"\",\"fuel\":\"\",\"calcDate\":\"\",\"result\":\"\"},"
                + "{\"id\":\"2\",\"currentDate\":\"01-11-2026\",\"model\":\"קיה\",\"type\":\"פיקנטו\",\"engine\":\"1200\","
                + "\"firstKilometraj\":\"100\",\"seccendKilometraj\":\"500\",\"fuel\":\"20\",\"calcDate\":\"15-11-2026\",\"result\":\"20.00\"}]",
                RuntimeEnvironment.getApplication());
        CalculatorListActivity list = Robolectric.buildActivity(CalculatorListActivity.class).setup().get();
        RecyclerView rows = list.findViewById(R.id.recyclerView);
        shadowOf(Looper.getMainLooper()).idle();
        // The finished entry, stored second, is shown in the top row.
        assertEquals("התוצאה 20.00 ק״מ לליטר 1", ((TextView) rows.getChildAt(0).findViewById(R.id.titleTV)).getText().toString());

        // A finished one: e-mail it, then delete it
        click(rows.getChildAt(0), R.id.containerCL);
        // In a finished entry's dialog, the neutral button mails it with the car type and engine
        // size.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(mailText(shadowOf(list).getNextStartedActivity()).contains("סוג רכב קיה פיקנטו\n נפח מנוע 1200"));
        click(rows.getChildAt(0), R.id.containerCL);
        // The positive button on a finished entry deletes it from both the preference and the
        // adapter.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, stored().length());
        assertEquals(1, rows.getAdapter().getItemCount());

        // An unfinished one goes on at its last stage
        click(rows.getChildAt(0), R.id.containerCL);
        // The positive button on an unfinished entry continues it in the calculator and closes the
        // list.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent goOn = shadowOf(list).getNextStartedActivity();
        assertTrue(list.isFinishing());
        // The calculator opened from the list starts at stage 3 with the stored first reading
        // already filled in.
        View screen = Robolectric.buildActivity(FuelCalculatorActivity.class, goOn).setup().get().getWindow().getDecorView();
        assertEquals(View.VISIBLE, visible(screen, R.id.stage3));
        assertEquals("5000", ((EditText) screen.findViewById(R.id.stage2kilometrajET)).getText().toString());
    }

    @Test
    public void tipsOpenTheTipsPageOfTheStoredNumbersAndOnlyBackShows() {
        // The card and security numbers stored here become the path of the tips page URL.
        BaseActivity.setDefaults("card_number", "1001", RuntimeEnvironment.getApplication());
        BaseActivity.setDefaults("security_number", "4321", RuntimeEnvironment.getApplication());
        CalculatorListActivity list = Robolectric.buildActivity(CalculatorListActivity.class).setup().get();
        click(list.getWindow().getDecorView(), R.id.tipim);

        Intent tips = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, tips.getAction());
        assertEquals("https://tips.example/tip/1001/4321", tips.getDataString());
        // On this screen the bar shows only the back button; the home button is gone.
        assertEquals(View.VISIBLE, visible(list.getWindow().getDecorView(), R.id.web_button_left));
        assertEquals(View.GONE, visible(list.getWindow().getDecorView(), R.id.web_button_home));
    }
}
