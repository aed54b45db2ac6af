/*
 * A point that also carries a flag saying whether it is a usable corner.
 */
package com.lordevel.checkcapture.core;

import org.opencv.core.Point;

public class Corner extends Point {
  private boolean isGood = false;

  public Corner() {
    super();
  }
  public Corner(Point p) {
    super(p.x, p.y);
    // A point is good only when both coordinates are non-negative, so the (-1, -1) placeholder is
    // not.
    isGood = p.x >= 0 && p.y >= 0;
  }

  public boolean isGood() {
    return isGood;
  }

  public void setGood(boolean good) {
    isGood = good;
  }

  public boolean equals(Corner q) { return x == q.x && y == q.y; }
  /**
   * More than 10 units apart on either axis: (0,0) and (5,12) are separated, and (0,0) and (8,9)
   * are not.
   */
  public boolean separated(Corner q) {
    double dx = Math.abs(x - q.x);
    double dy = Math.abs(y - q.y);
    return dx > 10 || dy > 10;
  }
}
