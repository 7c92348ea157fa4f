package net.dalrezo.aidetect.utils;

import java.util.ArrayList;
import java.util.List;

import org.opencv.core.Point;

/**
 * Defaults to state 3 with no points, which is what callers get when no later step sets a
 * result.
 */
public class Result {
  Result(){
    this.polypoint = new ArrayList<>();
    direction_h = 0;
    direction_v = 0;
    state = 3;
  }
  List<Point> polypoint;
  //1: center inside the threshold range, 2: center outside the range, 3: no available image result
  int state;
  //0 inside range, 1 center right of range, 2 center left of range
  int direction_h;
  //0 inside range, 1 center above range, 2 center below range
  int direction_v;

  public void addPoint(Point point){
    if (polypoint != null){
      this.polypoint.add(point);
    }
  }

  public List<Point> getPolypoint() {
    return polypoint;
  }

  public void setPolypoint(List<Point> polypoint) {
    this.polypoint = polypoint;
  }

  public int getState() {
    return state;
  }

  public void setState(int state) {
    this.state = state;
  }

  public int getDirection_h() {
    return direction_h;
  }

  public void setDirection_h(int direction_h) {
    this.direction_h = direction_h;
  }

  public int getDirection_v() {
    return direction_v;
  }

  public void setDirection_v(int direction_v) {
    this.direction_v = direction_v;
  }
}
