package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for Play Games' achievements client (Play Games is not served here): unlocks and
 * increments are kept in memory for the process and loaded back from there. With no game console
 * to define them, an unlocked achievement is a standard one and an incremented one has 100 steps.
 */
public class AchievementsClient {
    static final String SHOW_ACHIEVEMENTS = "com.google.android.gms.games.SHOW_ACHIEVEMENTS";
    private static final int TOTAL_STEPS = 100;
    private static final Map<String, State> sStates = new LinkedHashMap<>();

    private static class State implements Achievement {
        final String id;
        final int type;
        int steps;
        boolean unlocked;

        State(String id, int type) {
            this.id = id;
            this.type = type;
        }

        public String getAchievementId() { return id; }
        public int getType() { return type; }
        public int getState() { return unlocked ? STATE_UNLOCKED : STATE_REVEALED; }
        public int getCurrentSteps() { return steps; }
        public int getTotalSteps() { return TOTAL_STEPS; }
    }

    private static State state(String id, int type) {
        State s = sStates.get(id);
        if (s == null) {
            s = new State(id, type);
            sStates.put(id, s);
        }
        return s;
    }

    public void unlock(String id) {
        synchronized (sStates) {
            state(id, Achievement.TYPE_STANDARD).unlocked = true;
        }
    }

    public void increment(String id, int steps) {
        synchronized (sStates) {
            State s = state(id, Achievement.TYPE_INCREMENTAL);
            s.steps = Math.min(TOTAL_STEPS, s.steps + steps);
            s.unlocked = s.steps == TOTAL_STEPS;
        }
    }

    public Task<AnnotatedData<AchievementBuffer>> load(boolean forceReload) {
        synchronized (sStates) {
            return Tasks.forResult(new AnnotatedData<>(new AchievementBuffer(sStates.values())));
        }
    }

    public Task<Intent> getAchievementsIntent() {
        return Tasks.forResult(new Intent(SHOW_ACHIEVEMENTS));
    }
}
