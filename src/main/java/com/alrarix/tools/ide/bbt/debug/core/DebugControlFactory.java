/*
 * Builds a new HeadlessDebugControl for the given target on each call and returns it through the
 * IDebugControl interface.
 */
package com.alrarix.tools.ide.bbt.debug.core;

import com.alrarix.tools.bbt.core.targets.ITarget;
import com.alrarix.tools.ide.bbt.debug.core.internal.launch.HeadlessDebugControl;

public class DebugControlFactory {

	public static IDebugControl createHeadLessDebugControl(ITarget target) {
		return new HeadlessDebugControl(target);
	}
}
