package unnamed;

public abstract class Renderer { public abstract void draw( int type, Sprite2 target, short x, short y, short width, short height, boolean flag, boolean extra); }
