/*
 * Shows a filter screen for station searches and stores the chosen filters in Prefs. On creation
 * it wires the controls, starts a product fetch and locks the screen behind a loading overlay.
 * When the radius panel is first laid out, its height is recorded and the saved filters are shown.
 * The fetch answers through setProductsList or failToGetProducts; both fill the fuel type spinner,
 * restore the saved fuel type and lift the lock. Saving writes the controls' values to Prefs and
 * closes with a filter_status extra, which tells the caller whether filters changed, the screen
 * was only closed, or the session expired.
 */
package com.zenvoto.mobile_terminal.activities

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.location.LocationManager
import android.os.Bundle
import android.provider.Settings
import android.text.TextUtils
import android.view.View
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.constraintlayout.widget.ConstraintLayout

import com.zenvoto.mobile_terminal.activities.fragments.select_station.iProductsCallback
import com.mtbwahr.mtbtankapp.R

import com.zenvoto.mobile_terminal.adapters.FuelTypeSpinnerAdapter
import com.zenvoto.mobile_terminal.utils.ApiConfig
import com.zenvoto.mobile_terminal.utils.DialogHelper
import com.zenvoto.mobile_terminal.utils.Prefs
import com.zenvoto.mobile_terminal.utils.ViewAnimator
import com.zenvoto.mobile_terminal.model.HFProduct
import app.fuel.request.ProductListFetcher

import java.util.ArrayList

import org.json.JSONArray
import org.json.JSONException

class FilterActivity : AppCompatActivity(), iProductsCallback {
    /**
     * Set only by saveFilters; closeFiltersScreen reads it to choose between "filters_changed" and
     * "close".
     */
    private var filtersChanged = false
    /**
     * True from onCreate until onDestroy, and returned by isActive to the products callback
     * interface.
     */
    private var active = false
    private var fuelTypeSpinnerAdapter: FuelTypeSpinnerAdapter? = null
    private var fuelTypeSpinner: Spinner? = null
    /**
     * Both dialogs are kept in fields so their own button listeners can dismiss them after they
     * are shown.
     */
    private var alertDialogFailedProducts: AlertDialog? = null
    private var alertDialogPaceStations: AlertDialog? = null
    /**
     * Stays 0 until the first global layout of the radius panel. setRadiusControlVisibility passes
     * this value when expanding the panel.
     */
    private var radiusContHeight = 0
    /**
     * True between startAnim and stopAnim; onBackPressed is ignored while it is set.
     */
    private var screenLoadingLock = false

    companion object {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_filter)

        active = true

        val closeFilterScreenTv = findViewById<TextView>(R.id.close_filters_tv)
        closeFilterScreenTv.setOnClickListener { closeFiltersScreen() }

        val resetFiltersBtn = findViewById<Button>(R.id.reset_filters_btn)
        resetFiltersBtn.setOnClickListener { resetFilters() }

        val saveFiltersTv = findViewById<TextView>(R.id.save_filters_tv)
        saveFiltersTv.setOnClickListener { saveFilters() }

        val radiusSearchSb = findViewById<SeekBar>(R.id.radius_value_sb)
        radiusSearchSb.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                val dynamicProgress = findViewById<TextView>(R.id.radius_value_tv)
                // Progress is used as kilometres directly, so progress 25 shows "25 km".
                // setSavedFilters and resetFilters write the same format.
                dynamicProgress.text = "$progress km"
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })
        fuelTypeSpinner = findViewById(R.id.fuel_type_spinner)
        fuelTypeSpinnerAdapter = FuelTypeSpinnerAdapter(this, R.layout.fuel_type_item)
        // Items come later, from setProductsList or failToGetProducts, each of which puts the
        // "no_selection" placeholder at index 0.
        fuelTypeSpinner!!.adapter = fuelTypeSpinnerAdapter

        // Require height
        val radiusControlCl = findViewById<ConstraintLayout>(R.id.radius_control_cl)
        // The panel height is only known after layout, so it is captured here before
        // setSavedFilters can hide the panel. The listener removes itself at the end, so this runs
        // once.
        radiusControlCl.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                val radiusControlCl = findViewById<ConstraintLayout>(R.id.radius_control_cl)
                radiusContHeight = radiusControlCl.height

                setSavedFilters()

                // This comes after setSavedFilters so that, when charging stations are
                // unavailable, it overrides the switch value just restored from Prefs.
                if (Prefs.getBoolean(this@FilterActivity, "charging_stations_available")) {
                    findViewById<TextView>(R.id.charging_stations_label).visibility = View.VISIBLE
                    findViewById<LinearLayout>(R.id.display_charging_st_cont).visibility = View.VISIBLE
                } else {
                    findViewById<TextView>(R.id.charging_stations_label).visibility = View.GONE
                    findViewById<LinearLayout>(R.id.display_charging_st_cont).visibility = View.GONE
                    // When charging stations are unavailable, the stored flag and the hidden switch
                    // are forced off so saving cannot leave that filter active.
                    Prefs.putBoolean(this@FilterActivity, "charging_stations_active", false)
                    findViewById<SwitchCompat>(R.id.active_charging_st_check).isChecked = false
                }

                val radiusControlCl2 = findViewById<ConstraintLayout>(R.id.radius_control_cl)
                radiusControlCl2.viewTreeObserver.removeOnGlobalLayoutListener(this)
            }
        })

        val radiusSearchSwitchCont = findViewById<FrameLayout>(R.id.radius_search_switch_cont)
        // Radius search can only be tapped when both stored coordinates are non-empty.
        // TextUtils.isEmpty also treats a missing (null) value as empty.
        radiusSearchSwitchCont.isClickable = !TextUtils.isEmpty(Prefs.getString(this, "user_latitude"))
                && !TextUtils.isEmpty(Prefs.getString(this, "user_longitude"))
        val isOtherPayment = Prefs.getString(applicationContext, "payment_type_value") ==
                ApiConfig.PaymentType.OTHER_PAYMENT.name

        // Fetch Products List
        val productsFetcher = ProductListFetcher(this, this)
        productsFetcher.fetchProducts()

        // FLAG_NOT_TOUCHABLE blocks touches until one of the product callbacks calls stopAnim.
        startAnim()
    }

    public override fun onBackPressed() {
        if (!screenLoadingLock) {
            closeFiltersScreen()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        active = false
    }

    fun setSearchMethod(v: View) {
        // Any view other than the radius container selects "search all". Only a tap on
        // radius_search_switch_cont turns radius search on. The two switches are always set
        // opposite to each other.
        if (v.id == findViewById<FrameLayout>(R.id.search_all_switch_cont).id ||
            v.id != findViewById<FrameLayout>(R.id.radius_search_switch_cont).id) {
            findViewById<SwitchCompat>(R.id.search_all_switch).isChecked = true
            findViewById<SwitchCompat>(R.id.radius_search_switch).isChecked = false
            setRadiusControlVisibility(false)
        } else {
            findViewById<SwitchCompat>(R.id.search_all_switch).isChecked = false
            findViewById<SwitchCompat>(R.id.radius_search_switch).isChecked = true
            setRadiusControlVisibility(true)
        }
    }

    override fun isActive(): Boolean {
        return active;
    }

    /**
     * Builds the spinner list as the placeholder followed by one HFProduct per JSON entry. For
     * example, three entries give four items, with the placeholder at position 0. If the text does
     * not parse, or any entry lacks one of the four keys, getString throws. The whole list is then
     * dropped and failToGetProducts falls back to the placeholder alone.
     */
    override fun setProductsList(productsString: String?) {
        try {
            val productsJSON = JSONArray(productsString)
            val products = ArrayList<HFProduct>()
            products.add(HFProduct(
                getString(R.string.no_selection_label),
                "no_selection",
                "",
                "",
                ""))
            for (i in 0 until productsJSON.length()) {
                val productJSON = productsJSON.getJSONObject(i)
                val description = productJSON.getString("AdditionalProductText")
                val code = productJSON.getString("ProductCode")
                val measure = productJSON.getString("UnitMeasure")
                val price = productJSON.getString("UnitPrice")
                val product = HFProduct(description, code, measure, price, "")
                products.add(product)
            }

            fuelTypeSpinnerAdapter!!.setItems(products)

            setSavedFuelType(fuelTypeSpinnerAdapter!!, fuelTypeSpinner!!)

            // The lock is lifted only after the saved fuel type is selected.
            stopAnim()
        } catch (e: JSONException) {
            e.printStackTrace()
            failToGetProducts("json_exception")
        }
    }

    override fun failToGetProducts(error: String?) {
        // On any failure the spinner still gets the placeholder. This means saveFilters always has
        // a selected item to store, as "no_selection".
        val fuelTypeProducts = ArrayList<HFProduct>()
        fuelTypeProducts.add(HFProduct(
            getString(R.string.no_selection_label),
            "no_selection",
            "",
            "",
            ""))
        this.fuelTypeSpinnerAdapter!!.setItems(fuelTypeProducts)
        setSavedFuelType(fuelTypeSpinnerAdapter!!, fuelTypeSpinner!!)

        var errMessage = ""
        // The error must not be null. An authorization error ends this screen with a
        // "session_expired" status and shows no message.
        if (error!!.contains("authorization_error")) {
            val returnIntent = Intent()
            returnIntent.putExtra("filter_status", "session_expired")
            setResult(Activity.RESULT_CANCELED, returnIntent)
            finish()
            overridePendingTransition(R.anim.stay, R.anim.slide_out_down)
            return
        } else if (error.contains("json_exception")) {
            errMessage = getString(R.string.json_error_text)
        } else {
            errMessage = getString(R.string.fail_to_retrieve_products_body)
        }

        // Only one button is passed, so the dialog has no cancel action. Closing it leaves the
        // screen open with just the placeholder fuel type.
        alertDialogFailedProducts = DialogHelper.createDialog(this,
            getString(R.string.fail_to_retrieve_products_title),
            errMessage,
            getString(R.string.ok_text),
            View.OnClickListener {
                alertDialogFailedProducts?.dismiss()
            },
            null, null)
        alertDialogFailedProducts?.show()
        stopAnim()
    }

    /**
     * Unchecking needs no check. Checking requires the GPS provider to be enabled. Otherwise a
     * dialog offers the location settings, and the switch stays off until the user taps again.
     */
    fun setPaceSearch(view: View) {
        if (view.id == findViewById<FrameLayout>(R.id.pace_switch_cont).id) {
            if (findViewById<SwitchCompat>(R.id.pace_search_switch).isChecked()) {
                findViewById<SwitchCompat>(R.id.pace_search_switch).isChecked = false
            } else {
                val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                val manager = getApplicationContext().getSystemService(LOCATION_SERVICE) as LocationManager
                var statusOfGPS = false
                try {
                    // An exception from the provider lookup is swallowed, which leaves the status
                    // false and shows the dialog.
                    statusOfGPS = manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                } catch (e: Exception) {
                }
                if (!statusOfGPS) {
                    alertDialogPaceStations = DialogHelper.createDialog(this, "Require GPS Access",
                        "In order to retrieve location mandatory stations, Location needs to be enabled",
                        getString(R.string.settings_text),
                        View.OnClickListener {
                            alertDialogPaceStations?.dismiss()
                            startActivity(intent)
                        },
                        getString(R.string.cancel_text),
                        View.OnClickListener {
                            alertDialogPaceStations?.dismiss()
                        })
                    alertDialogPaceStations?.show()
                } else {
                    findViewById<SwitchCompat>(R.id.pace_search_switch).isChecked = true
                }
            }
        }
    }

    private fun closeFiltersScreen() {
        val returnIntent = Intent()
        // The result code is RESULT_CANCELED in every case. The caller tells the outcomes apart
        // only by the filter_status extra.
        val filterStatus = if (filtersChanged) { "filters_changed" } else { "close" }
        returnIntent.putExtra("filter_status", filterStatus)
        setResult(Activity.RESULT_CANCELED, returnIntent)
        finish()
        overridePendingTransition(R.anim.stay, R.anim.slide_out_down)
    }

    private fun setRadiusControlVisibility(active: Boolean) {
        // The panel animates only when its state actually changes. Showing happens only from GONE
        // and hiding only from VISIBLE, so an INVISIBLE panel is left as it is.
        if (active && findViewById<ConstraintLayout>(R.id.radius_control_cl).visibility == View.GONE) {
            ViewAnimator.animate(findViewById<ConstraintLayout>(R.id.radius_control_cl), 1, radiusContHeight)
        } else if (!active && findViewById<ConstraintLayout>(R.id.radius_control_cl).visibility == View.VISIBLE) {
            ViewAnimator.animate(findViewById<ConstraintLayout>(R.id.radius_control_cl), 0)
        }
    }
    @SuppressLint("SetTextI18n")
    private fun resetFilters() {
        // Only the pace preference is written right away. The other values stay on screen until
        // saveFilters stores them, and the pace switch itself is not changed here.
        setSearchMethod(findViewById(R.id.search_all_switch_cont))
        findViewById<SeekBar>(R.id.radius_value_sb).progress = 0
        findViewById<TextView>(R.id.radius_value_tv).text = "0 km"
        findViewById<Spinner>(R.id.fuel_type_spinner).setSelection(0)
        findViewById<SwitchCompat>(R.id.active_charging_st_check).isChecked = true

        Prefs.putBoolean(this, "pace_stations", false)
    }
    private fun saveFilters() {
        // If neither switch is checked, the stored search method and other_location are left
        // untouched.
        if (findViewById<SwitchCompat>(R.id.search_all_switch).isChecked) {
            Prefs.putString(this, "filter_search_method", "all_stations_search")
            Prefs.remove(this, "other_location")
        } else if (findViewById<SwitchCompat>(R.id.radius_search_switch).isChecked) {
            Prefs.putString(this, "filter_search_method", "user_loc_stations_search")
            Prefs.remove(this, "other_location")
        }
        // Retrieve Searching Radius
        val radiusProgress = findViewById<SeekBar>(R.id.radius_value_sb).progress
        Prefs.putInt(this, "radius_search_value", radiusProgress)

        // Retrieve Searching Fuel Type
        val fuelTypeSpin = findViewById<Spinner>(R.id.fuel_type_spinner)
        // Choosing the placeholder stores the code "no_selection", which setSavedFuelType later
        // maps back to that entry.
        val fuelTypeSelected = fuelTypeSpin.selectedItem as HFProduct

        Prefs.putString(this, "fuel_type_search_value", fuelTypeSelected.code)

        val mChargingStationsActive = findViewById<SwitchCompat>(
            R.id.active_charging_st_check
        )
        Prefs.putBoolean(
            this,
            "charging_stations_active",
            mChargingStationsActive.isChecked
        )
        Prefs.putBoolean(this, "pace_stations", findViewById<SwitchCompat>(R.id.pace_search_switch).isChecked)

        // This makes closeFiltersScreen report "filters_changed" even when no value differs from
        // what was stored.
        filtersChanged = true

        closeFiltersScreen()
    }

    /**
     * Show to user saved filters
     */
    @SuppressLint("SetTextI18n")
    private fun setSavedFilters() {
        // Together these conditions mean "search all" is chosen unless the stored method is
        // exactly "user_loc_stations_search". That includes the case where nothing is stored yet.
        if (Prefs.getString(this, "filter_search_method") == "all_stations_search" ||
            Prefs.getString(this, "filter_search_method") != "user_loc_stations_search") {
            setSearchMethod(findViewById(R.id.search_all_switch_cont))
        } else {
            if (!TextUtils.isEmpty(Prefs.getString(this, "user_latitude")) &&
                !TextUtils.isEmpty(Prefs.getString(this, "user_longitude"))
            ) {
                setSearchMethod(findViewById(R.id.radius_search_switch_cont))
                findViewById<FrameLayout>(R.id.radius_search_switch_cont).visibility = View.VISIBLE
                findViewById<FrameLayout>(R.id.radius_search_switch_cont).isClickable = true
            } else {
                // Radius search was saved but the coordinates are gone. The screen falls back to
                // "search all", hides the radius option and rewrites the stored method so later
                // reads agree.
                setSearchMethod(findViewById(R.id.search_all_switch_cont))
                findViewById<FrameLayout>(R.id.radius_search_switch_cont).visibility = View.GONE
                findViewById<FrameLayout>(R.id.radius_search_switch_cont).isClickable = false
                Prefs.putString(this, "filter_search_method", "all_stations_search")
            }
        }

        // Setup Stations Searching Radius
        findViewById<SeekBar>(R.id.radius_value_sb).progress =
            Prefs.getInt(this, "radius_search_value")
        findViewById<TextView>(R.id.radius_value_tv).text = "${Prefs.getInt(
            this,
            "radius_search_value")} km"

        findViewById<SwitchCompat>(R.id.active_charging_st_check).isChecked =
            Prefs.getBoolean(this, "charging_stations_active")
        // The pace switch is restored straight from Prefs. No GPS check is made here, unlike
        // setPaceSearch.
        findViewById<SwitchCompat>(R.id.pace_search_switch).isChecked = Prefs.getBoolean(this, "pace_stations")
    }

    fun startAnim() {
        screenLoadingLock = true
        // Each view is checked for null before it is changed. Setting the screen flag together
        // with screenLoadingLock blocks both touches and the back key.
        if (findViewById<FrameLayout>(R.id.loadingIconContainer) != null) {
            findViewById<FrameLayout>(R.id.loadingIconContainer).visibility = View.VISIBLE
        }
        if (findViewById<ProgressBar>(R.id.loadingIcon) != null) {
            findViewById<ProgressBar>(R.id.loadingIcon).visibility = View.VISIBLE
        }

        if (window != null) {
            window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
        }
    }

    fun stopAnim() {
        screenLoadingLock = false
        if (findViewById<FrameLayout>(R.id.loadingIconContainer) != null) {
            findViewById<FrameLayout>(R.id.loadingIconContainer).visibility = View.INVISIBLE
        }
        if (findViewById<ProgressBar>(R.id.loadingIcon) != null) {
            findViewById<ProgressBar>(R.id.loadingIcon).visibility = View.INVISIBLE
        }

        if (window != null) {
            // Clearing FLAG_NOT_TOUCHABLE reverses startAnim. An authorization error finishes the
            // screen without reaching this point.
            window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
        }
    }

    /**
     * The saved fuel code is looked up in the adapter. Any negative position selects index 0, the
     * placeholder, so an unknown or missing code shows "no selection".
     */
    private fun setSavedFuelType(fuelTypeSpinnerAdapter: FuelTypeSpinnerAdapter, fuelTypeSpinner: Spinner) {
        val fuelTypeSearchValue = fuelTypeSpinnerAdapter.getPosition(Prefs.getString(
            this,
           "fuel_type_search_value"
        ))
        // Setup Stations Searching Fuel Type
        fuelTypeSpinner.setSelection(if (fuelTypeSearchValue > -1) {
            fuelTypeSearchValue
        } else {
            0
        })
    }
}
