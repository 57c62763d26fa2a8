/*
 * Runs a shopping list screen that totals its items. Each item has a price, a multiplier, an
 * optional discount and a description, and lives in the SQLite table SSClist. A cursor over rows
 * whose deleted column is null feeds the list, and the SUM of their stored sum column becomes the
 * shown total. Items are added through the add bar and changed through an edit dialog that is
 * rebuilt each time; deleting only stamps a rising counter into deleted, so undo can restore the
 * latest stamp. With suggestions on, every saved price is also ranked per capitalized description
 * in SSCsuggest and offered back on five buttons, while settings and the undo counter persist in
 * shared preferences and onSaveInstanceState with onCreate reopen whichever dialog was showing.
 */
package com.m.simpleshoppingcalculator;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MainListActivity extends Activity {

    /**
     * Opened in configList and closed in onDestroy. Every list, suggestion, total and undo query
     * goes through it, so nothing that touches the database may run before configList.
     */
    private SQLiteDatabase m_db;
    /**
     * Live query of SSClist rows whose deleted column is null, shared by the adapter and
     * getShareText. updateList requeries this same object instead of replacing it, so both keep a
     * valid reference.
     */
    private Cursor m_cursor;

    private SimpleCursorAdapter m_listAdapter;
    private ListView m_listView;

    /**
     * Columns the base SimpleCursorAdapter binding copies into the views of m_to, position by
     * position: price into list_price and description into list_description.
     */
    private final String[] m_from = {"price", "description"};
    private final int[] m_to = {R.id.list_price, R.id.list_description};

    /**
     * Add-bar inputs and the total label, looked up in configList; the price and multiplier fields
     * get normalizing watchers in setAddDialogWathcers.
     */
    private TextView m_addDescriptionText, m_addPriceText, m_addMultiplierText, m_totalText;
    private Button m_addButton;
    /**
     * Button n shows the suggestion currently ranked n for the typed description; showSuggestion
     * fills and reveals them, and hideSuggest hides all five.
     */
    private Button m_suggestButton1, m_suggestButton2, m_suggestButton3, m_suggestButton4, m_suggestButton5;

    /**
     * m_total is the rounded total last written by updateTotal, which getShareText reuses.
     * m_suggestPriceN holds the price behind suggestion button N and is copied into the price
     * field on click.
     */
    private float m_total = 0.0F, m_suggestPrice1 = 0.0F, m_suggestPrice2 = 0.0F, m_suggestPrice3 = 0.0F, m_suggestPrice4 = 0.0F, m_suggestPrice5 = 0.0F;
    /**
     * Counts soft deletes: each delete stamps the next value into the row's deleted column, and
     * undo restores the rows holding the highest stamp and then counts down. Example: deleting two
     * rows stamps 1 and 2 and leaves 2 here; one undo brings back the row stamped 2 and leaves 1.
     * Persisted as PrefDeletedID so undo survives restarts.
     */
    private int m_deletedID = 0; // 0 - means undo is not possible
    /**
     * Display and behavior switches read by bindView, the add bar and both dialogs. loadParams
     * reads them from preferences, and the settings dialog's OK button changes and saves them.
     */
    private boolean m_numbringChecked = false, m_discountsChecked = false, m_descriptionsChecked = true, m_suggestionsChecked = false, m_deleteConfirmationChecked = false, m_moveDeleteButtonChecked = false, m_sumforItemChecked = false;
    /**
     * Persisted as PrefNumberingSpinner and taken from the settings spinner position; bindView
     * treats any value other than 1 like 0.
     */
    private int m_spinnerNumberingState = 0; // 0 - 1,2,...   1 - 1.,2.,...

    /**
     * Settings dialog widgets, rebound every time settings() builds a new dialog;
     * onSaveInstanceState reads their unsaved states while that dialog is showing.
     */
    private CheckBox m_settingsDialogNumbringCheckBox, m_settingsDialogDiscountsCheckBox, m_settingsDialogDescriptionsCheckBox, m_settingsDialogSuggestionsCheckBox, m_settingsDialogDeleteConfirmationCheckBox, m_settingsDialogMoveDeleteButtonCheckBox, m_settingsDialogSumForItemCheckBox;
    private Spinner m_settingsDialogSpinner;
    private TextView m_settingsDialogDiscountsTextView;
    private LinearLayout m_settingsDialogLinearLayout;

    /**
     * Re-entry guards for the add-bar watchers. afterTextChanged rewrites the text with s.replace,
     * which fires the watcher again, and the flag makes that inner call return at once.
     */
    private boolean m_addPriceEditTextRun = false, m_addMultiplierEditTextRun = false, m_addDescriptionEditTextRun = false;

    /**
     * Fields of the edit dialog, replaced each time showEditDialog inflates a new layout;
     * onSaveInstanceState reads them while the dialog is showing.
     */
    private EditText m_editPriceEditText = null, m_editMultiplierEditText = null, m_editDiscountEditText = null, m_editDiscountMultiplierEditText = null, m_editDescriptionEditText = null;
    private Spinner m_editDiscountSpinnerType;
    /**
     * Selection of the form _id = '<id>' naming the row that the open edit dialog updates or
     * deletes.
     */
    private String m_editDialogWhereID;
    /**
     * Re-entry guards for the edit-dialog watchers, needed for the same reason as the add-bar
     * guards.
     */
    private boolean m_editPriceEditTextRun = false, m_editMultiplierEditTextRun = false, m_editDiscountEditTextRun = false, m_editDiscountMultiplierEditTextRun = false;
    /**
     * The edit dialog's OK button is enabled only while all three flags are true; the watchers,
     * the editor-action handlers and onCreate's restore path read or set them.
     */
    private boolean m_editDialogMultiplierO = true, m_editDialogDiscountMultiplierO = true, m_editDialogPriceO = true; // O - Okay number format, okay not equal to zero
    /**
     * Add-bar counterparts: an empty price counts as zero, so it starts invalid, while an empty
     * multiplier means 1 and starts valid.
     */
    private boolean m_addDialogPriceO = false, m_addDialogMultiplierO = true;

    /**
     * Latest instance of each dialog, kept so onSaveInstanceState can ask which one is showing.
     */
    private AlertDialog m_clearWarningDialog, m_settingsDialog, m_authorDialog, m_editDialog, m_deleteWarningDialog;

    /**
     * Set in onCreateOptionsMenu and null until then, which loadParams and clearList check before
     * changing the undo icon.
     */
    private Menu m_optionsMenu;

    /**
     * Formats every shown amount and the share text; updateTotal rebuilds it from the current
     * default locale.
     */
    private NumberFormat m_currencyFormat = NumberFormat.getCurrencyInstance();

    /**
     * Assigned in loadParams; saveParams edits it, so loadParams must have run first.
     */
    private SharedPreferences m_SharedPreferences;

    /**
     * Kept in fields so the OK and Cancel handlers can detach the same watcher objects they
     * attached.
     */
    private TextWatcher mEditPriceWatcher, mEditMultiplierWatcher, mEditDiscountWatcher, mEditDiscountMultiplierWatcher;

    /**
     * Whether each dialog was showing, sampled in onSaveInstanceState only for dialogs that exist;
     * otherwise a flag stays as last sampled.
     */
    private boolean m_clearwarningDialogBoolean = false, m_settingsDialogBoolean = false, m_authorDialogBoolean = false, m_editDialogBoolean = false, m_deleteWarningDialogBoolean = false;

    /**
     * Kept outside the dialog so onSaveInstanceState can store it and onCreate can reopen the
     * confirmation for the same row.
     */
    private String m_deleteWarningDialogWhereID;

    /**
     * Which edit field had focus and its caret start, restored by the edit dialog's show listener;
     * 0 and -1 mean price with the caret at the end.
     */
    private int m_editDialogFocusedInputID = 0, m_editDialogFocusedInputCursorPos = -1;

    /**
     * Rewrites typed text into decimal form: commas become points, then normalizeDecimalNumber
     * drops extra points and inner minus signs. Example: "1,2,3" becomes "1.2.3" and then "1.23".
     * The watchers put the result back into the same Editable.
     */
    private Editable toNumber(Editable mEdit)
    {
        String mText = mEdit.toString();
        mText = mText.replace(',', '.');
        return new SpannableStringBuilder(normalizeDecimalNumber(mText));
    }

    /**
     * Reads a field as a number string that Float.parseFloat can take, or as empty. After the same
     * normalization as toNumber, a lone "-", "." or "-." becomes empty. Example: "-," turns into
     * "-." and then "". Callers treat empty as their own default.
     */
    private String getText(TextView mTextView)
    {
        String mText = mTextView.getText().toString();
        mText = mText.replace(',', '.');
        mText = normalizeDecimalNumber(mText);  final String mNumberStarter = "-", mPointChar = ".";
        if (mText.equals(mNumberStarter) || mText.equals(mPointChar) || mText.equals(mNumberStarter + mPointChar)) mText = "";
        return mText;
    }

    /**
     * Re-runs m_cursor's query in place so the list reflects inserts, updates and soft deletes;
     * callers follow it with updateTotal when the sum may have changed.
     */
    private void updateList()
    {
        m_cursor.requery();
    }

    /**
     * Wires the edit dialog's keyboard action keys into a focus cycle: description, price,
     * multiplier, then the discount fields when shown, then back to description or price. Each
     * handler returns true for Next, Done or Enter so the default action is skipped. Each also
     * marks every other field whose validity flag is false with the zero error.
     */
    private void setEditDialogListeners(final EditText mEditDialogDescriptionEditText, final EditText mEditDialogPriceEditText, final EditText mEditDialogMultiplierEditText, final EditText mEditDialogDiscountEditText, final EditText mEditDialogDiscountMultiplierEditText)
    {
        mEditDialogDescriptionEditText.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                // event is null for plain editor actions, so the Enter key check must test it
                // first.
                if (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
                {
                    // Description has no validity rule, so focus always moves on to price.
                    mEditDialogPriceEditText.requestFocus();
                    if (!m_editDialogPriceO) mEditDialogPriceEditText.setError(getResources().getString(R.string.error_zero));
                    if (!m_editDialogMultiplierO) mEditDialogMultiplierEditText.setError(getResources().getString(R.string.error_zero));
                    if (!m_editDialogDiscountMultiplierO) mEditDialogDiscountMultiplierEditText.setError(getResources().getString(R.string.error_zero));
                    return true;
                }
                return false;
            }
        });

        mEditDialogPriceEditText.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                // Previous is left to the default handling by returning false.
                if (actionId != EditorInfo.IME_ACTION_PREVIOUS && (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)))
                {
                    // An invalid price keeps focus and shows the error instead of moving to the
                    // multiplier.
                    if (m_editDialogPriceO) mEditDialogMultiplierEditText.requestFocus();
                    else mEditDialogPriceEditText.setError(getResources().getString(R.string.error_zero));
                    if (!m_editDialogMultiplierO) mEditDialogMultiplierEditText.setError(getResources().getString(R.string.error_zero));
                    if (!m_editDialogDiscountMultiplierO) mEditDialogDiscountMultiplierEditText.setError(getResources().getString(R.string.error_zero));
                    return true;
                }
                else return false;
            }
        });

        mEditDialogMultiplierEditText.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                if (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
                {
                    if (m_editDialogMultiplierO)
                    {
                        // The next stop depends on what is shown: the discount row if discounts
                        // are enabled, else the description if visible, else back to price.
                        if (m_discountsChecked) mEditDialogDiscountEditText.requestFocus();
                        else if (m_descriptionsChecked) mEditDialogDescriptionEditText.requestFocus();
                        else mEditDialogPriceEditText.requestFocus();
                    }
                    else mEditDialogMultiplierEditText.setError(getResources().getString(R.string.error_zero));
                    if (!m_editDialogPriceO) mEditDialogPriceEditText.setError(getResources().getString(R.string.error_zero));
                    if (!m_editDialogDiscountMultiplierO) mEditDialogDiscountMultiplierEditText.setError(getResources().getString(R.string.error_zero));
                    return true;
                }
                else return false;
            }
        });

        mEditDialogDiscountEditText.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                if (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
                {
                    // The discount amount accepts zero and empty, so focus moves on without a
                    // check of its own.
                    mEditDialogDiscountMultiplierEditText.requestFocus();
                    if (!m_editDialogPriceO) mEditDialogPriceEditText.setError(getResources().getString(R.string.error_zero));
                    if (!m_editDialogMultiplierO) mEditDialogMultiplierEditText.setError(getResources().getString(R.string.error_zero));
                    if (!m_editDialogDiscountMultiplierO) mEditDialogDiscountMultiplierEditText.setError(getResources().getString(R.string.error_zero));
                    return true;
                }
                else return false;
            }
        });

        mEditDialogDiscountMultiplierEditText.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                if (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
                {
                    if (m_editDialogDiscountMultiplierO)
                    {
                        // The cycle closes here: back to description when it is shown, otherwise
                        // to price.
                        if (m_descriptionsChecked) mEditDialogDescriptionEditText.requestFocus();
                        else mEditDialogPriceEditText.requestFocus();
                    }
                    else mEditDialogDiscountMultiplierEditText.setError(getResources().getString(R.string.error_zero));
                    if (!m_editDialogPriceO) mEditDialogPriceEditText.setError(getResources().getString(R.string.error_zero));
                    if (!m_editDialogMultiplierO) mEditDialogMultiplierEditText.setError(getResources().getString(R.string.error_zero));
                    return true;
                }
                else return false;
            }
        });
    }

    /**
     * Attaches watchers that normalize each numeric edit field as the user types and keep the OK
     * button in step with the validity flags. Price is invalid when it reads as zero. The
     * multiplier and discount multiplier are invalid only when zero, since empty means 1. The
     * discount amount is normalized but never blocks OK. The watchers reach m_editDialog's button,
     * which works because showEditDialog fills the fields before attaching them.
     */
    private void setEditDialogWatchers(final TextView m_editDialogPriceEditText, final TextView m_editDialogMultiplierEditText, final TextView m_editDialogDiscountEditText, final TextView m_editDialogDiscountMultiplierEditText)
    {
        mEditPriceWatcher = new TextWatcher()
        {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            public void afterTextChanged(Editable s)
            {
                // The replace below fires this watcher again; the flag turns that nested call into
                // a no-op and is cleared only after the checks.
                if (!m_editPriceEditTextRun)
                {
                    m_editPriceEditTextRun = true;
                    s.replace(0, s.length(), toNumber(s));
                    float m_priceFloat = 0.0f;
                    String mPrice = s.toString();
                    final String mNumberStarter = "-", mPointChar = ".";
                    // Empty and partial inputs count as a zero price. Example: "-." becomes "0",
                    // parses to 0 and disables OK.
                    if (mPrice.equals("") || mPrice.equals(mNumberStarter) || mPrice.equals(mPointChar) || mPrice.equals(mNumberStarter + mPointChar)) mPrice = "0";
                    m_priceFloat = Float.parseFloat(mPrice);
                    // A zero price disables OK at once; a non-zero one enables it only if the
                    // other two flags are also true.
                    if (m_priceFloat == 0.0f)
                    {
                        m_editDialogPriceO = false;
                        m_editDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                    }
                    else
                    {
                        m_editDialogPriceO = true;
                        if (m_editDialogMultiplierO && m_editDialogDiscountMultiplierO) m_editDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                        else m_editDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                    }
                    m_editPriceEditTextRun = false;
                }
            }
        };
        m_editDialogPriceEditText.addTextChangedListener(mEditPriceWatcher);

        mEditMultiplierWatcher = new TextWatcher()
        {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            public void afterTextChanged(Editable s)
            {
                if (!m_editMultiplierEditTextRun)
                {
                    m_editMultiplierEditTextRun = true;
                    s.replace(0, s.length(), toNumber(s));
                    float m_multiplierFloat = 0.0f;
                    String mMultiplier = s.toString();
                    final String mNumberStarter = "-", mPointChar = ".";
                    // A partial number counts as zero and blocks OK, while an empty field counts
                    // as the default of 1. Example: "" gives 1 and stays valid, while "." gives 0
                    // and disables OK.
                    if (mMultiplier.equals(mNumberStarter) || mMultiplier.equals(mPointChar) || mMultiplier.equals(mNumberStarter + mPointChar)) mMultiplier = "0";
                    if (mMultiplier.equals("")) mMultiplier = "1";
                    m_multiplierFloat = Float.parseFloat(mMultiplier);
                    if (m_multiplierFloat == 0.0f)
                    {
                        m_editDialogMultiplierO = false;
                        m_editDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                    }
                    else
                    {
                        m_editDialogMultiplierO = true;
                        if (m_editDialogPriceO && m_editDialogDiscountMultiplierO) m_editDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                        else m_editDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                    }
                    m_editMultiplierEditTextRun = false;
                }
            }
        };
        m_editDialogMultiplierEditText.addTextChangedListener(mEditMultiplierWatcher);

        mEditDiscountWatcher = new TextWatcher()
        {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            public void afterTextChanged(Editable s)
            {
                if (!m_editDiscountEditTextRun)
                {
                    m_editDiscountEditTextRun = true;
                    // Only normalization here: zero and empty are allowed, and the OK handler
                    // turns empty into "0".
                    s.replace(0, s.length(), toNumber(s));
                    m_editDiscountEditTextRun = false;
                }
            }
        };
        m_editDialogDiscountEditText.addTextChangedListener(mEditDiscountWatcher);

        mEditDiscountMultiplierWatcher = new TextWatcher()
        {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            public void afterTextChanged(Editable s)
            {
                if (!m_editDiscountMultiplierEditTextRun)
                {
                    m_editDiscountMultiplierEditTextRun = true;
                    s.replace(0, s.length(), toNumber(s));
                    float m_discountMultiplierFloat = 0.0f;
                    String mDiscountMultiplier = s.toString();
                    final String mNumberStarter = "-", mPointChar = ".";
                    // Same rule as the multiplier: partial input is zero, and empty is 1.
                    if (mDiscountMultiplier.equals(mNumberStarter) || mDiscountMultiplier.equals(mPointChar) || mDiscountMultiplier.equals(mNumberStarter + mPointChar)) mDiscountMultiplier = "0";
                    if (mDiscountMultiplier.equals("")) mDiscountMultiplier = "1";
                    m_discountMultiplierFloat = Float.parseFloat(mDiscountMultiplier);
                    if (m_discountMultiplierFloat == 0.0f)
                    {
                        m_editDialogDiscountMultiplierO = false;
                        m_editDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                    }
                    else
                    {
                        m_editDialogDiscountMultiplierO = true;
                        if (m_editDialogPriceO && m_editDialogMultiplierO) m_editDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                        else m_editDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                    }
                    m_editDiscountMultiplierEditTextRun = false;
                }
            }
        };
        m_editDialogDiscountMultiplierEditText.addTextChangedListener(mEditDiscountMultiplierWatcher);
    }

    /**
     * Asks before deleting a list row. The where-ID goes into a field rather than only into the
     * listener, so onSaveInstanceState can save it; OK reads the field and calls deleteFromList.
     */
    private void showDeleteWarning(final String mWhereID)
    {
        m_deleteWarningDialogWhereID = mWhereID;
        final AlertDialog.Builder mDeleteDialogBuilder = new AlertDialog.Builder(this);
        LayoutInflater mDeleteDialogLayoutInfalter = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

        mDeleteDialogBuilder.setTitle(R.string.delete_warning_title);

        mDeleteDialogBuilder.setView(mDeleteDialogLayoutInfalter.inflate(R.layout.delete_warning_dialog, null));

        mDeleteDialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                deleteFromList(m_deleteWarningDialogWhereID);
            }
        });

        mDeleteDialogBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                dialog.cancel();
            }
        });

        // Kept in m_deleteWarningDialog so onSaveInstanceState can see whether it is showing.
        m_deleteWarningDialog = mDeleteDialogBuilder.create();

        m_deleteWarningDialog.show();
    }

    /**
     * Records mValue as a price suggestion for the description, keyed by its trimmed and
     * capitalized form in SSCsuggest. A row holds up to five prices and a five-digit
     * suggestions_order: the first digit ranks suggestion1 and the last ranks suggestion5, with 1
     * newest and 0 marking an empty slot. Three passes run in turn, each only when nothing earlier
     * matched: promote a price already present to rank 1, fill the first empty slot, or overwrite
     * the rank-5 price. Both callers pass a non-zero price.
     */
    private void updateSuggest(final String mDescription, final float mValue)
    {
        // Empty or one-space descriptions are not recorded. capitalize needs at least one
        // character, and trimSpaces never shortens a non-empty string to nothing.
        if (!"".equals(mDescription) && !" ".equals(mDescription))
        {
            final String mQuery = "SELECT * FROM SSCsuggest WHERE description = ?";
            // The lookup key matches the stored key only after the same trimSpaces and capitalize,
            // so " mILK" and "Milk " share a row.
            final Cursor m_cursor_suggest = m_db.rawQuery(mQuery, new String[] {capitalize(trimSpaces(mDescription))});

            // First price for this description: it fills suggestion1 with rank 1, the four other
            // slots stay 0, and the order 10000 marks them empty.
            if (m_cursor_suggest.getCount() < 1)
            {
                ContentValues newCVal = new ContentValues();
                newCVal.put("description", capitalize(trimSpaces(mDescription)));
                newCVal.put("suggestion1", mValue);
                newCVal.put("suggestion2", "0");
                newCVal.put("suggestion3", "0");
                newCVal.put("suggestion4", "0");
                newCVal.put("suggestion5", "0");
                newCVal.put("suggestions_order", "10000");

                m_db.insert("SSCsuggest", null, newCVal);
            }
            else
            {
                m_cursor_suggest.moveToFirst();

                // suggestions_order holds the rank of each of the five suggestions as one decimal digit
                int mOrder = m_cursor_suggest.getInt(m_cursor_suggest.getColumnIndex("suggestions_order"));

                // Column 0 holds each slot's rank digit and column 1 its price, with slot i being
                // suggestion(i+1).
                float[][] mArray = new float[5][2];

                mArray[0][1] = m_cursor_suggest.getFloat(m_cursor_suggest.getColumnIndex("suggestion1"));
                mArray[1][1] = m_cursor_suggest.getFloat(m_cursor_suggest.getColumnIndex("suggestion2"));
                mArray[2][1] = m_cursor_suggest.getFloat(m_cursor_suggest.getColumnIndex("suggestion3"));
                mArray[3][1] = m_cursor_suggest.getFloat(m_cursor_suggest.getColumnIndex("suggestion4"));
                mArray[4][1] = m_cursor_suggest.getFloat(m_cursor_suggest.getColumnIndex("suggestion5"));

                // Peels digits off from the right, so slot 4 gets the last digit. Example: 32100
                // gives ranks 3, 2, 1, 0, 0.
                for (int i = mArray.length - 1; i >= 0; i--)
                {
                    mArray[i][0] = mOrder % 10;
                    mOrder /= 10;
                }

                boolean mOrderChanged = false;

                // Pass one, for a price already stored: only the first equal slot is promoted, and
                // mOrderChanged stops further matches. Example: with order 21300 and a match in
                // slot 2 (rank 3), ranks 2 and 1 rise to 3 and 2, slot 2 becomes 1, and the order
                // becomes 32100.
                for (int i = 0; i < mArray.length; i++) if (!mOrderChanged && mValue == mArray[i][1])
                {
                    // if [i][1] == mValue
                    for (int j = 0; j < mArray.length; j++) if (mArray[i][0] > mArray[j][0] && mArray[j][0] != 0)
                    {
                        // non-zero entries ranked ahead of it move one place back
                        mArray[j][0]++;
                    }

                    mArray[i][0] = 1;  // move current suggestion first

                    // Rebuilds the five-digit order from the updated ranks, slot 0 first.
                    mOrder = 0;
                    for (int i2 = 0; i2 < mArray.length; i2++) mOrder = mOrder * 10 + (int) mArray[i2][0];

                    mOrderChanged = true;
                }

                if (!mOrderChanged)
                {
                    // look for an empty slot (value 0) to store the new value in

                    boolean mArrayAllZeroCheck = false;

                    // Pass two, for a new price: detect any slot whose price is still 0 and
                    // restart the encoded order from zero.
                    for (int i = 0; i < mArray.length; i++) if (!mArrayAllZeroCheck && mArray[i][1] == 0)
                    {
                        mArrayAllZeroCheck = true;
                        mOrder = 0;
                    }

                    if (mArrayAllZeroCheck)
                    {
                        int mOrderAdder = 1;
                        
                        // Writes the new price into the first empty slot and re-encodes. Slots up
                        // to and including it get rank plus one, so the empty slot's 0 becomes 1,
                        // and slots after it keep their digit. Example: 10000 with slot 1 empty
                        // gives 21000; the next new price gives 32100.
                        for (int i = 0; i < mArray.length; i++)
                        {
                            // The digit is computed before the check below, so the chosen slot
                            // itself still gets the plus one.
                            mOrder = mOrder * 10 + (int) (mArray[i][0] + mOrderAdder);
                            if (!mOrderChanged && mArray[i][1] == 0)
                            {
                                mArray[i][1] = mValue;
                                mOrderAdder = 0;
                                mOrderChanged = true;
                            }
                        }
                    }
                }

                // Pass three, when all five slots are full and nothing matched: the rank-5 price
                // is overwritten, every rank goes up by one, and that slot becomes 1. Example:
                // 54321 replaces slot 0 and becomes 15432.
                if (!mOrderChanged)
                    for (int i = 0; i < mArray.length; i++) if (!mOrderChanged && mArray[i][0] == 5)
                    {
                        mArray[i][1] = mValue;

                        for (int j = 0; j < mArray.length; j++)
                        {
                            mArray[j][0]++;
                        }

                        mArray[i][0] = 1; // first

                        mOrder = 0;
                        for (int i2 = 0; i2 < mArray.length; i2++) mOrder = mOrder * 10 + (int) mArray[i2][0];

                        mOrderChanged = true;
                    }

                // The row is written back only when a pass changed something; otherwise it stays
                // as read.
                if (mOrderChanged)
                {
                    // Targets the same SSCsuggest row by its _id.
                    final String mWhereID = "_id = '" + m_cursor_suggest.getLong(m_cursor_suggest.getColumnIndex("_id")) + "'";

                    ContentValues args = new ContentValues();

                    args.put("suggestion1", mArray[0][1]);
                    args.put("suggestion2", mArray[1][1]);
                    args.put("suggestion3", mArray[2][1]);
                    args.put("suggestion4", mArray[3][1]);
                    args.put("suggestion5", mArray[4][1]);
                    args.put("suggestions_order", mOrder);

                    m_db.update("SSCsuggest", args, mWhereID, null);

                }

            }
            // Hides the suggestion buttons after any recording, so they are refreshed on the next
            // focus or typing in the description field.
            hideSuggest();
            m_cursor_suggest.close();
        }
    }

    /**
     * mDiscountPercent true means a percent discount. mWhereID is an "_id = '<id>'" selection.
     */
    private void showEditDialog(final String mDescriptionValue, final float mPriceValue, final float mMultiplierValue, final float mDiscountMultiplierValue, final float mDiscountValue, final boolean mDiscountPercent, final String mWhereID)
    {

        // Stores the target row so OK, the delete button and onSaveInstanceState all act on the
        // same selection.
        m_editDialogWhereID = mWhereID;
        // A dialog dismissed with Back leaves its flags behind, so each new dialog starts valid.
        m_editDialogDiscountMultiplierO = true; m_editDialogMultiplierO = true; m_editDialogPriceO = true;

        final AlertDialog.Builder mEditDialogBuilder = new AlertDialog.Builder(this);
        LayoutInflater mEditDialogLayoutInfalter = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

        mEditDialogBuilder.setTitle(R.string.edit_long);

        // A fresh layout each time, so the m_edit* fields always point at the newest dialog's
        // views.
        final View mEditView = mEditDialogLayoutInfalter.inflate(R.layout.edit_dialog, null);

        m_editDescriptionEditText = mEditView.findViewById(R.id.edit_description);
        m_editPriceEditText = mEditView.findViewById(R.id.edit_price);
        m_editMultiplierEditText = mEditView.findViewById(R.id.edit_multiplier);
        m_editDiscountEditText = mEditView.findViewById(R.id.edit_discount);
        m_editDiscountMultiplierEditText = mEditView.findViewById(R.id.edit_discount_multiplier);
        m_editDiscountSpinnerType = mEditView.findViewById(R.id.spinner_discount);
        
        Button mEditDialogDeleteButton = mEditView.findViewById(R.id.edit_delete);
        
        // Visibility follows the current settings: the discount row only with discounts on, the
        // description only with descriptions on, and the delete button only when it has been moved
        // off the list rows.
        if (m_discountsChecked) mEditView.findViewById(R.id.linearLayoutEditDiscount).setVisibility(View.VISIBLE);
        else mEditView.findViewById(R.id.linearLayoutEditDiscount).setVisibility(View.GONE);

        if (m_descriptionsChecked) m_editDescriptionEditText.setVisibility(View.VISIBLE);
        else m_editDescriptionEditText.setVisibility(View.GONE);

        if (m_moveDeleteButtonChecked) mEditDialogDeleteButton.setVisibility(View.VISIBLE);
        else mEditDialogDeleteButton.setVisibility(View.GONE);

        // With confirmation on, the row is deleted only after OK in the warning, which also
        // cancels this dialog; otherwise it is deleted at once and this dialog is closed.
        mEditDialogDeleteButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                if (m_deleteConfirmationChecked) showDeleteWarningAndEdit(m_editDialogWhereID, m_editDialog);
                else
                {
                    deleteFromList(m_editDialogWhereID);
                    m_editDialog.cancel();
                }
            }
        });

        // String.valueOf on a float gives text such as "3.0". The lines below rewrite whole-number
        // multipliers and discounts as "3", while the price keeps its decimal form.
        m_editDescriptionEditText.setText(String.valueOf(mDescriptionValue));
        m_editPriceEditText.setText(String.valueOf(mPriceValue));
        m_editMultiplierEditText.setText(String.valueOf(mMultiplierValue));
        m_editDiscountEditText.setText(String.valueOf(mDiscountValue));
        m_editDiscountMultiplierEditText.setText(String.valueOf(mDiscountMultiplierValue));
        // Spinner position 0 means a percent discount and 1 a fixed amount, the same split the OK
        // handler uses when saving.
        if (mDiscountPercent) m_editDiscountSpinnerType.setSelection(0);
        else m_editDiscountSpinnerType.setSelection(1);

        // x % 1 == 0 tests for a whole number. Example: 2.0f gives "2", while 2.5f stays "2.5".
        if (mMultiplierValue % 1 == 0) m_editMultiplierEditText.setText(String.valueOf((int) mMultiplierValue));
        if (mDiscountValue % 1 == 0) m_editDiscountEditText.setText(String.valueOf((int) mDiscountValue));
        if (mDiscountMultiplierValue % 1 == 0) m_editDiscountMultiplierEditText.setText(String.valueOf((int) mDiscountMultiplierValue));

        mEditDialogBuilder.setView(mEditView);

        // Attached only after the fields are filled, so filling them does not run watchers that
        // reach m_editDialog before it exists.
        setEditDialogWatchers(m_editPriceEditText, m_editMultiplierEditText, m_editDiscountEditText, m_editDiscountMultiplierEditText);
        setEditDialogListeners(m_editDescriptionEditText, m_editPriceEditText, m_editMultiplierEditText, m_editDiscountEditText, m_editDiscountMultiplierEditText);

        // Saves only when the price is non-zero. An invalid price leaves the row untouched but
        // still detaches the watchers and refreshes.
        mEditDialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                String mDescription = m_editDescriptionEditText.getText().toString();
                // getText turns partial input such as "-" into empty, which the checks below treat
                // as missing.
                String mPrice = getText(m_editPriceEditText);
                String mMultiplier = getText(m_editMultiplierEditText);
                String mDiscount = getText(m_editDiscountEditText);
                String mDiscountMultiplier = getText(m_editDiscountMultiplierEditText);
                float mPriceFloat = 0;
                if (!"".equals(mPrice)) mPriceFloat = Float.parseFloat(mPrice);
                if (mPrice.length() != 0 && mPriceFloat != 0)
                {
                    ContentValues newCVal = new ContentValues();
                    newCVal.put("price", mPrice);
                    newCVal.put("description", mDescription);
                    // An empty multiplier leaves the stored column unchanged, and the sum uses the
                    // value the dialog opened with.
                    float mMultiplierFloat = mMultiplierValue;
                    if (mMultiplier.length() != 0)
                    {
                        newCVal.put("multiplier", mMultiplier);
                        mMultiplierFloat = Float.parseFloat(mMultiplier);
                    }

                    // An empty discount multiplier is saved as 1.
                    float mDiscountMultiplierFloat = 1;
                    
                    if (mDiscountMultiplier.length() != 0)
                    {
                        mDiscountMultiplierFloat = Float.parseFloat(mDiscountMultiplier);
                    }

                    newCVal.put("discount_multiplier", mDiscountMultiplierFloat);

                    // Empty and zero-valued discounts are both stored as "0". So "0.00" becomes
                    // "0", and the list and share text recognise the row as undiscounted by
                    // comparing with "0" or "0%".
                    if (mDiscount.length() == 0) mDiscount = "0";

                    if (Float.parseFloat(mDiscount) == 0) mDiscount = "0";

                    boolean mDiscountTypeBoolean;

                    // Percent discounts are stored with a trailing %, which bindView and
                    // getShareText use to tell the two kinds apart.
                    if (m_editDiscountSpinnerType.getSelectedItemPosition() == 0)
                    {
                        mDiscountTypeBoolean = true;
                        newCVal.put("discount", mDiscount + "%");
                    }
                    else
                    {
                        newCVal.put("discount", mDiscount);
                        mDiscountTypeBoolean = false;
                    }

                    float mDiscountFloat = Float.valueOf(mDiscount);

                    float mSum = 0;
                    // Percent: price × multiplier − discount/100 × price × discount multiplier.
                    // Amount: price × multiplier − discount × discount multiplier. Example: price
                    // 2.50, multiplier 4 and 10% taken twice give 10.00 − 0.50 = 9.50; a 0.30
                    // amount taken twice gives 9.40.
                    if (mDiscountTypeBoolean) mSum = mPriceFloat * mMultiplierFloat - mDiscountFloat / 100 * mPriceFloat * mDiscountMultiplierFloat;
                    else mSum = mPriceFloat * mMultiplierFloat - mDiscountFloat * mDiscountMultiplierFloat;

                    // The stored sum is what updateTotal adds up and what the row's sum label
                    // shows.
                    newCVal.put("sum", mSum);

                    m_db.update("SSClist", newCVal, m_editDialogWhereID, null);

                    // The suggestion store learns the edited price under the edited description.
                    if (m_suggestionsChecked) updateSuggest(mDescription, mPriceFloat);
                }

                // Both buttons detach the watchers and reset the saved focus, so the next dialog
                // opened from a row starts on price with the caret at the end.
                m_editPriceEditText.removeTextChangedListener(mEditPriceWatcher);
                m_editMultiplierEditText.removeTextChangedListener(mEditMultiplierWatcher);
                m_editDiscountEditText.removeTextChangedListener(mEditDiscountWatcher);
                m_editDiscountMultiplierEditText.removeTextChangedListener(mEditDiscountMultiplierWatcher);
                
                m_editDialogFocusedInputID = 0; m_editDialogFocusedInputCursorPos = -1;

                // Requeries the list and recomputes the total from the row just written.
                updateList();
                updateTotal();
            }
        });

        mEditDialogBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                m_editPriceEditText.removeTextChangedListener(mEditPriceWatcher);
                m_editMultiplierEditText.removeTextChangedListener(mEditMultiplierWatcher);
                m_editDiscountEditText.removeTextChangedListener(mEditDiscountWatcher);
                m_editDiscountMultiplierEditText.removeTextChangedListener(mEditDiscountMultiplierWatcher);

                m_editDialogDiscountMultiplierO = true;
                m_editDialogMultiplierO = true;
                m_editDialogPriceO = true;
                
                m_editDialogFocusedInputID = 0; m_editDialogFocusedInputCursorPos = -1;

                dialog.cancel();
            }
        });

        // Kept in m_editDialog because the watchers enable or disable its OK button and
        // onSaveInstanceState checks whether it is showing.
        m_editDialog = mEditDialogBuilder.create();

        // Focus and caret are restored on show because the fields belong to the dialog's window.
        // m_editDialogFocusedInputID uses 0 price, 1 multiplier, 2 discount, 3 discount
        // multiplier, 4 description, and any other value falls back to price.
        m_editDialog.setOnShowListener(new DialogInterface.OnShowListener()
        {
            public void onShow(DialogInterface dialog)
            {
                // Asks for the soft keyboard, then moves focus to the saved field below.
                InputMethodManager mgr = (InputMethodManager) getApplication().getSystemService(INPUT_METHOD_SERVICE);
                mgr.showSoftInput(m_editPriceEditText, InputMethodManager.SHOW_IMPLICIT);

                EditText mFocusedEditText = null;

                switch (m_editDialogFocusedInputID)
                {
                    case 0:
                        mFocusedEditText = m_editPriceEditText;
                        break;

                    case 1:
                        mFocusedEditText = m_editMultiplierEditText;
                        break;

                    case 2:
                        mFocusedEditText = m_editDiscountEditText;
                        break;

                    case 3:
                        mFocusedEditText = m_editDiscountMultiplierEditText;
                        break;

                    case 4:
                        mFocusedEditText = m_editDescriptionEditText;
                        break;

                    default:
                        mFocusedEditText = m_editPriceEditText;
                        break;
                }

                mFocusedEditText.requestFocus();
                // A start selection of -1 means no saved caret, so the caret goes to the end of
                // the text. A restored value can be shorter than the typed one ("3.0" comes back
                // as "3"), so a saved caret stops at the end of the text.
                if (m_editDialogFocusedInputCursorPos == -1) mFocusedEditText.setSelection(mFocusedEditText.getText().length());
                else mFocusedEditText.setSelection(Math.min(m_editDialogFocusedInputCursorPos, mFocusedEditText.getText().length()));
            }
        });

        m_editDialog.show();
    }

    /**
     * Same confirmation as showDeleteWarning, but OK also cancels the edit dialog passed in, so
     * deleting from inside the edit dialog closes both. onCreate passes the restored m_editDialog
     * when both were showing.
     */
    private void showDeleteWarningAndEdit(final String mWhereID, final AlertDialog mEditDialog)
    {
        m_deleteWarningDialogWhereID = mWhereID;
        final AlertDialog.Builder mDeleteDialogBuilder = new AlertDialog.Builder(this);
        LayoutInflater mDeleteDialogLayoutInfalter = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

        mDeleteDialogBuilder.setTitle(R.string.delete_warning_title);

        mDeleteDialogBuilder.setView(mDeleteDialogLayoutInfalter.inflate(R.layout.delete_warning_dialog, null));

        mDeleteDialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                deleteFromList(m_deleteWarningDialogWhereID);
                mEditDialog.cancel();
            }
        });

        mDeleteDialogBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                dialog.cancel();
            }
        });

        // Stored in the same field as the plain confirmation, so onSaveInstanceState treats both
        // kinds alike.
        m_deleteWarningDialog = mDeleteDialogBuilder.create();

        m_deleteWarningDialog.show();
    }

    /**
     * Adds the sum column over rows whose deleted column is null, rounds to two decimals and shows
     * the result in the currency format. Example: 9.499999 times 100 rounds to 950, giving 9.5.
     * The rounded value stays in m_total for the share text.
     */
    private void updateTotal()
    {
        // Rebuilt on each call from the current default locale.
        m_currencyFormat = NumberFormat.getCurrencyInstance();
        String[] m_total_columns = {"SUM(sum)"};
        Cursor m_cursor_count_sum = m_db.query("SSClist", m_total_columns, "deleted is null", null, null, null, null);
        m_cursor_count_sum.moveToFirst();
        m_total = m_cursor_count_sum.getFloat(0);
        m_total = Math.round(m_total * 100) / 100f;
        m_totalText.setText(m_currencyFormat.format(m_total));

        m_cursor_count_sum.close();
    }

    /**
     * Soft-deletes the selected row by writing the next counter value into its deleted column. The
     * list query filters on deleted is null, so the row vanishes but stays in the table for undo.
     * The counter is saved before the row is stamped, and the undo icon switches to its active
     * form.
     */
    private void deleteFromList(final String mWhereID)
    {
        m_deletedID++;
        saveParams();
        final ContentValues mCV = new ContentValues();
        mCV.put("deleted", m_deletedID);
        m_db.update("SSClist", mCV, mWhereID, null);
        updateList();
        updateTotal();
        m_optionsMenu.findItem(R.id.undo).setIcon(ContextCompat.getDrawable(this, R.drawable.ic_menu_revert));
    }

    /**
     * Keeps the first point and a minus only at index 0, deleting every later point and every
     * other minus. mDeletedChars shifts each original index into the shrinking builder. Example:
     * "-1.2.-3" loses the point at index 4 and then the minus at original index 5, now index 4,
     * giving "-1.23".
     */
    private String normalizeDecimalNumber(String mNumber)
    {
        StringBuilder mNumberBuilder = new StringBuilder(mNumber);
        boolean mFirstPointFound = true; // char . in number, true - first not found
        int mDeletedChars = 0;
        for (int i = 0; i < mNumber.length(); i++)
        {
            if (mNumber.charAt(i) == '.')
            {
                if (mFirstPointFound) mFirstPointFound = false;
                else
                {
                    mNumberBuilder.deleteCharAt(i - mDeletedChars);
                    mDeletedChars++;
                }
            }
            else if (mNumber.charAt(i) == '-' && i > 0)
            {
                mNumberBuilder.deleteCharAt(i - mDeletedChars);
                mDeletedChars++;
            }
        }
        return mNumberBuilder.toString();
    }

    /**
     * Wires the add bar's keyboard actions. Description moves to price, and price moves to the
     * multiplier only when valid. The multiplier marks any invalid field, then submits through the
     * add button when it is enabled.
     */
    private void configAddDialog()
    {
        m_addDescriptionText.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                if (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
                {
                    m_addPriceText.requestFocus();
                    return true;
                }
                return false;
            }
        });

        m_addPriceText.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                if (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
                {
                    if (m_addDialogPriceO) m_addMultiplierText.requestFocus();
                    else m_addPriceText.setError(getResources().getString(R.string.error_zero));
                    return true;
                }
                return false;
            }
        });

        m_addMultiplierText.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                if (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
                {
                    if (!m_addDialogMultiplierO) m_addMultiplierText.setError(getResources().getString(R.string.error_zero));
                    if (!m_addDialogPriceO) m_addPriceText.setError(getResources().getString(R.string.error_zero));
                    // performClick runs the same listener as a tap, so the keyboard path adds the
                    // item exactly like the button.
                    if (m_addButton.isEnabled()) m_addButton.performClick();
                    return true;
                }
                return false;
            }
        });

    }

    /**
     * Builds the list screen. It opens the database, binds the live cursor to the list through an
     * adapter that decorates each row, finds the add bar and suggestion buttons, wires their
     * listeners and shows the starting total. It relies on the flags loadParams has already set.
     */
    private void configList()
    {
        // Every other database call uses m_db, so this open must come before them.
        m_db = new DatabaseHelper(this).getWritableDatabase();
        
        // Rows carrying a deleted stamp are left out; the query has no ordering clause.
        m_cursor = m_db.query("SSClist", null, "deleted is null", null, null, null, null);

        // Overrides bindView to set up buttons, numbering, striping, discount and sum text for
        // each row, then lets the base class copy price and description.
        m_listAdapter = new SimpleCursorAdapter(this, R.layout.list_view_element, m_cursor, m_from, m_to)
        {
            @Override
            public void bindView(View view, final Context context, final Cursor cursor)
            {
                if (view == null)
                {
                    LayoutInflater mInflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
                    view = mInflater.inflate(R.layout.list_view_element, null);
                }

                // Selection for this row's _id, captured by the delete and edit listeners below.
                final String whereID = "_id = '" + cursor.getLong(cursor.getColumnIndex("_id")) + "'";

                Button m_deleteButton = view.findViewById(R.id.list_delete);
                // Listeners are set anew on every bind because list views are reused for other
                // rows.
                m_deleteButton.setOnClickListener(new View.OnClickListener()
                {
                    public void onClick(View view)
                    {
                        if (m_deleteConfirmationChecked) showDeleteWarning(whereID);
                        else deleteFromList(whereID);
                    }
                });

                final String description = cursor.getString(cursor.getColumnIndex("description")), discount;
                final float price = cursor.getFloat(cursor.getColumnIndex("price")), multiplier = cursor.getFloat(cursor.getColumnIndex("multiplier")), storedDiscountMultiplier = cursor.getFloat(cursor.getColumnIndex("discount_multiplier"));
                // A stored discount multiplier of 0 is shown, computed and edited as 1.
                final float discountMultiplier = storedDiscountMultiplier != 0 ? storedDiscountMultiplier : 1;
                final float discountFloat;

                // discount holds text such as "15" or "15%", and null means no discount. Example:
                // "15%" gives discountFloat 15 and the percent type.
                if (cursor.getString(cursor.getColumnIndex("discount")) == null) discountFloat = 0;
                else discountFloat = Float.parseFloat(cursor.getString(cursor.getColumnIndex("discount")).replace("%", ""));

                discount = cursor.getString(cursor.getColumnIndex("discount")) != null ? cursor.getString(cursor.getColumnIndex("discount")) : "0";

                final boolean mDiscountType = cursor.getString(cursor.getColumnIndex("discount")) != null ? cursor.getString(cursor.getColumnIndex("discount")).contains("%") : false;

                Button m_editButton = view.findViewById(R.id.list_edit);
                m_editButton.setOnClickListener(new View.OnClickListener()
                {
                    public void onClick(View view)
                    {
                        // The edit dialog opens with this row's values as captured at bind time.
                        showEditDialog(description, price, multiplier, discountMultiplier, discountFloat, mDiscountType, whereID);
                    }
                });

                ((TextView) view.findViewById(R.id.list_numbering_small)).setText("" + (cursor.getPosition() + 1));
                ((TextView) view.findViewById(R.id.list_numbering_big)).setText("" + (cursor.getPosition() + 1) + ".");

                // Numbering state 1 shows the "1." form, while 0 and any other value show the
                // plain "1" form; with numbering off, both are hidden.
                if (m_numbringChecked)
                {
                    switch (m_spinnerNumberingState)
                    {
                        case 0:
                            view.findViewById(R.id.list_numbering_small).setVisibility(View.VISIBLE);
                            view.findViewById(R.id.list_numbering_big).setVisibility(View.GONE);
                            break;

                        case 1:
                            view.findViewById(R.id.list_numbering_big).setVisibility(View.VISIBLE);
                            view.findViewById(R.id.list_numbering_small).setVisibility(View.GONE);
                            break;

                        default:
                            view.findViewById(R.id.list_numbering_small).setVisibility(View.VISIBLE);
                            view.findViewById(R.id.list_numbering_big).setVisibility(View.GONE);
                            break;
                    }
                }
                else
                {
                    view.findViewById(R.id.list_numbering_small).setVisibility(View.GONE);
                    view.findViewById(R.id.list_numbering_big).setVisibility(View.GONE);
                }
                
                LinearLayout m_linearLayoutForColoring = view.findViewById(R.id.linearLayoutLVE);
                LinearLayout m_linearLayoutDiscountSumForColoring = view.findViewById(R.id.linearLayoutLVEDiscountSum);
                // Stripes rows by cursor position. Position 0, the first row, takes the odd-row
                // color because it is row 1 to the user.
                if (cursor.getPosition() % 2 == 0)
                {
                    m_linearLayoutForColoring.setBackgroundColor(getResources().getColor(R.color.list_odd_row));
                    m_linearLayoutDiscountSumForColoring.setBackgroundColor(getResources().getColor(R.color.list_odd_row));
                }
                else
                {
                    m_linearLayoutForColoring.setBackgroundColor(getResources().getColor(R.color.list_even_row));
                    m_linearLayoutDiscountSumForColoring.setBackgroundColor(getResources().getColor(R.color.list_even_row));
                }

                TextView viewDiscount = view.findViewById(R.id.list_discount);

                String m_discountMultiplierText = "";
                // The per-item sum is the stored sum divided by the multiplier.
                final float mSum = cursor.getFloat(cursor.getColumnIndex("sum")), mSumFor1Item = mSum/multiplier;

                // This text later serves only as a flag: it is cleared for undiscounted rows, so
                // the per-item part of the sum label appears only when a discount applies.
                if (discountMultiplier % 1 != 0) m_discountMultiplierText = String.valueOf(discountMultiplier);
                else m_discountMultiplierText = String.valueOf((int) discountMultiplier);

                String m_itemMultiplier = String.valueOf(multiplier);
                if (multiplier % 1 == 0) m_itemMultiplier = String.valueOf((int) multiplier);

                // The shown discount is the total amount taken off: amount × discount multiplier,
                // or percent/100 × price × discount multiplier. Example: "10%" on price 2.50 with
                // discount multiplier 2 shows 0.50.
                if (!("0".equals(discount) || "0%".equals(discount)))
                {
                    float mDiscountValue = 0;
                    if (!discount.contains("%"))
                    {
                        mDiscountValue = discountMultiplier * discountFloat;
                    }
                    else
                    {
                        mDiscountValue = discountFloat / 100 * price * discountMultiplier;
                    }
                    
                    viewDiscount.setText(getResources().getString(R.string.discount) + " " + m_currencyFormat.format(mDiscountValue));
                    viewDiscount.setVisibility(View.VISIBLE);
                    
                }
                else
                {
                    viewDiscount.setVisibility(View.GONE);
                    m_discountMultiplierText = "";
                }
                
                TextView viewSum = view.findViewById(R.id.list_sum);
                // Example: price 2.50, multiplier 4 and a 0.50 discount taken twice give a sum of
                // 9.00, shown with the per-item part (2.25 x4), each amount in currency format.
                viewSum.setText(getResources().getString(R.string.sum) + " " + m_currencyFormat.format(mSum) + (m_discountMultiplierText.length()>0 ?  " (" + m_currencyFormat.format(mSumFor1Item) + " x" + m_itemMultiplier + ")" : ""));
                
                // The sum line is shown only with the sum-for-item setting on.
                if (m_sumforItemChecked) viewSum.setVisibility(View.VISIBLE);
                else viewSum.setVisibility(View.GONE);

                TextView viewMultiplier = view.findViewById(R.id.list_multiplier);
                // Whole multipliers show as x3, others as x2.5.
                if (multiplier % 1 != 0) viewMultiplier.setText("x" + multiplier);
                else viewMultiplier.setText("x" + (int) multiplier);

                TextView viewDescription = view.findViewById(R.id.list_description);
                if (m_descriptionsChecked) viewDescription.setVisibility(View.VISIBLE);
                else viewDescription.setVisibility(View.GONE);

                Button viewDelete = view.findViewById(R.id.list_delete);
                // When the delete button has been moved into the edit dialog, it is hidden on the
                // row.
                if (m_moveDeleteButtonChecked) viewDelete.setVisibility(View.GONE);
                else viewDelete.setVisibility(View.VISIBLE);

                // Runs last and copies the price and description columns into list_price and
                // list_description.
                super.bindView(view, context, cursor);
            }
        };

        // The adapter is attached before the add bar is set up, so the first scroll and total
        // below see the loaded rows.
        m_listView = findViewById(R.id.listView);
        m_listView.setAdapter(m_listAdapter);

        m_addDescriptionText = findViewById(R.id.add_description);
        m_addPriceText = findViewById(R.id.add_price);
        m_addMultiplierText = findViewById(R.id.add_multiplier);
        m_totalText = findViewById(R.id.totalCounter_counter);

        m_suggestButton1 = findViewById(R.id.add_suggest_1);
        m_suggestButton2 = findViewById(R.id.add_suggest_2);
        m_suggestButton3 = findViewById(R.id.add_suggest_3);
        m_suggestButton4 = findViewById(R.id.add_suggest_4);
        m_suggestButton5 = findViewById(R.id.add_suggest_5);

        // Each suggestion button copies its price into the price field, which fires the price
        // watcher and so enables the add button, then moves focus to the multiplier.
        m_suggestButton1.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // "" + float gives text such as "2.5", which the price watcher then normalizes.
                m_addPriceText.setText("" + m_suggestPrice1);
                m_addMultiplierText.requestFocus();
            }
        });

        m_suggestButton2.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                m_addPriceText.setText("" + m_suggestPrice2);
                m_addMultiplierText.requestFocus();
            }
        });

        m_suggestButton3.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                m_addPriceText.setText("" + m_suggestPrice3);
                m_addMultiplierText.requestFocus();
            }
        });

        m_suggestButton4.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                m_addPriceText.setText("" + m_suggestPrice4);
                m_addMultiplierText.requestFocus();
            }
        });

        m_suggestButton5.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                m_addPriceText.setText("" + m_suggestPrice5);
                m_addMultiplierText.requestFocus();
            }
        });

        // With suggestions on, focusing the description shows the saved prices for its current
        // text, and leaving it hides them.
        m_addDescriptionText.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            public void onFocusChange(View view, boolean hasFocus)
            {
                if (hasFocus)
                {
                    if (m_suggestionsChecked) showSuggestion(m_addDescriptionText.getText().toString());
                }
                else if (m_suggestionsChecked) hideSuggest();
            }
        });

        // The watchers touch m_addButton only when text changes, which comes after the lookup just
        // below.
        setAddDialogWathcers();

        m_addButton = findViewById(R.id.add_button);
        m_addButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                // Adds an item only when the price is non-zero. The stored sum is price ×
                // multiplier with no discount, and an empty multiplier is saved as "1". Example:
                // 2.5 and 3 store a sum of 7.5.
                String mDescription = m_addDescriptionText.getText().toString();
                String mPrice = getText(m_addPriceText);
                String mMultiplier = getText(m_addMultiplierText);
                float mPriceFloat = 0;
                if (!"".equals(mPrice)) mPriceFloat = Float.parseFloat(mPrice);
                if (mPrice.length() != 0 && mPriceFloat != 0)
                {
                    ContentValues newCVal = new ContentValues();
                    newCVal.put("price", mPrice);
                    // An empty description is stored as "", not left null.
                    if (mDescription.length() == 0) newCVal.put("description", "");
                    else newCVal.put("description", mDescription);

                    float mMultiplierFloat = 1;
                    if (mMultiplier.length() == 0) newCVal.put("multiplier", "1");
                    else
                    {
                        newCVal.put("multiplier", mMultiplier);
                        mMultiplierFloat = Float.parseFloat(mMultiplier);
                    }

                    newCVal.put("sum", mPriceFloat * mMultiplierFloat);

                    m_db.insert("SSClist", null, newCVal);
                    // The description is recorded with its price before the fields are cleared
                    // below.
                    if (m_suggestionsChecked) updateSuggest(mDescription, mPriceFloat);
                    updateList();
                    // Scrolls toward the end so the appended row comes into view.
                    m_listView.smoothScrollToPosition(m_listAdapter.getCount());
                    // Clearing the fields runs their watchers, which disable the add button until
                    // a new non-zero price is typed.
                    m_addDescriptionText.setText("");
                    m_addPriceText.setText("");
                    m_addMultiplierText.setText("");
                    // Focus returns to the first visible input of the add bar.
                    if (m_descriptionsChecked) m_addDescriptionText.requestFocus();
                    else m_addPriceText.requestFocus();
                    updateTotal();
                }
            }
        });

        // Hiding the description also moves focus to price, as the settings OK handler does.
        if (m_descriptionsChecked) m_addDescriptionText.setVisibility(View.VISIBLE);
        else
        {
            m_addDescriptionText.setVisibility(View.GONE);
            m_addPriceText.requestFocus();
        }

        m_listView.smoothScrollToPosition(m_listAdapter.getCount());

        updateTotal();

        // configAddDialog needs m_addButton and the add fields assigned above.
        configAddDialog();
    }

    /**
     * Shows the saved prices for a description, each on the button matching its rank. It hides all
     * buttons first, then decodes suggestions_order digit by digit as updateSuggest does. Example:
     * order 21000 with prices 3.0 and 2.5 puts 2.5 on button 1 and 3.0 on button 2.
     */
    private void showSuggestion(final String mDescription)
    {
        hideSuggest();
        // An empty description leaves every button hidden.
        if (!"".equals(mDescription))
        {

            final String mQuery = "SELECT * FROM SSCsuggest WHERE description = ?";
            // Same key form as updateSuggest, so typing " mILK" finds the prices saved under
            // "Milk".
            final Cursor m_cursor_suggest = m_db.rawQuery(mQuery, new String[] {capitalize(trimSpaces(mDescription))});

            if (m_cursor_suggest.getCount() >= 1)
            {
                m_cursor_suggest.moveToFirst();

                int mOrder = m_cursor_suggest.getInt(m_cursor_suggest.getColumnIndex("suggestions_order"));

                float[][] mArray = new float[5][2];

                mArray[0][1] = m_cursor_suggest.getFloat(m_cursor_suggest.getColumnIndex("suggestion1"));
                mArray[1][1] = m_cursor_suggest.getFloat(m_cursor_suggest.getColumnIndex("suggestion2"));
                mArray[2][1] = m_cursor_suggest.getFloat(m_cursor_suggest.getColumnIndex("suggestion3"));
                mArray[3][1] = m_cursor_suggest.getFloat(m_cursor_suggest.getColumnIndex("suggestion4"));
                mArray[4][1] = m_cursor_suggest.getFloat(m_cursor_suggest.getColumnIndex("suggestion5"));

                for (int i = mArray.length - 1; i >= 0; i--)
                {
                    mArray[i][0] = mOrder % 10;
                    mOrder /= 10;
                }

                // Each slot's rank picks the button; slots ranked 0 match no branch, so their
                // buttons stay hidden from the earlier hideSuggest.
                for (int i = 0; i < mArray.length; i++)
                {
                    if (mArray[i][0] == 1)
                    {
                        m_suggestPrice1 = mArray[i][1];
                        m_suggestButton1.setText(m_currencyFormat.format(m_suggestPrice1));
                        m_suggestButton1.setVisibility(View.VISIBLE);
                    }
                    else if (mArray[i][0] == 2)
                    {
                        m_suggestPrice2 = mArray[i][1];
                        m_suggestButton2.setText(m_currencyFormat.format(m_suggestPrice2));
                        m_suggestButton2.setVisibility(View.VISIBLE);
                    }
                    else if (mArray[i][0] == 3)
                    {
                        m_suggestPrice3 = mArray[i][1];
                        m_suggestButton3.setText(m_currencyFormat.format(m_suggestPrice3));
                        m_suggestButton3.setVisibility(View.VISIBLE);
                    }
                    else if (mArray[i][0] == 4)
                    {
                        m_suggestPrice4 = mArray[i][1];
                        m_suggestButton4.setText(m_currencyFormat.format(m_suggestPrice4));
                        m_suggestButton4.setVisibility(View.VISIBLE);
                    }
                    else if (mArray[i][0] == 5)
                    {
                        m_suggestPrice5 = mArray[i][1];
                        m_suggestButton5.setText(m_currencyFormat.format(m_suggestPrice5));
                        m_suggestButton5.setVisibility(View.VISIBLE);
                    }
                }
            }
            else hideSuggest();
            m_cursor_suggest.close();
        }
    }

    /**
     * Strips leading and then trailing spaces one at a time by recursion; only the space character
     * counts. Example: "  Milk " becomes "Milk". A string of nothing but spaces ends as a single "
     * ", because "" and " " stop the recursion.
     */
    private String trimSpaces(String mString)
    {
        if (!"".equals(mString) && !" ".equals(mString))
        {
            if (mString.startsWith(" ")) mString = trimSpaces(mString.substring(1));
            else if (mString.endsWith(" ")) mString = trimSpaces(mString.substring(0, mString.length() - 1));
        }
        return mString;
    }

    /**
     * Requests an ad and makes its view visible only once one has loaded.
     */
    private void initAds()
    {
        final AdView adView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        adView.setAdListener(new AdListener()
        {
            @Override
            public void onAdLoaded()
            {
                adView.setVisibility(View.VISIBLE);
                super.onAdLoaded();
            }
        });
    }

    /**
     * Upper-cases the first character and lower-cases the rest, so "mILK" becomes "Milk"; the
     * input needs at least one character.
     */
    private String capitalize(String mString)
    {
        return mString.substring( 0, 1 ).toUpperCase() + mString.substring( 1 ).toLowerCase();
    }

    /**
     * Reads the undo counter and every display setting from the private "Preferences" store, using
     * the defaults shown when a key is absent, and sets the undo icon when the menu already
     * exists.
     */
    private void loadParams()
    {
        // Keys and defaults must match saveParams().
        m_SharedPreferences = getSharedPreferences("Preferences", MODE_PRIVATE);
        m_deletedID = m_SharedPreferences.getInt("PrefDeletedID", 0);
        m_numbringChecked = m_SharedPreferences.getBoolean("PrefNumbering", false);
        m_discountsChecked = m_SharedPreferences.getBoolean("PrefDiscounts", false);
        m_descriptionsChecked = m_SharedPreferences.getBoolean("PrefDescriptions", true);
        m_suggestionsChecked = m_SharedPreferences.getBoolean("PrefSuggestions", false);
        m_deleteConfirmationChecked = m_SharedPreferences.getBoolean("PrefDeletingConfirmation", false);
        m_moveDeleteButtonChecked = m_SharedPreferences.getBoolean("PrefMoveDeleteButton", false);
        m_sumforItemChecked = m_SharedPreferences.getBoolean("PrefSumForItem", false);
        m_spinnerNumberingState = m_SharedPreferences.getInt("PrefNumberingSpinner", 0);

        // During onCreate the menu does not exist yet; onCreateOptionsMenu then sets the icon from
        // the same counter.
        if (m_optionsMenu != null)
        {
            if (m_deletedID > 0) m_optionsMenu.findItem(R.id.undo).setIcon(ContextCompat.getDrawable(this, R.drawable.ic_menu_revert));
            else m_optionsMenu.findItem(R.id.undo).setIcon(ContextCompat.getDrawable(this, R.drawable.ic_menu_revert_off));
        }
    }

    /**
     * Writes the counter and every setting; commit writes synchronously, so the values are stored
     * before the caller goes on.
     */
    private void saveParams()
    {
        SharedPreferences.Editor editor = m_SharedPreferences.edit();
        editor.putInt("PrefDeletedID", m_deletedID);
        editor.putBoolean("PrefNumbering", m_numbringChecked);
        editor.putBoolean("PrefDiscounts", m_discountsChecked);
        editor.putBoolean("PrefDescriptions", m_descriptionsChecked);
        editor.putBoolean("PrefSuggestions", m_suggestionsChecked);
        editor.putBoolean("PrefDeletingConfirmation", m_deleteConfirmationChecked);
        editor.putBoolean("PrefMoveDeleteButton",m_moveDeleteButtonChecked);
        editor.putBoolean("PrefSumForItem",m_sumforItemChecked);
        editor.putInt("PrefNumberingSpinner", m_spinnerNumberingState);
        editor.commit();
    }

    /**
     * Attaches the add bar's watchers. The description refreshes suggestions on each change. The
     * price and multiplier follow the same normalize-and-validate rules as the edit dialog,
     * toggling the add button instead of OK.
     */
    private void setAddDialogWathcers()
    {
        m_addDescriptionText.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void afterTextChanged(Editable s)
            {
                // Runs only with suggestions on; the guard keeps nested change events from
                // querying again.
                if (m_suggestionsChecked && !m_addDescriptionEditTextRun)
                {
                    m_addDescriptionEditTextRun = true;
                    showSuggestion(s.toString());
                    m_addDescriptionEditTextRun = false;
                }
            }
        });

        m_addPriceText.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void afterTextChanged(Editable s)
            {
                if (!m_addPriceEditTextRun)
                {
                    m_addPriceEditTextRun = true;
                    s.replace(0, s.length(), toNumber(s));
                    float m_priceFloat = 0.0f;
                    String mPrice = s.toString();
                    final String mNumberStarter = "-", mPointChar = ".";
                    // An empty or partial price counts as zero and disables adding.
                    if (mPrice.equals("") || mPrice.equals(mNumberStarter) || mPrice.equals(mPointChar) || mPrice.equals(mNumberStarter + mPointChar)) mPrice = "0";
                    m_priceFloat = Float.parseFloat(mPrice);
                    if (m_priceFloat == 0.0f)
                    {
                        m_addDialogPriceO = false;
                        m_addButton.setEnabled(false);
                    }
                    else
                    {
                        m_addDialogPriceO = true;
                        if (m_addDialogMultiplierO) m_addButton.setEnabled(true);
                        else m_addButton.setEnabled(false);
                    }
                    m_addPriceEditTextRun = false;
                }
            }
        });

        m_addMultiplierText.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void afterTextChanged(Editable s)
            {
                if (!m_addMultiplierEditTextRun)
                {
                    m_addMultiplierEditTextRun = true;
                    s.replace(0, s.length(), toNumber(s));
                    float m_multiplierFloat = 0.0f;
                    String mMultiplier = s.toString();
                    final String mNumberStarter = "-", mPointChar = ".";
                    // A partial multiplier is zero and blocks adding, while an empty one means 1.
                    if (mMultiplier.equals(mNumberStarter) || mMultiplier.equals(mPointChar) || mMultiplier.equals(mNumberStarter + mPointChar)) mMultiplier = "0";
                    if (mMultiplier.equals("")) mMultiplier = "1";
                    m_multiplierFloat = Float.parseFloat(mMultiplier);
                    if (m_multiplierFloat == 0.0f)
                    {
                        m_addDialogMultiplierO = false;
                        m_addButton.setEnabled(false);
                    }
                    else
                    {
                        m_addDialogMultiplierO = true;
                        if (m_addDialogPriceO) m_addButton.setEnabled(true);
                        else m_addButton.setEnabled(false);
                    }
                    m_addMultiplierEditTextRun = false;
                }
            }
        });
    }

    /**
     * Builds plain text with one numbered line per listed row and the total after the last row.
     * Each line gives the number, ") ", the description, the price, and " x" with the multiplier.
     * When the discount is not null, "0" or "0%", the line adds the discount label, the percent
     * text as stored or the amount in currency form, and " x" with the discount multiplier. An
     * empty list gives empty text without a total. m_total is used as last shown, and m_cursor's
     * position moves.
     */
    private String getShareText()
    {
        String mDiscount;
        int mNumbering = 1;
        m_cursor.moveToFirst();

        // Uses the platform's line separator between lines.
        final String mEnter = System.getProperty("line.separator");

        final int mRowCount = m_cursor.getCount();

        StringBuilder mStringBuilder = new StringBuilder();

        for (int i = 0; i < mRowCount; i++)
        {
            mStringBuilder.append(mNumbering).append(") ").append(m_cursor.getString(m_cursor.getColumnIndex("description"))).append(" ").append(m_currencyFormat.format(m_cursor.getFloat(m_cursor.getColumnIndex("price")))).append(" x");
            final float mMultiplier = m_cursor.getFloat(m_cursor.getColumnIndex("multiplier"));
            String mMultiplierText = String.valueOf(mMultiplier);
            if (mMultiplier % 1 == 0) mMultiplierText = String.valueOf((int) mMultiplier);
            mStringBuilder.append(mMultiplierText);
            // Example: a row with discount "10%" and discount multiplier 2 ends with the discount
            // label, 10% and x2 in parentheses.
            if (m_cursor.getString(m_cursor.getColumnIndex("discount")) != null && !"0".equals(m_cursor.getString(m_cursor.getColumnIndex("discount"))) && !"0%".equals(m_cursor.getString(m_cursor.getColumnIndex("discount")))) {
                mStringBuilder.append(" (").append(getResources().getString(R.string.discount)).append(" ");
                mDiscount = m_cursor.getString(m_cursor.getColumnIndex("discount"));
                mStringBuilder.append(mDiscount.contains("%") ? mDiscount : m_currencyFormat.format(Float.parseFloat(mDiscount)));
                mStringBuilder.append(" x");
                final float mDiscountMultiplier = m_cursor.getFloat(m_cursor.getColumnIndex("discount_multiplier"));
                String mDiscountMultiplierText = String.valueOf(mDiscountMultiplier);
                // Whole discount multipliers print as 2, others as 1.5.
                if (mDiscountMultiplier % 1 == 0) mDiscountMultiplierText = String.valueOf((int) mDiscountMultiplier);
                mStringBuilder.append(mDiscountMultiplierText).append(")");
            }

            mStringBuilder.append(mEnter);

            // The cursor advances only between rows; after the last one, the total line is
            // appended instead.
            if (i < mRowCount - 1) m_cursor.moveToNext();
            else
            {
                mStringBuilder.append(getResources().getString(R.string.total)).append(" ").append(m_currencyFormat.format(m_total));
            }

            mNumbering++;
        }

        return mStringBuilder.toString();
    }

    /**
     * Sends the list text through the system chooser as a plain-text ACTION_SEND. The subject is
     * built from a string resource plus the current local time in yyyy.MM.dd HH:mm form.
     */
    private void share()
    {
        Intent mShareIntent = new Intent(Intent.ACTION_SEND);
        mShareIntent.setType("text/plain");

        final String mShareText = getShareText();

        final String mShareTitle = getResources().getString(R.string.share_title);

        final String mDate = new SimpleDateFormat("yyyy.MM.dd HH:mm").format(new Date());

        mShareIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.share_subject) + " (" + mDate + ")");

        mShareIntent.putExtra(Intent.EXTRA_TEXT, mShareText);

        startActivity(Intent.createChooser(mShareIntent, mShareTitle));
    }

    /**
     * Counts the stamp down and saves it, then clears deleted on the rows holding the table's
     * highest stamp, so they rejoin the list. The icon goes inactive when the counter reaches 0.
     * With nothing left to undo, it only shows a short toast.
     */
    private void undo()
    {
        if (m_deletedID > 0)
        {
            m_deletedID--;
            saveParams();
            // The subquery picks the highest stamp in the table, so the most recent delete is
            // reversed first.
            final String mQuery = "update SSClist set deleted = NULL where deleted = (SELECT max(deleted) from SSClist)";
            m_db.execSQL(mQuery);
            updateList();
            updateTotal();
            if (m_deletedID == 0) m_optionsMenu.findItem(R.id.undo).setIcon(ContextCompat.getDrawable(this, R.drawable.ic_menu_revert_off));
        }
        else Toast.makeText(getApplicationContext(), R.string.undo_end, Toast.LENGTH_SHORT).show();
    }

    /**
     * Confirms, then removes every SSClist row outright, including soft-deleted ones, so nothing
     * remains to undo. The counter is reset to 0 and saved, and the undo icon is turned off,
     * before the list and total are refreshed.
     */
    private void clearList()
    {
        final AlertDialog.Builder mClearDialogBuilder = new AlertDialog.Builder(this);
        LayoutInflater mClearDialogLayoutInfalter = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

        mClearDialogBuilder.setTitle(R.string.clear_warning_title);

        mClearDialogBuilder.setView(mClearDialogLayoutInfalter.inflate(R.layout.clear_warning_dialog, null));

        mClearDialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                final String mQueryClearList = "DELETE FROM SSClist";
                m_db.execSQL(mQueryClearList);
                m_total = 0;
                // Shows the raw zero at once; updateTotal below overwrites it with the currency
                // form.
                m_totalText.setText(m_total + "");
                m_deletedID = 0;
                if (m_optionsMenu != null) m_optionsMenu.findItem(R.id.undo).setIcon(ContextCompat.getDrawable(MainListActivity.this, R.drawable.ic_menu_revert_off));
                saveParams();
                updateList();
                updateTotal();
            }
        });

        mClearDialogBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                dialog.cancel();
            }
        });

        m_clearWarningDialog = mClearDialogBuilder.create();

        m_clearWarningDialog.show();
    }

    /**
     * Shows the author_dialog layout with a single button that closes it; the dialog is kept in
     * m_authorDialog for state saving.
     */
    private void author()
    {
        final AlertDialog.Builder mAuthorDialogBuilder = new AlertDialog.Builder(this);
        LayoutInflater mAuthorDialogLayoutInfalter = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

        final View mAuthorDialogView = mAuthorDialogLayoutInfalter.inflate(R.layout.author_dialog, null);

        mAuthorDialogBuilder.setView(mAuthorDialogView);


        mAuthorDialogBuilder.setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                dialog.cancel();
            }
        });

        m_authorDialog = mAuthorDialogBuilder.create();

        m_authorDialog.show();
    }

    /**
     * Builds a new settings dialog from the current flags. Dependent sections appear only with
     * their parent option: the numbering style row with numbering, the discount note with
     * discounts, and the suggestions option with descriptions. Changes stay in the widgets until
     * OK copies them to the flags, saves them and refreshes the screen; Cancel discards them.
     */
    private void settings()
    {
        final AlertDialog.Builder mSettingsDialogBuilder = new AlertDialog.Builder(this);
        LayoutInflater mSettingsDialogLayoutInfalter = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

        mSettingsDialogBuilder.setTitle(R.string.settings);

        final View mSettingsDialogView = mSettingsDialogLayoutInfalter.inflate(R.layout.settings_dialog, null);

        mSettingsDialogBuilder.setView(mSettingsDialogView);

        m_settingsDialogNumbringCheckBox = mSettingsDialogView.findViewById(R.id.checkBox_settings_numbering);
        m_settingsDialogLinearLayout = mSettingsDialogView.findViewById(R.id.linearLayoutSettingsNumbering);
        m_settingsDialogSpinner = mSettingsDialogView.findViewById(R.id.spinner_numbering);
        m_settingsDialogDiscountsCheckBox = mSettingsDialogView.findViewById(R.id.checkBox_settings_discounts);
        m_settingsDialogDiscountsTextView = mSettingsDialogView.findViewById(R.id.textView_settings_discounts);
        m_settingsDialogDescriptionsCheckBox = mSettingsDialogView.findViewById(R.id.checkBox_settings_descriptions);
        m_settingsDialogSuggestionsCheckBox = mSettingsDialogView.findViewById(R.id.checkBox_settings_suggestions);
        m_settingsDialogDeleteConfirmationCheckBox = mSettingsDialogView.findViewById(R.id.checkBox_settings_deleting_confirmation);
        m_settingsDialogMoveDeleteButtonCheckBox = mSettingsDialogView.findViewById(R.id.checkBox_settings_move_delete_button);
        m_settingsDialogSumForItemCheckBox = mSettingsDialogView.findViewById(R.id.checkBox_settings_sum_for_item);

        m_settingsDialogNumbringCheckBox.setChecked(m_numbringChecked);
        m_settingsDialogSpinner.setSelection(m_spinnerNumberingState);
        m_settingsDialogDiscountsCheckBox.setChecked(m_discountsChecked);
        m_settingsDialogSuggestionsCheckBox.setChecked(m_suggestionsChecked);
        m_settingsDialogDescriptionsCheckBox.setChecked(m_descriptionsChecked);
        m_settingsDialogDeleteConfirmationCheckBox.setChecked(m_deleteConfirmationChecked);
        m_settingsDialogMoveDeleteButtonCheckBox.setChecked(m_moveDeleteButtonChecked);
        m_settingsDialogSumForItemCheckBox.setChecked(m_sumforItemChecked);

        if (m_settingsDialogNumbringCheckBox.isChecked()) m_settingsDialogLinearLayout.setVisibility(View.VISIBLE);
        else m_settingsDialogLinearLayout.setVisibility(View.GONE);

        if (m_settingsDialogDiscountsCheckBox.isChecked()) m_settingsDialogDiscountsTextView.setVisibility(View.VISIBLE);
        else m_settingsDialogDiscountsTextView.setVisibility(View.GONE);

        if (m_settingsDialogDescriptionsCheckBox.isChecked()) m_settingsDialogSuggestionsCheckBox.setVisibility(View.VISIBLE);
        else m_settingsDialogSuggestionsCheckBox.setVisibility(View.GONE);

        // Each animated view gets its own appear and disappear instances.
        final Animation animationSettingsAppear = AnimationUtils.loadAnimation(this, R.anim.settings_appear);
        final Animation animationSettingsDisappear = AnimationUtils.loadAnimation(this, R.anim.settings_disappear);

        final Animation animationSettingsAppearDiscounts = AnimationUtils.loadAnimation(this, R.anim.settings_appear);
        final Animation animationSettingsDisappearDiscounts = AnimationUtils.loadAnimation(this, R.anim.settings_disappear);

        final Animation animationSettingsAppearSuggestions = AnimationUtils.loadAnimation(this, R.anim.settings_appear);
        final Animation animationSettingsDisappearSuggestions = AnimationUtils.loadAnimation(this, R.anim.settings_disappear);

        m_settingsDialogNumbringCheckBox.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                // The layout is made visible before its appear animation starts; the disappear
                // branch starts the animation and then sets GONE.
                if (m_settingsDialogNumbringCheckBox.isChecked())
                {
                    m_settingsDialogLinearLayout.setVisibility(View.VISIBLE);
                    animationSettingsAppear.reset();
                    m_settingsDialogLinearLayout.clearAnimation();
                    m_settingsDialogLinearLayout.startAnimation(animationSettingsAppear);
                }
                else
                {
                    animationSettingsDisappear.reset();
                    m_settingsDialogLinearLayout.clearAnimation();
                    m_settingsDialogLinearLayout.startAnimation(animationSettingsDisappear);
                    m_settingsDialogLinearLayout.setVisibility(View.GONE);
                }
            }
        });

        m_settingsDialogDescriptionsCheckBox.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                if (m_settingsDialogDescriptionsCheckBox.isChecked())
                {
                    m_settingsDialogSuggestionsCheckBox.setVisibility(View.VISIBLE);
                    animationSettingsAppearSuggestions.reset();
                    m_settingsDialogSuggestionsCheckBox.clearAnimation();
                    m_settingsDialogSuggestionsCheckBox.startAnimation(animationSettingsAppearSuggestions);
                }
                else
                {
                    animationSettingsDisappearSuggestions.reset();
                    m_settingsDialogSuggestionsCheckBox.clearAnimation();
                    m_settingsDialogSuggestionsCheckBox.startAnimation(animationSettingsDisappearSuggestions);
                    m_settingsDialogSuggestionsCheckBox.setVisibility(View.GONE);
                    // Suggestions depend on descriptions, so turning descriptions off also
                    // unchecks suggestions.
                    m_settingsDialogSuggestionsCheckBox.setChecked(false);
                }
            }
        });

        m_settingsDialogDiscountsCheckBox.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                if (m_settingsDialogDiscountsCheckBox.isChecked())
                {
                    m_settingsDialogDiscountsTextView.setText(R.string.settings_discount_about);
                    m_settingsDialogDiscountsTextView.setClickable(false);
                    m_settingsDialogDiscountsTextView.setVisibility(View.VISIBLE);
                    animationSettingsAppearDiscounts.reset();
                    m_settingsDialogDiscountsTextView.clearAnimation();
                    m_settingsDialogDiscountsTextView.startAnimation(animationSettingsAppearDiscounts);
                }
                else
                {
                    animationSettingsDisappearDiscounts.reset();
                    m_settingsDialogDiscountsTextView.clearAnimation();
                    m_settingsDialogDiscountsTextView.startAnimation(animationSettingsDisappearDiscounts);
                    m_settingsDialogDiscountsTextView.setVisibility(View.GONE);
                }
            }
        });

        // Tapping the note resets its text to the discount description and makes it unclickable.
        m_settingsDialogDiscountsTextView.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                m_settingsDialogDiscountsTextView.setText(R.string.settings_discount_about);
                m_settingsDialogDiscountsTextView.setClickable(false);
            }
        });

        mSettingsDialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                // Copies every widget into its flag, then saves before refreshing so the stored
                // and shown settings agree.
                m_numbringChecked = m_settingsDialogNumbringCheckBox.isChecked();
                m_spinnerNumberingState = m_settingsDialogSpinner.getSelectedItemPosition();
                m_discountsChecked = m_settingsDialogDiscountsCheckBox.isChecked();
                m_descriptionsChecked = m_settingsDialogDescriptionsCheckBox.isChecked();
                m_suggestionsChecked = m_settingsDialogSuggestionsCheckBox.isChecked();
                m_deleteConfirmationChecked = m_settingsDialogDeleteConfirmationCheckBox.isChecked();
                m_moveDeleteButtonChecked = m_settingsDialogMoveDeleteButtonCheckBox.isChecked();
                m_sumforItemChecked = m_settingsDialogSumForItemCheckBox.isChecked();
                saveParams();
                // The requery makes every row rebind with the new flags.
                updateList();
                if (m_descriptionsChecked) m_addDescriptionText.setVisibility(View.VISIBLE);
                else
                {
                    m_addDescriptionText.setVisibility(View.GONE);
                    m_addPriceText.requestFocus();
                }
                // Suggestions are hidden when turned off, or shown right away if the description
                // field already has focus.
                if (!m_suggestionsChecked) hideSuggest();
                else
                {
                    if (m_addDescriptionText.hasFocus()) showSuggestion(m_addDescriptionText.getText().toString());
                }
            }
        });

        mSettingsDialogBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                dialog.cancel();
            }
        });

        m_settingsDialog = mSettingsDialogBuilder.create();

        m_settingsDialog.show();
    }

    /**
     * Flips the soft keyboard's visibility; onCreate calls it before reopening a saved dialog.
     */
    private void toggleKeyboard()
    {
        InputMethodManager mgr = (InputMethodManager) getSystemService(MainListActivity.INPUT_METHOD_SERVICE);
        mgr.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
    }

    /**
     * Hides all five suggestion buttons and resets their text to the generic suggest label.
     */
    private void hideSuggest()
    {
        m_suggestButton1.setVisibility(View.GONE); m_suggestButton2.setVisibility(View.GONE); m_suggestButton3.setVisibility(View.GONE); m_suggestButton4.setVisibility(View.GONE); m_suggestButton5.setVisibility(View.GONE);
        m_suggestButton1.setText(getString(R.string.suggest)); m_suggestButton2.setText(getString(R.string.suggest)); m_suggestButton3.setText(getString(R.string.suggest)); m_suggestButton4.setText(getString(R.string.suggest)); m_suggestButton5.setText(getString(R.string.suggest));
    }

    /**
     * Loads settings first because configList and bindView read them, then sets up ads and the
     * list, and finally reopens the dialog that onSaveInstanceState recorded as showing. Only one
     * dialog family is restored, in this order of precedence: edit (with an optional delete
     * confirmation over it), delete confirmation, settings, clear list, author.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_list);
        loadParams();
        initAds();
        configList();

        if (savedInstanceState != null) // restore dialogs
        {
            // Restores the edit dialog from the saved field values rather than from the database,
            // so unsaved edits survive.
            if (savedInstanceState.getBoolean("KeyDialogEdit", false))
            {
                if (m_editDialog == null)
                {
                    toggleKeyboard();
                    String mEditDescription = savedInstanceState.getString("KeyEditGetDescription");
                    float mEditPrice = savedInstanceState.getFloat("KeyEditGetPrice");
                    float mEditMultiplier = savedInstanceState.getFloat("KeyEditGetMultiplier");
                    float mEditDiscountMultiplier = savedInstanceState.getFloat("KeyEditGetDiscountMultiplier");
                    float mEditDiscount = savedInstanceState.getFloat("KeyEditGetDiscount");
                    boolean mEditDiscountPercent = savedInstanceState.getBoolean("KeyEditDiscountPercent");
                    String mEditWhereID = savedInstanceState.getString("KeyEditWhereID");

                    // Set before showEditDialog because its show listener reads them to place
                    // focus and caret.
                    m_editDialogFocusedInputID = savedInstanceState.getInt("KeyEditFocusedInputID");
                    m_editDialogFocusedInputCursorPos = savedInstanceState.getInt("KeyEditFocusedInputCursorPos");


                    showEditDialog(mEditDescription, mEditPrice, mEditMultiplier, mEditDiscountMultiplier, mEditDiscount, mEditDiscountPercent, mEditWhereID);

                    // showEditDialog resets all validity flags to true, so zero values saved from
                    // invalid fields must disable OK again here. Example: a price saved as 0
                    // because the field held "-" reopens with OK disabled.
                    if (mEditPrice == 0)
                    {
                        m_editDialogPriceO = false;
                        if (m_editDialog != null) m_editDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                    }

                    if (mEditMultiplier == 0)
                    {
                        m_editDialogMultiplierO = false;
                        if (m_editDialog != null) m_editDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                    }

                    if (mEditDiscountMultiplier == 0)
                    {
                        m_editDialogDiscountMultiplierO = false;
                        if (m_editDialog != null) m_editDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                    }

                    // A confirmation that was open over the edit dialog reopens with the restored
                    // edit dialog, so its OK closes both again.
                    if (savedInstanceState.getBoolean("KeyDialogDeleteConfirmation", false))
                    {
                        if (m_deleteWarningDialog == null)
                        {
                            toggleKeyboard();
                            String mDeleteWhereID = savedInstanceState.getString("KeyDeleteConfirmationWhereID");
                            if (mDeleteWhereID != null)
                                showDeleteWarningAndEdit(mDeleteWhereID, m_editDialog);
                        }
                    }
                }
            }
            else if (savedInstanceState.getBoolean("KeyDialogDeleteConfirmation", false))
            {
                if (m_deleteWarningDialog == null)
                {
                    toggleKeyboard();
                    String mDeleteWhereID = savedInstanceState.getString("KeyDeleteConfirmationWhereID");
                    if (mDeleteWhereID != null)
                        showDeleteWarning(mDeleteWhereID);
                }
            }
            else if (savedInstanceState.getBoolean("KeyDialogSettings", false))
            {
                if (m_settingsDialog == null)
                {
                    toggleKeyboard();

                    // settings() fills the widgets from the saved flags. The unsaved checkbox and
                    // spinner states from the bundle then replace them, falling back to the flags
                    // when a key is missing, and the dependent sections are recomputed.
                    settings();

                    m_settingsDialogNumbringCheckBox.setChecked(savedInstanceState.getBoolean("KeySettingNumbring", m_numbringChecked));
                    m_settingsDialogDiscountsCheckBox.setChecked(savedInstanceState.getBoolean("KeySettingDiscounts", m_discountsChecked));
                    m_settingsDialogDescriptionsCheckBox.setChecked(savedInstanceState.getBoolean("KeySettingDescriptions", m_descriptionsChecked));
                    m_settingsDialogSuggestionsCheckBox.setChecked(savedInstanceState.getBoolean("KeySettingsSuggestions", m_suggestionsChecked));
                    m_settingsDialogDeleteConfirmationCheckBox.setChecked(savedInstanceState.getBoolean("KeySettingDeleteConfirmation", m_deleteConfirmationChecked));
                    m_settingsDialogMoveDeleteButtonCheckBox.setChecked(savedInstanceState.getBoolean("KeySettingMoveDeleteButton", m_moveDeleteButtonChecked));
                    m_settingsDialogSumForItemCheckBox.setChecked(savedInstanceState.getBoolean("KeySettingSumForItem", m_sumforItemChecked));
                    m_settingsDialogSpinner.setSelection(savedInstanceState.getInt("KeySettingSpinnerNumbering", m_spinnerNumberingState));

                    if (m_settingsDialogNumbringCheckBox.isChecked()) m_settingsDialogLinearLayout.setVisibility(View.VISIBLE);
                    else m_settingsDialogLinearLayout.setVisibility(View.GONE);

                    if (m_settingsDialogDiscountsCheckBox.isChecked()) m_settingsDialogDiscountsTextView.setVisibility(View.VISIBLE);
                    else m_settingsDialogDiscountsTextView.setVisibility(View.GONE);

                    if (m_settingsDialogDescriptionsCheckBox.isChecked()) m_settingsDialogSuggestionsCheckBox.setVisibility(View.VISIBLE);
                    else m_settingsDialogSuggestionsCheckBox.setVisibility(View.GONE);
                }
            }
            else if (savedInstanceState.getBoolean("KeyDialogClearList", false))
            {
                if (m_clearWarningDialog == null)
                {
                    toggleKeyboard();
                    clearList();
                }
            }
            else if (savedInstanceState.getBoolean("KeyDialogAuthor", false))
            {
                if (m_authorDialog == null)
                {
                    toggleKeyboard();
                    author();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_list, menu);
        // Keeps the menu so later deletes, undos and clears can swap the undo icon; the icon
        // starts active only when the counter is above 0.
        m_optionsMenu = menu;
        if (m_deletedID > 0) m_optionsMenu.findItem(R.id.undo).setIcon(ContextCompat.getDrawable(this, R.drawable.ic_menu_revert));
        else m_optionsMenu.findItem(R.id.undo).setIcon(ContextCompat.getDrawable(this, R.drawable.ic_menu_revert_off));
        return true;
    }

    @Override
    protected void onDestroy()
    {
        // The cursor is closed before the database it reads from.
        m_cursor.close();
        m_db.close();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Each menu item runs its action and consumes the selection; anything else goes to the
        // base class.
        int id = item.getItemId();

        switch (id){
            case R.id.clear_list:
                clearList();
                return true;
            case R.id.settings:
                settings();
                return true;
            case R.id.author:
                author();
                return true;
            case R.id.share:
                share();
                return true;
            case R.id.undo:
                undo();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Records which dialog is showing and, for the settings and edit dialogs, their unsaved
     * contents, under the keys onCreate reads back.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // A dialog never created leaves its flag at its last value.
        if (m_authorDialog != null) { m_authorDialogBoolean = m_authorDialog.isShowing();}
        
        if (m_clearWarningDialog != null) {m_clearwarningDialogBoolean = m_clearWarningDialog.isShowing();}
        if (m_settingsDialog != null) {m_settingsDialogBoolean = m_settingsDialog.isShowing();}
        if (m_editDialog != null) {m_editDialogBoolean = m_editDialog.isShowing();}
        if (m_deleteWarningDialog != null) {m_deleteWarningDialogBoolean = m_deleteWarningDialog.isShowing();}

        outState.putBoolean("KeyDialogClearList", m_clearwarningDialogBoolean);
        outState.putBoolean("KeyDialogEdit", m_editDialogBoolean);
        outState.putBoolean("KeyDialogSettings", m_settingsDialogBoolean);
        outState.putBoolean("KeyDialogAuthor", m_authorDialogBoolean);
        outState.putBoolean("KeyDialogDeleteConfirmation", m_deleteWarningDialogBoolean);
        // The where-ID is saved only while a confirmation is showing.
        if (m_deleteWarningDialogBoolean) outState.putString("KeyDeleteConfirmationWhereID", m_deleteWarningDialogWhereID);
                    
        if (m_settingsDialogBoolean)
        {
            outState.putBoolean("KeySettingNumbring", m_settingsDialogNumbringCheckBox.isChecked());
            outState.putBoolean("KeySettingDiscounts", m_settingsDialogDiscountsCheckBox.isChecked());
            outState.putBoolean("KeySettingDescriptions", m_settingsDialogDescriptionsCheckBox.isChecked());
            outState.putBoolean("KeySettingsSuggestions", m_settingsDialogSuggestionsCheckBox.isChecked());
            outState.putBoolean("KeySettingDeleteConfirmation", m_settingsDialogDeleteConfirmationCheckBox.isChecked());
            outState.putBoolean("KeySettingMoveDeleteButton", m_settingsDialogMoveDeleteButtonCheckBox.isChecked());
            outState.putBoolean("KeySettingSumForItem", m_settingsDialogSumForItemCheckBox.isChecked());
            outState.putInt("KeySettingSpinnerNumbering", m_settingsDialogSpinner.getSelectedItemPosition());
        }

        if (m_editDialogBoolean)
        {
            // Spinner position 0 is the percent type, as in the OK handler.
            boolean mEditDiscountPercent = false;
            if (m_editDiscountSpinnerType.getSelectedItemPosition() == 0) mEditDiscountPercent = true;
            String m_edit_dialog_string_PriceEditText = getText(m_editPriceEditText);
            String m_edit_dialog_string_MultiplierEditText = getText(m_editMultiplierEditText);
            String m_edit_dialog_string_DiscountMultiplierEditText = getText(m_editDiscountMultiplierEditText);
            String m_edit_dialog_string_DiscountEditText = getText(m_editDiscountEditText);

            // Empty fields get the defaults the dialog itself uses: price 0, so OK comes back
            // disabled, multipliers 1, and discount 0, so parseFloat below gets a number.
            if ("".equals(m_edit_dialog_string_PriceEditText)) m_edit_dialog_string_PriceEditText = "0";

            if ("".equals(m_edit_dialog_string_MultiplierEditText)) m_edit_dialog_string_MultiplierEditText = "1";

            if ("".equals(m_edit_dialog_string_DiscountMultiplierEditText)) m_edit_dialog_string_DiscountMultiplierEditText = "1";

            if ("".equals(m_edit_dialog_string_DiscountEditText)) m_edit_dialog_string_DiscountEditText = "0";

            // Remembers the focused field and its caret start, using 0 and -1 when no field has
            // focus.
            if (m_editPriceEditText.hasFocus())
            {
                m_editDialogFocusedInputID = 0;
                m_editDialogFocusedInputCursorPos = m_editPriceEditText.getSelectionStart();
            }
            else if (m_editMultiplierEditText.hasFocus())
            {
                m_editDialogFocusedInputID = 1;
                m_editDialogFocusedInputCursorPos = m_editMultiplierEditText.getSelectionStart();
            }
            else if (m_editDiscountEditText.hasFocus())
            {
                m_editDialogFocusedInputID = 2;
                m_editDialogFocusedInputCursorPos = m_editDiscountEditText.getSelectionStart();
            }
            else if (m_editDiscountMultiplierEditText.hasFocus())
            {
                m_editDialogFocusedInputID = 3;
                m_editDialogFocusedInputCursorPos = m_editDiscountMultiplierEditText.getSelectionStart();
            }
            else if (m_editDescriptionEditText.hasFocus())
            {
                m_editDialogFocusedInputID = 4;
                m_editDialogFocusedInputCursorPos = m_editDescriptionEditText.getSelectionStart();
            }
            else
            {
                m_editDialogFocusedInputID = 0; m_editDialogFocusedInputCursorPos = -1;
            }

            // Values are saved as floats, so a multiplier typed as "3.0" comes back as "3".
            outState.putString("KeyEditGetDescription", m_editDescriptionEditText.getText().toString());
            outState.putFloat("KeyEditGetPrice", Float.parseFloat(m_edit_dialog_string_PriceEditText));
            outState.putFloat("KeyEditGetMultiplier", Float.parseFloat(m_edit_dialog_string_MultiplierEditText));
            outState.putFloat("KeyEditGetDiscountMultiplier", Float.parseFloat(m_edit_dialog_string_DiscountMultiplierEditText));
            outState.putFloat("KeyEditGetDiscount", Float.parseFloat(m_edit_dialog_string_DiscountEditText));
            outState.putBoolean("KeyEditDiscountPercent", mEditDiscountPercent);
            outState.putString("KeyEditWhereID", m_editDialogWhereID);
            outState.putInt("KeyEditFocusedInputID", m_editDialogFocusedInputID);
            outState.putInt("KeyEditFocusedInputCursorPos", m_editDialogFocusedInputCursorPos);
        }
    }

    /**
     * Takes a View so it can serve as a layout click handler; opens the store details page for
     * this app's package with ACTION_VIEW.
     */
    public void rateIt(View view)
    {
        Intent m_googleplay = new Intent(Intent.ACTION_VIEW);
        m_googleplay.setData(Uri.parse("market://details?id=com.m.simpleshoppingcalculator"));
        startActivity(m_googleplay);
    }
    
}
