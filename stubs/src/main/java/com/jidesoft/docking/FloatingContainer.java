/*
 * Replacement for the commercial JIDE interface com.jidesoft.docking.FloatingContainer, written
 * from its callers in this project: marks the window that holds floated frames (the project walks
 * up from a frame to it to resize the window).
 */
package com.jidesoft.docking;

public interface FloatingContainer {
}
