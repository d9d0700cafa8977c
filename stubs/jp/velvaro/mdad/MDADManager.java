package jp.velvaro.mdad;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Plain stand-in for the ad SDK (an ad service, not rebuilt): keeps the user and the placements
 * asked for, and shows no ad.
 */
public class MDADManager {
    private static MDADManager instance;
    private String userKey;
    private final List<String> placements = new ArrayList<>();

    public static synchronized MDADManager getInstance(Context context) {
        if (instance == null) {
            instance = new MDADManager();
        }
        return instance;
    }

    public void setUser(String userKey) {
        this.userKey = userKey;
    }

    public String getUser() {
        return userKey;
    }

    public void showPlacement(String name) {
        placements.add(name);
    }

    public List<String> getPlacements() {
        return placements;
    }
}
