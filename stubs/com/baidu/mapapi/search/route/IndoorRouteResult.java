// Stand-in for the map SDK: indoor route search answer (never searched for).
package com.baidu.mapapi.search.route;

public class IndoorRouteResult {}
