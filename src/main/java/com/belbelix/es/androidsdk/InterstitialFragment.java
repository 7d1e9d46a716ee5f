package com.belbelix.es.androidsdk;

import android.annotation.TargetApi;
import android.app.Fragment;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Fragment whose content is a view built elsewhere. onCreateView returns it as it is.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class InterstitialFragment extends Fragment {

    private View mView;

    /**
     * Leaves mView null. The framework uses it to rebuild the fragment after a rotation or a
     * process restore, and onCreate then removes the rebuilt fragment.
     */
    public InterstitialFragment() {
    }

    public InterstitialFragment(View view) {
        this.mView = view;
    }

    public static InterstitialFragment newInstance(View view) {
        return new InterstitialFragment(view);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A rebuilt fragment has lost the ad's view, so it goes instead of staying blank.
        if (mView == null) {
            getFragmentManager().beginTransaction().remove(this).commit();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return mView;
    }

}
