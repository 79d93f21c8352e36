package com.ti.ccstudio.system.setup;

/**
 * A processor id as an isa's ProcID gives it: bits 31-16 family, 15-8 type, 7-0 revision.
 * Types 0 to 3 are debuggable processors, 4 a router and 5 a non-debug part. Revision 255
 * stands for any revision.
 */
public class ProcessorID
{
  private static final int TYPE_ROUTER = 4;
  private static final int TYPE_NON_DEBUG = 5;
  
  private long id;
  
  public ProcessorID(long id)
  {
    this.id = id;
  }
  
  public int getType()
  {
    return (int)((id >> 8) & 0xFF);
  }
  
  public void setRevision(int revision)
  {
    id = (id & ~0xFFL) | (revision & 0xFF);
  }
  
  public boolean isRouter()
  {
    return getType() == TYPE_ROUTER;
  }
  
  public boolean isNonDebug()
  {
    return getType() == TYPE_NON_DEBUG;
  }
  
  @Override
  public String toString()
  {
    return String.format("0x%08X", id & 0xFFFFFFFFL);
  }
}
