// Stand-in for the map SDK: transit route search request.
package com.baidu.mapapi.search.route;

public class TransitRoutePlanOption {
    PlanNode from, to;

    public TransitRoutePlanOption from(PlanNode from) { this.from = from; return this; }

    public TransitRoutePlanOption to(PlanNode to) { this.to = to; return this; }

    /**
     * The city is ignored here; the real SDK uses it for transit search.
     */
    public TransitRoutePlanOption city(String city) { return this; }
}
