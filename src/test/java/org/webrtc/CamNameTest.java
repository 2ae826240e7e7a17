/*
 * Tests CamName on capturers built by both WebRTC camera enumerators and on foreign or null
 * capturers. Robolectric shadows register two cameras, id 0 facing back and id 1 facing front, and
 * the shared check method asserts CamName's name lookup, name list and front-facing test against
 * the enumerator's own names.
 */
package org.webrtc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;

import java.lang.reflect.Proxy;

@RunWith(RobolectricTestRunner.class)
public class CamNameTest {

    // Camera 0 faces back and camera 1 front.
    static void check(CameraEnumerator enumerator) {
        // The enumerator's names are the reference; the camera1 and camera2 tests register exactly
        // two cameras each.
        String[] names = enumerator.getDeviceNames();
        assertEquals(2, names.length);
        // The capturer is built for the back camera; null is passed as the events handler.
        CameraVideoCapturer capturer = enumerator.createCapturer(names[0], null);
        assertEquals(names[0], CamName.getName(capturer));
        assertArrayEquals(names, CamName.getAllNames(capturer));
        // The second name is the front camera, so it must be reported front-facing while the first
        // is not.
        assertTrue(CamName.isFrontFacing(capturer, names[1]));
        assertFalse(CamName.isFrontFacing(capturer, names[0]));
    }

    @Test
    public void camera1() {
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id == 0 ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
            ShadowCamera.addCameraInfo(id, info);
        }
        check(new Camera1Enumerator(false));
    }

    @Test
    public void camera2() {
        Context context = RuntimeEnvironment.getApplication();
        for (int id = 0; id < 2; id++) {
            CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
            shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, id == 0
                    ? CameraCharacteristics.LENS_FACING_BACK : CameraCharacteristics.LENS_FACING_FRONT);
            // Camera ids are registered as the strings "0" and "1".
            shadowOf(context.getSystemService(CameraManager.class)).addCamera("" + id, characteristics);
        }
        check(new Camera2Enumerator(context));
    }

    @Test
    public void otherCapturers() {
        // A proxy whose every method returns null, so it belongs to neither enumerator.
        CameraVideoCapturer other = (CameraVideoCapturer) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{CameraVideoCapturer.class}, (proxy, method, args) -> null);
        // Null is expected to fall back exactly like the unknown capturer: name "?", no names, and
        // front-facing true for any name.
        for (CameraVideoCapturer capturer : new CameraVideoCapturer[]{other, null}) {
            assertEquals("?", CamName.getName(capturer));
            assertEquals(0, CamName.getAllNames(capturer).length);
            assertTrue(CamName.isFrontFacing(capturer, "0"));
        }
    }
}
