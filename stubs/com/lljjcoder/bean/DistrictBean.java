// Stand-in for com.lljjcoder.bean.DistrictBean (city picker library, not served).
package com.lljjcoder.bean;

public class DistrictBean {
    private final String name;

    public DistrictBean(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
