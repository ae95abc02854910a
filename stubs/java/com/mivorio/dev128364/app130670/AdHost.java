package com.mivorio.dev128364.app130670;

/** Stand-in for the ad service's callbacks (ads are not rebuilt): marker interfaces only. */
public class AdHost {
    public interface AdLoadListener {
    }

    public interface AdViewListener {
    }
}
