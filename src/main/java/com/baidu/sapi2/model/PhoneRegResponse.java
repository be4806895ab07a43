/*
 * Public holder for the bduss, ptoken and stoken strings, each explicitly initialized to null.
 */
package com.baidu.sapi2.model;

public class PhoneRegResponse {
    public String mBduss = null;
    public String mPtoken = null;
    public String mStoken = null;
}
