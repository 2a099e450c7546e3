/*
 * Runs one shooter on a grid of cell actors: aiming, a power meter, the flight of the shot with
 * bounces, the secondary projectiles and chain pops that hits spawn, and the drawing of all of it.
 * The host calls keyPressed and keyReleased for input and calls update and then paint once per
 * frame. A press rotates the aim or starts the power meter through fire, and the release calls
 * launch. From then on, update moves the shot by a fixed-point velocity, looks up nearby cells in
 * the stage's sprite map, intersects the frame's step with their edges in findSnap and acts on the
 * cell kind in collide. When the shot leaves the screen or stops, resetShot returns to aiming, and
 * once every shooter and list is idle, checkLevelEnd scores the level. The counters, flags and
 * projectile lists are static, so every instance shares them, and init leaves the counters and the
 * cleared and failed flags alone.
 */
package unnamed;

import game.BirdHunterProMIDlet;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Instance fields hold one shooter's aim and flight. The static fields are shared with the other
 * shooters the game world drives, and checkLevelEnd reads them only once all of those shooters
 * report that they are idle.
 */
public class ShooterBoard {

   // Angles and speeds are kept in fixed point.
   static int angleQuarter1 = FixedMath.toFixed(90);

   static int angleHalf = FixedMath.toFixed(180);

   static int angleQuarter3 = FixedMath.toFixed(270);

   static int angleFull = FixedMath.toFixed(360);

   /**
    * Divisor that halves the aim widths in updateAimPoints: aimSpread 6 divided by 2 gives a
    * half-width of 3 pixels.
    */
   static int smallStep = FixedMath.toFixed(2);

   /**
    * Magnitude of the shot's velocity. launch sets it from power, pulse recomputes it from the
    * deltas each frame, and reflectAngle multiplies it by 6/7 on each bounce.
    */
   int speed = FixedMath.toFixed(35);

   /**
    * Direction of aim and travel, measured clockwise from straight up in screen terms: offsetY
    * gives a negative y (up) near 0, offsetX gives full +x at 90, and offsetY gives +y (down) at
    * 180.
    */
   int angle = FixedMath.toFixed(40);

   /**
    * Direction of the automatic sweep during tutorial steps: right while true, left while false.
    */
   boolean swingUp;

   /**
    * Per-frame displacement of the shot in fixed point. updateVelocity fills it, or showGuide in
    * the second phase of a multi-shot.
    */
   int deltaX = FixedMath.toFixed(0);

   int deltaY = FixedMath.toFixed(0);

   /**
    * Direction of the jitter term added to every velocity. At 180, offsetX returns 0 and offsetY
    * returns +jitter, so the shot is pulled down by the same amount each frame and its path
    * curves.
    */
   static int turnAngle = FixedMath.toFixed(180);

   /**
    * True while the shooter is aiming. It is false from launch until resetShot.
    */
   public boolean ready = true;

   /**
    * Speed at or below which a shot that strikes the top edge of a cell stops instead of bouncing.
    * update copies it into hitLimit each frame, and isAttached raises hitLimit by one.
    */
   private int minBounce = FixedMath.toFixed(4);

   private int hitLimit;

   /**
    * Power meter value. pulseTurn moves it one step per call between minPower and maxPower, and
    * launch turns it into the starting speed.
    */
   int power = 1;

   int minPower = 1;

   boolean powerRising = true;

   /**
    * Screen position of the tip of the shot. While aiming it equals origin plus the shot vector;
    * in flight it is derived from the pivot.
    */
   int ballX = 100;

   int ballY = 300;

   /**
    * Base of the shot vector. While aiming it is the fixed anchor; in flight updatePosition
    * recomputes it from the pivot.
    */
   int originX = 0;

   int originY = 0;

   /**
    * Midpoint of the shot vector. In flight this is the point update moves by deltaX and deltaY
    * each frame.
    */
   int pivotX = 100;

   int pivotY = 300;

   /**
    * Corners of the quadrilateral that updateAimPoints builds and paint fills as the aim beam.
    */
   int aimX1;

   int aimY1;

   int aimX2;

   int aimY2;

   int aimX3;

   int aimY3;

   int aimX4;

   int aimY4;

   /**
    * Tip of the arrowhead. pulseTurn moves it outward with power.
    */
   int arrowX;

   int arrowY;

   /**
    * Back corners of the arrowhead, set 7 pixels to either side of the aim line.
    */
   int headX1;

   int headY1;

   int headX2;

   int headY2;

   /**
    * Shot vector in whole pixels. updatePosition and initPosition set it from angle and length.
    */
   private int shotWidth;

   private int shotHeight;

   /**
    * Set by fire once the power meter is running. While it is set, update calls pulseTurn each
    * frame, and a key code of 0 makes update call launch.
    */
   public boolean started;

   /**
    * Length of the shot vector in flight. Aiming adds aimExtension to it, and checkSnapHit uses it
    * as the margin past the screen edges.
    */
   private int ballRadius = 15;

   int maxPower = 35;

   /**
    * Strength of the constant pull along turnAngle that updateVelocity adds to each frame's
    * velocity.
    */
   int jitter = FixedMath.toFixed(2);

   /**
    * Full width in pixels of the aim beam. It is halved through smallStep.
    */
   int aimSpread = 6;

   private GameCanvas host;

   /**
    * Reusable segment and end points for the shot's step this frame. They are refilled each frame
    * instead of being allocated.
    */
   Line shotPath = new Line();

   Point shotStart = new Point();

   Point shotEnd = new Point();

   /**
    * Scratch segments for the steps of flying balls and falling bubbles, refilled in their update
    * loops.
    */
   Line dartPath = new Line();

   Line fallPath = new Line();

   Point dartStart = new Point();

   Point dartEnd = new Point();

   Point fallStart = new Point();

   Point fallEnd = new Point();

   /**
    * Scratch segment for the cell edge that findSnap is testing.
    */
   Line edgeLine = new Line();

   Point edgeStart = new Point();

   Point edgeEnd = new Point();

   /**
    * Where the current step crosses a cell edge. The value (-1, -1) means no crossing.
    */
   Point hitPoint = new Point();

   Actor hitBubble;

   /**
    * Set by collide when a cell is popped. If it is still false after a collision, update returns
    * early, because the shot stopped or is about to bounce.
    */
   boolean hitFlag = false;

   /**
    * Shots used and cells popped in the current level. init does not reset them; checkLevelEnd
    * compares them with the stage's limits.
    */
   static int shotCount;

   static int popCount;

   static boolean failed;

   static boolean cleared;

   /**
    * Secondary projectiles spawned by '2' cells, each removed after 5 frames or when it hits a
    * stopping cell.
    */
   static Vector flyingBalls = new Vector();

   /**
    * Growing-step projectiles spawned by 'a' cells, removed once they fall 19 pixels past the
    * bottom of the screen.
    */
   static Vector fallingBubbles = new Vector();

   /**
    * Cells queued by a '5' hit. updatePopping pops them on the next active frame.
    */
   static Vector poppingBubbles = new Vector();

   /**
    * A bounce that collide has recorded and the next update applies through reflectAngle.
    */
   boolean pendingSelect;

   /**
    * Set by checkOverlap when the shot starts inside a cell, so that findSnap tests every edge
    * whatever the direction. update clears it after each moving step.
    */
   boolean snapMode;

   /**
    * Edge of the cell that findSnap hit: 1 left, 2 right, 3 top, 4 bottom. reflectAngle and arm
    * read it.
    */
   int sideEdge;

   /**
    * True while the shooter is in the aiming phase. Shared by all instances; launch clears it.
    */
   static boolean aimPhase;

   /**
    * After the shot stops on a 'j' or 'k' cell or in multi mode, update runs checkBubbleHit for
    * the next six frames, counted by dropTicks.
    */
   boolean dropping;

   int dropTicks;

   /**
    * Offset tables for the aim sprite, indexed by the five-degree step within a quarter turn. Each
    * has 19 entries, so steps 0 through 18 are valid.
    */
   private static final byte[] aimOffsetX = new byte[] { 3, 3, 6, 6, 8, 9,
         10, 11, 12, 13, 13, 15, 15, 16, 16, 17, 17, 17, 16 };

   private static final byte[] aimOffsetY = new byte[] { 0, -1, -1, -1, -1,
         -1, -1, -1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 3 };

   /**
    * Matching per-step offset tables for the shooter sprite. paintAim reads them only while
    * aiming.
    */
   private static final byte[] snapOffsetX = new byte[] { 1, 0, 0, 0, 0, 0,
         -1, 0, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 };

   private static final byte[] snapOffsetY = new byte[] { 12, 13, 12, 12, 11,
         11, 10, 9, 8, 8, 7, 6, 5, 4, 3, 3, 2, 1, 0 };

   /**
    * Seven-entry offset tables for the multi-shot cursor, indexed by multiCounter modulo 7.
    */
   private static final byte[] cursorOffsetX = new byte[] { 11, 2, 3, 10, 10, 9,
         10 };

   private static final byte[] cursorOffsetY = new byte[] { 7, 12, 6, 2, 9, 13,
         8 };

   /**
    * Seven-entry offsets for the two extra rays of a multi-shot: entry 0 offsets the start and the
    * guideIndex entry offsets the end.
    */
   private static final byte[] firstRayOffsetX = new byte[] { -10, 0, 9, 11, 0,
         -8, -9 };

   private static final byte[] firstRayOffsetY = new byte[] { -6, -11, -6, 6, 10,
         5, -3 };

   private static final byte[] secondRayOffsetX = new byte[] { 10, 11, -2, -10, -9,
         2, 10 };

   private static final byte[] secondRayOffsetY = new byte[] { -6, 8, 13, 6, -8,
         -12, -7 };

   /**
    * Where the shooter sprite is drawn, and with which transform. paintAim updates them only while
    * aiming, so the sprite stays put during flight.
    */
   private static int snapX;

   private static int snapY;

   private static int snapSide;

   private static int spriteIndex;

   /**
    * Extra length added to the shot vector while aiming, giving 22 pixels in place of 15.
    */
   private static int aimExtension = 7;

   /**
    * Angle that init restores. It starts at the raw value 4, and launch overwrites it with each
    * launch angle.
    */
   private int defaultAngle = 4;

   private boolean active;

   /**
    * Frame counter for the effect that a '5' hit starts. paint advances it and clears
    * effectRunning once the counter reaches effectLength.
    */
   public static int effectFrame = 0;

   public static int effectLength = 9;

   public static boolean effectRunning = false;

   /**
    * Time of the last accepted rotation. It is static, so the 60 ms throttle is shared by every
    * instance.
    */
   private static long lastTick = 0;

   /**
    * Cell that queued the pending bounce. update arms it again after reflecting.
    */
   private Actor selectedBubble;

   public Image imageA;

   public Image imageB;

   public Image imageC;

   /**
    * Countdown that selects the image pair drawn under the shooter base. See paint.
    */
   public int animFrame = 3;

   /**
    * Stage titles for which a bounce off an 'l' cell still re-anchors the shot.
    */
   private String[] titles;

   public static int turnCount = 0;

   /**
    * Multi-shot state, enabled at fire when specialShot is set. Phase 1 flies normally; phase 2
    * takes its deltas from the guide, and multiCounter counts frames in flight.
    */
   private boolean multiMode = false;

   private int multiPhase = 1;

   private int multiCounter = 0;

   private FlyingGuide guide;

   private int idleCounter;

   /**
    * Index into the ray and cursor tables for the extra rays. showGuide sets it.
    */
   private int guideIndex;

   public static boolean specialShot;

   static boolean resetFlag = false;

   public static int tutorialStep = 0;

   /**
    * A key press that has not yet been matched by its release. keyPressed and keyReleased use it
    * to pair events.
    */
   public static boolean keyPending = false;

   public static boolean replay = false;

   /**
    * Key currently held, or 0 after a press with key code 0. update launches once it is 0 and the
    * meter has started.
    */
   public byte heldKey = 0;

   public byte lastKey = 0;

   /**
    * When set, releasing the fire key does not launch.
    */
   public static boolean keysLocked = false;

   /**
    * Set by a '5' hit to hide the aim beam and the aim sprite; init clears it.
    */
   private boolean hidden = false;

   /**
    * Set when launching at angle 0 or raw 4. The angle becomes 5 and updateVelocity forces deltaX
    * to the raw value 4, keeping the computed x in savedAngle.
    */
   private boolean straightShot = false;

   private int savedAngle;

   /**
    * Sprite map of the current stage. It is fetched again before each batch of lookups, so a stage
    * change is picked up.
    */
   SpriteList bubbleMap;

   /**
    * A rotation key that is still held. update repeats rotateLeft (code 2) or rotateRight (code 5)
    * each frame until the key is released.
    */
   private boolean actionQueued;

   private int actionCode;

   /**
    * Stores the host and the aiming anchor, then runs init, so the shooter starts in the aiming
    * phase.
    */
   public ShooterBoard(GameCanvas host, int originX, int originY) {
      this.titles = new String[] { "Parallel", "D in the D" };
      this.host = host;
      this.originX = originX;
      this.originY = originY;
      init();
   }

   /**
    * Returns the shooter to aiming and empties all three shared projectile lists. Counters and the
    * cleared and failed flags are left for the level code to reset.
    */
   void init() {
      this.dropping = false;
      this.hidden = false;
      this.swingUp = true;
      keyPending = false;
      started = false;
      ready = true;
      turnCount = 0;
      power = 1;
      // Restores the last launch direction, or the raw value 4 before the first launch.
      angle = defaultAngle;
      aimPhase = true;
      snapMode = false;
      fallingBubbles.removeAllElements();
      flyingBalls.removeAllElements();
      poppingBubbles.removeAllElements();
      tutorialStep = 0;
   }

   /**
    * Turns a ratio from pulse, already clamped to at most 1, into an angle in this class's
    * fixed-point degrees. It runs FixedMath.toAngle and then multiplies by a fixed factor.
    */
   private int scaleAngle(int degrees) {
      return FixedMath.mul(FixedMath.toAngle(degrees), 3754936);
   }

   /**
    * Both helpers scale their argument by the same constant before the FixedMath trig call. Every
    * caller passes an angle in this class's fixed-point degrees.
    */
   private int cos(int degrees) {
      return FixedMath.cos(FixedMath.mul(1143, degrees));
   }

   private int sin(int degrees) {
      return FixedMath.sin(FixedMath.mul(1143, degrees));
   }

   /**
    * x component of a vector of the given magnitude pointing at angle. Each quadrant uses the
    * complementary angle, so the result is positive in the first two quadrants and negative in the
    * last two. Example: at 90 it is cos(0) × m, which is all of m to the right; at 270 it is -m.
    */
   private int offsetX(int angle, int magnitude) {
      if (angle >= 4 && angle <= angleQuarter1) {
         return FixedMath.mul(cos(angleQuarter1 - angle), magnitude);
      }
      if (angle > angleQuarter1 && angle <= angleHalf) {
         return FixedMath.mul(sin(angleHalf - angle), magnitude);
      }
      if (angle > angleHalf && angle <= angleQuarter3) {
         return FixedMath.mul(
               FixedMath.mul(FixedMath.toFixed(-1), cos(angleQuarter3 - angle)),
               magnitude);
      }
      if (angle > angleHalf && angle <= angleFull) {
         return FixedMath.mul(
               FixedMath.mul(FixedMath.toFixed(-1), sin(angleFull - angle)),
               magnitude);
      }
      // Angles below the raw value 4 match no range and yield the raw value 4.
      return 4;
   }

   /**
    * y component in screen terms, where negative is up. Example: at 180 it is cos(0) × m, which is
    * all of m downward; in the first quadrant it is -sin(90 - a) × m.
    */
   private int offsetY(int angle, int magnitude) {
      if (angle >= 4 && angle <= angleQuarter1) {
         return FixedMath.mul(
               FixedMath.mul(FixedMath.toFixed(-1), sin(angleQuarter1 - angle)),
               magnitude);
      }
      if (angle > angleQuarter1 && angle <= angleHalf) {
         return FixedMath.mul(cos(angleHalf - angle), magnitude);
      }
      if (angle > angleHalf && angle <= angleQuarter3) {
         return FixedMath.mul(sin(angleQuarter3 - angle), magnitude);
      }
      if (angle > angleHalf && angle <= angleFull) {
         return FixedMath.mul(
               FixedMath.mul(FixedMath.toFixed(-1), cos(angleFull - angle)),
               magnitude);
      }
      return 4;
   }

   /**
    * Velocity is the shot along angle plus the jitter pull along turnAngle. pulse later turns the
    * sum back into angle, so the pull bends the path a little more each frame.
    */
   private void updateVelocity() {
      deltaX = offsetX(angle, speed) + offsetX(turnAngle, jitter);
      if (this.straightShot) {
         this.savedAngle = deltaX;
         deltaX = 4;
      }
      deltaY = offsetY(angle, speed) + offsetY(turnAngle, jitter);
   }

   /**
    * Gathers the 5×5 block of cells around the cell that contains the point, in column-major
    * order. Cells are 14 pixels wide and 19 tall. Example: x = cellOffsetX + 30 gives column 2 and
    * covers columns 0 to 4. Empty cells stay null.
    */
   private Actor[] collectNeighbors(int screenX, int screenY, boolean sort) {
      Actor[] neighbors = new Actor[25];
      this.bubbleMap = this.host.gameWorld.stage.getSprites();
      int col = (screenX - Actor.cellOffsetX) / 14;
      int row = (screenY - Actor.cellOffsetY) / 19;
      int index = 0;
      int c = col - 2;
      while (true) {
         if (c > col + 2) {
            break;
         }
         for (int r = row - 2; r <= row + 2; r++) {
            neighbors[index] = this.bubbleAt(c, r);
            index++;
         }
         c++;
      }
      // With sort set, each cell's distance to the point is stored on the actor, and
      // sortByDistance then orders the array by it.
      if (sort) {
         for (int k = 0; k < neighbors.length; k++) {
            Actor bubble = neighbors[k];
            if (bubble != null) {
               int dx = FixedMath.toFixed(bubble.x) - FixedMath.toFixed(screenX);
               int dy = FixedMath.toFixed(bubble.y) - FixedMath.toFixed(screenY);
               bubble.distance = FixedMath.toInt(FixedMath.sqrt(
                     FixedMath.mul(dx, dx) + FixedMath.mul(dy, dy)));
            }
         }
      }
      if (sort) {
         this.sortByDistance(neighbors);
      }
      return neighbors;
   }

   // Collects the cells lying ahead of a shot in its direction of travel;
   // mode selects how many rings of cells are gathered.
   private Actor[] collectRing(int screenX, int screenY, boolean sort, int mode,
         int angle) {
      Actor[] neighbors = null;
      this.bubbleMap = this.host.gameWorld.stage.getSprites();
      // The block is (mode + 1) squared cells: 4, 9, 16 or 25. Callers pick mode 1 to 4 from the
      // step length, so the block reaches as far as the shot travels.
      if (mode == 1) {
         neighbors = new Actor[4];
      } else if (mode == 2) {
         neighbors = new Actor[9];
      } else if (mode == 3) {
         neighbors = new Actor[16];
      } else if (mode == 4) {
         neighbors = new Actor[25];
      }
      int col = (screenX - Actor.cellOffsetX) / 14;
      int row = (screenY - Actor.cellOffsetY) / 19;
      int index = 0;
      int k;
      // Moving up and right, the block grows to higher columns and lower rows from the current
      // cell. The other branches mirror this: right and down, left and down, left and up.
      if (angle >= 4 && angle <= angleQuarter1) {
         neighbors[index++] = this.bubbleAt(col, row);
         neighbors[index++] = this.bubbleAt(col, row - 1);
         neighbors[index++] = this.bubbleAt(col + 1, row);
         neighbors[index++] = this.bubbleAt(col + 1, row - 1);
         if (mode > 1) {
            neighbors[index++] = this.bubbleAt(col, row - 2);
            neighbors[index++] = this.bubbleAt(col + 1, row - 2);
            neighbors[index++] = this.bubbleAt(col + 2, row);
            neighbors[index++] = this.bubbleAt(col + 2, row - 1);
            neighbors[index++] = this.bubbleAt(col + 2, row - 2);
         }
         // Mode 3 adds the next row and then the next column. Mode 4 repeats this with one more of
         // each, giving 16 and then 25 entries exactly.
         if (mode >= 3) {
            neighbors[index++] = this.bubbleAt(col, row - 3);
            neighbors[index++] = this.bubbleAt(col + 1, row - 3);
            neighbors[index++] = this.bubbleAt(col + 2, row - 3);
            for (k = 0; k < 4; k++) {
               neighbors[index++] = this.bubbleAt(col + 3, row - k);
            }
         }
         if (mode >= 4) {
            neighbors[index++] = this.bubbleAt(col, row - 4);
            neighbors[index++] = this.bubbleAt(col + 1, row - 4);
            neighbors[index++] = this.bubbleAt(col + 2, row - 4);
            for (k = 0; k < 5; k++) {
               neighbors[index++] = this.bubbleAt(col + 4, row - k);
            }
         }
      } else if (angle > angleQuarter1 && angle <= angleHalf) {
         neighbors[index++] = this.bubbleAt(col, row);
         neighbors[index++] = this.bubbleAt(col, row + 1);
         neighbors[index++] = this.bubbleAt(col + 1, row);
         neighbors[index++] = this.bubbleAt(col + 1, row + 1);
         if (mode > 1) {
            neighbors[index++] = this.bubbleAt(col + 1, row + 2);
            neighbors[index++] = this.bubbleAt(col, row + 2);
            neighbors[index++] = this.bubbleAt(col + 2, row);
            neighbors[index++] = this.bubbleAt(col + 2, row + 1);
            neighbors[index++] = this.bubbleAt(col + 2, row + 2);
         }
         if (mode >= 3) {
            neighbors[index++] = this.bubbleAt(col, row + 3);
            neighbors[index++] = this.bubbleAt(col + 1, row + 3);
            neighbors[index++] = this.bubbleAt(col + 2, row + 3);
            for (k = 0; k < 4; k++) {
               neighbors[index++] = this.bubbleAt(col + 3, row + k);
            }
         }
         if (mode >= 4) {
            neighbors[index++] = this.bubbleAt(col, row + 4);
            neighbors[index++] = this.bubbleAt(col + 1, row + 4);
            neighbors[index++] = this.bubbleAt(col + 2, row + 4);
            for (k = 0; k < 5; k++) {
               neighbors[index++] = this.bubbleAt(col + 4, row + k);
            }
         }
      } else if (angle > angleHalf && angle <= angleQuarter3) {
         neighbors[index++] = this.bubbleAt(col, row);
         neighbors[index++] = this.bubbleAt(col, row + 1);
         neighbors[index++] = this.bubbleAt(col - 1, row);
         neighbors[index++] = this.bubbleAt(col - 1, row + 1);
         if (mode > 1) {
            neighbors[index++] = this.bubbleAt(col, row + 2);
            neighbors[index++] = this.bubbleAt(col - 1, row + 2);
            neighbors[index++] = this.bubbleAt(col - 2, row);
            neighbors[index++] = this.bubbleAt(col - 2, row + 1);
            neighbors[index++] = this.bubbleAt(col - 2, row + 2);
         }
         if (mode >= 3) {
            neighbors[index++] = this.bubbleAt(col, row + 3);
            neighbors[index++] = this.bubbleAt(col - 1, row + 3);
            neighbors[index++] = this.bubbleAt(col - 2, row + 3);
            for (k = 0; k < 4; k++) {
               neighbors[index++] = this.bubbleAt(col - 3, row + k);
            }
         }
         if (mode >= 4) {
            neighbors[index++] = this.bubbleAt(col, row + 4);
            neighbors[index++] = this.bubbleAt(col - 1, row + 4);
            neighbors[index++] = this.bubbleAt(col - 2, row + 4);
            for (k = 0; k < 5; k++) {
               neighbors[index++] = this.bubbleAt(col - 4, row + k);
            }
         }
      } else if (angle > angleQuarter3 && angle <= angleFull) {
         neighbors[index++] = this.bubbleAt(col, row);
         neighbors[index++] = this.bubbleAt(col, row - 1);
         neighbors[index++] = this.bubbleAt(col - 1, row);
         neighbors[index++] = this.bubbleAt(col - 1, row - 1);
         if (mode > 1) {
            neighbors[index++] = this.bubbleAt(col, row - 2);
            neighbors[index++] = this.bubbleAt(col - 1, row - 2);
            neighbors[index++] = this.bubbleAt(col - 2, row);
            neighbors[index++] = this.bubbleAt(col - 2, row - 1);
            neighbors[index++] = this.bubbleAt(col - 2, row - 2);
         }
         if (mode >= 3) {
            neighbors[index++] = this.bubbleAt(col, row - 3);
            neighbors[index++] = this.bubbleAt(col - 1, row - 3);
            neighbors[index++] = this.bubbleAt(col - 2, row - 3);
            for (k = 0; k < 4; k++) {
               neighbors[index++] = this.bubbleAt(col - 3, row - k);
            }
         }
         if (mode >= 4) {
            neighbors[index++] = this.bubbleAt(col, row - 4);
            neighbors[index++] = this.bubbleAt(col - 1, row - 4);
            neighbors[index++] = this.bubbleAt(col - 2, row - 4);
            for (k = 0; k < 5; k++) {
               neighbors[index++] = this.bubbleAt(col - 4, row - k);
            }
         }
      }
      // A direction below the raw value 4 matches no branch and leaves every entry null, so
      // nothing is tested.
      if (sort) {
         for (k = 0; k < neighbors.length; k++) {
            Actor bubble = neighbors[k];
            if (bubble != null) {
               int dx = FixedMath.toFixed(bubble.x)
                     - FixedMath.toFixed(screenX);
               int dy = FixedMath.toFixed(bubble.y)
                     - FixedMath.toFixed(screenY);
               bubble.distance = FixedMath.toInt(FixedMath.sqrt(
                     FixedMath.mul(dx, dx) + FixedMath.mul(dy, dy)));
            }
         }
      }
      if (sort) {
         this.sortByDistance(neighbors);
      }
      return neighbors;
   }

   // Cells are keyed by column in the high byte and row in the low byte.
   Actor bubbleAt(int col, int row) {
      // Example: column 2, row 5 gives the key 2 × 256 + 5 = 517. An empty cell yields null.
      return (Actor) this.bubbleMap.get((col << 8) + row);
   }

   /**
    * Selection sort in ascending distance. A slot holding null keeps it, because a null never wins
    * or loses a comparison, so only the non-null entries are ordered among themselves. With <=,
    * ties pick the later index.
    */
   private void sortByDistance(Actor[] arr) {
      for (int i = 0; i < arr.length - 1; i++) {
         int minIndex = i;
         for (int j = i + 1; j < arr.length; j++) {
            if (arr[j] != null && arr[minIndex] != null
                  && arr[j].distance <= arr[minIndex].distance) {
               minIndex = j;
            }
         }
         Actor temp = arr[i];
         arr[i] = arr[minIndex];
         arr[minIndex] = temp;
      }
   }

   private void updateFallingBubbles() {
      // Iterates from the end, so removing the current bubble does not skip the next one.
      for (int i = fallingBubbles.size() - 1; i >= 0; i--) {
         FallingBubble bubble = (FallingBubble) fallingBubbles
               .elementAt(i);
         // The step length is the bubble's radius, which grows by radiusGrowth each frame, so each
         // step is longer than the last.
         bubble.deltaX = this.offsetX(FallingBubble.fallAngle,
               bubble.radius);
         bubble.deltaY = this.offsetY(FallingBubble.fallAngle,
               bubble.radius);
         bubble.radius += FallingBubble.radiusGrowth;
         // The step starts at an offset of (7, 19) from the bubble's position, and it is this
         // segment that is tested against cell edges.
         this.fallStart.set(bubble.x + 7, bubble.y + 19);
         this.fallEnd.set(bubble.x + 7 + FixedMath.toInt(bubble.deltaX),
               bubble.y + 19 + FixedMath.toInt(bubble.deltaY));
         this.fallPath.setEnds(this.fallStart, this.fallEnd);
         Actor[] neighbors = null;
         // Lookahead grows with the step: radius below 9 uses mode 1, below 19 mode 2, below 38
         // mode 3, and longer steps mode 4.
         if (FixedMath.toInt(bubble.radius) < 9) {
            neighbors = this.collectRing(bubble.x, bubble.y, false, 1,
                  FallingBubble.fallAngle);
         } else if (FixedMath.toInt(bubble.radius) < 19) {
            neighbors = this.collectRing(bubble.x, bubble.y, false, 2,
                  FallingBubble.fallAngle);
         } else if (FixedMath.toInt(bubble.radius) < 38) {
            neighbors = this.collectRing(bubble.x, bubble.y, false, 3,
                  FallingBubble.fallAngle);
         } else {
            neighbors = this.collectRing(bubble.x, bubble.y, false, 4,
                  FallingBubble.fallAngle);
         }
         this.hitBubble = null;
         // Every live cell in the block is tested, so one step can hit several cells. collide may
         // remove the bubble from the list, and the later removeElement on an already removed
         // bubble changes nothing.
         for (int k = 0; k < neighbors.length; k++) {
            Actor neighbor = neighbors[k];
            if (neighbor != null && neighbor.isAlive()) {
               this.findSnap(neighbor, this.fallPath, FallingBubble.fallAngle);
               if (this.hitPoint.x != -1 || this.hitPoint.y != -1) {
                  this.hitFlag = false;
                  this.collide(neighbor, false, null, bubble, false);
               }
            }
         }
         bubble.x += FixedMath.toInt(bubble.deltaX);
         bubble.y += FixedMath.toInt(bubble.deltaY);
         if (bubble.y > GameCanvas.screenHeight + 19) {
            fallingBubbles.removeElement(bubble);
         }
      }
   }

   private void updateFlyingBalls() {
      // Flying balls move at FlyingBall.speed along their own angle. Only the 2×2 block ahead is
      // checked, because the step is short.
      for (int i = flyingBalls.size() - 1; i >= 0; i--) {
         FlyingBall ball = (FlyingBall) flyingBalls
               .elementAt(i);
         ball.deltaX = this.offsetX(ball.angle, FlyingBall.speed);
         ball.deltaY = this.offsetY(ball.angle, FlyingBall.speed);
         this.dartStart.set(ball.x, ball.y);
         this.dartEnd.set(ball.x + FixedMath.toInt(ball.deltaX),
               ball.y + FixedMath.toInt(ball.deltaY));
         this.dartPath.setEnds(this.dartStart, this.dartEnd);
         Actor[] neighbors = this.collectRing(ball.x, ball.y, false, 1,
               ball.angle);
         this.hitBubble = null;
         for (int k = 0; k < neighbors.length; k++) {
            Actor neighbor = neighbors[k];
            if (neighbor != null && neighbor.isAlive()) {
               this.findSnap(neighbor, this.dartPath, ball.angle);
               if (this.hitPoint.x != -1 || this.hitPoint.y != -1) {
                  this.hitFlag = false;
                  this.collide(neighbor, false, ball, null, false);
               }
            }
         }
         ball.x += FixedMath.toInt(ball.deltaX);
         ball.y += FixedMath.toInt(ball.deltaY);
         // Each ball lives for 5 frames: age reaches 5 on the fifth move and the ball is then
         // dropped.
         ball.age++;
         this.computeTrail(ball);
         if (ball.age >= 5) {
            flyingBalls.removeElement(ball);
         }
      }
   }

   /**
    * Pops every queued cell through collide with doDamage set, so '6' cells skip marking their
    * neighbours and 'j' cells only activate.
    */
   private void updatePopping() {
      for (int i = poppingBubbles.size() - 1; i >= 0; i--) {
         Actor victim = (Actor) poppingBubbles.elementAt(i);
         this.collide(victim, false, null, null, true);
         poppingBubbles.removeElement(victim);
      }
   }

   /**
    * Checks the five cells above this one (three two rows up, and the left and right cells one row
    * up) for an 'l' cell or the ceiling. A hit raises hitLimit by one for the current frame's
    * collision tests.
    */
   private boolean isAttached(Actor bubble) {
      this.bubbleMap = this.host.gameWorld.stage.getSprites();
      int row = bubble.row;
      int col = bubble.col;
      if (this.isTargetBubble(this.bubbleAt(col - 1, row - 2))
            || this.isTargetBubble(this.bubbleAt(col, row - 2))
            || this.isTargetBubble(this.bubbleAt(col + 1, row - 2))
            || this.isTargetBubble(this.bubbleAt(col - 1, row - 1))
            || this.isTargetBubble(this.bubbleAt(col + 1, row - 1))) {
         this.hitLimit = this.minBounce + 1;
         return true;
      }
      return false;
   }

   /**
    * Reports whether the stage title is one of the entries in titles. A stage without a title
    * never matches.
    */
   public boolean isTitleMatch() {
      String title = this.host.gameWorld.getStage().getTitle();
      if (title == null) {
         return false;
      }
      for (int i = 0; i < this.titles.length; i++) {
         if (title.equals(this.titles[i])) {
            return true;
         }
      }
      return false;
   }

   /**
    * Per-frame order: reset hitLimit, launch on release, advance secondary projectiles and chained
    * pops, run the tutorial aim, move the shot, test for level end, then refresh the aim geometry,
    * power meter, multi-shot phase and held rotation.
    */
   public void update() {
      this.hitLimit = this.minBounce;
      if (this.active) {
         // A press with key code 0 sets heldKey to 0. Once fire has started the meter, this
         // launches the shot.
         if (this.heldKey == 0 && this.started && !replay) {
            this.launch();
         }
         if (flyingBalls.size() > 0) {
            this.updateFlyingBalls();
         }
         if (fallingBubbles.size() > 0) {
            this.updateFallingBubbles();
         }
      }
      if (this.active && poppingBubbles.size() > 0) {
         this.updatePopping();
      }
      if (!this.isPaused()) {
         // Tutorial step 1, or any nonzero step while the angle is not 35, sweeps the aim back
         // and forth by itself; step 2 snaps to 35 and fires.
         if (tutorialStep == 1 || FixedMath.toInt(angle) != 35
               && tutorialStep != 0) {
            // Sweeps right until the angle is between 90 and 100, then left until it reaches raw 4
            // or 350 and above.
            if (this.swingUp) {
               this.rotateRight();
               if (FixedMath.toInt(angle) >= 90
                     && FixedMath.toInt(angle) <= 100) {
                  this.swingUp = false;
               }
            } else {
               this.rotateLeft();
               if (angle <= 4 || FixedMath.toInt(angle) >= 350) {
                  this.swingUp = true;
               }
            }
         } else if (tutorialStep == 2) {
            angle = FixedMath.toFixed(35);
            this.fire();
         } else if (tutorialStep == 3) {
            this.fire();
         }
      }
      if (!this.ready) {
         // Applies the bounce that the last collision queued. The shot is re-anchored at the hit
         // point unless it struck an 'l' cell and the title does not match, or it struck a top
         // edge while unattached.
         if (this.pendingSelect) {
            this.reflectAngle();
            if (this.selectedBubble.getKind() != 'l'
                  || this.isTitleMatch()) {
               if (this.sideEdge != 3 || this.isAttached(this.selectedBubble)) {
                  this.initPosition();
               }
            }
            this.pendingSelect = false;
            this.selectedBubble.arm(false, this.sideEdge);
         }
         // In multi-shot phase 2 the guide sets the deltas; otherwise the velocity is rebuilt from
         // angle and speed.
         if (this.multiMode && this.multiPhase == 2) {
            this.showGuide();
         } else {
            this.updateVelocity();
         }
         if (!replay) {
            Actor[] neighbors = null;
            if (this.multiMode) {
               neighbors = this.collectNeighbors(this.ballX, this.ballY,
                     true);
            } else if (FixedMath.toInt(speed) < 7) {
               neighbors = this.collectRing(this.ballX, this.ballY, false,
                     1, angle);
            } else if (FixedMath.toInt(speed) < 14) {
               neighbors = this.collectRing(this.ballX, this.ballY, false,
                     2, angle);
            } else if (FixedMath.toInt(speed) < 28) {
               neighbors = this.collectRing(this.ballX, this.ballY, false,
                     3, angle);
            } else {
               neighbors = this.collectRing(this.ballX, this.ballY, false,
                     4, angle);
            }
            // A normal shot tests one segment. A multi-shot also tests two rays offset from it by
            // the ray tables.
            for (int i = 0; i < 3; i++) {
               if (!this.multiMode && i > 0) {
                  break;
               }
               this.hitBubble = null;
               if (i == 0) {
                  this.shotStart.set(this.ballX, this.ballY);
                  this.shotEnd.set(this.ballX + FixedMath.toInt(deltaX),
                        this.ballY + FixedMath.toInt(deltaY));
                  this.shotPath.setEnds(this.shotStart, this.shotEnd);
               } else if (i == 1) {
                  this.shotStart.set(this.ballX + firstRayOffsetX[0],
                        this.ballY + firstRayOffsetY[0]);
                  this.shotEnd.set(this.ballX + FixedMath.toInt(deltaX)
                        + firstRayOffsetX[this.guideIndex], this.ballY
                        + FixedMath.toInt(deltaY)
                        + firstRayOffsetY[this.guideIndex]);
                  this.shotPath.setEnds(this.shotStart, this.shotEnd);
               } else if (i == 2) {
                  this.shotStart.set(this.ballX + secondRayOffsetX[0],
                        this.ballY + secondRayOffsetY[0]);
                  this.shotEnd.set(this.ballX + FixedMath.toInt(deltaX)
                        + secondRayOffsetX[this.guideIndex], this.ballY
                        + FixedMath.toInt(deltaY)
                        + secondRayOffsetY[this.guideIndex]);
                  this.shotPath.setEnds(this.shotStart, this.shotEnd);
               }
               for (int k = 0; k < neighbors.length; k++) {
                  this.hitBubble = neighbors[k];
                  if (this.hitBubble != null && this.hitBubble.isAlive()) {
                     this.findSnap(this.hitBubble, this.shotPath, angle);
                     if (this.hitPoint.x != -1 || this.hitPoint.y != -1) {
                        this.hitFlag = false;
                        this.collide(this.hitBubble, true, null, null,
                              false);
                        // A cell that pops sets hitFlag and the shot passes through it. Any other
                        // collision returns here, which skips this frame's movement and off-screen
                        // test.
                        if (!this.hitFlag) {
                           if (this.multiMode) {
                              this.multiCounter++;
                           }
                           return;
                        }
                     }
                  }
               }
            }
         }
         // The shot moves by its pivot. updatePosition derives ball and origin from the pivot, and
         // pulse turns the new deltas back into angle and speed.
         this.pivotX += FixedMath.toInt(deltaX);
         this.pivotY += FixedMath.toInt(deltaY);
         if (!this.multiMode || this.multiPhase == 1) {
            this.pulse();
         }
         this.checkSnapHit();
         this.snapMode = false;
      } else if (this.dropping) {
         this.checkBubbleHit();
         this.dropTicks++;
         if (this.dropTicks > 5) {
            this.dropTicks = 0;
            this.dropping = false;
         }
      }
      // The level is judged only when every shooter in play is ready and not dropping (the side
      // shooters count only while hasSubHunters is set and they exist), no shooter is aiming, all
      // three lists are empty and no effect is running.
      if ((LevelScreen.hasSubHunters && this.host.gameWorld.hunterLeft != null
            && this.host.gameWorld.hunterLeft.ready
            && this.host.gameWorld.hunterRight.ready
            && this.host.gameWorld.hunter.ready
            && !this.host.gameWorld.hunter.dropping
            && !this.host.gameWorld.hunterLeft.dropping
            && !this.host.gameWorld.hunterRight.dropping
            || (!LevelScreen.hasSubHunters || this.host.gameWorld.hunterLeft == null)
                  && this.host.gameWorld.hunter.ready
                  && !this.host.gameWorld.hunter.dropping)
            && !aimPhase && poppingBubbles.size() <= 0
            && flyingBalls.size() <= 0 && fallingBubbles.size() <= 0
            && !effectRunning) {
         this.checkLevelEnd();
      }
      this.updatePosition();
      // The aim beam is rebuilt only while this shooter is aiming. turnCount is only ever set to
      // zero in this class, which keeps the modulo test true.
      if (this.ready && aimPhase && this.active
            && (turnCount % 2 == 0 || !this.started)) {
         this.updateAimPoints();
      }
      if (this.started && this.active
            && (turnCount % 2 == 0 || !this.started)) {
         this.pulseTurn();
      }
      if (this.multiMode && !this.ready) {
         this.multiCounter++;
      }
      // A multi-shot switches to the guide once its frame count passes two thirds of power while
      // moving down. Example: at power 30 this happens from frame 21.
      if (this.multiCounter > this.power * 2 / 3 && deltaY > 0
            && this.multiMode) {
         this.multiPhase = 2;
      }
      // While a rotation key is held, the rotation is repeated each frame, subject to the 60 ms
      // throttle.
      if (this.actionQueued) {
         if (this.actionCode == 2) {
            this.rotateLeft();
            return;
         }
         if (this.actionCode == 5) {
            this.rotateRight();
         }
      }
   }

   /**
    * Scans a grid of 12 columns by 9 rows for a live cell whose box, widened by one pixel,
    * contains the ball point, and collides with the first one found.
    */
   private void checkBubbleHit() {
      this.bubbleMap = this.host.gameWorld.stage.getSprites();
      for (int i = 0; i < 12; i++) {
         for (int j = 0; j < 9; j++) {
            Actor bubble = this.bubbleAt(i, j);
            if (bubble != null && bubble.isAlive() && this.ballX >= bubble.x
                  && this.ballX <= bubble.x + 14 + 1) {
               if (this.ballY >= bubble.y
                     && this.ballY <= bubble.y + 19 + 1) {
                  this.collide(bubble, true, null, null, false);
                  return;
               }
            }
         }
      }
   }

   /**
    * The guide is built once per special shot, because fire clears it. It runs from the ball to
    * the shooter sprite's position at speed power + 20, repeating and bouncing.
    */
   private void showGuide() {
      if (this.guide == null) {
         this.guide = new FlyingGuide();
         this.guide.start(new Point(this.ballX, this.ballY),
               new Point(snapX, snapY), this.power + 20, 0);
         this.guide.setRepeat(true);
         this.guide.setBounce(true);
      }
      // Each frame the guide advances by 0.1, and its position is copied into deltaX and deltaY in
      // fixed point.
      this.guide.advance(FixedMath.fromString("0.1"));
      deltaX = FixedMath.toFixed(this.guide.position.x);
      deltaY = FixedMath.toFixed(this.guide.position.y);
      this.guideIndex = 1;
      // Keeps guideIndex inside the seven-entry tables.
      if (this.guideIndex > cursorOffsetX.length - 1) {
         this.guideIndex = 0;
      }
   }

   /**
    * Ends a replay if one is running, then returns the shooter to aiming with speed at the raw
    * value 4. The next updatePosition puts the ball back at the anchor.
    */
   private void resetShot() {
      if (replay) {
         replay = false;
         LevelScreen.slideX = GameCanvas.screenWidth;
         this.resetForReplay(true);
      }
      turnCount = 0;
      this.speed = 4;
      this.ready = true;
      this.updatePosition();
   }

   private void addFalling(Actor origin) {
      fallingBubbles.addElement(new FallingBubble(origin.x, origin.y));
   }

   /**
    * Sends eight balls out from the cell's position offset by (7, 9): at raw 4 and at 45, 90, 135,
    * 180, 230, 270 and 315 degrees, all at magnitude 20.
    */
   private void spawnFlyers(Actor origin) {
      flyingBalls.addElement(new FlyingBall(origin.x + 7, origin.y + 9, 4,
            FixedMath.toFixed(20)));
      flyingBalls.addElement(new FlyingBall(origin.x + 7, origin.y + 9,
            FixedMath.toFixed(45), FixedMath.toFixed(20)));
      flyingBalls.addElement(new FlyingBall(origin.x + 7, origin.y + 9,
            FixedMath.toFixed(90), FixedMath.toFixed(20)));
      flyingBalls.addElement(new FlyingBall(origin.x + 7, origin.y + 9,
            FixedMath.toFixed(135), FixedMath.toFixed(20)));
      flyingBalls.addElement(new FlyingBall(origin.x + 7, origin.y + 9,
            FixedMath.toFixed(180), FixedMath.toFixed(20)));
      flyingBalls.addElement(new FlyingBall(origin.x + 7, origin.y + 9,
            FixedMath.toFixed(230), FixedMath.toFixed(20)));
      flyingBalls.addElement(new FlyingBall(origin.x + 7, origin.y + 9,
            FixedMath.toFixed(270), FixedMath.toFixed(20)));
      flyingBalls.addElement(new FlyingBall(origin.x + 7, origin.y + 9,
            FixedMath.toFixed(315), FixedMath.toFixed(20)));
      // The trail is recomputed for every ball in the list, including any that were already
      // flying.
      for (int i = 0; i < flyingBalls.size(); i++) {
         FlyingBall ball = (FlyingBall) flyingBalls
               .elementAt(i);
         this.computeTrail(ball);
      }
   }

   /**
    * Handles the shot or a projectile meeting a live cell. fire marks the main shot; flyingBall or
    * fallingBubble names a secondary source; doDamage marks a chained pop from poppingBubbles. Any
    * other caller passes null for the sources.
    */
   private void collide(Actor bubble, boolean fire, FlyingBall flyingBall,
         FallingBubble fallingBubble, boolean doDamage) {
      if (!bubble.isAlive()) {
         return;
      }
      // The ceiling stops secondary projectiles. For the main shot it re-anchors at the hit point,
      // then either ends the shot (in multi-shot, or when a slow shot hits a top edge) or queues a
      // bounce for the next update.
      if (bubble.isCeiling()) {
         if (!fire) {
            if (flyingBall != null) {
               flyingBalls.removeElement(flyingBall);
            }
            if (fallingBubble != null) {
               fallingBubbles.removeElement(fallingBubble);
            }
            return;
         }
         this.ballX = this.hitPoint.x;
         this.ballY = this.hitPoint.y;
         this.initPosition();
         if (this.multiMode) {
            this.dropping = true;
            this.resetShot();
            return;
         }
         if (this.sideEdge == 3 && this.speed <= this.hitLimit) {
            this.pendingSelect = false;
            this.resetShot();
            return;
         }
         this.selectedBubble = bubble;
         this.pendingSelect = true;
         return;
      }
      // The kinds in this first group pop without stopping the shot. '9' arms the side shooters
      // for the next shot, '8' makes the next shot a multi-shot, 'a' drops a falling bubble, and
      // '9', '3' and '8' each add one shot to the limit.
      switch (bubble.getKind()) {
      case '1':
      case '3':
      case '8':
      case '9':
      case 'a':
         ++popCount;
         this.hitFlag = true;
         bubble.activate();
         if (bubble.getKind() == '9') {
            LevelScreen.showPointer = true;
         }
         if (bubble.getKind() == '8') {
            specialShot = true;
         }
         if (bubble.getKind() == 'a') {
            this.addFalling(bubble);
         }
         if (bubble.getKind() == '9' || bubble.getKind() == '3'
               || bubble.getKind() == '8') {
            this.host.gameWorld.getStage().setShotLimit(
                  this.host.gameWorld.getStage().getShotLimit() + 1);
         }
         return;
      // Pops, sends out eight flying balls, and on one particular level shows the banner.
      case '2':
         ++popCount;
         this.hitFlag = true;
         bubble.activate();
         this.spawnFlyers(bubble);
         if (LevelScreen.levelId == 5182) {
            this.host.gameWorld.bannerShown = true;
         }
         return;
      // Starts the effect, hides the aim and ends the shot. Every live cell in the surrounding 5×5
      // block is queued for chained popping next frame. hitFlag stays false, so the calling update
      // returns.
      case '5': {
         effectFrame = 0;
         effectRunning = true;
         this.hidden = true;
         popCount++;
         bubble.activate();
         this.resetShot();
         Actor[] neighbors = this.collectNeighbors(bubble.x, bubble.y, false);
         for (int i = 0; i < neighbors.length; i++) {
            if (neighbors[i] != null && neighbors[i].isAlive()) {
               poppingBubbles.addElement(neighbors[i]);
            }
         }
         if (fallingBubble != null) {
            fallingBubbles.removeElement(fallingBubble);
         }
         if (LevelScreen.levelId == 5182) {
            this.host.gameWorld.bannerShown = true;
         }
      }
         return;
      // Pops. On a direct hit it marks the live neighbours of other kinds ('l', 'j', 'k' and other
      // '6' cells excepted); a chained pop only activates.
      case '6': {
         ++popCount;
         this.hitFlag = true;
         bubble.activate();
         Actor[] neighbors = this.collectNeighbors(bubble.x, bubble.y, false);
         if (doDamage) {
            return;
         }
         for (int i = 0; i < neighbors.length; i++) {
            if (this.isPoppable(neighbors[i]) && neighbors[i].getKind() != '6') {
               neighbors[i].setMarked(true);
            }
         }
      }
         return;
      // A chained pop only activates it. The main shot stops at the hit point and starts dropping,
      // a flying ball is removed, and the cell is activated in every case.
      case 'j':
         if (doDamage) {
            bubble.activate();
            return;
         }
         if (fire) {
            this.dropping = true;
            this.ballX = this.hitPoint.x;
            this.ballY = this.hitPoint.y;
            this.initPosition();
            this.resetShot();
         } else if (flyingBall != null) {
            flyingBalls.removeElement(flyingBall);
         }
         bubble.activate();
         return;
      // Never activated here. It stops the main shot at the hit point and removes any secondary
      // projectile that reaches it.
      case 'k':
         if (doDamage) {
            return;
         }
         if (fire) {
            this.dropping = true;
            this.ballX = this.hitPoint.x;
            this.ballY = this.hitPoint.y;
            this.initPosition();
            this.resetShot();
         } else {
            if (flyingBall != null) {
               flyingBalls.removeElement(flyingBall);
            }
            if (fallingBubble != null) {
               fallingBubbles.removeElement(fallingBubble);
            }
         }
         return;
      // Like the ceiling, but the cell is armed for the queued bounce, or disarmed when the shot
      // ends on it. Chained pops ignore it. Kinds not listed in this switch have no effect.
      case 'l':
         if (!doDamage) {
            if (fire) {
               this.ballX = this.hitPoint.x;
               this.ballY = this.hitPoint.y;
               this.initPosition();
               if (this.multiMode) {
                  this.dropping = true;
                  this.resetShot();
                  return;
               }
               if (this.sideEdge == 3 && this.speed <= this.hitLimit) {
                  this.pendingSelect = false;
                  this.resetShot();
                  bubble.arm(false, this.sideEdge);
                  return;
               }
               this.selectedBubble = bubble;
               this.pendingSelect = true;
               bubble.arm(true, this.sideEdge);
            } else {
               if (flyingBall != null) {
                  flyingBalls.removeElement(flyingBall);
               }
               if (fallingBubble != null) {
                  fallingBubbles.removeElement(fallingBubble);
               }
            }
         }
         return;
      }
   }

   /**
    * Mirrors the direction off the edge in sideEdge, then scales speed by 6/7. Example: 40 off a
    * left edge becomes 360 - 40 = 320, and off a top or bottom edge becomes 180 - 40 = 140. A
    * speed of 35 drops to 30.
    */
   private void reflectAngle() {
      if (angle >= 4 && angle <= angleQuarter1) {
         if (this.sideEdge == 1) {
            angle = angleFull - angle;
         } else {
            angle = angleHalf - angle;
         }
         this.speed = FixedMath.mul(this.speed,
               this.safeDivide(FixedMath.toFixed(6), FixedMath.toFixed(7)));
      } else if (angle > angleQuarter1 && angle <= angleHalf) {
         if (this.sideEdge == 1) {
            angle = angleQuarter3 - (angle - angleQuarter1);
         } else {
            angle = angleQuarter1 - (angle - angleQuarter1);
         }
         this.speed = FixedMath.mul(this.speed,
               this.safeDivide(FixedMath.toFixed(6), FixedMath.toFixed(7)));
      } else if (angle > angleHalf && angle <= angleQuarter3) {
         if (this.sideEdge == 2) {
            angle = angleQuarter1 + (angleQuarter3 - angle);
         } else {
            angle = angleQuarter3 + (angleQuarter3 - angle);
         }
         this.speed = FixedMath.mul(this.speed,
               this.safeDivide(FixedMath.toFixed(6), FixedMath.toFixed(7)));
      } else if (angle >= angleQuarter3 && angle <= angleFull) {
         if (this.sideEdge == 2) {
            angle = angleFull - angle;
         } else {
            angle = angleQuarter3 - (angle - angleQuarter3);
         }
         this.speed = FixedMath.mul(this.speed,
               this.safeDivide(FixedMath.toFixed(6), FixedMath.toFixed(7)));
      }
   }

   /**
    * Cells that stop the shot and can hold it up: live 'l' cells or the ceiling.
    */
   private boolean isTargetBubble(Actor bubble) {
      return bubble != null
            && bubble.isAlive()
            && (bubble.getKind() == 'l' || bubble.isCeiling());
   }

   /**
    * Cells that the shot does not pop. An edge between two such cells is skipped in findSnap.
    */
   private boolean isStuck(Actor bubble) {
      return bubble != null
            && bubble.isAlive()
            && (bubble.getKind() == 'l' || bubble.getKind() == 'j'
                  || bubble.getKind() == 'k' || bubble.isCeiling());
   }

   /**
    * Live cells that a '6' hit may mark: anything except 'l', 'j' and 'k'.
    */
   private boolean isPoppable(Actor bubble) {
      return bubble != null && bubble.isAlive()
            && bubble.getKind() != 'l' && bubble.getKind() != 'j'
            && bubble.getKind() != 'k';
   }

   // Tests the path against each open edge of the bubble; sideEdge records
   // which edge was hit (1 left, 3 top, 4 bottom, 2 right).
   private Point findSnap(Actor bubble, Line line, int angle) {
      // Starts from no hit and tries edges in the order left, top, bottom, right. An edge is tried
      // only if the direction faces it (or snapMode is set) and it is exposed, and only while no
      // earlier edge has hit.
      this.hitPoint.set(-1, -1);
      this.bubbleMap = this.host.gameWorld.stage.getSprites();
      Actor leftNeighbor = this.bubbleAt(bubble.col - 1, bubble.row);
      if (!this.isStuck(bubble) || !this.isStuck(leftNeighbor)) {
         if (this.snapMode || angle >= 4 && angle <= angleHalf) {
            // The edge line is tried at insets moving into the cell. When a pass finds a hit, the
            // next pass moves the point back by its own inset and stops. When no edge hits,
            // sideEdge keeps the last edge that was tried.
            for (int inset = 0; inset < 6; inset += 2) {
               if (this.hitPoint.x != -1 && this.hitPoint.y != -1) {
                  this.hitPoint.x -= inset;
                  break;
               }
               this.edgeStart.set(bubble.x + inset, bubble.y);
               this.edgeEnd.set(bubble.x + inset, bubble.y + 19);
               this.edgeLine.setEnds(this.edgeStart, this.edgeEnd);
               // Any value other than (-1, -1) from Line.intersect is treated as a crossing.
               this.hitPoint = Line.intersect(line, this.edgeLine);
               this.sideEdge = 1;
            }
         }
      }
      Actor topNeighbor = this.bubbleAt(bubble.col, bubble.row - 1);
      if (!this.isStuck(bubble) || !this.isStuck(topNeighbor)) {
         if (this.snapMode
               || angle >= angleQuarter1 && angle <= angleQuarter3) {
            if (this.hitPoint.x == -1 && this.hitPoint.y == -1) {
               for (int inset = 0; inset < 11; inset += 2) {
                  if (this.hitPoint.x != -1 && this.hitPoint.y != -1) {
                     this.hitPoint.y -= inset;
                     break;
                  }
                  this.edgeStart.set(bubble.x, bubble.y + inset);
                  this.edgeEnd.set(bubble.x + 14, bubble.y + inset);
                  this.edgeLine.setEnds(this.edgeStart, this.edgeEnd);
                  this.hitPoint = Line.intersect(line, this.edgeLine);
                  this.sideEdge = 3;
               }
            }
         }
      }
      Actor bottomNeighbor = this.bubbleAt(bubble.col, bubble.row + 1);
      if (!this.isStuck(bubble) || !this.isStuck(bottomNeighbor)) {
         if (this.snapMode || angle >= angleQuarter3 || angle <= angleQuarter1) {
            if (this.hitPoint.x == -1 && this.hitPoint.y == -1) {
               for (int inset = 0; inset < 6; inset += 2) {
                  if (this.hitPoint.x != -1 && this.hitPoint.y != -1) {
                     this.hitPoint.y += inset;
                     break;
                  }
                  this.edgeStart.set(bubble.x, bubble.y + 19 - inset);
                  this.edgeEnd.set(bubble.x + 14, bubble.y + 19 - inset);
                  this.edgeLine.setEnds(this.edgeStart, this.edgeEnd);
                  this.hitPoint = Line.intersect(line, this.edgeLine);
                  this.sideEdge = 4;
               }
            }
         }
      }
      Actor rightNeighbor = this.bubbleAt(bubble.col + 1, bubble.row);
      if (!this.isStuck(bubble) || !this.isStuck(rightNeighbor)) {
         if (this.snapMode || angle >= angleHalf && angle <= angleFull) {
            if (this.hitPoint.x == -1 && this.hitPoint.y == -1) {
               for (int inset = 0; inset < 9; inset += 3) {
                  if (this.hitPoint.x != -1 && this.hitPoint.y != -1) {
                     this.hitPoint.x += inset;
                     break;
                  }
                  this.edgeStart.set(bubble.x + 14 - inset, bubble.y);
                  this.edgeEnd.set(bubble.x + 14 - inset, bubble.y + 19);
                  this.edgeLine.setEnds(this.edgeStart, this.edgeEnd);
                  this.hitPoint = Line.intersect(line, this.edgeLine);
                  this.sideEdge = 2;
               }
            }
         }
      }
      return this.hitPoint;
   }

   /**
    * Unit vector at right angles to the direction, pointing to the left of travel, scaled by
    * magnitude. Example: at raw 4, near straight up, it is -m in x, which is left. Dotted with
    * offsetX and offsetY it gives sin·cos - sin·cos = 0.
    */
   private int velocityX(int angle, int magnitude) {
      if (angle >= 4 && angle <= angleQuarter1) {
         return FixedMath.mul(
               FixedMath.mul(FixedMath.toFixed(-1), this.cos(angle)),
               magnitude);
      }
      if (angle > angleQuarter1 && angle <= angleHalf) {
         return FixedMath.mul(sin(angle - angleQuarter1), magnitude);
      }
      if (angle > angleHalf && angle <= angleQuarter3) {
         return FixedMath.mul(cos(angle - angleHalf), magnitude);
      }
      if (angle > angleHalf && angle <= angleFull) {
         return FixedMath.mul(FixedMath.mul(FixedMath.toFixed(-1), this
               .sin(angle - angleQuarter3)), magnitude);
      }
      return 4;
   }

   private int velocityY(int angle, int magnitude) {
      if (angle >= 4 && angle <= angleQuarter1) {
         return FixedMath.mul(
               FixedMath.mul(FixedMath.toFixed(-1), sin(angle)),
               magnitude);
      }
      if (angle > angleQuarter1 && angle <= angleHalf) {
         return FixedMath.mul(
               FixedMath.mul(FixedMath.toFixed(-1), cos(angle
                     - angleQuarter1)), magnitude);
      }
      if (angle > angleHalf && angle <= angleQuarter3) {
         return FixedMath.mul(sin(angle - angleHalf), magnitude);
      }
      if (angle > angleHalf && angle <= angleFull) {
         return FixedMath.mul(cos(angle - angleQuarter3), magnitude);
      }
      return 4;
   }

   /**
    * Builds the beam from the ball outward with a half-width of 3 pixels. Its far end lies at
    * (power + 11) / 20 of the shot vector, so power 1 reaches 12/20 and power 35 reaches 46/20.
    */
   private void updateAimPoints() {
      int sideX = FixedMath.toInt(this.velocityX(angle,
            this.safeDivide(FixedMath.toFixed(this.aimSpread), smallStep)));
      int sideY = FixedMath.toInt(this.velocityY(angle,
            this.safeDivide(FixedMath.toFixed(this.aimSpread), smallStep)));
      int reachX = this.shotWidth * (this.power + 11) / 20;
      int reachY = this.shotHeight * (this.power + 11) / 20;
      this.aimX1 = this.ballX + sideX + reachX;
      this.aimY1 = this.ballY + sideY + reachY;
      this.aimX2 = this.ballX - sideX + reachX;
      this.aimY2 = this.ballY - sideY + reachY;
      this.aimX3 = this.originX + sideX + this.shotWidth;
      this.aimY3 = this.originY + sideY + this.shotHeight;
      this.aimX4 = this.originX - sideX + this.shotWidth;
      this.aimY4 = this.originY - sideY + this.shotHeight;
      // The head's back corners sit at (power + 10) / 20, 2 × 3.5 = 7 pixels to each side of the
      // line. The tip is set by pulseTurn.
      int headSideX = FixedMath.toInt(this.velocityX(angle,
            this.safeDivide(FixedMath.toFixed(this.aimSpread + 1), smallStep)));
      int headSideY = FixedMath.toInt(this.velocityY(angle,
            this.safeDivide(FixedMath.toFixed(this.aimSpread + 1), smallStep)));
      this.headX1 = this.ballX + 2 * headSideX + this.shotWidth * (this.power + 10)
            / 20;
      this.headY1 = this.ballY + 2 * headSideY + this.shotHeight * (this.power + 10)
            / 20;
      this.headX2 = this.ballX - 2 * headSideX + this.shotWidth * (this.power + 10)
            / 20;
      this.headY2 = this.ballY - 2 * headSideY + this.shotHeight * (this.power + 10)
            / 20;
   }

   /**
    * The shot vector is 22 pixels long while aiming and 15 in flight. Example: at 90 the values
    * are width 22 and height 0. Aiming anchors the vector on origin; flight anchors it on the
    * moving pivot and derives origin and ball from it.
    */
   private void updatePosition() {
      if (this.ready) {
         this.shotWidth = FixedMath.toInt(this.offsetX(angle,
               FixedMath.toFixed(ballRadius + aimExtension)));
         this.shotHeight = FixedMath.toInt(this.offsetY(angle,
               FixedMath.toFixed(ballRadius + aimExtension)));
      } else {
         this.shotWidth = FixedMath.toInt(this.offsetX(angle,
               FixedMath.toFixed(ballRadius)));
         this.shotHeight = FixedMath.toInt(this.offsetY(angle,
               FixedMath.toFixed(ballRadius)));
      }
      if (this.ready && aimPhase) {
         this.pivotX = this.originX + this.shotWidth / 2;
         this.pivotY = this.originY + this.shotHeight / 2;
         this.ballX = this.originX + this.shotWidth;
         this.ballY = this.originY + this.shotHeight;
         // The arrow tip is reset here only until pulseTurn starts driving it.
         if (turnCount % 2 == 0 || !this.started) {
            this.arrowX = this.ballX + this.shotWidth;
            this.arrowY = this.ballY + this.shotHeight;
         }
      } else {
         this.ballX = this.pivotX + this.shotWidth / 2;
         this.ballY = this.pivotY + this.shotHeight / 2;
         this.originX = this.pivotX - this.shotWidth / 2;
         this.originY = this.pivotY - this.shotHeight / 2;
      }
   }

   /**
    * The trail point lies 6 pixels behind the ball along its direction; paint draws the ball as a
    * line to it.
    */
   private void computeTrail(FlyingBall ball) {
      int backX = FixedMath.toInt(this.offsetX(ball.angle,
            FixedMath.toFixed(6)));
      int backY = FixedMath.toInt(this.offsetY(ball.angle,
            FixedMath.toFixed(6)));
      ball.trailX = ball.x - backX;
      ball.trailY = ball.y - backY;
   }

   /**
    * Re-anchors the 15-pixel shot vector so that its tip lies on the ball point, which collide has
    * set to the hit point.
    */
   private void initPosition() {
      this.shotWidth = FixedMath.toInt(this.offsetX(angle,
            FixedMath.toFixed(this.ballRadius)));
      this.shotHeight = FixedMath.toInt(this.offsetY(angle,
            FixedMath.toFixed(this.ballRadius)));
      this.pivotX = this.ballX - this.shotWidth / 2;
      this.pivotY = this.ballY - this.shotHeight / 2;
      this.originX = this.pivotX - this.shotWidth / 2;
      this.originY = this.pivotY - this.shotHeight / 2;
   }

   /**
    * Counts the live cells of the eight poppable kinds. 'j', 'k' and 'l' cells do not count toward
    * clearing.
    */
   public int countBubbles() {
      int count = 0;
      SpriteList bubbles = this.host.gameWorld.getStage().getSprites();
      Actor[] arr = new Actor[bubbles.size()];
      bubbles.copyInto(arr);
      for (int k = 0; k < arr.length; k++) {
         Actor bubble = arr[k];
         if (bubble.getKind() == '5' || bubble.getKind() == '8'
               || bubble.getKind() == '3' || bubble.getKind() == '6'
               || bubble.getKind() == '1' || bubble.getKind() == 'a'
               || bubble.getKind() == '2' || bubble.getKind() == '9') {
            if (bubble.isAlive()) {
               count++;
            }
         }
      }
      return count;
   }

   public void checkLevelEnd() {
      if (cleared) {
         return;
      }
      Stage level = this.host.gameWorld.getStage();
      // Progress percentage: popCount × 100 / the stage's total. Example: 12 pops out of 40 gives
      // 30.
      level.setProgress(this.getPopCount() * 100 / level.getTotalPercent());
      // With shots left and cheats off, the level is cleared once no countable cells remain;
      // otherwise play continues with the side shooters placed again. A bag reward of 100 opens
      // the menu instead of the HUD.
      if (shotCount < level.getShotLimit()
            && !StringUtil.equals(BirdHunterProMIDlet.cheatEnabled, "true")) {
         if (this.countBubbles() == 0) {
            LevelScreen.bagCount += level.getBagReward();
            cleared = true;
            this.host.gameWorld.checkNextLevel();
            if (level.getBagReward() == 100) {
               this.host.gameWorld.loadMenu();
            } else {
               this.host.gameWorld.loadHudSprites();
            }
            if (LevelScreen.levelId == 5182) {
               this.host.gameWorld.levelComplete = true;
            }
            LevelScreen.hasSubHunters = false;
         } else {
            LevelScreen.hasSubHunters = false;
            this.host.gameWorld.placeSubHunters();
         }
      } else if (popCount >= level.getPopGoal()) {
         LevelScreen.bagCount += level.getBagReward();
         cleared = true;
         this.host.gameWorld.checkNextLevel();
         if (level.getBagReward() == 100) {
            this.host.gameWorld.loadMenu();
         } else {
            this.host.gameWorld.loadHudSprites();
         }
         if (LevelScreen.levelId == 5182) {
            this.host.gameWorld.levelComplete = true;
         }
         LevelScreen.hasSubHunters = false;
      } else if (!StringUtil.equals(BirdHunterProMIDlet.cheatEnabled, "true")) {
         failed = true;
         LevelScreen.slideX = GameCanvas.screenWidth;
         this.host.gameWorld.slideSteps = 0;
         LevelScreen.hasSubHunters = false;
      } else {
         LevelScreen.hasSubHunters = false;
         this.host.gameWorld.placeSubHunters();
      }
      // A clear or a failure plays its sound and resets the shared flags. Neither flag is cleared
      // here, so they stay set until a setter clears them.
      if (cleared) {
         GameCanvas.playSound(1);
         this.multiMode = false;
         specialShot = false;
         LevelScreen.hasSubHunters = false;
         LevelScreen.showPointer = false;
         LevelScreen.paused = false;
      } else if (failed) {
         GameCanvas.playSound(2);
         this.multiMode = false;
         specialShot = false;
         LevelScreen.hasSubHunters = false;
         LevelScreen.showPointer = false;
         LevelScreen.paused = false;
      }
   }

   /**
    * A multi-shot ends once the guide finishes and no flying balls remain. A normal shot ends once
    * the ball leaves the bottom, left or right of the screen by more than ballRadius; the top edge
    * is not tested. Either way it waits while flying balls remain.
    */
   private void checkSnapHit() {
      if (this.multiMode) {
         if (this.guide != null && this.guide.isFinished()
               && flyingBalls.size() == 0) {
            this.resetShot();
         }
      } else if (!(this.ballY < GameCanvas.screenHeight
            + this.ballRadius && this.ballX > -this.ballRadius
            && this.ballX < GameCanvas.screenWidth + this.ballRadius)) {
         if (flyingBalls.size() != 0) {
            return;
         }
         this.resetShot();
      }
   }

   /**
    * Recomputes speed as the length of the delta vector and angle from the deltas. A result below
    * the raw value 4 has its sign flipped, and a result of exactly raw 4 leaves the angle
    * unchanged.
    */
   private void pulse() {
      speed = FixedMath.sqrt(FixedMath.mul(deltaX, deltaX)
            + FixedMath.mul(deltaY, deltaY));
      if (speed < 4) {
         speed = FixedMath.mul(FixedMath.toFixed(-1), speed);
      }
      int absX = FixedMath.absFixed(deltaX);
      int absY = FixedMath.absFixed(deltaY);
      if (speed == 4) {
         return;
      }
      // When the x and y deltas point to different sides of the raw value 4, the ratio uses |dy| /
      // speed; otherwise it uses |dx| / speed. The ratio is clamped to 1 before scaleAngle.
      if (deltaX >= 4 && deltaY < 4 || deltaX < 4 && deltaY >= 4) {
         int ratio = this.safeDivide(absY, speed);
         if (ratio > FixedMath.toFixed(1)) {
            ratio = FixedMath.toFixed(1);
         }
         angle = this.scaleAngle(ratio);
      } else {
         int ratio = this.safeDivide(absX, speed);
         if (ratio > FixedMath.toFixed(1)) {
            ratio = FixedMath.toFixed(1);
         }
         angle = this.scaleAngle(ratio);
      }
      // The angle within the quadrant is mapped to a full heading by the signs of the deltas: 90
      // minus it for right and up, 180 minus it for right and down, 270 minus it for left and
      // down, and 360 minus it otherwise.
      if (deltaX >= 4 && deltaY < 4) {
         angle = angleQuarter1 - angle;
         return;
      }
      if (deltaX >= 4 && deltaY > 4) {
         angle = angleHalf - angle;
         return;
      }
      if (deltaX < 4 && deltaY >= 4) {
         angle = angleQuarter3 - angle;
         return;
      }
      angle = angleFull - angle;
   }

   /**
    * Triangle wave, one step per call: power climbs from 1 to 35 and falls back. The arrow tip
    * lies at (power + 20) / 20 of the shot vector, that is 1.05 at power 1 and 2.75 at power 35.
    */
   public void pulseTurn() {
      if (this.powerRising) {
         this.power++;
         if (this.power >= this.maxPower) {
            this.powerRising = false;
         }
      } else {
         this.power--;
         if (this.power <= this.minPower) {
            this.powerRising = true;
         }
      }
      this.arrowX = this.ballX + this.shotWidth * (this.power + 20) / 20;
      this.arrowY = this.ballY + this.shotHeight * (this.power + 20) / 20;
   }

   public void paint(Graphics g2d) {
      if (this.active) {
         // Flying balls are drawn as black lines from the ball to its trail point, and falling
         // bubbles with one fixed bird sprite.
         for (int i = 0; i < flyingBalls.size(); i++) {
            FlyingBall ball = (FlyingBall) flyingBalls
                  .elementAt(i);
            g2d.setColor(0, 0, 0);
            g2d.drawLine(ball.x, ball.y, ball.trailX, ball.trailY);
         }
         for (int i = 0; i < fallingBubbles.size(); i++) {
            FallingBubble bubble = (FallingBubble) fallingBubbles
                  .elementAt(i);
            LevelScreen.birdSprites[29].draw(g2d, bubble.x,
                  bubble.y, 0);
         }
      }
      // The red beam and arrowhead are shown only while this shooter aims with the ball on screen,
      // and not after a clear, a failure or a '5' hit.
      if ((!effectRunning || aimPhase) && !failed && !cleared && !this.hidden
            && this.ready && aimPhase && this.active
            && this.ballY <= GameCanvas.screenHeight + this.ballRadius) {
         g2d.setColor(216, 28, 45);
         g2d.fillTriangle(this.aimX1, this.aimY1, this.aimX2, this.aimY2,
               this.aimX3, this.aimY3);
         g2d.setColor(216, 28, 45);
         g2d.fillTriangle(this.aimX2, this.aimY2, this.aimX3, this.aimY3,
               this.aimX4, this.aimY4);
         g2d.setColor(216, 28, 45);
         g2d.fillTriangle(this.arrowX, this.arrowY, this.headX1, this.headY1,
               this.headX2, this.headY2);
      }
      if (this.active && !this.host.gameWorld.bannerShown) {
         // animFrame cycles 3, 2, 1: frame 3 draws no extra image, 2 draws imageC and 1 draws
         // imageB, and a 0 is turned back into 3 before the switch. The three images are loaded on
         // first use.
         if (this.animFrame == 0) {
            this.animFrame = 3;
         }
         if (this.imageA == null) {
            this.imageA = ResourceLoader.getImage(11264);
         }
         if (this.imageB == null) {
            this.imageB = ResourceLoader.getImage(11265);
         }
         if (this.imageC == null) {
            this.imageC = ResourceLoader.getImage(11266);
         }
         // On the listed level ids only the base sprite is drawn, without the image pair or the
         // countdown; the first level in the list is exempt during a replay.
         if (((LevelScreen.levelId != 5133 || replay)
               && LevelScreen.levelId != 5134
               && LevelScreen.levelId != 5139
               && LevelScreen.levelId != 5141
               && LevelScreen.levelId != 5142
               && LevelScreen.levelId != 5143
               && LevelScreen.levelId != 5145
               && LevelScreen.levelId != 5152
               && LevelScreen.levelId != 5157
               && LevelScreen.levelId != 5158
               && LevelScreen.levelId != 5159
               && LevelScreen.levelId != 5162
               && LevelScreen.levelId != 5165
               && LevelScreen.levelId != 5167
               && LevelScreen.levelId != 5169
               && LevelScreen.levelId != 5171
               && LevelScreen.levelId != 5174)
               && LevelScreen.levelId != 5176) {
            LevelScreen.shooterSprites[19].draw(g2d, StageFactory.stageOffsetX
                  + Actor.cellOffsetX, StageFactory.stageOffsetY
                  + Actor.cellOffsetY, 0);
            switch (this.animFrame) {
            case 0:
               g2d.drawImage(this.imageA, StageFactory.stageOffsetX
                     + Actor.cellOffsetX
                     + (LevelScreen.shooterSprites[19].getWidthFor(0) >> 1) - 2, StageFactory.stageOffsetY
                     + Actor.cellOffsetY
                     + LevelScreen.shooterSprites[19].getHeightFor(0), GameCanvas.anchorTopLeft);
               g2d.drawImage(this.imageA, StageFactory.stageOffsetX
                     + Actor.cellOffsetX
                     + (LevelScreen.shooterSprites[19].getWidthFor(0) >> 1) + 8, StageFactory.stageOffsetY
                     + Actor.cellOffsetY
                     + LevelScreen.shooterSprites[19].getHeightFor(0), GameCanvas.anchorTopLeft);
               break;
            case 1:
               g2d.drawImage(this.imageB, StageFactory.stageOffsetX
                     + Actor.cellOffsetX
                     + (LevelScreen.shooterSprites[19].getWidthFor(0) >> 1) - 2, StageFactory.stageOffsetY
                     + Actor.cellOffsetY
                     + LevelScreen.shooterSprites[19].getHeightFor(0), GameCanvas.anchorTopLeft);
               g2d.drawImage(this.imageB, StageFactory.stageOffsetX
                     + Actor.cellOffsetX
                     + (LevelScreen.shooterSprites[19].getWidthFor(0) >> 1) + 8, StageFactory.stageOffsetY
                     + Actor.cellOffsetY
                     + LevelScreen.shooterSprites[19].getHeightFor(0), GameCanvas.anchorTopLeft);
               break;
            case 2:
               g2d.drawImage(this.imageC, StageFactory.stageOffsetX
                     + Actor.cellOffsetX
                     + (LevelScreen.shooterSprites[19].getWidthFor(0) >> 1) - 2, StageFactory.stageOffsetY
                     + Actor.cellOffsetY
                     + LevelScreen.shooterSprites[19].getHeightFor(0), GameCanvas.anchorTopLeft);
               g2d.drawImage(this.imageC, StageFactory.stageOffsetX
                     + Actor.cellOffsetX
                     + (LevelScreen.shooterSprites[19].getWidthFor(0) >> 1) + 8, StageFactory.stageOffsetY
                     + Actor.cellOffsetY
                     + LevelScreen.shooterSprites[19].getHeightFor(0), GameCanvas.anchorTopLeft);
            }
            --this.animFrame;
         } else {
            LevelScreen.shooterSprites[19].draw(g2d, StageFactory.stageOffsetX
                  + Actor.cellOffsetX, StageFactory.stageOffsetY
                  + Actor.cellOffsetY, 0);
         }
      }
      if (!this.host.gameWorld.bannerShown) {
         this.paintAim(g2d);
      }
      // The effect lasts until effectFrame reaches effectLength, so 9 frames in all.
      if (effectRunning && effectFrame < effectLength) {
         ++effectFrame;
      } else {
         effectFrame = 0;
         effectRunning = false;
      }
   }

   /**
    * Rounds angle down to a multiple of 5 and picks an aim frame and a shooter sprite index for
    * it. The four quarter-turn ranges reuse the frames with a different transform and per-step
    * offsets from the byte tables.
    */
   private void paintAim(Graphics g2d) {
      int aimFrame = 0;
      int degrees = FixedMath.toInt(angle) / 5 * 5;
      if (degrees == 360) {
         degrees = 0;
      }
      int transform = 0;
      switch (degrees) {
      case 0:
      case 180:
      case 360:
         aimFrame = 17;
         // spriteIndex is changed only while aiming, so in flight the shooter keeps its last pose.
         if (this.ready && aimPhase) {
            spriteIndex = 0;
         }
         break;
      case 5:
      case 95:
      case 185:
      case 275:
         aimFrame = 8;
         if (this.ready && aimPhase) {
            spriteIndex = 9;
         }
         break;
      case 10:
      case 100:
      case 190:
      case 280:
         aimFrame = 0;
         if (this.ready && aimPhase) {
            spriteIndex = 1;
         }
         break;
      case 15:
      case 105:
      case 195:
      case 285:
         aimFrame = 1;
         if (this.ready && aimPhase) {
            spriteIndex = 2;
         }
         break;
      case 20:
      case 110:
      case 200:
      case 290:
         aimFrame = 2;
         if (this.ready && aimPhase) {
            spriteIndex = 3;
         }
         break;
      case 25:
      case 115:
      case 205:
      case 295:
         aimFrame = 3;
         if (this.ready && aimPhase) {
            spriteIndex = 4;
         }
         break;
      case 30:
      case 120:
      case 210:
      case 300:
         aimFrame = 4;
         if (this.ready && aimPhase) {
            spriteIndex = 5;
         }
         break;
      case 35:
      case 125:
      case 215:
      case 305:
         aimFrame = 5;
         if (this.ready && aimPhase) {
            spriteIndex = 6;
         }
         break;
      case 40:
      case 130:
      case 220:
      case 310:
         aimFrame = 6;
         if (this.ready && aimPhase) {
            spriteIndex = 7;
         }
         break;
      case 45:
      case 135:
      case 225:
      case 315:
         aimFrame = 7;
         if (this.ready && aimPhase) {
            spriteIndex = 8;
         }
         break;
      case 50:
      case 140:
      case 230:
      case 320:
         aimFrame = 9;
         if (this.ready && aimPhase) {
            spriteIndex = 10;
         }
         break;
      case 55:
      case 145:
      case 235:
      case 325:
         aimFrame = 10;
         if (this.ready && aimPhase) {
            spriteIndex = 11;
         }
         break;
      case 60:
      case 150:
      case 240:
      case 330:
         aimFrame = 11;
         if (this.ready && aimPhase) {
            spriteIndex = 12;
         }
         break;
      case 65:
      case 155:
      case 245:
      case 335:
         aimFrame = 12;
         if (this.ready && aimPhase) {
            spriteIndex = 13;
         }
         break;
      case 70:
      case 160:
      case 250:
      case 340:
         aimFrame = 13;
         if (this.ready && aimPhase) {
            spriteIndex = 14;
         }
         break;
      case 75:
      case 165:
      case 255:
      case 345:
         aimFrame = 14;
         if (this.ready && aimPhase) {
            spriteIndex = 15;
         }
         break;
      case 80:
      case 170:
      case 260:
      case 350:
         aimFrame = 15;
         if (this.ready && aimPhase) {
            spriteIndex = 16;
         }
         break;
      case 85:
      case 175:
      case 265:
      case 355:
         aimFrame = 16;
         if (this.ready && aimPhase) {
            spriteIndex = 17;
         }
         break;
      case 90:
      case 270:
         aimFrame = 18;
         if (this.ready && aimPhase) {
            spriteIndex = 18;
         }
         break;
      }
      int step = degrees / 5;
      int aimSpriteX;
      int aimSpriteY;
      // In rotated quarters the x and y offset tables swap roles and are measured from the far
      // side of the transformed sprite's width or height.
      if (degrees > 90 && degrees < 180) {
         int quarterStep = (degrees - 90) / 5;
         transform = 5;
         aimSpriteX = this.ballX - (LevelScreen.aimSprites[aimFrame].getWidthFor(5) - aimOffsetY[quarterStep]);
         aimSpriteY = this.ballY - aimOffsetX[quarterStep];
         if (this.ready && aimPhase) {
            snapX = this.originX
                  - (LevelScreen.shooterSprites[spriteIndex].getWidthFor(5) - snapOffsetY[quarterStep]);
            snapY = this.originY - snapOffsetX[quarterStep];
         }
      } else if (degrees >= 180 && degrees <= 270) {
         int quarterStep = (degrees - 180) / 5;
         transform = 3;
         aimSpriteX = this.ballX - (LevelScreen.aimSprites[aimFrame].getWidthFor(3) - aimOffsetX[quarterStep]);
         aimSpriteY = this.ballY
               - (LevelScreen.aimSprites[aimFrame].getHeightFor(3) - aimOffsetY[quarterStep]);
         if (this.ready && aimPhase) {
            snapX = this.originX
                  - (LevelScreen.shooterSprites[spriteIndex].getWidthFor(3) - snapOffsetX[quarterStep]);
            snapY = this.originY
                  - (LevelScreen.shooterSprites[spriteIndex].getHeightFor(3) - snapOffsetY[quarterStep]);
         }
      } else if (degrees > 270 && degrees < 360) {
         int quarterStep = (degrees - 270) / 5;
         transform = 6;
         aimSpriteX = this.ballX - aimOffsetY[quarterStep];
         aimSpriteY = this.ballY
               - (LevelScreen.aimSprites[aimFrame].getHeightFor(6) - aimOffsetX[quarterStep]);
         if (this.ready && aimPhase) {
            snapX = this.originX - snapOffsetY[quarterStep];
            snapY = this.originY
                  - (LevelScreen.shooterSprites[spriteIndex].getHeightFor(6) - snapOffsetX[quarterStep]);
         }
      } else {
         aimSpriteX = this.ballX - aimOffsetX[step];
         aimSpriteY = this.ballY - aimOffsetY[step];
         if (this.ready && aimPhase) {
            snapX = this.originX - snapOffsetX[step];
            snapY = this.originY - snapOffsetY[step];
         }
      }
      if (this.ready && aimPhase) {
         snapSide = transform;
      }
      LevelScreen.shooterSprites[spriteIndex].draw(g2d, snapX
            - LevelScreen.shooterSprites[spriteIndex].getOffsetX(snapSide), snapY
            - LevelScreen.shooterSprites[spriteIndex].getOffsetY(snapSide), snapSide);
      // The shooter is always drawn. The aim sprite is skipped during an effect in flight, after a
      // clear or a failure, or while hidden, and a multi-shot in flight shows the cursor instead.
      if (effectRunning && !aimPhase || failed || cleared || this.hidden) {
         return;
      }
      if (this.multiMode && (!this.ready || !aimPhase)) {
         this.paintCursor(g2d);
         return;
      }
      LevelScreen.aimSprites[aimFrame].draw(g2d, aimSpriteX
            - LevelScreen.aimSprites[aimFrame].getOffsetX(transform), aimSpriteY
            - LevelScreen.aimSprites[aimFrame].getOffsetY(transform), transform);
   }

   /**
    * Steps through seven cursor frames as multiCounter advances.
    */
   private void paintCursor(Graphics g2d) {
      int frame = this.multiCounter % 7;
      LevelScreen.cursorSprites[frame].draw(g2d,
            this.ballX - cursorOffsetX[frame], this.ballY - cursorOffsetY[frame], 0);
   }

   /**
    * Turns the aim 5 degrees counterclockwise, at most once every 60 ms and only while aiming.
    * From 5 it goes to raw 4 instead of 0; from raw 4 it wraps to 355 plus that raw 4.
    */
   private void rotateLeft() {
      if (cleared) {
         return;
      }
      if (System.currentTimeMillis() - lastTick < 60) {
         return;
      }
      lastTick = System.currentTimeMillis();
      if (this.ready && aimPhase) {
         if (angle == FixedMath.toFixed(5)) {
            angle = 4;
            return;
         }
         angle -= FixedMath.toFixed(5);
         if (angle < 4) {
            angle = angleFull + angle;
         }
      }
   }

   /**
    * Turns the aim 5 degrees clockwise under the same throttle. From 355 it jumps to raw 4 instead
    * of 360, and anything above a full turn wraps.
    */
   private void rotateRight() {
      if (cleared) {
         return;
      }
      if (System.currentTimeMillis() - lastTick < 60) {
         return;
      }
      lastTick = System.currentTimeMillis();
      if (this.ready && aimPhase) {
         if (angle == FixedMath.toFixed(355)) {
            angle = 4;
            return;
         }
         angle += FixedMath.toFixed(5);
         if (angle > angleFull) {
            angle -= angleFull;
         }
      }
   }

   /**
    * Starts the power meter while aiming. If side shooters are armed, they aim 20 degrees either
    * side with wraparound. A pending special shot turns this shot into a fresh multi-shot.
    */
   private void fire() {
      if (this.ready) {
         this.updatePosition();
         if (LevelScreen.showPointer) {
            // With the pointer shown but no side shooters created, the press is ignored and the
            // meter does not start.
            if (this.host.gameWorld.hunterLeft == null) {
               return;
            }
            this.host.gameWorld.hunterLeft.angle = angle
                  - FixedMath.toFixed(20);
            this.host.gameWorld.hunterRight.angle = angle
                  + FixedMath.toFixed(20);
            if (this.host.gameWorld.hunterLeft.angle < 4) {
               this.host.gameWorld.hunterLeft.angle = angleFull
                     + this.host.gameWorld.hunterLeft.angle;
            }
            if (this.host.gameWorld.hunterRight.angle > angleFull) {
               this.host.gameWorld.hunterRight.angle = this.host.gameWorld.hunterRight.angle
                     - angleFull;
            }
            this.host.gameWorld.hunterLeft.updatePosition();
            this.host.gameWorld.hunterRight.updatePosition();
         }
         if (specialShot) {
            this.multiMode = true;
            this.idleCounter = 0;
            this.multiCounter = 0;
            this.multiPhase = 1;
            this.guide = null;
         } else {
            this.multiMode = false;
         }
         this.pulseTurn();
         this.started = true;
      }
   }

   /**
    * Consumes the shot when aiming: counts it unless cheats are on or a replay is running, sets
    * speed from power and keeps angle for the next init. checkOverlap runs first, so a ball that
    * starts inside a cell tests every edge.
    */
   private void launch() {
      this.checkOverlap();
      if (tutorialStep == 0) {
         if (this.ready && aimPhase) {
            aimPhase = false;
            if (!StringUtil.equals(BirdHunterProMIDlet.cheatEnabled, "true") && !replay) {
               shotCount++;
            }
            this.ready = false;
            speed = FixedMath.toFixed(this.power);
            GameCanvas.playSound(4);
            if (LevelScreen.showPointer) {
               this.host.gameWorld.hunterLeft.speed = FixedMath
                     .toFixed(this.power);
               this.host.gameWorld.hunterRight.speed = FixedMath
                     .toFixed(this.power);
               this.host.gameWorld.hunterRight.ready = false;
               this.host.gameWorld.hunterLeft.ready = false;
               LevelScreen.hasSubHunters = true;
               LevelScreen.showPointer = false;
            }
            specialShot = false;
            this.defaultAngle = angle;
            // A launch at 0 or raw 4 flies at angle 5 as a straight shot, with deltaX forced to
            // the raw value 4.
            if (!(angle == FixedMath.toFixed(0) || angle == 4)) {
               this.straightShot = false;
            } else {
               this.straightShot = true;
               angle = FixedMath.toFixed(5);
            }
            this.started = false;
            System.out.println("angle is " + angle + "," + speed);
         }
         return;
      }
      // Each tutorial step shows the next text box only once the previous text timer has run
      // out, and the fourth step fires at full power.
      if (this.host.gameState.slideOffset == 0) {
         this.host.gameState.startSlideIn();
         this.host.gameState.textBox.showAt(38 + tutorialStep,
               GameCanvas.screenWidth
                     - (this.host.gameState.shadowOffset << 1),
               this.host.gameState.textSpeed);
         ++tutorialStep;
      }
      if (tutorialStep > 3) {
         this.power = this.maxPower;
         if (this.ready && aimPhase) {
            aimPhase = false;
            if (!StringUtil.equals(BirdHunterProMIDlet.cheatEnabled, "true") && !replay) {
               shotCount++;
            }
            this.ready = false;
            speed = FixedMath.toFixed(this.power);
            GameCanvas.playSound(4);
            if (LevelScreen.showPointer) {
               this.host.gameWorld.hunterLeft.speed = FixedMath
                     .toFixed(this.power);
               this.host.gameWorld.hunterRight.speed = FixedMath
                     .toFixed(this.power);
               this.host.gameWorld.hunterRight.ready = false;
               this.host.gameWorld.hunterLeft.ready = false;
               LevelScreen.hasSubHunters = true;
               LevelScreen.showPointer = false;
            }
            specialShot = false;
            this.defaultAngle = angle;
            if (!(angle == FixedMath.toFixed(0) || angle == 4)) {
               this.straightShot = false;
            } else {
               angle = FixedMath.toFixed(5);
               this.straightShot = true;
            }
            this.started = false;
            System.out.println("angle is " + angle + "," + speed);
         }
         tutorialStep = 0;
         return;
      }
   }

   public void keyPressed(byte keyCode) {
      // Key code 21 is handled as 8. A code of 0 clears heldKey, which update treats as the fire
      // release.
      if (keyCode == 21) {
         keyCode = 8;
      }
      if (keyCode == 0) {
         this.heldKey = 0;
         return;
      }
      // While a press is pending, a different key keeps the held one in effect.
      if (keyPending) {
         if (this.heldKey != keyCode && this.heldKey != 0) {
            keyCode = this.heldKey;
         }
      }
      this.lastKey = keyCode;
      // After a failure, presses are only recorded.
      if (failed) {
         this.heldKey = keyCode;
         return;
      }
      keyPending = true;
      switch (keyCode) {
      // These codes lower the volume and rotate left, and the rotation repeats through update
      // until release. In the tutorial they are only recorded, for keyReleased to page the text.
      case 1:
      case 2:
      case 18:
      case 20:
         GameCanvas.decreaseVolume();
         if (tutorialStep != 0) {
            this.heldKey = keyCode;
            return;
         }
         this.rotateLeft();
         this.actionQueued = true;
         this.actionCode = 2;
         break;
      // These codes raise the volume and rotate right, and the rotation repeats until release.
      case 5:
      case 6:
      case 22:
      case 24:
         GameCanvas.increaseVolume();
         if (tutorialStep != 0) {
            this.heldKey = keyCode;
            return;
         }
         this.rotateRight();
         this.actionQueued = true;
         this.actionCode = 5;
         break;
      // Starts the power meter unless a tutorial step is running or the level is cleared; the
      // launch follows on release.
      case 8:
      case 21:
         if (!(tutorialStep != 0 || cleared)) {
            this.fire();
            break;
         }
         this.heldKey = keyCode;
         return;
      case 16:
         // The cheat key works only when cheats are unlocked and there is no replay or tutorial step.
         if (GameMenu.cheatUnlocked && !replay && tutorialStep == 0) {
            this.host.gameWorld.advanceLevel();
         }
         break;
      // Resets the shot and the level. If the level had been cleared, its bag reward is taken back
      // first.
      case 29:
         if (tutorialStep == 0) {
            Stage level = this.host.gameWorld.getStage();
            this.resetShot();
            if (cleared) {
               LevelScreen.bagCount -= level.getBagReward();
            }
            this.host.gameWorld.resetLevel();
            break;
         }
         return;
      default:
         break;
      }
      this.heldKey = keyCode;
   }

   /**
    * Sets snapMode if the ball point lies inside the 14×19 box of any cell in the surrounding 5×5
    * block.
    */
   public void checkOverlap() {
      Actor[] neighbors = this.collectNeighbors(this.ballX, this.ballY, false);
      for (int i = 0; i < neighbors.length; i++) {
         if (neighbors[i] != null && this.ballX >= neighbors[i].x
               && this.ballX <= neighbors[i].x + 14 && this.ballY >= neighbors[i].y
               && this.ballY <= neighbors[i].y + 19) {
            this.snapMode = true;
            return;
         }
      }
   }

   /**
    * Acts only on the release of the last key pressed, and ends any repeated rotation. In the
    * tutorial, codes 1 and 18 page back and codes 6 and 24 page forward; the fire key launches
    * unless keysLocked is set.
    */
   public void keyReleased(byte keyCode) {
      if (keyCode == 21) {
         keyCode = 8;
      }
      if (failed || cleared) {
         return;
      }
      if (!keyPending || keyCode != this.lastKey) {
         return;
      }
      keyPending = false;
      this.actionQueued = false;
      switch (keyCode) {
      case 1:
      case 18:
         if (tutorialStep != 0) {
            this.host.gameState.textBox.navigate(true);
            return;
         }
         break;
      case 6:
      case 24:
         if (tutorialStep != 0) {
            this.host.gameState.textBox.navigate(false);
            return;
         }
         break;
      case 8:
      case 21:
         if (!keysLocked) {
            this.launch();
         }
         break;
      default:
         break;
      }
   }

   public void setOrigin(int originX, int originY) {
      this.originX = originX;
      this.originY = originY;
   }

   public int getShotCount() {
      return shotCount;
   }

   public int getPopCount() {
      return popCount;
   }

   public void setShotCount(int shotCount) {
      ShooterBoard.shotCount = shotCount;
   }

   public void setPopCount(int popCount) {
      ShooterBoard.popCount = popCount;
   }

   public boolean isCleared() {
      return cleared;
   }

   /**
    * Clears resetFlag whatever the argument.
    */
   public void resetForReplay(boolean reset) {
      resetFlag = false;
   }

   /**
    * Always false, so the tutorial aim block in update runs every frame.
    */
   public boolean isPaused() {
      return false;
   }

   public boolean isFailed() {
      return failed;
   }

   public void setCleared(boolean cleared) {
      ShooterBoard.cleared = cleared;
   }

   public void setFailed(boolean failed) {
      ShooterBoard.failed = failed;
   }

   public void setActive(boolean active) {
      this.active = active;
   }

   /**
    * Fixed-point division that returns 0 for a zero divisor or when FixedMath.div throws. Example:
    * dividing the fixed values of 6 by 7 gives the 6/7 bounce factor.
    */
   public int safeDivide(int a, int b) {
      if (b == 0) {
         return 0;
      }
      try {
         return FixedMath.div(a, b);
      } catch (Exception e) {
         return 0;
      }
   }
}
