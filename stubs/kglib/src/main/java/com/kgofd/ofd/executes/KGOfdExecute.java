package com.kgofd.ofd.executes;

import net.lingala.zip4j.core.ZipFile;

/**
 * Stand-in's own base of the work a KGOfdHummer runs on an OFD package.
 */
public abstract class KGOfdExecute {
    public abstract void execute(ZipFile zipFile) throws Exception;
}
