// Stand-in for the ad service's listener, which is not rebuilt here. onAdLoaded() is the call made
// once an ad has loaded; the stand-in AdView never makes it, since no ad is served.
package com.google.android.gms.ads;

public class AdListener
{
    public void onAdLoaded()
    {
    }
}
