/*
 * Replacement for the commercial JIDE class com.jidesoft.animation.CustomAnimation, written from
 * its callers in this project: the settings of an alert's show or hide animation (type, effect,
 * direction, smoothness, speed, start and end location). The Alert replacement shows and hides
 * without animating, so the settings are not used.
 */
package com.jidesoft.animation;

import java.awt.Point;

public class CustomAnimation {

	public void setType(int type) {
	}

	public void setEffect(int effect) {
	}

	public void setDirection(int direction) {
	}

	public void setSmoothness(int smoothness) {
	}

	public void setSpeed(int speed) {
	}

	public void setStartLocation(Point startLocation) {
	}

	public void setEndLocation(Point endLocation) {
	}
}
