/*
 * Hosts the app's main screen: a navigation drawer, a toolbar and one content container into which
 * screens are swapped as fragments. onCreate builds the views, picks the first screen from the
 * launching intent's extras, and registers a system locale receiver and a local logout receiver,
 * which onDestroy unregisters. Drawer taps go through handleNavigationItem to showFragment, which
 * reuses a back-stack entry by tag when it can, while onBackPressed picks its action from
 * whichever tagged fragment is visible. The overriding methods let other code toggle the loading
 * overlay, lock the drawer, set the title, expire the session or log out. The static flags and the
 * static selected menu index are shared beyond one instance and survive the activity being
 * recreated.
 */
package com.zenvoto.mobile_terminal.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DividerItemDecoration;

import com.google.android.material.internal.NavigationMenuView;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.iid.FirebaseInstanceId;
import com.zenvoto.mobile_terminal.activities.fragments.cards.CardsFragment;
import com.zenvoto.mobile_terminal.activities.fragments.news.NewsActivity;
import com.zenvoto.mobile_terminal.activities.screens.about.AboutFragment;
import com.zenvoto.mobile_terminal.activities.screens.contact.ContactFragment;
import com.zenvoto.mobile_terminal.activities.screens.ean.EanCodeFragment;
import com.zenvoto.mobile_terminal.activities.refuelling.mileage.MileageFragment;
import com.zenvoto.mobile_terminal.activities.fragments.pace.PaceStationFragment;
import com.zenvoto.mobile_terminal.activities.screens.password.ChangePasswordFragment;
import com.zenvoto.mobile_terminal.activities.screens.payment.ChangePaymentFragment;
import com.zenvoto.mobile_terminal.activities.pincode.PinCodeFragment;
import com.zenvoto.mobile_terminal.activities.pumpselect.PumpSelectFragment;
import com.zenvoto.mobile_terminal.activities.payment.qrcode.QrCodePaymentFragment;
import com.zenvoto.mobile_terminal.activities.fragments.receipt_history.ReceiptDetailsFragment;
import com.zenvoto.mobile_terminal.activities.fragments.receipt_history.ReceiptHistoryFragment;
import com.zenvoto.mobile_terminal.activities.fragments.receipt_history.ReceiptHistoryFragment2;
import com.zenvoto.mobile_terminal.activities.fragments.receipt_history.ReceiptSelectionListener;
import com.zenvoto.mobile_terminal.activities.refuelling.RefuellingFragment;
import com.zenvoto.mobile_terminal.activities.flow.routing.SessionState;
import com.zenvoto.mobile_terminal.activities.screens.settings.SettingsFragment;
import com.zenvoto.mobile_terminal.activities.fragments.stations.StationsTabsFragment;
import com.mtbwahr.mtbtankapp.R;
import com.zenvoto.mobile_terminal.utils.DialogHelper;
import com.zenvoto.mobile_terminal.utils.KeyboardUtils;
import com.zenvoto.mobile_terminal.utils.Prefs;

import app.model.response.Receipt;
import app.fuel.request.DeviceSubscriptionRequests;
import app.fuel.request.SessionDeleter;
import app.repository.ReceiptsRepositoryImpl;
import app.database.ReceiptsDatabaseHelper;

/**
 * Main activity contains the navigation drawer, does the navigation among different fragments, and contains a fragment container
 * in which the desired fragments are shown.
 */
public class MainActivity extends AppCompatActivity implements DrawerLocker, NavigationActivity, ActivityNavigator,
        ReceiptSelectionListener {
    /**
     * Static, so other code can read it without an activity reference; onCreate sets it true, and
     * onBackPressed sets it false while the pump selection or PaceStationFragment screen is
     * visible.
     */
    public static boolean canNavigate;
    /**
     * Set true at the end of onCreate once the views are built; nothing in this class sets it back
     * to false.
     */
    public static boolean initialized = false;

    private FragmentManager fragmentManager;
    private ReceiptsDatabaseHelper appHelper;
    private DrawerLayout drawerLayout;
    private ProgressBar loadingIcon = null;
    private View loadingIconContainer = null;
    private ImageView menuButton;
    private NavigationView navigationView;
    /**
     * Created by getLocaleReceiver; a non-null value means it was registered with this context, so
     * onDestroy must unregister it.
     */
    private BroadcastReceiver localeReceiver = null;
    /**
     * Set by the locale receiver and read in onStart, which restarts the app and clears it; being
     * static it is seen by any instance.
     */
    public static boolean localeChanged = false;
    /**
     * Registered with LocalBroadcastManager rather than the context, so onDestroy must unregister
     * it through the same manager.
     */
    private BroadcastReceiver logoutReceiver = null;
    /**
     * Read once in onCreate from Prefs; it picks the screen orientation and which receipt history
     * fragment and tag the drawer opens.
     */
    private boolean isMobileDevice;
    /**
     * True between showLoading and hideLoading; while true, onBackPressed only closes the drawer
     * and ignores the back key.
     */
    private boolean loading;
    /**
     * Kept in a field so a second expiry can dismiss the earlier dialog first, and so the button
     * lambda can dismiss the dialog it belongs to.
     */
    private AlertDialog sessionExpiredDialog;
    private AlertDialog notificationDialog;
    /**
     * Set by restartApp before the task is finished and relaunched; nothing in this class clears
     * it.
     */
    public static boolean restarting = false;

    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With no active login the login screen is started in a new task that clears this one;
        // onCreate does not return here, so the views below are still built.
        if (!LoginActivity.loginActive) {
            Intent loginActivityIntent = new Intent(this, LoginActivity.class);
            loginActivityIntent.putExtra("parentActivity", "SplashScreen");
            // NEW_TASK with CLEAR_TASK removes this activity from the task, so back from the login
            // screen does not land here.
            loginActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

            startActivity(loginActivityIntent);
        }

        // Stores whether this is a mobile device.
        this.isMobileDevice = Prefs.getBoolean(this, "is_mobile_device_key");

        // Starts unlocked; openFragmentFromBundle may set it back to true at once through
        // showLoading for the receipt case.
        this.loading = false;

        // Mobile devices run in portrait, others in landscape
        if (this.isMobileDevice) {
            // In portrait rotation
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            // In landscape rotation
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        // The layout must be set before any findViewById below, or each lookup returns null.
        this.setContentView(R.layout.activity_main);

        this.fragmentManager = this.getSupportFragmentManager();

        // The overlay views are found before openFragmentFromBundle runs, because restoring the
        // receipt screen calls showLoading, which shows them.
        this.loadingIcon = this.findViewById(R.id.loadingIcon);
        this.loadingIconContainer = this.findViewById(R.id.loadingIconContainer);

        // Show the fragment requested by the launching intent; it may show the loading overlay.
        this.openFragmentFromBundle(this.getIntent().getExtras());

        this.menuButton = findViewById(R.id.right_nav_menu_button);
        if (this.menuButton != null) {
            // The click lambda reads drawerLayout only when tapped, so the field assigned further
            // down in onCreate is set by then.
            this.menuButton.setOnClickListener(view -> {
                // Refresh the header before opening the drawer
                this.updateNavigationHeader();

                // The menu_type resource picks the drawer edge: the value "end" opens the end-side
                // drawer, any other value the start-side one.
                if (this.getString(R.string.menu_type).equals("end")) {
                    this.drawerLayout.openDrawer(GravityCompat.END);
                } else {
                    this.drawerLayout.openDrawer(GravityCompat.START);
                }
            });
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            // Colors the toolbar from the theme's primary color resource.
            toolbar.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        }

        this.setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            // The action bar's own title is hidden; setToolbarTitle writes to a separate text view
            // in the layout instead.
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        // DrawerMenu setup
        this.drawerLayout = findViewById(R.id.drawer_layout);

        // Navigation View for menu
        this.navigationView = findViewById(R.id.nvView);

        // Only the main navigation view gets the hidden items, the dividers and the header
        // refresh; the refresh logs out when no username is stored.
        if (this.navigationView != null) {
            this.setupNavigationView(this.navigationView, true);

            this.updateNavigationHeader();
        }

        // The optional bottom navigation view only gets the shared item listener, not the item
        // hiding or dividers.
        NavigationView navigationViewBottom = findViewById(R.id.nvViewBottom);

        if (navigationViewBottom != null) {
            this.setupNavigationView(navigationViewBottom, false);
        }

        // Back button setup
        ImageButton backButton = findViewById(R.id.back_button);
        if (backButton != null) {
            backButton.setOnClickListener(view -> {
                // Routes the toolbar back button through the same onBackPressed logic as the
                // hardware back key.
                Log.i("MainActivity", "OnBackPressed");
                this.onBackPressed();
            });
        }

        // Gets the shared receipts database helper for this context.
        this.appHelper = ReceiptsDatabaseHelper.getInstance(this);

        // Reset to true on each creation, clearing a false left by onBackPressed on an earlier
        // instance.
        this.canNavigate = true;

        this.initialized = true;

        // Calling the getters both creates and registers the receivers; storing the results lets
        // onDestroy unregister them.
        this.localeReceiver = this.getLocaleReceiver();
        this.logoutReceiver = this.getLogoutReceiver();

        // In guest mode the main menu item at position 6 is hidden; this goes by position, not id,
        // so it depends on the menu's item order.
        if (Prefs.getBoolean(this, "guest_mode_active"))
            this.setMenuItemVisible(6, false);
    }

    /**
     * Adds rather than replaces, so whatever is already in the container stays beneath, and names
     * the back-stack entry after the tag so showFragment can later pop back to it by that name.
     */
    private void showStationsFragment(Bundle args) {
        Fragment selectStationFragment = new StationsTabsFragment();
        selectStationFragment.setArguments(args);
        FragmentTransaction ft = this.fragmentManager.beginTransaction();
        ft.add(R.id.content, selectStationFragment, "STATIONS_VIEW_TABS_FRAGMENT");
        ft.addToBackStack("STATIONS_VIEW_TABS_FRAGMENT");
        ft.commit();

        // When returning from the receipt fragment, the stations tab show the menu item checked.
        this.selectedMenuIndex = 0;
    }

    /**
     * Hides the keyboard when a touch goes outside the focused text field. location is the field's
     * screen position, so rawX minus location[0] is x inside the field, and adding getLeft moves
     * it to parent coordinates to compare with left and right. Example: field at screen x 100,
     * left 20, right 220; a touch at rawX 350 gives 350 + 20 - 100 = 270, which is past 220, so
     * the keyboard hides.
     */
    @Override
    public boolean dispatchTouchEvent(@NonNull MotionEvent ev) {
        // Hide the software keyboard when touching outside the focused field, except in web views
        View v = getCurrentFocus();
        // Only up and move events count, and fields whose class lives in android.webkit are left
        // alone.
        if( (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_MOVE)
                && v instanceof EditText && !(v.getClass().getName()
                .startsWith("android.webkit."))) {
            int[] location = new int[2];
            v.getLocationOnScreen(location);
            float x = ev.getRawX() + v.getLeft() - location[0];
            float y = ev.getRawY() + v.getTop() - location[1];
            if (x < v.getLeft() || x > v.getRight() || y < v.getTop() || y > v.getBottom())
                KeyboardUtils.hideKeyboard(this);
        }
        // The event is always passed on, so the touch still reaches its target after the keyboard
        // is hidden.
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void closeDrawer() {
        // Closes whichever drawer is open, start or end.
        this.drawerLayout.closeDrawers();
    }

    @Override
    public void restoreDrawer() {
        // Undoes a locked drawer: the menu button shows and the drawer opens again.
        this.setMenuButtonState(true, true);
    }

    @Override
    public void popBackStack() {
        // The pop is queued by FragmentManager and runs later on the main thread, not before this
        // returns.
        this.fragmentManager.popBackStack();
    }

    @Override
    public void showSessionExpired() {
        // Dismissing the earlier dialog first keeps at most one expiry dialog on screen when this
        // is called again.
        if (this.sessionExpiredDialog != null && this.sessionExpiredDialog.isShowing())
            this.sessionExpiredDialog.dismiss();

        this.sessionExpiredDialog = DialogHelper.createDialog(this,
                this.getResources().getString(R.string.session_expired_title),
                this.getResources().getString(R.string.session_expired_message),
                this.getResources().getString(R.string.new_login_text),
                (v) -> {
                    // Hides the overlay so it cannot block input, then logs out with false, so no
                    // session delete request is sent.
                    this.sessionExpiredDialog.dismiss();
                    this.hideLoading();

                    // Logout user
                    logout(false);
                },
                null, null);

        // Shows the freshly created dialog unless it is already showing.
        if (!this.sessionExpiredDialog.isShowing())
            this.sessionExpiredDialog.show();

        // The session flag is cleared right away, before the user taps the dialog button.
        SessionState.sessionActive = false;
    }

    @Override
    public void onReceiptNotReceived(String reason) {
        // The reason is ignored. Calling this always adds the stations tabs fragment.
        // It ends the loading state started when the last receipt was requested, as onReceiptSelected does.
        this.hideLoading();
        this.showStationsFragment(null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Checks the result code, not the request code, against 12; when it matches, the stations
        // screen is shown through showFragment and item 0 is marked for onResume.
        if (resultCode == 12) {
            this.showFragment(new StationsTabsFragment(), "STATIONS_VIEW_TABS_FRAGMENT");

            this.selectedMenuIndex = 0;
        }
    }

    @Override
    public void onBackPressed() {
        // The drawer is closed first, so even a back press ignored below still closes an open
        // drawer.
        this.drawerLayout.closeDrawers();

        // While the loading overlay is up, back does nothing further.
        if (this.loading)
            return;

        StationsTabsFragment stationsTabsFragment = (StationsTabsFragment) fragmentManager.findFragmentByTag("STATIONS_VIEW_TABS_FRAGMENT");

        // At most one back-stack entry with the stations fragment present means popping would
        // remove the stations screen that was added with that entry, so the app goes to the
        // background instead.
        if (this.fragmentManager.getBackStackEntryCount() <= 1 && stationsTabsFragment != null) {
           moveTaskToBack(true);

            return;
        }

        // Each lookup casts the fragment found by its tag, so a tag must stay tied to the class it
        // is cast to here. The tablet receipt history tag is not looked up, so that screen reaches
        // the final popBackStack branch.
        PinCodeFragment pinCodeFragment = (PinCodeFragment) this.fragmentManager.findFragmentByTag("PIN_CODE_FRAGMENT");
        RefuellingFragment refuellingFragment = (RefuellingFragment) this.fragmentManager.findFragmentByTag("REFUELLING_FRAGMENT");
        QrCodePaymentFragment qrCodePaymentFragment = (QrCodePaymentFragment) this.fragmentManager.findFragmentByTag("QRCODE_FRAGMENT");
        ReceiptHistoryFragment2 receiptHistoryFragment = (ReceiptHistoryFragment2) this.fragmentManager.findFragmentByTag("RECEIPT_HISTORY_FRAGMENT");
        ReceiptDetailsFragment receiptDetailsFragment = (ReceiptDetailsFragment) fragmentManager.findFragmentByTag("RECEIPT_FRAGMENT");
        ContactFragment contactFragment = (ContactFragment) fragmentManager.findFragmentByTag("CONTACT_FRAGMENT");
        ChangePasswordFragment changePasswordFragment = (ChangePasswordFragment) fragmentManager.findFragmentByTag("CHANGE_PASSWORD_FRAGMENT");
        AboutFragment aboutFragment = (AboutFragment) fragmentManager.findFragmentByTag("ABOUT_FRAGMENT");
        ChangePaymentFragment changePaymentFragment = (ChangePaymentFragment) fragmentManager.findFragmentByTag("CHANGE_PAYMENT_FRAGMENT");
        SettingsFragment settingsFragment = (SettingsFragment) fragmentManager.findFragmentByTag("SETTINGS_FRAGMENT");
        CardsFragment cardsFragment = (CardsFragment)fragmentManager.findFragmentByTag("CARDS_FRAGMENT");
        EanCodeFragment eanCodeFragment = (EanCodeFragment)fragmentManager.findFragmentByTag("EAN_CODE_FRAGMENT");

        PumpSelectFragment selectPumpFragment = (PumpSelectFragment)this.fragmentManager.findFragmentByTag("SELECT_PUMP_FRAGMENT");
        PaceStationFragment paceStationFragment = (PaceStationFragment)this.fragmentManager.findFragmentByTag("PACE_STATION_FRAGMENT");
        MileageFragment mileageFragment = (MileageFragment)this.fragmentManager.findFragmentByTag("MILEAGE_FRAGMENT");
        // If the pump selection is being shown, disable navigation to fragments.
        if (selectPumpFragment != null && selectPumpFragment.isVisible()) {
            canNavigate = false;
        }

        // Same for the Pace station screen
        if (paceStationFragment != null && paceStationFragment.isVisible()) {
            canNavigate = false;
        }

        // Branches are tried in order and the first visible match wins, so the stations check
        // comes before the flow screens.
        if (stationsTabsFragment != null && stationsTabsFragment.isVisible()) {
            // If in the stations fragment, the application will be sent to the background.
            this.moveTaskToBack(true);
        } else if (qrCodePaymentFragment != null && qrCodePaymentFragment.isVisible()) {
            // The payment flow screens ask for confirmation through their own cancel dialogs
            // instead of leaving at once.
            qrCodePaymentFragment.showCancelDialog();
        } else if (mileageFragment != null && mileageFragment.isVisible()) {
            mileageFragment.showCancelDialog();
        } else if (pinCodeFragment != null && pinCodeFragment.isVisible()) {
            // A PIN screen that has a mileage value, with the mileage screen still present, pops
            // back to mileage instead of showing the cancel dialog.
            if (pinCodeFragment.hasMileage() && mileageFragment != null) {
                this.fragmentManager.popBackStack();
            } else {
                pinCodeFragment.showCancelDialog();
            }
        } else if (refuellingFragment != null && refuellingFragment.isVisible()) {
            refuellingFragment.showCancelDialog();
        } else if ((receiptDetailsFragment != null && receiptDetailsFragment.isVisible())) {
            // Receipt details pops back to whatever screen was beneath it.
            this.fragmentManager.popBackStack();
        } else if ((receiptHistoryFragment != null && receiptHistoryFragment.isVisible())
                || (contactFragment != null && contactFragment.isVisible())
                || (changePasswordFragment != null && changePasswordFragment.isVisible())
                || (aboutFragment != null && aboutFragment.isVisible())
                || (changePaymentFragment != null && changePaymentFragment.isVisible())
                || (settingsFragment != null && settingsFragment.isVisible())
                || (cardsFragment !=null && cardsFragment.isVisible())
                || (eanCodeFragment !=null && eanCodeFragment.isVisible())) {
            // The menu screens return to stations through showFragment, which pops back to the
            // existing stations entry when one is in the back stack.
            this.showFragment(new StationsTabsFragment(), "STATIONS_VIEW_TABS_FRAGMENT");

            // When returning from the receipt history fragment, the stations fragment show the menu item checked.
            this.selectedMenuIndex = 0;
        } else if ((pinCodeFragment != null && pinCodeFragment.isVisible())
                || (receiptHistoryFragment != null && receiptHistoryFragment.isVisible())
                || (refuellingFragment != null && refuellingFragment.isVisible())) {
            return;
        } else {
            // Any other screen pops the top back-stack entry.
            this.fragmentManager.popBackStack();
        }
    }

    @Override
    public void onDestroy() {
        // Each receiver is unregistered from the same source it was registered with: the context
        // for locale, LocalBroadcastManager for logout.
        if (this.localeReceiver != null)
            this.unregisterReceiver(this.localeReceiver);

        if (this.logoutReceiver != null)
            LocalBroadcastManager.getInstance(this).unregisterReceiver(this.logoutReceiver);

        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Closing the drawer on pause means it is closed when the user comes back.
        this.drawerLayout.closeDrawers();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Re-checks the item stored by the last navigation; the index is static, so it carries
        // over into a recreated activity.
        this.setNavigationItemChecked(this.selectedMenuIndex, true);
    }

    @Override
    public void onStart() {
        // Checked before super.onStart. restartApp finishes the task and relaunches, and the
        // static flag is cleared here so the new instance does not restart again.
        if (localeChanged) {
            this.restartApp();
            this.localeChanged = false;
        }

        super.onStart();
    }

    /**
     * The bundle is the launching intent's extras. No extras shows stations; FRAGMENT_IN_FLOW
     * naming one of five flow screens rebuilds that screen with the whole bundle as its arguments;
     * an unknown name shows stations with the bundle, and a missing name shows stations with no
     * arguments.
     */
    private void openFragmentFromBundle(Bundle savedInstanceState) {

        if (savedInstanceState == null) {
            this.showStationsFragment(null);
        } else {
            // -1 stays when the name matches no case, so the second switch falls to default.
            int fragment = -1;
            String fragmentId = savedInstanceState.getString("FRAGMENT_IN_FLOW");

            if (fragmentId != null) {

                switch (fragmentId) {
                    case "QRCODE_FRAGMENT":
                        fragment = 0;
                        break;
                    case "PIN_CODE_FRAGMENT":
                        fragment = 1;
                        break;
                    case "MILEAGE_FRAGMENT":
                        fragment = 2;
                        break;
                    case "REFUELLING_FRAGMENT":
                        fragment = 3;
                        break;
                    case "RECEIPT_FRAGMENT":
                        fragment = 4;
                        break;
                }

                FragmentTransaction transaction;
                switch (fragment) {
                    // QR_CODE_FRAGMENT
                    case 0:
                        // QR code has to be opened again:
                        Fragment qrCodePaymentFragment = new QrCodePaymentFragment();
                        qrCodePaymentFragment.setArguments(savedInstanceState);
                        transaction = this.fragmentManager.beginTransaction();
                        // The QR screen uses replace and an unnamed back-stack entry, unlike the
                        // PIN and mileage screens, which add and name their entry after the tag.
                        transaction.replace(R.id.content, qrCodePaymentFragment, "QRCODE_FRAGMENT");
                        transaction.addToBackStack(null);
                        transaction.commit();

                        this.selectedMenuIndex = 0;
                        break;
                    // PIN_CODE_FRAGMENT
                    case 1:
                        // PIN fragment has to be opened again:
                        Fragment pinCodeFragment = new PinCodeFragment();
                        pinCodeFragment.setArguments(savedInstanceState);
                        transaction = this.fragmentManager.beginTransaction();
                        transaction.add(R.id.content, pinCodeFragment, "PIN_CODE_FRAGMENT");
                        // The named entry lets showFragment pop back to this screen by its tag.
                        transaction.addToBackStack("PIN_CODE_FRAGMENT");
                        transaction.commit();

                        this.selectedMenuIndex = 0;
                        break;
                    // MILEAGE_FRAGMENT
                    case 2:
                        // MILEAGE_FRAGMENT fragment has to be opened again:
                        Fragment mileageFragment = new MileageFragment();
                        mileageFragment.setArguments(savedInstanceState);
                        transaction = this.fragmentManager.beginTransaction();
                        transaction.add(R.id.content, mileageFragment, "MILEAGE_FRAGMENT");
                        transaction.addToBackStack("MILEAGE_FRAGMENT");
                        transaction.commit();

                        this.selectedMenuIndex = 0;
                        break;
                    // REFUELLING_FRAGMENT
                    case 3:
                        Fragment refuellingFragment = new RefuellingFragment();
                        refuellingFragment.setArguments(savedInstanceState);
                        transaction = this.fragmentManager.beginTransaction();
                        transaction.add(R.id.content, refuellingFragment, "REFUELLING_FRAGMENT");
                        // An unnamed entry, so showFragment cannot pop back to the refuelling
                        // screen by name.
                        transaction.addToBackStack(null);
                        transaction.commit();

                        this.selectedMenuIndex = 0;
                        break;
                    // RECEIPT_FRAGMENT
                    case 4:
                        // Here the activity is given to the repository as the receipt listener;
                        // onReceiptSelected and onReceiptNotReceived both call hideLoading, which
                        // ends the loading started just below.
                        this.selectedMenuIndex = 0;

                        // Load last receipt and redirect to it.
                        ReceiptsRepositoryImpl receiptsRepository = new ReceiptsRepositoryImpl();
                        this.showLoading();
                        receiptsRepository.getLastReceipt(this, this);
                        break;
                    default:
                        this.showStationsFragment(savedInstanceState);
                        break;
                }
            } else {
                this.showStationsFragment(null);
            }
        }

        // Runs after every branch, so the notification choice is checked on each creation of the
        // activity.
        this.checkNotificationPermission();
    }

    @Override
    public void setToolbarTitle(String title) {
        // Looked up on each call; when the layout has no title view the call does nothing.
        TextView toolbarTitle = findViewById(R.id.activity_toolbar_title);
        if (toolbarTitle != null)
            toolbarTitle.setText(title);
    }

    @Override
    public void onReceiptSelected(Receipt receipt) {
        Bundle bundle = new Bundle();

        // Each receipt field is copied into the arguments under its own key; comesFromRefuel is
        // always true from this path.
        bundle.putString("transactionGuid", receipt.getTransactionGuid());
        bundle.putString("transactionFlag", receipt.getTransactionFlag());
        bundle.putString("receiptStartDate", receipt.getReceiptStartDate());
        bundle.putString("receiptEndDate", receipt.getReceiptEndDate());
        bundle.putString("receipt", receipt.getReceipt());
        bundle.putBoolean("comesFromRefuel", true);

        // User has to be able to navigate backwards.
        Fragment receiptFragment = new ReceiptDetailsFragment();
        receiptFragment.setArguments(bundle);

        // Ends the loading state begun in openFragmentFromBundle before the details screen is
        // added.
        this.hideLoading();

        FragmentTransaction transaction = this.fragmentManager.beginTransaction();
        transaction.add(R.id.content, receiptFragment, "RECEIPT_FRAGMENT");
        // An unnamed back-stack entry, so back from the details screen pops to the previous
        // screen.
        transaction.addToBackStack(null);
        transaction.commit();
    }

    @Override
    public void logout(boolean mustDeleteSession) {
        // Only the drawer's logout item passes true; session expiry, the logout broadcast and a
        // missing header username all pass false.
        if (mustDeleteSession) {
            // Deletes the current session before logging out.
            SessionDeleter sessionDeleter = new SessionDeleter(this.getApplicationContext());
            sessionDeleter.deleteSession();
        }

        // The local session flag and stored user data are cleared whether or not a delete was
        // sent.
        SessionState.sessionActive = false;

        Prefs.remove(this, "access_token");
        Prefs.remove(this, "request_mileage");
        Prefs.remove(this, "username_current_user");
        // The logged-in flag is stored as false rather than removed, unlike the other keys.
        Prefs.putBoolean(this, "user_is_logged_in", false);
        Prefs.remove(this, "user_first_name");
        Prefs.remove(this, "user_last_name");
        Prefs.remove(this, "user_email");

        Intent loginIntent = new Intent(this, LoginActivity.class);
        loginIntent.putExtra("parentActivity", "SplashScreen");
        // The login screen starts in a cleared task and this activity finishes, so back cannot
        // return to the logged-out screens.
        loginIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(loginIntent);
        this.finish();

    }

    @Override
    public void showFragment(Fragment fragment, String tag) {
        // The menu item checked id index is set by each navigation action.
        if (this.fragmentManager == null)
            this.fragmentManager = this.getSupportFragmentManager();

        // Does nothing when the tagged fragment is already visible or the back stack is empty.
        // Otherwise it first pops back to the entry named tag; only when no such entry exists is
        // the passed fragment put in with replace. Example: stations added under its tag, then
        // settings opened; choosing stations pops settings off and reuses the old stations
        // fragment, dropping the new instance.
        Fragment fragmentToShow = this.fragmentManager.findFragmentByTag(tag);

        if ((fragmentToShow == null || !fragmentToShow.isVisible())
                && this.fragmentManager.getBackStackEntryCount() > 0) {
            try {
                // popBackStackImmediate runs at once and returns false when no entry with that
                // name was found; flag 0 keeps the named entry itself.
                if (!this.fragmentManager.popBackStackImmediate(tag, 0)) {
                    FragmentTransaction transaction = this.fragmentManager.beginTransaction();
                    // The four animations are for enter, exit, pop enter and pop exit, in that
                    // order.
                    transaction.setCustomAnimations(
                            R.anim.pull_in_right, R.anim.push_out_left,
                            R.anim.pull_in_left, R.anim.push_out_right);
                    transaction.replace(R.id.content, fragment, tag);
                    transaction.addToBackStack(tag);
                    transaction.commit();
                }
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void setMenuButtonState(boolean visible, boolean swipeEnabled) {
        // When hidden, the drawer is locked closed so it cannot be swiped open either.
        this.drawerLayout.setDrawerLockMode(visible ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        this.menuButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setBackButtonVisibility(int value) {
        // Takes a View visibility constant such as View.VISIBLE or View.GONE; it is ignored when
        // the layout has no back button.
        ImageButton backButton = findViewById(R.id.back_button);

        if (backButton != null)
            backButton.setVisibility(value);
    }

    @Override
    public void showLoading() {
        // FLAG_NOT_TOUCHABLE makes the whole window ignore touches until hideLoading clears it, so
        // each call needs a matching hideLoading.
        this.loading = true;
        if (this.loadingIconContainer != null)
            this.loadingIconContainer.setVisibility(View.VISIBLE);

        if (this.loadingIcon != null)
            this.loadingIcon.setVisibility(View.VISIBLE);

        if (this.getWindow() != null)
            this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    @Override
    public void hideLoading() {
        this.loading = false;
        // INVISIBLE rather than GONE keeps the overlay's layout space.
        if (this.loadingIconContainer != null)
            this.loadingIconContainer.setVisibility(View.INVISIBLE);

        if (this.loadingIcon != null)
            this.loadingIcon.setVisibility(View.INVISIBLE);

        if (this.getWindow() != null )
            this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    /**
     * Called from onCreate and before each drawer opening. Guest mode shows a fixed label;
     * otherwise the stored username is shown, and a null or empty username logs the user out.
     */
    public void updateNavigationHeader() {
        // UpdateHeader
        NavigationView mainNavigationView = findViewById(R.id.nvView);

        TextView usernameHeaderView = mainNavigationView.getHeaderView(0).findViewById(R.id.header_username);

        if (usernameHeaderView != null) {
            String headerUsername;

            if (Prefs.getBoolean(this, "guest_mode_active"))
                headerUsername = getResources().getString(R.string.logged_in_guest_mode_header_label);
            else
                headerUsername = Prefs.getString(this, "username_current_user");

            // Hide information icon
            mainNavigationView.getHeaderView(0).findViewById(R.id.info_about_login_iv).setVisibility(View.GONE);

            // If no user is stored -> redirect to Login
            if (headerUsername != null && !headerUsername.equals("")) {
                usernameHeaderView.setText(headerUsername);
            } else {
                this.logout(false);
            }
        }
    }

    /**
     * Creates and registers the receiver only on the first call; later calls return the same
     * instance without registering again.
     */
    private BroadcastReceiver getLocaleReceiver() {
        if (this.localeReceiver == null) {
            this.localeReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Only sets the flag; the restart is left to onStart, when the activity
                    // becomes visible again.
                    localeChanged = true;
                }
            };

            // Registers the receiver for when the language is changed.
            IntentFilter localeFilter = new IntentFilter(Intent.ACTION_LOCALE_CHANGED);
            this.registerReceiver(localeReceiver, localeFilter);
        }

        return this.localeReceiver;
    }

    private BroadcastReceiver getLogoutReceiver() {
        if (this.logoutReceiver == null) {
            this.logoutReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Any in-process broadcast with the action logout_current_user logs out
                    // without sending a session delete.
                    logout(false);
                }
            };

            // Register receiver to log out the current user.
            IntentFilter logOutFilter = new IntentFilter("logout_current_user");
            // LocalBroadcastManager only delivers broadcasts sent within this app's process.
            LocalBroadcastManager.getInstance(this).registerReceiver(this.logoutReceiver, logOutFilter);
        }

        return this.logoutReceiver;
    }

    /**
     * Position in the main menu that onResume re-checks. Static, so it is shared by every instance
     * and kept when the activity is recreated; screens without a menu position store negative
     * values.
     */
    private static int selectedMenuIndex = 0;

    @Override
    public void setNavigationItemChecked(int index, boolean checked) {
        // Goes by position in the main menu, not by item id, and stores the index only when an
        // item is found.
        Menu menu = this.navigationView.getMenu();

        MenuItem selectedMenuItem = menu.getItem(index);

        if (selectedMenuItem != null) {
            selectedMenuItem.setChecked(checked);
            this.selectedMenuIndex = index;
        }
    }

    public void setMenuItemVisible(int index, boolean visible) {
        // Also by position, so the index must match the menu's item order.
        Menu menu = this.navigationView.getMenu();

        MenuItem selectedMenuItem = menu.getItem(index);

        if (selectedMenuItem != null)
            selectedMenuItem.setVisible(visible);
    }

    private void hideMenuItems(@NonNull Menu menu){
        // Each item is both disabled and hidden, so it can neither be seen nor tapped.
        menu.findItem(R.id.eula_item).setEnabled(false);
        menu.findItem(R.id.eula_item).setVisible(false);
        menu.findItem(R.id.imprint_item).setEnabled(false);
        menu.findItem(R.id.imprint_item).setVisible(false);

        // Only enable cards menu item when not in guest mode
        if (Prefs.getBoolean(this, "guest_mode_active")){
            menu.findItem(R.id.cards_item).setEnabled(false);
            menu.findItem(R.id.cards_item).setVisible(false);
        }

        menu.findItem(R.id.ean_code_item).setEnabled(false);
        menu.findItem(R.id.ean_code_item).setVisible(false);

        menu.findItem(R.id.change_payment_type_item).setEnabled(false);
        menu.findItem(R.id.change_payment_type_item).setVisible(false);

        menu.findItem(R.id.tech_support_item).setEnabled(false);
        menu.findItem(R.id.tech_support_item).setVisible(false);
    }

    /**
     * main marks the primary drawer menu, which gets the hidden items and dividers; both views
     * share one listener.
     */
    private void setupNavigationView(@NonNull  NavigationView navigationView, boolean main) {
        final boolean setMainMenu = main;

        if (setMainMenu) {
            Menu menu = navigationView.getMenu();
            this.hideMenuItems(menu);
        }

        navigationView.setNavigationItemSelectedListener(
                menuItem -> {
                    this.handleNavigationItem(menuItem);

                    // Returning true tells NavigationView to show the tapped item as selected.
                    return true;
                });

                // Line separator between navigation menu items
                if (setMainMenu && getResources().getBoolean(R.bool.decorate_menu_item_separator)) {
                    // The first child of a NavigationView is its internal menu list, a
                    // RecyclerView, so a divider decoration can be added to it.
                    NavigationMenuView navMenuView = (NavigationMenuView) navigationView.getChildAt(0);
                    if (navMenuView != null) {
                        DividerItemDecoration itemDecorator = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);

                        itemDecorator.setDrawable(MainActivity.this.getResources().getDrawable(R.drawable.line_divider_navigation_drawer));
                        navMenuView.addItemDecoration(itemDecorator);
                    }
                }
    }

    /**
     * Registers the device push token to the FCM service.
     */
    private void registerPushToken(boolean registerToken) {
        // The token arrives asynchronously; the listener stores it, then subscribes or
        // unsubscribes with a callback told which one was done. The catch only covers exceptions
        // thrown while starting the request, not inside the listener.
        try {
            FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(instanceIdResult -> {
                // Get new Instance ID token
                String deviceKey = instanceIdResult.getToken();
                Prefs.putString(this, "device_push_key", deviceKey);

                NotificationsCallback notificationsCallback = new NotificationsCallback(this, registerToken);

                if (registerToken) {
                    DeviceSubscriptionRequests.subscribeDevice(this, deviceKey, notificationsCallback);
                } else {
                    DeviceSubscriptionRequests.unsubscribeDevice(this, notificationsCallback);
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.e("MainActivity", "The device can`t be registered to the FCM service");
        } finally {

            // Make sure that the notification ID does not overcome the maximum allowed value.
            if (Prefs.getInt(this, "notification_id") > 10000)
                Prefs.putInt(this, "notification_id", 0);
        }
    }

    private void checkNotificationPermission() {
        // The stored choice is text: "null" shows the permission dialog, while "true" and "false"
        // send the subscribe or unsubscribe again on each call; any other text does nothing.
        switch (Prefs.getString(this, "device_allow_notifications")) {
            case "null":
                this.notificationDialog = DialogHelper.createDialog(this,
                        String.format(this.getResources().getString(R.string.notifications_permission_title), "Fuel Station"),
                        this.getResources().getString(R.string.notifications_permission_body),
                        this.getResources().getString(R.string.allow),
                        (view) -> {
                            this.notificationDialog.dismiss();

                            // The token request is started before the choice is stored, and the
                            // choice is written through the application context.
                            this.registerPushToken(true);
                            Prefs.putString(this.getApplicationContext(), "device_allow_notifications", "true");
                        },
                        this.getResources().getString(R.string.deny),
                        (view) -> {
                            this.notificationDialog.dismiss();

                            this.registerPushToken(false);
                            Prefs.putString(this.getApplicationContext(), "device_allow_notifications", "false");
                        });

                if (!this.notificationDialog.isShowing())
                    this.notificationDialog.show();
                break;

            case "true":
                this.registerPushToken(true);
                break;

            case "false":
                this.registerPushToken(false);
                break;
        }
    }

    /**
     * Restarts the application after a language change.
     */
    private void restartApp() {
        // Set before anything is finished so code reading the static flag sees the restart in
        // progress.
        this.restarting = true;

        // The launcher intent for this app's own package; when it is null the activities still
        // finish but nothing is relaunched.
        Intent i = getBaseContext().getPackageManager()
                .getLaunchIntentForPackage(getBaseContext().getPackageName());

        // Finishes this activity and those below it in the task with the same affinity.
        this.finishAffinity();

        if (i != null) {
            // CLEAR_TOP makes the relaunch start from the launcher activity rather than on top of
            // leftovers.
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
        }
    }

    /**
     * Each screen item shows its fragment, checks the item and stores its menu position for
     * onResume; link items open a URL with ACTION_VIEW and uncheck themselves, showing a toast
     * when no app can open it. The drawer closes after any item, including ids matched by no case.
     */
    public void handleNavigationItem(MenuItem menuItem) {
        // Highlight the selected item, show its screen and close the drawer
        int index;

        switch (menuItem.getItemId()) {
            case R.id.news_item:
                // Listen to read News article
                startActivityForResult(new Intent(this, NewsActivity.class), 12);
                break;

            case R.id.select_station_fragment_item:
                this.showFragment(new StationsTabsFragment(), "STATIONS_VIEW_TABS_FRAGMENT");

                menuItem.setChecked(true);
                index = 0;
                this.selectedMenuIndex = index;
                break;
            case R.id.receipt_history_fragment_item:

                Fragment receiptHistoryFragment;
                String tag;

                // Phones and tablets use different receipt history fragments under different tags,
                // and only the phone tag is handled in onBackPressed.
                if (this.isMobileDevice) {
                    receiptHistoryFragment = new ReceiptHistoryFragment2();
                    tag = "RECEIPT_HISTORY_FRAGMENT";
                } else {
                    receiptHistoryFragment = new ReceiptHistoryFragment();
                    tag = "RECEIPT_HISTORY_FRAGMENT_TABLET";
                }

                this.showFragment(receiptHistoryFragment, tag);
                menuItem.setChecked(true);
                // These indices are hard-coded menu positions and must match the menu's item order
                // for onResume to re-check the right item.
                index = 1;
                this.selectedMenuIndex = index;
                break;

            case R.id.cards_item:
                this.showFragment(new CardsFragment(), "CARDS_FRAGMENT");

                menuItem.setChecked(true);
                index = 3;
                this.selectedMenuIndex = index;
                break;

            case R.id.contact_fragment_item:
                this.showFragment(new ContactFragment(), "CONTACT_FRAGMENT");

                menuItem.setChecked(true);
                index = 5;
                this.selectedMenuIndex = index;
                break;
            case R.id.change_password_item:
                this.showFragment(new ChangePasswordFragment(), "CHANGE_PASSWORD_FRAGMENT");

                menuItem.setChecked(true);
                index = 6;
                this.selectedMenuIndex = index;
                break;
            case R.id.settings_item:
                this.showFragment(new SettingsFragment(), "SETTINGS_FRAGMENT");

                menuItem.setChecked(true);
                index = 12;
                this.selectedMenuIndex = index;
                break;

            case R.id.tech_support_item:
                this.showFragment(new AboutFragment(), "ABOUT_FRAGMENT");

                menuItem.setChecked(true);
                // No fixed position is stored for this screen, so -1 is kept.
                this.selectedMenuIndex = -1;
                break;

            case R.id.eula_item:
                // startActivity throws when no app handles the URL; the catch shows a toast and
                // the item stays as it was.
                Intent eulaIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(this.getResources().getString(R.string.EULA)));
                try {
                    this.startActivity(eulaIntent);
                    menuItem.setChecked(false);
                } catch (Exception ex) {
                    Toast.makeText(this, "Cannot open EULA URL", Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.terms_and_conditions_item:
                Intent tACIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(this.getResources().getString(R.string.TERMS_AND_CONDITIONS_URL)));
                try {
                    this.startActivity(tACIntent);
                    menuItem.setChecked(false);
                } catch (Exception ex) {
                    Toast.makeText(this, "Cannot open URL", Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.data_privacy_item:
                Intent dataPrivacyIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(this.getResources().getString(R.string.DATA_PRIVACY_URL)));
                try {
                    this.startActivity(dataPrivacyIntent);
                    menuItem.setChecked(false);
                } catch (Exception ex) {
                    Toast.makeText(this, "Cannot open URL", Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.imprint_item:
                Intent imprintIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(this.getResources().getString(R.string.IMPRINT)));

                try {
                    this.startActivity(imprintIntent);
                    menuItem.setChecked(false);
                } catch (Exception ex) {
                    Toast.makeText(this, "Cannot open Imprint URL", Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.ean_code_item:
                this.showFragment(new EanCodeFragment(), "EAN_CODE_FRAGMENT");

                menuItem.setChecked(true);
                this.selectedMenuIndex = -1;
                break;

            case R.id.logout_item:
                // logout finishes this activity, yet the rest of this method still runs, including
                // closing the drawers below.
                this.logout(true);

                menuItem.setChecked(false);
                break;

            case R.id.change_payment_type_item:
                this.showFragment(new ChangePaymentFragment(), "CHANGE_PAYMENT_FRAGMENT");

                menuItem.setChecked(true);
                // A negative value like -1, stored instead of a menu position.
                index = -4;
                this.selectedMenuIndex = index;
                break;

        }

        // Close the navigation drawer
        this.drawerLayout.closeDrawers();
    }
}
