package app.animation;

import android.view.animation.Interpolator;

/**
 * A bounce for view transitions: a cosine wave of the given frequency whose swing decays with
 * the given amplitude, settling at 1.
 */
public class TransitionConfig implements Interpolator {
    private final double amplitude;
    private final double frequency;

    public TransitionConfig(double amplitude, double frequency) {
        this.amplitude = amplitude;
        this.frequency = frequency;
    }

    @Override
    public float getInterpolation(float time) {
        return (float) (-1 * Math.pow(Math.E, -time / amplitude) * Math.cos(frequency * time) + 1);
    }
}
