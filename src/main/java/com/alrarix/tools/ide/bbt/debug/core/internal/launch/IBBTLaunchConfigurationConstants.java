package com.alrarix.tools.ide.bbt.debug.core.internal.launch;

/**
 * Constants of BBT launch configurations, shared by the classes that launch them.
 * The launch attributes are named in full where they are used.
 */
public interface IBBTLaunchConfigurationConstants {

}
