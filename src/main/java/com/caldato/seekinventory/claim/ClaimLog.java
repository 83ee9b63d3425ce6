/*
 * Holds one completed claim as an immutable record. It stores who claimed, the grant type, the
 * snapshot the items came from, a text summary and count of those items, the grant count left
 * afterwards, and when the claim happened. ClaimReporter turns these fields into report lines and
 * reads the id to mark the entry reported.
 */
package com.caldato.seekinventory.claim;

public class ClaimLog {

    private final long id;
    private final String playerName;
    private final String grantType;
    private final long snapshotId;
    /**
     * Epoch seconds, like claimedAt; the reporter multiplies both by 1000 before formatting them.
     */
    private final long snapshotTime;
    private final String itemSummary;
    private final int itemCount;
    /**
     * Grant count left once this claim was taken, shown as the remaining placeholder.
     */
    private final int remainingAfter;
    private final long claimedAt;

    public ClaimLog(long id, String playerName, String grantType, long snapshotId,
                    long snapshotTime, String itemSummary, int itemCount, int remainingAfter, long claimedAt) {
        this.id = id;
        this.playerName = playerName;
        this.grantType = grantType;
        this.snapshotId = snapshotId;
        this.snapshotTime = snapshotTime;
        this.itemSummary = itemSummary;
        this.itemCount = itemCount;
        this.remainingAfter = remainingAfter;
        this.claimedAt = claimedAt;
    }

    public long getId() {
        return id;
    }

    public String getPlayerName() {
        return playerName;
    }

    public String getGrantType() {
        return grantType;
    }

    public long getSnapshotId() {
        return snapshotId;
    }

    public long getSnapshotTime() {
        return snapshotTime;
    }

    public String getItemSummary() {
        return itemSummary;
    }

    public int getItemCount() {
        return itemCount;
    }

    public int getRemainingAfter() {
        return remainingAfter;
    }

    public long getClaimedAt() {
        return claimedAt;
    }
}
