// Stand-in for the map SDK: place suggestions looked up with the platform Geocoder, answered on the main thread.
package com.baidu.mapapi.search.sug;

import android.location.Address;
import android.location.Geocoder;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.CoordinateConverter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SuggestionSearch {
    private static final int MAX_RESULTS = 10;
    private final Handler main = new Handler(Looper.getMainLooper());
    private OnGetSuggestionResultListener listener;

    public static SuggestionSearch newInstance() { return new SuggestionSearch(); }

    public void setOnGetSuggestionResultListener(OnGetSuggestionResultListener listener) { this.listener = listener; }

    public void destroy() { listener = null; }

    public void requestSuggestion(SuggestionSearchOption option) {
        final Geocoder geocoder = new Geocoder(SDKInitializer.context());
        // This stub puts the city in front of the keyword in one query; the real SDK sends the
        // city as a separate field of the request.
        final String query = TextUtils.isEmpty(option.city) ? option.keyword : option.city + " " + option.keyword;
        if (Build.VERSION.SDK_INT >= 33) {
            geocoder.getFromLocationName(query, MAX_RESULTS, new Geocoder.GeocodeListener() {
                @Override
                public void onGeocode(List<Address> addresses) { answer(addresses); }

                @Override
                public void onError(String message) { answer(null); }
            });
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<Address> addresses = null;
                try {
                    addresses = geocoder.getFromLocationName(query, MAX_RESULTS);
                } catch (IOException ignored) {
                }
                answer(addresses);
            }
        }).start();
    }

    // The Geocoder works in WGS84; points are handed on in bd09 like the rest of the map.
    private void answer(List<Address> addresses) {
        final List<SuggestionResult.SuggestionInfo> found = new ArrayList<>();
        if (addresses != null) {
            for (Address a : addresses) {
                SuggestionResult.SuggestionInfo info = new SuggestionResult.SuggestionInfo();
                info.key = a.getFeatureName() != null ? a.getFeatureName() : a.getAddressLine(0);
                if (a.hasLatitude() && a.hasLongitude()) {
                    info.pt = new CoordinateConverter().from(CoordinateConverter.CoordType.GPS)
                            .coord(new LatLng(a.getLatitude(), a.getLongitude())).convert();
                }
                found.add(info);
            }
        }
        main.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onGetSuggestionResult(new SuggestionResult(found));
            }
        });
    }
}
