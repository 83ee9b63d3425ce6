/*
 * Represents one player's grant of a limited number of claims of one type. The remaining count
 * changes, and every read or write of it holds the instance lock. Expiry is kept in epoch seconds.
 * isUsable needs both a positive count and an unexpired grant, and only code in this package can
 * change the count.
 */
package com.caldato.seekinventory.claim;

public class ClaimGrant {

    private final String playerName;
    private final String grantType;
    private int remaining;
    private final int total;
    private final String granter;
    private final long createdAt;
    private final long expireAt;

    public ClaimGrant(String playerName, String grantType, int remaining, int total, String granter, long createdAt, long expireAt) {
        this.playerName = playerName;
        this.grantType = grantType;
        this.remaining = remaining;
        this.total = total;
        this.granter = granter;
        this.createdAt = createdAt;
        this.expireAt = expireAt;
    }

    /**
     * Expiry is inclusive: with expireAt 1000, the grant counts as expired as soon as the current
     * second reaches 1000.
     */
    public boolean isExpired() {
        return System.currentTimeMillis() / 1000L >= expireAt;
    }

    public synchronized boolean isUsable() {
        return remaining > 0 && !isExpired();
    }

    public long getRemainingSeconds() {
        long left = expireAt - System.currentTimeMillis() / 1000L;
        // Clamped so that a grant past its expiry reports 0 rather than a negative number of
        // seconds.
        return Math.max(0, left);
    }

    public String getPlayerName() {
        return playerName;
    }

    public String getGrantType() {
        return grantType;
    }

    public synchronized int getRemaining() {
        return remaining;
    }

    /**
     * Synchronized so that writes pair with the locked reads in isUsable and getRemaining.
     */
    synchronized void setRemaining(int remaining) {
        this.remaining = remaining;
    }

    public int getTotal() {
        return total;
    }

    public String getGranter() {
        return granter;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public long getExpireAt() {
        return expireAt;
    }
}
