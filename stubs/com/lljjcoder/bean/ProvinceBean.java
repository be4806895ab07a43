// Stand-in for com.lljjcoder.bean.ProvinceBean (city picker library, not served).
package com.lljjcoder.bean;

import java.util.List;

public class ProvinceBean {
    private final String name;
    private final List<CityBean> cityList;

    public ProvinceBean(String name, List<CityBean> cityList) {
        this.name = name;
        this.cityList = cityList;
    }

    public String getName() {
        return name;
    }

    public List<CityBean> getCityList() {
        return cityList;
    }
}
