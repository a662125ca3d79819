/*
 * A fragment base: subclasses return their view from createView and set themselves up in the
 * Bundle-only onViewCreated. By the time that runs, ButterKnife has bound the view fields, and the
 * binding is released in onDestroyView.
 */
package unnamed;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;
import butterknife.Unbinder;

/**
 * Inflates through createView and binds the fragment's views before onViewCreated(Bundle) runs.
 */
public class BaseFragment extends Fragment {
    private Unbinder unbinder;

    /**
     * The default returns null, and a fragment with no view does not get onViewCreated(View,
     * Bundle), so nothing is bound.
     */
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return createView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Binding comes before the hook so that the hook can use the bound fields.
        unbinder = ButterKnife.bind(this, view);
        onViewCreated(savedInstanceState);
    }

    public void onViewCreated(Bundle savedInstanceState) {
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The null check and reset limit unbind to once per bind.
        if (unbinder != null) {
            unbinder.unbind();
            unbinder = null;
        }
    }
}
