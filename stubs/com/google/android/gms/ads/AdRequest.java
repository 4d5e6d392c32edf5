// Stand-in for the ad SDK's ad request and its builder: it only holds what the caller put in
// (test device ids, keywords, the child-directed tag and network extras); nothing is sent.
package com.google.android.gms.ads;

import android.os.Bundle;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class AdRequest {
    public final Set<String> testDeviceIds;
    public final Set<String> keywords;
    /** -1 when unset, 1 or 0 once tagForChildDirectedTreatment was called. */
    public final int childDirectedTreatment;
    public final Map<Class<?>, Bundle> networkExtras;

    private AdRequest(Builder builder) {
        this.testDeviceIds = Collections.unmodifiableSet(new LinkedHashSet<>(builder.testDeviceIds));
        this.keywords = Collections.unmodifiableSet(new LinkedHashSet<>(builder.keywords));
        this.childDirectedTreatment = builder.childDirectedTreatment;
        this.networkExtras = Collections.unmodifiableMap(new LinkedHashMap<>(builder.networkExtras));
    }

    /** The request builder. */
    public static class Builder {
        private final Set<String> testDeviceIds = new LinkedHashSet<>();
        private final Set<String> keywords = new LinkedHashSet<>();
        private int childDirectedTreatment = -1;
        private final Map<Class<?>, Bundle> networkExtras = new LinkedHashMap<>();

        public Builder addTestDevice(String deviceId) {
            this.testDeviceIds.add(deviceId);
            return this;
        }

        public Builder addKeyword(String keyword) {
            this.keywords.add(keyword);
            return this;
        }

        public Builder tagForChildDirectedTreatment(boolean childDirected) {
            this.childDirectedTreatment = childDirected ? 1 : 0;
            return this;
        }

        /** Adds the extras for the given network class, replacing earlier ones for it. */
        public Builder addNetworkExtrasBundle(Class<?> network, Bundle extras) {
            this.networkExtras.put(network, extras);
            return this;
        }

        public AdRequest build() {
            return new AdRequest(this);
        }
    }
}
