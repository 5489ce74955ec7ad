package com.crashlytics.android.a;

import java.util.Random;

class u implements io.fabric.sdk.android.services.concurrency.a.a
{
    final io.fabric.sdk.android.services.concurrency.a.a a;
    final double c;
    final Random b;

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
        this.a = backoff;
        this.c = jitterPercent;
        this.b = random;
    }

    @Override
    public long a(int retries)
    {
        return (long) (a() * this.a.a(retries));
    }

    // Random multiplier in the range [1 - jitter, 1 + jitter)
    double a()
    {
        double d = 1.0D - this.c;
        return d + (this.c + 1.0D - d) * this.b.nextDouble();
    }
}
