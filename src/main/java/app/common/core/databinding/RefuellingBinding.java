/*
 * Binds the refuelling screen's two text views to a Station and a Pump. The constructor finds the
 * views in the root and schedules a first bind, and each setter stores its value and schedules
 * another. executeBindings then writes the station name and the pump label with its number into
 * the views. The dirty flag lets hasPendingBindings report a scheduled rebind until
 * executeBindings runs.
 */
package app.common.core.databinding;

import android.view.View;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.mtbwahr.mtbtankapp.R;

import app.model.response.Pump;
import app.model.response.Station;

/**
 * Hand-written counterpart of the binding generated for layout fragment_refuelling: shows the
 * station's name and the pump's number.
 */
public class RefuellingBinding extends ViewDataBinding {

    private final TextView stationName;
    private final TextView pumpNumber;
    private Station station;
    private Pump pump;
    private boolean dirty = true;

    public RefuellingBinding(DataBindingComponent component, View root) {
        super(component, root, 0);
        stationName = root.findViewById(R.id.refuelling_station_name);
        pumpNumber = root.findViewById(R.id.refuelling_pump_number);
        setRootTag(root);
        invalidateAll();
    }

    public void setStation(Station station) {
        this.station = station;
        invalidateAll();
    }

    public void setPump(Pump pump) {
        this.pump = pump;
        invalidateAll();
    }

    @Override
    protected void executeBindings() {
        dirty = false;
        stationName.setText(station != null ? station.getName() : null);
        // A null station or pump clears its text. Example: pump number 3 shows the pump_name
        // string, a space and 3.
        pumpNumber.setText(pump != null
                ? getRoot().getResources().getString(R.string.pump_name) + " " + pump.getNumber() : null);
    }

    @Override
    public void invalidateAll() {
        dirty = true;
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        return dirty;
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // No variable ids are handled, so values reach this binding only through setStation and
        // setPump.
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }
}
