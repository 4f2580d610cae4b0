/*
 * Lets the user build a new list: typed items go into a multi-choice ListView, where each row can
 * be checked, edited, removed, sorted or bulk-deleted, and the list is written through DBHelper
 * with its title and checks before MainActivity is shown again. The row texts live in listItems,
 * which the ArrayAdapter wraps directly, so changes show once the adapter is rebound. Rebinding
 * clears every row's check, so checks are carried across it in two ways: by position in checked
 * (saveChecks, then loadList) or by text in checkedItemString (saveItemsChecked, then
 * removeCheckLoad). Saving happens from Save, Back, Up or onStop, and backPressed and saved keep
 * onStop from saving a second time.
 */
package com.welsator.bryan.listmaker;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;

public class NewListActivity extends AppCompatActivity {

    private ListView itemsLV;
    private EditText enterItem;
    private EditText enterTitle;
    private Button btnSave;
    private Button btnAdd;

    /**
     * Row texts, wrapped by listItemsAdapter itself, so additions and removals show after the
     * adapter is rebound; onCreate replaces it from the saved bundle before the adapter is built.
     */
    ArrayList<String> listItems = new ArrayList<String>();
    /**
     * Texts of rows to re-check after a rebind, filled by saveItemsChecked and emptied by
     * removeCheckLoad; matching by text means rows with equal text share one check state.
     */
    ArrayList<String> checkedItemString = new ArrayList<String>();
    ArrayAdapter<String> listItemsAdapter;
    DBHelper db;
    boolean backPressed;
    boolean saved;
    /**
     * Index where the next add() inserts; normally listItems.size() so items append, and set to a
     * row's index while that row is being edited.
     */
    int editPlace;

    private static final int MENU_EDIT = 2;
    private static final int MENU_REMOVE = 3;

    /**
     * Check state per position; saveChecks inserts fresh values at the front, so the first
     * listItems.size() entries are current and older ones pile up behind them. During an Edit,
     * index listItems.size() holds the check of the row taken out.
     */
    private ArrayList<Boolean> checked = new ArrayList<Boolean>();

    static ArrayList<Long> checkedItems = new ArrayList<Long>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_list);

        backPressed = false;
        saved = false;

        db = DBHelper.getInstance(this);
        try {
            // With no saved state the bundle is null, and catching the NullPointerException leaves
            // the empty list in place.
            listItems = savedInstanceState.getStringArrayList("listItems");
        } catch (NullPointerException npe) {

        }
        // Items typed on a fresh screen therefore append to the end.
        editPlace = listItems.size();

        enterItem = findViewById(R.id.enterItem);
        enterTitle = findViewById(R.id.enterTitle);
        btnSave = findViewById(R.id.btnSave);
        btnAdd = findViewById(R.id.btnAdd);
        itemsLV = findViewById(R.id.itemsLV);
        registerForContextMenu(itemsLV);
        // The adapter uses listItems itself, so it must be built after the restore above has
        // replaced that list.
        listItemsAdapter = new ArrayAdapter<String>(this, R.layout.list_items, R.id.android_left_check, listItems);

        enterItem.setImeActionLabel("Add", EditorInfo.IME_ACTION_DONE);
        enterItem.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // DONE is the label set above and NEXT is accepted too; returning true for every
                // action consumes it so the keyboard stays open for the next item.
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
                    String item = enterItem.getText().toString().trim();
                    if(TextUtils.isEmpty(item)) {
                        enterItem.setError("Please enter an item");
                        enterItem.requestFocus();
                    } else {
                        // editPlace is the end of the list unless an Edit is pending, in which
                        // case the text goes back at the edited row's index.
                        add(item, editPlace);
                        enterItem.setText("");
                        loadList();
                        enterItem.requestFocus();
                    }
                }
                return true;
            }
        });

        // Add items when user presses Add button
        btnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String item = enterItem.getText().toString().trim();
                if(TextUtils.isEmpty(item)) {
                    enterItem.setError("Please enter an item");
                    enterItem.requestFocus();
                } else {
                    add(item, editPlace);
                    enterItem.setText("");
                    loadList();
                }
            }
        });

        // Checkbox functionality
        loadList();

        // Save list and return to the main screen
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String saveTitle = enterTitle.getText().toString().trim();
                if (TextUtils.isEmpty(saveTitle)) {
                    enterTitle.setError("Cannot save without a title!");
                    enterTitle.requestFocus();
                } else {
                    // Set before saving so onStop, which runs after finish(), does not write the
                    // list again.
                    saved = true;
                    saveList();
                    Intent intent = new Intent(v.getContext(), MainActivity.class);
                    v.getContext().startActivity(intent);
                    finish();
                }
            }
        });
        itemsLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // In multiple choice mode the ListView flips the row's check before this listener
                // runs; checkOnOff re-applies that state.
                checkOnOff(position);
            }
        });
    } // End onCreate

    @Override
    public void onBackPressed () {
        // The default handling finishes the activity; backPressed is set before onStop can run, so
        // onStop skips its own save.
        super.onBackPressed();
        backPressed = true;
        saveList();
        Intent i = new Intent(this, MainActivity.class);
        startActivity(i);
        finish();
    } // End onBackPressed

    /**
     * Records the current checks into checked, then writes items, title (defaulting to "Untitled")
     * and checks only if there is at least one item; an empty list writes nothing.
     */
    private void saveList() {
        String saveTitle = "";
        try {
            saveTitle = enterTitle.getText().toString().trim();
        } catch (NullPointerException npe) {
            saveTitle = "";
        }
        saveChecks();
        if (!listItems.isEmpty()) {
            if(TextUtils.isEmpty(saveTitle)) {
                saveTitle = "Untitled";
            }
            db.SaveList(listItems);
            db.SaveTitle(saveTitle);
            db.SaveChecks(checked);
        }
    } // End saveList

    // Context Menu functionality
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Both entries show for a long-pressed row of itemsLV, the only view registered for this
        // menu.
        super.onCreateContextMenu(menu, v, menuInfo);

        menu.add(Menu.NONE, MENU_EDIT, Menu.NONE, getResources().getString(R.string.edit_item_menu));
        menu.add(Menu.NONE, MENU_REMOVE, Menu.NONE, getResources().getString(R.string.remove_item_menu));
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        String name;
        int id;
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        switch (item.getItemId()) {
            case MENU_EDIT:
                // The item leaves the list and the screen until it is re-added. editPlace keeps
                // its index so add() reinserts it there. Its check is kept past the last row.
                id = info.position;
                name = listItems.get(id);
                editItem(name);
                editPlace = id;
                saveChecks();
                listItems.remove(id);
                // Example: rows [A,B,C] with B checked, editing B: saveChecks gives [F,T,F],
                // removing B leaves rows [A,C], and the move makes checked [F,F,T], with index 2
                // past the last row.
                checked.add(listItems.size(), checked.remove(id));
                loadList();
                // Must follow loadList, because rebinding the adapter clears all checks; the
                // ListView keeps this state at a position with no row, where add() later reads it.
                itemsLV.setItemChecked(listItems.size(), checked.get(listItems.size()));
                handled = true;
                break;
            case MENU_REMOVE:
                id = info.position;
                removeItem(id);
                handled = true;
                break;
            default:
                handled = super.onContextItemSelected(item);
        }
        return handled;
    }// End Context Menu

    /** Binds the list items to the ListView and restores their checks **/
    private void loadList() {
        // Rebinding clears every check, so the loop below restores them from checked; it only sets
        // checks, never clears them.
        itemsLV.setAdapter(listItemsAdapter);
        itemsLV.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        // If checked is shorter than the list, the IndexOutOfBoundsException stops restoring at
        // that row and later rows stay unchecked.
        try {
            for (int i = 0; i < listItems.size(); i++) {
                if(checked.get(i)) {
                    itemsLV.setItemChecked(i, true);
                }
            }
        } catch(NullPointerException npe) {

        } catch(IndexOutOfBoundsException ie) {

        }
    } // End loadList

    private void editItem(String item) {
        enterItem.setText(item);
    } // End editItem

    private void removeItem(int id) {
        // Unchecked first so saveItemsChecked does not remember the removed text, which would
        // otherwise re-check another row with the same text.
        itemsLV.setItemChecked(id, false);
        saveItemsChecked(1);

        listItems.remove(id);
        // Resetting to the end also drops a pending Edit position.
        editPlace = listItems.size();

        saveChecks();
        removeCheckLoad();
    } // End removeItem

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the item texts are stored, under the key onCreate reads back.
        outState.putStringArrayList("listItems", listItems);
    } // End onSaveInstanceState

    public void checkOnOff(int position) {

        if (itemsLV.isItemChecked(position)) {
            itemsLV.setItemChecked(position, true);
        } else if (!itemsLV.isItemChecked(position)) {
            itemsLV.setItemChecked(position, false);
        }

    } // End checkOnOff

    /** Adds items into list **/
    public void add (String word, int position) {
        listItems.add(position, word);
        editPlace = listItems.size();
        // saveChecks reads the ListView before it is rebound, so its positions still describe the
        // list without the new word; index listItems.size() - 1 is the check an Edit left past the
        // last row, or unchecked for a plain append.
        saveChecks();
        // The check kept past the last row by an Edit moves to the re-added item.
        checked.add(position, checked.remove(listItems.size() - 1));
    } // End add

    public void saveChecks () {

        for (int i = 0; i < listItems.size(); i++) {
            // Inserts rather than replaces, shifting earlier entries back.
            checked.add(i, itemsLV.isItemChecked(i));
        }

    } // End saveChecks

    @Override
    protected void onStop() {
        super.onStop();

        // Saves only when the activity stops by another route (home, task switch). Back, Up and
        // Save have already saved, and a configuration change (rotation) recreates the activity
        // with its items. An untitled list gets a distinct title here.
        if (!backPressed && !isChangingConfigurations()) {
            if (!saved) {
                String saveTitle = "";
                try {
                    saveTitle = enterTitle.getText().toString().trim();
                } catch (NullPointerException npe) {
                    saveTitle = "";
                }
                saveChecks();
                if (!listItems.isEmpty()) {
                    if(TextUtils.isEmpty(saveTitle)) {
                        saveTitle = "App was closed here";
                    }
                    db.SaveList(listItems);
                    db.SaveTitle(saveTitle);
                    db.SaveChecks(checked);
                }
                // Runs whether or not anything was written, so leaving the app this way always
                // closes the screen.
                finish();
            }
        }
    } // End onStop

    // Action Bar functionality
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_list, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        // Starts true so each case listed below reports the click as consumed; only unknown ids
        // defer to the superclass.
        boolean handled = true;

        switch (id) {
            case android.R.id.home:
                // Up takes the same path as Back, setting backPressed so onStop does not save
                // again.
                backPressed = true;
                saveList();
                Intent i = new Intent(this, MainActivity.class);
                startActivity(i);
                finish();
                break;
            case R.id.list_action_check_all:
                checkUncheckAll(1);
                break;
            case R.id.list_action_uncheck_all:
                checkUncheckAll(2);
                break;
            case R.id.list_action_delete_checked:
                listDelete(1);
                break;
            case R.id.list_action_delete_unchecked:
                listDelete(2);
                break;
            case R.id.list_action_delete_all:
                listDelete(3);
                break;
            case R.id.list_action_sort:
                listSort(1);
                break;
            case R.id.list_action_reverse_sort:
                listSort(2);
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    } // End Action Bar

    /**
     * Checks or Unchecks all the boxes
     *
     * @param checks 1 is check all,
     *               2 is uncheck all
     */
    public void checkUncheckAll(int checks) {
        // Any value other than 1 unchecks. Only the ListView changes; checked catches up at the
        // next saveChecks.
        if (checks == 1) {

            for (int i = 0; i < listItems.size(); i++) {
                itemsLV.setItemChecked(i, true);
            }

        } else {

            for (int i = 0; i < listItems.size(); i++) {
                itemsLV.setItemChecked(i, false);
            }

        }

    } // End checkUncheckAll()

    /**
     * Option 1 deletes checked rows, 2 unchecked rows, anything else all rows. Rows are first
     * collected by text, then each text is matched against the current rows and removed through
     * removeItem, which rebinds and re-checks the remaining rows by text each time.
     */
    public void listDelete(int option) {
        int i;
        int j;
        ArrayList<String> deleteItems = new ArrayList<String>();
        if (option == 1) {

            for (i = 0; i < listItems.size(); i++) {
                if (itemsLV.isItemChecked(i)) {
                    deleteItems.add(listItems.get(i));
                }
            }

            for (i = 0; i < deleteItems.size(); i++) {
                for (j = 0; j < listItems.size(); j++) {
                    if(listItems.get(j).equals(deleteItems.get(i))) {
                        removeItem(j);
                    }
                }
            }

            deleteItems.clear();

        } else if (option == 2) {

            for (i = 0; i < listItems.size(); i++) {
                if (!itemsLV.isItemChecked(i)) {
                    deleteItems.add(listItems.get(i));
                }
            }

            for (i = 0; i < deleteItems.size(); i++) {
                for (j = 0; j < listItems.size(); j++) {
                    if(listItems.get(j).equals(deleteItems.get(i))) {
                        removeItem(j);
                    }
                }
            }

            deleteItems.clear();

        } else {

            // The ListView empties at once because the adapter wraps this list; editPlace returns
            // to 0 so the next item starts the list.
            listItems.clear();
            loadList();
            editPlace = 0;

        }
    } // End listDelete

    public void listSort(int option) {
        // Checked rows are remembered by text because the sort moves them.
        saveItemsChecked(1);
        if (option == 1) {
            // Natural String order compares UTF-16 values, so uppercase letters sort before
            // lowercase ones.
            Collections.sort(listItems);
            removeCheckLoad();
        } else {
            Collections.sort(listItems);
            // Any option other than 1 sorts descending by reversing the ascending sort.
            Collections.reverse(listItems);
            removeCheckLoad();
        }
    } // End listSort

    /**
     * Appends to checkedItemString without clearing it; option 1 takes the checked rows' texts,
     * any other value the unchecked ones, ready for removeCheckLoad.
     */
    public void saveItemsChecked(int option) {
        if (option == 1) {

            for (int i = 0; i < listItems.size(); i++) {
                if (itemsLV.isItemChecked(i)) {
                    checkedItemString.add(listItems.get(i));
                }
            }

        } else {
            for (int i = 0; i < listItems.size(); i++) {
                if (!itemsLV.isItemChecked(i)) {
                    checkedItemString.add(listItems.get(i));
                }
            }
        }
    } // End saveItemsChecked

    // Rebinds the adapter and re-checks the items remembered by saveItemsChecked
    public void removeCheckLoad() {
        // Matching is by text, so a remembered text re-checks every row that has it, wherever the
        // sort or removal moved it.
        itemsLV.setAdapter(listItemsAdapter);
        try {
            for (int i = 0; i < checkedItemString.size(); i++) {
                for (int j = 0; j < listItems.size(); j++) {
                    if (listItems.get(j).equals(checkedItemString.get(i))) {
                        itemsLV.setItemChecked(j, true);
                    }
                }
            }
            // Cleared so the next saveItemsChecked starts fresh; if an exception is caught above,
            // the texts are kept.
            checkedItemString.clear();
        } catch (ArrayIndexOutOfBoundsException ae) {

        } catch (NullPointerException npe) {

        }

    } // End removeCheckLoad

} // End NewListActivity
