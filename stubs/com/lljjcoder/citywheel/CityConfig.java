// Stand-in for com.lljjcoder.citywheel.CityConfig (city picker library, not served).
package com.lljjcoder.citywheel;

public class CityConfig {
    /** Province, city and district wheels: the only layout the picker has. */
    public enum WheelType {
        PRO_CITY_DIS
    }

    private final boolean provinceCyclic;
    private final boolean cityCyclic;
    private final boolean districtCyclic;

    private CityConfig(Builder builder) {
        provinceCyclic = builder.provinceCyclic;
        cityCyclic = builder.cityCyclic;
        districtCyclic = builder.districtCyclic;
    }

    public boolean isProvinceCyclic() {
        return provinceCyclic;
    }

    public boolean isCityCyclic() {
        return cityCyclic;
    }

    public boolean isDistrictCyclic() {
        return districtCyclic;
    }

    public static class Builder {
        private boolean provinceCyclic = true;
        private boolean cityCyclic = true;
        private boolean districtCyclic = true;

        /**
         * This stub ignores the wheel type and always shows province, city and district wheels,
         * unlike the library's builder, which keeps the type it is given.
         */
        public Builder setCityWheelType(WheelType wheelType) {
            return this;
        }

        public Builder provinceCyclic(boolean cyclic) {
            provinceCyclic = cyclic;
            return this;
        }

        public Builder cityCyclic(boolean cyclic) {
            cityCyclic = cyclic;
            return this;
        }

        public Builder districtCyclic(boolean cyclic) {
            districtCyclic = cyclic;
            return this;
        }

        public CityConfig build() {
            return new CityConfig(this);
        }
    }
}
