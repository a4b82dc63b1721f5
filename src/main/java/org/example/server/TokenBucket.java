package org.example.server;

/** Deterministic rate limiter: tokens refill continuously, [tryConsume] spends them. */
final class TokenBucket {
    private final double rate;     // tokens refilled per second
    private final double capacity; // bucket size
    private double tokens;
    private long lastTime;

    TokenBucket(double rate, double capacity, long now) {
        this.rate = rate;
        this.capacity = capacity;
        // The bucket starts full, so a new owner can spend a whole burst at once.
        this.tokens = capacity;
        this.lastTime = now;
    }

    /** Spend [amount] tokens if available; returns false (and spends nothing) otherwise. */
    boolean tryConsume(double amount, long now) {
        refill(now);
        if (tokens < amount) return false;
        tokens -= amount;
        return true;
    }

    /** True if the bucket is full. */
    boolean isFull(long now) {
        refill(now);
        return tokens >= capacity;
    }

    private void refill(long now) {
        // Elapsed time is in milliseconds, so rate is per second: 250 ms at rate 10 adds 2.5
        // tokens. A clock that goes backwards adds nothing, and the total never exceeds capacity.
        tokens = Math.min(capacity, tokens + Math.max(0, now - lastTime) * rate / 1000);
        lastTime = now;
    }
}
