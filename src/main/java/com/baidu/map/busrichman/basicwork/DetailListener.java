/*
 * Callback pair that reports success or failure of a detail operation.
 */
package com.baidu.map.busrichman.basicwork;

public interface DetailListener {

    void detailsuc();

    void detailfail();
}
