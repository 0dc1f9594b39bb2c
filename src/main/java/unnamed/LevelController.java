/*
 * Runs a 96-pixel level meter. configure sets the mode, limits and step timing and must come
 * first, because refreshState divides by maxValue. update lowers progress by one after more than
 * ticksPerStep ms (except in mode 1 or once finished) and steps a blinking pulse every 62 ms,
 * while applyScore raises or lowers progress by score. refreshState maps progress and
 * trailDistance to a state code, resizes the bar and cursor, picks pulse frames and raises alerts
 * once. When progress goes negative, or trail overflow cancels it, refreshState sets finished and
 * fires event 21 on the current Board's scene.
 */
package unnamed;

public final class LevelController {

  /**
   * Pulse-frame offsets for a low bar, indexed by (displayProgress - 3) / 6 for display values
   * under 36.
   */
  public short[] s_thresholds = { 5, 13, 12, 11, 10, 0 };
  /**
   * Offsets added to pendingStep on successive pulse ticks, rising from 0 to 4 and back over 8
   * ticks.
   */
  public short[] s_blinkFramePhase = { 0, 1, 2, 3, 4, 3, 2, 1 };

  public Sprite3 baseSprite;
  public Sprite3 rightSprite;
  public Sprite3 leftSprite;
  public Sprite3 leftIcon;
  public Sprite3 cursorSprite;
  public boolean alertFired;
  public int speedDivisor;
  /**
   * Stays -1 until configure runs; modes 1, 2 and 3 get their own branches, and other values take
   * the default ones.
   */
  public int mode = -1;
  public boolean reverseDirection;
  public int progress;
  public int trailDistance;
  /**
   * Pulse level, set by configure to maxValue minus a fifth.
   */
  public int threshold = -1;
  public int maxValue;
  public int stepAccumulator;
  public int stepCount;

  /**
   * Set by refreshState: 0 running, 1 top reached, 2 emptied, 3 emptied with trailDistance at
   * maxValue.
   */
  public int state = 0;

  public int elapsedTicks;

  public int ticksPerStep;

  public boolean redrawNeeded;

  public boolean finished;

  /**
   * Milliseconds left until the next pulse frame.
   */
  public int frameTimer = 62;

  /**
   * Base frame of the running pulse, or -1 when no pulse runs.
   */
  public int pendingStep;
  public int pulseIndex;

  public final void update(int elapsed) {

    if (this.pendingStep != -1) {
      this.frameTimer -= elapsed;
      if (this.frameTimer <= 0) {
        this.frameTimer = 62;
        int frame = -1;
        // A pulse started at base 0 stops once the tracked value (trailDistance in mode 3,
        // progress otherwise) falls below threshold.
        if (this.pendingStep == 0
            && ((this.mode != 3 && this.progress < this.threshold)
                || (this.mode == 3 && this.trailDistance < this.threshold))) {
          this.pendingStep = -1;
          this.pulseIndex = 0;
        }
        if (this.pendingStep != -1) {
          frame = this.pendingStep + this.s_blinkFramePhase[this.pulseIndex];
          this.pulseIndex++;
          if (this.pulseIndex >= 8) {
            this.pulseIndex = 0;
          }
        }
        if (frame != -1) {
          this.setPulseFrame(frame);
        }
      }
    }
    if (this.mode != 1 && !this.finished) {
      this.stepAccumulator += elapsed;
      this.elapsedTicks += elapsed;
      // The accumulator is reset rather than reduced, so spare milliseconds are dropped; when
      // ticksPerStep is 0, any positive elapsed time takes a step.
      if (this.stepAccumulator > this.ticksPerStep) {
        this.stepAccumulator = 0;
        this.progress--;
        if (this.mode == 3) {
          this.trailDistance++;
        }
        this.refreshState();
      }
    }
  }

  public final void applyScore(int points, boolean increase, int multiplier) {
    int delta;
    if (this.mode == 3) {
      // Integer division drops remainders: 23 points give 23 / 5 = 4, negated when increase is
      // false.
      delta = points / this.speedDivisor * (increase ? 1 : -1);
      this.stepCount += delta;
      this.progress += delta;
      this.trailDistance += delta;
    } else if (this.mode == 1) {
      this.progress += points / this.speedDivisor;
    } else {
      if (this.finished && this.mode == 2) {
        return;
      }
      if (points != 0) {
        // Any nonzero score adds three per multiplier, whatever its size.
        this.progress += multiplier * 3;
      }
    }
    if (this.mode != 3) {
      // Above threshold, a pulse starts at base 0 unless one is already running; at or below
      // threshold, the pulse stops.
      if (this.progress > this.threshold) {
        if (this.pendingStep == -1) {
          this.pendingStep = 0;
          this.pulseIndex = 0;
        }
      } else {
        this.pendingStep = -1;
      }
    }
    this.refreshState();
  }

  public final void refreshState() {

    boolean alertHighScore = false;
    boolean alertLowScore = false;
    if (this.progress >= this.maxValue) {
      this.state = 1;
      alertHighScore = true;
    } else if (this.progress <= 0 && this.mode != 1) {
      alertLowScore = this.mode != 2;
      if (this.trailDistance >= this.maxValue) {
        alertHighScore = true;
        this.state = 3;
      } else {
        this.state = 2;
      }
    } else if (this.trailDistance >= this.maxValue) {
      alertHighScore = true;
      this.state = 1;
    } else {
      this.state = 0;
    }

    // Tutorial games never raise alerts.
    if (((Board) TileMatchGame.game.screen).game.tutorial && this.state != 0) {
      alertHighScore = false;
      alertLowScore = false;
    }
    // Once finished, a nonzero state leaves the bar and pulse untouched.
    if (this.finished && this.state != 0) {
      return;
    }

    int displayProgress = this.progress;
    // trail beyond the maximum counts against the progress
    int overflow = 0;
    // Trail past the maximum counts against progress: maxValue 100, trail 110 and progress 5 give
    // 5 - 10 < 0, which sets finished.
    if (this.trailDistance > this.maxValue) {
      overflow = 0 - (this.trailDistance - this.maxValue);
    }

    if (overflow != 0 && this.progress + overflow < 0) {
      this.pendingStep = -1;

      GameScene lvlScene = (GameScene) ((Board) TileMatchGame.game.screen).focusNode;
      lvlScene.triggerEvent(21, true, -1);
      this.finished = true;
    } else if (this.progress < 0) {
      displayProgress = 0;

      GameScene lvlScene2 = (GameScene) ((Board) TileMatchGame.game.screen).focusNode;
      lvlScene2.triggerEvent(21, true, -1);
      this.finished = true;
    }
    if (this.state != 0 && this.mode != 3) {
      this.finished = true;
    }
    if (displayProgress > this.maxValue) {
      displayProgress = this.maxValue;
    }

    // Bar width scales to 96 pixels: 60 of 120 gives 48, which places the cursor at 48 - 1 + 3 =
    // 50.
    int barWidth = (96 * displayProgress) / this.maxValue;
    this.cursorSprite.setPosition((short) (barWidth - 1 + 3), (short) 0);
    this.rightSprite.setSize((short) barWidth, (short) 7);
    if (this.mode == 2 || (this.mode == 3 && !this.finished)) {
      short stepOffset = 0;
      if (displayProgress < 36) {
        // Bands of six: display values 0 to 8 give column 0, which also starts a pulse at base 5;
        // values 33 to 35 give column 5.
        int col = (displayProgress - 3) / 6;
        stepOffset = this.s_thresholds[col];
        if (col == 0) {
          this.pendingStep = 5;
          this.pulseIndex = 0;
        } else {
          this.pendingStep = -1;
        }
      } else if (this.mode == 3 && this.pendingStep == -1 && this.trailDistance > this.threshold) {
        this.pendingStep = 0;
        this.pulseIndex = 0;
      }
      this.setPulseFrame(stepOffset);
    }
    // alertFired limits alerts to one per configure, and mode 3 never raises them here.
    if (!this.alertFired && (alertLowScore || alertHighScore) && this.mode != 3) {
      this.setAlerts(true, alertLowScore, alertHighScore);
      this.alertFired = true;
    }
  }

  /**
   * Frame banks: the base sprite starts at 0, the bar sprites at 14 and the cursor at 28.
   */
  private void setPulseFrame(int frame) {
    ((Animatable) this.rightSprite).setFrame(14 + frame);
    ((Animatable) this.leftSprite).setFrame(14 + frame);
    ((Animatable) this.cursorSprite).setFrame(28 + frame);
    ((Animatable) this.baseSprite).setFrame(0 + frame);
  }

  /**
   * Shows or hides the bar, cursor and base. Through the Board's Pen, it spawns an effect at the
   * bar for a low alert or at the cursor for a high one.
   */
  public final void setAlerts(boolean enabled, boolean lowScore, boolean highScore) {
    this.rightSprite.setVisible(enabled);
    this.cursorSprite.setVisible(enabled);
    this.baseSprite.setVisible(enabled);
    Pen lvlPen = ((Board) TileMatchGame.game.screen).pen;
    if (lowScore) {
      lvlPen.spawn(this.rightSprite.getX(), this.rightSprite.getY() + 4, 0, 12);
    }
    if (highScore) {
      lvlPen.spawn(this.cursorSprite.getX(), this.cursorSprite.getY() + 4, 0, 12);
    }
  }

  public final void configure(int type, int param) {
    this.mode = type;
    this.state = 0;
    this.elapsedTicks = 0;
    this.pendingStep = -1;
    this.pulseIndex = 0;
    this.alertFired = false;
    this.reverseDirection = false;
    this.trailDistance = -1;
    this.speedDivisor = 5;
    if (type == 2) {
      this.maxValue = 120;
      this.stepCount = 60;
      this.progress = this.stepCount;
      int durationMs;
      switch (param) {
        case 1:
          durationMs = 155000;
          break;
        case 2:
          durationMs = 75000;
          break;
        case 3:
          durationMs = 60000;
          break;
        case 4:
          durationMs = 50000;
          break;
        case 5:
          durationMs = 40000;
          break;
        default:
          durationMs = 30000;
          break;
      }
      this.timeLimit = durationMs;
      // For example, param 3 gives 60000 / 60 = 1000 ms per step, so the starting 60 drains in
      // about a minute without scoring.
      this.ticksPerStep = this.timeLimit / this.stepCount;
    } else {
      this.progress = 0;
      this.stepCount = -1;
      this.ticksPerStep = 0;
      switch (param) {
        case 1:
          this.maxValue = 100;
          break;
        case 2:
          this.maxValue = 300;
          break;
        case 3:
          this.maxValue = 700;
          break;
        case 4:
          this.maxValue = 1300;
          break;
        case 5:
          this.maxValue = 1900;
          break;
        case 6:
          this.maxValue = 2500;
          break;
        default:
          this.maxValue = 3100;
          break;
      }
      this.baseSprite.setPosition((short) -1, (short) 0);
      this.rightSprite.setPosition((short) 2, (short) 0);
    }
    // For example, maxValue 120 gives 96, and 100 gives 80.
    this.threshold = this.maxValue - this.maxValue / 5;
    // reverseDirection was just cleared, so the left icon and sprite start hidden.
    this.leftIcon.setVisible(this.reverseDirection);
    this.leftSprite.setVisible(this.reverseDirection);
    this.rightSprite.setVisible(true);
    this.cursorSprite.setVisible(true);
    this.baseSprite.setVisible(true);
    this.refreshState();
    if (this.mode == 1) {
      this.setPulseFrame(0);
    }
    this.redrawNeeded = false;
  }
  public int timeLimit;
}
