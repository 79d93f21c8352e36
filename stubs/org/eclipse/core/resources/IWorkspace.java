package org.eclipse.core.resources;

/**
 * Stand-in for the IDE's workspace: see ResourcesPlugin.
 */
public interface IWorkspace
{
  public IWorkspaceRoot getRoot();
}
