/*
 * Shows a full-screen redirect view inside a platform fragment and removes the fragment when that
 * view asks to close. newInstance puts the url into the arguments bundle. onCreateView reads it
 * back to build a RedirectWebView. The view's close hook calls closeMe, which removes this
 * fragment through the activity's fragment manager.
 */
package com.belbelix.es.androidsdk;

import android.annotation.TargetApi;
import android.app.Fragment;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belbelix.es.androidsdk.logging.BelbelixLogger;

/**
 * Fragment that holds the redirect overlay
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class RedirectFragment extends Fragment
{
    /**
     * Bundle key written by newInstance and read back by onCreateView.
     */
    private static final String ARG_URL = "ArgumentUrl";

    /**
     * Creates a new RedirectFragment
     *
     * @param sUrl the url that will be loaded by the RedirectWebView
     * @return {@link RedirectFragment}
     */
    public static RedirectFragment newInstance( String sUrl )
    {
        RedirectFragment f = new RedirectFragment();
        Bundle args = new Bundle();
        args.putString( ARG_URL, sUrl );
        f.setArguments( args );
        return f;
    }

    /**
     * Throws when the fragment is detached, because getActivity then returns null. The exception
     * is caught and logged, so a late close request has no effect.
     */
    void closeMe()
    {
        try
        {
            // Close current fragment
            getActivity().getFragmentManager().beginTransaction().remove( this ).commit();
        }
        catch ( Exception e )
        {
            BelbelixLogger.BelbelixLog( BelbelixLogger.Levels.ERROR, "Could not remove RedirectFragment", e );
        }
    }

    @Nullable
    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
    {
        // Keeps this initial value only if the arguments bundle itself is missing. A bundle
        // without the key gives null instead, which the view's app hand-off check skips.
        String url = "";
        try
        {
            url = getArguments().getString( ARG_URL );
        }
        catch ( Exception e )
        {}

        // The anonymous subclass binds the view's abstract close hook to this fragment's removal.
        return new RedirectWebView( inflater.getContext(), url ) {
            @Override
            void onNeedToClose()
            {
                closeMe();
            }
        };
    }
}
