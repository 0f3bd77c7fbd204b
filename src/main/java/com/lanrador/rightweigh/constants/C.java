package com.lanrador.rightweigh.constants;

/**
 *
 * Interface to facilitate easy use of key logging
 */

public interface C {
     /**
      * Shared tag for log output; interface fields are implicitly public static final.
      */
     String LOG_TAG = "ANDROID_FAB";

}
