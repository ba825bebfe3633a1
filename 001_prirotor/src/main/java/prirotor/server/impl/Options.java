package prirotor.server.impl;

public final class Options {
    public boolean enabled = false;

    public int priority = 1;

    public int depth = 2;

    public int offset = 0;

    public boolean verbose = true;

    public Options() {

    }
    
    public Options(final int offset_, final boolean verbose_)
    {
    	offset = offset_;
    	verbose = verbose_;
    }
}
