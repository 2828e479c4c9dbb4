// Stand-in for Google Mobile Ads (play-services-ads): a failed ad load (type only; the stand-in never fails).
package com.google.android.gms.ads;

public class LoadAdError {
}
