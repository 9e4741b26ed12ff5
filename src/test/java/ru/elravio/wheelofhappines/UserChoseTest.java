/*
 * Robolectric tests of the user list that MainActivity's FAB opens. They cover the order and
 * summaries of the cards, choosing another user's wheel, adding a user through the contact picker,
 * the contacts permission path, manage mode with removal, and the share dialog that writes
 * per-user flags into ownercloudlinks. Each test resets the statics, starts MainActivity and saves
 * three users. It then builds MainActivityUserChose from the intent the FAB started. Checks read
 * the database directly through q(), which opens and closes the app's database on every call.
 */
package ru.elravio.wheelofhappines;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;

import app.wheel.adapter.ButtonRowAdapter;
import app.wheel.binding.ButtonRowBinder;

/** The user list and sharing the owner's wheel, with three other users. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class UserChoseTest {

    /** The contact the phone's picker returns: display name and number. */
    static String[] picked;

    /**
     * Once addContact registers it under ContactsContract.AUTHORITY, it answers contact queries.
     * Every query returns one row made from picked, whatever its URI or selection.
     */
    public static class PhoneBook extends ContentProvider {
        public boolean onCreate() { return true; }
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            // The cursor takes the caller's projection as its columns, so addRow throws
            // IllegalArgumentException unless the projection has exactly two columns. Its values
            // land in the order picked holds them: name first, then number.
            MatrixCursor cursor = new MatrixCursor(p);
            cursor.addRow(picked);
            return cursor;
        }
        public String getType(Uri u) { return null; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    private MainActivity main;
    private MainActivityUserChose list;
    private String owner, anna, boris, vera;

    @Before
    public void setUp() throws Exception {
        TestApp.reset();
        main = TestApp.start();
        // The users are saved out of alphabetical order. The list test can then show that the
        // cards below the owner follow name order, not insertion order.
        for (String[] u : new String[][]{{"Vera", "333"}, {"Anna", "111"}, {"Boris", "222"}})
            WheelDataManager.getInstance().saveUser(main, new String[]{null, u[0], u[1], "1", "0", "WH" + u[1], "0"}, true);
        // The ids are read back by name so later SQL and result checks can use them.
        owner = main.getOwnerId();
        anna = q("SELECT _id FROM users WHERE name = 'Anna'");
        boris = q("SELECT _id FROM users WHERE name = 'Boris'");
        vera = q("SELECT _id FROM users WHERE name = 'Vera'");
    }

    private void openList() {
        TestApp.click(main.findViewById(R.id.fab));
        // Robolectric records a started activity but does not launch it, so the list is built by
        // hand from the FAB's intent.
        Intent intent = shadowOf(main).getNextStartedActivity();
        list = Robolectric.buildActivity(MainActivityUserChose.class, intent).setup().get();
        TestApp.idle();
    }

    private ButtonRowAdapter.ButtonRowHolder card(int i) {
        // Returns null for a position that has no laid-out holder.
        return (ButtonRowAdapter.ButtonRowHolder) ((RecyclerView) list.findViewById(R.id.userlist)).findViewHolderForAdapterPosition(i);
    }

    private int cards() {
        return ((RecyclerView) list.findViewById(R.id.userlist)).getAdapter().getItemCount();
    }

    private String q(String sql, String... args) {
        SQLiteDatabase db = main.getDbHelper().openDatabase();
        try (Cursor c = db.rawQuery(sql, args)) {
            // Returns null when the query finds no row. The assertNull checks on a removed user
            // rely on this.
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            db.close();
        }
    }

    private AlertDialog dialog() {
        // Always the most recently shown dialog. Once a step opens a new dialog, the earlier one
        // can no longer be reached here.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private String snackbarText() {
        return ((TextView) list.snackbar.getView().findViewById(R.id.snackbar_text)).getText().toString();
    }

    /** Picks the contact in the phone's picker, then answers the add dialog. */
    private void addContact(String name, String phone, boolean adult, String code) {
        // With READ_CONTACTS granted, the add menu goes straight to the picker instead of the
        // explanation snackbar that contactsPermissionIsExplainedThenAsked checks.
        shadowOf(list.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
        picked = new String[]{name, phone};
        shadowOf(list).clickMenuItem(R.id.adduser);
        ShadowActivity.IntentForResult pick = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals(Phone.CONTENT_URI, pick.intent.getData());
        // The id in the returned URI is arbitrary, because PhoneBook ignores the URI and answers
        // with picked.
        shadowOf(list).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(ContentUris.withAppendedId(Phone.CONTENT_URI, 7)));
        // Lets the result handling show the add dialog before its fields are filled.
        TestApp.idle();
        ((CheckBox) dialog().findViewById(R.id.useradult)).setChecked(adult);
        ((EditText) dialog().findViewById(R.id.usercode)).setText(code);
        TestApp.click(dialog().getButton(DialogInterface.BUTTON_POSITIVE));
    }

    /** Clicks the share box of the person the given number of times. */
    private void clickBox(String name, int times) {
        ArrayList<View> found = new ArrayList<>();
        // Finds views in the dialog's window by their visible text and clicks the first match.
        // Each click goes through TestApp.click, so repeated clicks are 600 ms apart.
        dialog().getWindow().getDecorView().findViewsWithText(found, name, View.FIND_VIEWS_WITH_TEXT);
        for (int i = 0; i < times; i++) TestApp.click(found.get(0));
    }

    private String flag(String id) {
        // Returns null when the user has no ownercloudlinks row.
        return q("SELECT flagcloud FROM ownercloudlinks WHERE iduser = ?", id);
    }

    @Test
    public void fabOpensListOwnerFirstWithSummaries() {
        SQLiteDatabase db = main.getDbHelper().openDatabase();
        // d0 to d7 alternate between 4 and 6, so Boris's average is (4+6)*4/8 = 5, which the
        // balance text check expects. Anna has no such row and shows the not-yet-filled header
        // text.
        db.execSQL("INSERT INTO userdatas (localid, d0, d1, d2, d3, d4, d5, d6, d7, date, userid) VALUES (1, 4, 6, 4, 6, 4, 6, 4, 6, 1700000000000, ?)",
                new Object[]{boris});
        db.close();
        openList();
        assertTrue(list.isSelectMode());
        // The owner plus the three users saved in setUp.
        assertEquals(4, cards());
        assertEquals("Owner: Owner", card(0).nameView.getText().toString());
        assertEquals("Anna", card(1).nameView.getText().toString());
        assertEquals("Boris", card(2).nameView.getText().toString());
        assertEquals("Vera", card(3).nameView.getText().toString());
        assertEquals(list.getString(R.string.headerdatetext11set), card(1).dateView.getText().toString());
        assertTrue(card(2).dateView.getText().toString().startsWith("Updated "));
        assertTrue(card(2).balanceView.getText().toString(), card(2).balanceView.getText().toString().startsWith("Average 5"));
        // In select mode no card offers removal.
        assertEquals(View.INVISIBLE, card(2).removeButton.getVisibility());
        // A binder of a short row (id, name, phone) shows the user's full row.
        new ButtonRowBinder(list, new String[]{boris, "Boris", "222"}, 2).bindViewHolder(card(2));
        assertEquals("Boris", card(2).nameView.getText().toString());
    }

    @Test
    public void choosingUserShowsTheirWheelAndUpReturns() {
        openList();
        // Choosing Boris finishes the list with a result.
        TestApp.click(card(2).nameView);
        assertTrue(list.isFinishing());
        // Robolectric does not deliver the result when the list finishes, so the test hands it to
        // MainActivity by hand.
        shadowOf(main).receiveResult(new Intent(main, MainActivityUserChose.class), shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        TestApp.idle();
        assertEquals(boris, main.getShownUserId());
        // pageStack holds String[] rows with the user id first. The owner's page stays underneath
        // Boris's page.
        assertEquals(owner, ((String[]) main.pageStack.get(0))[0]);
        assertEquals(boris, ((String[]) main.pageStack.get(1))[0]);
        // Another user's wheel has two pages, while the owner's has three, as the check after
        // navigating up shows.
        assertEquals(2, ((RecyclerView) main.findViewById(R.id.pager)).getAdapter().getItemCount());
        assertEquals("Wheel: Boris", main.getSupportActionBar().getTitle().toString());
        assertTrue((main.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        main.onSupportNavigateUp();
        assertEquals(owner, main.getShownUserId());
        assertEquals(1, main.pageStack.size());
        assertEquals(3, ((RecyclerView) main.findViewById(R.id.pager)).getAdapter().getItemCount());
        assertEquals(0, main.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
    }

    @Test
    public void addUserFromContacts() {
        openList();
        // Not adult, with code WH444. The checks expect isadult 0, isowner 0, firebaselink WH444,
        // iscloudon 0, and a share flag row that starts at 0.
        addContact("Gleb", "444", false, "WH444");
        String gleb = q("SELECT _id FROM users WHERE name = 'Gleb'");
        assertEquals("444|0|0|WH444|0", q("SELECT phone || '|' || isadult || '|' || isowner || '|' || firebaselink || '|' || iscloudon FROM users WHERE _id = ?", gleb));
        assertEquals("0", flag(gleb));
        assertEquals(5, cards());
        // Sorted by name, Gleb falls between Boris and Vera: Owner, Anna, Boris, Gleb, Vera.
        assertEquals("Gleb", card(3).nameView.getText().toString());
    }

    @Test
    public void addRefusesExistingNameOrPhone() {
        openList();
        // A name already in the list, even with a new phone, is refused with the userexists
        // snackbar.
        addContact("Anna", "999", true, "");
        assertEquals(list.getString(R.string.userexists), snackbarText());
        // A new name with Boris's phone is refused too. The users table keeps only the owner and
        // the three saved users.
        addContact("Dina", "222", true, "");
        assertEquals("4", q("SELECT COUNT(*) FROM users"));
        assertEquals(4, cards());
    }

    @Test
    public void contactsPermissionIsExplainedThenAsked() {
        openList();
        // reset() grants only INTERNET, so without READ_CONTACTS the add menu first shows the
        // explanation snackbar.
        shadowOf(list).clickMenuItem(R.id.adduser);
        TestApp.idle();
        assertEquals(list.getString(R.string.contactsexplain), snackbarText());
        // Tapping the snackbar's text shows the second message instead of asking for the
        // permission.
        TestApp.click(list.snackbar.getView().findViewById(R.id.snackbar_text));
        assertEquals(list.getString(R.string.contactsneeded), snackbarText());
        list.snackbar.dismiss();
        TestApp.wait(1000);
        shadowOf(list).clickMenuItem(R.id.adduser);
        TestApp.idle();
        // Only the snackbar's action button triggers the permission request.
        TestApp.click(list.snackbar.getView().findViewById(R.id.snackbar_action));
        ShadowActivity.PermissionsRequest request = shadowOf(list).getLastRequestedPermission();
        // The request must carry this code, and the callback below is called with the same code.
        assertEquals(1789, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.READ_CONTACTS}, request.requestedPermissions);
        shadowOf(list.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        // Robolectric does not answer a permission request by itself. The test grants the
        // permission and calls the callback directly, which then starts the picker.
        list.onRequestPermissionsResult(1789, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(Intent.ACTION_PICK, shadowOf(list).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void manageModeActivatesAndRemovesUsers() {
        SQLiteDatabase db = main.getDbHelper().openDatabase();
        db.execSQL("INSERT INTO userdatas (localid, d0, d1, d2, d3, d4, d5, d6, d7, date, userid) VALUES (1, 4, 6, 4, 6, 4, 6, 4, 6, 1700000000000, ?)",
                new Object[]{boris});
        db.close();
        openList();
        shadowOf(list).clickMenuItem(R.id.manageusers);
        TestApp.idle();
        assertTrue(list.isManageMode());
        // In manage mode the second line shows the user's phone, and a remove button appears.
        assertEquals("111", card(1).dateView.getText().toString());
        assertEquals(View.VISIBLE, card(1).removeButton.getVisibility());
        // Tapping a name in manage mode switches that user's iscloudon on.
        TestApp.click(card(1).nameView);
        assertEquals("1", q("SELECT iscloudon FROM users WHERE _id = ?", anna));
        TestApp.click(card(2).removeButton);
        // Lets the work that the removal posted run before the checks.
        TestApp.wait(500);
        // Removal deletes the user's row, their userdatas rows and their ownercloudlinks row.
        assertNull(q("SELECT _id FROM users WHERE _id = ?", boris));
        assertNull(q("SELECT _id FROM userdatas WHERE userid = ?", boris));
        assertNull(flag(boris));
        assertEquals(3, cards());
        // Vera moves up into Boris's position.
        assertEquals("Vera", card(2).nameView.getText().toString());
    }

    @Test
    public void ownerCannotBeRemovedOrSwitched() {
        openList();
        shadowOf(list).clickMenuItem(R.id.manageusers);
        TestApp.idle();
        assertEquals(View.INVISIBLE, card(0).removeButton.getVisibility());
        // Neither tap on the owner's card changes anything. The later checks expect iscloudon
        // still 0 and all four cards present.
        TestApp.click(card(0).nameView);
        TestApp.click(card(0).removeButton);
        TestApp.wait(1100);
        assertEquals("0", q("SELECT iscloudon FROM users WHERE _id = ?", owner));
        assertEquals(4, cards());
    }

    @Test
    public void shareInvitesNewReceiversBySms() {
        openList();
        shadowOf(list).clickMenuItem(R.id.share);
        TestApp.idle();
        // Each tap on a box moves its flag from 0 to 2 to 1 and back to 0, as the share tests'
        // checks show. Anna tapped once gives 2, Boris tapped twice gives 1, and Vera, untouched,
        // stays 0.
        clickBox("Anna", 1);
        clickBox("Boris", 2);
        // Users whose flag leaves 0 are new receivers. Confirming therefore opens a second dialog
        // that names them before the SMS.
        TestApp.click(dialog().getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals(list.getString(R.string.chose_new_recievers) + "\nAnna,Boris\n" + list.getString(R.string.chose_new_recievers1),
                ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
        TestApp.click(dialog().getButton(DialogInterface.BUTTON_POSITIVE));
        TestApp.wait(200);
        Intent sms = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto", sms.getData().getScheme());
        // The smsto URI lists the new receivers' phones, joined by semicolons.
        assertEquals(Arrays.asList("111", "222"), Arrays.asList(sms.getData().getSchemeSpecificPart().split(";")));
        String code = q("SELECT firebaselink FROM users WHERE _id = ?", owner);
        // The SMS body carries the owner's firebaselink code followed by a comma.
        assertTrue(sms.getStringExtra("sms_body").contains(code + ","));
        assertEquals("2", flag(anna));
        assertEquals("1", flag(boris));
        assertEquals("0", flag(vera));
        // Any nonzero flag turns the owner's iscloudon on.
        assertEquals("1", q("SELECT iscloudon FROM users WHERE _id = ?", owner));
        assertEquals(list.getString(R.string.sharesaved), snackbarText());
    }

    @Test
    public void shareWithoutNewReceiversSavesAtOnce() {
        openList();
        // Anna and Boris already share, at 2 and 1, so neither counts as new.
        list.wheelData.updateOwnerFlags(list, Arrays.asList(new String[]{anna, "2"}, new String[]{boris, "1"}));
        shadowOf(list).clickMenuItem(R.id.share);
        TestApp.idle();
        // Two taps each move Anna from 2 to 1 to 0 and Boris from 1 to 0 to 2. Nobody leaves 0, so
        // no SMS starts and the flags are saved at once.
        clickBox("Anna", 2);
        clickBox("Boris", 2);
        TestApp.click(dialog().getButton(DialogInterface.BUTTON_POSITIVE));
        TestApp.wait(200);
        assertNull(shadowOf(list).getNextStartedActivity());
        assertEquals("0", flag(anna));
        assertEquals("2", flag(boris));
        assertEquals("1", q("SELECT iscloudon FROM users WHERE _id = ?", owner));
        assertEquals(list.getString(R.string.sharesaved), snackbarText());
        shadowOf(list).clickMenuItem(R.id.share);
        TestApp.idle();
        // Boris goes from 2 to 1 to 0, leaving every flag at 0, which turns the owner's iscloudon
        // back off.
        clickBox("Boris", 2);
        TestApp.click(dialog().getButton(DialogInterface.BUTTON_POSITIVE));
        TestApp.wait(200);
        assertEquals("0", flag(boris));
        assertEquals("0", q("SELECT iscloudon FROM users WHERE _id = ?", owner));
    }

    @Test
    public void declinedInvitationStillSavesFlags() {
        openList();
        shadowOf(list).clickMenuItem(R.id.share);
        TestApp.idle();
        clickBox("Vera", 1);
        TestApp.click(dialog().getButton(DialogInterface.BUTTON_POSITIVE));
        // Declining the invitation skips the SMS, but Vera's flag of 2 and the owner's iscloudon
        // are still saved.
        TestApp.click(dialog().getButton(DialogInterface.BUTTON_NEGATIVE));
        TestApp.wait(200);
        assertNull(shadowOf(list).getNextStartedActivity());
        assertEquals("2", flag(vera));
        assertEquals("1", q("SELECT iscloudon FROM users WHERE _id = ?", owner));
        assertEquals(list.getString(R.string.sharesaved), snackbarText());
    }
}
