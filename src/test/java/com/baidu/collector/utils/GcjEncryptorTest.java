/*
 * A point in Beijing encrypts with code 0 and shifts by about 0.0062 in longitude and 0.0014 in
 * latitude, each within 0.0015, while a point in Paris returns -2.
 */
package com.baidu.collector.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GcjEncryptorTest {

    @Test
    public void shiftsPointsInChinaAndRefusesPointsOutside() {
        GcjEncryptor encryptor = new GcjEncryptor();
        assertEquals(0, encryptor.encrypt(116.397, 39.908));
        assertEquals(0.0062, encryptor.outputx - 116.397, 0.0015);
        assertEquals(0.0014, encryptor.outputy - 39.908, 0.0015);

        assertEquals(-2, encryptor.encrypt(2.35, 48.85));
    }
}
