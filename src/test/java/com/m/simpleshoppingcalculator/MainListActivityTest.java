/*
 * Each test sets boolean preference flags, builds the activity through an ActivityController, then
 * types, clicks rows, menu items and dialog buttons, and checks the visible text, the total and
 * the rows stored in SSClist and SSCsuggest. m_controller and m_activity are shared by all the
 * helpers; start() must run first in every test because finish() tears the controller down
 * afterwards, and restart() swaps m_activity for the re-created instance. Expected money strings
 * use the default-locale currency format, and the main looper is idled before lists and dialog
 * results are read so that posted work has finished.
 */
package com.m.simpleshoppingcalculator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.NumberFormat;
import java.util.ArrayList;

/**
 * Drives MainListActivity as Robolectric starts it from the manifest, one test a job, then the
 * rules that the jobs rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class MainListActivityTest
{
    private ActivityController<MainListActivity> m_controller;
    private MainListActivity m_activity;

    // --- the jobs ---

    @Test
    public void opensTheStoredListWithTotalAddRowAndMenu()
    {
        // Rows are put straight into the database before start(), so this checks what the activity
        // loads on launch: Milk's deleted column is null and it is listed, while Gone, whose
        // deleted is 1, is left off the list and out of the total of 5.
        SQLiteDatabase db = new DatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
        db.insert("SSClist", null, item("Milk", 2.5, 2, 5, null));
        db.insert("SSClist", null, item("Gone", 9, 1, 9, 1));
        db.close();

        start();

        assertEquals(1, list().getCount());
        assertEquals("Milk", text(row(0), R.id.list_description));
        assertEquals("x2", text(row(0), R.id.list_multiplier));
        assertEquals(money(5), total());
        assertEquals(View.VISIBLE, m_activity.findViewById(R.id.add_description).getVisibility());
        // The price field starts empty, which keeps add disabled.
        assertFalse(m_activity.findViewById(R.id.add_button).isEnabled());
        // The icon is off although Gone carries a deleted value, so the undo state does not come
        // from the stored deleted column alone.
        assertEquals(R.drawable.ic_menu_revert_off, undoIcon());
        // initAds ran through the ad stand-in: nothing is served, the banner stays hidden
        assertEquals(View.GONE, m_activity.findViewById(R.id.adView).getVisibility());

        // The PopupMenu only supplies an empty Menu for onCreateOptionsMenu to fill; findItem
        // gives null for a missing id, so the loop fails on any item that was not added.
        Menu menu = new PopupMenu(m_activity, view(R.id.totalCounter_counter)).getMenu();
        assertTrue(m_activity.onCreateOptionsMenu(menu));
        for (int id : new int[] {R.id.undo, R.id.share, R.id.clear_list, R.id.settings, R.id.author}) assertNotNull(menu.findItem(id).getTitle());
    }

    @Test
    public void addsItemsWithTheirSumsAndClearsTheFields()
    {
        start();
        // The comma in "2,5" becomes a decimal point and the empty multiplier counts as 1, so Milk
        // sums to 2.5; Bread is 1.2 x3 = 3.6 and the total is 6.1.
        add("Milk", "2,5", "");
        add("Bread", "1.2", "3");

        assertEquals(2, list().getCount());
        assertEquals("x1", text(row(0), R.id.list_multiplier));
        // Without PrefSumForItem the sum line has no per-item part, hence the empty suffix.
        assertEquals(sum(3.6, ""), text(row(1), R.id.list_sum));
        assertEquals("1.2", text(row(1), R.id.list_price));
        assertEquals(money(6.1), total());
        assertEquals("", view(R.id.add_description).getText().toString());
        assertEquals("", view(R.id.add_price).getText().toString());
    }

    @Test
    public void editsAnItemWithPercentAndFixedDiscounts()
    {
        // These two flags are what make the discount line and the per-item part of the sum appear
        // in this test.
        start("PrefDiscounts", "PrefSumForItem");
        add("Cheese", "10", "3");
        add("Ham", "4", "");

        AlertDialog edit = openEdit(0);
        type(edit, R.id.edit_description, "Goat cheese");
        // Spinner position 0 is a percentage and 1 a fixed amount, as the stored "20%" and "1.5"
        // below show.
        type(edit, R.id.edit_discount, "20");
        ((Spinner) edit.findViewById(R.id.spinner_discount)).setSelection(0);
        type(edit, R.id.edit_discount_multiplier, "2");
        click(edit, AlertDialog.BUTTON_POSITIVE);

        assertEquals("Goat cheese", text(row(0), R.id.list_description));
        // 20% of the price 10 is 2, taken twice by the discount multiplier, so the discount line
        // shows 4.
        assertEquals(getString(R.string.discount) + " " + money(4), text(row(0), R.id.list_discount));
        // Cheese sums to 10 x3 - 4 = 26, and the per-item part is that sum over the count: 26 / 3,
        // about 8.67, x3.
        assertEquals(sum(26, " (" + money(26 / 3f) + " x3)"), text(row(0), R.id.list_sum));
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.list_sum).getVisibility());

        edit = openEdit(1);
        type(edit, R.id.edit_price, "5");
        type(edit, R.id.edit_multiplier, "2");
        type(edit, R.id.edit_discount, "1.5");
        ((Spinner) edit.findViewById(R.id.spinner_discount)).setSelection(1);
        type(edit, R.id.edit_discount_multiplier, "2");
        click(edit, AlertDialog.BUTTON_POSITIVE);

        // Ham is now 5 x2 = 10; the fixed 1.5 taken twice gives a discount of 3 and a sum of 7.
        assertEquals(getString(R.string.discount) + " " + money(3), text(row(1), R.id.list_discount));
        // The discount column keeps the kind, a percentage with its sign and a fixed amount as the
        // bare number; the total is 26 + 7 = 33.
        assertEquals("20%|26;1.5|7", query("SELECT discount, sum FROM SSClist"));
        assertEquals(money(33), total());

        // a zero discount is stored as plain "0%" and shows no discount line
        edit = openEdit(1);
        type(edit, R.id.edit_discount, "0.0");
        ((Spinner) edit.findViewById(R.id.spinner_discount)).setSelection(0);
        click(edit, AlertDialog.BUTTON_POSITIVE);
        assertEquals("0%", query("SELECT discount FROM SSClist WHERE description = 'Ham'"));
        assertEquals(View.GONE, row(1).findViewById(R.id.list_discount).getVisibility());
    }

    @Test
    public void deletesFromTheRowTheWarningAndTheEditDialog()
    {
        start();
        add("A", "1", "");
        add("B", "2", "");
        add("C", "3", "");

        // With no confirmation flag the row's delete button acts at once: A goes and the total
        // drops to 2 + 3 = 5.
        row(0).findViewById(R.id.list_delete).performClick();
        assertEquals(2, list().getCount());
        assertEquals(money(5), total());

        // restartWith re-creates the activity so the new flag is read; the list survives because
        // it lives in the database.
        restartWith("PrefDeletingConfirmation");
        row(0).findViewById(R.id.list_delete).performClick();
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, list().getCount());

        // PrefDeletingConfirmation is still set, since setFlags never clears a flag, so deleting
        // from the edit dialog also asks first.
        restartWith("PrefMoveDeleteButton");
        assertEquals(View.GONE, row(0).findViewById(R.id.list_delete).getVisibility());
        AlertDialog edit = openEdit(0);
        edit.findViewById(R.id.edit_delete).performClick();
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        // Confirming a delete from the edit dialog closes the edit dialog as well.
        assertFalse(edit.isShowing());

        assertEquals(0, list().getCount());
        assertEquals(money(0), total());
        // Deleted rows stay in the table: the deleted column numbers them in the order they went,
        // A as 1, then B as 2 and C as 3.
        assertEquals("A|1;B|2;C|3", query("SELECT description, deleted FROM SSClist"));
    }

    @Test
    public void undoRestoresInReverseOrderOfDeletion()
    {
        start();
        add("A", "1", "");
        add("B", "2", "");
        // Both clicks hit row 0: the first deletes A, after which B moves up to row 0 and is
        // deleted by the second.
        row(0).findViewById(R.id.list_delete).performClick();
        row(0).findViewById(R.id.list_delete).performClick();
        assertEquals(R.drawable.ic_menu_revert, undoIcon());

        menu(R.id.undo);
        // The last deletion comes back first, so B returns alone and the icon stays on while A is
        // still deleted.
        assertEquals("B", text(row(0), R.id.list_description));
        assertEquals(1, list().getCount());
        assertEquals(R.drawable.ic_menu_revert, undoIcon());

        menu(R.id.undo);
        assertEquals(2, list().getCount());
        assertEquals(money(3), total());
        assertEquals(R.drawable.ic_menu_revert_off, undoIcon());
        // Read with a default of -1, so this passes only if the key was written and set back to 0.
        assertEquals(0, preferences().getInt("PrefDeletedID", -1));

        menu(R.id.undo);
        // A third undo has nothing left and only shows the undo_end toast.
        assertEquals(getString(R.string.undo_end), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void clearsTheListAfterTheWarning()
    {
        start();
        add("A", "1", "");
        add("B", "2", "");
        row(0).findViewById(R.id.list_delete).performClick();

        menu(R.id.clear_list);
        click(dialog(), AlertDialog.BUTTON_POSITIVE);

        assertEquals(0, list().getCount());
        // An empty result means no rows at all: clearing also removes the already deleted A from
        // the table, unlike a row deletion, and nothing is left to undo.
        assertEquals("", query("SELECT _id FROM SSClist"));
        assertEquals(money(0), total());
        assertEquals(0, preferences().getInt("PrefDeletedID", -1));
        assertEquals(R.drawable.ic_menu_revert_off, undoIcon());
    }

    @Test
    public void settingsAreSavedOnOkAndNotOnCancel()
    {
        start();
        add("Milk", "2", "");

        menu(R.id.settings);
        AlertDialog settings = dialog();
        // Each performClick toggles a box from its stored state; all start unchecked here except
        // descriptions, which starts checked.
        settings.findViewById(R.id.checkBox_settings_numbering).performClick();
        ((Spinner) settings.findViewById(R.id.spinner_numbering)).setSelection(1);
        settings.findViewById(R.id.checkBox_settings_descriptions).performClick();
        for (int id : new int[] {R.id.checkBox_settings_discounts, R.id.checkBox_settings_deleting_confirmation, R.id.checkBox_settings_move_delete_button, R.id.checkBox_settings_sum_for_item}) settings.findViewById(id).performClick();
        click(settings, AlertDialog.BUTTON_POSITIVE);

        for (String flag : new String[] {"PrefNumbering", "PrefDiscounts", "PrefDeletingConfirmation", "PrefMoveDeleteButton", "PrefSumForItem"}) assertTrue(flag, preferences().getBoolean(flag, false));
        assertEquals(1, preferences().getInt("PrefNumberingSpinner", 0));
        // The descriptions box started checked, so its one click turns it off; the default true
        // makes a missing key fail.
        assertFalse(preferences().getBoolean("PrefDescriptions", true));
        // Numbering spinner position 1 gives the big "1." label and hides the small one.
        assertEquals("1.", text(row(0), R.id.list_numbering_big));
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.list_numbering_big).getVisibility());
        assertEquals(View.GONE, row(0).findViewById(R.id.list_numbering_small).getVisibility());
        assertEquals(View.GONE, row(0).findViewById(R.id.list_description).getVisibility());
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.list_sum).getVisibility());
        assertEquals(View.GONE, row(0).findViewById(R.id.list_delete).getVisibility());
        // With descriptions off, the add row's description field is hidden as well as each row's
        // description.
        assertEquals(View.GONE, m_activity.findViewById(R.id.add_description).getVisibility());

        menu(R.id.settings);
        settings = dialog();
        settings.findViewById(R.id.checkBox_settings_numbering).performClick();
        // Cancel leaves the stored flag and the rows as they were after the first OK.
        click(settings, AlertDialog.BUTTON_NEGATIVE);
        assertTrue(preferences().getBoolean("PrefNumbering", false));
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.list_numbering_big).getVisibility());
    }

    @Test
    public void suggestsRecentPricesForADescription()
    {
        start("PrefSuggestions");
        add("milk", "2.5", "");
        add(" MILK ", "3", "");

        // Descriptions match regardless of case and surrounding spaces, so "milk" and " MILK "
        // both count for "Milk"; the newest price comes first and unused buttons are hidden.
        view(R.id.add_description).setText("Milk");
        assertEquals(money(3), view(R.id.add_suggest_1).getText().toString());
        assertEquals(money(2.5), view(R.id.add_suggest_2).getText().toString());
        assertEquals(View.GONE, view(R.id.add_suggest_3).getVisibility());

        view(R.id.add_suggest_2).performClick();
        // Clicking a suggestion puts the bare number in the price field, not the currency text on
        // the button.
        assertEquals("2.5", view(R.id.add_price).getText().toString());

        // a price saved in the edit dialog is learnt too
        AlertDialog edit = openEdit(0);
        type(edit, R.id.edit_price, "4");
        click(edit, AlertDialog.BUTTON_POSITIVE);
        view(R.id.add_description).setText("milk");
        assertEquals(money(4), view(R.id.add_suggest_1).getText().toString());
    }

    @Test
    public void sharesTheListWithTotalAndDatedSubject()
    {
        start("PrefDiscounts");
        add("Milk", "2.5", "2");
        add("Tea", "3", "");
        AlertDialog edit = openEdit(0);
        type(edit, R.id.edit_discount, "10");
        ((Spinner) edit.findViewById(R.id.spinner_discount)).setSelection(0);
        type(edit, R.id.edit_discount_multiplier, "2");
        click(edit, AlertDialog.BUTTON_POSITIVE);
        edit = openEdit(1);
        type(edit, R.id.edit_discount, "0.5");
        ((Spinner) edit.findViewById(R.id.spinner_discount)).setSelection(1);
        type(edit, R.id.edit_discount_multiplier, "3");
        click(edit, AlertDialog.BUTTON_POSITIVE);

        menu(R.id.share);

        Intent chooser = shadowOf(m_activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        String line = System.lineSeparator();
        String discount = " (" + getString(R.string.discount) + " ";
        // Each line is number, description, price and count, then the discount with its count, a
        // percentage as stored and a fixed amount as money. The total 6 is (5 - 0.25 x2) + (3 -
        // 0.5 x3) = 4.5 + 1.5.
        assertEquals("1) Milk " + money(2.5) + " x2" + discount + "10% x2)" + line + "2) Tea " + money(3) + " x1" + discount + money(0.5) + " x3)" + line + getString(R.string.total) + " " + money(6), send.getStringExtra(Intent.EXTRA_TEXT));
        // The subject ends with the current date and time in parentheses, shaped as year.month.day
        // hours:minutes.
        assertTrue(send.getStringExtra(Intent.EXTRA_SUBJECT).matches(getString(R.string.share_subject) + " \\(\\d{4}\\.\\d\\d\\.\\d\\d \\d\\d:\\d\\d\\)"));
    }

    @Test
    public void showsTheAuthorDialogAndRatesTheApp()
    {
        start();
        menu(R.id.author);
        AlertDialog author = dialog();
        assertTrue(author.isShowing());

        rateButton(author).performClick();

        Intent rate = shadowOf(m_activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        // The rate button opens a market details view for the app's own package.
        assertEquals("market://details?id=com.m.simpleshoppingcalculator", rate.getDataString());
    }

    @Test
    public void keepsOpenDialogsAndTheirInputAcrossARestart()
    {
        start("PrefDeletingConfirmation");
        add("Milk", "2", "3");

        // Only the price is emptied, so OK is disabled before the restart.
        type(openEdit(0), R.id.edit_price, "");
        AlertDialog edit = restartShowingANewDialog();
        assertEquals("Milk", ((TextView) edit.findViewById(R.id.edit_description)).getText().toString());
        // The emptied price comes back as "0.0", which still keeps OK disabled.
        assertEquals("0.0", ((TextView) edit.findViewById(R.id.edit_price)).getText().toString());
        assertFalse(edit.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        type(edit, R.id.edit_price, "7");
        EditText multiplier = edit.findViewById(R.id.edit_multiplier);
        // Focus and cursor are set on the multiplier so it is saved mid-edit; the restored field
        // reads "3", not "3.0".
        multiplier.requestFocus();
        multiplier.setText("3.0");
        multiplier.setSelection(3);
        edit = restartShowingANewDialog();
        assertEquals("3", ((TextView) edit.findViewById(R.id.edit_multiplier)).getText().toString());
        click(edit, AlertDialog.BUTTON_POSITIVE);
        // The row takes the values typed across both restarts: 7 x3 = 21.
        assertEquals(money(21), total());

        menu(R.id.settings);
        dialog().findViewById(R.id.checkBox_settings_numbering).performClick();
        assertTrue(((CheckBox) restartShowingANewDialog().findViewById(R.id.checkBox_settings_numbering)).isChecked());
        // The numbering box was checked but not confirmed, so the restored dialog shows it checked
        // while the preference is still unset.
        assertFalse(preferences().getBoolean("PrefNumbering", false));
        click(dialog(), AlertDialog.BUTTON_NEGATIVE);

        row(0).findViewById(R.id.list_delete).performClick();
        // The delete confirmation survives the restart and its OK still deletes the row.
        click(restartShowingANewDialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, list().getCount());

        menu(R.id.clear_list);
        assertEquals(getString(R.string.clear_warning_title), shadowOf(restartShowingANewDialog()).getTitle().toString());
        click(dialog(), AlertDialog.BUTTON_NEGATIVE);

        menu(R.id.author);
        // rateButton throws when no rate button is found, so this checks that the restored author
        // dialog still has one.
        rateButton(restartShowingANewDialog());
    }

    // --- the rules the jobs rest on ---

    @Test
    public void zeroOrEmptyPricesAndMultipliersDisableAddAndOk()
    {
        start();
        View addButton = m_activity.findViewById(R.id.add_button);
        view(R.id.add_price).setText("0");
        assertFalse(addButton.isEnabled());
        // Leaving the field with Next puts the error_zero error on a zero price.
        view(R.id.add_price).onEditorAction(EditorInfo.IME_ACTION_NEXT);
        assertEquals(getString(R.string.error_zero), view(R.id.add_price).getError().toString());
        // "-." holds no number and also disables add.
        view(R.id.add_price).setText("-.");
        assertFalse(addButton.isEnabled());
        view(R.id.add_price).setText("3");
        assertTrue(addButton.isEnabled());
        view(R.id.add_multiplier).setText("0");
        assertFalse(addButton.isEnabled());
        // Done on a zero multiplier shows the error instead of adding a row.
        view(R.id.add_multiplier).onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(getString(R.string.error_zero), view(R.id.add_multiplier).getError().toString());
        assertEquals(0, list().getCount());
        view(R.id.add_multiplier).setText("");
        // An empty multiplier counts as 1, so add is enabled again, and Done on the multiplier
        // field adds the row.
        assertTrue(addButton.isEnabled());
        view(R.id.add_multiplier).onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(1, list().getCount());

        AlertDialog edit = openEdit(0);
        View ok = edit.getButton(AlertDialog.BUTTON_POSITIVE);
        type(edit, R.id.edit_price, "");
        assertFalse(ok.isEnabled());
        type(edit, R.id.edit_price, "5");
        assertTrue(ok.isEnabled());
        type(edit, R.id.edit_multiplier, "0");
        assertFalse(ok.isEnabled());
        // Back to an empty multiplier; the zero discount multiplier alone then disables OK.
        type(edit, R.id.edit_multiplier, "");
        type(edit, R.id.edit_discount_multiplier, "0");
        assertFalse(ok.isEnabled());
        type(edit, R.id.edit_discount_multiplier, "2");
        assertTrue(ok.isEnabled());
        type(edit, R.id.edit_price, "0");
        // Back dismisses the dialog without saving, so the reopened dialog loads the stored price
        // rather than the typed 0, and a valid multiplier is enough to enable OK.
        edit.onBackPressed();
        edit = openEdit(0);
        type(edit, R.id.edit_multiplier, "2");
        assertTrue(edit.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
    }

    @Test
    public void priceFieldsTakeACommaAndKeepOnePointAndALeadingMinus()
    {
        start();
        // A comma is turned into a point and any later point is dropped: "1,2.3" becomes "1.2.3"
        // and then "1.23".
        view(R.id.add_price).setText("1,2.3");
        assertEquals("1.23", view(R.id.add_price).getText().toString());
        // A minus is kept only as the first character: "-1.2.-3" loses its second point and its
        // second minus.
        view(R.id.add_price).setText("-1.2.-3");
        assertEquals("-1.23", view(R.id.add_price).getText().toString());
        view(R.id.add_price).setText("1,5");
        view(R.id.add_button).performClick();
        // The typed "1,5" shows as "1.5" in the field and is stored as the number 1.5.
        assertEquals("1.5", query("SELECT price FROM SSClist"));
    }

    @Test
    public void suggestionsMoveAStoredPriceFirstAndReplaceTheOldest()
    {
        start("PrefSuggestions");
        for (int price = 1; price <= 5; price++) add("Tea", "" + price, "");
        // suggestions_order holds one digit per suggestion column, that price's recency rank with
        // 1 the newest: after 1 to 5, price 1 in suggestion1 has rank 5 and price 5 rank 1.
        assertEquals("54321", query("SELECT suggestions_order FROM SSCsuggest"));
        // A price already stored moves to rank 1 and only the ranks ahead of it shift back one: 3
        // goes from 3 to 1, while 4 and 5 go from 2 and 1 to 3 and 2, giving 54132.
        add("Tea", "3", "");
        assertEquals("54132", query("SELECT suggestions_order FROM SSCsuggest"));
        // A new price replaces the rank-5 entry, price 1 in suggestion1, and takes rank 1 while
        // the others each move back one: 15243.
        add("Tea", "6", "");
        assertEquals("15243", query("SELECT suggestions_order FROM SSCsuggest"));

        view(R.id.add_description).setText("tea");
        int[] buttons = {R.id.add_suggest_1, R.id.add_suggest_2, R.id.add_suggest_3, R.id.add_suggest_4, R.id.add_suggest_5};
        double[] prices = {6, 3, 5, 4, 2};
        // Buttons follow rank: 6 (rank 1), then 3, 5, 4 and 2.
        for (int i = 0; i < buttons.length; i++) assertEquals(money(prices[i]), view(buttons[i]).getText().toString());
    }

    // --- helpers ---

    @After
    public void finish()
    {
        // Runs after every test, so each test must call start() first or m_controller is null
        // here.
        m_controller.pause().stop().destroy();
    }

    private void start(String... flags)
    {
        // Flags go in before the activity is built so it finds them when it starts; setup() then
        // takes it through create, start, resume and visible.
        setFlags(flags);
        m_controller = Robolectric.buildActivity(MainListActivity.class).setup();
        m_activity = m_controller.get();
    }

    private void restartWith(String... flags)
    {
        setFlags(flags);
        restart();
    }

    private void restart()
    {
        // recreate() destroys the current instance and builds a new one from its saved state, so
        // m_activity must point to the new instance.
        m_activity = m_controller.recreate().get();
    }

    /** Restarts with a dialog open: the dialog shown after the restart is a new one. */
    private AlertDialog restartShowingANewDialog()
    {
        // getLatestAlertDialog keeps returning the old dialog unless the new instance shows its
        // own, so assertNotSame proves the dialog was re-created.
        AlertDialog before = dialog();
        restart();
        assertNotSame(before, dialog());
        assertTrue(dialog().isShowing());
        return dialog();
    }

    private void setFlags(String... flags)
    {
        SharedPreferences.Editor editor = preferences().edit();
        // Only ever sets flags to true; since nothing clears them, flags pile up across
        // restartWith calls within one test.
        for (String flag : flags) editor.putBoolean(flag, true);
        // commit writes synchronously, so the values are there before the activity is built or
        // recreated.
        editor.commit();
    }

    private SharedPreferences preferences()
    {
        // Name and mode must be those the activity reads, or the flags would land in another
        // preferences file.
        return RuntimeEnvironment.getApplication().getSharedPreferences("Preferences", 0);
    }

    private static ContentValues item(String description, double price, double multiplier, double sum, Integer deleted)
    {
        ContentValues values = new ContentValues();
        values.put("description", description);
        values.put("price", price);
        values.put("multiplier", multiplier);
        values.put("sum", sum);
        // A null deleted leaves the column null, which the activity shows as a listed row; the
        // discount columns are never put and stay null.
        values.put("deleted", deleted);
        return values;
    }

    /** Rows joined with ';', columns with '|'. */
    private String query(String sql)
    {
        // Opens its own helper on the same database as the activity and closes it after reading.
        SQLiteDatabase db = new DatabaseHelper(m_activity).getReadableDatabase();
        Cursor cursor = db.rawQuery(sql, null);
        StringBuilder result = new StringBuilder();
        while (cursor.moveToNext())
        {
            if (result.length() > 0) result.append(';');
            // StringBuilder appends a null column as "null".
            for (int i = 0; i < cursor.getColumnCount(); i++) result.append(i > 0 ? "|" : "").append(cursor.getString(i));
        }
        cursor.close();
        db.close();
        return result.toString();
    }

    private void add(String description, String price, String multiplier)
    {
        view(R.id.add_description).setText(description);
        view(R.id.add_price).setText(price);
        view(R.id.add_multiplier).setText(multiplier);
        // The click adds a row only when the price is valid.
        m_activity.findViewById(R.id.add_button).performClick();
    }

    private AlertDialog openEdit(int position)
    {
        // Opens the edit dialog through the row's edit button and returns it as the latest dialog.
        row(position).findViewById(R.id.list_edit).performClick();
        return dialog();
    }

    private void menu(int id)
    {
        // clickMenuItem hands the item with that id to the activity's menu handler, as a tap
        // would.
        shadowOf(m_activity).clickMenuItem(id);
    }

    private AlertDialog dialog()
    {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void click(AlertDialog dialog, int which)
    {
        dialog.getButton(which).performClick();
        // Idling the main looper runs whatever the click posted, so the result is complete before
        // the test reads it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * setText runs the dialog's text watchers, which enable or disable OK as the tests check.
     */
    private static void type(AlertDialog dialog, int id, String text)
    {
        ((TextView) dialog.findViewById(id)).setText(text);
    }

    private static View rateButton(AlertDialog author)
    {
        ArrayList<View> found = new ArrayList<>();
        // Searches the dialog's whole view tree for the rate_it text; get(0) throws when nothing
        // is found.
        author.getWindow().getDecorView().findViewsWithText(found, RuntimeEnvironment.getApplication().getString(R.string.rate_it), View.FIND_VIEWS_WITH_TEXT);
        return found.get(0);
    }

    private ListView list()
    {
        // Idles first so pending list updates are done before the ListView is read.
        shadowOf(Looper.getMainLooper()).idle();
        return m_activity.findViewById(R.id.listView);
    }

    private View row(int position)
    {
        // getChildAt counts laid-out children only, so positions match the list only while every
        // row is on screen, as in these short lists.
        return list().getChildAt(position);
    }

    private TextView view(int id)
    {
        return m_activity.findViewById(id);
    }

    private static String text(View parent, int id)
    {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private String total()
    {
        return view(R.id.totalCounter_counter).getText().toString();
    }

    private int undoIcon()
    {
        // The undo action is looked up as a view in the window; its first compound drawable is the
        // icon on its left, and the shadow reports the resource it came from.
        TextView undo = m_activity.getWindow().getDecorView().findViewById(R.id.undo);
        return shadowOf(undo.getCompoundDrawables()[0]).getCreatedFromResId();
    }

    private String getString(int id)
    {
        return m_activity.getString(id);
    }

    private static String money(double value)
    {
        // Uses the JVM's default locale, so 6.1 becomes "$6.10" under a US locale.
        return NumberFormat.getCurrencyInstance().format(value);
    }

    private String sum(double value, String perItem)
    {
        // Sum label, a space, the money value, then the optional per-item part.
        return getString(R.string.sum) + " " + money(value) + perItem;
    }
}
