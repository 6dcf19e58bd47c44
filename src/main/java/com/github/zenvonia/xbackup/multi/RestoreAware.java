package com.github.zenvonia.xbackup.multi;

/**
 * Called on game objects that cache files from disk, before and after a restore writes them back.
 */
public interface RestoreAware {
    void preRestore();

    void postRestore();
}
