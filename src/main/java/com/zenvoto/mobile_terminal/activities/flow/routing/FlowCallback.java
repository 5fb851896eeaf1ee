package com.zenvoto.mobile_terminal.activities.flow.routing;

import app.fuel.core.model.ApiResult;
import app.fuel.core.model.LoginResponse;

/**
 * Notified with the result of the credential login (onLoginResult) or the guest login (onGuestLoginResult).
 */
public interface FlowCallback {

  boolean isActive();

  void onLoginResult(LoginResponse loginResponse, ApiResult result);

  void onGuestLoginResult(LoginResponse loginResponse, ApiResult result);

}
