/*
 * Wraps another object of the same interface and multiplies whatever its a(retries) returns by a
 * random factor near 1, truncating the product to a long. The constructors reject a jitter outside
 * 0.0 to 1.0 and null arguments, and the two-argument form supplies a fresh Random.
 */
package com.crashlytics.android.a;

import java.util.Random;

class u implements io.fabric.sdk.android.services.concurrency.a.a
{
    final io.fabric.sdk.android.services.concurrency.a.a backoff;
    final double jitterPercent;
    final Random random;

    public u(io.fabric.sdk.android.services.concurrency.a.a backoff, double jitterPercent)
    {
        this(backoff, jitterPercent, new Random());
    }

    public u(io.fabric.sdk.android.services.concurrency.a.a backoff, double jitterPercent, Random random)
    {
        if (jitterPercent < 0.0D || jitterPercent > 1.0D)
            throw new IllegalArgumentException("jitterPercent must be between 0.0 and 1.0");
        if (backoff == null)
            throw new NullPointerException("backoff must not be null");
        if (random == null)
            throw new NullPointerException("random must not be null");
        this.backoff = backoff;
        this.jitterPercent = jitterPercent;
        this.random = random;
    }

    @Override
    public long a(int retries)
    {
        return (long) (jitterMultiplier() * this.backoff.a(retries));
    }

    // Random multiplier in the range [1 - jitter, 1 + jitter)
    double jitterMultiplier()
    {
        double d = 1.0D - this.jitterPercent;
        // With jitterPercent 0.1, d is 0.9 and the span is 0.2, so a wrapped value of 1000 becomes
        // something from 900 up to just under 1100.
        return d + (this.jitterPercent + 1.0D - d) * this.random.nextDouble();
    }
}
