/*
 * Simulates and draws one rider's bike. Positions are 8-bit fixed point (value ×256 = pixels), and
 * the front wheel is placed from the rear wheel through a shared table of pedal-phase offsets.
 * Each frame update() runs a speed and jump routine, but only in state 0, and then calls
 * updateState(), which advances a state machine: riding, loop path, ragdoll, crash tumble,
 * upside-down landing and finished. Falls, crashes and drops to row 300 end in relocateToTrack(),
 * which searches the grid around the last saved ground position and resumes riding there. Bonuses
 * from rotations, air distance and path laps collect in pendingBonus and are paid on landing.
 * paint() draws the wheels, a polygon body and the rider from the same phase tables, so
 * loadAssets() must run before any bike is updated or drawn.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The phase tables, bodyImages, drawEnabled and lapsTotal are static, so setting them through one
 * instance changes them for every Bike.
 */
public class Bike {

    /**
     * paint() checks this first; while it is false no bike draws anything.
     */
    public static boolean drawEnabled;
    /**
     * 112 bytes hold 56 (x, y) pairs. phase always indexes the x byte with y at phase + 1, so
     * phase stays even and moves in steps of 2.
     */
    private static byte[] pedalTable;     // front wheel offsets from the rear wheel, (x, y) pairs per pedal phase
    /**
     * Each row is indexed by phase like pedalTable. paint() takes one vertex per row, adding the x
     * byte to the doubled screen x and the y byte to screen y.
     */
    private static byte[][] polygonTable; // bike body polygon vertices per pedal phase
    /**
     * Indexed by phase >> 1 because it has one entry per (x, y) pair. Its values index
     * riderImages.
     */
    private static byte[] frameTable;     // rider image index per pedal phase
    /**
     * The x byte is added to the rear wheel and the y byte subtracted, so y counts upward.
     * startDetach() uses the same offsets, so a thrown rider starts where it was last drawn.
     */
    private static byte[] offsetTable;    // rider position offsets per pedal phase

    /**
     * In most states the rear wheel leads and the front wheel is derived from it with syncWheel().
     * In the crash tumble the front wheel leads and the rear follows it.
     */
    public Wheel frontWheel;
    public Wheel rearWheel;

    // Terrain type detected at the last track lookup
    private int terrainType;

    // Surface row (pixels) of the segment found by the last track lookup
    private int groundY;

    /**
     * Fixed-point distance added to rearWheel.x each riding frame. accelerate() never takes it
     * past maxSpeed, and the road boosts stop short of 1024 (4 pixels).
     */
    public int speed;
    /**
     * Cap used by accelerate(). Road actions 3 to 5 lower it, and accelerate() puts it back to
     * 1024 after using it, so a lowered cap holds for one accelerate() call only.
     */
    private int maxSpeed;
    /**
     * Added by each accelerate() call. relocateToTrack() may raise it to 64, and accelerate()
     * restores 32 after one use.
     */
    private int accel;
    /**
     * 0 riding, 1 on a loop path, 2 ragdoll, 3 crash tumble, 4 upside-down landing, 5 finished;
     * the switch in updateState() dispatches on it.
     */
    private int state;

    // Y position at the beginning of the current frame (used for vertical velocity)
    private int prevY;

    // Frames left before the bike is put back on the track after a fall
    private short timer;

    // Animation frame index for the rider sprite
    private int frameIndex;
    // True while the rider sits on the bike; false once detached
    private boolean rigid;
    // Detached rider position (world coords, fixed-point ×256)
    private int detachX, detachY;
    // Detached rider velocity (fixed-point ×256)
    private int detachVx, detachVy;

    /**
     * Capped at 1536 by stepVertical(). crash() derives the wheel bounces from it and
     * startDetach() the rider's fall.
     */
    public int verticalSpeed;    // fall velocity (fixed-point ×256, +100/frame)
    /**
     * Set at the end of every stepVertical() call from the Y change since prevY. On the first
     * airborne frame it becomes verticalSpeed, so leaving a rising slope sends the bike upward.
     */
    private int launchSpeed;     // half of the vertical movement in the last frame
    /**
     * More than 16 at landing triggers a bounce. The jump look-ahead in update() reaches further
     * once this passes 5 and again past 10.
     */
    private int airTime;         // frames spent in the air since last landing
    /**
     * Moved up every 80 pixels of flight, when an air-distance bonus is paid.
     */
    private int airStartX;       // world X at the start of the current air segment
    /**
     * Consumed by the next stepVertical() call, which turns the fall into an upward bounce, and
     * shown as rear body image 4.
     */
    private boolean bouncing;    // true for one frame after a big hard-landing

    /**
     * paint() places an unmuted bike at a fixed screen spot, so only muted bikes can fail the
     * off-screen test there. Muted bikes also skip the bonus pop-up and use a second body colour.
     */
    public boolean muted;        // set by setFollowMode; silences own sounds and draws at world position

    /**
     * While false, update() gives the bike one frame of a cheap catch-up move instead of full
     * physics, and sets it back to true.
     */
    private boolean active;      // cleared when the bike is drawn off-screen
    /**
     * Fixed-point rest height for the finished state, computed in startRun() from a type-11 tile.
     */
    public int startY;           // starting height

    // Blocks pedal spin while the bike is tumbling
    private boolean crashing;
    // Phase step per frame while tumbling after a crash
    private int crashStep;

    /**
     * Distance along the whole run in fixed point. For example, lapLength 256000 on lap 2 with
     * rear x 12800 gives 524800.
     */
    public int worldX() {
        return rearWheel.x + lapLength * lap;
    }

    /**
     * Whole-pixel horizontal gap from rear to front wheel, used by paint() when the front wheel is
     * not seeking.
     */
    private int wheelGapX() {
        return (frontWheel.x - rearWheel.x) >> 8;
    }

    /**
     * Whole-pixel vertical gap from rear to front wheel; paint() doubles it like other vertical
     * offsets.
     */
    private int wheelGapY() {
        return (frontWheel.y - rearWheel.y) >> 8;
    }


    /**
     * State 0 is ordinary riding with full wheel physics. The steering and jump routine in
     * update() runs only in this state.
     */
    private static final int STATE_GHOST = 0;
    /**
     * Entered through launchRagdoll() when the rider falls off a loop path.
     */
    private static final int STATE_RAGDOLL = 2;
    /**
     * Entered through crash(), after a fast hit on a brake tile or when settleWheels() cannot lift
     * the front wheel clear of the ground.
     */
    private static final int STATE_CRASH = 3;

    /**
     * Set by finishRound(). accelerate() and brake() return at once in this state.
     */
    private static final int STATE_REPLAY = 5;


    // Direction of travel along the path table
    private boolean forward;

    // True while the path is run back and forth (state 1)
    private boolean followingPath;

    // Base X and Y added to the path table entries
    private int pathStart;
    /**
     * Pixel row that path Y bytes are added to. The ragdoll state also uses it as the floor the
     * thrown rider bounces on.
     */
    private int pathRow;

    /**
     * (x, y) byte pairs relative to pathStart and pathRow; null outside path following.
     */
    private byte[] trackPath;
    // Phase values along the path (null when not used)
    private byte[] trackPathAlt;
    // Current index into the path table
    private int pathPos;

    // Index into the pedal tables ((x, y) pairs)
    private int phase;

    /**
     * Set by update() or by outside callers. Consumed as a pedal kick in updateState() and cleared
     * in settleWheels(); a jump also gets cleared on the loop path.
     */
    public boolean jumpQueued;
    /**
     * Reverse-rotation request. It is dropped on any landing frame, so a flip only turns the bike
     * in the air.
     */
    public boolean flipQueued;

    // True after applying the speed penalty in the second half of the path
    public boolean slowedSecond;
    // True after applying the speed penalty in the first half of the path
    public boolean slowedFirst;

    // True after applying the reverse-path speed boost in the second half of the path
    public boolean boostedSecond;
    // True after applying the reverse-path speed boost in the first half of the path
    public boolean boostedFirst;


    // ── Render data ───────────────────────────────────────────────────────────

    public Image[] riderImages;
    /**
     * Indexed by each wheel's image field; this code sets 0, 3, 4 and 5.
     */
    private static Image[] bodyImages;
    /**
     * Bonus pop-up images. paint() uses indices 0 and 1 for bonuses under 1000 and 3 and 4
     * otherwise.
     */
    private Image[] starTextImages;
    /**
     * Index of the last pop-up image drawn, or -1 when no pop-up has been drawn since setImages().
     */
    private int starIndex;

    /**
     * riderImages needs entries for every value in frameTable and for frames 0 to 11, which a
     * thrown rider cycles through.
     */
    public void setImages(Image[] riderImageSet, Image[] bodyImageSet, Image[] starTextSet) {
        riderImages = riderImageSet;
        // -1 means no rider frame has been picked yet; paint() sets it before drawing.
        frameIndex = -1;
        bodyImages = bodyImageSet;
        starTextImages = starTextSet;
        starIndex = -1;
    }

    // ── Track distance / lap ──────────────────────────────────────────────────

    public int lapLength;
    /**
     * Running total of paid bonuses. resetState() keeps it; only startRun() clears it.
     */
    public int bonus;
    /**
     * Static, so the lap count from the latest startRun() applies to every bike.
     */
    private static int lapsTotal;

    /**
     * Speed the steering routine in update() aims for; set by setFollowMode().
     */
    public int paceTarget;

    // ── Constructor ───────────────────────────────────────────────────────────

    public Bike(String name) {
        this.title = name;
        // Wheels keep a reference to this bike; their positions stay unset until startRun().
        frontWheel = new Wheel(this);
        rearWheel = new Wheel(this);
        // Same value that accelerate() restores after each call.
        accel = 32;
    }

    // Call once before creating any Bike instances (static tables are shared across all instances)
    public static void loadAssets() {
        // The loads come in a fixed order: pedal table, 17 polygon rows, frame table, offset
        // table. The sizes must match phase indexing: 112 bytes for the pair tables, 56 for
        // frameTable.
        pedalTable = GameThread.readResourceBytes(112);
        // The rows allocated here are replaced by the arrays returned in the loop.
        polygonTable = new byte[17][112];
        for (int i = 0; i <= 16; i++) {
            polygonTable[i] = GameThread.readResourceBytes(112);
        }
        frameTable = GameThread.readResourceBytes(56);
        offsetTable = GameThread.readResourceBytes(112);
    }

    // ── Initialise for a new run ──────────────────────────────────────────────

    public void startRun(int x, int y, int row, int lapWidth, int finishHeight, int laps) {
        // The front wheel starts 10 pixels ahead of the rear, and both wheels take the same row.
        // Pixel inputs are shifted into fixed point.
        frontWheel.reset((x + 10) << 8, y << 8, row);
        rearWheel.reset(x << 8, y << 8, row);
        lapLength = lapWidth;
        // Rest height for the finished state: the Wheel.trackHeight row for tile type 11 with
        // finishHeight as parameter at sub-pixel 0.
        startY = Wheel.trackHeight(11, finishHeight, 0) << 8;
        bonus = 0;
        // Static: overwrites the lap count for all bikes.
        lapsTotal = laps;

        lap = 0;
        // Marked active so the first update() runs the full physics.
        active = true;

        resetState();
    }

    /**
     * Returns to riding state 0 with speed, phase, kicks and bonus counters cleared. lap, bonus,
     * lapLength and the respawn fields savedX, savedY and savedTrack are kept, and
     * relocateToTrack() relies on that because it calls this method first.
     */
    public void resetState() {
        state = 0;
        verticalSpeed = 0;
        speed = 0;
        maxSpeed = 1024;
        phase = 0;
        flipQueued = false;
        jumpQueued = false;
        crashing = false;
        rigid = true;
        crashStep = 0;
        airTime = 0;
        // Starting at 1 makes the first airborne back-rotation in settleWheels() wait one call.
        stepCounter = 1;
        airStartX = 0;
        pendingBonus = 0;
        savedBonus = 0;
        transientBonus = 0;
        stuntCounter = 0;
        // A null path ends any path following.
        trackPath = null;
        forward = true;
        bouncing = false;
        // Zero cooldown: update() queues no jumps from it until an airborne frame restarts it.
        jumpCooldown = 0;
        frontWheel.clear();
        rearWheel.clear();
    }

    /**
     * Muted bikes make no sounds of their own and are drawn at their world position; cooldown
     * becomes the jump cooldown in frames.
     */
    public void setFollowMode(int pace, int cooldown) {
        muted = true;
        this.paceTarget = pace;
        // jumpCooldownMax stays 0 unless set here. With 0 the cooldown drops straight to -1 and
        // never queues a jump.
        this.jumpCooldownMax = cooldown;
    }

    /**
     * Called on every entry to a loop path, so each half's penalty and boost apply once per path
     * run.
     */
    public void clearFlags() {
        boostedFirst = false;
        boostedSecond = false;
        slowedSecond = false;
        slowedFirst = false;
    }


    // ── Per-frame update ──────────────────────────────────────────────────────

    public void update(byte[][] trackGrid, Obstacle[] obstacles, int pace) {
        // Only the riding state gets steering; other states go straight to updateState().
        if (state == STATE_GHOST) {
            // Culled bike: one frame of catch-up with no wheel physics, only pace control, lap
            // wrap and snapping the rear wheel to the nearest grid surface.
            if (!active) {
                active = true;

                // Set so that accelerate() and brake() are not blocked.
                onGround = true;
                if (rearWheel.x < lapLength) {
                    int px = worldX();
                    // Behind the pace position it speeds up to paceTarget. It brakes only when
                    // more than 256 pixels ahead and faster than half of paceTarget, e.g.
                    // paceTarget 800, 300 pixels ahead at speed 500.
                    if (px < pace) {
                        if (speed < paceTarget) accelerate();
                    } else if (((px - pace) >> 8) > 256 && speed > (paceTarget >> 1)) {
                        // Far ahead of the pace position — slow down
                        brake();
                    }
                    rearWheel.x += speed;
                    // Wraps into the next lap, or finishes on the last one. This wrap subtracts
                    // only lapLength, without Wheel.wrapOffset.
                    if (rearWheel.x >= lapLength) {
                        if (lap < lapsTotal - 1) {
                            lap++;
                            rearWheel.x -= lapLength;
                        } else {
                            finishRound();
                        }
                    }
                    // Obstacle links are dropped because this step never tests obstacles.
                    frontWheel.obstacle = null;
                    rearWheel.obstacle = frontWheel.obstacle;
                    rearWheel.segment = findTrackSegment(rearWheel.x, rearWheel.y, trackGrid);
                    // A surface was found: the rear wheel sits on it and it becomes the respawn
                    // point.
                    if (rearWheel.segment != -1) {
                        rearWheel.y = groundY << 8;
                        savedX = rearWheel.x;
                        savedY = rearWheel.y;
                        savedTrack = rearWheel.segment;
                    }

                    // Fixed pose while catching up.
                    phase = 0x0A;
                    syncWheel(frontWheel, rearWheel);
                } else {
                    // Past the end of the last lap: stopped and parked at the finish rest height.
                    speed = 0;
                    phase = 0;
                    rearWheel.x = lapLength;
                    rearWheel.y = startY;
                    syncWheel(frontWheel, rearWheel);
                }
                // Skips updateState() for this frame.
                return;
            }

            // Look ahead from the front wheel to decide whether to speed up or brake
            if (frontWheel.obstacle == null) {
                // Looks ahead eight frames of travel, but never less than 4 pixels (1024 fixed).
                int lookAhead = speed << 3;
                if (lookAhead < 1024) lookAhead = 1024;
                int lookAheadX = frontWheel.x + lookAhead;
                // Same column scheme as findTrackSegment(): each grid row holds (type, param)
                // pairs, one pair per 8 pixels. Pixel 100 gives 100 >> 2 = 25, floored to 24, the
                // pair covering pixels 96 to 103.
                int tileCol = (lookAheadX >> 10) & 0xFFFE; // floor to even boundary
                // Check if look-ahead is in any crash tile
                boolean flat = true;
                // Rows are scanned from last to first, and rows too short for the column are
                // skipped.
                for (int li = trackGrid.length; li-- != 0; ) {
                    if (tileCol < trackGrid[li].length) {
                        if (trackGrid[li][tileCol] == 12) {
                            flat = false;
                            break;
                        }
                    }
                }
                if (flat) {
                    if (speed < paceTarget) {
                        accelerate();
                    }
                } else {
                    // On the ground in phases 30 to 88, it only keeps speed up to 512 instead of
                    // checking obstacles ahead.
                    if (onGround && phase < 90 && phase > 28) {
                        if (speed < 512) {
                            accelerate();
                        }
                    } else {
                        // Check if look-ahead is over an obstacle that can be landed on
                        boolean overSolid = false;
                        // Pixel X of the look-ahead point and pixel Y of the front wheel, for
                        // comparing with obstacle coordinates.
                        int ahpx = lookAheadX >> 8;
                        int ghostY = frontWheel.y >> 8;
                        for (int oi = obstacles.length; oi-- != 0; ) {
                            if (!obstacles[oi].active) continue;
                            int ox = obstacles[oi].screenX();
                            int oox = ox + obstacles[oi].span;
                            // An active, landable obstacle spanning the look-ahead X, with its
                            // centre within 8 pixels of the wheel height, counts as a landing
                            // spot.
                            if (ahpx >= ox && ahpx <= oox) {
                                if (Math.abs(obstacles[oi].centerY - ghostY) < 8 && obstacles[oi].canLand()) {
                                    overSolid = true;
                                }
                            }
                        }
                        if (overSolid) {
                            // No paceTarget limit here; only maxSpeed caps the gain.
                            accelerate();
                        } else {
                            brake();
                        }
                    }
                }
            } else {
                // Both wheels on obstacles: brake within 8 pixels of screenX() + span on one that
                // cannot be landed on, otherwise keep up to 512.
                if (rearWheel.obstacle != null) {
                    int objTopY = frontWheel.obstacle.screenX() + frontWheel.obstacle.span;
                    if (!frontWheel.obstacle.canLand() && frontWheel.x >= (objTopY - 8) << 8) {
                        brake();
                    } else {
                        if (speed < 512) accelerate();
                    }
                } else {
                    // Only the front wheel is on an obstacle: hold paceTarget.
                    if (speed < paceTarget) accelerate();
                    else brake();
                }
            }
            // Queue a jump when the ground ahead rises or a type-13 tile is ahead
            {
                // Jump look-ahead: two frames of travel, plus 4 pixels after more than 5 airborne
                // frames and another 8 after more than 10.
                int lx = frontWheel.x + (speed << 1);
                if (airTime > 10) lx += 2048;
                if (airTime > 5) lx += 1024;
                // Called for groundY and terrainType. When no segment is found, both keep their
                // values from an earlier lookup.
                findTrackSegment(lx, frontWheel.y, trackGrid);
                final int tType = groundY;
                // Jumps are queued only in phases 0 to 24 or 70 and up, when the tile ahead is
                // type 13 or the surface ahead is higher (smaller Y) than the front wheel. A
                // surface at row 300 is ignored.
                if (onGround || phase <= 90) {
                    if (tType != 300) {
                        if (terrainType == 13 && (phase <= 24 || phase >= 70)) {
                            jumpQueued = true;
                        } else if ((tType << 8) < frontWheel.y && (phase <= 24 || phase >= 70)) {
                            jumpQueued = true;
                        }
                    }
                } else {
                    // Airborne with phase past 90: the cooldown restarts.
                    jumpCooldown = jumpCooldownMax;
                }
                // Trace with jumpCooldownMax 3: the restart frame leaves 2 and queues, the next
                // frames leave 1 and 0 and queue, then -1 stops. Each queue also needs the phase
                // window.
                jumpCooldown--;
                if (jumpCooldown >= 0 && !jumpQueued && (phase <= 24 || phase >= 70)) {
                    jumpQueued = true;
                }
            }
        }

        // Every state, including riding after steering, advances here.
        updateState(trackGrid, obstacles);
    }


    /**
     * Advances one frame of the state machine. Branches that relocate the bike return at once and
     * skip the rest of the frame.
     */
    public void updateState(byte[][] trackGrid, Obstacle[] obstacles) {
        switch (state) {

            case STATE_GHOST: {
                // Start-of-frame height for the launchSpeed measure in stepVertical().
                prevY = rearWheel.y;
                rearWheel.x += speed;
                // Wraps the lap unless it is the last one (GameThread.state 16 always wraps). On
                // the last lap the rear wheel runs past lapLength, and the front-wheel check below
                // ends the round.
                if (rearWheel.x >= lapLength && (GameThread.state == 16 || lap < lapsTotal - 1)) {
                    lap++;
                    // Position and respawn X both shift by lapLength plus Wheel.wrapOffset.
                    rearWheel.x -= lapLength + Wheel.wrapOffset;
                    savedX = Wheel.wrapOffset;
                    savedY = rearWheel.y;
                    savedTrack = rearWheel.segment;
                    if (!muted) {
                        InputSoundCanvas.playSound(0x0A, 1);
                    }
                }
                rearWheel.step(trackGrid, obstacles);
                // Riding an obstacle within 3 pixels of its centre line: the wheel is carried by
                // carryX pixels and held on that line.
                if (rearWheel.obstacle != null) {
                    if (Math.abs(rearWheel.obstacle.centerY - (rearWheel.y >> 8)) < 3) {
                        rearWheel.x += rearWheel.obstacle.carryX << 8;
                        rearWheel.y = rearWheel.obstacle.centerY << 8;

                    }
                }
                // The ground row is the rear wheel's baseRow after step(); stepVertical() also
                // runs the fall and bounce physics.
                onGround = stepVertical(rearWheel.baseRow << 8);
                if (onGround) {
                    // The respawn point is recorded only on the track, never on an obstacle.
                    if (rearWheel.obstacle == null) {
                        savedX = rearWheel.x;
                        savedY = rearWheel.y;
                        savedTrack = rearWheel.segment;
                    }
                    // Landed upside down: the rider falls off
                    if (phase > 28 && phase < 70) {
                        // Phases 30 to 68 count as upside down. The rider is thrown at the current
                        // speed, the air bonus is lost, and state 4 runs 50 frames before
                        // relocation.
                        rigid = false;
                        startDetach(speed);
                        if (pendingBonus != 0) {
                            pendingBonus = 0;
                        }
                        state = 4;
                        rearWheel.image = 0;
                        rearWheel.pull = speed;
                        rearWheel.bounce = 0;
                        timer = 50;
                        if (!muted) {
                            InputSoundCanvas.playSound(1, 1);
                        }
                        // Returns before the front wheel is moved this frame.
                        return;
                    }
                    // Pay out the bonus collected in the air and start its display
                    if (pendingBonus > 0 && transientBonus == 0) {
                        // Shown as 15-frame pop-ups in paint(). While a pop-up is running, the
                        // bonus waits in pendingBonus for a later landing frame.
                        transientBonus = 15;
                        savedBonus = pendingBonus;
                        bonus += pendingBonus;
                        pendingBonus = 0;
                        if (GameThread.state == 0) {
                            InputSoundCanvas.playSound(2, 1);
                        }
                    }
                    if (flipQueued) {
                        // A queued flip is dropped on the ground.
                        flipQueued = false;
                    }
                }
                if (jumpQueued || flipQueued) {
                    // The kick is 2 phase steps on the ground and 4 in the air; a jump wins over a
                    // flip.
                    int kick = onGround ? 2 : 4;
                    if (jumpQueued) {
                        pedal(kick);
                    } else if (flipQueued) {
                        reversePedal(kick);
                    }
                }
                syncWheel(frontWheel, rearWheel);
                // The last lap ends when the front wheel crosses lapLength.
                if (frontWheel.x >= lapLength) {
                    if (GameThread.state != 16 && lap == lapsTotal - 1) {
                        finishRound();
                    }
                    frontWheel.x -= lapLength + Wheel.wrapOffset;
                }
                // settleWheels() then turns the bike until the front wheel rests on its row,
                // crashing if it cannot.
                frontWheel.step(trackGrid, obstacles);
                settleWheels(frontWheel.baseRow, true, trackGrid, obstacles);
                // Road actions under the rear wheel, all needing ground contact. 3, 4 and 5 brake
                // toward caps of 768, 512 and 256 at 8, 16 and 32 per frame. 6, 7 and 8 add 64, 32
                // and 16 to a moving bike only while below 1024 minus that amount, so they never
                // reach 1024.
                switch (rearWheel.action) {
                    case 0x03:
                        if (onGround && speed > 768) {
                            maxSpeed = 768;
                            speed -= 8;
                        }
                        break;
                    case 0x04:
                        if (onGround && speed > 512) {
                            maxSpeed = 512;
                            speed -= 16;
                        }
                        break;
                    case 0x05:
                        if (onGround && speed > 256) {
                            maxSpeed = 256;
                            speed -= 32;
                        }
                        break;
                    case 0x06:
                        if (onGround && speed > 0 && speed < 1024 - 64) {
                            speed += 64;
                        }
                        break;
                    case 0x07:
                        if (onGround && speed > 0 && speed < 1024 - 32) {
                            speed += 32;
                        }
                        break;
                    case 0x08:
                        if (onGround && speed > 0 && speed < 1024 - 16) {
                            speed += 16;
                        }
                        break;
                    // Above 768 with the front wheel at or below its row, the bike crashes, and
                    // the rest of this case still runs. Above 128 it also loses 16 when over 512,
                    // and applyBrake() runs. At 128 or less it shows image 3.
                    case 0x0D:
                        if (onGround) {
                            boolean brakeFlag = frontWheel.baseRow <= (frontWheel.y >> 8);
                            if (speed > 768 && brakeFlag) {
                                crash();
                            }

                            if (speed > 128) {
                                if (speed > 512 && brakeFlag) {
                                    speed -= 16;
                                }
                                rearWheel.applyBrake();
                            } else {
                                rearWheel.image = 3;
                            }
                        } else if (rearWheel.image != 0) {
                            rearWheel.image = 0;
                        }
                        break;
                    // Starts the loop path at the rear wheel's image offset and row. State 1 takes
                    // over next frame; the rest of this frame's riding code still runs.
                    case 0x18:
                        if (onGround) {
                            clearFlags();
                            trackPath = Game.loopPath;
                            trackPathAlt = Game.loopPhases;
                            pathPos = 0;
                            pathStart = rearWheel.imageOffset();
                            pathRow = rearWheel.baseRow;
                            followingPath = true;
                            state = 1;
                        }
                        break;
                    default:
                        break;
                }
                // A bounce shows image 4 for one frame, then 5 for one frame, then 0. Action 13
                // manages its own image.
                if (rearWheel.action != 0x0D) {
                    if (bouncing) {
                        rearWheel.image = 4;
                    } else if (rearWheel.image == 4) {
                        rearWheel.image = 5;
                    } else if (rearWheel.image != 0) {
                        rearWheel.image = 0;
                    }
                }
                switch (frontWheel.action) {
                    case 0x0D:
                        // Front-wheel braking stacks another 16 on top of the rear wheel's
                        // reduction.
                        if (frontWheel.baseRow <= (frontWheel.y >> 8)) {
                            if (speed > 128) {
                                frontWheel.applyBrake();
                                speed -= 16;
                            } else {
                                frontWheel.image = 3;
                            }
                        } else if (frontWheel.image != 0) {
                            frontWheel.image = 0;
                        }
                        break;
                    default:
                        if (frontWheel.image != 0) {
                            frontWheel.image = 0;
                        }
                        break;
                }
                // Row 300 and below is out of the world: the bike is relocated and the rest of the
                // frame skipped.
                if (rearWheel.y >= 300 << 8) {
                    if (!muted) InputSoundCanvas.playSound(5, 1);
                    relocateToTrack(trackGrid, obstacles);
                    return;
                }
                break;
            } // end case STATE_GHOST


            case STATE_GHOST + 1: {
                // Path step in table bytes: speed in units of 128, kept even for (x, y) pairs.
                // Speed 1000 gives 7, stored as 6; below 256 it is 0 and the bike stalls on the
                // path.
                int stepSize = (speed >> 7) & 0xFE;
                if (stepSize != 0) {
                    // While moving, queued kicks are consumed. pedal() ignores state 1, so the
                    // phase stays under the path's control.
                    if (jumpQueued) {
                        pedal(2);
                        jumpQueued = false;
                    } else if (flipQueued) {
                        flipQueued = false;
                    }
                }
                boolean moved = moveAlongPath(trackPath, trackPathAlt, pathStart, pathRow, stepSize);
                if (!moved) {
                    // The loop path ends after running forward and back to its start. Riding
                    // continues on the exit path from stepSize, one way only and without a phase
                    // table.
                    if (trackPath == Game.loopPath) {
                        // Forward path finished. Switch to the second path.
                        trackPath = Game.loopExitPath;
                        trackPathAlt = null;
                        pathPos = stepSize;
                        phase = 0;
                        followingPath = false;
                        moveAlongPath(trackPath, trackPathAlt, pathStart, pathRow, stepSize);
                    } else {
                        // Path finished. Return to normal state.
                        state = 0;
                        trackPath = null;
                    }
                }

                syncWheel(frontWheel, rearWheel);

                break;
            } // end case STATE_GHOST + 1


            case STATE_RAGDOLL: {
                // Runs 50 frames (from launchRagdoll()), then relocates.
                if (--timer <= 0) {
                    relocateToTrack(trackGrid, obstacles);
                    return;
                }
                rearWheel.step(trackGrid, obstacles);
                // While the rear wheel seeks, the bike spins forward 2 phase steps per frame and
                // its anchor follows the wheel. Seeking ends once atTarget() reports true.
                if (rearWheel.seeking) {
                    phase += 2;
                    if (phase >= pedalTable.length) {
                        phase = 0;
                    }
                    if (rearWheel.atTarget()) rearWheel.seeking = false;
                    rearWheel.anchorX = rearWheel.x;
                    rearWheel.anchorY = rearWheel.y;

                } else {
                    rearWheel.atTarget();
                }
                frontWheel.step(trackGrid, obstacles);
                if (frontWheel.seeking) {
                    // The front wheel hangs off the rear anchor through the pedal table until the
                    // rear stops seeking, then seeks on its own.
                    if (rearWheel.seeking) {
                        frontWheel.x = rearWheel.anchorX + (pedalTable[phase] << 8);
                        frontWheel.y = rearWheel.anchorY + (pedalTable[phase + 1] << 8);
                    } else {
                        if (frontWheel.atTarget()) frontWheel.seeking = false;
                    }
                } else {
                    frontWheel.atTarget();
                }
                // The thrown rider bounces on the path's base row.
                updateDetached(pathRow << 8);
                break;
            } // end case STATE_RAGDOLL


            case STATE_CRASH: {
                // Ends after 50 frames or when either wheel passes row 300.
                if (--timer <= 0 || rearWheel.y > 300 << 8 || frontWheel.y > 300 << 8) {
                    relocateToTrack(trackGrid, obstacles);
                    return;
                }
                // Step the front wheel with its X wrapped into the lap, then restore it
                int frontSaved = frontWheel.x;
                // step() needs an in-lap X, so an X past lapLength is shifted back for the step
                // only; the bike's own X stays continuous.
                if (frontWheel.x > lapLength) {
                    frontWheel.x -= lapLength + Wheel.wrapOffset;
                }
                frontWheel.step(trackGrid, obstacles);
                frontWheel.x = frontSaved;
                // While either wheel moves, the bike spins by crashStep, which is zero or
                // negative. Below zero the phase wraps to the last pair; at the table end it wraps
                // to 0.
                if (rearWheel.seeking || frontWheel.seeking) {
                    phase += crashStep;
                    if (phase >= pedalTable.length) {
                        phase = 0;
                    } else if (phase < 0) {
                        phase = pedalTable.length - 2;
                    }
                }

                // In the tumble the front wheel leads and anchors itself to its current position.
                if (frontWheel.seeking) {
                    if (frontWheel.atTarget()) frontWheel.seeking = false;
                    frontWheel.anchorX = frontWheel.x;
                    frontWheel.anchorY = frontWheel.y;


                } else {
                    frontWheel.atTarget();
                }
                // While both wheels still move, the rear wheel follows the front wheel through the pedal table
                if (rearWheel.seeking) {
                    if (frontWheel.seeking) {
                        rearWheel.x = frontWheel.anchorX - (pedalTable[phase] << 8);
                        rearWheel.y = frontWheel.anchorY - (pedalTable[phase + 1] << 8);
                    }

                    // The rear wheel is stepped with the same in-lap shift, and its seeking flag
                    // is cleared after every such step.
                    int rearSaved = rearWheel.x;
                    if (rearWheel.x > lapLength) {
                        rearWheel.x -= lapLength + Wheel.wrapOffset;
                    }
                    rearWheel.step(trackGrid, obstacles);
                    rearWheel.x = rearSaved;
                    rearWheel.atTarget();
                    rearWheel.seeking = false;
                    rearWheel.anchorX = rearWheel.x;
                    rearWheel.anchorY = rearWheel.y;
                } else {
                    int rearSaved = rearWheel.x;
                    if (rearWheel.x > lapLength) {
                        rearWheel.x -= lapLength + Wheel.wrapOffset;
                    }
                    rearWheel.step(trackGrid, obstacles);
                    rearWheel.x = rearSaved;
                    rearWheel.atTarget();
                }
                // The detached rider falls onto the ground under its own position
                findTrackSegment(detachX + 0x200, detachY, trackGrid);
                updateDetached(groundY << 8);
                break;
            } // end case STATE_CRASH


            case 4: {
                // Landed upside down: the bike stays on the ground while the rider falls
                {
                    // Counts down the 50 frames set on the upside-down landing.
                    if (--timer <= 0) {
                        relocateToTrack(trackGrid, obstacles);
                        return;
                    }
                    rearWheel.step(trackGrid, obstacles);
                    // The rear wheel is held on its row.
                    rearWheel.snapToRow(rearWheel.baseRow << 8);
                    frontWheel.step(trackGrid, obstacles);
                    // While the front wheel is above its row, it turns 4 phase steps per frame and
                    // is re-placed. pedal() works here because crashing is not set in this state.
                    if (frontWheel.y < (frontWheel.baseRow << 8)) {
                        pedal(4);
                        syncWheel(frontWheel, rearWheel);
                    }
                    findTrackSegment(detachX + 0x200, detachY, trackGrid);
                    updateDetached(groundY << 8);
                    break;
                }
            } // end case 4


            case STATE_REPLAY: {
                // Speed halves every frame, so 1024 reaches 0 after 11 frames.
                speed = (speed >> 1);
                // Falls with gravity 100 per frame to startY and stops there in phase 0.
                if (rearWheel.y < startY) {
                    rearWheel.y += verticalSpeed;
                    verticalSpeed += 100;
                }
                if (rearWheel.y > startY) {
                    phase = 0;
                    rearWheel.y = startY;
                }
                syncWheel(frontWheel, rearWheel);
                break;
            } // end case STATE_REPLAY


        } // end switch (state)
    }

    public void finishRound() {
        // Game.tick counts finishers across all bikes. The position goes to round, and roundBonus
        // is (4 - position) * 5, e.g. 15 for first and 5 for third.
        state = 5;
        Game.tick++;
        round = Game.tick;
        roundBonus = (4 - Game.tick) * 0x05;
        rearWheel.image = 0;
        frontWheel.image = 0;
    }

    public boolean isRoundOver() {
        return state == 5;
    }

    // Places the first wheel at the second wheel's position plus the pedal table offset for the current phase
    private void syncWheel(Wheel frontWheel, Wheel rearWheel) {
        // The offsets are whole pixels shifted into fixed point; phase must be even and below
        // pedalTable.length - 1.
        frontWheel.x = rearWheel.x + (pedalTable[phase] << 8);
        frontWheel.y = rearWheel.y + (pedalTable[phase + 1] << 8);
    }

    // ── Speed control ─────────────────────────────────────────────────────────

    public void accelerate() {
        // Only on the ground and before finishing. Speed grows by accel up to maxSpeed. An
        // overshoot under 32 is clamped (1000 + 32 becomes 1024); a larger one leaves speed
        // unchanged (600 under a 512 cap stays 600).
        if (!onGround || state == 5) return;
        if (!muted && speed == 0) InputSoundCanvas.playSound(4, 1);
        int next = speed + accel;
        if (next <= maxSpeed) {
            speed = next;
        } else if (next - maxSpeed < 32) {
            speed = maxSpeed;
        }
        // Cap and step are reset after every call, so road caps and the relocation step of 64 last
        // for one call.
        if (maxSpeed != 1024) maxSpeed = 1024;
        accel = 32;
    }

    public void brake() {
        // Only on the ground and before finishing; the sound plays when speed is in 129 to 256.
        if (!onGround || state == 5) return;
        if (!muted && speed <= 256 && speed > 128) InputSoundCanvas.playSound(6, 1);
        // 128 per call, floored at 0.
        speed -= 128;
        if (speed < 0) speed = 0;
    }

    // ── Pedal ──────────────────────────────────────────────────────────────────

    private void pedal(int amt) {
        // No turning while tumbling or on a path.
        if (crashing) return;
        if (state == STATE_GHOST + 1) return;
        phase += amt;
        stuntCounter += amt;
        // A full rotation earns a bonus
        if (stuntCounter > 80) {
            // The counter must pass 80 phase units while the table holds 112. With kicks of 2, the
            // 41st kick gives 82 and adds 1000.
            stuntCounter = 0;
            pendingBonus += 1000;
        }
        // Kicks are at most 4, so one subtraction wraps: phase 110 + 4 becomes 2.
        if (phase >= pedalTable.length) {
            phase -= pedalTable.length;
        }
    }

    // ── Reverse pedal ──────────────────────────────────────────────────────────

    private void reversePedal(int amt) {
        if (crashing) return;
        if (state == STATE_GHOST + 1) return;
        phase -= amt;
        stuntCounter -= amt;
        // Backward turns count down and pay the same 1000 below -80.
        if (stuntCounter < -80) {
            stuntCounter = 0;
            pendingBonus += 1000;
        }
        // phase 2 - 4 = -2 becomes 110.
        if (phase < 0) {
            int overshoot = -phase; // how far phase went below 0
            phase = pedalTable.length - overshoot;
        }
    }

    // ── Crash ──────────────────────────────────────────────────────────────────

    // Crash: both wheels tumble apart and the rider is thrown off.
    public void crash() {
        state = STATE_CRASH;
        // Blocks pedal() until resetState() clears it on relocation.
        crashing = true;
        timer = 50;
        // The bike spins backwards, faster at higher speed
        crashStep = -((speed >> 7) & 0xFFFE);
        // The front wheel is pushed by a quarter of the speed and the rear by half.
        frontWheel.pull = speed >> 2;
        rearWheel.pull = speed >> 1;
        // Each wheel bounces with the vertical speed plus GameThread.randomSigned() of an eighth
        // of it.
        rearWheel.bounce = verticalSpeed + GameThread.randomSigned(verticalSpeed >> 3);
        frontWheel.bounce = verticalSpeed + GameThread.randomSigned(verticalSpeed >> 3);
        startDetach(speed);
        // The air bonus is lost.
        if (pendingBonus != 0) pendingBonus = 0;
        if (!muted) InputSoundCanvas.playSound(1, 1); // crash sound
    }

    // Falling off while on the path: throw the rider off and let the wheels tumble (state 2)
    private void launchRagdoll(boolean forward) {
        // Runs 50 frames before relocation, with pedal() blocked.
        state = STATE_RAGDOLL;
        crashing = true;
        timer = 50;
        // forward is the path direction: going forward throws the rider and the rear wheel towards
        // negative X.
        if (forward) {
            startDetach(-speed);
            rearWheel.pull = -speed;
        } else {
            startDetach(speed);
            rearWheel.pull = speed;
        }

        // The front wheel goes either way at half speed, picked by the low bit of a random int.
        if ((GameThread.random.nextInt() & 1) != 0) {
            frontWheel.pull = -(speed >> 1);
        } else {
            frontWheel.pull = speed >> 1;
        }
        // Fixed bounce strengths, independent of the fall speed.
        rearWheel.bounce = 900;
        frontWheel.bounce = 1000;
        // Dropping the path keeps moveAlongPath() from being called again.
        trackPath = null;
        // The air bonus is lost.
        if (pendingBonus != 0) pendingBonus = 0;
    }

    private void startDetach(int vX) {
        // paint() switches to the detached rider drawing from here on.
        rigid = false;

        detachVx = vX;
        // The rider falls at half the bike's vertical speed.
        detachVy = (verticalSpeed >> 1);
        // Start from the rider's position on the bike
        detachX = rearWheel.x + (offsetTable[phase] << 8);
        detachY = rearWheel.y - (offsetTable[phase + 1] << 8);
    }

    private void updateDetached(int floorY) {
        // Moves the thrown rider one frame with gravity 100 per frame and bounces it on floorY.
        detachY += detachVy;
        detachX += detachVx;
        detachVy += 100;
        // On reaching floorY the horizontal speed halves and the fall speed loses 400 and flips: 1000
        // becomes -600 (upwards). Below 400 it stays downward and the rider is clamped again next
        // frame.
        if (detachY > floorY) {
            // The horizontal speed halves toward zero with an arithmetic shift.
            if (detachVx > 0) {
                detachVx >>= 1;
                if (detachVx < 0) detachVx = 0;
            } else if (detachVx < 0) {
                detachVx >>= 1;
                if (detachVx > 0) detachVx = 0;
            }
            detachY = floorY;
            detachVy -= 400;

            detachVy = -detachVy;
            // A bounce shows rider frame 3; otherwise frames cycle 0 to 11.
            frameIndex = 3;
        } else {
            if (frameIndex < 11) frameIndex++;
            else frameIndex = 0;
        }
    }

    // ── Track segment lookup ──────────────────────────────────────────────────

    // Returns the track segment whose surface is closest to (x,y), or -1.
    // Sets groundY to that segment's surface row and terrainType to the last tile read.
    private int findTrackSegment(int x, int y, byte[][] trackGrid) {
        int wx = x >> 8;
        int wy = y >> 8;
        // (wx >> 2) & 0xFFFE picks the type byte of the 8-pixel column pair, and subPx is the
        // position inside it. Rows must hold whole pairs so tileCol + 1 exists.
        int tileCol = wx >> 2 & 0xFFFE;
        int subPx = wx & 7;
        int bestSeg = -1;
        // Only surfaces closer than the distance to row 300 count. At wy 200 a surface must lie
        // within 99 rows; at wy 300 or below nothing matches.
        int bestDiff = 300 - wy;
        int li = trackGrid.length;
        while (li-- != 0) {
            if (tileCol < trackGrid[li].length) {
                // Overwritten for every row wide enough, so it ends with row 0's tile whenever row
                // 0 covers the column, chosen or not.
                terrainType = trackGrid[li][tileCol];
                int param = trackGrid[li][tileCol + 1] & 0xFF;
                // Types 12 and 0 give no surface here.
                if (terrainType != 12 && terrainType != 0) {
                    int surfaceRow = Wheel.trackHeight(terrainType, param, subPx);
                    int diff = Math.abs(surfaceRow - wy);
                    // Strict comparison keeps the higher-index row on ties, since rows are scanned
                    // downward.
                    if (diff < bestDiff) {
                        bestDiff = diff;
                        bestSeg = li;
                        groundY = surfaceRow;
                    }
                }
            }
        }
        return bestSeg;
    }

    // Turns the bike through the pedal table until the front wheel rests on its ground row
    private void settleWheels(int row, boolean allowCrashRecovery, byte[][] trackGrid, Obstacle[] obstacles) {
        int bikeLimitY = row << 8;

        // Front wheel below its limit: the bike turns forward 2 phase steps at a time. The first
        // candidate that rises above the front wheel's baseRow ends the loop without being
        // applied.
        if (frontWheel.y > bikeLimitY) {
            boolean keepGoing = true;
            int crashCol = 0;
            while (keepGoing) {
                int candidate = phase;
                // A queued jump or flip spends one pass retrying the current phase and is cleared.
                if (!jumpQueued && !flipQueued) {
                    candidate += 2;
                } else {
                    flipQueued = false;
                    jumpQueued = false;
                }
                if (candidate >= pedalTable.length) {
                    candidate = 0;
                }
                int candidateX = rearWheel.x + (pedalTable[candidate] << 8);
                int candidateY = rearWheel.y + (pedalTable[candidate + 1] << 8);
                // probe() tests the candidate spot; frontWheel.obstacle and baseRow are read after
                // it.
                int tileCol = frontWheel.probe(candidateX, candidateY, trackGrid, obstacles);

                // Still blocked: the try is counted. When allowed, more than 3 tries on open track
                // or more than 5 on an obstacle end in a crash. On an obstacle the front wheel is
                // first lifted to its centre line, moving the rear wheel by the same Y change and
                // by carryX.
                if (candidateY >= frontWheel.baseRow << 8) {
                    crashCol++;
                    if (frontWheel.obstacle == null && crashCol > 3 && allowCrashRecovery) {
                        phase = candidate;
                        frontWheel.x = candidateX;
                        frontWheel.y = candidateY;
                        frontWheel.segment = tileCol;
                        keepGoing = false;
                        crash();
                    } else if (frontWheel.obstacle != null && crashCol > 5 && allowCrashRecovery) {
                        rearWheel.x += frontWheel.obstacle.carryX << 8;
                        int rearWheelDelta = frontWheel.y;
                        frontWheel.y = frontWheel.obstacle.centerY << 8;
                        rearWheel.y += frontWheel.y - rearWheelDelta;
                        keepGoing = false;
                        crash();
                    } else {
                        phase = candidate;
                        frontWheel.x = candidateX;
                        frontWheel.y = candidateY;
                        frontWheel.segment = tileCol;
                        keepGoing = true;
                    }
                } else {
                    keepGoing = false;
                }
            }
            return;
        }

        // Exactly on the limit: nothing to do.
        if (frontWheel.y >= bikeLimitY) {
            return;
        }

        // A slow bike on the ground in phases 30 to 88 gains 64 per frame.
        if (onGround && phase < 90 && phase > 28 && speed < 512) {
            speed += 64;
        }

        boolean keepGoing = true;
        while (keepGoing) {
            int candidate = phase;
            if (!jumpQueued && !flipQueued) {
                // Without queued kicks the bike turns back 2 steps, but in the air only every
                // second call, as stepCounter goes 1, 0, -1 and resets to 1 on a step.
                if (--stepCounter < 0 || onGround) {
                    candidate -= 2;
                    stepCounter = 1;
                }
            } else {
                jumpQueued = false;
                flipQueued = false;
            }
            if (candidate < 0) {
                // Below zero wraps to the last pair.
                candidate = pedalTable.length - 2;
            }
            int candidateX = rearWheel.x + (pedalTable[candidate] << 8);
            int candidateY = rearWheel.y + (pedalTable[candidate + 1] << 8);
            int tileCol = frontWheel.probe(candidateX, candidateY, trackGrid, obstacles);
            // A candidate is accepted while the front wheel stays at or above its baseRow; the
            // loop stops at the first one that would sink.
            if (candidateY <= frontWheel.baseRow << 8) {
                phase = candidate;
                frontWheel.x = candidateX;
                frontWheel.y = candidateY;
                frontWheel.segment = tileCol;
            } else {
                keepGoing = false;
            }
            // Normal play takes one pass per frame; relocation (allowCrashRecovery false) keeps
            // turning until the front wheel meets the ground.
            if (allowCrashRecovery) {
                keepGoing = false;
            }
        }
    }

    // ── Relocate to track segment ─────────────────────────────────────────────

    // Searches backwards and forwards from the last saved position for a track segment
    // where both wheels can stand, and puts the bike there.
    private void relocateToTrack(byte[][] trackGrid, Obstacle[] obstacles) {
        int step = -4; // search direction: backward = -4, forward = 4
        boolean sawSolid = false;
        int crashBoundaryCol = -1;
        // The saved respawn fields survive resetState().
        resetState();
        // Convert the saved position to pixels for the tile lookup
        savedX >>= 8;
        // Start column, so a search that has moved more than 24 pixels accepts any height.
        int savedPixelX = savedX;

        while (true) {
            // Keep the search inside the lap
            if (savedX <= Wheel.wrapOffset >> 8) {
                // Clamped 32 pixels inside the bound. savedPixelX -100 lets the next height test
                // pass, and savedTrack is cleared so all rows are scanned.
                savedPixelX = -100;
                savedX = (Wheel.wrapOffset >> 8) + 32;
                savedTrack = -1;
            }
            if (savedX > lapLength >> 8) {
                savedPixelX = -100;
                savedX = (lapLength >> 8) - 32;
                savedTrack = -1;
            }
            // Same (type, param) pair scheme as findTrackSegment().
            int tileCol = savedX >> 2 & 0xFFFE;
            int subPx = savedX & 7;
            int segIdx = trackGrid.length;
            while (segIdx-- != 0) {
                // Every candidate is set up in phase 10 before settling.
                phase = 10;
                // While savedTrack holds a row, each pass of this loop examines that row instead
                // of counting down.
                if (savedTrack != -1) {
                    segIdx = savedTrack;
                }
                if (tileCol + 1 >= trackGrid[segIdx].length) {
                    continue;
                }
                byte t = trackGrid[segIdx][tileCol];
                // A type-12 column turns the search backward, and no column at or past it is
                // accepted afterward.
                if (t == 12) {
                    step = -4;
                    crashBoundaryCol = tileCol;
                    continue;
                }
                // Type 0 only sets sawSolid, which raises the next accelerate() step to 64 when a
                // spot is accepted.
                if (t == 0 || t == 12) {
                    if (t == 0) {
                        sawSolid = true;
                    }
                    continue;
                }
                int param = trackGrid[segIdx][tileCol + 1] & 0xFF;
                rearWheel.x = savedX << 8;
                int wheelRow = Wheel.trackHeight(t, param, subPx) << 8;
                // After a jump of the search position any height is accepted
                boolean needrowInit = Math.abs(savedPixelX - savedX) > 24;
                // Otherwise the surface must lie within 16 pixels of savedY. As savedY becomes -1
                // after each unmatched column, later columns pass only for rows under 16 until the
                // search is over 24 pixels away; from x 500 stepping -4, that is x 472.
                if (Math.abs(wheelRow - savedY) >> 8 >= 16 && !needrowInit) {
                    continue;
                }
                rearWheel.y = wheelRow;
                savedY = wheelRow;
                boolean trackFirst = false;
                // A match on the saved row is taken without the direction switch below.
                if (savedTrack != -1) {
                    trackFirst = true;
                    savedTrack = -1;
                }

                rearWheel.segment = segIdx;
                syncWheel(frontWheel, rearWheel);
                int origX = rearWheel.x;
                // Within 10 pixels of the lap end, both wheels are shifted back one lap for the
                // grid lookups; the rear X is restored afterward.
                if (rearWheel.x + 1280 * 2 > lapLength) {
                    frontWheel.x -= lapLength;
                    rearWheel.x -= lapLength;
                }
                frontWheel.segment = findTrackSegment(frontWheel.x, frontWheel.y, trackGrid);
                // Turns the bike until the front wheel rests on the surface found for it.
                settleWheels(groundY, false, trackGrid, obstacles);
                rearWheel.x = origX;
                // Check if front wheel lands on valid terrain
                int frontTile = Math.abs(groundY - (rearWheel.y >> 8)) <= pedalTable[0] + 1
                        ? frontWheel.checkTile(trackGrid) : 0;
                // The front surface must lie within pedalTable[0] + 1 pixels of the rear wheel's
                // row, and checkTile() must not give 0 or 12.
                if (frontTile == 0 || frontTile == 12) {
                    continue;
                }
                if (step == -4 && crashBoundaryCol == -1 && !trackFirst) {
                    // Nothing blocks the way: search forward from here
                    step = 4;
                    break;
                }
                // Accepted when no boundary was seen, or when the column lies before it; riding
                // resumes.
                if (crashBoundaryCol != -1 && tileCol < crashBoundaryCol || crashBoundaryCol == -1) {
                    state = 0;
                    if (sawSolid) {
                        accel = 64;
                    }
                    return;
                }
            }
            // Next column in the current direction; savedY -1 tightens the height test.
            savedX += step;
            savedY = -1;
        }
    }

    /**
     * Places the rear wheel at the current path entry and moves pathPos by speedTerm; returns
     * false when the path is done. With followingPath the path runs forward to its end, then back
     * to its start, paying 500 there. With pathAlt it also drives phase, speed penalties and
     * boosts, and may throw the rider through launchRagdoll().
     */
    public boolean moveAlongPath(byte[] path, byte[] pathAlt, int baseX, int baseY, int speedTerm) {
        if (followingPath) {
            // The turnaround restarts backward from length - speedTerm, so the next read stays
            // inside the table.
            if (forward && pathPos >= path.length - speedTerm) {
                forward = false;
                pathPos = path.length - speedTerm;
            } else if (!forward && pathPos - speedTerm < 0) {
                pendingBonus += 500;
                forward = true;
                pathPos = 0;
                return false;
            }
        } else {
            if (pathPos >= path.length - speedTerm) {
                return false;
            }
        }

        if (forward) {
            // Path bytes are pixel offsets from baseX and baseY.
            rearWheel.x = (baseX + path[pathPos]) << 8;
            rearWheel.y = (baseY + path[pathPos + 1]) << 8;
            pathPos += speedTerm;

            if (pathAlt != null) {
                // The phase table has one byte per pair, hence pathPos >> 1.
                byte yByte = pathAlt[pathPos >> 1];
                // Phase only rises along the path unless stalled. Once slowedFirst is set, falling
                // more than 3 behind throws the rider (unless the entry is 0) and skips the rest.
                if (speedTerm <= 0) {
                    phase = yByte;
                } else if (yByte > phase) {
                    phase = yByte;
                } else if (slowedFirst && (phase - yByte) > 3) {
                    if (yByte != 0) {
                        launchRagdoll(forward);
                    }
                    return true;
                }
                // The halves are measured on the length of Game.loopPath even when another path
                // table is passed.
                if (pathPos < Game.loopPath.length >> 1) {
                    // Passing a quarter of the loop costs 64 once. In the first half a stalled
                    // bike (speedTerm 0) slides back one pair per frame.
                    if (!slowedFirst && pathPos > Game.loopPath.length >> 2) {
                        speed -= 64;
                        slowedFirst = true;
                    }
                    if (speedTerm == 0) {
                        pathPos -= 2;
                        if (pathPos < 0) {
                            pathPos = 0;
                        }
                    }
                } else if (pathPos >= Game.loopPath.length >> 1) {
                    // The second half costs 64 once, and below 640 the rider falls off.
                    if (!slowedSecond) {
                        speed -= 64;
                        slowedSecond = true;
                    }
                    if (speed < 640) {
                        launchRagdoll(forward);
                    }
                }
            }

        } else {
            // On the way back, X offsets are mirrored around baseX.
            rearWheel.x = (7 + baseX - path[pathPos]) << 8;
            rearWheel.y = (baseY + path[pathPos + 1]) << 8;
            pathPos -= speedTerm;
            if (pathAlt != null) {
                // Mirrored phase: 118 minus the table byte, wrapped to 0 at pedalTable.length or
                // more. With 112, byte 10 gives 108 and byte 4 gives 114, so 0.
                int computed = (60 + (58 - pathAlt[pathPos >> 1]));
                if (computed >= pedalTable.length) {
                    computed = 0;
                }
                if (computed > phase) {
                    phase = computed;
                } else if (!boostedFirst && (phase - computed) > 3) {
                    // fell behind the path — the rider falls off
                    if (computed != 0) {
                        launchRagdoll(forward);
                    }
                    return true;
                }

                // Each backward half adds 64 once, capped at 1024. In the second half, below 640
                // the rider is thrown.
                if (pathPos >= Game.loopPath.length >> 1) {
                    if (!boostedSecond) {
                        speed += 64;
                        if (speed > 1024) speed = 1024;
                        boostedSecond = true;
                    }
                    if (speed < 640) {
                        launchRagdoll(forward);
                    }
                } else if (pathPos < Game.loopPath.length >> 1) {
                    // A stalled bike slides back one pair per frame here as well.
                    if (speedTerm == 0) {
                        pathPos -= 2;
                        if (pathPos < 0) {
                            pathPos = 0;
                        }
                    }
                    if (!boostedFirst) {
                        speed += 64;
                        if (speed > 1024) speed = 1024;
                        boostedFirst = true;
                    }
                }


            }

        }
        return true;
    }

    // ── Vertical movement ─────────────────────────────────────────────────────────

    // Physics: falling, bouncing after hard landings and the distance bonus while in the air.
    private boolean onGround;

    /**
     * Applies one frame of vertical motion to the rear wheel against ground row top (fixed point)
     * and reports whether it rests there; row 300 (76800) never counts as ground.
     */
    private boolean stepVertical(int top) {
        // Bounce frame after a hard landing: from 1536, half is 768, negated plus 100 gives -668,
        // moving up.
        if (bouncing) {
            bouncing = false;
            verticalSpeed >>= 1; // arithmetic right-shift (preserves sign)
            verticalSpeed = -verticalSpeed;
            verticalSpeed += 100; // still applies gravity this frame
            rearWheel.y += verticalSpeed;
        } else if (rearWheel.y < top) {
            if (airTime == 0) {
                // Start of a fall: take the last vertical movement as velocity
                verticalSpeed = launchSpeed;
                // Start of the distance measured for the air bonus.
                airStartX = rearWheel.x;
            }
            rearWheel.y += verticalSpeed;
            verticalSpeed += 100;
            if (verticalSpeed > 1536) {
                verticalSpeed = 1536; // terminal velocity
            }
            airTime++;
            // Every 80 pixels (20480) of flight pays 500 and restarts the measure.
            if (rearWheel.x - airStartX > 20480) {
                airStartX = rearWheel.x;
                pendingBonus += 500;
            }
        }
        if (rearWheel.y > top) rearWheel.y = top; // clamp to ground
        // Any frame at ground level resets air time and the rotation counter; a landing after more
        // than 16 airborne frames bounces next frame.
        if (rearWheel.y == top) {
            if (airTime > 16) bouncing = true;
            airTime = 0; // reset on landing
            stuntCounter = 0; // reset the rotation counter on landing
        }
        // half vertical distance from prevY to current Y
        launchSpeed = (rearWheel.y - prevY) >> 1;
        return rearWheel.y == top && top != 76800;
    }

    // ── Rendering ─────────────────────────────────────────────────────────────

    public void paint(Graphics g, int camX, int camY) {
        if (!drawEnabled) return;

        // Unmuted bikes sit at a fixed screen spot while the world scrolls; muted ones are placed
        // from camX and camY. X is in half units doubled at draw time, while relative Y is doubled
        // here.
        int offX = muted ? (worldX() >> 8) - camX + 10 : 10;
        int offY = muted ? ((rearWheel.y >> 8) - camY << 1) + 104 : 104;
        // Skip drawing when both wheels are seeking and the bike is off-screen
        if (frontWheel.seeking && rearWheel.seeking) {
            // With both wheels seeking, x outside -116 to 280 clears active, so update() takes the
            // catch-up path next frame; y outside 0 to 208 only skips drawing.
            if (offX < -(0x74) || offX > 0x118) {
                active = false;
                return;
            }
            if (offY < 0 || offY > 0xD0) return;
        }

        // Below row 257 the bike is pushed down by the low 8 bits of its row; row 280 adds 24.
        if (rearWheel.y > 257 << 8) {
            offY += (rearWheel.y >> 8) & 0xFF;
        }
        // The front wheel is drawn from the pedal table while it seeks and from the actual gap
        // otherwise.
        int dx = frontWheel.seeking ? pedalTable[phase] : wheelGapX();
        dx += offX;
        int dy = offY + (wheelGapY() << 1);
        // Near the top of the screen a full redraw is requested.
        if (offY < 32 || dy < 16) MainCanvas.needsRedraw = true;
        // Anchor 20 is Graphics.TOP | Graphics.LEFT.
        g.drawImage(bodyImages[rearWheel.image], offX << 1, offY, 20);
        g.drawImage(bodyImages[frontWheel.image], dx << 1, dy, 20);

        // ── Bonus display ──────────────────────────────────────────────────────
        if (!muted && transientBonus > 0) {
            // The image index is 1 for countdown 15 to 8 and 0 for 7 to 1, plus 3 for bonuses of
            // 1000 or more; the text rises from offY - 30 to offY - 44.
            int j = savedBonus < 1000 ? 0 : 3;
            starIndex = (transientBonus >> 3) + j;
            g.drawImage(starTextImages[starIndex], offX << 1, offY - 45 + transientBonus, 20);
            // Each finished 15-frame pop-up takes 1000 off: 2500 shows as a 1000-or-more pop-up
            // twice, then as the smaller one for the 500 left.
            if (--transientBonus == 0) {
                if (savedBonus >= 1000) {
                    savedBonus -= 1000;
                } else {
                    savedBonus = 0;
                }
                if (savedBonus > 0) {
                    transientBonus = 15;
                }
            }
        }

        // A wheel that has stopped seeking is drawn at its anchor.
        if (!rearWheel.seeking) {
            offX += (rearWheel.anchorX - rearWheel.x) >> 8;
            offY += (rearWheel.anchorY - rearWheel.y) >> 8;
        }
        int x = offX + 2;
        int y = offY + 4;

        // Gives fillPolygon and fillTriangle with ARGB colours.
        DirectGraphics directGraphics = DirectUtils.getDirectGraphics(g);

        // Each polygon row gives one vertex for the current phase.
        int j = phase;
        int xr0 = (polygonTable[0][j] + (x << 1));
        int yr0 = (polygonTable[0][j + 1] + y);
        int xf0 = (polygonTable[1][j] + (x << 1));
        int yf0 = (polygonTable[1][j + 1] + y);
        int xr1 = (polygonTable[2][j] + (x << 1));
        int yr1 = (polygonTable[2][j + 1] + y);
        int xf1 = (polygonTable[3][j] + (x << 1));
        int yf1 = (polygonTable[3][j + 1] + y);
        int xa = (polygonTable[4][j] + (x << 1));
        int ya = (polygonTable[4][j + 1] + y);
        int xb = (polygonTable[5][j] + (x << 1));
        int yb = (polygonTable[5][j + 1] + y);
        int xc = (polygonTable[6][j] + (x << 1));
        int yc = (polygonTable[6][j + 1] + y);
        int xd = (polygonTable[7][j] + (x << 1));
        int yd = (polygonTable[7][j + 1] + y);
        int xe = (polygonTable[8][j] + (x << 1));
        int ye = (polygonTable[8][j + 1] + y);
        int xf = (polygonTable[9][j] + (x << 1));
        int yf = (polygonTable[9][j + 1] + y);
        int xg = (polygonTable[10][j] + (x << 1));
        int yg = (polygonTable[10][j + 1] + y);
        int xi = (polygonTable[11][j] + (x << 1));
        int yi = (polygonTable[11][j + 1] + y);
        int xk = (polygonTable[12][j] + (x << 1));
        int yk = (polygonTable[12][j + 1] + y);
        int xl = (polygonTable[13][j] + (x << 1));
        int yl = (polygonTable[13][j + 1] + y);
        int xm = (polygonTable[14][j] + (x << 1));
        int ym = (polygonTable[14][j + 1] + y);
        int xh = (polygonTable[15][j] + (x << 1));
        int yh = (polygonTable[15][j + 1] + y);

        {
            int[] ax0 = {xa, xr0, xc, xb}, ay0 = {ya, yr0, yc, yb};
            int[] ax1 = {xr1, xf1, xc, xb}, ay1 = {yr1, yf1, yc, yb};
            int[] axL = {xf0, xe, xf, xb}, ayL = {yf0, ye, yf, yb};
            // Three black quads, then a triangle and two lines in the bike's colour (muted bikes
            // use the other one), with black strokes between.
            directGraphics.fillPolygon(ax0, 0, ay0, 0, 4, 0xFF000000);
            directGraphics.fillPolygon(ax1, 0, ay1, 0, 4, 0xFF000000);
            directGraphics.fillPolygon(axL, 0, ayL, 0, 4, 0xFF000000);
            directGraphics.fillTriangle(xl, yl, xm, ym, xh, yh, muted ? 0xFFFFE700 : 0xFFFF1800);
            g.setColor(0xFF000000);
            g.drawLine(xg, yg, xk, yk);
            g.drawLine(xi, yi, xk, yk);
            g.drawLine(xa, ya, xb, yb);
            g.setColor(muted ? 0xFFFFE700 : 0xFFFF1800);
            g.drawLine(xr0, yr0, xf0, yf0);
            g.drawLine(xr1, yr1, xf1, yf1);

        }
        // Back to the wheel origin for the rider sprite.
        x -= 2;
        y -= 4;

        // Seated rider: frame from frameTable, placed by the offsetTable pair with y up and
        // doubled. A thrown rider is drawn at detachX and detachY relative to the rear wheel.
        if (rigid) {
            frameIndex = frameTable[phase >> 1];
            g.drawImage(riderImages[frameIndex], x + offsetTable[phase] << 1, y - (offsetTable[phase + 1] << 1), 20);
        } else {
            g.drawImage(riderImages[frameIndex], x + ((detachX - rearWheel.x) >> 8) << 1, y + (((detachY - rearWheel.y) >> 8) << 1), 20);
        }
    }

    /**
     * Makes airborne back-rotation in settleWheels() happen every second call.
     */
    private int stepCounter;
    /**
     * Counts down on every state-0 steering frame; jumps are queued while it is 0 or more.
     */
    private int jumpCooldown;
    /**
     * Value the cooldown restarts from when airborne past phase 90.
     */
    private int jumpCooldownMax;
    /**
     * Finishing position, set by finishRound().
     */
    public int round;
    public int reserve;
    /**
     * Cleared by crashes and falls; paid into bonus on a landing while no pop-up is running.
     */
    private int pendingBonus;    // bonus collected since the last landing
    private int savedBonus;      // bonus currently being displayed

    private int transientBonus; // bonus display timer (0 = hidden, else countdown frames remaining)

    /**
     * Respawn X from the last ground contact off obstacles. It is fixed point, but
     * relocateToTrack() turns it into pixels.
     */
    private int savedX;

    /**
     * Respawn height in fixed point; relocateToTrack() sets it to -1 between unmatched columns.
     */
    private int savedY;
    /**
     * Grid row of the respawn point, or -1 to let relocation scan all rows.
     */
    private int savedTrack;
    private int stuntCounter; // rotation tracker; a full turn adds a bonus
    /**
     * (4 - finishing position) * 5, set by finishRound().
     */
    public int roundBonus;

    /**
     * Completed laps; worldX() adds lap * lapLength.
     */
    public int lap;

    /**
     * Name passed to the constructor.
     */
    public String title;
}
