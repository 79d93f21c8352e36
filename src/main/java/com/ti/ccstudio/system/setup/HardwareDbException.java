package com.ti.ccstudio.system.setup;

/**
 * An error in a target database or configuration file. Line and column locate a parse or
 * validation error, and are -1 when unknown. Stored with the disk cache, so it is serialisable.
 */
public class HardwareDbException extends Exception
{
  private static final long serialVersionUID = 1L;
  private int lineNumber = -1;
  private int columnNumber = -1;
  
  public HardwareDbException(String message)
  {
    super(message);
  }
  
  public HardwareDbException(String message, int lineNumber, int columnNumber)
  {
    super(message);
    this.lineNumber = lineNumber;
    this.columnNumber = columnNumber;
  }
  
  public int getLineNumber()
  {
    return lineNumber;
  }
  
  public int getColumnNumber()
  {
    return columnNumber;
  }
}
