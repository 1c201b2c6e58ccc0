package io.github.symelix.stemma.app.graph;

/** The theme colours of the graph lanes: a fixed cycle the stylesheets define as {@code -st-lane-N}. */
public final class Lanes {

  // theme-light.css and theme-dark.css define lane-0 to lane-7.
  private static final int COUNT = 8;

  private Lanes() {}

  /** The colour token of a lane; lane 8 takes the colour of lane 0 again. */
  public static String token(int lane) {
    // floorMod keeps a negative lane inside the cycle.
    return "lane-" + Math.floorMod(lane, COUNT);
  }
}
