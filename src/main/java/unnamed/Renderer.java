package unnamed;

public abstract class Renderer { public abstract void draw( int type, Surface target, short x, short y, short width, short height, boolean flag, boolean extra); }
