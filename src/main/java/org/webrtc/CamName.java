/*
 * Answers camera questions by checking the capturer's concrete type. A Camera1Capturer is answered
 * through a Camera1Enumerator, and a Camera2Capturer through a Camera2Enumerator built from the
 * app context. Each call builds a new enumerator, so nothing is kept between calls.
 */
package org.webrtc;

import com.misatix.android.get2cloudsx.App;

public class CamName {

    public static String getName(CameraVideoCapturer capturer) {
        if (capturer instanceof Camera1Capturer) {
            return ((Camera1Capturer) capturer).getCameraName();
        } else if (capturer instanceof Camera2Capturer) {
            return ((Camera2Capturer) capturer).getCameraName();
        }
        // Any other capturer type gets the placeholder "?" rather than null.
        return "?";
    }

    public static String[] getAllNames(CameraVideoCapturer capturer) {
        if (capturer instanceof Camera1Capturer) {
            return new Camera1Enumerator(false).getDeviceNames();
        } else if (capturer instanceof Camera2Capturer) {
            return new Camera2Enumerator(App.getContext()).getDeviceNames();
        }
        // Unknown capturer types get an empty array, never null.
        return new String[0];
    }

    public static boolean isFrontFacing(CameraVideoCapturer capturer, String cameraName) {
        if (capturer instanceof Camera1Capturer) {
            return new Camera1Enumerator(false).isFrontFacing(cameraName);
        } else if (capturer instanceof Camera2Capturer) {
            return new Camera2Enumerator(App.getContext()).isFrontFacing(cameraName);
        } else {
            // Unknown capturer types are reported as front-facing.
            return true;
        }
    }

}
