package com.zenvoto.mobile_terminal.activities.flow.routing;

import app.fuel.core.model.ApiResult;
import app.fuel.core.model.LoginResponse;

/**
 * Notified with the result of the credential login (onStationSelected) or the guest login (onPumpSelected).
 */
public interface FlowCallback {

  boolean isActive();

  void onStationSelected(LoginResponse loginResponse, ApiResult result);

  void onPumpSelected(LoginResponse loginResponse, ApiResult result);

}
