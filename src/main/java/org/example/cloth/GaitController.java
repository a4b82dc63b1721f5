package org.example.cloth;

import org.joml.Vector3f;
import org.joml.Vector3fc;

/**
 * Procedural gait for legged rigs: each leg follows the body, the gait pattern's phase
 * offsets decide which legs step when, and every landing point is probed against the ground.
 * While standing, a leg steps when its foot drifts too far from its anchor or heading.
 *
 * Leg anchors act as level hips unless the rig sets {@code footOffset} to the foot and
 * a distinct {@code hipOffset}.
 */
public final class GaitController {

    /** Fraction of reach a settled foot may stay away from its hip. */
    private static final float stepRadiusFactor = 0.45f;

    public final GaitPattern pattern;

    /** Per-leg phase offsets as fractions of a cycle. */
    public enum GaitPattern {
        BIPED(1, 0.0f, 0.5f),
        QUADRUPED(2, 0.0f, 0.5f, 0.5f, 0.0f),
        HEXAPOD(3, 0.0f, 0.5f, 0.5f, 0.0f, 0.0f, 0.5f),
        WAVE8(2, 0.75f, 0.25f, 0.5f, 0f, 0.25f, 0.75f, 0f, 0.50f);

        /**
         * Limit on corrective steps: fewer than this many other legs may be lifted, all in phase.
         */
        public final int maxCorrective;
        private final float[] offsets;

        GaitPattern(int maxCorrective, float... offsets) {
            this.maxCorrective = maxCorrective;
            this.offsets = offsets;
        }

        public int getOffsetCount() {return offsets.length;}

        public float getOffset(int i) {return offsets[i];}
    }

    public final Leg[] legs;

    /** Gait cadence: phase cycles advanced per second. */
    public float strideLength = 1.2f;

    /** Fraction of the cycle a leg stays planted. */
    public float dutyFactor = 0.60f;

    /** Swing lift height added at the top of the arc. */
    public float swayAmount = 0.12f;

    /** Swing progress at which the lift peaks; 0.5 is symmetric. */
    public float shape = 0.5f;

    /** Blend of the mid-swing path toward the body-relative path; 0 disables it. */
    public float swingBulge = 0f;

    /** Blend of the body-relative carry toward an ease-out curve when moving along the heading. */
    public float turnBlend = 0f;

    /** Speed below which walking stops and feet re-seat. */
    public float moveThreshold = 0.35f;

    /**
     * Duration of a standing corrective step; standing swings also run at least 1 / stepTime.
     */
    public float stepTime = 0.24f;

    /** Foot drift from its anchor (m) that makes a standing leg step. */
    public float reachSpeed = 0.17f;

    /** Heading drift (rad) that makes a standing leg step. */
    public float rotationSpeed = 0.6f;

    /** Height above the body or foot where target probes start. */
    public float stepClearance = 1.2f;

    /** How far below the body target probes search. */
    public float probeDepth = 3.0f;

    /** Highest/lowest acceptable ground relative to the body. */
    public float maxRise = 1.15f;
    public float maxDrop = 3.0f;

    /** Hip-to-foot distance, as a fraction of reach, that forces a planted leg to step. */
    public float overreachFactor = 1.08f;

    /** Distance behind the foot checked for a raised edge. */
    public float backProbe = 0.28f;

    /** Distance ahead of the foot checked for a raised edge. */
    public float forwardProbe = 0.17f;

    /** Heading error (rad) that starts a hip twist. */
    public float swingThreshold = 0.87f;

    /** Largest hip twist per stance, radians. */
    public float maxHipOffset = 1.05f;

    /** Hip twist speed, radians per second. */
    public float correctionGain = 9f;

    /** Clearance kept above probed terrain during a swing. */
    public float heightMargin = 0.12f;

    /** Extra step time per metre of height change, seconds. */
    public float slopeDamping;

    /**
     * Kept in [0, 1) by fract.
     */
    public float phase;

    public boolean walking;
    public boolean halted;

    private final Vector3f bodyPos = new Vector3f();
    private final Vector3f bodyVelocity = new Vector3f();
    private float heading;
    private float turnRate;
    private float speed;

    private final Vector3f probeHit = new Vector3f();
    private final Vector3f probeNormal = new Vector3f();
    private final Vector3f scratch = new Vector3f();
    private final Vector3f resultPos = new Vector3f();
    private final Vector3f resultNormal = new Vector3f();

    public GaitController(GaitPattern pattern) {
        this.pattern = pattern;
        // One leg per pattern offset.
        legs = new Leg[pattern.getOffsetCount()];
        for(int i = 0; i < legs.length; i++){
            legs[i] = new Leg();
            legs[i].phaseOffset = pattern.getOffset(i);
        }
    }

    /** Replant all feet at the current body pose (after placing the body). */
    public void placeFeet(SurfaceProbe surface, Vector3fc body, float heading){
        bodyPos.set(body);
        this.heading = heading;
        bodyVelocity.zero();
        turnRate = 0;
        speed = 0;
        halted = false;
        walking = false;
        for(Leg leg : legs){
            // NaN clears the probe cache so the target is probed.
            leg.probedTarget.x = Float.NaN;
            // Zero time and lead put the target at the current anchor.
            moveLegTowardTarget(leg, surface, 0, 0);
            leg.footPos.set(leg.targetPos);
            land(leg);
            // Counts as settled so corrective steps may start at once.
            leg.timeSinceStep = 1; // counts as settled so corrective steps may start at once
        }
    }

    /** Stops all leg tracking. */
    public void halt(){
        halted = true;
        walking = false;
        for(Leg leg : legs){
            leg.planted = false;
            leg.swinging = false;
            leg.liftAmount = 0;
        }
    }

    /**
     * Snaps feet to the ground near their hips, pulling them within reach first.
     */
    public void settleFeet(SurfaceProbe surface, Vector3fc body, float heading){
        bodyPos.set(body);
        this.heading = heading;
        halted = false;
        walking = false;

        for(Leg leg : legs){
            Vector3f foot = leg.footPos;
            getHipWorld(leg, scratch);
            float dx = foot.x - scratch.x;
            float dz = foot.z - scratch.z;
            float d = (float) Math.sqrt(dx * dx + dz * dz);
            // Pulled back along the same horizontal direction; with reach 1, a foot 0.9 away ends
            // 0.45 away.
            float maxReach = leg.reach * stepRadiusFactor;
            if(d > maxReach){
                foot.x = scratch.x + dx * maxReach / d;
                foot.z = scratch.z + dz * maxReach / d;
            }
            boolean hit = probeSurface(surface, foot.x, Math.max(foot.y, bodyPos.y) + 0.6f, foot.z, 2.2f)
                && probeHit.y <= bodyPos.y + maxRise && probeHit.y >= bodyPos.y - maxDrop;
            if(hit){
                foot.set(probeHit);
                leg.footNormal.set(probeNormal);
            }else{
                // No ground: the foot sits at body height with an up normal, and land marks it
                // unsupported.
                foot.y = bodyPos.y;
                leg.footNormal.set(0, 1, 0);
            }
            leg.targetPos.set(foot);
            leg.targetNormal.set(leg.footNormal);
            leg.probeHit = hit;
            leg.targetYaw = leg.yaw;
            land(leg);
        }
    }

    public void update(float dt, SurfaceProbe surface, Vector3fc body, float heading, Vector3fc velocity, float turnRate){
        bodyPos.set(body);
        this.heading = heading;
        bodyVelocity.set(velocity.x(), 0, velocity.z());
        this.turnRate = turnRate;
        speed = bodyVelocity.length();
        // The body pose is recorded even when halted. !(dt > 0) also rejects a NaN dt.
        if(halted || !(dt > 0)) return;

        // Hysteresis on the walk threshold
        boolean nowWalking = speed > (walking ? moveThreshold * 0.6f : moveThreshold);
        if(nowWalking && !walking) resetPhase();
        walking = nowWalking;

        for (Leg leg : legs) {
            if (leg.planted) leg.timeSinceStep += dt;
        }

        // Stance duration in seconds: 0.6 / 1.2 = 0.5.
        float timeToStride = dutyFactor / strideLength;

        if(walking){
            phase = fract(phase + dt * strideLength);
            for(Leg leg : legs){
                if(leg.swinging){
                    advanceLeg(leg, dt, surface, remainingSwingTime(leg), timeToStride * 0.5f);
                    continue;
                }
                // The clamp keeps 1 - duty above zero for the swing-rate division.
                float duty = Math.clamp(dutyFactor * leg.strideScale, 0.05f, 0.95f);
                float p = fract(phase + leg.phaseOffset);
                boolean inSwing = p >= duty;
                if(leg.planted){
                    if(!inSwing){
                        leg.stanceRatio = p / duty;
                        continue;
                    }
                    // Too soon after landing or too late in the swing window
                    if(leg.timeSinceStep < Math.min(0.06f, timeToStride * 0.6f) || (p - duty) / (1 - duty) > 0.6f) continue;
                    beginSwing(leg);
                    // With duty 0.6 and cadence 1.2, the swing takes 0.33 s, a rate of 3 per
                    // second.
                    leg.swingRate = strideLength / (1 - duty); // swing progress per second
                }
                // The swing must end when the cycle wraps, (1 - p) / strideLength seconds away. An
                // unplanted leg outside its window gets 0 and finishes quickly.
                advanceLeg(leg, dt, surface, inSwing ? (1 - p) / strideLength : 0, timeToStride * leg.strideScale * 0.5f);
            }
        }else{
            for(Leg leg : legs){
                if(leg.planted){
                    leg.stanceRatio = 0;
                }else{
                    if(!leg.swinging){
                        leg.swinging = true;
                        // Swings left over from walking switch to their own timer when walking
                        // stops.
                        leg.swingSpeed = Math.max(leg.swingSpeed, 1 / stepTime); // at least the standing step tempo
                    }
                    advanceLeg(leg, dt, surface, remainingSwingTime(leg), 0);
                }
            }
            chooseCorrectiveStep(surface);
        }

        updateHipYaw(dt);

        for(Leg leg : legs){
            if(!leg.planted) continue;
            getHipWorld(leg, scratch);
            // Uses the 3D hip-to-foot distance; with reach 1 and factor 1.08, a foot beyond 1.08
            // forces a step of at most 0.18 s.
            if(leg.timeSinceStep > 0.12f && scratch.distance(leg.footPos) > leg.reach * overreachFactor){
                planStep(leg, surface, Math.min(stepTime, 0.18f));
            }else{
                leg.repositionTimer -= dt;
                // Only feet that landed on ground are rechecked, once every 0.15 s.
                if(leg.repositionTimer <= 0 && leg.supported){
                    leg.repositionTimer = 0.15f;
                    // Re-step when the ground under the foot is gone or has moved
                    Vector3f foot = leg.footPos;
                    // Probes from 0.3 above the foot down 0.6; ground more than 8 cm off also
                    // triggers a step.
                    if(!surface.probe(foot.x, foot.y + 0.3f, foot.z, 0, -1, 0, 0.6f, probeHit, probeNormal)
                        || Math.abs(probeHit.y - foot.y) > 0.08f){
                        forceStep(leg, surface, 0.2f);
                    }
                }
            }
        }
    }

    /** Starts a step on the given leg if it is planted. */
    public void stepLeg(SurfaceProbe surface, int index, float duration){
        if(!legs[index].planted || halted) return;
        planStep(legs[index], surface, duration);
    }

    /** Bipeds shift the gait phase so the step starts in sync with the cycle. */
    private void planStep(Leg leg, SurfaceProbe surface, float duration){
        if(walking && pattern == GaitPattern.BIPED){
            Leg other = legs[0] == leg ? legs[1] : legs[0];
            float duty = Math.clamp(dutyFactor * leg.strideScale, 0.05f, 0.95f);
            float otherDuty = Math.clamp(dutyFactor * other.strideScale, 0.05f, 0.95f);
            // Chooses the phase where this leg's swing window has just opened, so fract(phase +
            // offset) equals duty + 0.001.
            float p = fract(duty - leg.phaseOffset + 0.001f);
            // Keep the other leg out of its swing window
            if(other.planted && !other.swinging && fract(p + other.phaseOffset) >= otherDuty){
                p = fract(otherDuty - 0.04f - other.phaseOffset);
            }
            phase = p;
            // Only reached in stance when line 292 moved the phase; the leg then steps on its own
            // timer.
            if(fract(phase + leg.phaseOffset) < duty){
                forceStep(leg, surface, duration);
            }else{
                beginSwing(leg);
                leg.swingRate = strideLength / (1 - duty);
                // With swinging false, the walking loop in update drives this unplanted leg on the
                // gait clock.
                leg.swinging = false; // the gait cycle drives the swing from here
            }
            return;
        }
        forceStep(leg, surface, duration);
    }

    /** World position of the leg's hip (hipOffset y is kept body-relative). */
    private void getHipWorld(Leg leg, Vector3f out){
        // hipOffset.y is added unrotated.
        rotateY(heading, leg.hipOffset.x, leg.hipOffset.z, out);
        out.add(bodyPos.x, bodyPos.y + leg.hipOffset.y, bodyPos.z);
    }

    private void beginSwing(Leg leg){
        leg.planted = false;
        leg.startPos.set(leg.footPos);
        leg.startBody.set(bodyPos);
        leg.startYaw = leg.yaw;
        leg.startSpeed = speed;
        leg.startVelocity.set(bodyVelocity);
        leg.swingProgress = 0;
        leg.liftAmount = 0;
        // Keeps the first frames of advanceLeg on the 0.06 s floor.
        leg.stepTimer = 1;
        leg.probedTarget.x = Float.NaN;
        leg.maxHeight = -Float.MAX_VALUE;
        leg.staticLift = false;
        leg.flatSwing = true;
    }

    private void land(Leg leg){
        leg.footPos.set(leg.targetPos);
        leg.footNormal.set(leg.targetNormal);
        leg.yaw = leg.targetYaw;
        // Feet landed without ground skip the under-foot checks in update.
        leg.supported = leg.probeHit;
        leg.wasBlocked = leg.blocked;
        leg.lastBody.set(bodyPos);
        leg.prevHeading = heading;
        leg.planted = true;
        leg.swinging = false;
        leg.swingProgress = 1;
        leg.liftAmount = 0;
        leg.stanceRatio = 0;
        leg.timeSinceStep = 0;
        leg.yawOffset = 0;
        leg.twisting = false;
        leg.repositionTimer = 0.15f;
    }

    /** Starts an immediate step lasting about the given duration. */
    private void forceStep(Leg leg, SurfaceProbe surface, float duration){
        beginSwing(leg);
        leg.swinging = true;
        // The swing rate is set before the target is computed so moveLegTowardTarget predicts over
        // the step duration; line 354 then stretches it by slopeDamping per metre of rise or drop
        // (0.24 s + 0.5 × 0.4 m = 0.44 s, about 2.27 per second).
        leg.swingSpeed = leg.swingRate = 1 / Math.max(0.05f, duration);
        moveLegTowardTarget(leg, surface, 1 / leg.swingSpeed, walking ? dutyFactor / strideLength * 0.5f : 0);
        leg.swingSpeed = leg.swingRate = 1 / (Math.max(0.05f, duration) + slopeDamping * Math.abs(leg.targetPos.y - leg.startPos.y));
    }

    private void advanceLeg(Leg leg, float dt, SurfaceProbe surface, float distanceLeft, float target){
        // Unless the timer is spent, at least min(stepTimer - dt, 0.06) s stays left, so the swing
        // is not snapped to its end in one frame; stepTimer starts at 1 from beginSwing.
        float cycleLeft = Math.max(distanceLeft, Math.min(leg.stepTimer - dt, 0.06f));
        if(cycleLeft > dt){
            // The rate is recomputed each frame so progress reaches 1 exactly when cycleLeft runs
            // out.
            leg.swingSpeed = (1 - leg.swingProgress) / cycleLeft;
            leg.swingProgress = Math.min(1, leg.swingProgress + dt * leg.swingSpeed);
        }else{
            leg.swingProgress = 1; // no time left: finish the swing
        }
        leg.stepTimer = Math.max(0, cycleLeft - dt);

        // Early in the swing or after a sharp velocity change, keep retargeting
        if(leg.swingProgress < 0.5f || (leg.startVelocity.distance(bodyVelocity) > 3f && leg.swingProgress < 0.9f)){
            moveLegTowardTarget(leg, surface, leg.stepTimer, target);
        }else{
            leg.repositionTimer -= dt;
            if(leg.repositionTimer <= 0){
                leg.repositionTimer = 0.1f;
                Vector3f t = leg.targetPos;
                // Re-plan when the ground at a supported target is gone or has moved
                if(leg.probeHit && (!surface.probe(t.x, t.y + 0.5f, t.z, 0, -1, 0, 1f, probeHit, probeNormal)
                    || Math.abs(probeHit.y - t.y) > 0.1f)){
                    // Clears the probe cache so the retarget probes again.
                    leg.probedTarget.x = Float.NaN;
                    moveLegTowardTarget(leg, surface, leg.stepTimer, target);
                }
            }
        }
        interpolateLeg(leg, dt);
        // Lands only once the frame-capped foot is within 1 mm of the target (1e-6 is the squared
        // distance).
        if(leg.swingProgress >= 1 && leg.footPos.distanceSquared(leg.targetPos) < 1e-6f) land(leg);
    }

    private static float remainingSwingTime(Leg leg){
        return leg.swingSpeed > 0.001f ? (1 - leg.swingProgress) / leg.swingSpeed : 0;
    }

    /**
     * While standing, steps the leg that has drifted furthest from its anchor or heading
     * (measured against reachSpeed and rotationSpeed), if the gait allows it to step.
     */
    private void chooseCorrectiveStep(SurfaceProbe surface){
        Leg worst = null;
        // A score above 1 means drift beyond reachSpeed or rotationSpeed; 0.34 m of drift scores
        // 0.34 / 0.17 = 2.
        float worstTau = 1; // only scores above 1 need a step
        for(int i = 0; i < legs.length; i++){
            Leg leg = legs[i];
            if(!leg.planted || leg.timeSinceStep < 0.05f) continue;
            float posTau;
            float yawTau;
            if(leg.wasBlocked){
                // Blocked feet measure the body's motion since landing
                posTau = leg.lastBody.distance(bodyPos.x, leg.lastBody.y, bodyPos.z) / reachSpeed;
                yawTau = Math.abs(wrapAngle(heading - leg.prevHeading)) / rotationSpeed;
            }else{
                getAnchor(leg, scratch);
                float dx = scratch.x - leg.footPos.x;
                float dz = scratch.z - leg.footPos.z;
                posTau = (float) Math.sqrt(dx * dx + dz * dz) / reachSpeed;
                yawTau = Math.abs(wrapAngle(leg.yaw - heading - leg.footYawOffset)) / rotationSpeed;
            }
            float tau = Math.max(posTau, yawTau);
            // Strictly greater, so on a tie the earlier leg wins.
            if(tau > worstTau && isStepAllowed(leg)){
                worstTau = tau;
                worst = leg;
            }
        }
        if(worst != null) forceStep(worst, surface, stepTime);
    }

    private boolean isStepAllowed(Leg leg){
        int ground = 0;
        for(Leg o : legs){
            // Only other lifted legs count; any lifted leg out of phase with this one vetoes the
            // step.
            if(o == leg || o.planted){
                continue;
            }
            ground++;
            // same phase offset: steps in sync with this leg
            float dif = Math.abs(o.phaseOffset - leg.phaseOffset);
            boolean sync = dif < 0.01f;
            // WAVE8 also pairs legs half a cycle apart
            sync |= pattern == GaitPattern.WAVE8 && Math.abs(dif - 0.5f) < 0.01f;
            if(!sync) {
                return false;
            }
        }
        // BIPED (1) allows a step only with no other leg lifted; QUADRUPED (2) allows one in-phase
        // leg already lifted.
        return ground < pattern.maxCorrective;
    }

    /**
     * Twists planted feet toward the heading, within maxHipOffset, once the error passes
     * swingThreshold (or 0.35 rad while turning fast), until it drops under 0.3 rad.
     */
    private void updateHipYaw(float dt){
        // Above 6 rad/s of turning, the twist trigger drops to 0.35 rad.
        boolean turning = Math.abs(turnRate) > 6f;
        for(Leg leg : legs){
            if(!leg.planted) continue;
            float err = wrapAngle(heading + leg.footYawOffset - leg.yaw);
            float a = Math.abs(err);
            if(!leg.twisting && (a > swingThreshold || turning && a > 0.35f)) leg.twisting = true;
            if(!leg.twisting) continue;
            if(a < 0.3f){
                leg.twisting = false;
                continue;
            }
            // Each frame turns by at most correctionGain × dt, and never past the 0.3 rad stop; at
            // error 0.9 and dt 0.016 the step is 0.144 rad.
            float delta = Math.copySign(Math.min(a - 0.3f, correctionGain * dt), err);
            float target = Math.clamp(leg.yawOffset + delta, -maxHipOffset, maxHipOffset);
            delta = target - leg.yawOffset;
            // Zero means the clamp at ±maxHipOffset left no room.
            if(delta == 0){
                leg.twisting = false; // twist limit reached
                continue;
            }
            leg.yaw += delta;
            leg.yawOffset += delta;
        }
    }

    /** Refreshes a leg's target: its foot anchor predicted time + lead seconds ahead, projected to ground. */
    private void moveLegTowardTarget(Leg leg, SurfaceProbe surface, float time, float target){
        float lookAhead = target;
        // Limit the lead so the carry stays within reach
        float carry = speed * lookAhead;
        float allowed = 0.6f * leg.reach;
        if(carry > allowed) lookAhead *= allowed / carry;
        float t = time + lookAhead;
        // The predicted turn is clamped to ±0.9 rad.
        float turn = Math.clamp(turnRate * t, -0.9f, 0.9f);
        float nextHeading = heading + turn;
        rotateY(nextHeading, leg.footOffset.x, leg.footOffset.z, scratch);
        float tx = bodyPos.x + bodyVelocity.x * t + scratch.x;
        float tz = bodyPos.z + bodyVelocity.z * t + scratch.z;
        leg.targetYaw = nextHeading + leg.footYawOffset;

        // Skip the probe when the predicted point barely moved since the last query
        if(leg.probedTarget.x == leg.probedTarget.x
            && Math.abs(tx - leg.probedTarget.x) < 0.04f
            && Math.abs(tz - leg.probedTarget.z) < 0.04f
            && Math.abs(bodyPos.y - leg.probedTarget.y) < 0.05f){
            return;
        }
        leg.probedTarget.set(tx, bodyPos.y, tz);

        float start = Math.max(bodyPos.y, leg.footPos.y) + stepClearance;
        boolean hit = probeGround(surface, tx, start, tz);
        // Ground far below the body counts as a drop unless walking
        if(hit && probeHit.y < bodyPos.y - 0.3f && !walking) hit = false;
        // Records only the first probe, so it stays true even if the pull-back below finds ground.
        leg.blocked = !hit;
        if(!hit){
            float fx = tx - bodyPos.x, fz = tz - bodyPos.z;
            float fl = (float) Math.sqrt(fx * fx + fz * fz);
            // A target almost under the body centre has no usable direction, so the heading
            // direction stands in.
            if(fl < 0.05f){
                rotateY(nextHeading, 0, -1, scratch);
                fx = scratch.x;
                fz = scratch.z;
                fl = 1;
            }
            fx /= fl;
            fz /= fl;
            // Pull the target back toward the body until ground near body height is found
            for(int i = 1; i <= 4 && !hit; i++){
                float px = tx - fx * 0.15f * i;
                float pz = tz - fz * 0.15f * i;
                if(probeGround(surface, px, start, pz) && Math.abs(probeHit.y - bodyPos.y) < 0.35f){
                    hit = true;
                    tx = px;
                    tz = pz;
                }
            }
            // Falls back to the unshifted point whenever probeGround hits there, without the 0.3 m
            // drop test used above.
            if(!hit && probeGround(surface, tx, start, tz)) hit = true; // accept the original point after all
        }

        if(hit){
            float axisX = (float) Math.sin(leg.targetYaw);
            float axisZ = -(float) Math.cos(leg.targetYaw);
            float ground = probeHit.y;
            // Saved now because the hasSupport calls below overwrite probeHit and probeNormal.
            resultPos.set(probeHit);
            resultNormal.set(probeNormal);
            // Shift the foot away from a raised edge ahead of or behind it
            float offX = Float.NaN;
            float offZ = 0;
            // hasSupport is true only for geometry more than 5 cm above the ground. An edge ahead
            // moves the foot back by forwardProbe + 0.04 (0.21 m with the defaults); an edge
            // behind moves it forward by backProbe + 0.04.
            if(hasSupport(surface, tx + axisX * forwardProbe, ground, tz + axisZ * forwardProbe)){
                offX = tx - axisX * (forwardProbe + 0.04f);
                offZ = tz - axisZ * (forwardProbe + 0.04f);
            }else if(hasSupport(surface, tx - axisX * backProbe, ground, tz - axisZ * backProbe)){
                offX = tx + axisX * (backProbe + 0.04f);
                offZ = tz + axisZ * (backProbe + 0.04f);
            }
            // NaN in offX means no edge was found. The shifted point is kept only if its ground
            // lies within 5 cm of the original.
            if(offX == offX && surface.probe(offX, ground + 0.5f, offZ, 0, -1, 0, 0.6f, probeHit, probeNormal)
                && Math.abs(probeHit.y - ground) < 0.05f){
                resultPos.set(probeHit);
                resultNormal.set(probeNormal);
            }
            leg.targetPos.set(resultPos);
            leg.targetNormal.set(resultNormal);
            leg.probeHit = true;
        }else{
            leg.targetPos.set(tx, bodyPos.y, tz);
            leg.targetNormal.set(0, 1, 0);
            leg.probeHit = false;
        }

        if(!leg.planted) computeSwingData(leg, surface);
    }

    /** Ground at (x,z) probed from start, accepted only within maxRise/maxDrop of the body. */
    private boolean probeGround(SurfaceProbe surface, float x, float start, float z){
        // The depth reaches probeDepth below the body whatever the start height.
        return probeSurface(surface, x, start, z, start - bodyPos.y + probeDepth)
            && probeHit.y <= bodyPos.y + maxRise && probeHit.y >= bodyPos.y - maxDrop;
    }

    /**
     * Downward probe; a hit right at the start point is retried from bodyPos.y + 0.45
     * when that lies below the start.
     */
    private boolean probeSurface(SurfaceProbe surface, float x, float start, float z, float depth){
        if(!surface.probe(x, start, z, 0, -1, 0, depth, probeHit, probeNormal)) return false;
        // A hit right at the start means the probe began inside geometry. It is retried from
        // bodyPos.y + 0.45, with the depth shortened so the search still ends at the same bottom.
        if(probeHit.y < start - 1e-4f) return true;
        float under = bodyPos.y + 0.45f;
        return under < start
            && surface.probe(x, under, z, 0, -1, 0, depth - (start - under), probeHit, probeNormal)
            && probeHit.y < under - 1e-4f;
    }

    private boolean hasSupport(SurfaceProbe surface, float x, float y, float z){
        return surface.probe(x, y + 0.6f, z, 0, -1, 0, 0.6f, probeHit, probeNormal)
            && probeHit.y > y + 0.05f;
    }

    private void computeSwingData(Leg leg, SurfaceProbe surface){
        Vector3f a = leg.startPos;
        Vector3f b = leg.targetPos;
        // The search starts maxRise + 0.3 above the higher end and reaches 0.5 below the lower
        // end.
        float searchBase = Math.max(a.y, b.y) + maxRise + 0.3f;
        float maxHeight = -Float.MAX_VALUE;
        float height = b.y - a.y;
        boolean flat = true;
        float[] terrainHeights = leg.probeHeights;
        for(int i = 0; i < 4; i++){
            // Samples at progress 0.12, 0.37, 0.62 and 0.87.
            float t = 0.12f + i * 0.25f;
            if(!surface.probe(a.x + (b.x - a.x) * t, searchBase, a.z + (b.z - a.z) * t, 0, -1, 0, searchBase - Math.min(a.y, b.y) + 0.5f, probeHit, probeNormal)){
                // A miss is stored as -MAX_VALUE so it never wins a max or passes a height test.
                terrainHeights[i] = -Float.MAX_VALUE;
                continue;
            }
            terrainHeights[i] = probeHit.y;
            maxHeight = Math.max(maxHeight, probeHit.y);
            float expected = a.y + height * t;
            // The swing counts as flat only if every sample is within 8 cm of the straight line
            // between the ends.
            if(Math.abs(probeHit.y - expected) > 0.08f) flat = false;
        }
        leg.maxHeight = maxHeight;
        leg.flatSwing = flat;
        float midY = a.y + height * 0.5f;
        // Default: a climb ends late and a descent starts early.
        leg.peakPhase = height > 0 ? 1 : 0;
        // Progress where the terrain crosses the midway height
        for(int i = 0; i < 4; i++){
            float t = 0.12f + i * 0.25f;
            // When rising, the climb starts one sample before the first sample above the midpoint
            // (a hit at t = 0.37 gives 0.12). When dropping, the last sample above the midpoint
            // wins.
            if(height > 0 && terrainHeights[i] > midY){
                leg.peakPhase = Math.max(0, t - 0.25f);
                break;
            }
            if(height < 0 && terrainHeights[i] > midY){
                leg.peakPhase = t;
            }
        }
        // Terrain above the planned arc needs a climbing swing
        boolean aboveStatic = false;
        for(int i = 0; i < 4; i++){
            float t = 0.12f + i * 0.25f;
            float arc = a.y + height * t;
            float blond = terrainHeights[i];
            // The sample progress is remapped the same way computeLiftHeight eases (0.12 becomes
            // 0.06). This call reads flatSwing and peakPhase, so those must be set first.
            if(blond > arc + 0.02f && blond + 0.05f > computeLiftHeight(leg, a.y, height, 0.06f + 0.88f * Math.max(0, t - 0.12f))) aboveStatic = true;
        }
        // A climbing swing is also used on uneven ground that rises more than 0.25 with the climb
        // before 35% of the swing.
        leg.staticLift = aboveStatic || !flat && height > 0.25f && leg.peakPhase < 0.35f;
    }

    /** Swing foot height at the given progress, shaped by the probed terrain. */
    private float computeLiftHeight(Leg leg, float y, float height, float phase){
        // The exponent moves the sine peak to progress = shape, since shape raised to
        // log(0.5)/log(shape) is 0.5; shape 0.5 gives exponent 1 and a symmetric arc, and the
        // clamp keeps the log away from 0 and 1.
        float shapeProj = (float) Math.sin(Math.PI * Math.pow(phase, (float) (Math.log(0.5) / Math.log(Math.clamp(shape, 0.2f, 0.8f)))));
        float p = Math.clamp((phase - 0.06f) / 0.88f, 0, 1);
        float arcEase = p * p * (3 - 2 * p) + 0.35f * p * p * (1 - p);
        float traverse;
        if(leg.flatSwing || Math.abs(height) <= 0.05f){
            traverse = arcEase;
        }else if(height > 0){
            // Rise around the obstacle peak
            traverse = smoothstep(Math.max(0, leg.peakPhase - 0.35f), Math.max(0.35f, leg.peakPhase), arcEase);
        }else{
            traverse = smoothstep(leg.peakPhase, Math.min(1, leg.peakPhase + 0.3f), arcEase);
        }
        return y + height * traverse + swayAmount * shapeProj + (height > 0.05f && !leg.flatSwing ? 0.07f * shapeProj : 0);
    }

    private void interpolateLeg(Leg leg, float dt){
        float t = leg.swingProgress;
        Vector3f a = leg.startPos;
        Vector3f b = leg.targetPos;
        float height = b.y - a.y;
        float shapeProj = (float) Math.sin(Math.PI * Math.pow(t, (float) (Math.log(0.5) / Math.log(Math.clamp(shape, 0.2f, 0.8f)))));
        float headRoom = leg.maxHeight + heightMargin - Math.max(a.y, b.y);

        float progress, x1, y;
        if(leg.staticLift){
            // The horizontal move waits until 30% of the swing and ends at 82%, so the foot rises
            // before it crosses.
            float cycle = smoothstep(0.3f, 0.82f, t);
            progress = cycle;
            x1 = cycle;
            float[] terrainHeights = leg.probeHeights;
            float stepUp = Math.max(Math.max(a.y, terrainHeights[0]), terrainHeights[1]) + heightMargin;
            float end = stepUp + (Math.max(Math.max(b.y, terrainHeights[2]), terrainHeights[3]) + heightMargin - stepUp) * smoothstep(0.35f, 0.6f, cycle);
            // Rises to the step-over height in the first third, descends to the target after 75%,
            // and never drops below the plain arc.
            y = Math.max(t < 0.75f ? a.y + (end - a.y) * smoothstep(0f, 0.33f, t) : end + (b.y - end) * smoothstep(0.75f, 1f, t), a.y + height * smoothstep(0.2f, 1f, t) + swayAmount * shapeProj);
        }else{
            float tEase = Math.clamp((t - 0.06f) / 0.88f, 0, 1);
            tEase = tEase * tEase * (3 - 2 * tEase) + 0.35f * tEase * tEase * (1 - tEase);
            progress = tEase;
            float timing;
            if(height > 0.05f){
                float local = smoothstep(0f, 0.55f, t);
                timing = local;
            }
            else if(height < -0.05f){
                float local = smoothstep(0.4f, 1f, t);
                timing = local;
            }
            else{
                float local = smoothstep(0f, 1f, t);
                timing = local;
            }
            y = computeLiftHeight(leg, a.y, height, t);
            float arcEase = t * t * (3 - 2 * t);
            x1 = arcEase;
            if(turnBlend > 0 && speed > 1){
                // Ease out faster while moving along the heading
                rotateY(heading, 0, -1, scratch);
                // The cosine between velocity and heading; rotateY(heading, 0, -1) gives the
                // heading direction.
                float twist = (bodyVelocity.x * scratch.x + bodyVelocity.z * scratch.z) / speed;
                float straight = t * (2 - t);
                x1 += (straight - x1) * turnBlend * smoothstep(0.3f, 0.8f, twist);
            }
        }

        // Sideways bulge of the swing arc, in body space
        float arc = (float) Math.sin(Math.PI * t);
        rotateY(heading, leg.liftVector.x * arc, leg.liftVector.z * arc, scratch);

        float x, z;
        // Timed steps move straight; gait-driven swings may bend toward the body-relative path.
        if(leg.swinging){
            x = a.x + (b.x - a.x) * progress;
            z = a.z + (b.z - a.z) * progress;
        }else{
            x = a.x + (b.x - a.x) * progress;
            z = a.z + (b.z - a.z) * progress;
            // The blend toward the body-relative path rises over progress 0 to 0.3 and fades
            // between 0.62 and 0.94.
            float influence = swingBulge * smoothstep(0f, 0.3f, t) * (1 - smoothstep(0.62f, 0.94f, t));
            if(influence > 0){
                float tau = leg.stepTimer;
                float dxi = a.x - leg.startBody.x;
                float dzi = a.z - leg.startBody.z;
                float dxf = b.x - (bodyPos.x + bodyVelocity.x * tau);
                float dzf = b.z - (bodyPos.z + bodyVelocity.z * tau);
                // Blends the foot's offset from the body at lift-off toward its offset from the
                // predicted landing body position, carried with the current body.
                float hx = bodyPos.x + dxi + (dxf - dxi) * x1;
                float hz = bodyPos.z + dzi + (dzf - dzi) * x1;
                x += (hx - x) * influence;
                z += (hz - z) * influence;
            }
        }
        resultPos.set(x + scratch.x, y + leg.liftVector.y * arc, z + scratch.z);

        // Ends exactly on the target.
        if(t >= 1) resultPos.set(b);
        // Cap how far the foot may move this frame
        float feetSpeed = 1.6f * speed / (1 - Math.clamp(dutyFactor, 0, 0.9f)) + 6;
        float allow = (feetSpeed + leg.swingRate * (6 * Math.abs(height) + 5 * Math.max(0, headRoom))) * dt;
        float gap = leg.footPos.distance(resultPos);
        // The gap <= 0 test avoids dividing by zero in the lerp.
        if(gap <= allow || gap <= 0) leg.footPos.set(resultPos);
        else leg.footPos.lerp(resultPos, allow / gap);
        if(!leg.staticLift && t < 1){
            Vector3f foot = leg.footPos;
            float distanceTargetA = (float) Math.hypot(foot.x - a.x, foot.z - a.z);
            float distanceTargetB = (float) Math.hypot(foot.x - b.x, foot.z - b.z);
            // Keep the swinging foot above the nearer end's height
            float turnAround = .45f;
            // Clearance is 0.45 × the horizontal distance to the nearer end, capped at
            // max(swayAmount, 0.06); 0.1 m from an end gives 4.5 cm.
            float clearance = Math.min(Math.min(turnAround * distanceTargetA, turnAround * distanceTargetB), Math.max(swayAmount, 0.06f));
            float floor = (distanceTargetB < distanceTargetA ? b.y : a.y) + clearance;
            if(foot.y < floor) foot.y = floor;
        }
        leg.liftAmount = shapeProj;
        // Turns along the shorter way round.
        leg.yaw = leg.startYaw + wrapAngle(leg.targetYaw - leg.startYaw) * progress;
        float blend = smoothstep(0.7f, 1f, t);
        // The normal stays up until 70% of the swing, then blends to the target normal.
        leg.footNormal.set(0, 1, 0).lerp(leg.targetNormal, blend).normalize();
    }

    public float getAverageHeight(){
        float sum = 0;
        int planted = 0;
        for(Leg leg : legs){
            if(leg.planted){
                sum += leg.footPos.y;
                planted++;
            }
        }
        if(planted == 0){
            for(Leg leg : legs){
                sum += leg.footPos.y;
                planted++;
            }
        }
        return sum / planted;
    }

    /**
     * Lowers the average foot height to what each leg can reach from its hip, with the reach
     * scaled by the given factor. Swinging feet use their landing target and fade in late in the swing.
     */
    public float getSupportHeight(float factor){
        float average = getAverageHeight();
        float outcome = average;
        for(Leg leg : legs){
            // A halted swinging leg contributes nothing.
            float blend = leg.planted ? 1 : halted ? 0 : smoothstep(0.6f, 1f, leg.swingProgress);
            if(blend <= 0) continue;
            // Swinging feet use their landing target
            Vector3f planted = leg.planted ? leg.footPos : leg.targetPos;
            rotateY(heading, leg.hipOffset.x, leg.hipOffset.z, scratch);
            float x = bodyPos.x + scratch.x - planted.x;
            float z = bodyPos.z + scratch.z - planted.z;
            float radius = leg.reach * factor;
            float h = x * x + z * z;
            if(h >= radius * radius) continue;
            // The hip height at which the foot sits exactly at radius, minus hipOffset.y to give
            // body height; radius 1 and horizontal 0.6 give 0.8 above the foot.
            float yUp = planted.y + (float) Math.sqrt(radius * radius - h) - leg.hipOffset.y;
            if(yUp < average){
                // Can only lower the average, weighted by blend.
                outcome = Math.min(outcome, average + (yUp - average) * blend);
            }
        }
        return outcome;
    }

    /** Ground normal: averaged foot normals for fewer than three legs, else a plane fitted through the feet. */
    public Vector3f computeGroundNormal(Vector3f out){
        if(legs.length < 3){
            out.zero();
            for(Leg leg : legs){
                out.add(leg.footNormal);
            }
            return out.normalize();
        }
        float centroidX = 0, centroidY = 0, centroidZ = 0;
        for(Leg leg : legs){
            centroidX += leg.footPos.x;
            centroidY += leg.footPos.y;
            centroidZ += leg.footPos.z;
        }
        centroidX /= legs.length;
        centroidY /= legs.length;
        centroidZ /= legs.length;
        float xx = 0, xz = 0, zz = 0, xy = 0, zy = 0;
        for(Leg leg : legs){
            float dx = leg.footPos.x - centroidX;
            float dy = leg.footPos.y - centroidY;
            float dz = leg.footPos.z - centroidZ;
            xx += dx * dx;
            xz += dx * dz;
            zz += dz * dz;
            xy += dx * dy;
            zy += dz * dy;
        }
        float d = xx * zz - xz * xz;
        // Feet in a line give no plane; straight up is returned.
        if(Math.abs(d) < 1e-8f) return out.set(0, 1, 0);
        // Normal of the fitted plane y = a*x + b*z: (-a, 1, -b)
        float a = (xy * zz - zy * xz) / d;
        float b = (zy * xx - xy * xz) / d;
        return out.set(-a, 1, -b).normalize();
    }

    private void resetPhase(){
        float vx = bodyVelocity.x / Math.max(speed, 1e-4f);
        float vz = bodyVelocity.z / Math.max(speed, 1e-4f);
        int forward = 0;
        float best = -1e9f;
        for(int i = 0; i < legs.length; i++){
            Leg leg = legs[i];
            if(!leg.planted) continue;
            // The leg whose foot trails its anchor most along the motion leads
            getAnchor(leg, scratch);
            // Positive when the anchor lies ahead of the foot along the motion, meaning the foot
            // trails.
            float score = (scratch.x - leg.footPos.x) * vx + (scratch.z - leg.footPos.z) * vz;
            if(score > best){
                best = score;
                forward = i;
            }
        }
        float duty = Math.clamp(dutyFactor * legs[forward].strideScale, 0.05f, 0.95f);
        // Puts the leading leg 35% into its swing window, below the 60% cutoff in update, so it
        // can lift at once. With duty 0.6 and offset 0 the phase is 0.6 + 0.4 × 0.35 = 0.74. With
        // no planted leg, leg 0 leads.
        phase = fract(duty + (1 - duty) * 0.35f - legs[forward].phaseOffset);
    }

    public Vector3f getAnchor(Leg leg, Vector3f out){
        rotateY(heading, leg.footOffset.x, leg.footOffset.z, out);
        return out.add(bodyPos.x, bodyPos.y, bodyPos.z);
    }

    static void rotateY(float angle, float x, float z, Vector3f out){
        float c = (float) Math.cos(angle);
        float s = (float) Math.sin(angle);
        out.set(c * x - s * z, 0, s * x + c * z);
    }

    /**
     * Maps into [0, 1) for negatives too; -0.25 gives 0.75.
     */
    static float fract(float x){return x - (float) Math.floor(x);}

    static float wrapAngle(float a){
        // Result lies in [-π, π].
        return (float) Math.IEEEremainder(a, Math.PI * 2);
    }

    static float smoothstep(float edge0, float edge1, float x){
        float t = Math.clamp((x - edge0) / (edge1 - edge0), 0, 1);
        return t * t * (3 - 2 * t);
    }

    public static final class Leg {
        /** Body-space hip position. */
        public final Vector3f hipOffset = new Vector3f();
        /** Body-space resting foot position. */
        public final Vector3f footOffset = new Vector3f();
        /** Body-space direction (y up) the swing arc bulges toward. */
        public final Vector3f liftVector = new Vector3f();
        /** Leg reach from the hip. */
        public float reach = 1;
        /** Yaw offset of the foot from the body heading. */
        public float footYawOffset;
        /** Phase offset as a fraction of a cycle. */
        public float phaseOffset;
        /** Per-leg multiplier on the duty factor and the swing lead. */
        public float strideScale = 1;

        public final Vector3f footPos = new Vector3f();
        public final Vector3f footNormal = new Vector3f(0, 1, 0);
        public final Vector3f targetPos = new Vector3f();
        public final Vector3f targetNormal = new Vector3f(0, 1, 0);
        public boolean planted = true;
        public boolean swinging;
        public boolean supported = true;
        public float swingProgress = 1;
        public float stanceRatio;
        public float liftAmount;
        public float yaw;
        public float timeSinceStep;
        public float swingSpeed = 4; // swing progress per second
        // Yaw added by the hip twist since landing
        public float yawOffset;
        // Highest terrain probed along the swing
        public float maxHeight = -Float.MAX_VALUE;
        // Terrain along the swing follows a straight line
        boolean flatSwing;
        // Swing progress around which the foot climbs or descends
        float peakPhase = 0.5f;
        // Terrain blocks the arc: the foot climbs over it
        boolean staticLift;
        // Terrain heights probed along the swing
        final float[] probeHeights = new float[4];

        float stepTimer;
        // Swing tempo that speeds the foot up over terrain
        float swingRate = 4;

        final Vector3f startPos = new Vector3f();
        final Vector3f startBody = new Vector3f();
        float startYaw;
        float targetYaw;
        float startSpeed;
        final Vector3f startVelocity = new Vector3f();
        float prevHeading;
        float repositionTimer;
        final Vector3f probedTarget = new Vector3f(Float.NaN, 0, 0);
        // Hip twist in progress
        boolean twisting;
        // Body position at landing
        final Vector3f lastBody = new Vector3f();
        // Landed on a target where no ground was found
        boolean wasBlocked;
        // Last target probe found no ground
        boolean blocked;
        // Last target probe found ground
        boolean probeHit = true;
    }
}
