/*
 * Wraps an optional LookupAgent so callers such as DeployController can query regions without
 * checking for one. Each delegating method does nothing when no agent is set; getInfraGen then
 * returns 0 and the region getters return null. Answers come back through LookupCallback.
 */
package com.galsario.streamer.portal;

import androidx.annotation.Nullable;

import com.galsario.lookup.json.RegionInfoJson.Fqdn;

import java.util.List;

public class GlobalLookup {
    private LookupAgent agent;

    /**
     * Returns this for chaining. Passing null makes every delegating method a no-op again.
     */
    public GlobalLookup setAgent(LookupAgent agent) {
        this.agent = agent;
        return this;
    }

    @SuppressWarnings("UnusedReturnValue")
    public interface LookupAgent {
        void clear();
        void registerCallback(LookupCallback callback);
        void unregisterCallback(LookupCallback callback);
        void lookupRegion(String region, LookupCallback callback);

        void updateInfraGen(int generation);
        int getInfraGen();

        /**
         * Specify the Infra generation for portal region lookup.
         *
         * @param infraGen the infra generation to use.
         */
        void setInfraGen(int infraGen);

        void setRegion(Fqdn region);
        @Nullable Fqdn getRegion();
        List<Fqdn> getRegions();
    }

    public void clear() {
        if (agent != null) {
            agent.clear();
        }
    }

    public void registerCallback(LookupCallback callback) {
        if (agent != null) {
            agent.registerCallback(callback);
        }
    }

    public void lookupRegion(String region, LookupCallback callback) {
        if (agent != null) {
            agent.lookupRegion(region,callback);
        }
    }

    public void unregisterCallback(LookupCallback callback) {
        if (agent != null) {
            agent.unregisterCallback(callback);
        }
    }

    public int getInfraGen() {
        if (agent != null) {
            return agent.getInfraGen();
        }
        // 0 is what is reported when no agent is set.
        return 0;
    }

    public void setInfraGen(int infraGen) {
        if (agent != null) {
            agent.setInfraGen(infraGen);
        }
    }

    public void setRegion(Fqdn region) {
        if (agent != null) {
            agent.setRegion(region);
        }
    }

    public Fqdn getRegion() {
        if (agent != null) {
            return agent.getRegion();
        }
        return null;
    }

    public List<Fqdn> getRegions() {
        if (agent != null) {
            return agent.getRegions();
        }
        return null;
    }

    public void updateInfraGen(int generation) {
        if (agent != null) {
            agent.updateInfraGen(generation);
        }
    }

    public interface LookupCallback {
        /**
         * list may be null. DeployController treats a null or empty list as failure and reads
         * extraInfo as the error.
         */
        void onResult(@Nullable List<Fqdn> list, Object extraInfo);
    }
}
