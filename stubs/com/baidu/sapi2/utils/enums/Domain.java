// Stand-in for the passport SDK's Domain enum: the sign-in stand-in contacts no server, the value is only kept.
package com.baidu.sapi2.utils.enums;

public enum Domain {
    DOMAIN_ONLINE
}
