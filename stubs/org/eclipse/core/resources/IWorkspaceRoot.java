package org.eclipse.core.resources;

import org.eclipse.core.runtime.IPath;

/**
 * Stand-in for the IDE's workspace root: see ResourcesPlugin.
 */
public interface IWorkspaceRoot
{
  public IPath getLocation();
}
