package com.zenvoto.mobile_terminal.activities.flow.routing;

import app.core.data.response.Selection;
import app.core.data.response.Site;

/**
 * Notified when the flow selects a station or a pump.
 */
public interface FlowCallback {

  boolean isActive();

  void onStationSelected(Site site, Selection selection);

  void onPumpSelected(Site site, Selection selectionAfter);

}
