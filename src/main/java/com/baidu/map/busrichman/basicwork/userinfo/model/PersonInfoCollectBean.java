/*
 * Holds one row of the personal-info collection list: a category title, purpose, usage scenarios,
 * the number of records collected, and an optional jump URI. The string fields start as empty
 * strings rather than null, so the adapter can set text and test jumpUri with TextUtils.isEmpty
 * unless a setter stores null.
 */
package com.baidu.map.busrichman.basicwork.userinfo.model;

public class PersonInfoCollectBean {
    public String secondType = "";
    public String usePurpose = "";
    public String useScenarios = "";
    public String jumpUri = "";
    public int count;

    public String getSecondType() {
        return secondType;
    }

    public void setSecondType(String secondType) {
        this.secondType = secondType;
    }

    public String getUsePurpose() {
        return usePurpose;
    }

    public void setUsePurpose(String usePurpose) {
        this.usePurpose = usePurpose;
    }

    public String getUseScenarios() {
        return useScenarios;
    }

    public void setUseScenarios(String useScenarios) {
        this.useScenarios = useScenarios;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public String getJumpUri() {
        return jumpUri;
    }

    public void setJumpUri(String jumpUri) {
        this.jumpUri = jumpUri;
    }
}
