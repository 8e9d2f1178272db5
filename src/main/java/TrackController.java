/*
 * Runs a 3D scene in which playerModel moves along a closed curve while the camera glides between
 * track viewpoints. loadLevel reads the curves and knot tables, enter fetches and initializes
 * three models, and startRun resets the camera, masks and action queue. Each frame, update moves
 * the camera and advances the running action, and paint draws the result. queueActions turns game
 * events into short action sequences in a 16-slot ring buffer; runAction starts each action,
 * updateActive steps it, and advanceAction starts the next when it ends.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TrackController {
    /**
     * Static scratch vectors shared by the camera, movement and slide code; each use overwrites
     * them.
     */
    private static final Vector3 tmpVector = new Vector3();
    private static final Vector3 scratchVector = new Vector3();
    private static final float cameraFov = MathUtil.toRadians(60.0F);
    /**
     * Knot positions on segments[0], one per step the body can move to, in the same units as
     * currentAngle.
     */
    private static int[] stepAngles;
    /**
     * One knot per track, evaluated on segments[1] and segments[2] to get that track's camera
     * viewpoint.
     */
    private static int[] segmentAngles;
    private static NurbsCurve[] segments;
    private ModelSprite playerModel;
    private ModelSprite wheelModel;
    private ModelSprite hudModel;
    private ModelNode bodyAnchor;
    private ModelNode frontAnchor;
    private ModelNode rearAnchor;
    /**
     * Track whose viewpoint the camera is at or moving to; update changes it when PetGame.cursor
     * differs.
     */
    private int currentTrack;
    private Orientation tmpPose = new Orientation();
    /**
     * Start time and length in ms of the current camera move between two viewpoints.
     */
    private int trackStartTime;
    private int trackDuration = 5000;
    private Vector3 startPos = new Vector3();
    /**
     * startTangent and endTangent hold yaw, pitch and ground distance rather than a direction, as
     * computeSegmentPose fills them.
     */
    private Vector3 startTangent = new Vector3();
    private Vector3 endPos = new Vector3();
    private Vector3 endTangent = new Vector3();
    private int currentSegment;
    /**
     * Signed speed along the curve per ms of delta: ±1 for normal moves, ±2 for kind-2 moves, 0
     * when stopped.
     */
    private int moveDirection;
    /**
     * currentAngle and targetAngle are curve parameters in [0, angleCount) that wrap around the
     * closed curve.
     */
    private int currentAngle;
    private int targetAngle;
    private int angleCount;
    /**
     * +1 or -1 for the direction of the current move, used when setting the body's heading.
     */
    private int dirSign;
    /**
     * Clip index of the moving animation: 0 normally, 2 for kind-2 moves.
     */
    private int animOffset;
    private float heading = 0.0F;
    /**
     * Bit position of a hudModel mesh, found by id in enter and toggled by update.
     */
    private int illMarkMesh;
    /**
     * Ring buffer: actionHead is the oldest slot and actionCount the number used. Slot k holds the
     * event id in actionTypes, the action kind in actionArgs1 and its parameter in actionArgs2.
     */
    private int actionHead;
    private int actionCount;
    private int[] actionTypes = new int[16];
    private int[] actionArgs1 = new int[16];
    private int[] actionArgs2 = new int[16];
    /**
     * The running action, copied out of the queue by popAction; an actionKind of 0 means idle.
     */
    private int actionKind;
    private int actionType;
    private int actionParam;
    /**
     * Clip index played by a kind 3 or 4 action, taken from its parameter.
     */
    private int pendingKind;
    /**
     * Start time, clip length and overall limit in ms of the current clip or move.
     */
    private int segmentStartTime;
    private int segmentDuration;
    private int segmentTimeLimit;
    /**
     * Camera progress seen on the previous update, used to skip recomputing an unchanged camera.
     */
    private int lastSegmentProgress;
    /**
     * Slide state: slideVector is the starting eye, and the eye moves from startDistance to
     * endDistance along the view direction over slideDuration ms.
     */
    private int slideStartTime;
    private int slideDuration;
    private Vector3 slideVector = new Vector3();
    private float startDistance;
    private float endDistance;

    public static final void loadLevel(DataInputStream stream) throws Exception {
        // Both tables are scaled by 40, the same factor ModelSprite applies to frame numbers when
        // it reads animations.
        stepAngles = MathUtil.readIntArray(stream);
        segmentAngles = MathUtil.readIntArray(stream);

        for(int i = 0; i < stepAngles.length; ++i) {
            stepAngles[i] *= 40;
        }

        for(int i = 0; i < segmentAngles.length; ++i) {
            segmentAngles[i] *= 40;
        }

        // A 2-byte unsigned count precedes the curves, each of which reads its own data from the
        // stream.
        segments = new NurbsCurve[stream.readUnsignedShort()];
        int index = 0;

        for(int count = segments.length; index < count; ++index) {
            NurbsCurve curve = new NurbsCurve();
            curve.read(stream);
            segments[index] = curve;
        }

        SceneGraph.initStates();
        SceneGraph.clearCaches(null, null);
    }

    public final void enter() {
        Renderer.initSize(BaseScreen.screenWidth, BaseScreen.screenHeight);
        // Models 0, 1 and 2 must already be parsed, since init looks up their parsed mesh ids.
        this.playerModel = (ModelSprite)SceneGraph.getModel(0);
        this.wheelModel = (ModelSprite)SceneGraph.getModel(1);
        this.hudModel = (ModelSprite)SceneGraph.getModel(2);
        this.playerModel.init();
        this.wheelModel.init();
        this.hudModel.init();
        // Each ModelNode's renderer field names the model drawn for it, and its transform is the
        // pose that model is drawn at.
        this.bodyAnchor = new ModelNode();
        this.bodyAnchor.renderer = this.playerModel;
        this.bodyAnchor.setMode(1);
        this.frontAnchor = new ModelNode();
        this.frontAnchor.renderer = this.wheelModel;
        this.frontAnchor.setMode(0);
        this.rearAnchor = new ModelNode();
        this.rearAnchor.renderer = this.hudModel;
        this.rearAnchor.setMode(1);
        // Parameter range of the body's curve; moves wrap modulo this value.
        this.angleCount = segments[0].maxKnot();
        this.illMarkMesh = this.hudModel.indexOfMesh(73335231);
        if (Renderer.graphics3D == null) {
            Renderer.instance.resetLights();
        }

        try {
            Image.createImage("/console_top.png");
        } catch (Exception e) {
        }
    }

    /**
     * Restarts a run: projection and viewport, model masks, the renderer's node list, the camera
     * viewpoint and the action queue, then places the body at step 0.
     */
    public final void startRun() {
        Renderer renderer = Renderer.instance;
        renderer.setPerspective(cameraFov, 0.1F, 100.0F);
        this.initViewport();
        // Mask 3 applies appearance entries 0 and 1; when selectedDog is 1, mask 12 applies
        // entries 2 and 3 instead.
        int appearanceMask = 3;
        if (MainMenuScreen.selectedDog == 1) {
            appearanceMask = 12;
        }

        this.playerModel.setAppearanceMask(appearanceMask);
        this.playerModel.setVisibleMask(1);
        renderer.clearAll();
        renderer.push(this.bodyAnchor);
        renderer.push(this.frontAnchor);
        renderer.push(this.rearAnchor);
        this.currentTrack = 0;
        this.trackStartTime = Clock.time;
        // currentTrack is already 0, so the start and end viewpoints are the same.
        this.resetSegment(0);
        this.updateCamera(0);
        this.currentSegment = 0;
        this.currentAngle = stepAngles[this.currentSegment];
        // Any actions still queued from a previous run are dropped before the opening move, which
        // would otherwise run one. actionHead is left where it was, which is fine because slots
        // are always addressed relative to it.
        this.actionCount = 0;
        this.actionKind = 0;
        // beginMove reads actionKind, so it must be cleared first; stepMove(0) then has no
        // distance to cover, places the body on the curve at stepAngles[0] and leaves the
        // controller idle.
        this.beginMove(this.currentSegment);
        this.stepMove(0);
        this.bodyAnchor.visible = true;
    }

    private void initViewport() {
        Renderer renderer = Renderer.instance;
        int height = BaseScreen.screenHeight;
        renderer.setViewport(0, 0, BaseScreen.screenWidth, height);
    }

    /**
     * Fills the viewport with a solid colour, then renders the 3D scene unless Clock.paused is
     * set.
     */
    public final void paint() {
        try {
            Graphics graphics = GMIDlet.graphics;
            graphics.setColor(16777138);
            graphics.fillRect(Renderer.viewportX, Renderer.viewportY, Renderer.viewportWidth, Renderer.viewportHeight);
            Renderer.frameCount = Clock.time;
            Renderer.instance.linkActive();
            if (!Clock.paused) {
                Renderer.instance.render();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final int getCenterX() {
        return Renderer.viewportX + Renderer.viewportWidth / 2;
    }

    public final int getCenterY() {
        return Renderer.viewportY + Renderer.viewportHeight / 2;
    }

    /**
     * Called each frame with the time step in ms; it reapplies hudModel's mask every frame, since
     * setVisibleMask always marks it dirty.
     */
    public final void update(int delta) {
        // the mesh at illMarkMesh is only shown while PetGame.ill is set
        int hiddenBit = PetGame.ill ? 0 : 1;
        // With the flag clear, only bit illMarkMesh is zero, so that one mesh is hidden. With the
        // flag set, the mask is ~0 and every mesh stays visible.
        this.hudModel.setVisibleMask(~(hiddenBit << this.illMarkMesh));

        int cursor;
        // resetSegment uses the old currentTrack as its start, so currentTrack may only change
        // after it.
        if (this.currentTrack != (cursor = PetGame.cursor)) {
            this.resetSegment(cursor);
            this.currentTrack = cursor;
        }

        this.updateCamera(delta);
        this.updateActive(delta);
    }

    private void updateCamera(int delta) {
        int progress;
        // Progress is capped at trackDuration, so once a move ends the value stops changing and
        // later calls return early.
        if (this.lastSegmentProgress == (progress = Math.min(this.trackDuration, Clock.time - this.trackStartTime))) {
            return;
        } else {
            this.lastSegmentProgress = progress;
            // Example: 1000 ms into a 2500 ms move gives fraction 0.4 for the eye position and for
            // the yaw and pitch.
            float fraction = (float)progress / (float)this.trackDuration;
            Vector3 eye = tmpVector;
            Vector3 target = scratchVector;
            eye.lerp(this.startPos, this.endPos, fraction);
            MathUtil.setDirection(target, MathUtil.lerpAngle(this.startTangent.x, this.endTangent.x, fraction), MathUtil.lerpAngle(this.startTangent.y, this.endTangent.y, fraction));
            // The look point is the eye plus the direction built from the blended yaw and pitch.
            target.add(target, eye);
            Renderer.instance.lookAt(eye, target, Vector3.UP);
        }
    }

    /**
     * Starts a camera move from the current track's viewpoint to that of track. It lasts 5000 ms
     * per half turn of yaw difference, at least 1000 ms; a quarter turn gives 2500 ms.
     */
    private void resetSegment(int track) {
        this.trackStartTime = Clock.time;
        this.computeSegmentPose(this.currentTrack, this.startPos, this.startTangent);
        this.computeSegmentPose(track, this.endPos, this.endTangent);
        // the camera move lasts longer the further it has to turn
        this.trackDuration = Math.max(1000, (int)(5000.0F * Math.abs(MathUtil.angleDelta(this.startTangent.x, this.endTangent.x)) / 3.1415927F));
    }

    // Stores the camera position in position and (yaw, pitch, distance to ground) in angles.
    private void computeSegmentPose(int track, Vector3 position, Vector3 angles) {
        // Both curves are evaluated at the track's knot into the same tmpPose, segments[1] last,
        // and position and direction are read from the result.
        int knot = segmentAngles[track];
        NurbsCurve firstCurve = segments[1];
        NurbsCurve secondCurve = segments[2];
        secondCurve.evaluate(this.tmpPose, knot);
        firstCurve.evaluate(this.tmpPose, knot);
        this.tmpPose.getPosition(position);
        this.tmpPose.getDirection(angles);
        angles.normalize(angles);
        float yaw = MathUtil.atan2(angles.y, angles.x);
        // For the unit direction, sqrt(1 - z*z) is its horizontal length, so the atan2 gives its
        // elevation angle.
        float pitch = (float)Math.sqrt(1.0F - angles.z * angles.z);
        pitch = MathUtil.atan2(angles.z, pitch);
        // Distance along the direction from position to the plane z = 0; a height of 2 with a
        // direction z of -0.5 gives 4.
        float distance = -(position.z / angles.z);
        angles.x = yaw;
        angles.y = pitch;
        angles.z = distance;
    }

    /**
     * Turns PetGame.eventId into queued actions tagged with the event id. Kind 1 or 2 moves to a
     * step, 3 plays a clip once, 4 loops a clip, 5 and 6 slide the camera in and back, 7 turns the
     * body toward the camera. Events 51 and 52 only hide or show the body.
     */
    public final void queueActions() {
        int event;
        switch(event = PetGame.eventId) {
            case 1:
                // Event 1 moves at double speed to the step numbered by currentTrack, then turns
                // the body toward the camera.
                this.pushAction(event, 2, this.currentTrack);
                this.pushAction(event, 7, 0);
                return;
            case 2:
                this.pushAction(event, 2, 0);
                return;
            case 3: {
                int target;
                if (PetGame.sleepStarted) {
                    target = 1;
                } else {
                    int length = stepAngles.length;
                    int offset;
                    // A zero offset from MathUtil.random(-3, 3) becomes 1; adding length before
                    // the modulo keeps small negative sums in range, so step 0 of 8 with offset -2
                    // gives step 6.
                    if ((offset = MathUtil.random(-3, 3)) == 0) {
                        offset = 1;
                    }

                    target = (this.currentSegment + offset + length) % length;
                }

                this.pushAction(event, 1, target);
                return;
            }
            case 5:
                this.pushAction(event, 5, 0);
                this.pushAction(event, 3, 13);
                this.pushAction(event, 6, 0);
                return;
            case 6:
                this.pushAction(event, 4, 1);
                return;
            case 8:
                this.pushAction(event, 5, 0);
                this.pushAction(event, 3, 4);
                this.pushAction(event, 6, 0);
                return;
            case 9:
            case 19:
                this.pushAction(event, 3, 7);
                return;
            case 10:
                this.pushAction(event, 3, 8);
                return;
            case 11:
                this.pushAction(event, 5, 0);
                this.pushAction(event, 3, 5);
                this.pushAction(event, 6, 0);
                return;
            case 12:
                this.pushAction(event, 5, 0);
                this.pushAction(event, 3, 3);
                this.pushAction(event, 6, 0);
                return;
            case 13:
                this.pushAction(event, 5, 0);
                this.pushAction(event, 3, 9);
                this.pushAction(event, 6, 0);
                return;
            case 14:
                this.pushAction(event, 5, 0);
                this.pushAction(event, 3, 14);
                this.pushAction(event, 6, 0);
                return;
            case 15:
                this.pushAction(event, 5, 0);
                this.pushAction(event, 3, 15);
                this.pushAction(event, 6, 0);
                return;
            case 16:
                this.pushAction(event, 5, 0);
                this.pushAction(event, 3, 6);
                this.pushAction(event, 6, 0);
                return;
            case 17:
                this.pushAction(event, 5, 0);
                this.pushAction(event, 3, 10);
                this.pushAction(event, 6, 0);
                return;
            case 18:
                // Event 18 plays clip 10, loops clip 11, then plays clip 12, with no camera slide.
                this.pushAction(event, 3, 10);
                this.pushAction(event, 4, 11);
                this.pushAction(event, 3, 12);
            default:
                return;
            case 51:
                this.bodyAnchor.visible = false;
                return;
            case 52:
                this.bodyAnchor.visible = true;
            case 53:
            case 54:
        }
    }

    public final boolean isIdle() {
        if (this.actionKind == 0) {
            return true;
        } else {
            return false;
        }
    }

    // Appends to a ring buffer of at most 16 queued actions.
    private void pushAction(int type, int kind, int param) {
        // When all 16 slots are used, the new action is dropped after the warning. Example: head
        // 14 with count 3 puts the next action in slot 1.
        if (this.actionCount == 16) {
            System.out.println("WARNING: action stack overflow");
        } else {
            int slot = (this.actionHead + this.actionCount) % 16;
            this.actionTypes[slot] = type;
            this.actionArgs1[slot] = kind;
            this.actionArgs2[slot] = param;
            ++this.actionCount;
        }
    }

    /**
     * Moves the oldest queued action into the current fields; callers must check actionCount
     * first.
     */
    private void popAction() {
        this.actionKind = this.actionArgs1[this.actionHead];
        this.actionType = this.actionTypes[this.actionHead];
        this.actionParam = this.actionArgs2[this.actionHead];
        this.actionHead = (this.actionHead + 1) % 16;
        --this.actionCount;
    }

    /**
     * Called when the current action ends: with an empty queue the controller goes idle, otherwise
     * the next action starts at once.
     */
    private void advanceAction() {
        if (this.actionCount == 0) {
            this.actionKind = 0;
        } else {
            this.popAction();
            this.runAction();
        }
    }

    private void runAction() {
        // Each action starts from mask 1, which undoes a mask of 3 left by an earlier clip.
        this.playerModel.setVisibleMask(1);
        switch(this.actionKind) {
            case 1:
            case 2:
                this.beginMove(this.actionParam);
                return;
            case 3:
            case 4:
                this.prepareAction();
                this.notifyAction();
                return;
            case 5:
                this.startSlide();
                return;
            case 6:
                this.beginBrake();
                return;
            case 7:
                this.aimCamera();
            default:
        }
    }

    /**
     * Plays a sound chosen by the event id of the clip action being started.
     */
    private void notifyAction() {
        switch(this.actionType) {
            case 5:
                GMIDlet.playSound(4);
                return;
            case 8:
                GMIDlet.playSound(6);
                return;
            case 9:
            case 10:
                GMIDlet.playSound(5);
            default:
        }
    }

    /**
     * Per-frame step of the running action; idle and kind 7, which runAction completes in one
     * step, just start the next queued action.
     */
    private void updateActive(int delta) {
        switch(this.actionKind) {
            case 0:
            case 7:
                this.advanceAction();
                return;
            case 1:
            case 2:
                this.stepMove(delta);
                return;
            case 3:
                this.updateWait();
                return;
            case 4:
                this.updateTimed();
                return;
            case 5:
            case 6:
                this.updateSlide();
            default:
        }
    }

    /**
     * Starts a move to step segment on the body's curve. With angleCount 1000, current 100 and
     * target 900, backward covers 200 and forward 800, so the move goes backward. actionKind must
     * already hold the new kind, since kind 2 doubles the speed and selects clip 2.
     */
    private void beginMove(int segment) {
        this.currentSegment = segment;
        this.targetAngle = stepAngles[segment];
        // go the shorter way around the closed track
        if ((this.currentAngle - this.targetAngle + this.angleCount) % this.angleCount < (this.targetAngle - this.currentAngle + this.angleCount) % this.angleCount) {
            this.moveDirection = -1;
            this.dirSign = -1;
        } else {
            this.moveDirection = 1;
            this.dirSign = 1;
        }

        this.animOffset = 0;
        if (this.actionKind == 2) {
            this.moveDirection *= 2;
            this.animOffset = 2;
        }

        this.segmentStartTime = Clock.time;
        // The moving clip loops with this period for the whole move.
        this.segmentDuration = this.playerModel.getAnimLength(this.animOffset);
    }

    private void stepMove(int delta) {
        int backDistance = (this.currentAngle - this.targetAngle + this.angleCount) % this.angleCount;
        int forwardDistance = (this.targetAngle - this.currentAngle + this.angleCount) % this.angleCount;
        // Clamping keeps the step from passing the target either way: speed 2 and delta 30 ask for
        // 60, but with 50 left forward the step is 50 and the target is reached.
        int clampedStep = MathUtil.clamp(this.moveDirection * delta, -backDistance, forwardDistance);
        this.currentAngle = (this.currentAngle + clampedStep + this.angleCount) % this.angleCount;
        NurbsCurve curve = segments[0];
        Orientation pose = this.bodyAnchor.transform;
        curve.evaluate(pose, this.currentAngle);
        Vector3 point = tmpVector;
        curve.evaluatePoint(this.currentAngle, point);
        // Heading is the angle of the vector from evaluatePoint, turned by 180 degrees when
        // dirSign is negative.
        if (this.dirSign < 0) {
            this.heading = MathUtil.atan2(-point.y, -point.x);
        } else {
            this.heading = MathUtil.atan2(point.y, point.x);
        }

        pose.setHeading(this.heading);
        int frameTime = (Clock.time - this.segmentStartTime) % this.segmentDuration;
        this.playerModel.animateFrame(this.animOffset, frameTime);
        // The move ends at the target, or early for a move queued by event 3 as soon as another
        // action is waiting.
        if (this.actionType == 3 && this.actionCount > 0 || Math.max(backDistance, forwardDistance) == 0) {
            this.moveDirection = 0;
            this.advanceAction();
        }
    }

    /**
     * Turns the body toward the renderer's eye: the heading of the vector from the body to the
     * eye, plus a fixed offset.
     */
    private void aimCamera() {
        Vector3 toEye = tmpVector;
        Orientation pose = this.bodyAnchor.transform;
        pose.getPosition(toEye);
        toEye.subtract(Renderer.instance.eye, toEye);
        this.heading = MathUtil.atan2(toEye.y, toEye.x);
        this.heading += 0.34906584F;
        pose.setHeading(this.heading);
    }

    /**
     * Sets up a clip action whose parameter is the clip index. Clip 1 may loop at most 5000 ms and
     * clip 11 at most 10000 ms; the rest have no limit. Several clips first turn the body toward
     * the camera, and clip 4, and clip 7 for event 19, show mask 3.
     */
    private void prepareAction() {
        this.pendingKind = this.actionParam;
        this.segmentStartTime = Clock.time;
        this.segmentDuration = this.playerModel.getAnimLength(this.actionParam);
        this.segmentTimeLimit = Integer.MAX_VALUE;
        switch(this.pendingKind) {
            case 1:
                this.segmentTimeLimit = 5000;
                return;
            case 7:
                if (this.actionType == 19) {
                    this.playerModel.setVisibleMask(3);
                }
            case 3:
            case 5:
            case 6:
            case 8:
            case 9:
            case 10:
            case 13:
            case 14:
            case 15:
                this.aimCamera();
            default:
                break;
            case 4:
                this.aimCamera();
                this.playerModel.setVisibleMask(3);
                break;
            case 11:
                this.segmentTimeLimit = 10000;
        }

    }

    /**
     * Plays the clip once; at the end the time is held at duration minus 1, so the clip does not
     * wrap to its first frame as the next action starts.
     */
    private void updateWait() {
        int elapsed;
        if ((elapsed = Clock.time - this.segmentStartTime) >= this.segmentDuration) {
            elapsed = this.segmentDuration - 1;
            this.advanceAction();
        }

        this.playerModel.animateFrame(this.pendingKind, elapsed);
    }

    /**
     * Loops the clip and only checks for leaving at or after a cycle's end. It leaves when the
     * queue holds more than minQueued actions: 0 normally, 1 for clip 11, and -1 past the time
     * limit, so it then leaves even with an empty queue. Example: clip 1 of 1200 ms at 5100 ms
     * ends.
     */
    private void updateTimed() {
        int minQueued;
        int elapsed;
        if ((elapsed = Clock.time - this.segmentStartTime) >= this.segmentDuration) {
            minQueued = 0;
            if (this.pendingKind == 11) {
                minQueued = 1;
            }

            if (elapsed >= this.segmentTimeLimit) {
                minQueued = -1;
            }

            elapsed %= this.segmentDuration;
            if (this.actionCount > minQueued) {
                this.advanceAction();
                elapsed = 0;
            }
        }

        this.playerModel.animateFrame(this.pendingKind, elapsed);
    }

    /**
     * Moves the camera from its current eye along the normalized renderer.target toward the
     * ground, stopping 3.5 units short and never behind the start. Eye height 5 with a direction z
     * of -0.5 gives 10 to the ground and an end distance of 6.5.
     */
    public final void startSlide() {
        Renderer renderer = Renderer.instance;
        Vector3 eye = renderer.eye;
        Vector3 direction = tmpVector;
        direction.normalize(renderer.target);
        this.slideVector.set(eye);
        float distance = -(eye.z / direction.z);
        this.startDistance = 0.0F;
        this.endDistance = Math.max(0.0F, distance - 3.5F);
        this.slideStartTime = Clock.time;
        this.slideDuration = 1000;
        this.aimCamera();
    }

    /**
     * Runs the slide back to the starting eye over the same slideDuration; it relies on startSlide
     * having set slideVector and the duration, as each event queues kind 5 before kind 6.
     */
    public final void beginBrake() {
        this.startDistance = this.endDistance;
        this.endDistance = 0.0F;
        this.slideStartTime = Clock.time;
    }

    public final void updateSlide() {
        // Elapsed is capped at slideDuration, so progress reaches exactly 1 and the equality check
        // below ends the action.
        int elapsed = Math.min(this.slideDuration, Clock.time - this.slideStartTime);
        float progress = (float)elapsed / (float)this.slideDuration;
        float distance = MathUtil.lerp(this.startDistance, this.endDistance, progress);
        Renderer renderer = Renderer.instance;
        Vector3 eye = tmpVector;
        Vector3 target = scratchVector;
        target.normalize(renderer.target);
        eye.scaleAdd(target, distance, this.slideVector);
        // The look point stays 5 units along the direction from the starting eye while the eye
        // moves along the same line.
        target.scaleAdd(target, 5.0F, this.slideVector);
        renderer.lookAt(eye, target, Vector3.UP);
        if (elapsed == this.slideDuration) {
            this.advanceAction();
        }
    }
}
