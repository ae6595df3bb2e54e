/*
 * Describes one fixed physical memory range, given as base and size, to the real-time memory
 * system. find fits requests into that range, while the other callbacks report the range as always
 * present and contained, not removable, and do nothing on insertion or removal.
 */
package com.obdeto;

import javax.realtime.AsyncEventHandler;
import javax.realtime.PhysicalMemoryTypeFilter;

public class DefaultPhysicalMemoryFilter implements PhysicalMemoryTypeFilter
{
  private long base;              // Base address of the memory
  private long size;              // Size of the memory

  static final int PROT_READ=1;
  static final int PROT_WRITE=2;
  static final int PROT_EXEC=4;
  static final int PROT_NONE=0;
  static final int MAP_SHARED=1;
  static final int MAP_PRIVATE=2;
  static final int MAP_FIXED=0x10;

  public DefaultPhysicalMemoryFilter(long base,long size)
  {
    this.base=base;
    this.size=size;
  }

  /*
   * Returns the requested base if the range fits inside this memory,
   * otherwise this memory's base, or -1 if the request is too large.
   */
  public long find(long base,long size)
  {
    long reqEnd,myEnd;

    // Example with base 1000 and size 100: a request at 1050 of size 40 ends at 1090 and returns
    // 1050; one at 1080 of size 40 ends at 1120 and returns 1000; any size above 100 returns -1.
    if(this.size<size)
    {
      return -1;
    }
    reqEnd=base+size;
    myEnd=this.base+this.size;
    if(base>=this.base && reqEnd<=myEnd)
    {
      return base;
    }
    else
    {
      return this.base;
    }
  }
  public long vFind(long base,long size)
  {
    return base;
  }

  public void initialize(long base,long vBase,long size)
  {
  }

  public boolean isRemovable()
  {
    return false;
  }

  public boolean contains(long base,long size)
  {
    return true;
  }

  public void onRemoval(long base,long size,AsyncEventHandler aeh)
  {
  }

  public void onInsertion(long base,long size,AsyncEventHandler aeh)
  {
  }

  public boolean isPresent(long base,long size)
  {
    return true;
  }

  public int getVMAttributes()
  {
    // PROT_NONE is zero, so this yields read plus write, which is 3.
    return(PROT_NONE|PROT_READ|PROT_WRITE);
  }

  public int getVMFlags()
  {
    return(MAP_SHARED);
  }
}
