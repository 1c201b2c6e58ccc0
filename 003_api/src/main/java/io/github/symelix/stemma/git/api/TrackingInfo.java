package io.github.symelix.stemma.git.api;

/** Tracking relation between a local branch and its upstream. */
public record TrackingInfo(String upstream, int ahead, int behind) {
}
