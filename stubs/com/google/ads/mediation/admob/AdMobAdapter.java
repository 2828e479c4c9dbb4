// Stand-in for the AdMob mediation adapter: names the network whose extras an AdRequest carries (type only).
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}
