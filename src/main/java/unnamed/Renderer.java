/*
 * A drawing hook that renders one frame into a target rectangle, with tiling chosen on each axis.
 */
package unnamed;

public abstract class Renderer { public abstract void draw( int frame, Surface target, short x, short y, short width, short height, boolean tileX, boolean tileY); }
