// Stand-in for the ad service's banner view, which is not rebuilt here. No ad server exists, so
// no ad is ever served: the request and the listener are kept and nothing is called back.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Extends plain View here, whereas the library's AdView is a ViewGroup that holds the served ad's
 * views.
 */
public class AdView extends View
{
    private AdRequest m_request;
    private AdListener m_listener;

    public AdView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public void loadAd(AdRequest request)
    {
        m_request = request;
    }

    public void setAdListener(AdListener listener)
    {
        m_listener = listener;
    }
}
