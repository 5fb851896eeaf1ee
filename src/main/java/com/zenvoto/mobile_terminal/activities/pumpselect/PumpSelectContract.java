/*
 * Declares what a pump-selection screen implements to receive reservation, payment-redirect and
 * favorite-toggle results, report whether it is active and re-enable its favorite button.
 */
package com.zenvoto.mobile_terminal.activities.pumpselect;

import app.model.response.Pump;
import app.model.response.Station;

public interface PumpSelectContract {
	void onSaferPayRequired(Station station, Pump pump, String token, String redirectUrl);

	void onPumpSelected(Station station, Pump pump, boolean requestMileage);

	void onFavoriteToggled(String result);

	void onReservationResult(String result, Boolean readable);

	boolean isActive();

	void enableFavoriteButton();
}
