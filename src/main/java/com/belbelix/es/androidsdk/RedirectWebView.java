/*
 * Displays a url in a full-screen white layout holding a WebView and a centred spinner, unless the
 * url can be handed straight to an installed app. canForwardToGooglePlay checks the starting url
 * and every link the page follows. On a match it starts the matching activity and calls
 * onNeedToClose. A load error sends the failing url to an external viewer and closes, and the back
 * key also closes. Subclasses decide what closing means by implementing onNeedToClose.
 */
package com.belbelix.es.androidsdk;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.belbelix.es.androidsdk.logging.BelbelixLogger;

/**
 * Custom WebView used when need to redirect to Browser or Google Play
 */
abstract class RedirectWebView extends RelativeLayout implements View.OnKeyListener
{
    /**
     * Both stay null when the constructor hands the url off to an app early.
     */
    WebView mWebView;
    ProgressBar mProgressBar;

    public RedirectWebView( final Context context, String sUrl )
    {
        super( context );

        // After a hand-off the constructor stops here. The layout is left empty, with no WebView,
        // spinner, listener or layout params.
        if ( canForwardToGooglePlay( sUrl ) )
            return;

        mWebView = new WebView( context );
        mWebView.getSettings().setJavaScriptEnabled( true );
        mWebView.getSettings().setSupportZoom( false );
        mWebView.getSettings().setUseWideViewPort( true );
        mWebView.getSettings().setLoadWithOverviewMode( true );

        mWebView.setWebViewClient( new WebViewClient()
        {
            @Override
            public void onPageFinished( WebView view, String url )
            {
                super.onPageFinished( view, url );
                // Runs for every finished page, including each step of a redirect chain; hiding an
                // already hidden spinner is harmless.
                mProgressBar.setVisibility( GONE );
                BelbelixLogger.BelbelixLog( true, BelbelixLogger.Levels.DEBUG, "Funnel|RedirectWebView Finished", null, "url", url );
            }

            @Override
            public void onReceivedError( WebView view, int errorCode, String description, String sfailingUrl )
            {
                // If no activity can open the failing url, the error is logged and the view stays
                // open.
                try
                {
                    // Open the failing url in the external web browser
                    Intent browserIntent = new Intent( Intent.ACTION_VIEW, Uri.parse( sfailingUrl ) );
                    getContext().startActivity( browserIntent );
                    // Close the redirect view
                    onNeedToClose();
                }
                catch ( Exception e )
                {
                    BelbelixLogger.BelbelixLog( BelbelixLogger.Levels.ERROR, "RedirectFragment | Could not start redirect Activity", e, "url", sfailingUrl );
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading( WebView view, String sUrl )
            {
                super.shouldOverrideUrlLoading( view, sUrl );
                BelbelixLogger.BelbelixLog( true, BelbelixLogger.Levels.DEBUG, "Funnel|RedirectWebView redirect", null, "url", sUrl );

                // True means an app took the url, so the WebView does not load it. False lets the
                // WebView follow the link itself.
                return canForwardToGooglePlay( sUrl );
            }
        } );
        mWebView.loadUrl( sUrl );

        mProgressBar = new ProgressBar( context, null, android.R.attr.progressBarStyleLarge );
        mProgressBar.setVisibility( VISIBLE );
        // The spinner is 60 by 60, in units that Utils converts to pixels for this context.
        LayoutParams progressParam = new LayoutParams( Utils.convertToPixels( 60, context ), Utils.convertToPixels( 60, context ) );
        progressParam.addRule( RelativeLayout.CENTER_IN_PARENT );

        this.setBackgroundColor( Color.WHITE );
        addView( mProgressBar, progressParam );
        addView( mWebView );
        setContentDescription( "RedirectLayout" );
        mWebView.setFocusableInTouchMode( true );
        // The WebView needs focus so its key listener receives the back key.
        mWebView.requestFocus();
        mWebView.setOnKeyListener( this );

        setLayoutParams( new LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT ) );

        BelbelixLogger.BelbelixLog( true, BelbelixLogger.Levels.DEBUG, "Funnel|RedirectWebView load", null, "url", sUrl );
    }

    /**
     * Returns true only for a non-null url that Utils reports as a deep link and that an installed
     * activity can handle. In that case it starts the activity and calls onNeedToClose before
     * returning. Otherwise it does nothing and returns false.
     */
    boolean canForwardToGooglePlay( String sUrl )
    {
        if ( sUrl != null )
        {
            final Intent intent = new Intent( Intent.ACTION_VIEW, Uri.parse( sUrl ) );
            // Then take care of redirecting to the google play if needed
            if ( Utils.isDeepLink( sUrl ) && Utils.isActivityAvailable( getContext(), intent ) )
            {
                getContext().startActivity( intent );
                onNeedToClose();
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onKey( View view, int keyCode, KeyEvent keyEvent )
    {
        boolean bReturnValue = false;

        // Every back key event, both down and up, is consumed and triggers a close. Other keys
        // return false and pass on to the WebView.
        if ( keyCode == KeyEvent.KEYCODE_BACK )
        {
            bReturnValue = true;
            try
            {
                onNeedToClose();
            }
            catch ( Exception e )
            {}
        }

        return bReturnValue;
    }

    /**
     * Called after an app hand-off, a load error or the back key. It can be called from inside the
     * constructor when the initial url is handed off.
     */
    abstract void onNeedToClose();
}
