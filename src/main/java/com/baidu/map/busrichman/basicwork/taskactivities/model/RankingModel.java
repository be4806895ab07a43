/*
 * Holds one leaderboard row (user name, pass count and rank) and maps the rank to a highlight
 * color resource.
 */
package com.baidu.map.busrichman.basicwork.taskactivities.model;

import com.baidu.map.busrichman.R;

import org.json.JSONObject;

public class RankingModel {
    private String userName;
    private int passCount;
    private int ranking;
    /**
     * Shared by all instances; each JSON construction takes the current value as its rank and then
     * increments it, so rank follows parse order, not passCount.
     */
    public static int count = 1;

    public RankingModel(String userName, int passCount, int ranking) {
        this.userName = userName;
        this.passCount = passCount;
        this.ranking = ranking;
    }

    /**
     * With count at 1, parsing three objects gives ranks 1, 2 and 3 and leaves count at 4.
     */
    public RankingModel(JSONObject object) {
        this.userName = object.optString("username");
        this.passCount = object.optInt("pass_count");
        this.ranking = count++;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public int getPassCount() {
        return passCount;
    }

    public void setPassCount(int passCount) {
        this.passCount = passCount;
    }

    public int getRanking() {
        return ranking;
    }

    /**
     * Ranks 1 to 3 get red, orange and yellow; any other rank, such as 4 or 0, gets collect_color.
     */
    public int getRankingColor() {
        if(ranking==1){
            return R.color.red;
        }
        if(ranking==2) {
            return R.color.orange;
        }
        if(ranking==3) {
            return R.color.yellow;
        }
        return R.color.collect_color;
    }
    public void setRanking(int ranking) {
        this.ranking = ranking;
    }

    @Override
    public String toString() {
        return "RankingModel{" +
                "userName='" + userName + '\'' +
                ", passCount=" + passCount +
                ", ranking=" + ranking +
                '}';
    }
}
