package com.obdelia.sdk.text;

import java.io.IOException;
import java.io.InputStream;

public  final class LocalizedStrings
{
  public static LocalizedStrings getInstance()
  {
    if(instance==null)
    {
      instance=load();
    }
    return instance;
  }
  
  public final String getString(int index)
  {
    return getString(index,null);
  }
  
  public final String getString(int index,Object[] args)
  {
    String result=null;
    if(index>=0&&index<lines.length&&lines[index]!=null)
    {
      String line=lines[index];
      StringBuffer buf=new StringBuffer();
      int i=0;
      while(i<line.length())
      {
        final char c=line.charAt(i);
        if(c=='\\')
        {
          buf.append(line.charAt(++i));
        }
        else if(c=='%')
        {
          final StringBuffer msg_number=new StringBuffer();
          int k;
          for(k=i+1;k<line.length();k++)
          {
            final char cc=line.charAt(k);
            if(Character.isDigit(cc))
            {
              msg_number.append(cc);
              i++;
            }
            else
            {
              break;
            }
          }
          final int j=Integer.parseInt(msg_number.toString());
          if(args==null)
          {
            throw new ArrayIndexOutOfBoundsException();
          }
          buf.append(args[j]);
        }
        else
        {
          buf.append(c);
        }
        i++;
      }
      result=buf.toString();
    }
    return result;
  }
  
  private LocalizedStrings(String[] lines)
  {
    super();
    this.lines=lines;
  }
  
  private String[] lines;
  private static String resourceName=null;
  private static String charset=null;
  private static LocalizedStrings instance;
  
  private static String readStream(InputStream stream,String charset)throws IOException
  {
    byte[] buf=new byte[1024];
    int index=0;
    int tmp;
    while((tmp=stream.read())>0)
    {
      byte[] new_buf;
      if(index>=buf.length)
      {
        new_buf=new byte[buf.length+512];
        System.arraycopy(buf,0,new_buf,0,buf.length);
      }
      else
      {
        new_buf=buf;
      }
      new_buf[index++]=(byte)tmp;
      buf=new_buf;
    }
    stream.close();
    String result=charset==null?new String(buf,0,index):new String(buf,0,index,charset);
    return result;
  }
  
  private static String readResource(String fileName,String charset)throws IOException
  {
    InputStream stream=LocalizedStrings.class.getResourceAsStream(fileName);
    if(stream==null)
    {
      throw new IOException();
    }
    String result=readStream(stream,charset);
    try
    {
      stream.close();
    }
    catch(IOException e)
    {
    }
    return result;
  }
  
  // Splits buf into its non-empty lines, recursing once per line.
  private static final String[] splitLines(String buf,int start,int count)
  {
    String[] result;
    if(start<buf.length())
    {
      int i=start;
      int lineSize=0;
      char lastChar='\u0000';
      while(i<buf.length())
      {
        final char c=buf.charAt(i);
        if(c=='\n')
        {
          break;
        }
        i++;
        lineSize++;
        lastChar=c;
      }
      int length=lineSize;
      if(lastChar=='\r')
      {
        length--;
      }
      if(length>0)
      {
        count++;
      }
      result=splitLines(buf,start+lineSize+1,count);
      if(length>0)
      {
        result[count-1]=buf.substring(start,start+length).intern();
      }
    }
    else
    {
      result=new String[count];
    }
    return result;
  }
  
  private static LocalizedStrings load()
  {
    String name=resourceName;
    try
    {
      final String filename=name==null?"/zc-en-US.txt".replace('_','-'):name;
      final String strings=readResource(filename,charset);
      final String[] lines=splitLines(strings,0,0);
      return new LocalizedStrings(lines);
    }
    catch(IOException e)
    {
    }
    throw new RuntimeException();
  }
}
