package com.belbelix.es.androidsdk;

import android.annotation.TargetApi;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Fragment whose content is a view built elsewhere. onCreateView returns it as it is.
 */
@TargetApi(11)
public class InterstitialFragment extends Fragment {

    private View mView;

    /**
     * Leaves mView null, so onCreateView returns null and the fragment shows no UI.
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
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return mView;
    }

}
