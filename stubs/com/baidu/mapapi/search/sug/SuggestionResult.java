// Stand-in for the map SDK: place suggestions (name and bd09 point).
package com.baidu.mapapi.search.sug;

import com.baidu.mapapi.model.LatLng;

import java.util.List;

public class SuggestionResult {
    private final List<SuggestionInfo> suggestions;

    SuggestionResult(List<SuggestionInfo> suggestions) { this.suggestions = suggestions; }

    public List<SuggestionInfo> getAllSuggestions() { return suggestions; }

    /**
     * Only key and pt are carried here. The SDK's SuggestionInfo also has fields such as city,
     * district and uid, which have no counterpart in this stub.
     */
    public static class SuggestionInfo {
        String key;
        public LatLng pt;

        public String getKey() { return key; }

        public LatLng getPt() { return pt; }
    }
}
