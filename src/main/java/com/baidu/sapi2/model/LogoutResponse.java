/*
 * Public mutable holder for the bduss, uid and username strings, which start as null.
 */
package com.baidu.sapi2.model;

public class LogoutResponse {
    public String mBduss;
    public String mUid;
    public String mUsername;
}
