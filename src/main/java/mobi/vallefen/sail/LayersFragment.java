/*
 * Hosts the layers menu as a child fragment in layersFrameLayout and sends the toolbar's back
 * through the activity's back dispatcher. When the fragment is destroyed, it posts
 * MainMapVisibleEvent(true) on the default EventBus.
 */
package mobi.vallefen.sail;

import android.content.Context;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.google.android.material.appbar.MaterialToolbar;

import mobi.vallefen.R;
import mobi.vallefen.callbacks.MainMapVisibleEvent;

import org.greenrobot.eventbus.EventBus;

/**
 * Full-screen layers page that MapFragment.openMenuLayers puts over the map (tag "sail_layers"). It
 * shows the layers menu inside its own frame; added to a container, that dialog fragment draws as a
 * plain view. Leaving the page shows the map again.
 */
public class LayersFragment extends Fragment {
    public static final String TAG = "LayersFragment";
    public View rootView;
    public LayoutInflater localInflater;
    public Context contextThemeWrapper;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contextThemeWrapper = new ContextThemeWrapper(getActivity(), R.style.AppTheme);
        localInflater = inflater.cloneInContext(contextThemeWrapper);
        rootView = localInflater.inflate(R.layout.fragment_layers, container, false);

        MaterialToolbar materialToolbar = rootView.findViewById(R.id.materialToolbar);
        materialToolbar.setNavigationOnClickListener(v -> requireActivity().getOnBackPressedDispatcher().onBackPressed());

        // Only on a fresh creation. After recreation the child fragment manager restores the menu
        // by itself, and replacing it here would swap the restored instance for a new one.
        if (savedInstanceState == null) {
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.layersFrameLayout, new LayersMenuBottomSheetDialogFragment())
                    .commit();
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Posted from onDestroy, so the map is told to reappear however the page is removed, not
        // only through the toolbar button.
        EventBus.getDefault().post(new MainMapVisibleEvent(true));
    }
}
