/*
 * Drives HttpConnector against a local camera server. One takePicture call runs on a single-thread
 * pool, and the test waits for that shot's first status check before calling takePicture again
 * from the test thread, which must be refused as busy. Once the first shot returns, its listener
 * must show false checks ending in true, no error, and a file id whose downloaded image starts
 * with the JPEG start-of-image bytes. After the server stops, a new connector to the same port
 * must report the camera as disconnected.
 */
package com.baidu.map.busrichman.basicwork.panorama.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.baidu.map.busrichman.Host;
import com.baidu.map.busrichman.stubs.PanoramaCameraStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/** Shooting with the panorama camera: polling the command until the picture is stored, and the camera's refusals. */
@RunWith(RobolectricTestRunner.class)
public class HttpConnectorTest {

    /**
     * Records each HttpEventListener callback for later assertions. checks is a synchronized list
     * because onCheckStatus runs on the pool thread while the test thread polls its size.
     */
    private static class Events implements HttpEventListener {
        final List<Boolean> checks = Collections.synchronizedList(new ArrayList<>());
        String fileId;
        String error;
        boolean completed;

        @Override
        public void onCheckStatus(boolean newStatus) {
            checks.add(newStatus);
        }

        @Override
        public void onObjectChanged(String latestCapturedFileId) {
            fileId = latestCapturedFileId;
        }

        @Override
        public void onCompleted() {
            completed = true;
        }

        @Override
        public void onError(String errorMessage) {
            error = errorMessage;
        }
    }

    @Test
    public void pollsTheShotUntilStoredAndRefusesASecondShotMeanwhile() throws Exception {
        PanoramaCameraStandIn camera = PanoramaCameraStandIn.start(0);
        ExecutorService pool = Executors.newSingleThreadExecutor();
        try {
            HttpConnector connector = new HttpConnector("127.0.0.1:" + camera.getPort());
            Events first = new Events();
            Future<HttpConnector.ShootResult> shot = pool.submit(() -> connector.takePicture(first));
            // Waiting for the first status check means the first shot is already polling, so the
            // second takePicture meets a camera that is still busy.
            Host.runUntil(() -> !first.checks.isEmpty(), 5000);
            Events second = new Events();
            assertEquals(HttpConnector.ShootResult.FAIL_DEVICE_BUSY, connector.takePicture(second));
            // The error text is passed as the assertion message, so a failure shows what the
            // camera actually answered.
            assertTrue(second.error, second.error.startsWith("disabledCommand"));
            assertNull(second.fileId);

            // shot.get() blocks until the pooled takePicture returns, so first's fields are read
            // only after that call's callbacks have run.
            assertEquals(HttpConnector.ShootResult.SUCCESS, shot.get());
            assertTrue(first.completed);
            assertNull(first.error);
            assertEquals(Boolean.TRUE, first.checks.get(first.checks.size() - 1));
            // A false before the final true shows the picture was not yet stored on the first poll
            // and the connector kept polling.
            assertTrue(first.checks.size() > 1 && !first.checks.get(0));
            byte[] jpeg = connector.getImage(first.fileId, new HttpDownloadListener() {
                @Override
                public void onTotalSize(long totalSize) {
                }

                @Override
                public void onDataReceived(int size) {
                }
            }).getRawData();
            // Masking turns the signed byte -1 into 255, so it can be compared with the int 0xFF;
            // FF D8 is the JPEG start-of-image marker.
            assertEquals(0xFF, jpeg[0] & 0xFF);
            assertEquals(0xD8, jpeg[1] & 0xFF);
        } finally {
            // Runs in finally so a failed assertion still stops the pool thread and the server.
            pool.shutdownNow();
            camera.stop();
        }
        // Nothing answers on the stopped server's port any more, so takePicture must return
        // FAIL_CAMERA_DISCONNECTED and report some error text.
        Events off = new Events();
        assertEquals(HttpConnector.ShootResult.FAIL_CAMERA_DISCONNECTED,
                new HttpConnector("127.0.0.1:" + camera.getPort()).takePicture(off));
        assertTrue(off.error != null);
    }
}
