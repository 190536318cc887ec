// Stand-in for the MoPub SDK's error code: no ad service is rebuilt here, and the stand-in never fails.
package com.mopub.mobileads;

/**
 * Unlike the SDK's enum, this stub has no constants.
 */
public enum MoPubErrorCode {
}
