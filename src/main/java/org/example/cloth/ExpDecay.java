package org.example.cloth;

/**
 * Exact state-transition coefficients of a damped spring
 * <code>x''(t) + 2*damping*density*x'(t) + density^2*x(t) = 0</code> over a step of length {@code range}:
 * the new position is {@code attenuation * x + gradient * v} and the new velocity is
 * {@code curvature * x + falloff * v}.
 *
 * <p>The coefficients are recomputed only when the inputs change. Damping at or above 0.999 uses the critically
 * damped closed form; negative damping is treated as zero.
 */
final class ExpDecay
{
	float attenuation = 1.0f;
	float gradient;
	float curvature;
	float falloff = 1.0f;

	/**
	 * NaN never compares equal, so the first update always computes.
	 */
	private float cachedDensity = Float.NaN;
	private float cachedDamping;
	private float cachedRange;

	void update(float density, float damping, float range)
	{
		// Exact float equality: any change recomputes, and a NaN argument recomputes on every
		// call.
		if (density == cachedDensity && damping == cachedDamping && range == cachedRange)
		{
			return;
		}

		cachedDensity = density;
		cachedDamping = damping;
		cachedRange = range;

		// Negated so that NaN density or range also lands in this branch.
		if (!(density > 0.0f && range > 0.0f))
		{
			// No spring or no step: position advances by velocity alone, velocity is kept.
			attenuation = 1.0f;
			// Free motion, x + range * v. A range of 0 or less leaves the state unchanged.
			gradient = range > 0.0f ? range : 0.0f;
			curvature = 0.0f;
			falloff = 1.0f;
		}
		else if (damping >= 0.999f)
		{
			// Critically damped closed form.
			float decay = (float) Math.exp(-density * range);

			attenuation = decay * (1.0f + density * range);
			gradient = decay * range;
			curvature = -decay * density * density * range;
			falloff = decay * (1.0f - range * density);
		}
		else
		{
			// zeta lies in [0, 0.999) here, so the square root below is positive.
			float zeta = Math.max(0.0f, damping);
			float rate = zeta * density;
			float oscillation = density * (float) Math.sqrt(1.0f - zeta * zeta);
			float decay = (float) Math.exp(-rate * range);
			float cosine = (float) Math.cos(oscillation * range);
			float sine = (float) Math.sin(oscillation * range);

			attenuation = decay * (cosine + (rate / oscillation) * sine);
			gradient = decay * sine / oscillation;
			curvature = -decay * density * density / oscillation * sine;
			falloff = decay * (cosine - (rate / oscillation) * sine);
		}
	}

	/**
	 * The reciprocal of the peak displacement reached after a unit velocity impulse from rest, i.e. the impulse speed
	 * per unit of maximum excursion. Returns 0 when {@code density} is not positive.
	 */
	static float resonanceFactor(float density, float damping)
	{
		if (!(density > 0.0f))
		{
			return 0.0f;
		}

		if (damping >= 0.999f)
		{
			// Critical damping: t * exp(-density * t) peaks at t = 1 / density.
			return density * (float) Math.E;
		}

		float zeta = Math.max(0.0f, damping);
		float rate = zeta * density;
		float oscillation = density * (float) Math.sqrt(1.0f - zeta * zeta);
		// First time velocity is zero: tan(ωt) = ω / rate, with atan2 in (0, π/2]. With zeta = 0
		// the peak is 1 / density, so the result is density.
		float peakTime = (float) Math.atan2(oscillation, rate) / oscillation;

		return oscillation / ((float) Math.exp(-rate * peakTime) * (float) Math.sin(oscillation * peakTime));
	}
}
