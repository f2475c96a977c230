package com.ixrilia.controller;

/**
 * This class holds the device information reported by the device
 * while its connection is being declared.
 *
 */
final public class DeviceState
{
   private String label;
   private int version;
   private int status;
   private int mode;
   private int level;
   private int limit;
   private int offset;
   private int scale;
   private int count;
   private int depth;
   private int rangeCount;
   private String[] names;
   private int[] values;
   private int[] bitCounts;
   private int[] minValues;
   private int[] maxValues;
   private int stringCount;
   private int interval;
   private int maxLimit;

   DeviceState()
   {
   }

   /** Returns 2 raised to the power <code>p</code> (at least 2). */
   private static int powerOfTwo(int p)
   {
      int result = 2;
      for (int i = 1; i < p; ++i)
      {
         result *= 2;
      }
      return result;
   }

   /**
    * @return the maximum tag value
    */
   public final int getMaxTag()
   {
      return maxLimit;
   }

   /**
    * @return the needle depth
    */
   public final int getNeedleDepth()
   {
      return depth;
   }

   /**
    * @return the tag interval
    */
   public final int getTagInterval()
   {
      return interval;
   }

   /**
    * @return the reported version
    */
   public final int getVersion()
   {
      return version;
   }

   final void setVersion(int version)
   {
      this.version = version;
   }

   /**
    * Stores the bit count of a range and derives its signed
    * minimum and maximum values.
    */
   final void setRange(int index, int bits)
   {
      bitCounts[index] = bits;
      minValues[index] = -powerOfTwo(bits - 1);
      maxValues[index] = powerOfTwo(bits - 1) - 1;
   }

   final void setName(int index, String name)
   {
      names[index] = name;
   }

   final void setLabel(String label)
   {
      this.label = label;
   }

   /**
    * @return the reported status
    */
   public final int getStatus()
   {
      return status;
   }

   final void setStatus(int status)
   {
      this.status = status;
   }

   final void setValue(int index, int value)
   {
      values[index] = value;
   }

   final void setMode(int mode)
   {
      this.mode = mode;
   }

   /**
    * @return the number of strings
    */
   public final int getStringCount()
   {
      return stringCount;
   }

   final void setLevel(int level)
   {
      this.level = level;
   }

   /**
    * @return the number of ranges
    */
   public final int getRangeCount()
   {
      return rangeCount;
   }

   final void setLimit(int limit)
   {
      this.limit = limit;
   }

   final void setOffset(int offset)
   {
      this.offset = offset;
   }

   final void setScale(int scale)
   {
      this.scale = scale;
   }

   /**
    * @return the reported count
    */
   public final int getCount()
   {
      return count;
   }

   final void setCount(int count)
   {
      this.count = count;
   }

   /**
    * Sets the needle depth.
    *
    * @param depth the needle depth
    */
   final void setDepth(int depth)
   {
      this.depth = depth;
   }

   /**
    * Checks that every allocated range has a positive bit count.
    *
    * @return <code>true</code> if this object is ready for use
    */
   final boolean isReady()
   {
      if (rangeCount > 0)
      {
         for (int i : bitCounts)
         {
            if (i <= 0)
            {
               return false;
            }
         }
      }
      return true;
   }

   /**
    * Allocates enough memory to accommodate
    * the specified number of strings.
    *
    * @param n the number of strings
    */
   final void allocateStrings(int n)
   {
      stringCount = n;
      if (n > 0)
      {
         names = new String[n];
         values = new int[n];
      }
   }

   /**
    * Allocates enough memory to accommodate
    * the specified number of ranges.
    *
    * @param n the number of ranges
    */
   final void allocateRanges(int n)
   {
      rangeCount = n;
      bitCounts = new int[n];
      minValues = new int[n];
      maxValues = new int[n];
   }

   /**
    * Returns the minimum value of the range
    * corresponding to the given axis.
    *
    * @param n the axis to check
    * @return the minimum value of the axis range
    */
   final int getMinValue(int n)
   {
      return minValues[n];
   }

   /**
    * Returns the maximum value of the range
    * corresponding to the given axis.
    *
    * @param n the axis to check
    * @return the maximum value of the axis range
    */
   final int getMaxValue(int n)
   {
      return maxValues[n];
   }

   final void setInterval(int interval)
   {
      this.interval = interval;
   }

   final void setMaxLimit(int maxLimit)
   {
      this.maxLimit = maxLimit;
   }

   public final int getValue(int i)
   {
      return values[i];
   }
}
