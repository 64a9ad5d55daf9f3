/*
 * Replacement for the commercial JIDE class com.jidesoft.animation.CustomAnimation, written from
 * its callers in this project: the settings of an alert's show or hide animation (type, effect,
 * direction, smoothness, speed, start and end location). The Alert replacement shows and hides
 * without animating, so the settings are only kept.
 */
package com.jidesoft.animation;

import java.awt.Point;

public class CustomAnimation {

	private int type;
	private int effect;
	private int direction;
	private int smoothness;
	private int speed;
	private Point startLocation;
	private Point endLocation;

	public CustomAnimation() {
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setEffect(int effect) {
		this.effect = effect;
	}

	public void setDirection(int direction) {
		this.direction = direction;
	}

	public void setSmoothness(int smoothness) {
		this.smoothness = smoothness;
	}

	public void setSpeed(int speed) {
		this.speed = speed;
	}

	public void setStartLocation(Point startLocation) {
		this.startLocation = startLocation;
	}

	public void setEndLocation(Point endLocation) {
		this.endLocation = endLocation;
	}
}
