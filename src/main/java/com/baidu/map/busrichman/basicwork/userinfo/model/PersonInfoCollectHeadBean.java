/*
 * Empty marker type; an instance in the adapter's list produces a header row.
 */
package com.baidu.map.busrichman.basicwork.userinfo.model;

public class PersonInfoCollectHeadBean {
}
