package com.mivorio.dev128364.app130670;

/** Stand-in for the ad service's settings (ads are not rebuilt). */
public class AdConfig {
    public enum AdMode { NONE }
}
