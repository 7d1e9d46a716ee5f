/*
 * Support-library twin of RedirectFragment. newInstance stores the url in the arguments, and
 * onCreateView turns it into a RedirectWebView. The view's close request removes this fragment
 * through the activity's support fragment manager.
 */
package com.belbelix.es.androidsdk;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belbelix.es.androidsdk.logging.BelbelixLogger;

/**
 * Fragment that holds the redirect overlay
 */
public class RedirectFragmentCompat extends Fragment
{
    /**
     * Key used to pass the url from newInstance to onCreateView.
     */
    private static final String ARG_URL = "ArgumentUrl";

    /**
     * Creates a new RedirectFragmentCompat
     *
     * @param sUrl the url that will be loaded by the RedirectWebView
     * @return {@link RedirectFragmentCompat}
     */
    public static RedirectFragmentCompat newInstance(String sUrl) {
        RedirectFragmentCompat f = new RedirectFragmentCompat();
        Bundle args = new Bundle();
        args.putString(ARG_URL, sUrl);
        f.setArguments(args);
        return f;
    }

    /**
     * When the fragment is no longer attached, getActivity returns null and the call throws. That
     * exception is logged, and nothing is removed.
     */
    void closeMe()
    {
        try
        {
            // Close current fragment
            getActivity().getSupportFragmentManager().beginTransaction().remove( this ).commit();
        }
        catch ( Exception e )
        {
            BelbelixLogger.BelbelixLog( BelbelixLogger.Levels.ERROR, "Could not remove RedirectFragmentCompat", e );
        }
    }

    @Nullable
    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
    {
        // A missing arguments bundle leaves this value in place. A missing key yields null, which
        // the app hand-off check ignores.
        String url = "";
        try
        {
            url = getArguments().getString( ARG_URL );
        }
        catch ( Exception e )
        {}

        // Overriding the close hook here makes any close request from the view remove this
        // fragment.
        return new RedirectWebView( inflater.getContext(), url ) {
            @Override
            void onNeedToClose()
            {
                closeMe();
            }
        };
    }
}
