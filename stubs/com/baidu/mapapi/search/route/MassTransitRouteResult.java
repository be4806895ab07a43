// Stand-in for the map SDK: mass transit route search answer (never searched for).
package com.baidu.mapapi.search.route;

public class MassTransitRouteResult {}
