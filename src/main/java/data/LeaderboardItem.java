package data;

import java.io.Serializable;
import java.util.List;

import app.model.LeaderboardEntry;

/**
 * One leaderboard (a bill category's week) with its name, its rows and its position among the
 * boards.
 */
public class LeaderboardItem implements Serializable {
    private String name;
    private List<LeaderboardEntry> entries;
    private int position;

    public LeaderboardItem(String name, List<LeaderboardEntry> entries, int position) {
        this.name = name;
        this.entries = entries;
        this.position = position;
    }

    public List<LeaderboardEntry> getEntries() {
        return entries;
    }
}
