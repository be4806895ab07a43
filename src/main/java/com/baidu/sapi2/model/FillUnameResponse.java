/*
 * Public mutable holder for the bduss, ptoken and stoken strings, which start as null.
 */
package com.baidu.sapi2.model;

public class FillUnameResponse {
    public String mBduss;
    public String mPtoken;
    public String mStoken;
}
