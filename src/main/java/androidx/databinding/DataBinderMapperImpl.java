/*
 * Maps an inflated layout id to its binding: only fragment_refuelling gets one, a
 * RefuellingBinding over the given root view.
 */
package androidx.databinding;

import android.view.View;

import com.mtbwahr.mtbtankapp.R;

import app.common.core.databinding.RefuellingBinding;

/**
 * Hand-written counterpart of the mapper the data binding compiler generates. DataBindingUtil
 * creates it and asks it for the binding of each inflated layout.
 */
public class DataBinderMapperImpl extends DataBinderMapper {

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
        if (layoutId == R.layout.fragment_refuelling)
            return new RefuellingBinding(component, view);
        // Every other layout gets null. So do multi-root inflations, and tag and id lookups get 0
        // or null, so callers receive no binding for them.
        return null;
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
        return null;
    }

    @Override
    public int getLayoutId(String tag) {
        return 0;
    }

    @Override
    public String convertBrIdToString(int id) {
        return null;
    }
}
