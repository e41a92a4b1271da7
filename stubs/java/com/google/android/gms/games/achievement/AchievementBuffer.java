package com.google.android.gms.games.achievement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Stand-in for Play Games' list of loaded achievements (Play Games is not served here).
 */
public class AchievementBuffer {
    private final List<Achievement> mAchievements;

    public AchievementBuffer(Collection<? extends Achievement> achievements) {
        mAchievements = new ArrayList<>(achievements);
    }

    public int getCount() {
        return mAchievements.size();
    }

    public Achievement get(int i) {
        return mAchievements.get(i);
    }

    public void release() {
        mAchievements.clear();
    }
}
