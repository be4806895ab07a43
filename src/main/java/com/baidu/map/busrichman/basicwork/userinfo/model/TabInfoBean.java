package com.baidu.map.busrichman.basicwork.userinfo.model;

/**
 * One tab of the collect-info list: the type key sent to the server and the title shown.
 */
public class TabInfoBean {
    /**
     * key is what the server receives; value is only shown as the tab title.
     */
    public String key;
    public String value;

    public TabInfoBean(String key, String value) {
        this.key = key;
        this.value = value;
    }
}
