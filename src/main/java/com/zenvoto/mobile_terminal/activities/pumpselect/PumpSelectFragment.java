/*
 * Shows the selected station's pumps and drives a pump tap towards refuelling: an optional LNG
 * security dialog, a pump reservation, then callbacks that route to a PIN, mileage,
 * vehicle-selection, SaferPay or refuelling screen. The station and pump live in fields and also
 * as JSON in Prefs, so callbacks and lifecycle methods can rebuild them after recreation. Static
 * paused, awaiting, pending and done flags are shared across instances and let onResume finish a
 * flow whose callback arrived while the fragment was not resumed. onCreate must capture the
 * activity before onCreateView, which skips all setup when it is null.
 */
package com.zenvoto.mobile_terminal.activities.pumpselect;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.zenvoto.mobile_terminal.activities.PreAuthAmountActivity;
import com.zenvoto.mobile_terminal.activities.SaferPayActivity;
import com.zenvoto.mobile_terminal.activities.fragments.select_vehicle.lng_instructions.InstructionsActivity;
import com.zenvoto.mobile_terminal.activities.pincode.PinCodeFragment;
import com.zenvoto.mobile_terminal.activities.pincode.PinCodeListener;
import com.zenvoto.mobile_terminal.activities.DrawerLocker;
import com.zenvoto.mobile_terminal.activities.NavigationActivity;
import com.zenvoto.mobile_terminal.activities.ActivityNavigator;
import com.zenvoto.mobile_terminal.activities.refuelling.RefuellingFragment;
import com.zenvoto.mobile_terminal.activities.refuelling.mileage.MileageFragment;
import com.zenvoto.mobile_terminal.activities.selectvehicle.SelectVehicleFragment;
import com.mtbwahr.mtbtankapp.R;

import com.terminal.core.adapters.PumpAdapter;
import com.zenvoto.mobile_terminal.utils.ApiConfig;
import com.zenvoto.mobile_terminal.utils.DialogHelper;
import com.zenvoto.mobile_terminal.utils.ErrorMessages;
import com.zenvoto.mobile_terminal.utils.Prefs;
import app.model.response.Pump;
import app.model.response.PumpNozzle;
import app.model.response.Station;
import app.model.response.VehicleProduct;
import app.fuel.request.FillingAuthorizer;
import app.fuel.request.PumpReservation;
import h.terminal.app.viewmodel.SelectedStationViewModel;
import com.terminal.core.decorations.GridSpacing;
import com.terminal.core.decorations.LinearSpacing;

import java.util.ArrayList;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Passes itself as the listener to PumpReservation, FillingAuthorizer and PumpAdapter, so their
 * results come back through the overridden methods below.
 */
public class PumpSelectFragment extends Fragment implements PumpSelectContract, PinCodeListener,
		PumpAdapter.PumpClickListener {

	/**
	 * Static and public, so its value outlives this instance; onResume reads it together with
	 * paymentPending to choose between replaying a selection and opening refuelling.
	 */
	public static boolean paymentDone;
	private PumpReservation reservationHelper;
	private FillingAuthorizer paymentHelper;
	private FragmentActivity activity;
	private Station station;
	private Pump pump;
	private PumpAdapter pumpAdapter;
	private AlertDialog paymentDialog;
	private AlertDialog reservationDialog;
	private AlertDialog lngDialog;
	private AlertDialog stationDialog;
	private ImageButton favoriteButton;
	/**
	 * Starts as the station's pre-auth amount, may be replaced by the result of
	 * PreAuthAmountActivity (request 2001), and is sent with the reservation and to vehicle
	 * selection.
	 */
	int preAuthAmount;
	private TextView preAuthInfoText;
	/**
	 * Set with paymentDone by onTransactionSuccess; if both are still true in onResume, the
	 * refuelling screen is opened from the stored station, pump and transaction guid.
	 */
	private static boolean paymentPending;
	/**
	 * True from onStart until onResume and again after onPause or onStop; navigation in
	 * onPumpSelected and onTransactionSuccess happens only while this is false.
	 */
	private static boolean paused;
	/**
	 * Marks a selection whose navigation still has to happen; onResume replays it once when
	 * paymentDone is false, and clears it immediately.
	 */
	private static boolean awaitingPayment;
	/**
	 * Time of the last accepted tap from SystemClock.elapsedRealtime, in milliseconds, used by the
	 * debounce in reservePump.
	 */
	private long lastTapTime = 0;
	private boolean ignorePin = false;
	private boolean isCarEWallet = false;

	/**
	 * Scans every nozzle, product and code for one containing "SECURITY"; the break leaves only
	 * the innermost loop, so a match in a later product overwrites an earlier one and the result
	 * is the first match of the last matching product, or null when none matches.
	 */
	private String findSecurityCode(Pump pump) {
		String securityCode = null;

		for(PumpNozzle pumpNozzle: pump.getNozzles())
			for (VehicleProduct product: pumpNozzle.getVehicleProducts())
				for (String code: product.getSecurityCodes())
					if (code.contains("SECURITY")) {
						securityCode = code;
						break;
					}

		return securityCode;
	}


	/**
	 * Reveals the pre-auth panel with the station's amount and currency; its change button opens
	 * PreAuthAmountActivity with request code 2001, whose returned amount onActivityResult writes
	 * back into preAuthAmount and the label.
	 */
	private void showPreAuthInfo(View view) {
		view.findViewById(R.id.pre_auth_layout).setVisibility(View.VISIBLE);
		String preAuthInfo = String.format(getResources().getString(R.string.pre_auth_amount_info),
				station.getPreAuthAmount(), station.getPreAuthCurrency());
		preAuthInfoText.setText(preAuthInfo);
		view.findViewById(R.id.change_pre_auth_btn).setOnClickListener(v -> {
			Intent preAuthAmount = new Intent(activity, PreAuthAmountActivity.class);
			preAuthAmount.putExtra("pre_auth_amount",station.getPreAuthAmount());
			preAuthAmount.putExtra("pre_auth_currency",station.getPreAuthCurrency());
			startActivityForResult(preAuthAmount, 2001);
		});
	}

	/**
	 * The ViewModel is scoped to the activity, so any station it publishes replaces the field,
	 * icon and pump list here; a null station empties the list and blocks favorite taps.
	 */
	private void observeStation() {
		SelectedStationViewModel stationViewModel = new ViewModelProvider(Objects.requireNonNull(activity)).get(SelectedStationViewModel.class);
		stationViewModel.getStation().observe(getViewLifecycleOwner(), station -> {
			if (station != null ) {
				this.station = station;
				refreshFavoriteIcon();
				pumpAdapter.setPumps(station.getPumps());
				favoriteButton.setClickable(true);
			} else {
				pumpAdapter.setPumps(null);
				favoriteButton.setClickable(false);
			}
		});
	}


	/**
	 * Created lazily because onDestroyView drops the helper; the fragment is its listener, so the
	 * outcome arrives through the transaction callbacks.
	 */
	private void startPinFlow() {
		if (paymentHelper == null)
			paymentHelper = new FillingAuthorizer(this, requireContext());

		paymentHelper.authorize("", -1, false, "");
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	/**
	 * Needs both station and favoriteButton to be non-null.
	 */
	private void refreshFavoriteIcon() {
		if (station.isFavorite())
			favoriteButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_filled));
		else
			favoriteButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_empty));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_select_pump, container, false);

		if (activity != null) {
			// A new view starts with no pending flow, so a stale flag from an earlier instance
			// cannot trigger navigation in onResume.
			awaitingPayment = paymentPending = paymentDone = false;

			ignorePin = Prefs.getBoolean(requireContext(), "ignore_pin_flag");
			isCarEWallet = Prefs.getBoolean(requireContext(), "is_car_e_wallet_user");

			ArrayList<Pump> pumps = null;
			Station newStation = null;
			Bundle bundle = this.getArguments();
			// A station must come either from the arguments or from the Prefs copy; with neither,
			// newStation stays null and its getPumps call fails.
			if (bundle != null)
				newStation = (Station) bundle.getSerializable("selected_station");

			// A station from the arguments is persisted so that onResume, onPause and
			// onTransactionSuccess can rebuild it later; without arguments the persisted copy is
			// used.
			if (newStation != null) {
				pumps = newStation.getPumps();
				Gson gson = new Gson();
				String storedStation = gson.toJson(newStation);
				Prefs.putString(requireContext(), "selected_station", storedStation);
			} else {
				Gson gson = new Gson();
				String storedStation = Prefs.getString(requireContext(), "selected_station");
				newStation = gson.fromJson(storedStation, Station.class);
				pumps = newStation.getPumps();
			}
			station = newStation;


			// The button belongs to the activity's layout, not this fragment's view, which is why
			// onDestroyView hides it again.
			favoriteButton = activity.findViewById(R.id.add_to_favorites_button);
			if (favoriteButton != null) {
				favoriteButton.setVisibility(View.VISIBLE);
				refreshFavoriteIcon();
				favoriteButton.setClickable(true);
				// Toggles optimistically: the local flag, icon and Prefs copy change at once,
				// while the button stays unclickable until onFavoriteToggled or
				// enableFavoriteButton turns it back on.
				favoriteButton.setOnClickListener(v -> {
					if (reservationHelper == null)
						reservationHelper = new PumpReservation(this, requireContext());

					reservationHelper.changeFavoriteStatus(station.getId());
					favoriteButton.setClickable(false);
					station.setFavorite(!station.isFavorite());
					refreshFavoriteIcon();
					Prefs.putString(requireContext(), "selected_station", new Gson().toJson(station));
				});
			}


			RecyclerView pumpsList = view.findViewById(R.id.pumps_grid_rv);
			if (pumpsList != null) {
				pumpsList.setLayoutManager(new GridLayoutManager(requireContext(),
						getResources().getInteger(R.integer.pumps_columns)));
				pumpsList.setHasFixedSize(true);

				// A one-column resource value gets linear spacing; any other column count gets
				// grid spacing with the dimension resource as the gap.
				if (getResources().getInteger(R.integer.pumps_columns) == 1)
					pumpsList.addItemDecoration(new LinearSpacing(requireContext()));
				else {
					int spacing = getResources().getDimensionPixelSize(R.dimen.spacing_in_pixels);
					pumpsList.addItemDecoration(new GridSpacing(spacing));
				}

				// Seeded with the pumps from the arguments or Prefs; observeStation replaces them
				// when the shared ViewModel publishes a station.
				pumpAdapter = new PumpAdapter(this, pumps);
				pumpsList.setAdapter(pumpAdapter);
			}

			observeStation();

			preAuthInfoText = view.findViewById(R.id.pre_auth_amount_info);
			preAuthAmount = station.getPreAuthAmount();

			// The pre-auth panel appears only for the OTHER_PAYMENT type and a nonzero amount; for
			// example amount 0 leaves it hidden even with that type.
			if (Prefs.getString(requireContext(), "payment_type_value").equals(ApiConfig.PaymentType.OTHER_PAYMENT.name())) {
				if (preAuthAmount != 0)
					showPreAuthInfo(view);
			}
		}

		TextView selectPumpInfo = view.findViewById(R.id.select_pump_info_tv);
		if(isCarEWallet){
			selectPumpInfo.setText(R.string.is_car_e_wallet_info);
		}

		return view;
	}

	/**
	 * Request 8602 is SaferPay, 2001 the pre-auth amount screen and 2002 the LNG instructions; for
	 * 8602 and 2001 only RESULT_CANCELED with extras is acted on, while 2002 continues to vehicle
	 * selection whatever the result code.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 8602) { // SaferPayActivity request code
			// Cleared first so onResume does not replay the selection after returning from
			// SaferPay.
			awaitingPayment = false;

			if (resultCode == Activity.RESULT_CANCELED) {
				if (data == null)
					return;

				String status = data.getStringExtra("payment_status");

				if (status != null) {
					// On "success" the authorization is run here; on "cancel" the detail fragment
					// is removed with state loss allowed; any other status does nothing.
					if (status.equals("success")) {

						paymentPending = false;
						paymentDone = true;

						if (activity != null)
							((ActivityNavigator) activity).showLoading();

						if (paymentHelper == null)
							paymentHelper = new FillingAuthorizer(this, requireContext());

						paymentHelper.authorize(null, -999, false, "");

					} else if (status.equals("cancel")) {
						FragmentManager fm = getFragmentManager();
						if (fm != null) {
							Fragment detailFragment = fm.findFragmentById(R.id.detail_fragment_container);
							if (detailFragment != null) {
								FragmentTransaction ft = fm.beginTransaction();
								ft.remove(detailFragment);
								ft.commitAllowingStateLoss();
							}
						}
					}
				}
			}
		} else if (requestCode == 2001) {
			if (resultCode == Activity.RESULT_CANCELED) {
				if (data == null)
					return;
				// A missing extra yields 0.
				preAuthAmount = data.getIntExtra("new_amount",0);
				String preAuthInfo = String.format(getResources().getString(R.string.pre_auth_amount_info),
						preAuthAmount, station.getPreAuthCurrency());
				preAuthInfoText.setText(preAuthInfo);
			}
		} else if (requestCode == 2002) {
			Bundle bundle = new Bundle();
			bundle.putSerializable("selected_station", station);
			bundle.putSerializable("selected_pump", pump);
			bundle.putInt("pre_amount_selected", preAuthAmount);

			SelectVehicleFragment selectVehicleFragment = new SelectVehicleFragment();
			selectVehicleFragment.setArguments(bundle);
			String tag = "SELECT_VEHICLE_FRAGMENT";

			((NavigationActivity) activity).showFragment(selectVehicleFragment, tag);
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Only the first nozzle is checked for products before the security search, and that nozzle
	 * must exist; with none configured a dialog is shown and nothing is reserved.
	 */
	@Override	public void showLngInstructions(Pump selectedPump) {
		this.pump = selectedPump;

		if (selectedPump.getType().equals("LNG")) {
			String securityCode;
			if (selectedPump.getNozzles().get(0).getVehicleProducts() == null ||
					selectedPump.getNozzles().get(0).getVehicleProducts().isEmpty()) {
				stationDialog = DialogHelper.createDialog(
						activity,
						getString(R.string.station_not_configured),
						getString(R.string.station_not_configured_body),
						activity.getResources().getString(R.string.ok_text),
						v -> stationDialog.dismiss(),
						null,
						null
				);
				stationDialog.show();
				return;
			} else {
				securityCode = findSecurityCode(selectedPump);
			}

			// Yes marks the user as instructed and reserves; No marks them as not instructed and
			// opens the instructions when a security code was found, otherwise reserves directly.
			lngDialog = DialogHelper.createDialog(
					activity,
					getString(R.string.lng_security_title),
					getString(R.string.lng_security_message),
					activity.getResources().getString(R.string.yes_text),
					v -> {
						lngDialog.dismiss();
						Prefs.putBoolean(activity, "is_instructed_for_lng", true);
						reservePump(selectedPump);
					},
					activity.getResources().getString(R.string.no_text),
					v -> {
						lngDialog.dismiss();
						Prefs.putBoolean(activity, "is_instructed_for_lng", false);
						if (securityCode != null)
							openLngInstructions(selectedPump, securityCode);
						else {
							reservePump(selectedPump);
						}
					}
			);
			lngDialog.show();
		} else {
			// Pumps other than LNG skip the dialog and count as instructed.
			Prefs.putBoolean(activity, "is_instructed_for_lng", true);
			reservePump(selectedPump);
		}
	}

	/**
	 * With a code, InstructionsActivity gets it as video_url and request 2002 leads to vehicle
	 * selection in onActivityResult; without one, vehicle selection opens straight away.
	 */
	public void openLngInstructions(Pump selectedPump, String securityCode) {
		if (securityCode != null) {
			Intent instructionsIntent = new Intent(activity.getApplicationContext(),InstructionsActivity.class);
			Bundle bundleToInstructions = new Bundle();
			bundleToInstructions.putSerializable("selected_station", station);
			bundleToInstructions.putString("video_url",securityCode);
			instructionsIntent.putExtras(bundleToInstructions);
			startActivityForResult(instructionsIntent, 2002);
		} else {
			Bundle bundle = new Bundle();
			bundle.putSerializable("selected_station", station);
			bundle.putSerializable("selected_pump", pump);
			bundle.putInt("pre_amount_selected", preAuthAmount);

			SelectVehicleFragment selectVehicleFragment = new SelectVehicleFragment();
			selectVehicleFragment.setArguments(bundle);
			String tag = "SELECT_VEHICLE_FRAGMENT";

			((NavigationActivity) activity).showFragment(selectVehicleFragment, tag);
		}
	}

	@Override
	public void onSaferPayRequired(Station selectedStation, Pump selectedPump, String saferpayToken, String redirectUrl) {
		// paymentDone true makes onResume's first branch (which needs it false) skip a replay, and
		// paymentPending false keeps its refuelling branch from firing.
		awaitingPayment = true;
		paymentPending = false;
		paymentDone = true;

		if (activity != null) {
			((ActivityNavigator) activity).hideLoading();

			Bundle bundle = new Bundle();
			bundle.putSerializable("selected_station", selectedStation);
			bundle.putSerializable("selected_pump", selectedPump);
			bundle.putSerializable("saferpay_token", saferpayToken);
			bundle.putSerializable("redirect_url", redirectUrl);

			Gson gson = new Gson();
			String sPump = gson.toJson(selectedPump);
			// Persisted so onResume and onTransactionSuccess can rebuild the pump after a restart.
			Prefs.putString(requireContext(), "selected_pump", sPump);

			// LNG pumps go to vehicle selection with the token and redirect URL in the arguments;
			// others open SaferPayActivity for result 8602.
			if(selectedPump.getType().equals("LNG")) {
				String tag = "SELECT_VEHICLE_FRAGMENT";
				SelectVehicleFragment selectVehicleFragment = new SelectVehicleFragment();
				selectVehicleFragment.setArguments(bundle);

				((NavigationActivity) this.activity).showFragment(selectVehicleFragment, tag);
			} else {
				Intent intent = new Intent(this.activity, SaferPayActivity.class);
				intent.putExtras(bundle);
				this.startActivityForResult(intent, 8602);
				this.activity.overridePendingTransition(R.anim.slide_in_up, R.anim.stay);
			}
		}
	}

	/**
	 * Resets payment flags, then chooses: with ignorePin, no mileage and a non-LNG pump, or for
	 * e-wallet users, the PIN flow starts at once; otherwise awaitingPayment is set. Example:
	 * ignorePin false and requestMileage true sets the flag and, when not paused, shows
	 * MileageFragment.
	 */
	@Override
	public void onPumpSelected(Station selectedStation, Pump selectedPump, boolean requestMileage) {
		paymentPending = false;
		paymentDone = false;

		ignorePin = Prefs.getBoolean(requireContext(), "ignore_pin_flag");
		// In the PIN-flow branch awaitingPayment keeps its earlier value, so the navigation block
		// below runs only if it was already true.
		if ((ignorePin && !requestMileage && !selectedPump.getType().equals("LNG")) || isCarEWallet)
			startPinFlow();
		else
			awaitingPayment = true;

		// While paused the flag stays set and onResume replays this call after 500 ms.
		if (awaitingPayment && !paused) {
			if (activity != null) {
				((ActivityNavigator) activity).hideLoading();
				Bundle bundle = new Bundle();
				bundle.putSerializable("selected_station", selectedStation);
				bundle.putSerializable("selected_pump", selectedPump);
				bundle.putSerializable("request_mileage", requestMileage);

				Gson gson = new Gson();
				String sPump = gson.toJson(selectedPump);
				Prefs.putString(requireContext(), "selected_pump", sPump);

				// LNG pumps go to vehicle selection; others go to the PIN screen, or to the
				// mileage screen when mileage is requested.
				if(selectedPump.getType().equals("LNG")) {
					String tag = "SELECT_VEHICLE_FRAGMENT";
					SelectVehicleFragment selectVehicleFragment = new SelectVehicleFragment();
					selectVehicleFragment.setArguments(bundle);

					((NavigationActivity) this.activity).showFragment(selectVehicleFragment, tag);
				} else {
					String tag;
					Fragment fragment;

					if (!requestMileage) {
						tag = "PIN_CODE_FRAGMENT";
						fragment = new PinCodeFragment();
					} else {
						tag = "MILEAGE_FRAGMENT";
						fragment = new MileageFragment();
					}

					fragment.setArguments(bundle);

					((NavigationActivity) this.activity).showFragment(fragment, tag);
				}
			}
		}
	}

	public void reservePump(Pump selectedPump) {
		// ignore repeated taps within one second
		if ((SystemClock.elapsedRealtime() - lastTapTime) < 1000)
			return;

		// Only accepted taps move the window: taps at 5000, 5600 and 6100 ms run the first, drop
		// the second and run the third.
		lastTapTime = SystemClock.elapsedRealtime();

		if(activity != null)
			((ActivityNavigator) activity).showLoading();

		Gson gson = new Gson();
		// Stores the field pump; showLngInstructions assigns it to the selected pump before
		// calling this.
		String sPump = gson.toJson(pump);
		Prefs.putString(requireContext(), "selected_pump", sPump);

		if (reservationHelper == null)
			reservationHelper = new PumpReservation(this, requireContext());

		// The fragment is the helper's listener, so the outcome returns through the contract
		// callbacks such as onPumpSelected, onSaferPayRequired or onReservationResult.
		reservationHelper.reservePump(station, preAuthAmount ,selectedPump);
	}

	@Override
	public void onFavoriteToggled(String result) {
		// Only the exact "FAVORITE_STATION_ADDED" result marks the station as favorite; any other
		// value, null included, clears it. Either way the button becomes clickable again.
		if ("FAVORITE_STATION_ADDED".equals(result)) {
			if (favoriteButton != null) {
				favoriteButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_filled));
				favoriteButton.setClickable(true);
			}
			station.setFavorite(true);
		} else {
			if (favoriteButton != null) {
				favoriteButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_empty));
				favoriteButton.setClickable(true);
			}
			station.setFavorite(false);
		}
	}

	@Override
	public void onTransactionError(String result, Boolean readable) {
		if (activity != null && isAdded()) {
			String message = result;
			String title = getResources().getString(R.string.transaction_aborted_title);

			if (!readable) {
				int errorCode = -999;

				try {
					JSONObject json = new JSONObject(result);
					errorCode = json.getInt("Code");
				} catch (JSONException e1) {
					e1.printStackTrace();
				}

				if (errorCode == 1017 || errorCode == 117)
					title = getResources().getString(R.string.message_title_fail_authorize_card);

				message = ErrorMessages.getMessage(errorCode, requireContext());
			}

			if (activity != null) {
				paymentDialog = DialogHelper.createDialog(
						activity,
						title,
						message,
						activity.getResources().getString(R.string.ok_text),
						v -> paymentDialog.dismiss(),
						null,
						null
				);
				paymentDialog.show();
			}
		}

		// Loading is hidden even when the fragment is no longer added, so the spinner does not
		// stay up.
		if (activity != null)
			((ActivityNavigator) activity).hideLoading();
	}

	@Override
	public void onTransactionSuccess(String transactionGuid, boolean saveGuid) {
		Station mStation = station;
		Pump mPump = pump;
		paymentPending = true;
		paymentDone = true;

		if (mStation == null) {
			Gson gson = new Gson();
			String sStation = Prefs.getString(requireContext(), "selected_station");
			mStation = gson.fromJson(sStation, Station.class);
		}

		if (mPump == null) {
			Gson gson = new Gson();
			String sPump = Prefs.getString(requireContext(), "selected_pump");
			mPump = gson.fromJson(sPump, Pump.class);
		}

		// Only a saved guid is available to onResume, which reads m_transaction_guid when opening
		// refuelling later.
		if (saveGuid)
			Prefs.putString(requireContext(), "m_transaction_guid", transactionGuid);

		if (activity != null)
			((ActivityNavigator) activity).hideLoading();

		// While paused both flags stay true, so onResume's second branch opens refuelling instead.
		if (!paused) {
			Bundle bundle = new Bundle();
			bundle.putSerializable("selected_station", mStation);
			bundle.putSerializable("selected_pump", mPump);
			bundle.putString("transactionGuid", transactionGuid);

			String tag = "REFUELLING_FRAGMENT";

			RefuellingFragment fragment = new RefuellingFragment();
			fragment.setArguments(bundle);

			FragmentManager fm = activity.getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			ft.setCustomAnimations(R.anim.pull_in_right, R.anim.push_out_left, R.anim.pull_in_left, R.anim.push_out_right);
			// Replaces the whole content container and adds to the back stack, so back returns
			// here.
			ft.replace(R.id.content, fragment, tag);
			ft.addToBackStack(null);
			ft.commit();

			paymentDone = false;
			paymentPending = false;
		}
	}

	@Override
	public boolean isActive() {
		return isAdded();
	}

	/**
	 * Helpers are dropped with the view and recreated lazily on the next use.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();

		reservationHelper = null;
		paymentHelper = null;

		if (favoriteButton != null)
			favoriteButton.setVisibility(View.GONE);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.activity = getActivity();
		// Created here as well as lazily, because onDestroyView may have nulled it before the next
		// use.
		this.reservationHelper = new PumpReservation(this, requireContext());
	}

	@Override
	public void onReservationResult(String result, Boolean readable) {
		if (activity != null && isAdded()) {
			// Clearing both flags stops onResume from replaying the failed selection or opening
			// refuelling.
			awaitingPayment = paymentPending = false;
			String message = result;
			String title = activity.getResources().getText(R.string.message_title_fail_reserve_pump).toString();
			if (!readable) {
				int errorCode = -999;

				try {
					JSONObject json = new JSONObject(result);
					errorCode = json.getInt("Code");
				} catch (JSONException e1) {
					e1.printStackTrace();
				}

				// Error code 1020 switches the title to the aborted-transaction text; the message
				// text always comes from ErrorMessages for the parsed code.
				if (errorCode == 1020)
					title = getString(R.string.transaction_aborted_title);

				message = ErrorMessages.getMessage(errorCode, requireContext());
			}


			if (activity != null) {
				reservationDialog = DialogHelper.createDialog(
						activity,
						title,
						message,
						activity.getResources().getString(R.string.ok_text),
						v -> reservationDialog.dismiss(),
						null,
						null
				);
				reservationDialog.show();
			}
		}

		if (activity != null)
			((ActivityNavigator) activity).hideLoading();
	}

	@Override
	public void onStart() {
		super.onStart();

		// Stays paused until onResume, so callbacks arriving between start and resume are
		// deferred.
		paused = true;
	}

	@Override
	public void onResume() {
		super.onResume();

		paused = false;
		Gson gson = new Gson();
		String sStation = Prefs.getString(requireContext(), "selected_station");
		String sPump = Prefs.getString(requireContext(), "selected_pump");

		// continue a flow that was interrupted while the fragment was not visible
		if (awaitingPayment && !paymentDone) {
			boolean requestMileage = Prefs.getBoolean(requireContext(), "request_mileage");
			final Station selectedStation = gson.fromJson(sStation, Station.class);
			final Pump selectedPump = gson.fromJson(sPump, Pump.class);

			new Handler().postDelayed(() -> {
				if (!isAdded()) return;
				if (ignorePin && !requestMileage) {
					String tid = Prefs.getString(requireContext(), "m_transaction_guid");
					onTransactionSuccess(tid, false);
				} else
					onPumpSelected(selectedStation, selectedPump, requestMileage);
			}, 500);

			awaitingPayment = false;
		} else if (paymentPending && paymentDone) {
			Station selectedStation = gson.fromJson(sStation, Station.class);
			Pump selectedPump = gson.fromJson(sPump, Pump.class);

			Bundle bundle = new Bundle();
			bundle.putSerializable("selected_station", selectedStation);
			bundle.putSerializable("selected_pump", selectedPump);
			String tid = Prefs.getString(requireContext(), "m_transaction_guid");
			bundle.putString("transactionGuid", tid);

			String tag = "REFUELLING_FRAGMENT";

			RefuellingFragment fragment = new RefuellingFragment();
			fragment.setArguments(bundle);

			if(activity != null) {
				FragmentManager fm = activity.getSupportFragmentManager();
				FragmentTransaction ft = fm.beginTransaction();
				ft.setCustomAnimations(R.anim.pull_in_right, R.anim.push_out_left, R.anim.pull_in_left, R.anim.push_out_right);
				ft.replace(R.id.content, fragment, tag);
				ft.addToBackStack(null);
				ft.commit();

			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		// Restores the activity toolbar from the stored station, which must be present in Prefs;
		// its name becomes the title.
		paused = true;

		if (activity != null) {
			Gson gson = new Gson();
			String sStation = Prefs.getString(requireContext(), "selected_station");
			Station selectedStation = gson.fromJson(sStation, Station.class);
			((DrawerLocker)activity).setBackButtonVisibility(View.VISIBLE);
			((DrawerLocker)activity).setToolbarTitle(selectedStation.getName());
			((DrawerLocker)activity).setMenuButtonState(false, false);
		}
	}

	@Override
	public void onStop() {
		super.onStop();

		paused = true;
	}

	@Override
	public void enableFavoriteButton() {
		if (favoriteButton != null)
			favoriteButton.setClickable(true);
	}
}
