/*
 * Robolectric tests that drive MainActivity and NewListActivity through button clicks, keyboard
 * actions, long-press menus and options-menu items, then compare the rows shown on screen and the
 * rows stored through DBHelper. The helpers wrap each user action and idle the main looper before
 * reading the list view, because its child rows exist only after layout. Most tests start from
 * open(), which builds and sets up a fresh NewListActivity, and dropDatabase clears the DBHelper
 * singleton after each test.
 */
package com.welsator.bryan.listmaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Adapter;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The list screen's tasks, run through the app's screens as a user runs them. */
@RunWith(RobolectricTestRunner.class)
public class ListMakerTest {

    private ActivityController<NewListActivity> controller;
    private NewListActivity activity;

    @After
    public void dropDatabase() throws Exception {
        // Clears the private static singleton by reflection, so the next test's getInstance builds
        // a new helper for that test's application instead of reusing this one.
        Field instance = DBHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    private void open() {
        // setup runs the activity through create, start and resume so its views and menu are
        // ready.
        controller = Robolectric.buildActivity(NewListActivity.class).setup();
        activity = controller.get();
    }

    private EditText field(int id) {
        return activity.findViewById(id);
    }

    private ListView list() {
        return activity.findViewById(R.id.itemsLV);
    }

    private void add(String... items) {
        for (String item : items) {
            field(R.id.enterItem).setText(item);
            // Each item is typed into enterItem and added by its own click, in the order given.
            activity.findViewById(R.id.btnAdd).performClick();
        }
    }

    /** The row at position, once the list has been laid out. */
    private View row(int position) {
        shadowOf(Looper.getMainLooper()).idle();
        return list().getChildAt(position);
    }

    private void tap(int position) {
        // Uses the position as the item id as well.
        list().performItemClick(row(position), position, position);
    }

    private void longPress(int position, String choice) {
        // Robolectric shows the context menu as an alert dialog, which is then read back as the
        // latest one.
        list().showContextMenuForChild(row(position));
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        Adapter items = menu.getListView().getAdapter();
        // Clicks every entry whose text equals choice; with no match nothing is clicked and the
        // list stays as it was.
        for (int i = 0; i < items.getCount(); i++) {
            if (items.getItem(i).toString().equals(choice)) {
                shadowOf(menu).clickOnItem(i);
            }
        }
        // Lets the edit or removal run before the caller reads the rows.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
    }

    /** The rows on screen, a checked one marked with "+". */
    private List<String> rows() {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> rows = new ArrayList<>();
        // Only laid-out children are read, so this reflects what the list view shows, not the
        // adapter's whole data.
        for (int i = 0; i < list().getChildCount(); i++) {
            CheckedTextView row = (CheckedTextView) list().getChildAt(i);
            rows.add(row.getText() + (row.isChecked() ? "+" : ""));
        }
        return rows;
    }

    /** Each saved list as "title: item, item+", a checked item marked with "+". */
    private List<String> saved() {
        Context context = RuntimeEnvironment.getApplication();
        List<String> lists = new ArrayList<>();
        // The inner query orders rows by list id and position so each group_concat joins items in
        // list order; the inner JOIN leaves out a list with no items. For example, a list titled
        // Groceries with milk unchecked and eggs checked gives "Groceries: milk, eggs+".
        Cursor c = DBHelper.getInstance(context).getReadableDatabase().rawQuery(
                "SELECT title, group_concat(item || CASE checked WHEN 1 THEN '+' ELSE '' END, ', ')"
                        + " FROM (SELECT * FROM lists JOIN items ON list_id = lists._id"
                        + " ORDER BY lists._id, position) GROUP BY list_id", null);
        while (c.moveToNext()) {
            lists.add(c.getString(0) + ": " + c.getString(1));
        }
        c.close();
        return lists;
    }

    private void assertReturnedToMain(Activity from) {
        // Leaving the list screen must both start MainActivity and finish the current activity.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(from.isFinishing());
    }

    @Test
    public void startOpensNewListAndBackReturns() {
        Context context = RuntimeEnvironment.getApplication();
        // Starts MainActivity from the package's launch intent, as the launcher would.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        main.findViewById(R.id.btnNewList).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(NewListActivity.class.getName(), next.getComponent().getClassName());

        // Builds the list screen from the intent MainActivity actually sent.
        controller = Robolectric.buildActivity(NewListActivity.class, next).setup();
        activity = controller.get();
        activity.onBackPressed();
        assertReturnedToMain(activity);
    }

    @Test
    public void addButtonAddsTrimmedItemAndRejectsBlank() {
        open();
        add("  a  ");
        assertEquals(Arrays.asList("a"), rows());
        // A successful add clears the field for the next item.
        assertEquals("", field(R.id.enterItem).getText().toString());

        add("   ");
        // A blank entry after trimming sets an error on the field and adds no row.
        assertEquals("Please enter an item", field(R.id.enterItem).getError().toString());
        assertEquals(Arrays.asList("a"), rows());
    }

    @Test
    public void keyboardDoneAndNextAdd() {
        open();
        EditText item = field(R.id.enterItem);
        item.setText("a");
        // Both the Done and Next keyboard actions add the item and clear the field.
        item.onEditorAction(EditorInfo.IME_ACTION_DONE);
        item.setText("b");
        item.onEditorAction(EditorInfo.IME_ACTION_NEXT);
        assertEquals(Arrays.asList("a", "b"), rows());
        assertEquals("", item.getText().toString());
    }

    @Test
    public void tapTogglesCheck() {
        open();
        add("a", "b");
        tap(1);
        assertEquals(Arrays.asList("a", "b+"), rows());
        tap(1);
        assertEquals(Arrays.asList("a", "b"), rows());
    }

    @Test
    public void editPutsChangedItemBackInPlaceWithItsCheck() {
        open();
        add("a", "b", "c");
        tap(1);
        // Editing the checked item "b" moves its text into the field and removes its row.
        longPress(1, "Edit");
        assertEquals("b", field(R.id.enterItem).getText().toString());
        assertEquals(Arrays.asList("a", "c"), rows());

        tap(0);
        assertEquals(Arrays.asList("a+", "c"), rows());
        add("B");
        // The changed text returns at its old position 1 with its check kept, even though "a" was
        // checked meanwhile.
        assertEquals(Arrays.asList("a+", "B+", "c"), rows());
    }

    @Test
    public void removeKeepsOtherChecksAndNextAddAppends() {
        open();
        add("a", "b", "c");
        tap(0);
        tap(2);
        longPress(1, "Remove");
        // Removing the middle item shifts "c" up without losing the checks on "a" and "c".
        assertEquals(Arrays.asList("a+", "c+"), rows());
        add("d");
        assertEquals(Arrays.asList("a+", "c+", "d"), rows());
    }

    @Test
    public void checkAllAndUncheckAll() {
        open();
        add("a", "b");
        menu(R.id.list_action_check_all);
        assertEquals(Arrays.asList("a+", "b+"), rows());
        menu(R.id.list_action_uncheck_all);
        assertEquals(Arrays.asList("a", "b"), rows());
    }

    @Test
    public void deleteCheckedUncheckedAndAll() {
        open();
        add("a", "b", "c", "d");
        tap(1);
        tap(2);
        menu(R.id.list_action_delete_checked);
        // Deleting checked "b" and "c" leaves "a", "d"; tapping position 1 then checks "d", so
        // deleting unchecked removes "a".
        assertEquals(Arrays.asList("a", "d"), rows());
        tap(1);
        menu(R.id.list_action_delete_unchecked);
        assertEquals(Arrays.asList("d+"), rows());
        menu(R.id.list_action_delete_all);
        assertEquals(Arrays.asList(), rows());
    }

    @Test
    public void sortAndReverseSortKeepEachItemsCheck() {
        open();
        add("b", "a");
        tap(0);
        add("c");
        menu(R.id.list_action_sort);
        // "b" was checked while at position 0; after sorting it sits at position 1 and still shows
        // its check.
        assertEquals(Arrays.asList("a", "b+", "c"), rows());
        menu(R.id.list_action_reverse_sort);
        assertEquals(Arrays.asList("c", "b+", "a"), rows());
    }

    @Test
    public void saveNeedsTitleThenStoresListAndReturns() {
        open();
        add("milk", "eggs");
        tap(1);
        activity.findViewById(R.id.btnSave).performClick();
        // Without a title, Save sets an error, keeps the screen open and stores nothing.
        assertEquals("Cannot save without a title!", field(R.id.enterTitle).getError().toString());
        assertFalse(activity.isFinishing());
        assertEquals(Arrays.asList(), saved());

        field(R.id.enterTitle).setText("Groceries");
        activity.findViewById(R.id.btnSave).performClick();
        assertReturnedToMain(activity);
        // Stopping after Save must not add a second entry: exactly one stored list is expected.
        controller.pause().stop();
        assertEquals(Arrays.asList("Groceries: milk, eggs+"), saved());
    }

    @Test
    public void backStoresUntitledAndUpStoresNothingForEmptyList() {
        open();
        add("a");
        activity.onBackPressed();
        assertReturnedToMain(activity);
        controller.pause().stop();

        open();
        int options = activity.getSupportActionBar().getDisplayOptions();
        // The second screen shows the Up arrow, and Up on its empty list returns without storing,
        // so only the first list is expected.
        assertTrue((options & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        menu(android.R.id.home);
        assertReturnedToMain(activity);
        assertEquals(Arrays.asList("Untitled: a"), saved());
    }

    @Test
    public void leavingAnotherWayStoresOnce() {
        open();
        add("a");
        // Leaving by pause and stop without Save, Back or Up finishes the activity and stores the
        // list once, under the title "App was closed here".
        controller.pause().stop();
        assertTrue(activity.isFinishing());
        assertEquals(Arrays.asList("App was closed here: a"), saved());
    }

    @Test
    public void turningTheScreenKeepsItemsAndAppendsNext() {
        open();
        add("a", "b", "c");
        // Recreating the activity, as a rotation does, keeps the rows and stores nothing; a later
        // add still appends at the end.
        activity = controller.recreate().get();
        assertEquals(Arrays.asList("a", "b", "c"), rows());
        assertEquals(Arrays.asList(), saved());
        add("d");
        assertEquals(Arrays.asList("a", "b", "c", "d"), rows());
    }
}
