/*
 * Stand-in for the ad service's request class. The ad service is not rebuilt here: this plain
 * class only lets the app's code build and run.
 */
package com.google.ads;

public class AdRequest {
}
