/*
 * Eases a spin speed toward 1 while busy (and not reduced) and a light level toward 1 while
 * connected, adding speed over time into travel. step returns true while another frame is still
 * needed.
 */
package app.m24.connect

import kotlin.math.abs
import kotlin.math.exp

/**
 * Eased spin and light state, advanced by clamped time steps.
 */
class GlobeMotion {
    var speed = 0f
        private set
    var light = 0f
        private set
    var travel = 0f
        private set

    fun step(
        seconds: Float,
        busy: Boolean,
        connected: Boolean,
        reduced: Boolean = false,
    ): Boolean {
        // A 0.2 s frame gap is treated as 0.05 s, so a stall can't jump the easing.
        val dt = seconds.coerceIn(0f, 0.05f)
        val target = if (busy && !reduced) 1f else 0f
        val targetLight = if (connected) 1f else 0f

        // Slower spin-up, faster spin-down.
        val blend = if (target == 0f) 10f else 3.5f
        // At dt 0.05, spin-up covers 1 − e^−0.175 ≈ 16% of the gap per step.
        speed += (target - speed) * (1f - exp(-blend * dt))
        light += (targetLight - light) * (1f - exp(-8f * dt))
        if (abs(speed - target) < 0.001f) speed = target
        if (abs(light - targetLight) < 0.001f) light = targetLight
        travel += speed * dt
        return speed != 0f || light != targetLight
    }
}
