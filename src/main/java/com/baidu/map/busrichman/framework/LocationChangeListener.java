/*
 * Listener interface that receives each location change as a BRMPoint.
 */
package com.baidu.map.busrichman.framework;

import com.baidu.map.busrichman.framework.location.BRMPoint;

public interface LocationChangeListener {
    void onLocationChange(BRMPoint mapPoint);
}
